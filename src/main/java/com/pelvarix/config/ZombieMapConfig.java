/*
 * Keeps each map's game configuration as a pretty-printed JSON file in a "pelvarix" folder under
 * the mod loader's config directory, one file per trimmed, lowercased map name, behind an
 * in-memory cache. Every public method is synchronized on the class and follows a load-modify-save
 * pattern: loadMap hands out the shared cached MapData, mutators change that object in place, and
 * saveMap normalizes, writes and re-caches it with a fresh file signature. The cache rechecks a
 * file's existence, modification time and length at most once per second before trusting its copy.
 * normalize runs on every read and every write; it fills missing lists, removes duplicates,
 * migrates legacy power switch positions that have no dimension, and clamps numeric settings. The
 * lookup methods use per-entry indexes that are built when a cache entry is created and filled
 * lazily when a lookup misses.
 */
package com.pelvarix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class ZombieMapConfig {

    /**
     * A single Gson instance is used both to read MapData from disk and to write it back, so the
     * JSON format is the same in both directions.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * normalize applies this default and the interval below when a stored value is less than 1.
     */
    private static final int DEFAULT_HELLHOUND_FIRST_ROUND = 5;
    private static final int DEFAULT_HELLHOUND_INTERVAL = 5;

    /**
     * One second in nanoseconds: for this long after a load, save or successful check, loadMap
     * returns the cached object without touching the disk.
     */
    private static final long CACHE_VALIDATION_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Keyed by normalized map name. Every access happens inside a synchronized public method or a
     * private helper that only such a method calls, so the class monitor guards this map.
     */
    private static final Map<String, CachedMapData> CACHE = new HashMap<>();
    /**
     * Set by the first getConfigDir call and reused after that, even when creating the directory
     * failed.
     */
    private static File cachedConfigDirectory;

    private ZombieMapConfig() {
    }

    /**
     * Replaces only the name, start position and spawn points; every other stored field is kept
     * because the data starts from the loaded object. The spawn list is copied, so later changes
     * to the caller's list do not reach the config, and null is stored as an empty list.
     */
    public static synchronized void saveMap(String mapName,
                                            BlockPos startPos,
                                            List<SpawnPointData> spawnPoints) {
        String normalizedName = normalizeMapName(mapName);
        // loadMap returns the shared cached instance, so the assignments below change the cached
        // object before anything is written.
        MapData data = loadMap(normalizedName);

        data.mapName = normalizedName;
        data.startPos = startPos;
        data.spawnPoints = spawnPoints == null ? new ArrayList<>() : new ArrayList<>(spawnPoints);

        saveMap(data);
    }

    /**
     * Both saveMap overloads end here. The name is normalized first, so "Farm " and "farm" write
     * the same farm.json.
     */
    public static synchronized void saveMap(MapData data) {
        if (data == null) {
            throw new IllegalArgumentException("MapData cannot be null.");
        }

        String normalizedName = normalizeMapName(data.mapName);
        // normalize also overwrites data.mapName with the normalized name, so the JSON always
        // holds the normalized form.
        normalize(normalizedName, data);

        File file = mapFile(normalizedName);
        // readMapFromDisk sets unreadable when parsing fails; returning here keeps the bad file
        // from being replaced by empty defaults. The cache entry is not replaced either, so
        // in-memory changes stay only on the cached object.
        if (data.unreadable) {
            System.err.println("[Zombies] Not saving map config over its unreadable file: " + file);
            return;
        }

        // With no open options, newBufferedWriter creates the file or truncates an existing one.
        // If the config directory could not be created, this throws and the error is logged below.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        } catch (IOException e) {
            System.err.println("[Zombies] Failed to save map config: " + file);
            e.printStackTrace();
            // On failure the old cache entry keeps its old signature. If the file's time or length
            // now differ from that signature, a later validation reads the file again.
            return;
        }

        long now = System.nanoTime();
        // The signature is taken after writing, so the next validation matches and does not reread
        // this save. The new CachedMapData also rebuilds its indexes from the saved data.
        CACHE.put(normalizedName, new CachedMapData(data, signature(file), now + CACHE_VALIDATION_INTERVAL_NANOS));
    }

    /**
     * An immutable copy is stored so that a mutable BlockPos from the caller cannot change the
     * saved position later. contains compares coordinates, so adding a position twice does nothing
     * and writes nothing.
     */
    public static synchronized void addBuildableBenchPosition(String mapName, BlockPos position) {
        if (position == null) {
            return;
        }

        MapData data = loadMap(mapName);
        BlockPos immutablePosition = position.immutable();

        if (!data.buildableBenches.contains(immutablePosition)) {
            data.buildableBenches.add(immutablePosition);
            saveMap(data);
        }
    }

    /**
     * removeIf drops every stored entry equal to the position, and the file is written only when
     * something was removed.
     */
    public static synchronized void removeBuildableBenchPosition(String mapName, BlockPos position) {
        if (position == null) {
            return;
        }

        MapData data = loadMap(mapName);

        boolean removed = data.buildableBenches.removeIf(stored ->
                stored != null && stored.equals(position)
        );

        if (removed) {
            saveMap(data);
        }
    }

    /**
     * Same add-once-and-save rule as the bench list, applied to the Pack-a-Punch machine
     * positions.
     */
    public static synchronized void addPackAPunchPosition(String mapName, BlockPos position) {
        if (position == null) {
            return;
        }

        MapData data = loadMap(mapName);
        BlockPos immutablePosition = position.immutable();

        if (!data.packAPunchMachines.contains(immutablePosition)) {
            data.packAPunchMachines.add(immutablePosition);
            saveMap(data);
        }
    }

    /**
     * Removes all equal entries and writes only when the list changed.
     */
    public static synchronized void removePackAPunchPosition(String mapName, BlockPos position) {
        if (position == null) {
            return;
        }

        MapData data = loadMap(mapName);

        boolean removed = data.packAPunchMachines.removeIf(stored ->
                stored != null && stored.equals(position)
        );

        if (removed) {
            saveMap(data);
        }
    }

    /**
     * Uses the same default appearance that normalize and clearWunderfizzChestPosition use.
     */
    public static synchronized void setWunderfizzChestPosition(String mapName, BlockPos position) {
        setWunderfizzChestPosition(mapName, position, "minecraft:chest", "north", "single", false);
    }

    /**
     * Null or blank appearance strings fall back to the defaults. The appearance is marked
     * captured, and the file is written even when nothing changed.
     */
    public static synchronized void setWunderfizzChestPosition(String mapName,
                                                               BlockPos position,
                                                               String blockId,
                                                               String facing,
                                                               String chestType,
                                                               boolean waterlogged) {
        if (position == null) {
            return;
        }

        MapData data = loadMap(mapName);
        data.wunderfizzChest = position.immutable();
        data.wunderfizzChestBlockId = blockId == null || blockId.isBlank() ? "minecraft:chest" : blockId;
        data.wunderfizzChestFacing = facing == null || facing.isBlank() ? "north" : facing;
        data.wunderfizzChestType = chestType == null || chestType.isBlank() ? "single" : chestType;
        data.wunderfizzChestWaterlogged = waterlogged;
        data.wunderfizzChestAppearanceCaptured = true;

        saveMap(data);
    }

    /**
     * Resets the position and appearance to defaults and marks the appearance as not captured. It
     * writes even when no chest was set.
     */
    public static synchronized void clearWunderfizzChestPosition(String mapName) {
        MapData data = loadMap(mapName);

        data.wunderfizzChest = null;
        data.wunderfizzChestBlockId = "minecraft:chest";
        data.wunderfizzChestFacing = "north";
        data.wunderfizzChestType = "single";
        data.wunderfizzChestWaterlogged = false;
        data.wunderfizzChestAppearanceCaptured = false;

        saveMap(data);
    }

    /**
     * Returns the cached config object. Callers must not mutate it without saveMap(data)
     * or invalidate(mapName).
     */
    public static synchronized MapData loadMap(String mapName) {
        // Results come from three tiers. Example: an entry loaded at time t is returned directly
        // at t+0.5s; at t+1.2s the file is checked, and an unchanged signature only pushes the
        // next check to t+2.2s; a changed signature rereads the file and replaces the entry.
        String normalizedName = normalizeMapName(mapName);
        long now = System.nanoTime();

        CachedMapData cached = CACHE.get(normalizedName);

        if (cached != null && now < cached.nextValidationNanos) {
            return cached.data;
        }

        File file = mapFile(normalizedName);
        FileSignature currentSignature = signature(file);

        // Detection relies only on existence, modification time and length, so an edit that keeps
        // all three the same is not noticed.
        if (cached != null && cached.matches(currentSignature)) {
            cached.nextValidationNanos = now + CACHE_VALIDATION_INTERVAL_NANOS;
            return cached.data;
        }

        // A missing file produces fresh empty data that is cached but not written until saveMap is
        // called.
        MapData data = readMapFromDisk(normalizedName, file, currentSignature.exists);

        CACHE.put(normalizedName, new CachedMapData(data, currentSignature, now + CACHE_VALIDATION_INTERVAL_NANOS));

        return data;
    }

    /**
     * Adds the placement to this map only; other maps that list the same position keep it.
     */
    public static synchronized void addPowerSwitchPlacement(String mapName, BlockPos position, String dimension) {
        addMapPosition(mapName, position, dimension, true);
    }

    /**
     * A Power Switch block has one owner map. Assigning it removes the position
     * from every other map before linking it to the given map.
     */
    public static synchronized void assignPowerSwitchPlacement(String mapName, BlockPos position, String dimension) {
        // A null position does nothing, before the map name is checked.
        if (position == null) return;
        String normalizedMap = normalizeMapName(mapName);
        String normalizedDimension = normalizeDimension(dimension);
        // Goes through every known map except the owner and saves each one that changed.
        removeMapPositionFromAllMapsExcept(normalizedMap, position, normalizedDimension, true);
        MapData owner = loadMap(normalizedMap);
        // The legacy list only holds overworld positions, so an overworld assignment also drops a
        // matching legacy entry. normalize empties that list, so this only matters for entries
        // added since the last load or save.
        if ("minecraft:overworld".equals(normalizedDimension)) {
            owner.powerSwitches.removeIf(stored -> stored == null || stored.equals(position));
        }
        if (!containsMapPosition(owner.powerSwitchPlacements, position, normalizedDimension)) {
            owner.powerSwitchPlacements.add(new MapPositionData(position, normalizedDimension));
        }
        // Saves even when the placement was already present, unlike addMapPosition.
        saveMap(owner);
    }

    public static synchronized void removePowerSwitchPlacementEverywhere(BlockPos position, String dimension) {
        if (position == null) return;
        // A null kept map means no map is skipped, so the placement is removed from every known
        // map.
        removeMapPositionFromAllMapsExcept(null, position, normalizeDimension(dimension), true);
    }

    public static synchronized void removePowerSwitchPlacement(String mapName, BlockPos position, String dimension) {
        removeMapPosition(mapName, position, dimension, true);
    }

    /**
     * The dimension is normalized, so null or blank means overworld.
     */
    public static synchronized boolean hasPowerSwitchPlacement(String mapName, BlockPos position, String dimension) {
        if (position == null) return false;
        MapData data = loadMap(mapName);
        String normalizedDimension = normalizeDimension(dimension);
        return containsMapPosition(data.powerSwitchPlacements, position, normalizedDimension);
    }

    /**
     * True when at least one placement exists in any dimension.
     */
    public static synchronized boolean mapHasPowerSwitch(String mapName) {
        MapData data = loadMap(mapName);
        return data.powerSwitchPlacements != null && !data.powerSwitchPlacements.isEmpty();
    }

    /**
     * Adds to this map's perk machine list without touching other maps.
     */
    public static synchronized void addPerkMachinePlacement(String mapName, BlockPos position, String dimension) {
        addMapPosition(mapName, position, dimension, false);
    }

    /**
     * A perk machine placement has a single owner map. This removes the placement
     * from every other config before adding it to the owner.
     */
    public static synchronized void assignPerkMachinePlacement(String mapName, BlockPos position, String dimension) {
        // Perk machines have no legacy list. addMapPosition writes the owner only when the
        // placement was missing.
        if (position == null) return;
        String normalizedMap = normalizeMapName(mapName);
        removeMapPositionFromAllMapsExcept(normalizedMap, position, normalizeDimension(dimension), false);
        addMapPosition(normalizedMap, position, dimension, false);
    }

    public static synchronized void removePerkMachinePlacementEverywhere(BlockPos position, String dimension) {
        if (position == null) return;
        removeMapPositionFromAllMapsExcept(null, position, normalizeDimension(dimension), false);
    }

    public static synchronized void removePerkMachinePlacement(String mapName, BlockPos position, String dimension) {
        removeMapPosition(mapName, position, dimension, false);
    }

    /**
     * Checks the perk machine list; dimensions are compared in normalized form.
     */
    public static synchronized boolean hasPerkMachinePlacement(String mapName, BlockPos position, String dimension) {
        if (position == null) return false;
        MapData data = loadMap(mapName);
        return containsMapPosition(data.perkMachines, position, normalizeDimension(dimension));
    }

    /**
     * Loads each known map, which may read it from disk, and removes matching entries from the
     * chosen list. Example: with a switch at one position in the overworld listed by maps "alpha"
     * and "beta", assigning it to "beta" removes it from alpha and rewrites alpha.json.
     */
    private static void removeMapPositionFromAllMapsExcept(String keptMapName,
                                                           BlockPos position,
                                                           String dimension,
                                                           boolean powerSwitches) {
        String normalizedKept = keptMapName == null ? null : normalizeMapName(keptMapName);
        String normalizedDimension = normalizeDimension(dimension);
        for (String otherMap : knownMapNames()) {
            if (normalizedKept != null && normalizedKept.equals(otherMap)) continue;
            MapData data = loadMap(otherMap);
            List<MapPositionData> entries = powerSwitches
                    ? data.powerSwitchPlacements
                    : data.perkMachines;
            // Null entries and entries without a position are dropped too, and their removal
            // counts as a change that causes a save.
            boolean changed = entries.removeIf(entry -> entry == null || entry.pos == null
                    || (entry.pos.equals(position)
                    && normalizeDimension(entry.dimension).equals(normalizedDimension)));
            if (powerSwitches && "minecraft:overworld".equals(normalizedDimension)) {
                changed |= data.powerSwitches.removeIf(stored -> stored == null || stored.equals(position));
            }
            if (changed) saveMap(data);
        }
    }

    /**
     * Returns a new set on each call.
     */
    public static synchronized Set<String> getKnownMapNames() {
        return new HashSet<>(knownMapNames());
    }

    /**
     * Returns the names of cached maps, including maps loaded but never saved, plus the mapName
     * stored inside each .json file in the config directory. It uses the name inside the file, not
     * the file name, reads every file on each call without using the cache, and silently skips
     * files that cannot be parsed.
     */
    private static Set<String> knownMapNames() {
        Set<String> result = new HashSet<>(CACHE.keySet());
        File[] files = getConfigDir().listFiles((dir, name) -> name != null
                && name.toLowerCase(Locale.ROOT).endsWith(".json"));
        // listFiles returns null when the directory is missing or cannot be read; then only the
        // cached names are returned.
        if (files == null) return result;
        for (File file : files) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                MapData probe = GSON.fromJson(reader, MapData.class);
                if (probe != null && probe.mapName != null && !probe.mapName.isBlank()) {
                    result.add(normalizeMapName(probe.mapName));
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Does nothing if the normalized placement is already listed; otherwise it appends and saves.
     */
    private static void addMapPosition(String mapName, BlockPos position, String dimension, boolean powerSwitches) {
        if (position == null) {
            return;
        }
        MapData data = loadMap(mapName);
        List<MapPositionData> entries = powerSwitches ? data.powerSwitchPlacements : data.perkMachines;
        String normalizedDimension = normalizeDimension(dimension);
        if (!containsMapPosition(entries, position, normalizedDimension)) {
            entries.add(new MapPositionData(position, normalizedDimension));
            saveMap(data);
        }
    }

    /**
     * Null entries and entries without a position also count as removals, so a save can happen
     * even when the given position was not listed.
     */
    private static void removeMapPosition(String mapName, BlockPos position, String dimension, boolean powerSwitches) {
        if (position == null) {
            return;
        }
        MapData data = loadMap(mapName);
        List<MapPositionData> entries = powerSwitches ? data.powerSwitchPlacements : data.perkMachines;
        String normalizedDimension = normalizeDimension(dimension);
        boolean removed = entries.removeIf(entry -> entry == null
                || entry.pos == null
                || (entry.pos.equals(position) && normalizeDimension(entry.dimension).equals(normalizedDimension)));
        if (powerSwitches && "minecraft:overworld".equals(normalizedDimension)) {
            removed |= data.powerSwitches.removeIf(stored -> stored == null || stored.equals(position));
        }
        if (removed) saveMap(data);
    }

    /**
     * Both sides are normalized, so a stored "minecraft:the_nether" matches a query for "
     * Minecraft:The_Nether".
     */
    private static boolean containsMapPosition(List<MapPositionData> entries, BlockPos position, String dimension) {
        if (entries == null || position == null) return false;
        String normalizedDimension = normalizeDimension(dimension);
        for (MapPositionData entry : entries) {
            if (entry != null && entry.pos != null
                    && entry.pos.equals(position)
                    && normalizeDimension(entry.dimension).equals(normalizedDimension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: " Minecraft:Overworld" becomes "minecraft:overworld", and null or blank also
     * becomes "minecraft:overworld".
     */
    private static String normalizeDimension(String dimension) {
        return dimension == null || dimension.isBlank()
                ? "minecraft:overworld"
                : dimension.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The stored channel is clamped to the range 1 to 99.
     */
    public static synchronized void setTrapSwitchChannel(String mapName, BlockPos pos, String dimension, int channel) {
        setTrapChannel(mapName, pos, dimension, channel, true);
    }

    public static synchronized void setElectricTrapChannel(String mapName, BlockPos pos, String dimension, int channel) {
        setTrapChannel(mapName, pos, dimension, channel, false);
    }

    public static synchronized int getTrapSwitchChannel(String mapName, BlockPos pos, String dimension) {
        return getTrapChannel(mapName, pos, dimension, true);
    }

    public static synchronized int getElectricTrapChannel(String mapName, BlockPos pos, String dimension) {
        return getTrapChannel(mapName, pos, dimension, false);
    }

    /**
     * Only null or blank dimensions are defaulted here; other dimensions are not trimmed or
     * lowercased, so they match exact strings only. The channel is clamped: 0 becomes 1, 150
     * becomes 99, and 42 stays 42. A matching entry is updated in place and saved even if its
     * channel did not change; otherwise a new entry is appended.
     */
    private static void setTrapChannel(String mapName, BlockPos pos, String dimension, int channel, boolean switches) {
        if (pos == null) return;
        MapData data = loadMap(mapName);
        List<TrapChannelData> entries = switches ? data.trapSwitches : data.electricTraps;
        String normalizedDimension = dimension == null || dimension.isBlank()
                ? "minecraft:overworld" : dimension;
        int normalizedChannel = Math.max(1, Math.min(99, channel));
        for (TrapChannelData entry : entries) {
            if (entry != null && pos.equals(entry.pos) && normalizedDimension.equals(entry.dimension)) {
                entry.channel = normalizedChannel;
                saveMap(data);
                return;
            }
        }
        entries.add(new TrapChannelData(pos, normalizedChannel, normalizedDimension));
        saveMap(data);
    }

    /**
     * Returns -1 for a blank map name, a null position or no matching entry. The blank-name check
     * comes before normalizeMapName, so this path returns -1 instead of throwing. Stored channels
     * are clamped again when read.
     */
    private static int getTrapChannel(String mapName, BlockPos pos, String dimension, boolean switches) {
        if (mapName == null || mapName.isBlank() || pos == null) return -1;
        MapData data = loadMap(mapName);
        List<TrapChannelData> entries = switches ? data.trapSwitches : data.electricTraps;
        String normalizedDimension = dimension == null || dimension.isBlank()
                ? "minecraft:overworld" : dimension;
        for (TrapChannelData entry : entries) {
            if (entry != null && pos.equals(entry.pos) && normalizedDimension.equals(entry.dimension)) {
                return Math.max(1, Math.min(99, entry.channel));
            }
        }
        return -1;
    }

    /**
     * The index is checked first, then the door list is scanned and a hit is added to the index. A
     * miss is never cached, so each miss scans again.
     */
    public static synchronized DoorData findDoorByNumber(String mapName, int doorNumber) {
        CachedMapData cached = getCachedMap(mapName);

        DoorData doorFromIndex = cached.doorsByNumber.get(doorNumber);
        if (doorFromIndex != null) {
            return doorFromIndex;
        }

        for (DoorData door : cached.data.doors) {
            if (door != null && door.doorNumber == doorNumber) {
                cached.doorsByNumber.put(doorNumber, door);
                return door;
            }
        }

        return null;
    }

    /**
     * Sign positions are keyed by BlockPos.asLong, so any BlockPos with equal coordinates finds
     * the entry.
     */
    public static synchronized DoorData findDoorAt(String mapName, BlockPos signPos) {
        if (signPos == null) {
            return null;
        }

        CachedMapData cached = getCachedMap(mapName);

        DoorData doorFromIndex = cached.doorsBySignPosition.get(signPos.asLong());
        if (doorFromIndex != null) {
            return doorFromIndex;
        }

        for (DoorData door : cached.data.doors) {
            if (door != null && signPos.equals(door.signPos)) {
                cached.doorsBySignPosition.put(signPos.asLong(), door);
                return door;
            }
        }

        return null;
    }

    /**
     * Item frame UUID strings must match exactly; blank IDs return null before the map is loaded.
     */
    public static synchronized WallBuyData findWallBuy(String mapName, String frameUUID) {
        if (frameUUID == null || frameUUID.isBlank()) {
            return null;
        }

        CachedMapData cached = getCachedMap(mapName);

        WallBuyData indexed = cached.wallBuysByFrameUuid.get(frameUUID);
        if (indexed != null) {
            return indexed;
        }

        for (WallBuyData wallBuy : cached.data.wallBuys) {
            if (wallBuy != null && frameUUID.equals(wallBuy.itemFrameUUID)) {
                cached.wallBuysByFrameUuid.put(frameUUID, wallBuy);
                return wallBuy;
            }
        }

        return null;
    }

    /**
     * Works like findDoorAt, with the jukebox position as the packed long key.
     */
    public static synchronized JukeboxData findJukebox(String mapName, BlockPos pos) {
        if (pos == null) {
            return null;
        }

        CachedMapData cached = getCachedMap(mapName);

        JukeboxData indexed = cached.jukeboxesByPosition.get(pos.asLong());
        if (indexed != null) {
            return indexed;
        }

        for (JukeboxData jukebox : cached.data.jukeboxes) {
            if (jukebox != null && pos.equals(jukebox.pos)) {
                cached.jukeboxesByPosition.put(pos.asLong(), jukebox);
                return jukebox;
            }
        }

        return null;
    }

    /**
     * The meteor set holds only known positives; a position that is not listed is scanned again on
     * every call.
     */
    public static synchronized boolean isJukeboxMeteor(String mapName, BlockPos pos) {
        if (pos == null) {
            return false;
        }

        CachedMapData cached = getCachedMap(mapName);

        if (cached.jukeboxMeteorPositions.contains(pos.asLong())) {
            return true;
        }

        for (BlockPos meteor : cached.data.jukeboxMeteors) {
            if (pos.equals(meteor)) {
                cached.jukeboxMeteorPositions.add(pos.asLong());
                return true;
            }
        }

        return false;
    }

    /**
     * loadMap always leaves an entry in CACHE, either the existing one or a new one, and calling
     * it also runs the once-per-second file check before the indexes are used.
     */
    private static CachedMapData getCachedMap(String mapName) {
        String normalizedName = normalizeMapName(mapName);
        loadMap(normalizedName);

        CachedMapData cached = CACHE.get(normalizedName);
        if (cached == null) {
            throw new IllegalStateException("Map cache was not created for '" + normalizedName + "'.");
        }

        return cached;
    }

    /**
     * Drops the cached entry so the next load reads the map JSON again.
     */
    public static synchronized void invalidate(String mapName) {
        // Objects already returned to callers keep any unsaved changes, but later loads will not
        // see them.
        CACHE.remove(normalizeMapName(mapName));
    }

    /**
     * Reloads the map from disk immediately.
     */
    public static synchronized MapData reload(String mapName) {
        // Removing the entry first makes loadMap read the file right away, even inside the
        // validation window.
        String normalizedName = normalizeMapName(mapName);
        CACHE.remove(normalizedName);
        return loadMap(normalizedName);
    }

    /**
     * Clears all cached map data.
     */
    public static synchronized void invalidateAll() {
        // Unsaved changes to any cached map are dropped for future loads.
        CACHE.clear();
    }

    /**
     * A missing file gives normalized empty data. Any exception while reading or parsing,
     * including Gson's runtime parse errors, gives empty data marked unreadable so that saveMap
     * will not overwrite the file.
     */
    private static MapData readMapFromDisk(String mapName, File file, boolean exists) {
        if (!exists) {
            MapData data = new MapData(mapName, null, new ArrayList<>());
            return normalize(mapName, data);
        }

        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            MapData data = GSON.fromJson(reader, MapData.class);
            return normalize(mapName, data);
        } catch (Exception e) {
            System.err.println("[Zombies] Failed to load map config: " + file);
            e.printStackTrace();

            // The map reads as empty, and saveMap leaves the unreadable file as it is.
            MapData data = normalize(mapName, new MapData(mapName, null, new ArrayList<>()));
            data.unreadable = true;
            return data;
        }
    }

    /**
     * The normalized name becomes the file name, so "farm" maps to farm.json in the config
     * directory.
     */
    private static File mapFile(String mapName) {
        return new File(getConfigDir(), mapName + ".json");
    }

    /**
     * The directory is created on first use. If mkdirs fails, the error is logged and the path is
     * still cached, so later reads see missing files and saveMap logs its write failures.
     */
    private static File getConfigDir() {
        if (cachedConfigDirectory != null) {
            return cachedConfigDirectory;
        }

        Path configPath = FMLPaths.CONFIGDIR.get().resolve("pelvarix");
        File dir = configPath.toFile();

        if (!dir.exists() && !dir.mkdirs()) {
            System.err.println("[Zombies] Could not create config directory: " + dir);
        }

        cachedConfigDirectory = dir;
        return dir;
    }

    /**
     * The -1 values only fill the fields for a missing file; the exists flag tells that case
     * apart.
     */
    private static FileSignature signature(File file) {
        boolean exists = file.exists();
        long modifiedTime = exists ? file.lastModified() : -1L;
        long length = exists ? file.length() : -1L;

        return new FileSignature(exists, modifiedTime, length);
    }

    /**
     * Throws for null or blank names; otherwise the name is trimmed and lowercased, so " Farm"
     * becomes "farm".
     */
    private static String normalizeMapName(String mapName) {
        if (mapName == null || mapName.isBlank()) {
            throw new IllegalArgumentException("Map name cannot be empty.");
        }

        return mapName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Fixes the data in place and returns the same object, or a new empty MapData when Gson
     * produced null.
     */
    private static MapData normalize(String mapName, MapData data) {
        if (data == null) {
            data = new MapData(mapName, null, new ArrayList<>());
        }

        data.mapName = mapName;

        if (data.spawnPoints == null) {
            data.spawnPoints = new ArrayList<>();
        }

        if (data.doors == null) {
            data.doors = new ArrayList<>();
        }

        for (DoorData door : data.doors) {
            if (door == null) {
                continue;
            }

            if (door.signStateProperties == null) {
                door.signStateProperties = new LinkedHashMap<>();
            }

            if (door.blocks == null) {
                door.blocks = new ArrayList<>();
            }

            for (DoorData.SavedBlock savedBlock : door.blocks) {
                if (savedBlock != null && savedBlock.stateProperties == null) {
                    savedBlock.stateProperties = new LinkedHashMap<>();
                }
            }
        }

        if (data.wallBuys == null) {
            data.wallBuys = new ArrayList<>();
        }

        if (data.jukeboxes == null) {
            data.jukeboxes = new ArrayList<>();
        }

        if (data.jukeboxMeteors == null) {
            data.jukeboxMeteors = new ArrayList<>();
        }

        if (data.buildablePartLocations == null) {
            data.buildablePartLocations = new ArrayList<>();
        }

        if (data.buildableBenches == null) {
            data.buildableBenches = new ArrayList<>();
        }

        if (data.packAPunchMachines == null) {
            data.packAPunchMachines = new ArrayList<>();
        }

        if (data.powerSwitches == null) {
            data.powerSwitches = new ArrayList<>();
        }
        if (data.powerSwitchPlacements == null) {
            data.powerSwitchPlacements = new ArrayList<>();
        }
        if (data.perkMachines == null) {
            data.perkMachines = new ArrayList<>();
        }
        if (data.trialStationSpots == null) {
            data.trialStationSpots = new ArrayList<>();
        }

        // Legacy power switch positions carry no dimension and are treated as overworld:
        // they are moved into overworld placements and the legacy list is cleared.
        if (!data.powerSwitches.isEmpty()) {
            // Legacy positions packed as longs, used to find overworld placements that duplicate
            // them.
            java.util.Set<Long> existing = new java.util.HashSet<>();
            for (BlockPos pos : data.powerSwitches) {
                if (pos != null) existing.add(pos.asLong());
            }
            data.powerSwitchPlacements.removeIf(entry -> entry != null
                    && entry.pos != null
                    && "minecraft:overworld".equals(normalizeDimension(entry.dimension))
                    && existing.contains(entry.pos.asLong()));
            // Legacy positions are turned into overworld placements, replacing the matching
            // placements removed above.
            for (BlockPos pos : data.powerSwitches) {
                if (pos != null) data.powerSwitchPlacements.add(new MapPositionData(pos, "minecraft:overworld"));
            }
            // Clearing the list means the next save writes it empty, so the migration does not run
            // again for those positions.
            data.powerSwitches.clear();
        }

        // Deduplication runs after the migration and also lowercases each placement's dimension.
        normalizeMapPositions(data.powerSwitchPlacements);
        normalizeMapPositions(data.perkMachines);
        normalizeMapPositions(data.trialStationSpots);


        if (data.rampageInducers == null) {
            data.rampageInducers = new ArrayList<>();
        }

        if (data.trapSwitches == null) {
            data.trapSwitches = new ArrayList<>();
        }

        if (data.electricTraps == null) {
            data.electricTraps = new ArrayList<>();
        }

        // Clamps each channel to 1..99 and defaults blank dimensions before deduplicating.
        normalizeTrapChannels(data.trapSwitches);
        normalizeTrapChannels(data.electricTraps);

        if (data.wunderfizzChestBlockId == null || data.wunderfizzChestBlockId.isBlank()) {
            data.wunderfizzChestBlockId = "minecraft:chest";
        }

        if (data.wunderfizzChestFacing == null || data.wunderfizzChestFacing.isBlank()) {
            data.wunderfizzChestFacing = "north";
        }

        if (data.wunderfizzChestType == null || data.wunderfizzChestType.isBlank()) {
            data.wunderfizzChestType = "single";
        }

        // Duplicates are found by packed position and the first occurrence is kept: [A, null, A,
        // B] becomes [A, B]. The same rule applies to the lists below.
        java.util.Set<Long> uniqueBenchPositions = new java.util.HashSet<>();
        data.buildableBenches.removeIf(pos ->
                pos == null ||
                        !uniqueBenchPositions.add(pos.asLong())
        );

        java.util.Set<Long> uniquePackAPunchPositions = new java.util.HashSet<>();
        data.packAPunchMachines.removeIf(pos ->
                pos == null ||
                        !uniquePackAPunchPositions.add(pos.asLong())
        );

        java.util.Set<Long> uniquePowerSwitchPositions = new java.util.HashSet<>();
        data.powerSwitches.removeIf(pos ->
                pos == null ||
                        !uniquePowerSwitchPositions.add(pos.asLong())
        );


        java.util.Set<Long> uniqueRampageInducerPositions = new java.util.HashSet<>();
        data.rampageInducers.removeIf(pos ->
                pos == null ||
                        !uniqueRampageInducerPositions.add(pos.asLong())
        );

        java.util.Set<Long> uniqueMeteorPositions = new java.util.HashSet<>();
        data.jukeboxMeteors.removeIf(pos ->
                pos == null ||
                        !uniqueMeteorPositions.add(pos.asLong())
        );

        // Valid levels are 1 to 3; anything outside that range, such as 0 or 5, becomes 3.
        if (data.packAPunchMaxLevel < 1 || data.packAPunchMaxLevel > 3) {
            data.packAPunchMaxLevel = 3;
        }

        // Values below 1, such as 0 or -2, fall back to round 5; the interval follows the same
        // rule below.
        if (data.hellhoundFirstRound < 1) {
            data.hellhoundFirstRound = DEFAULT_HELLHOUND_FIRST_ROUND;
        }

        if (data.hellhoundRoundInterval < 1) {
            data.hellhoundRoundInterval = DEFAULT_HELLHOUND_INTERVAL;
        }

        return data;
    }

    /**
     * The key is the normalized dimension plus the packed position, and the first entry wins.
     * Entries stored as "Minecraft:the_nether" and "minecraft:the_nether" at one position collapse
     * into one.
     */
    private static void normalizeMapPositions(List<MapPositionData> entries) {
        java.util.Set<String> unique = new java.util.HashSet<>();
        entries.removeIf(entry -> {
            if (entry == null || entry.pos == null) return true;
            entry.dimension = normalizeDimension(entry.dimension);
            String key = entry.dimension + ":" + entry.pos.asLong();
            return !unique.add(key);
        });
    }

    /**
     * Dimensions are defaulted but keep their case, so the same position under dimension strings
     * with different case stays as separate entries.
     */
    private static void normalizeTrapChannels(List<TrapChannelData> entries) {
        java.util.Set<String> unique = new java.util.HashSet<>();
        entries.removeIf(entry -> {
            if (entry == null || entry.pos == null) return true;
            entry.channel = Math.max(1, Math.min(99, entry.channel));
            if (entry.dimension == null || entry.dimension.isBlank()) {
                entry.dimension = "minecraft:overworld";
            }
            String key = entry.dimension + ":" + entry.pos.asLong();
            return !unique.add(key);
        });
    }

    /**
     * Snapshot of the file state that CachedMapData stores and compares.
     */
    private record FileSignature(boolean exists, long modifiedTime, long length) {
    }

    /**
     * Pairs the shared MapData with the file signature it was read or written with, plus lookup
     * indexes into that data.
     */
    private static final class CachedMapData {
        private final MapData data;

        private final boolean fileExists;
        private final long modifiedTime;
        private final long fileLength;

        /**
         * Doors indexed by door number and by packed sign position.
         */
        private final Map<Integer, DoorData> doorsByNumber = new HashMap<>();
        private final Map<Long, DoorData> doorsBySignPosition = new HashMap<>();

        private final Map<String, WallBuyData> wallBuysByFrameUuid = new HashMap<>();

        private final Map<Long, JukeboxData> jukeboxesByPosition = new HashMap<>();
        private final Set<Long> jukeboxMeteorPositions = new HashSet<>();

        /**
         * Mutable so that loadMap can extend the validation window without building a new entry
         * and rebuilding its indexes.
         */
        private long nextValidationNanos;

        private CachedMapData(MapData data, FileSignature signature, long nextValidationNanos) {
            this.data = data;

            this.fileExists = signature.exists;
            this.modifiedTime = signature.modifiedTime;
            this.fileLength = signature.length;
            this.nextValidationNanos = nextValidationNanos;

            // Indexes are built once per entry; after that, the lookup methods only add entries
            // they find by scanning.
            rebuildIndexes();
        }

        private void rebuildIndexes() {
            doorsByNumber.clear();
            doorsBySignPosition.clear();
            wallBuysByFrameUuid.clear();
            jukeboxesByPosition.clear();
            jukeboxMeteorPositions.clear();

            for (DoorData door : data.doors) {
                if (door == null) {
                    continue;
                }

                // A later door with the same number replaces an earlier one here, so with
                // duplicate numbers the index returns the last such door, while a scan would
                // return the first.
                doorsByNumber.put(door.doorNumber, door);

                if (door.signPos != null) {
                    doorsBySignPosition.put(door.signPos.asLong(), door);
                }
            }

            for (WallBuyData wallBuy : data.wallBuys) {
                if (wallBuy == null) {
                    continue;
                }

                // Blank frame IDs are not indexed, matching findWallBuy, which rejects them.
                if (wallBuy.itemFrameUUID != null && !wallBuy.itemFrameUUID.isBlank()) {
                    wallBuysByFrameUuid.put(wallBuy.itemFrameUUID, wallBuy);
                }
            }

            for (JukeboxData jukebox : data.jukeboxes) {
                if (jukebox == null || jukebox.pos == null) {
                    continue;
                }

                jukeboxesByPosition.put(jukebox.pos.asLong(), jukebox);
            }

            for (BlockPos pos : data.jukeboxMeteors) {
                if (pos == null) {
                    continue;
                }

                jukeboxMeteorPositions.add(pos.asLong());
            }
        }

        /**
         * All three values must be equal; any difference makes loadMap read the file again.
         */
        private boolean matches(FileSignature signature) {
            return fileExists == signature.exists
                    && modifiedTime == signature.modifiedTime
                    && fileLength == signature.length;
        }
    }
}
