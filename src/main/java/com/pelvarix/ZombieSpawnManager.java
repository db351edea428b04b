package com.pelvarix;

import com.pelvarix.config.DoorData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.SpawnPointData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Manages zombie spawn points per map.
 */
public class ZombieSpawnManager {
    /**
     * Keys are lower-cased map names throughout, so lookups ignore case. All state is static and
     * held only in memory.
     */
    private static final Map<String, List<SpawnPointData>> mapSpawnPoints = new HashMap<>();
    /** spawn point → world tick when it becomes available again */
    private static final Map<String, Map<BlockPos, Long>> timeoutUntilTick = new HashMap<>();
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final long TIMEOUT_TICKS = 600L;

    private ZombieSpawnManager() {}

    /** Puts a spawn point on timeout so it is not picked again until the timeout expires. */
    public static void putOnTimeout(String mapName, BlockPos pos, long currentTick) {
        // A repeat call replaces the earlier expiry, which restarts the timeout.
        timeoutUntilTick
                .computeIfAbsent(mapName.toLowerCase(), k -> new HashMap<>())
                .put(pos, currentTick + TIMEOUT_TICKS);
    }

    private static boolean isOnTimeout(String mapName, BlockPos pos, long currentTick) {
        Map<BlockPos, Long> timeouts = timeoutUntilTick.get(mapName.toLowerCase());
        if (timeouts == null) return false;
        Long until = timeouts.get(pos);
        // A point becomes free on the tick equal to its expiry. Expired entries are not removed
        // here.
        return until != null && currentTick < until;
    }

    /**
     * Remove all spawn points for a map.
     */
    public static boolean removeAllSpawnPoints(String mapName) {
        String key = mapName.toLowerCase();
        timeoutUntilTick.remove(key);
        return mapSpawnPoints.remove(key) != null;
    }

    /**
     * Add a spawn point for a map
     */
    public static void addSpawnPoint(String mapName, BlockPos pos, int doorNumber) {
        addSpawnPoint(mapName, pos, doorNumber, null);
    }

    /**
     * Add a spawn point for a map with up to two optional door requirements.
     */
    public static void addSpawnPoint(String mapName, BlockPos pos, int doorNumber, Integer doorNumber2) {
        if (pos == null) {
            return;
        }

        String key = mapName.toLowerCase();
        List<SpawnPointData> points = mapSpawnPoints.computeIfAbsent(key, k -> new ArrayList<>());

        // Update existing point instead of duplicating at the same location
        for (SpawnPointData point : points) {
            // Matches exact positions only, so there is at most one entry per position and a
            // re-add just replaces its doors.
            if (point != null && point.pos != null && point.pos.equals(pos)) {
                point.doorNumber = doorNumber;
                point.doorNumber2 = doorNumber2;
                return;
            }
        }

        points.add(new SpawnPointData(pos, doorNumber, doorNumber2));
    }

    /**
     * Remove a spawn point for a map
     */
    public static boolean removeSpawnPoint(String mapName, BlockPos pos) {
        String key = mapName.toLowerCase();
        if (!mapSpawnPoints.containsKey(key)) {
            return false;
        }

        List<SpawnPointData> points = mapSpawnPoints.get(key);
        // Removes every point closer than 4 blocks (squared distance under 16). An offset of
        // (2,2,2) gives 12 and is removed; (4,0,0) gives 16 and is kept. Null entries are also
        // dropped.
        boolean removed = points.removeIf(point ->
                point == null || point.pos == null || point.pos.distSqr(pos) < 16.0);

        // An empty list is removed so hasSpawnPoints reports false.
        if (points.isEmpty()) {
            mapSpawnPoints.remove(key);
        }

        // Also remove from timeout tracking
        Map<BlockPos, Long> timeouts = timeoutUntilTick.get(key);
        if (timeouts != null) {
            timeouts.keySet().removeIf(p -> p == null || p.distSqr(pos) < 16.0);
            if (timeouts.isEmpty()) {
                timeoutUntilTick.remove(key);
            }
        }

        return removed;
    }

    /**
     * Get all spawn points for a map
     */
    public static List<SpawnPointData> getSpawnPoints(String mapName) {
        // For a known map this returns the stored list itself, so changes the caller makes affect
        // the stored spawn points. An unknown map gets a new list that is not stored.
        List<SpawnPointData> points = mapSpawnPoints.getOrDefault(
                mapName.toLowerCase(),
                new ArrayList<>()
        );

        // Defensive cleanup: drop corrupt entries
        points.removeIf(point -> point == null || point.pos == null);

        return points;
    }

    /**
     * Check if a map has spawn points
     */
    public static boolean hasSpawnPoints(String mapName) {
        List<SpawnPointData> points = mapSpawnPoints.get(mapName.toLowerCase());
        return points != null && !points.isEmpty();
    }

