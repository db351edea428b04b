/*
 * Rebuilds an OGG song that arrives from the server in chunks and plays it on the game's streaming
 * sound channel. acceptChunk collects chunks per transfer id; a chunk with index 0 stops playback
 * and discards every pending transfer; once all chunks are present they are joined in index order
 * and passed to play. play reaches the sound engine's ChannelAccess through reflection, opens a
 * JOrbis decoder over the bytes and requests a streaming channel asynchronously. activeHandle and
 * activeStream are shared with that asynchronous callback and are only touched under the class
 * lock, while TRANSFERS has no lock, so calls that use it must stay on one thread.
 */
package com.pelvarix;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

/** Rebuilds a server-selected OGG and plays it without a resource-pack sound. */
public final class ZombieJukeboxClientAudio
{
    /**
     * A transfer that declares more than 512 chunks is ignored, and one whose stored bytes pass 64
     * MiB is dropped.
     */
    private static final int MAX_CHUNKS = 512;
    private static final int MAX_TOTAL_BYTES = 64 * 1024 * 1024;
    private static final Map<Long, Transfer> TRANSFERS = new HashMap<>();

    private static ChannelAccess.ChannelHandle activeHandle;
    /**
     * activeStream is set as soon as the decoder exists; activeHandle is set only once the
     * callback receives a channel for that same stream.
     */
    private static JOrbisAudioStream activeStream;

    private ZombieJukeboxClientAudio()
    {
    }

    public static void acceptChunk(ZombieJukeboxAudioChunkPayload payload)
    {
        // Malformed chunks are dropped silently, for example a totalChunks of 0 or 513, or index 5
        // when totalChunks is 5.
        if (payload == null || payload.totalChunks() <= 0
                || payload.totalChunks() > MAX_CHUNKS
                || payload.chunkIndex() < 0
                || payload.chunkIndex() >= payload.totalChunks()
                || payload.data() == null)
            return;

        // Index 0 starts a new song: current playback stops and chunks held for any transfer id
        // are discarded.
        if (payload.chunkIndex() == 0)
        {
            stop();
            TRANSFERS.clear();
        }

        // The first chunk seen for an id fixes the song key, chunk count and volume; later chunks
        // only add data.
        Transfer transfer = TRANSFERS.computeIfAbsent(
                payload.transferId(),
                ignored -> new Transfer(
                        payload.songKey(), payload.totalChunks(), payload.volume()
                )
        );
        // A chunk whose totalChunks disagrees with the first one discards the whole transfer.
        if (transfer.totalChunks != payload.totalChunks()
                || transfer.chunks.length != payload.totalChunks())
        {
            TRANSFERS.remove(payload.transferId());
            return;
        }

        // A repeated index is ignored, so receivedChunks counts distinct slots; the data is cloned
        // so the stored bytes do not depend on the payload's array.
        if (transfer.chunks[payload.chunkIndex()] == null)
        {
            byte[] copy = payload.data().clone();
            transfer.chunks[payload.chunkIndex()] = copy;
            transfer.receivedChunks++;
            transfer.totalBytes += copy.length;
        }

        // The check runs after the chunk is added, so the chunk that crosses the limit (for
        // example 64 MiB + 1 byte) discards the transfer.
        if (transfer.totalBytes > MAX_TOTAL_BYTES)
        {
            TRANSFERS.remove(payload.transferId());
            return;
        }
        // Only newly filled slots raise receivedChunks, so equality means every slot holds data.
        if (transfer.receivedChunks != transfer.totalChunks)
            return;

        // Removed before assembly so that a failure does not leave the transfer behind.
        TRANSFERS.remove(payload.transferId());
        try
        {
            ByteArrayOutputStream output =
                    new ByteArrayOutputStream(transfer.totalBytes);
            for (byte[] chunk : transfer.chunks)
            {
                if (chunk == null)
                    return;
                output.write(chunk);
            }
            // play begins with stop, which also clears any other partial transfers.
            play(transfer.songKey, output.toByteArray(), transfer.volume);
        }
        catch (IOException exception)
        {
            PelvaRix.LOGGER.error(
                    "Unable to assemble custom jukebox song '{}'",
                    transfer.songKey,
                    exception
            );
        }
    }

