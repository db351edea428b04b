/*
 * Keeps a fixed set of sixteen sound keys, maps each to an ".ogg" file in a config folder, and
 * sends sound cues for those keys to players over the network. The play methods check the key,
 * source and volume, then sendCue loads the file's bytes through a cache checked by size and
 * modified time and sends them as numbered chunks that share one transfer id, or sends a single
 * empty cue when no usable file exists. The listing and status methods report which expected files
 * exist with a size in range, and a refresh clears the cache so the next cue rereads each file.
 * The methods named for the client delegate to the server ones, and the cache and id counter are
 * static state shared by all callers.
 */
package com.pelvarix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-authoritative soundpack registry, persistence and network playback.
 *
 * Servers store recognized ".ogg" files in config/pelvarix/soundpack and
 * stream them to players in chunks; a cue without data is sent when a file is missing.
 */
public final class ZombieSoundPack {
    public static final String ROUND_START = "roundstart";
    public static final String ROUND_END = "roundend";
    public static final String HELLHOUND = "hellhound";
    public static final String MYSTERY_BOX = "mysterybox";
    public static final String TEDDY_BEAR = "teddybear";
    public static final String MAX_AMMO = "maxammo";
    public static final String FIRE_SALE = "firesale";
    public static final String DOUBLE_POINTS = "doublepoints";
    public static final String INSTA_KILL = "instakill";
    public static final String NUKE = "nuke";
    public static final String MUSIC_PARTS = "musicparts";
    public static final String MONKEY_BOMB = "monkeybomb";
    public static final String BONUS_POINTS = "bonuspoints";
    public static final String DEATH_MACHINE = "deathmachine";
    public static final String FULL_POWER = "fullpower";
    public static final String BOUGHT_WEAPON = "boughtweapon";

    /**
     * Holds the same sixteen keys as getExpectedSoundKeys. The set is used for membership checks
     * and the list for ordered output, so a new key must go into both, or it will either be listed
     * but rejected or be accepted but never listed.
     */
    private static final Set<String> SOUND_KEYS = Set.of(
        ROUND_START, ROUND_END, HELLHOUND, MYSTERY_BOX, TEDDY_BEAR,
        MAX_AMMO, FIRE_SALE, DOUBLE_POINTS, INSTA_KILL, NUKE,
        MUSIC_PARTS, MONKEY_BOMB, BONUS_POINTS, DEATH_MACHINE,
        FULL_POWER, BOUGHT_WEAPON
    );
    private static final String README_NAME = "README.txt";
    /**
     * Upper bound of 16 MiB, applied both when listing installed keys and when loading bytes. A
     * file of exactly 16,777,216 bytes still passes.
     */
    private static final long MAX_SOUND_BYTES = 16 * 1024 * 1024;
    /**
     * Chunk size of 24 KiB. A 50,000-byte file needs (50000 + 24575) / 24576 = 3 packets.
     */
    private static final int TRANSFER_CHUNK_BYTES = 24 * 1024;
    /**
     * Starts at 1 and is shared by every cue. Each empty cue and each chunked transfer takes
     * exactly one id, so all chunks of one send carry the same id and no other send reuses it.
     */
    private static final AtomicLong NEXT_TRANSFER_ID = new AtomicLong(1);
    /**
     * Keyed by normalized sound key. An entry is reused only while the file's size and modified
     * time still match.
     */
    private static final Map<String, CachedSound> SERVER_SOUND_CACHE = new ConcurrentHashMap<>();

    private ZombieSoundPack() {}

    public static Path getSoundPackFolder() {
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("soundpack");
    }

    public static void ensureClientFolder() { ensureSoundPackFolder(); }

