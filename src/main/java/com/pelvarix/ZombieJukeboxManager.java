/*
 * Registers song jukeboxes on the blocks players look at, and plays them by streaming song bytes
 * to clients in chunked packets, paid for with points. Setup stores a JukeboxData in the map's
 * config through ZombieMapConfig. A play reads the song, checks a per-jukebox cooldown held in
 * playingUntilTick, removes the cost, then sends to joined players. Cooldown keys are the
 * lowercased map name, a colon and the packed block position, so clearCooldowns can drop every
 * entry of one map by prefix. All chunks of one send share a transfer id, and every send takes a
 * new id from a shared counter.
 */
package com.pelvarix;

import com.pelvarix.config.JukeboxData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZombieJukeboxManager {
    /**
     * Largest slice of song bytes per packet: a 500,000-byte song goes out as chunks of 240,000,
     * 240,000 and 20,000 bytes.
     */
    private static final int AUDIO_CHUNK_BYTES = 240_000;

    /**
     * Outcome of a jukebox action, with a message meant for the player.
     */
    public record Result(boolean success, String message) {}

    /**
     * Server tick until which each jukebox counts as busy, keyed by jukeboxKey; play overwrites
     * entries and clearCooldowns removes them, and nothing else expires them.
     */
    private static final Map<String, Long> playingUntilTick = new HashMap<>();
    /**
     * Starts at 1; getAndIncrement hands out distinct ids even if two sends race.
     */
    private static final AtomicLong NEXT_TRANSFER_ID = new AtomicLong(1L);

    public static void clearCooldowns(String mapName) {
        if (mapName == null) return;
        // The trailing colon keeps map "farm" from clearing the entries of "farmhouse", whose keys
        // start with "farmhouse:".
        String prefix = mapName.toLowerCase(Locale.ROOT) + ":";
        playingUntilTick.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /**
     * Sends the stop packet to every player on the server, not only joined ones; with a null level
     * no packet goes out but the map's cooldowns are still cleared.
     */
    public static void stopAllAndClear(ServerLevel level, String mapName) {
        if (level != null) {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(player, new ZombieJukeboxAudioStopPayload());
            }
        }
        clearCooldowns(mapName);
    }

    public static Result setup(ServerPlayer player, String mapName, String songKey, int cost) {
        String normalized = ZombieJukeboxAudioLibrary.normalizeSongKey(songKey);
        if (!ZombieJukeboxAudioLibrary.hasSong(normalized)) {
            return new Result(false, unknownSongMessage(normalized));
        }

        // Casts a ray of up to 6 blocks from the player's eyes, with fluids ignored, so a
        // pointed-at water surface doesn't count as a block.
        HitResult hit = player.pick(6.0, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) return new Result(false, "You must be looking directly at a block.");

        BlockPos pos = ((BlockHitResult) hit).getBlockPos();
        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        // Dropping any jukebox on this block first means running setup again on the same block
        // replaces its song and cost instead of adding a second entry.
        data.jukeboxes.removeIf(jukebox -> jukebox.pos.equals(pos));
        data.jukeboxes.add(new JukeboxData(pos, normalized, cost));
        ZombieMapConfig.saveMap(data);
        return new Result(true, "Jukebox set to '" + normalized + "' (cost: " + cost + ") on the block you're looking at.");
    }

    /**
     * Reloads the map config on each call and returns the first jukebox at exactly this position,
     * or null when there is none.
     */
    public static JukeboxData findJukebox(String mapName, BlockPos pos) {
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        for (JukeboxData jukebox : data.jukeboxes) {
            if (jukebox.pos.equals(pos)) return jukebox;
        }
        return null;
    }

    public static Result play(ServerPlayer player, ServerLevel level, String mapName, JukeboxData jukebox) {
        String songKey = ZombieJukeboxAudioLibrary.normalizeSongKey(jukebox.songKey);
        byte[] songData;
        try {
            songData = ZombieJukeboxAudioLibrary.readSong(songKey);
        } catch (IOException exception) {
            return new Result(false, unknownSongMessage(songKey));
        }

        String key = jukeboxKey(mapName, jukebox.pos);
        long currentTick = level.getServer().getTickCount();
        Long until = playingUntilTick.get(key);
        if (until != null && currentTick < until) {
            // Rounds the wait up to whole seconds: 41 ticks left gives 41 / 20 + 1 = 3 seconds.
            long secondsLeft = (until - currentTick) / 20L + 1L;
            return new Result(false, "A song is already playing. Come back in " + secondsLeft + "s.");
        }

        // Points are only taken once the cooldown check has passed, so a refused play costs
        // nothing.
        if (!ZombiePlayerStats.removePoints(player, jukebox.cost)) return new Result(false, "Not enough points.");

        List<ServerPlayer> recipients = joinedPlayers(level);
        // With no joined player online, only the paying player hears the song.
        if (recipients.isEmpty()) recipients = List.of(player);
        sendSong(recipients, songKey, songData);

        int durationSeconds = ZombiesConfig.INSTANCE.jukeboxSongDurationSeconds.get();
        // Multiplying by 20L does the sum in long; a 30-second setting blocks this jukebox for 600
        // ticks from now.
        playingUntilTick.put(key, currentTick + durationSeconds * 20L);
        return new Result(true, "Now Playing [" + songKey + "]");
    }

    /**
     * Skips cooldown and cost entirely and sends only to this player.
     */
    public static Result playForPlayer(ServerPlayer player, String songKey) {
        if (player == null) return new Result(false, "No player is available.");
        String normalized = ZombieJukeboxAudioLibrary.normalizeSongKey(songKey);
        byte[] songData;
        try {
            songData = ZombieJukeboxAudioLibrary.readSong(normalized);
        } catch (IOException exception) {
            return new Result(false, unknownSongMessage(normalized));
        }

        sendSong(List.of(player), normalized, songData);
        return new Result(true, "Now Playing [" + normalized + "]");
    }

    /**
     * Like play but with no cooldown or cost; unlike play, it fails instead of falling back when
     * no joined player is online.
     */
    public static Result playForJoinedPlayers(ServerLevel level, String songKey) {
        if (level == null) return new Result(false, "No server level is available.");
        String normalized = ZombieJukeboxAudioLibrary.normalizeSongKey(songKey);
        byte[] songData;
        try {
            songData = ZombieJukeboxAudioLibrary.readSong(normalized);
        } catch (IOException exception) {
            return new Result(false, unknownSongMessage(normalized));
        }

        List<ServerPlayer> recipients = joinedPlayers(level);
        if (recipients.isEmpty()) return new Result(false, "No joined Zombies players are online.");
        sendSong(recipients, normalized, songData);
        return new Result(true, "Now Playing [" + normalized + "]");
    }

    /**
     * Joined ids whose player isn't online right now are skipped, so the list can be shorter than
     * the lobby.
     */
    private static List<ServerPlayer> joinedPlayers(ServerLevel level) {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) players.add(player);
        }
        return players;
    }

    private static void sendSong(Collection<ServerPlayer> recipients, String songKey, byte[] songData) {
        if (recipients == null || recipients.isEmpty() || songData == null || songData.length == 0) return;

        long transferId = NEXT_TRANSFER_ID.getAndIncrement();
        // Ceiling division: 480,001 bytes gives (480,001 + 239,999) / 240,000 = 3 chunks.
        int totalChunks = Math.max(1, (songData.length + AUDIO_CHUNK_BYTES - 1) / AUDIO_CHUNK_BYTES);
        // The config value is unboxed as a double, then narrowed to float for the packet.
        float volume = (float) (double) ZombiesConfig.INSTANCE.jukeboxVolume.get();

        for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
            int start = chunkIndex * AUDIO_CHUNK_BYTES;
            // Only the last chunk can be shorter than AUDIO_CHUNK_BYTES.
            int length = Math.min(AUDIO_CHUNK_BYTES, songData.length - start);
            byte[] chunk = new byte[length];
            System.arraycopy(songData, start, chunk, 0, length);

            // One payload object per chunk is built and sent to each recipient.
            ZombieJukeboxAudioChunkPayload payload = new ZombieJukeboxAudioChunkPayload(
                    transferId, songKey, chunkIndex, totalChunks, volume, chunk);
            for (ServerPlayer recipient : recipients) {
                if (recipient != null) PacketDistributor.sendToPlayer(recipient, payload);
            }
        }
    }

    private static String unknownSongMessage(String songKey) {
        // Includes the song folder's absolute path so the player knows where the file is expected.
        return "Unknown jukebox song '" + songKey + "'. Put a valid .ogg file in "
                + ZombieJukeboxAudioLibrary.getSongFolder().toAbsolutePath() + ".";
    }

    private static String jukeboxKey(String mapName, BlockPos pos) {
        // Packs the block's coordinates into one long, so each map and block pair yields one key.
        return mapName.toLowerCase(Locale.ROOT) + ":" + pos.asLong();
    }
}
