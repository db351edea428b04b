/*
 * Admin edits to a Zombies map's jukebox and meteor song. Each operation loads the map data by
 * lowercased name, changes it and saves it back through ZombieMapConfig. Song keys are normalized
 * and checked against the audio library before anything is saved. The jukebox position is taken
 * from the block the player is looking at.
 */
package com.pelvarix;

import com.pelvarix.config.JukeboxData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Admin commands update map data only. Song availability is checked at command
 * time.
 */
public final class ZombieJukeboxAdminManager {
    public record Result(boolean success, String message) {}

    private ZombieJukeboxAdminManager() {}

    /**
     * Adds or updates the map's one jukebox at the looked-at block. The song is checked before the
     * map is loaded, so an unknown song never changes the saved data.
     */
    public static Result add(ServerPlayer player, String mapName, String songKey) {
        String normalizedSongKey = ZombieJukeboxAudioLibrary.normalizeSongKey(songKey);
        if (!ZombieJukeboxAudioLibrary.hasSong(normalizedSongKey)) {
            return new Result(false, "Unknown song '" + normalizedSongKey + "'. Put a valid .ogg file in "
                    + ZombieJukeboxAudioLibrary.getSongFolder().toAbsolutePath() + ".");
        }

        BlockPos pos = getLookedAtBlock(player);
        if (pos == null) {
            return new Result(false, "You must be looking directly at the block that should become the jukebox.");
        }

        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        // A non-null result means the looked-at block already holds the jukebox, which makes this
        // call an update.
        JukeboxData existing = ZombieMapConfig.findJukebox(key, pos);

        //A map holds a single jukebox; a second one at another position is
        //refused until the first is removed.
        if (existing == null && !data.jukeboxes.isEmpty()) {
            // Only the first entry is reported, in line with the one-jukebox rule.
            JukeboxData current = data.jukeboxes.get(0);
            String currentPosition = current != null && current.pos != null
                    ? current.pos.toShortString()
                    : "an unknown position";
            return new Result(false, "This map already has a jukebox at " + currentPosition
                    + ". Remove it before setting another one.");
        }

        // New entries always get cost 0, and an update at the same position also resets cost to 0.
        if (existing == null) data.jukeboxes.add(new JukeboxData(pos, normalizedSongKey, 0));
        else {
            existing.songKey = normalizedSongKey;
            existing.cost = 0;
        }

        ZombieMapConfig.saveMap(data);
        return new Result(true, "Jukebox song '" + normalizedSongKey + "' added at " + pos.toShortString() + ".");
    }

    /**
     * Needs no player; a null or blank map name is refused before any song lookup.
     */
    public static Result setMeteorSong(String mapName, String songKey) {
        if (mapName == null || mapName.isBlank()) return new Result(false, "No map selected.");
        String normalizedSongKey = ZombieJukeboxAudioLibrary.normalizeSongKey(songKey);
        if (!ZombieJukeboxAudioLibrary.hasSong(normalizedSongKey)) {
            return new Result(false, "Unknown song '" + normalizedSongKey + "'. Put a valid .ogg file in "
                    + ZombieJukeboxAudioLibrary.getSongFolder().toAbsolutePath() + ".");
        }

        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        data.jukeboxMeteorSongKey = normalizedSongKey;
        ZombieMapConfig.saveMap(data);
        return new Result(true, "Meteor song set to '" + normalizedSongKey + "'.");
    }

    /**
     * Always removes the first entry, which under the one-jukebox rule is the only one.
     */
    public static Result remove(ServerPlayer player, String mapName) {
        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        if (data.jukeboxes == null || data.jukeboxes.isEmpty()) {
            return new Result(false, "There is no registered jukebox on map '" + key + "'.");
        }

        JukeboxData removed = data.jukeboxes.remove(0);
        ZombieMapConfig.saveMap(data);
        String position = removed != null && removed.pos != null ? removed.pos.toShortString() : "its saved location";
        return new Result(true, "Jukebox removed from " + position + ".");
    }

    private static BlockPos getLookedAtBlock(ServerPlayer player) {
        // Reach is 6 blocks with partial tick 1.0, and fluids are not hit; a miss or non-block hit
        // makes add refuse.
        HitResult hit = player.pick(6.0D, 1.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos();
        }
        return null;
    }
}