    /**
     * Both references are taken and cleared under the lock, then stopped and closed outside it; a
     * handle callback still in flight then sees that its stream is no longer current and releases
     * its own handle.
     */
    public static void stop()
    {
        TRANSFERS.clear();

        ChannelAccess.ChannelHandle handle;
        JOrbisAudioStream stream;
        synchronized (ZombieJukeboxClientAudio.class)
        {
            handle = activeHandle;
            activeHandle = null;
            stream = activeStream;
            activeStream = null;
        }

        if (handle != null)
        {
            try
            {
                // A failure stopping or releasing the channel is only logged at debug level, and
                // the stream below is still closed.
                handle.execute(Channel::stop);
                handle.release();
            }
            catch (Throwable throwable)
            {
                PelvaRix.LOGGER.debug(
                        "Unable to release custom jukebox audio channel cleanly.",
                        throwable
                );
            }
        }
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    private static void play(
            String songKey, byte[] oggBytes, float configuredVolume
    )
    {
        stop();
        if (oggBytes == null || oggBytes.length == 0)
            return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null)
            return;

        try
        {
            SoundManager soundManager = minecraft.getSoundManager();
            // Tries the listed field names in order, then falls back to any declared field of the
            // right type; a null soundManager or soundEngine yields null, which ends in the
            // exception below.
            SoundEngine soundEngine = findFieldValue(
                    soundManager,
                    SoundEngine.class,
                    "soundEngine", "soundSystem",
                    "f_120349_", "k"
            );
            ChannelAccess channelAccess = findFieldValue(
                    soundEngine,
                    ChannelAccess.class,
                    "channelAccess", "channel",
                    "f_120224_", "t"
            );
            if (channelAccess == null)
                throw new IllegalStateException(
                        "Minecraft sound channel access is unavailable."
                );

            JOrbisAudioStream stream =
                    new JOrbisAudioStream(new ByteArrayInputStream(oggBytes));
            // The stream is published before a channel is requested so the callback can tell
            // whether it is still the current song.
            synchronized (ZombieJukeboxClientAudio.class)
            {
                activeStream = stream;
            }

            // Falls back to 1.0 if the options cannot be read; for example records 0.5 × master
            // 0.8 = 0.4, and a configured 1.5 then gives 0.6.
            float categoryVolume = 1.0f;
            try
            {
                categoryVolume =
                        minecraft.options.getSoundSourceVolume(SoundSource.RECORDS)
                                * minecraft.options.getSoundSourceVolume(SoundSource.MASTER);
            }
            catch (Throwable ignored)
            {
            }
            // A negative configured volume becomes 0; there is no upper clamp.
            float finalVolume = Math.max(0.0f, configuredVolume) * categoryVolume;

            // The handle arrives asynchronously. If no streaming channel is given, or the stream
            // was stopped or replaced meanwhile, the handle is released and the stream is closed,
            // and the field is cleared only if no newer stream replaced it.
            channelAccess.createHandle(Library.Pool.STREAMING)
                    .thenAccept(handle ->
                    {
                        boolean current;
                        synchronized (ZombieJukeboxClientAudio.class)
                        {
                            // A handle counts only if it is non-null and the stream is still the
                            // one published above.
                            current = handle != null && activeStream == stream;
                            if (current)
                                activeHandle = handle;
                            else if (activeStream == stream)
                                activeStream = null;
                        }
                        if (!current)
                        {
                            if (handle != null)
                                handle.release();
                            closeStream(stream);
                            return;
                        }
                        handle.execute(channel ->
                        {
                            channel.disableAttenuation();
                            channel.setVolume(finalVolume);
                            channel.attachBufferStream(stream);
                            channel.play();
                        });
                    });
        }
        catch (Throwable throwable)
        {
            stop();
            PelvaRix.LOGGER.error(
                    "Unable to play server jukebox song '{}' on this client.",
                    songKey,
                    throwable
            );
        }
    }

    private static void closeStream(JOrbisAudioStream stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Searches only the fields declared on the owner's runtime class, not its superclasses. Named
     * fields that hold null or a value of the wrong type are skipped, and the fallback scan
     * returns the first field whose type fits and whose value is non-null; if none is found it
     * throws, and play's catch logs the error.
     */
    private static <T> T findFieldValue(
            Object owner, Class<T> expectedType, String... names
    ) throws ReflectiveOperationException
    {
        if (owner == null)
            return null;

        Class<?> type = owner.getClass();
        for (String name : names)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(owner);
                if (!expectedType.isInstance(value))
                    continue;
                return expectedType.cast(value);
            }
            catch (NoSuchFieldException ignored)
            {
                // Try the next known field name.
            }
        }

        for (Field field : type.getDeclaredFields())
        {
            if (!expectedType.isAssignableFrom(field.getType()))
                continue;
            field.setAccessible(true);
            Object value = field.get(owner);
            if (expectedType.isInstance(value))
                return expectedType.cast(value);
        }

        throw new NoSuchFieldException(
                "No " + expectedType.getSimpleName()
                        + " field was found on " + type.getName()
        );
    }

    /**
     * Each slot in chunks stays null until its chunk arrives; receivedChunks counts filled slots
     * and totalBytes sums their lengths.
     */
    private static final class Transfer
    {
        private final String songKey;
        private final int totalChunks;
        private final float volume;
        private final byte[][] chunks;
        private int receivedChunks;
        private int totalBytes;

        private Transfer(String songKey, int totalChunks, float volume)
        {
            this.songKey = songKey;
            this.totalChunks = totalChunks;
            this.volume = volume;
            this.chunks = new byte[totalChunks][];
        }
    }
}
