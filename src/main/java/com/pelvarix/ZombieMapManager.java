/*
 * Caches map start positions by lowercased name and fills them lazily from ZombieMapConfig, and
 * tracks which map is active and which is selected. Loading a map also replaces its runtime spawn
 * points in ZombieSpawnManager with those saved in config. Spawn point edits change the saved
 * config first, then the runtime copy, then invalidate ZombieRoundManager's spawn access cache so
 * later rounds see them. The active map wins over the selected map when callers ask which map to
 * use.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.SpawnPointData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class ZombieMapManager {
    /**
     * Start positions of maps loaded or created so far; a map missing here may still exist in
     * config.
     */
    private static final Map<String, BlockPos> savedMaps = new HashMap<>();
    private static String activeMap = null;
    private static String selectedMap = null;

    private ZombieMapManager() {
        // Static utility class
    }

    public static void setSelectedMap(String mapName) {
        selectedMap = mapName.toLowerCase();
    }

    /**
     * Never returns null: the active map if it is set and non-blank, else the selected one, else
     * an empty string.
     */
    public static String getSelectedMap() {
        if (activeMap != null && !activeMap.isBlank()) {
            return activeMap;
        }

        return selectedMap != null ? selectedMap : "";
    }

    public static void createMap(String mapName, BlockPos pos) {
        String key = mapName.toLowerCase();
        savedMaps.put(key, pos);
        // Saves the start position together with the map's current runtime spawn points.
        ZombieMapConfig.saveMap(key, pos, ZombieSpawnManager.getSpawnPoints(key));
    }

    /**
     * Clears only the cache, the runtime spawn points and the active map, and leaves saved config
     * as is; a map that was never loaded into the cache returns false.
     */
    public static boolean removeMap(String mapName) {
        String key = mapName.toLowerCase();

        if (savedMaps.containsKey(key)) {
            savedMaps.remove(key);
            ZombieSpawnManager.removeAllSpawnPoints(key);

            if (activeMap != null && activeMap.equals(key)) {
                activeMap = null;
            }

            return true;
        }

        return false;
    }

    public static BlockPos getMapSpawn(String mapName) {
        String key = mapName.toLowerCase();

        // A map with no saved start position stays out of the cache, so null is returned.
        if (!savedMaps.containsKey(key)) {
            loadMap(key);
        }

        return savedMaps.get(key);
    }

    public static boolean mapExists(String mapName) {
        String key = mapName.toLowerCase();

        if (savedMaps.containsKey(key)) {
            return true;
        }

        MapData data = ZombieMapConfig.loadMap(key);

        // A map counts as existing only when its config holds a start position; a hit also warms
        // the cache and runtime spawn points.
        if (data.startPos != null) {
            savedMaps.put(key, data.startPos);
            loadSpawnPointsIntoRuntime(key, data);
            return true;
        }

        return false;
    }

    public static void loadMap(String mapName) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);

        if (data.startPos == null) {
            return;
        }

        savedMaps.put(key, data.startPos);
        loadSpawnPointsIntoRuntime(key, data);
    }

    private static void loadSpawnPointsIntoRuntime(String mapName, MapData data) {
        // Clearing first means a repeated load replaces spawn points instead of adding duplicates;
        // with null spawnPoints the map ends up with none at runtime.
        ZombieSpawnManager.removeAllSpawnPoints(mapName);

        if (data.spawnPoints == null) {
            return;
        }

        for (SpawnPointData point : data.spawnPoints) {
            if (point != null && point.pos != null) {
                ZombieSpawnManager.addSpawnPoint(
                        mapName,
                        point.pos,
                        point.doorNumber,
                        point.doorNumber2
                );
            }
        }
    }

    public static void addAndPersistSpawnPoint(String mapName, BlockPos pos, int doorNumber) {
        addAndPersistSpawnPoint(mapName, pos, doorNumber, null);
    }

    public static void addAndPersistSpawnPoint(String mapName, BlockPos pos, int doorNumber, Integer doorNumber2) {
        String key = mapName.toLowerCase();

        MapData data = ZombieMapConfig.loadMap(key);

        SpawnPointData existing = null;

        // Matches on exact position, so setting doors again on the same block updates that entry
        // in place.
        for (SpawnPointData point : data.spawnPoints) {
            if (point != null && point.pos != null && point.pos.equals(pos)) {
                existing = point;
                break;
            }
        }

        if (existing == null) {
            data.spawnPoints.add(new SpawnPointData(pos, doorNumber, doorNumber2));
        } else {
            existing.doorNumber = doorNumber;
            existing.doorNumber2 = doorNumber2;
        }

        ZombieMapConfig.saveMap(data);
        ZombieSpawnManager.addSpawnPoint(key, pos, doorNumber, doorNumber2);
        ZombieRoundManager.invalidateSpawnAccessCache();
    }

    public static boolean removeAndPersistSpawnPoint(String mapName, BlockPos pos) {
        String key = mapName.toLowerCase();

        MapData data = ZombieMapConfig.loadMap(key);

        // Removes every saved point closer than 4 blocks, along with null entries: a point 3 east
        // and 2 up has distSqr 13 and goes, one 4 east has 16 and stays.
        boolean removed = data.spawnPoints.removeIf(point -> point == null
                || point.pos == null
                || point.pos.distSqr(pos) < 16.0D);

        if (removed) {
            ZombieMapConfig.saveMap(data);
        }

        // Runtime removal runs with the same position whether or not any saved point matched.
        ZombieSpawnManager.removeSpawnPoint(key, pos);

        if (removed) {
            ZombieRoundManager.invalidateSpawnAccessCache();
        }

        return removed;
    }

    /**
     * Saves the emptied list even when it was already empty; the result tells whether any point
     * existed.
     */
    public static boolean removeAndPersistAllSpawnPoints(String mapName) {
        String key = mapName.toLowerCase();

        MapData data = ZombieMapConfig.loadMap(key);
        boolean hadAny = !data.spawnPoints.isEmpty();

        data.spawnPoints.clear();
        ZombieMapConfig.saveMap(data);
        ZombieSpawnManager.removeAllSpawnPoints(key);

        if (hadAny) {
            ZombieRoundManager.invalidateSpawnAccessCache();
        }

        return hadAny;
    }

    public static void setActiveMap(String mapName) {
        activeMap = mapName.toLowerCase();
    }

    public static void clearActiveMap() {
        activeMap = null;
    }

    public static String getActiveMap() {
        return activeMap != null ? activeMap : "";
    }
}