    /**
     * Creates the folder and writes the README only when it is absent or its text differs, so the
     * many callers that run this before every lookup do not rewrite the file each time. I/O errors
     * are logged rather than thrown, so later file checks simply find nothing.
     */
    public static void ensureSoundPackFolder() {
        Path folder = getSoundPackFolder();
        try {
            Files.createDirectories(folder);
            Path readme = folder.resolve(README_NAME);
            String contents = "Zombies Mod sounds are required to be manually added to allow full customization.\n"
                + "Audio files with different extensions will not function.\n\n"
                + "Put files with the '.ogg' extension into this folder using these exact names:\n"
                + "  " + String.join(".ogg\n  ", getExpectedSoundKeys()) + ".ogg\n\n"
                + "MULTIPLAYER: The .ogg files on the server will take priority over local files unless the server is missing the files. In that case it will play local ones.\n\n"
                + "Every file is optional. Missing .ogg files are silent.\n\n"
                + "Use /zombies sounds to list the server's installed and missing sounds.\n"
                + "Use /zombies sounds refresh to reload the .ogg files without restarting the server.\n";
            // The short-circuit means the file is only read when it already exists as a regular
            // file.
            boolean replace = !Files.isRegularFile(readme)
                || !Files.readString(readme, StandardCharsets.UTF_8).equals(contents);
            if (replace) Files.writeString(readme, contents, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException exception) {
            PelvaRix.LOGGER.error("Unable to create Zombies soundpack folder at {}", folder, exception);
        }
    }

    public static List<String> getExpectedSoundKeys() {
        return List.of(ROUND_START, ROUND_END, HELLHOUND, MYSTERY_BOX, TEDDY_BEAR,
            MAX_AMMO, FIRE_SALE, DOUBLE_POINTS, INSTA_KILL, NUKE, MUSIC_PARTS,
            MONKEY_BOMB, BONUS_POINTS, DEATH_MACHINE, FULL_POWER, BOUGHT_WEAPON);
    }

    public static List<String> refreshClientSoundPack() { return refreshServerSoundPack(); }

    /**
     * Clearing the cache makes the next load of every key reread it from disk, even if its size
     * and modified time did not change.
     */
    public static List<String> refreshServerSoundPack() {
        ensureSoundPackFolder();
        SERVER_SOUND_CACHE.clear();
        return getInstalledServerSoundKeys();
    }

    public static List<String> getInstalledClientSoundKeys() { return getInstalledServerSoundKeys(); }

    /**
     * Returns keys in expected order whose file is a regular file inside the folder with a size
     * from 1 byte to 16 MiB. A failure to read a file's size silently leaves that key out, and the
     * result cannot be modified.
     */
    public static List<String> getInstalledServerSoundKeys() {
        ensureSoundPackFolder();
        Path folder = getSoundPackFolder().toAbsolutePath().normalize();
        ArrayList<String> installed = new ArrayList<>();
        for (String key : getExpectedSoundKeys()) {
            Path candidate = folder.resolve(key + ".ogg").toAbsolutePath().normalize();
            // After normalizing, the candidate must still lie under the folder, which keeps the
            // lookup inside the soundpack directory.
            if (!candidate.startsWith(folder) || !Files.isRegularFile(candidate)) continue;
            try {
                long size = Files.size(candidate);
                if (size > 0 && size <= MAX_SOUND_BYTES) installed.add(key);
            } catch (IOException ignored) {}
        }
        return List.copyOf(installed);
    }

    /**
     * A refreshed payload reloads the folder and adds a confirmation line first. Each expected key
     * is then placed in either the installed list or the missing list, keeping the expected order,
     * and both lists use the Minecraft section-sign colour codes.
     */
    public static void handleClientStatus(ServerPlayer player, ZombieSoundPackStatusPayload payload) {
        if (player == null || payload == null) return;
        List<String> installedKeys = payload.refreshed() ? refreshServerSoundPack() : getInstalledServerSoundKeys();
        LinkedHashSet<String> installedSet = new LinkedHashSet<>(installedKeys);
        List<String> expected = getExpectedSoundKeys();
        ArrayList<String> installed = new ArrayList<>();
        ArrayList<String> missing = new ArrayList<>();
        for (String key : expected) {
            if (installedSet.contains(key)) installed.add(key + ".ogg");
            else missing.add(key + ".ogg");
        }
        if (payload.refreshed()) {
            player.sendSystemMessage(Component.literal("§a[Zombies] Server soundpack refreshed."));
        }
        player.sendSystemMessage(Component.literal("§6[Zombies] Server soundpack status §7("
            + installed.size() + "/" + expected.size() + " installed)"));
        player.sendSystemMessage(Component.literal(installed.isEmpty()
            ? "§aInstalled: §7None" : "§aInstalled: §f" + String.join("§7, §f", installed)));
        player.sendSystemMessage(Component.literal(missing.isEmpty()
            ? "§cMissing: §7None" : "§cMissing: §f" + String.join("§7, §f", missing)));
        player.sendSystemMessage(Component.literal("§7Server folder: config/pelvarix/soundpack/"));
    }

    public static boolean isKnownSoundKey(String soundKey) {
        return SOUND_KEYS.contains(normalizeSoundKey(soundKey));
    }

    /**
     * Turns null into "", trims, lower-cases with the root locale, then strips one trailing
     * ".ogg". For example, " NUKE.OGG " becomes "nuke". Lower-casing happens first so that ".OGG"
     * is also removed.
     */
    public static String normalizeSoundKey(String soundKey) {
        if (soundKey == null) return "";
        String value = soundKey.trim().toLowerCase(Locale.ROOT);
        if (value.endsWith(".ogg")) value = value.substring(0, value.length() - 4);
        return value;
    }

    public static Path resolveClientSound(String soundKey) { return resolveServerSound(soundKey); }

    /**
     * Returns null for unknown keys or absent files. The file size is not checked here;
     * loadServerSoundBytes does that.
     */
    public static Path resolveServerSound(String soundKey) {
        String key = normalizeSoundKey(soundKey);
        if (!SOUND_KEYS.contains(key)) return null;
        ensureSoundPackFolder();
        Path folder = getSoundPackFolder().toAbsolutePath().normalize();
        Path candidate = folder.resolve(key + ".ogg").toAbsolutePath().normalize();
        return candidate.startsWith(folder) && Files.isRegularFile(candidate) ? candidate : null;
    }

    /**
     * Reaches only players in the lobby's joined list who are online and in this same level, and
     * each gets the volume unchanged.
     */
    public static void playForJoinedPlayers(ServerLevel level, String soundKey, SoundSource source, float volume) {
        if (level == null || !isKnownSoundKey(soundKey) || source == null || volume <= 0.0F) return;
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null && player.level() == level) sendCue(player, soundKey, source, volume);
        }
    }

    public static void playForPlayer(ServerPlayer player, String soundKey, SoundSource source, float volume) {
        if (player == null || !isKnownSoundKey(soundKey) || source == null || volume <= 0.0F) return;
        sendCue(player, soundKey, source, volume);
    }

    public static void playAt(ServerLevel level, BlockPos position, String soundKey, SoundSource source, float volume) {
        if (level == null || position == null || !isKnownSoundKey(soundKey) || source == null || volume <= 0.0F) return;
        double x = position.getX() + 0.5;
        double y = position.getY() + 0.5;
        double z = position.getZ() + 0.5;
        // The radius is 16 blocks times the volume, but never less than 16. With volume 2 the
        // radius is 32, and a player 8 blocks away gets 2 × (1 − 8/32) = 1.5.
        double radius = 16.0 * Math.max(1.0, volume);
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.players()) {
            double distanceSq = player.distanceToSqr(x, y, z);
            if (distanceSq > radiusSq) continue;
            double distance = Math.sqrt(distanceSq);
            float proximity = (float)Math.max(0.0, 1.0 - (distance / radius));
            float actualVolume = volume * proximity;
            // Players at the very edge of the radius get a scaled volume near zero. These are
            // skipped rather than sent a cue they could not hear.
            if (actualVolume <= 0.001F) continue;
            sendCue(player, soundKey, source, actualVolume);
        }
    }

    /**
     * When no usable bytes load, one cue goes out with packet index 0, total 0 and an empty array.
     * Otherwise the bytes are sent in order from chunk 0 to totalPackets − 1.
     */
    private static void sendCue(ServerPlayer player, String soundKey, SoundSource source, float volume) {
        String key = normalizeSoundKey(soundKey);
        byte[] bytes = loadServerSoundBytes(key);
        if (bytes == null || bytes.length == 0) {
            PacketDistributor.sendToPlayer(player, new ZombieSoundPackCuePayload(
                NEXT_TRANSFER_ID.getAndIncrement(), key, source.ordinal(),
                Math.max(0.0F, volume), 0, 0, new byte[0]));
            return;
        }
        int totalPackets = (bytes.length + TRANSFER_CHUNK_BYTES - 1) / TRANSFER_CHUNK_BYTES;
        long transferId = NEXT_TRANSFER_ID.getAndIncrement();
        for (int packet = 0; packet < totalPackets; packet++) {
            int offset = packet * TRANSFER_CHUNK_BYTES;
            // Clamps the last chunk to the end of the array. For 50,000 bytes, packet 2 starts at
            // 49,152, so its length is min(50000, 73728) − 49152 = 848.
            int length = Math.min(bytes.length, offset + TRANSFER_CHUNK_BYTES) - offset;
            byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + length);
            PacketDistributor.sendToPlayer(player, new ZombieSoundPackCuePayload(
                transferId, key, source.ordinal(), Math.max(0.0F, volume),
                packet, totalPackets, chunk));
        }
    }

    /**
     * Expects an already-normalized key. An absent, empty or oversized file, or a read error,
     * removes any cached entry and returns null; oversized files and read errors are also logged.
     */
    private static byte[] loadServerSoundBytes(String soundKey) {
        if (!SOUND_KEYS.contains(soundKey)) return null;
        Path file = resolveServerSound(soundKey);
        if (file == null) { SERVER_SOUND_CACHE.remove(soundKey); return null; }
        try {
            long size = Files.size(file);
            if (size <= 0 || size > MAX_SOUND_BYTES) {
                SERVER_SOUND_CACHE.remove(soundKey);
                PelvaRix.LOGGER.warn("Ignoring server Zombies soundpack file '{}' because it is empty or larger than {} MiB.",
                    file, MAX_SOUND_BYTES / (1024L * 1024L));
                return null;
            }
            long modifiedAt = Files.getLastModifiedTime(file).toMillis();
            CachedSound cached = SERVER_SOUND_CACHE.get(soundKey);
            // If the size and modified time match the cached entry, its array is returned without
            // touching the disk. Any change to either value forces a full reread.
            if (cached != null && cached.size() == size && cached.modifiedMillis() == modifiedAt) return cached.bytes();
            byte[] bytes = Files.readAllBytes(file);
            if (bytes.length == 0 || bytes.length > MAX_SOUND_BYTES) return null;
            CachedSound reloaded = new CachedSound(bytes.length, modifiedAt, bytes);
            SERVER_SOUND_CACHE.put(soundKey, reloaded);
            return reloaded.bytes();
        } catch (IOException exception) {
            SERVER_SOUND_CACHE.remove(soundKey);
            PelvaRix.LOGGER.warn("Unable to read authoritative server Zombies soundpack file '{}'.", file, exception);
            return null;
        }
    }

    /**
     * One cached file: the size and modified time it was read at, and its bytes.
     */
    private record CachedSound(long size, long modifiedMillis, byte[] bytes) {}
}
