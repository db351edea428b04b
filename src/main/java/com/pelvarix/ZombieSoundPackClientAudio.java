/*
 * Receives server-sent sound cues, reassembles their chunks into Ogg bytes for each transfer id,
 * and streams the result straight through the game's sound channel access, which it reaches by
 * reflection. A cue with zero chunks and empty data instead plays a local file that
 * ZombieSoundPack resolves for the sound key. Pending transfers and active playbacks live in two
 * concurrent maps. Those maps are shared by the packet handlers, the per-tick cleanup and the
 * asynchronous channel-creation callback, and each map is bounded by a count and an age. The
 * client tick handler refills each playing stream and drops stale entries, and
 * clearForConnectionChange empties both maps.
 */
package com.pelvarix;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class ZombieSoundPackClientAudio {
    /**
     * 16 MiB cap on one sound, whether assembled from chunks or read from a local file.
     */
    private static final long MAX_SOUND_BYTES = 16L * 1024L * 1024L;
    /**
     * At 32 KiB per chunk, 1024 chunks could carry 32 MiB, so MAX_SOUND_BYTES takes effect first:
     * 512 full chunks already reach 16 MiB.
     */
    private static final int MAX_SOUND_CHUNKS = 1024;
    private static final int MAX_PENDING_TRANSFERS = 32;
    /**
     * 30 seconds, counted from the first chunk of a transfer.
     */
    private static final long MAX_TRANSFER_AGE_NANOS = 30L * 1000L * 1000L * 1000L;
    /**
     * When the cap is reached, trimOldestPlaybackIfNeeded evicts the oldest playbacks before a new
     * one is registered.
     */
    private static final int MAX_ACTIVE_PLAYBACKS = 16;
    /**
     * 300 seconds; any stream still registered after that is stopped on the next tick, even if it
     * is still playing.
     */
    private static final long MAX_PLAYBACK_AGE_NANOS = 300L * 1000L * 1000L * 1000L;

    /**
     * Starts at 1 and is taken before the asynchronous handle request, so the callback registers
     * under an id fixed in advance.
     */
    private static final AtomicLong NEXT_PLAYBACK_ID = new AtomicLong(1L);
    private static final Map<Long, PendingTransfer> PENDING_TRANSFERS = new ConcurrentHashMap<>();
    private static final Map<Long, ActivePlayback> ACTIVE_PLAYBACKS = new ConcurrentHashMap<>();

    private ZombieSoundPackClientAudio() {
    }

    /**
     * Pending transfers are dropped silently, while each playback is stopped and its stream
     * closed; the key set is copied first because removePlayback removes entries while this loop
     * runs.
     */
    public static void clearForConnectionChange() {
        PENDING_TRANSFERS.clear();
        for (Long playbackId : List.copyOf(ACTIVE_PLAYBACKS.keySet())) {
            if (playbackId != null) {
                removePlayback(playbackId);
            }
        }
    }

    public static void handleSoundPackQuery(ZombieSoundPackQueryPayload payload) {
        if (payload == null) {
            return;
        }

        // Replies with an empty installed-key list and echoes the query's refresh flag.
        PacketDistributor.sendToServer(new ZombieSoundPackStatusPayload(List.of(), payload.refresh()));
    }

    /**
     * Rejects null payloads, unknown sound keys and non-positive volumes before looking at any
     * chunk data.
     */
    public static void playCue(ZombieSoundPackCuePayload payload) {
        if (payload == null
                || !ZombieSoundPack.isKnownSoundKey(payload.soundKey())
                || payload.volume() <= 0.0F) {
            return;
        }

        // Zero total chunks signals the local fallback; it plays only when chunk index is 0 and
        // the data is empty, and any other zero-chunk cue is dropped.
        if (payload.totalChunks() == 0) {
            if (payload.chunkIndex() == 0 && payload.data() != null && payload.data().length == 0) {
                playLocalFallback(payload.soundKey(), payload.sourceOrdinal(), payload.volume());
            }
            return;
        }

        // For example, totalChunks 4 allows indices 0 to 3, and each chunk must hold between 1 and
        // MAX_CHUNK_BYTES bytes.
        if (payload.totalChunks() < 0
                || payload.totalChunks() > MAX_SOUND_CHUNKS
                || payload.chunkIndex() < 0
                || payload.chunkIndex() >= payload.totalChunks()
                || payload.data() == null
                || payload.data().length <= 0
                || payload.data().length > ZombieSoundPackCuePayload.MAX_CHUNK_BYTES) {
            return;
        }

        // Eviction happens only for a new transfer id, so a later chunk of a transfer that is
        // already known never pushes another transfer out.
        if (!PENDING_TRANSFERS.containsKey(payload.transferId()) && PENDING_TRANSFERS.size() >= MAX_PENDING_TRANSFERS) {
            removeOldestPendingTransfer();
        }

        // The first chunk seen fixes the key, source, volume, chunk count and start time for the
        // whole transfer.
        PendingTransfer transfer = PENDING_TRANSFERS.computeIfAbsent(
                payload.transferId(),
                ignored -> new PendingTransfer(
                        payload.soundKey(),
                        payload.sourceOrdinal(),
                        payload.volume(),
                        payload.totalChunks(),
                        System.nanoTime()
                )
        );
        // A chunk whose metadata disagrees with the stored transfer discards the whole transfer,
        // including chunks already received.
        if (!transfer.matches(payload)) {
            PENDING_TRANSFERS.remove(payload.transferId());
            return;
        }
        // A repeated index is ignored, so receivedChunks counts distinct indices and totalBytes
        // counts each slot once.
        if (transfer.chunks[payload.chunkIndex()] == null) {
            byte[] copy = payload.data().clone();
            transfer.chunks[payload.chunkIndex()] = copy;
            transfer.receivedChunks++;
            transfer.totalBytes += copy.length;
        }
        // The running total is checked after each chunk; for example, 513 full chunks give 16 MiB
        // plus 32 KiB and end the transfer.
        if (transfer.totalBytes > MAX_SOUND_BYTES) {
            PENDING_TRANSFERS.remove(payload.transferId());
            return;
        }
        if (transfer.receivedChunks != transfer.totalChunks) {
            return;
        }

        // The transfer is removed before assembly, so it does not stay in the map whatever happens
        // below.
        PENDING_TRANSFERS.remove(payload.transferId());
        try {
            // totalBytes is the exact assembled length, so the buffer is sized once.
            ByteArrayOutputStream output = new ByteArrayOutputStream(transfer.totalBytes);
            for (byte[] chunk : transfer.chunks) {
                // A null slot ends assembly without playing and without logging.
                if (chunk == null) {
                    return;
                }
                output.write(chunk);
            }
            byte[] oggBytes = output.toByteArray();
            if (oggBytes.length > 0 && oggBytes.length <= MAX_SOUND_BYTES) {
                play(transfer.soundKey, transfer.sourceOrdinal, transfer.volume, oggBytes);
            }
        } catch (IOException exception) {
            PelvaRix.LOGGER.warn("Unable to assemble authoritative server Zombies soundpack sound '{}'.", transfer.soundKey, exception);
        }
    }

    /**
     * The file size is checked before anything is read, so an oversized file is never loaded; the
     * warning reports the cap in MiB (16).
     */
    private static void playLocalFallback(String soundKey, int sourceOrdinal, float volume) {
        Path path = ZombieSoundPack.resolveClientSound(soundKey);
        if (path == null) {
            return;
        }

        try {
            long size = Files.size(path);
            if (size <= 0L || size > MAX_SOUND_BYTES) {
                PelvaRix.LOGGER.warn("Ignoring local fallback Zombies soundpack file '{}' because it is empty or larger than {} MiB.", path, MAX_SOUND_BYTES / (1024L * 1024L));
                return;
            }
            byte[] oggBytes = Files.readAllBytes(path);
            if (oggBytes.length > 0 && oggBytes.length <= MAX_SOUND_BYTES) {
                play(soundKey, sourceOrdinal, volume, oggBytes);
            }
        } catch (IOException exception) {
            PelvaRix.LOGGER.warn("Unable to read local fallback Zombies soundpack file '{}'.", path, exception);
        }
    }

    /**
     * Runs after every client tick: first it expires old transfers, then it services or removes
     * playbacks.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        long now = System.nanoTime();
        if (!PENDING_TRANSFERS.isEmpty()) {
            for (Map.Entry<Long, PendingTransfer> entry : PENDING_TRANSFERS.entrySet()) {
                if (now - entry.getValue().startedAtNanos >= MAX_TRANSFER_AGE_NANOS) {
                    // The two-argument remove deletes the entry only if the same transfer object
                    // is still mapped to that id.
                    PENDING_TRANSFERS.remove(entry.getKey(), entry.getValue());
                }
            }
        }

        if (ACTIVE_PLAYBACKS.isEmpty()) {
            return;
        }
        for (ActivePlayback playback : ACTIVE_PLAYBACKS.values()) {
            // Playbacks that are past the age cap or that the channel reports as stopped are torn
            // down, which also closes their stream.
            if (now - playback.startedAtNanos() >= MAX_PLAYBACK_AGE_NANOS || playback.handle().isStopped()) {
                removePlayback(playback.id());
                continue;
            }
            try {
                // updateStream refills the streaming channel's buffers from the Ogg stream; any
                // failure here tears down the playback.
                playback.handle().execute(Channel::updateStream);
            } catch (Throwable throwable) {
                removePlayback(playback.id());
            }
        }
    }

    /**
     * Final volume is the configured volume times the category volume times the master volume, and
     * playback starts only after a streaming channel handle is granted.
     */
    private static void play(String soundKey, int sourceOrdinal, float configuredVolume, byte[] oggBytes) {
        if (oggBytes == null || oggBytes.length == 0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // An ordinal outside the enum's range falls back to MASTER.
        SoundSource source = decodeSoundSource(sourceOrdinal);
        try {
            SoundManager soundManager = minecraft.getSoundManager();
            // Each listed field name is tried in order, and then any field of the right type is
            // tried.
            SoundEngine soundEngine = findFieldValue(
                    soundManager,
                    SoundEngine.class,
                    "soundEngine", "soundSystem", "f_120349_", "k"
            );
            ChannelAccess channelAccess = findFieldValue(
                    soundEngine,
                    ChannelAccess.class,
                    "channelAccess", "channel", "f_120224_", "t"
            );
            // A null sound engine makes findFieldValue return null here, so that case also ends in
            // this exception and is logged by the outer catch.
            if (channelAccess == null) {
                throw new IllegalStateException("Minecraft sound channel access is unavailable.");
            }

            // The stream is created before the volume checks, so the zero-volume path below must
            // close it.
            JOrbisAudioStream stream = new JOrbisAudioStream(new ByteArrayInputStream(oggBytes));
            // For example, configured 0.8, category 0.5 and master 0.5 give 0.2; when the source
            // is MASTER, its volume is applied only once.
            float categoryVolume = 1.0F;
            try {
                categoryVolume = minecraft.options.getSoundSourceVolume(source);
                if (source != SoundSource.MASTER) {
                    categoryVolume *= minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
                }
            } catch (Throwable ignored) {
                // Treat an unavailable option lookup as full category volume.
            }
            // A negative configured volume clamps to 0, which closes the stream and returns.
            float finalVolume = Math.max(0.0F, configuredVolume) * categoryVolume;
            if (finalVolume <= 0.0F) {
                closeStream(stream);
                return;
            }

            long playbackId = NEXT_PLAYBACK_ID.getAndIncrement();
            // This callback runs whenever the handle future completes, after play has returned, so
            // the outer catch does not cover it.
            channelAccess.createHandle(Library.Pool.STREAMING).thenAccept(handle -> {
                if (handle == null) {
                    closeStream(stream);
                    return;
                }
                // The oldest playbacks are evicted first, so the count is below
                // MAX_ACTIVE_PLAYBACKS before this one is added.
                trimOldestPlaybackIfNeeded();
                ActivePlayback playback = new ActivePlayback(playbackId, handle, stream, System.nanoTime());
                // The playback is registered before it starts, so removePlayback can find it and
                // close the stream if starting fails.
                ACTIVE_PLAYBACKS.put(playbackId, playback);
                try {
                    handle.execute(channel -> {
                        // The sound plays with no distance attenuation, so its level does not
                        // depend on the listener's position.
                        channel.disableAttenuation();
                        channel.setVolume(finalVolume);
                        channel.attachBufferStream(stream);
                        channel.play();
                    });
                } catch (Throwable startFailure) {
                    removePlayback(playbackId);
                    PelvaRix.LOGGER.debug("Unable to start authoritative server Zombies soundpack sound '{}'.", soundKey, startFailure);
                }
            });
        } catch (Throwable throwable) {
            PelvaRix.LOGGER.error("Unable to play authoritative server Zombies soundpack sound '{}'.", soundKey, throwable);
        }
    }

    /**
     * For example, -1 or values.length both give MASTER.
     */
    private static SoundSource decodeSoundSource(int ordinal) {
        SoundSource[] values = SoundSource.values();
        return ordinal < 0 || ordinal >= values.length ? SoundSource.MASTER : values[ordinal];
    }

    /**
     * Scans every pending transfer for the earliest start time and removes that one only if it is
     * still mapped to the same object.
     */
    private static void removeOldestPendingTransfer() {
        Map.Entry<Long, PendingTransfer> oldest = PENDING_TRANSFERS.entrySet().stream()
                .min(Comparator.comparingLong(entry -> entry.getValue().startedAtNanos))
                .orElse(null);
        if (oldest != null) {
            PENDING_TRANSFERS.remove(oldest.getKey(), oldest.getValue());
        }
    }

    /**
     * oldest is null only if the map empties between the size check and the scan.
     */
    private static void trimOldestPlaybackIfNeeded() {
        while (ACTIVE_PLAYBACKS.size() >= MAX_ACTIVE_PLAYBACKS) {
            ActivePlayback oldest = ACTIVE_PLAYBACKS.values().stream()
                    .min(Comparator.comparingLong(ActivePlayback::startedAtNanos))
                    .orElse(null);
            if (oldest == null) {
                return;
            }
            removePlayback(oldest.id());
        }
    }

    /**
     * Only the caller that removes the map entry stops the channel and closes the stream, so a
     * playback is never closed twice.
     */
    private static void removePlayback(long playbackId) {
        ActivePlayback playback = ACTIVE_PLAYBACKS.remove(playbackId);
        if (playback == null) {
            return;
        }
        try {
            playback.handle().execute(Channel::stop);
        } catch (Throwable ignored) {
            // Stopping the channel is best effort; the stream is closed regardless.
        }
        closeStream(playback.stream());
    }

    private static void closeStream(JOrbisAudioStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
            // Stream shutdown failures cannot be recovered here.
        }
    }

    /**
     * A null owner gives null. Otherwise only fields declared on the owner's runtime class are
     * searched: first the listed names, skipping any whose value is null or of another type, and
     * then every declared field assignable to the type. If nothing matches, NoSuchFieldException
     * is thrown.
     */
    private static <T> T findFieldValue(Object owner, Class<T> expectedType, String... names)
            throws ReflectiveOperationException {
        if (owner == null) {
            return null;
        }
        Class<?> type = owner.getClass();
        for (String name : names) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(owner);
                if (expectedType.isInstance(value)) {
                    return expectedType.cast(value);
                }
            } catch (NoSuchFieldException ignored) {
            }
        }

        for (Field field : type.getDeclaredFields()) {
            if (!expectedType.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(owner);
            if (expectedType.isInstance(value)) {
                return expectedType.cast(value);
            }
        }
        throw new NoSuchFieldException("No " + expectedType.getSimpleName() + " field was found on " + type.getName());
    }

    /**
     * Chunk slots are indexed by chunkIndex, and a null slot means that chunk has not arrived yet.
     */
    private static final class PendingTransfer {
        private final String soundKey;
        private final int sourceOrdinal;
        private final float volume;
        private final int totalChunks;
        private final byte[][] chunks;
        private final long startedAtNanos;
        private int receivedChunks;
        /**
         * This stays well within int range because the transfer is dropped once the total exceeds
         * 16 MiB, so it never goes beyond 16 MiB plus one chunk.
         */
        private int totalBytes;

        private PendingTransfer(String soundKey, int sourceOrdinal, float volume, int totalChunks, long startedAtNanos) {
            this.soundKey = soundKey;
            this.sourceOrdinal = sourceOrdinal;
            this.volume = volume;
            this.totalChunks = totalChunks;
            this.chunks = new byte[totalChunks][];
            this.startedAtNanos = startedAtNanos;
        }

        /**
         * Transfer id is not compared because it is the map key; Float.compare treats NaN as equal
         * to itself and 0.0 as different from -0.0.
         */
        private boolean matches(ZombieSoundPackCuePayload payload) {
            return payload != null
                    && this.totalChunks == payload.totalChunks()
                    && this.sourceOrdinal == payload.sourceOrdinal()
                    && Float.compare(this.volume, payload.volume()) == 0
                    && this.soundKey.equals(payload.soundKey());
        }
    }

    /**
     * The stream is kept alongside the handle so that removal can close it after stopping the
     * channel.
     */
    private record ActivePlayback(long id, ChannelAccess.ChannelHandle handle, JOrbisAudioStream stream, long startedAtNanos) {
    }
}
