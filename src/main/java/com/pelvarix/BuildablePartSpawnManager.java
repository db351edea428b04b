/*
 * Keeps track of where buildable part model blocks appear for each map. Locations are stored in
 * MapData.buildablePartLocations and loaded or saved through ZombieMapConfig; addLocation and
 * removeLocation edit that list. prepareRoundOne first clears every part block at all known maps'
 * locations. It then places one randomly chosen location per part, avoiding positions already
 * taken this round and, when it can, the position used last time for the same map and part.
 * Outside a game, restoreAllLocations and the server-start hook show every configured location as
 * a setup marker.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class BuildablePartSpawnManager {
    /**
     * Holds the last chosen position per lowercase map name and part. It lives only in memory and
     * is read back by selectRandomLocation so consecutive games vary.
     */
    private static final Map<SelectionKey, BlockPos> LAST_SELECTED_POSITIONS = new HashMap<>();

    private BuildablePartSpawnManager() {
    }

    public static boolean addLocation(ServerLevel level, String mapName, BuildableBenchBlock.BuildablePart part,
            BlockPos position, Direction facing) {
        if (mapName == null || mapName.isBlank() || part == null || position == null || facing == null) {
            return false;
        }

        MapData data = ZombieMapConfig.loadMap(mapName);
        // A map without a start position refuses new part locations.
        if (data.startPos == null) {
            return false;
        }
        if (data.buildablePartLocations == null) {
            data.buildablePartLocations = new ArrayList<>();
        }

        // A duplicate means the same part, compared case-insensitively, at the same position;
        // facing is ignored. Re-adding with a new facing therefore keeps the stored facing but
        // re-places the block with the new one.
        boolean exists = data.buildablePartLocations.stream()
                .anyMatch(location -> location != null && part.name().equalsIgnoreCase(location.part)
                        && position.equals(location.pos));
        if (!exists) {
            data.buildablePartLocations.add(new MapData.BuildablePartLocation(
                    part.name(),
                    position.immutable(),
                    horizontalFacing(facing).getName()));
            ZombieMapConfig.saveMap(data);
        }
        // The block is placed even for a duplicate. The return value is true only when a new entry
        // was saved.
        placeLocation(level, part, position, horizontalFacing(facing));
        return !exists;
    }

    public static boolean removeLocation(String mapName, BuildableBenchBlock.BuildablePart part, BlockPos position) {
        if (mapName == null || mapName.isBlank() || part == null || position == null) {
            return false;
        }

        MapData data = ZombieMapConfig.loadMap(mapName);
        if (data.buildablePartLocations == null) {
            return false;
        }

        boolean removed = data.buildablePartLocations.removeIf(location -> location != null
                && part.name().equalsIgnoreCase(location.part)
                && position.equals(location.pos));
        if (removed) {
            ZombieMapConfig.saveMap(data);
        }
        return removed;
    }

    public static boolean removeIdleLocation(String preferredMapName, BuildableBenchBlock.BuildablePart part, BlockPos position) {
        if (part == null || position == null) {
            return false;
        }
        // Maps are tried in configuredMapNames order and the loop stops at the first successful
        // removal, so the location is removed from at most one map.
        for (String mapName : configuredMapNames(preferredMapName)) {
            if (ZombieMapManager.mapExists(mapName) && removeLocation(mapName, part, position)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasConfiguredRecipe(String mapName, BuildableBenchBlock.BuildableSelection buildable) {
        if (mapName == null || mapName.isBlank() || buildable == null) {
            return false;
        }

        MapData data = ZombieMapConfig.loadMap(mapName);
        List<MapData.BuildablePartLocation> locations = data.buildablePartLocations;
        if (locations == null || locations.isEmpty()) {
            return false;
        }

        // Every part belonging to the buildable needs at least one location with a position. For
        // example, shield cell bars and trolley configured with no clamp gives false. If no part
        // belongs to the buildable, the result is also false.
        boolean foundRequiredPart = false;
        for (BuildableBenchBlock.BuildablePart requiredPart : BuildableBenchBlock.BuildablePart.values()) {
            if (requiredPart.buildable() != buildable) {
                continue;
            }
            foundRequiredPart = true;
            boolean configured = false;
            for (MapData.BuildablePartLocation location : locations) {
                if (location != null && location.pos != null && parsePart(location) == requiredPart) {
                    configured = true;
                    break;
                }
            }
            if (!configured) {
                return false;
            }
        }
        return foundRequiredPart;
    }

    public static void prepareRoundOne(ServerLevel level, String mapName) {
        if (mapName == null || mapName.isBlank()) {
            return;
        }
        // Part blocks are cleared for every known map, not only this one, so leftover setup
        // markers disappear before the round starts.
        hideAllConfiguredLocations(level, mapName);

        MapData data = ZombieMapConfig.loadMap(mapName);
        List<MapData.BuildablePartLocation> locations = data.buildablePartLocations;
        if (locations == null || locations.isEmpty()) {
            return;
        }

        // The map is pre-filled so every part has a list. EnumMap iterates in enum order, so
        // earlier parts pick and claim positions first.
        Map<BuildableBenchBlock.BuildablePart, List<MapData.BuildablePartLocation>> byPart = new EnumMap<>(
                BuildableBenchBlock.BuildablePart.class);
        for (BuildableBenchBlock.BuildablePart part : BuildableBenchBlock.BuildablePart.values()) {
            byPart.put(part, new ArrayList<>());
        }
        for (MapData.BuildablePartLocation location : locations) {
            BuildableBenchBlock.BuildablePart part = parsePart(location);
            if (part != null && location.pos != null) {
                byPart.get(part).add(location);
            }
        }

        // Tracks positions already chosen this round so two parts avoid sharing a spot.
        Set<BlockPos> occupiedSelections = new HashSet<>();
        String normalizedMap = mapName.toLowerCase(java.util.Locale.ROOT);
        for (Map.Entry<BuildableBenchBlock.BuildablePart, List<MapData.BuildablePartLocation>> entry : byPart.entrySet()) {
            MapData.BuildablePartLocation selected = selectRandomLocation(level, normalizedMap, entry.getKey(),
                    entry.getValue(), occupiedSelections);
            if (selected == null) {
                continue;
            }
            // The chosen position is recorded both for this round and as the last choice for the
            // next game on this map.
            occupiedSelections.add(selected.pos.immutable());
            LAST_SELECTED_POSITIONS.put(new SelectionKey(normalizedMap, entry.getKey()), selected.pos.immutable());
            placeLocation(level, entry.getKey(), selected.pos, parseFacing(selected.facing));
        }
    }

    public static void restoreAllLocations(ServerLevel level, String mapName) {
        if (level == null) {
            return;
        }

        // During a game only the given map is restored; otherwise setup markers for all known maps
        // are shown.
        Set<String> mapsToRestore = ZombieLobbyManager.isGameInProgress()
                ? singleMapName(mapName)
                : configuredMapNames(mapName);
        for (String configuredMap : mapsToRestore) {
            if (!ZombieMapManager.mapExists(configuredMap)) {
                continue;
            }
            restoreMapLocations(level, configuredMap);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        // Falls back to the active map when no map is selected.
        if (mapName.isBlank()) {
            mapName = ZombieMapManager.getActiveMap();
        }
        restoreAllLocations(event.getServer().overworld(), mapName);
    }

    private static void restoreMapLocations(ServerLevel level, String mapName) {
        MapData data = ZombieMapConfig.loadMap(mapName);
        if (data.buildablePartLocations == null) {
            return;
        }
        for (MapData.BuildablePartLocation location : data.buildablePartLocations) {
            BuildableBenchBlock.BuildablePart part = parsePart(location);
            // Only loaded chunks are touched, so restoring does not load distant chunks.
            if (part == null || location.pos == null || !level.hasChunkAt(location.pos)) {
                continue;
            }
            placeLocation(level, part, location.pos, parseFacing(location.facing));
        }
    }

    private static void hideAllConfiguredLocations(ServerLevel level, String preferredMapName) {
        for (String mapName : configuredMapNames(preferredMapName)) {
            if (!ZombieMapManager.mapExists(mapName)) {
                continue;
            }

            MapData data = ZombieMapConfig.loadMap(mapName);
            if (data.buildablePartLocations == null) {
                continue;
            }

            for (MapData.BuildablePartLocation location : data.buildablePartLocations) {
                if (location == null || location.pos == null || !level.hasChunkAt(location.pos)) {
                    continue;
                }
                BlockState current = level.getBlockState(location.pos);
                // Only one of the six part blocks is removed; anything else built at a stored
                // location is left alone.
                if (!isBuildablePartBlock(current)) {
                    continue;
                }
                // Drops are suppressed so clearing parts yields no items.
                level.setBlock(location.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
    }

    private static Set<String> singleMapName(String mapName) {
        Set<String> names = new LinkedHashSet<>();
        addMapName(names, mapName);
        return names;
    }

    private static Set<String> configuredMapNames(String preferredMapName) {
        // The order is the preferred map, then the selected map, then the active map, then every
        // .json file in config/pelvarix. The LinkedHashSet keeps that order and merges names that
        // differ only by case or surrounding spaces.
        Set<String> names = new LinkedHashSet<>();
        addMapName(names, preferredMapName);
        addMapName(names, ZombieMapManager.getSelectedMap());
        addMapName(names, ZombieMapManager.getActiveMap());

        Path mapDirectory = FMLPaths.CONFIGDIR.get().resolve("pelvarix");
        if (!Files.isDirectory(mapDirectory)) {
            return names;
        }
        // An IOException is logged, and the names gathered so far are still returned.
        try (Stream<Path> files = Files.list(mapDirectory)) {
            files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(java.util.Locale.ROOT).endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - ".json".length()))
                    .forEach(name -> addMapName(names, name));
        } catch (IOException exception) {
            PelvaRix.LOGGER.warn("Could not enumerate Zombies map files for buildable part setup markers.", exception);
        }
        return names;
    }

    private static void addMapName(Set<String> names, String mapName) {
        if (mapName == null || mapName.isBlank()) {
            return;
        }
        names.add(mapName.trim().toLowerCase(java.util.Locale.ROOT));
    }

    private static MapData.BuildablePartLocation selectRandomLocation(ServerLevel level, String mapName,
            BuildableBenchBlock.BuildablePart part, List<MapData.BuildablePartLocation> configured,
            Set<BlockPos> occupiedSelections) {
        if (configured == null || configured.isEmpty()) {
            return null;
        }

        // Positions already claimed this round are skipped first.
        List<MapData.BuildablePartLocation> candidates = new ArrayList<>();
        for (MapData.BuildablePartLocation location : configured) {
            if (location != null && location.pos != null && !occupiedSelections.contains(location.pos)) {
                candidates.add(location);
            }
        }
        // If every position is claimed, any valid location is used so the part still spawns,
        // possibly sharing a spot.
        if (candidates.isEmpty()) {
            candidates.addAll(configured);
            candidates.removeIf(location -> location == null || location.pos == null);
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // With candidates A, B and C and a previous choice of B, the pick is uniform between A and
        // C. A lone candidate is used even if it repeats.
        BlockPos previous = LAST_SELECTED_POSITIONS.get(new SelectionKey(mapName, part));
        if (previous != null && candidates.size() > 1) {
            List<MapData.BuildablePartLocation> alternatives = new ArrayList<>();
            for (MapData.BuildablePartLocation candidate : candidates) {
                if (!previous.equals(candidate.pos)) {
                    alternatives.add(candidate);
                }
            }
            if (!alternatives.isEmpty()) {
                candidates = alternatives;
            }
        }
        return candidates.get(level.getRandom().nextInt(candidates.size()));
    }

    private static void placeLocation(ServerLevel level, BuildableBenchBlock.BuildablePart part, BlockPos position, Direction facing) {
        Block block = blockFor(part);
        if (block == null) {
            return;
        }
        BlockState state = block.defaultBlockState();
        // Facing is applied only when the part block has the property.
        if (state.hasProperty(DirectionalModelBlock.FACING)) {
            state = state.setValue(DirectionalModelBlock.FACING, horizontalFacing(facing));
        }

        BlockState current = level.getBlockState(position);
        // An identical state is left as is, which avoids redundant block updates.
        if (current.equals(state)) {
            return;
        }
        level.setBlock(position, state, Block.UPDATE_ALL);
    }

    private static boolean isBuildablePartBlock(BlockState state) {
        return state.is(ZombieModelRegistries.SHIELD_PART_1_CELL_BARS.get())
                || state.is(ZombieModelRegistries.SHIELD_PART_2_TROLLEY.get())
                || state.is(ZombieModelRegistries.SHIELD_PART_3_CLAMP.get())
                || state.is(ZombieModelRegistries.TRAMPLE_PART_1_FLOOR.get())
                || state.is(ZombieModelRegistries.TRAMPLE_PART_2_ENGINE.get())
                || state.is(ZombieModelRegistries.TRAMPLE_PART_3_LAUNCHER.get());
    }

    private static Block blockFor(BuildableBenchBlock.BuildablePart part) {
        // The switch expression must cover every part, so a new part needs a case here and a
        // matching check in isBuildablePartBlock.
        return switch (part) {
            case SHIELD_CELL_BARS -> ZombieModelRegistries.SHIELD_PART_1_CELL_BARS.get();
            case SHIELD_TROLLEY -> ZombieModelRegistries.SHIELD_PART_2_TROLLEY.get();
            case SHIELD_CLAMP -> ZombieModelRegistries.SHIELD_PART_3_CLAMP.get();
            case TRAMPLE_FLOOR -> ZombieModelRegistries.TRAMPLE_PART_1_FLOOR.get();
            case TRAMPLE_ENGINE -> ZombieModelRegistries.TRAMPLE_PART_2_ENGINE.get();
            case TRAMPLE_LAUNCHER -> ZombieModelRegistries.TRAMPLE_PART_3_LAUNCHER.get();
        };
    }

    private static BuildableBenchBlock.BuildablePart parsePart(MapData.BuildablePartLocation location) {
        if (location == null || location.part == null) {
            return null;
        }
        try {
            // Part names are matched case-insensitively. An unknown name yields null, and callers
            // skip that location.
            return BuildableBenchBlock.BuildablePart.valueOf(location.part.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static Direction parseFacing(String name) {
        if (name != null) {
            Direction direction = Direction.byName(name.trim().toLowerCase(java.util.Locale.ROOT));
            if (direction != null && direction.getAxis().isHorizontal()) {
                return direction;
            }
        }
        // Null, unknown or vertical names fall back to north.
        return Direction.NORTH;
    }

    private static Direction horizontalFacing(Direction facing) {
        // Up, down or null become north, because part blocks face only horizontally.
        return facing != null && facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
    }

    /**
     * Record equality on map name and part makes this a usable key in LAST_SELECTED_POSITIONS.
     */
    private record SelectionKey(String mapName, BuildableBenchBlock.BuildablePart part) {
    }
}
