/*
 * Reads and writes per-map mystery box data as JSON through Gson and passes every loaded or saved
 * object through normalize, so callers get no null lists, no duplicate boxes, spots or slot
 * numbers, and no negative counts. Map names are trimmed and lowercased before they become file
 * names, so " Arena" and "arena" share one file. The two bulk removal methods load each JSON file
 * in the directory, drop matching entries, save only the maps that changed and return their names.
 * Read and parse failures are logged and give an empty map.
 */
package com.pelvarix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.fml.loading.FMLPaths;

/**
 * One pretty-printed JSON file per map under config/pelvarix/mystery_boxes. Every public method
 * is synchronized on the class, so loads, saves and bulk removals never interleave.
 */
public final class MysteryBoxConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private MysteryBoxConfig() {
    }

    /**
     * Never returns null: a missing file, a parse error, or an empty file (which Gson reads as
     * null) all give a fresh, normalized map under the lowercased name.
     */
    public static synchronized MysteryBoxMapData load(String mapName) {
        String key = normalizeMapName(mapName);
        File file = new File(getConfigDir(), key + ".json");

        if (!file.exists()) {
            return normalize(key, new MysteryBoxMapData(key));
        }

        try (FileReader reader = new FileReader(file)) {
            MysteryBoxMapData data = GSON.fromJson(reader, MysteryBoxMapData.class);
            return normalize(key, data);
        } catch (Exception exception) {
            PelvaRixLogger.logLoadFailure(file, exception);
            return normalize(key, new MysteryBoxMapData(key));
        }
    }

    /**
     * Normalizes the caller's object in place before writing, so its mapName becomes the
     * lowercased key and its lists are cleaned too. A write failure is only logged and does not
     * reach the caller.
     */
    public static synchronized void save(MysteryBoxMapData data) {
        if (data == null) {
            throw new IllegalArgumentException("MysteryBoxMapData cannot be null.");
        }

        String key = normalizeMapName(data.mapName);
        normalize(key, data);

        File file = new File(getConfigDir(), key + ".json");
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(data, writer);
        } catch (Exception exception) {
            PelvaRixLogger.logSaveFailure(file, exception);
        }
    }

    /**
     * Removes, in every map, each box whose ownerPos equals the position and each spot at exactly
     * that position. Returns the map names it saved; a null position or a directory that cannot be
     * listed gives an empty set.
     */
    public static synchronized Set<String> removePositionFromAllMaps(BlockPos ownerPos) {
        Set<String> changedMaps = new HashSet<>();
        if (ownerPos == null) {
            return changedMaps;
        }

        File[] files = getConfigDir().listFiles((directory, name) -> name.endsWith(".json"));
        if (files == null) {
            return changedMaps;
        }

        for (File file : files) {
            String fileName = file.getName();
            // Cuts the .json suffix to get the map name, e.g. arena.json gives arena.
            String mapName = fileName.substring(0, fileName.length() - ".json".length());
            // load and save are synchronized too, so these calls re-enter the class lock this
            // method already holds.
            MysteryBoxMapData data = load(mapName);
            boolean boxRemoved = data.boxes.removeIf(box -> box != null && ownerPos.equals(box.ownerPos));
            boolean spotRemoved = data.spots.removeIf(spot -> spot != null && ownerPos.equals(spot.pos));

            if (boxRemoved || spotRemoved) {
                save(data);
                changedMaps.add(mapName);
            }
        }

        return changedMaps;
    }

    /**
     * Removes spots that cover the broken block: the spot's own position or the block beside it to
     * either side of its facing. Example: a spot at (0, 64, 0) facing north also covers (1, 64, 0)
     * to the east (clockwise) and (-1, 64, 0) to the west (counter-clockwise). Boxes are not
     * touched here.
     */
    public static synchronized Set<String> removeSpotContainingPositionFromAllMaps(BlockPos brokenPos) {
        Set<String> changedMaps = new HashSet<>();
        if (brokenPos == null) {
            return changedMaps;
        }

        File[] files = getConfigDir().listFiles((directory, name) -> name.endsWith(".json"));
        if (files == null) {
            return changedMaps;
        }

        for (File file : files) {
            String fileName = file.getName();
            String mapName = fileName.substring(0, fileName.length() - ".json".length());
            MysteryBoxMapData data = load(mapName);
            boolean removed = data.spots.removeIf(spot -> {
                if (spot == null || spot.pos == null) {
                    return false;
                }

                if (spot.pos.equals(brokenPos)) {
                    return true;
                }

                Direction facing = spot.getFacing();
                return spot.pos.relative(facing.getClockWise()).equals(brokenPos)
                        || spot.pos.relative(facing.getCounterClockWise()).equals(brokenPos);
            });

            if (removed) {
                save(data);
                changedMaps.add(mapName);
            }
        }

        return changedMaps;
    }

    /**
     * Resolves config/pelvarix/mystery_boxes under the mod loader's config directory and creates
     * it if missing on each call. If creation fails it throws IllegalStateException, which load
     * and save do not catch because they call this before their try blocks.
     */
    private static File getConfigDir() {
        Path path = FMLPaths.CONFIGDIR.get()
                .resolve("pelvarix")
                .resolve("mystery_boxes");

        File directory = path.toFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Could not create Mystery Box config directory: " + directory);
        }

        return directory;
    }

    /**
     * Throws IllegalArgumentException for null or blank names. Locale.ROOT keeps the lowercasing
     * the same on every system locale, e.g. " Arena " becomes "arena".
     */
    private static String normalizeMapName(String mapName) {
        if (mapName == null || mapName.isBlank()) {
            throw new IllegalArgumentException("Map name cannot be empty.");
        }
        return mapName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Repairs the object in place and returns it, or builds a new one when given null. It always
     * sets mapName to the key, so the stored name matches the file name.
     */
    private static MysteryBoxMapData normalize(String mapName, MysteryBoxMapData data) {
        if (data == null) {
            data = new MysteryBoxMapData(mapName);
        }

        data.mapName = mapName;

        if (data.boxes == null) {
            data.boxes = new ArrayList<>();
        }
        if (data.spots == null) {
            data.spots = new ArrayList<>();
        }
        if (data.wonderWeapons == null) {
            data.wonderWeapons = new ArrayList<>();
        }

        // Wonder weapons without an item id are dropped, then counts below 1 are raised to 1 and
        // null SNBT becomes an empty string.
        data.wonderWeapons.removeIf(itemData -> itemData == null || itemData.itemId == null || itemData.itemId.isBlank());
        for (MysteryBoxItemData item : data.wonderWeapons) {
            item.count = Math.max(1, item.count);
            if (item.stackSnbt == null) {
                item.stackSnbt = "";
            }
        }

        // Null boxes and boxes without a position are dropped first, so the duplicate check below
        // never reads a null ownerPos.
        data.boxes.removeIf(boxData -> boxData == null || boxData.ownerPos == null);

        Set<Long> seenBoxPositions = new HashSet<>();
        // Set.add returns false for a position already seen, so the first box at each position is
        // kept and later ones are removed in list order.
        data.boxes.removeIf(boxData -> !seenBoxPositions.add(boxData.ownerPos.asLong()));

        for (MysteryBoxData box : data.boxes) {
            // Only negative costs reset to DEFAULT_COST (950); a cost of zero is kept.
            if (box.cost < 0) {
                box.cost = MysteryBoxData.DEFAULT_COST;
            }

            box.spinsAtCurrentLocation = Math.max(0, box.spinsAtCurrentLocation);

            if (box.slots == null) {
                box.slots = new ArrayList<>();
            }

            // Slots numbered below 1 are dropped, then only the first slot with each number is
            // kept.
            box.slots.removeIf(slotData -> slotData == null || slotData.slotNumber < 1);

            Set<Integer> Seenslot = new HashSet<>();
            box.slots.removeIf(slotData -> !Seenslot.add(slotData.slotNumber));

            for (MysteryBoxSlotData slot : box.slots) {
                // Negative weight and ammo amounts become 0.
                slot.weight = Math.max(0, slot.weight);
                slot.ammoAmount = Math.max(0, slot.ammoAmount);
                if (slot.items == null) {
                    slot.items = new ArrayList<>();
                }

                slot.items.removeIf(itemData -> itemData == null || itemData.itemId == null || itemData.itemId.isBlank());
                for (MysteryBoxItemData item : slot.items) {
                    item.count = Math.max(1, item.count);
                    if (item.stackSnbt == null) {
                        item.stackSnbt = "";
                    }
                }
            }

            // Slots end up in ascending number order, e.g. 3, 1, 2 become 1, 2, 3.
            box.slots.sort(Comparator.comparingInt(slotData -> slotData.slotNumber));
        }

        data.spots.removeIf(spotData -> spotData == null || spotData.pos == null);

        Set<Long> seenSpots = new HashSet<>();
        // As with boxes, only the first spot at each position is kept.
        data.spots.removeIf(spotData -> !seenSpots.add(spotData.pos.asLong()));

        for (MysteryBoxSpotData spot : data.spots) {
            // Passing the facing through the getter and setter rewrites an unknown or vertical
            // facing string as north.
            spot.setFacing(spot.getFacing());
        }

        // Spots are ordered by x, then y, then z, so saved files list them in a fixed order.
        data.spots.sort(Comparator
            .comparingInt((MysteryBoxSpotData spotData) -> spotData.pos.getX())
            .thenComparingInt(spotData -> spotData.pos.getY())
            .thenComparingInt(spotData -> spotData.pos.getZ()));

        return data;
    }

    /**
     * Both methods print a message naming the file and then the stack trace to standard error.
     */
    private static final class PelvaRixLogger {
        private static void logLoadFailure(File file, Exception exception) {
            System.err.println("[Zombies] Failed to load Mystery Box config: " + file);
            exception.printStackTrace();
        }

        private static void logSaveFailure(File file, Exception exception) {
            System.err.println("[Zombies] Failed to save Mystery Box config: " + file);
            exception.printStackTrace();
        }
    }
}
