/*
 * Edits per-map hellhound round settings and decides whether a given round is a hellhound round.
 * Each of the three mutators lower-cases the map name, rejects unknown maps, loads the map's data,
 * changes fields and saves it back. Each returns a Result whose message the caller can show. The
 * round check reads the global configuration values rather than the saved map data.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

public final class HellhoundMapManager {

    /**
     * Pairs a success flag with a message meant for display; failures carry the map name as the
     * caller typed it.
     */
    public record Result(boolean success, String message) {
    }

    private HellhoundMapManager() {
    }

    public static Result enable(String mapName) {
        // The lower-cased key is used for the existence check, the load and the success message,
        // so map names match regardless of case.
        String key = mapName.toLowerCase();
        if (!ZombieMapManager.mapExists(key)) {
            return new Result(false, "Map '" + mapName + "' does not exist.");
        }
        // Load, change and save happen in this order, so the whole map record is written back with
        // only the hellhound flag altered.
        MapData data = ZombieMapConfig.loadMap(key);
        data.hellhoundsEnabled = true;
        ZombieMapConfig.saveMap(data);
        return new Result(
                true,
                "Hellhound rounds enabled for '" + key
                        + "'. First round: " + data.hellhoundFirstRound
                        + ", interval: " + data.hellhoundRoundInterval + "."
        );
    }

    public static Result disable(String mapName) {
        String key = mapName.toLowerCase();
        if (!ZombieMapManager.mapExists(key)) {
            return new Result(false, "Map '" + mapName + "' does not exist.");
        }
        MapData data = ZombieMapConfig.loadMap(key);
        data.hellhoundsEnabled = false;
        ZombieMapConfig.saveMap(data);
        return new Result(true, "Hellhound rounds disabled for '" + key + "'.");
    }

    /**
     * Stores both values exactly as given, with no range check here.
     */
    public static Result setRounds(String mapName, int firstRound, int interval) {
        String key = mapName.toLowerCase();
        if (!ZombieMapManager.mapExists(key)) {
            return new Result(false, "Map '" + mapName + "' does not exist.");
        }
        MapData data = ZombieMapConfig.loadMap(key);
        data.hellhoundFirstRound = firstRound;
        data.hellhoundRoundInterval = interval;
        ZombieMapConfig.saveMap(data);
        return new Result(
                true,
                "Hellhound rounds for '" + key + "' will start on round "
                        + firstRound + " and return every " + interval + " round(s)."
        );
    }

    public static boolean isHellhoundRound(String mapName, int round) {
        // Returns false for a null or blank map name, a round below 1, or hellhound rounds
        // switched off globally; the map name is only checked for presence.
        if (mapName == null || mapName.isBlank() || round < 1 || !ZombiesConfig.INSTANCE.hellhoundRoundsEnabled.get()) {
            return false;
        }

        // Both values are clamped to at least 1 so the modulo never divides by zero. Example:
        // first round 5 and interval 4 give true for 5, 9 and 13; round 7 leaves remainder 2, and
        // round 3 is before the first.
        int firstRound = Math.max(1, ZombiesConfig.INSTANCE.hellhoundFirstRound.get());
        int interval = Math.max(1, ZombiesConfig.INSTANCE.hellhoundRoundInterval.get());
        return round >= firstRound && (round - firstRound) % interval == 0;
    }
}