    /**
     * Returns spawn points whose required doors are open according to the map's saved door state.
     * Each spawn point can require up to 2 doors, and ONLY ONE needs to be open.
     * Spawn points with no required doors (doorNumber == 0) are always included.
     */
    public static List<SpawnPointData> getUnlockedSpawnPoints(String mapName) {
        String key = mapName.toLowerCase();
        List<SpawnPointData> all = getSpawnPoints(key);
        if (all.isEmpty()) {
            return all;
        }

        // Door state is reloaded from the saved map data on every call.
        MapData data = ZombieMapConfig.loadMap(key);
        Set<Integer> openDoors = new HashSet<>();
        if (data.doors != null) {
            for (DoorData door : data.doors) {
                if (door != null && door.open) {
                    openDoors.add(door.doorNumber);
                }
            }
        }

        List<SpawnPointData> unlocked = new ArrayList<>();
        for (SpawnPointData point : all) {
            if (isSpawnPointUnlocked(point, openDoors)) {
                unlocked.add(point);
            }
        }

        return unlocked;
    }

    /**
     * Door number 0 means no requirement. Either door being open is enough, and a second door of 0
     * unlocks the point no matter what the first door is.
     */
    public static boolean isSpawnPointUnlocked(SpawnPointData point, Set<Integer> openDoors) {
        if (point == null || point.pos == null) {
            return false;
        }

        // No door requirement: always unlocked
        if (point.doorNumber == 0) {
            return true;
        }

        // Primary door is open
        if (openDoors != null && openDoors.contains(point.doorNumber)) {
            return true;
        }

        // No second door requirement
        if (point.doorNumber2 == null) {
            return false;
        }

        // Second door unconditionally open
        if (point.doorNumber2 == 0) {
            return true;
        }

        // Second door is open
        return openDoors != null && openDoors.contains(point.doorNumber2);
    }

    /**
     * Returns unlocked spawn points within the activation radius of at least one player in the round.
     */
    public static List<SpawnPointData> getActiveSpawnPoints(String mapName, List<BlockPos> playerPositions) {
        List<SpawnPointData> unlocked = getUnlockedSpawnPoints(mapName);
        if (unlocked.isEmpty() || playerPositions.isEmpty()) {
            return new ArrayList<>();
        }

        // The radius is read fresh on every call and compared squared: a radius of 30 gives a
        // limit of 900.
        double radius = ZombiesConfig.INSTANCE.spawnActivationRadius.get();
        double radiusSq = radius * radius;

        List<SpawnPointData> activePoints = new ArrayList<>();
        for (SpawnPointData point : unlocked) {
            for (BlockPos playerPos : playerPositions) {
                // The break adds each point only once, even when several players are in range.
                if (point.pos.distSqr(playerPos) <= radiusSq) {
                    activePoints.add(point);
                    break;
                }
            }
        }

        return activePoints;
    }

    /**
     * Pick a spawn point for a specific player from the map's available spawns.
     *
     * Selection logic:
     *  1. Only spawns unlocked (door open) AND within {@code ZombiesConfig.spawnActivationRadius}
     *     of at least one active player are eligible.
     *  2. Spawns currently on timeout are skipped.
     *  3. Of the rest, the 4 nearest to the given player are taken.
     *  4. One is chosen at random from those.
     *
     * If no eligible spawn is found, returns {@code null}.
     *
     * @param mapName           id of the map
     * @param player            the player to spawn near
     * @param random            random source
     * @param currentTick       current server tick (long)
     * @param allPlayerPositions positions of all active players in the round
     */
    public static BlockPos pickSpawnPointNear(String mapName, Player player, RandomSource random,
            long currentTick, List<BlockPos> allPlayerPositions) {

        // Step 1 – doors open AND within activation radius of a player
        List<SpawnPointData> active = getActiveSpawnPoints(mapName, allPlayerPositions);
        if (active.isEmpty()) {
            return null;
        }

        // Step 2 – filter by timeout
        List<SpawnPointData> available = new ArrayList<>();
        for (SpawnPointData p : active) {
            // Timeouts are matched by exact position.
            if (!isOnTimeout(mapName, p.pos, currentTick)) {
                available.add(p);
            }
        }

        if (available.isEmpty()) {
            System.out.println("[ZombieSpawn] pickSpawnPointNear: all " + active.size()
                    + " active point(s) are currently on timeout");
            return null;
        }

        // Step 3 – sort by 3D distance to the player
        available.sort(Comparator.comparingDouble(p -> p.pos.distSqr(player.blockPosition())));

        // Step 4 – pick randomly among the 4 nearest eligible spawns
        int poolSize = Math.min(4, available.size());
        // Picks evenly among up to 4 nearest. With 2 available, nextInt(2) chooses either one.
        List<SpawnPointData> nearest = available.subList(0, poolSize);
        return nearest.get(random.nextInt(nearest.size())).pos;
    }
}
