/*
 * Tracks Zombies-mode doors on three levels: paid points kept per map in a static in-memory table,
 * door definitions loaded and saved through ZombieMapConfig, and the wall blocks in the world.
 * Creating a door raytraces the player's view, flood-fills the connected blocks of the viewed
 * block's type, and stores them as offsets from an anchor position. Opening recaptures the wall
 * the same way and sets each offset to air. Closing places each saved block back with its saved
 * state properties. Most changing methods load the map, edit a DoorData, save it and invalidate
 * ZombieRoundManager's spawn access cache; the bulk methods then call broadcastDoors to push every
 * door's positions, cost, paid points and open flag to all players.
 */
package com.pelvarix;

import com.pelvarix.config.DoorData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Manages numbered doors and Power Doors in Zombies mode.
 *
 * Power Doors use negative IDs and are opened together via openPowerDoors.
 * Opening a door destroys its wall blocks; closing re-places them.
 */
public final class ZombieDoorManager {

    /**
     * Holds only static members and the shared static payment table, so it is never instantiated.
     */
    private ZombieDoorManager() {}

    /**
     * Outcome of the command-style methods: failures come back as success=false with a
     * player-facing message instead of an exception. The exception is an invalid power number
     * passed to addPowerDoor, which throws.
     */
    public record Result(boolean success, String message) {}

    /**
     * Caps one flood fill. For a wall with more matching blocks, only the first 100 reached
     * breadth-first from the start are captured.
     */
    private static final int MAX_FLOOD_FILL_BLOCKS = 100;
    /**
     * Used both to build power door names (id -3 becomes "power3") and to recognise them when
     * parsing.
     */
    private static final String POWER_DOOR_PREFIX = "power";

    // mapName -> doorNumber -> points already paid toward opening that door.
    private static final Map<String, Map<Integer, Integer>> DOOR_PAID_POINTS = new HashMap<>();

    /**
     * Keys are lowercased map names. Any missing map or door reads as 0, and a stored value is
     * floored at 0.
     */
    public static int getDoorPaidPoints(String mapName, int doorNumber) {
        if (mapName == null || mapName.isBlank()) return 0;
        Map<Integer, Integer> mapPayments = DOOR_PAID_POINTS.get(mapName.toLowerCase());
        if (mapPayments == null) return 0;
        return Math.max(0, mapPayments.getOrDefault(doorNumber, 0));
    }

    /**
     * Cost minus points already paid, floored at zero: cost 750 with 500 paid leaves 250. A null
     * door counts as free.
     */
    public static int getDoorRemainingCost(String mapName, DoorData door) {
        if (door == null) return 0;
        return Math.max(0, door.cost - getDoorPaidPoints(mapName, door.doorNumber));
    }

    /**
     * Rounds half the cost with Math.round, which rounds .5 up: cost 75 gives 37.5, then 38; cost
     * 1 gives 0.5, then 1. The result is at least 1 for any positive cost and 0 for a null door or
     * a cost of zero or less.
     */
    public static int getRoundedHalfCost(DoorData door) {
        if (door == null || door.cost <= 0) return 0;
        return Math.max(1, (int) Math.round(door.cost / 2.0));
    }

    /**
     * Adds amount to the running total, capped at the door's cost, and returns the new total: cost
     * 1000, paid 800, amount 500 gives min(1000, 1300) = 1000. Invalid input changes nothing and
     * returns the current total; a null door reads door number 0.
     */
    public static int recordDoorPayment(String mapName, DoorData door, int amount) {
        if (mapName == null || mapName.isBlank() || door == null || amount <= 0) {
            return getDoorPaidPoints(mapName, door == null ? 0 : door.doorNumber);
        }
        String key = mapName.toLowerCase();
        Map<Integer, Integer> mapPayments = DOOR_PAID_POINTS.computeIfAbsent(key, ignored -> new HashMap<>());
        // A cost of zero or less caps the total at 0, so the entry is removed below instead of
        // being stored.
        int updated = Math.min(Math.max(0, door.cost), getDoorPaidPoints(key, door.doorNumber) + amount);
        if (updated <= 0) mapPayments.remove(door.doorNumber);
        else mapPayments.put(door.doorNumber, updated);
        // computeIfAbsent may have just created this inner map. Dropping it when empty keeps the
        // outer table free of empty per-map entries.
        if (mapPayments.isEmpty()) DOOR_PAID_POINTS.remove(key);
        return updated;
    }

    /**
     * Sets the total outright rather than adding to it, and does not cap it at the door's cost.
     * Zero or negative values clear the entry instead of storing it.
     */
    public static void restoreDoorPaidPoints(String mapName, int doorNumber, int paidPoints) {
        if (mapName == null || mapName.isBlank()) return;
        String key = mapName.toLowerCase();
        if (paidPoints <= 0) {
            clearDoorPayment(key, doorNumber);
            return;
        }
        DOOR_PAID_POINTS.computeIfAbsent(key, ignored -> new HashMap<>()).put(doorNumber, paidPoints);
    }

    /**
     * Drops one door's total and removes the map's entry once no door on it has a payment.
     */
    public static void clearDoorPayment(String mapName, int doorNumber) {
        if (mapName == null || mapName.isBlank()) return;
        String key = mapName.toLowerCase();
        Map<Integer, Integer> mapPayments = DOOR_PAID_POINTS.get(key);
        if (mapPayments == null) return;
        mapPayments.remove(doorNumber);
        if (mapPayments.isEmpty()) DOOR_PAID_POINTS.remove(key);
    }

    public static void clearDoorPayments(String mapName) {
        if (mapName == null || mapName.isBlank()) return;
        DOOR_PAID_POINTS.remove(mapName.toLowerCase());
    }

    /**
     * Power number n becomes door id -n, so power1 is -1. Numbers below 1 throw, which keeps 0 for
     * the spawn room and positive ids for point doors.
     */
    public static int powerDoorId(int powerNumber) {
        if (powerNumber < 1) throw new IllegalArgumentException("Power Door number must be 1 or greater.");
        return -powerNumber;
    }

    /**
     * Inverse naming for ids: -2 gives "power2" and 7 gives "7". parseDoorIdentifier turns these
     * names back into the same ids.
     */
    public static String getDoorName(int doorId) {
        if (doorId < 0) return POWER_DOOR_PREFIX + Math.abs(doorId);
        return Integer.toString(doorId);
    }

    /**
     * Point doors are shown as "door N". Power doors keep their bare "powerN" name.
     */
    public static String getDoorDisplayName(int doorId) {
        return doorId < 0 ? getDoorName(doorId) : "door " + doorId;
    }

    /**
     * Trims the input and ignores case: " Power3 " gives -3 and "12" gives 12. "power0" or
     * "power-2" reach powerDoorId and throw its message. Every failure surfaces as
     * IllegalArgumentException with a user-facing message.
     */
    public static int parseDoorIdentifier(String raw, boolean allowZero) {
        if (raw == null || raw.isBlank()) throw new IllegalArgumentException("Door name cannot be empty.");
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith(POWER_DOOR_PREFIX)) {
            String suffix = normalized.substring(POWER_DOOR_PREFIX.length());
            if (suffix.isBlank()) throw new IllegalArgumentException("Power Doors must be named like power1, power2, etc.");
            try {
                int number = Integer.parseInt(suffix);
                return powerDoorId(number);
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("Power Doors must be named like power1, power2, etc.");
            }
        }
        final int number;
        try {
            number = Integer.parseInt(normalized);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Door names must be a number or power<number>.");
        }
        // Plain negative numbers such as "-3" parse but are rejected here, so negative ids can
        // only be reached through the power prefix. "0" is accepted only when allowZero is set.
        if (number < 0 || (!allowZero && number == 0)) {
            throw new IllegalArgumentException(allowZero ? "Door number must be 0 or greater." : "Door number must be 1 or greater.");
        }
        return number;
    }

    /**
     * Starts with "0" when includeSpawnRoom is set, then adds the distinct configured names. Point
     * doors come first, then power doors, each ascending by absolute id: ids 5, -2, 1, -1 give
     * "1", "5", "power1", "power2". The comparator re-parses the names it just built, with zero
     * allowed so a saved door 0 does not throw.
     */
    public static List<String> getConfiguredDoorNames(String mapName, boolean includeSpawnRoom) {
        List<String> names = new ArrayList<>();
        if (includeSpawnRoom) names.add("0");
        if (mapName == null || mapName.isBlank()) return names;
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase());
        if (data.doors != null) {
            data.doors.stream()
                .filter(Objects::nonNull)
                .map(door -> getDoorName(door.doorNumber))
                .distinct()
                .sorted((left, right) -> {
                    int leftId = parseDoorIdentifier(left, true);
                    int rightId = parseDoorIdentifier(right, true);
                    if (leftId >= 0 && rightId < 0) return -1;
                    if (leftId < 0 && rightId >= 0) return 1;
                    return Integer.compare(Math.abs(leftId), Math.abs(rightId));
                })
                .forEach(names::add);
        }
        return names;
    }

    // ── broadcast ────────────────────────────────────────────────────────────

    /** Sends the current state of all doors in mapName to every connected player. */
    public static void broadcastDoors(ServerLevel level, String mapName) {
        // mapName must be non-null here because it is lowercased without a check.
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase());
        List<ZombieDoorPayload.DoorInfo> infos = new ArrayList<>();
        if (data.doors != null) {
            for (DoorData door : data.doors) {
                if (door == null) continue;
                // Each position is packed into a long with BlockPos.asLong. These are the same
                // positions getDoorBlockPositions computes, including the anchor or sign
                // fallbacks.
                List<Long> positions = getDoorBlockPositions(door).stream()
                    .map(BlockPos::asLong)
                    .toList();
                infos.add(new ZombieDoorPayload.DoorInfo(door.doorNumber, door.cost, getDoorPaidPoints(mapName, door.doorNumber), positions, door.open));
            }
        }
        // The split-payment setting is read from config on every send and travels with the door
        // list.
        final var splitDoorMode = ZombiesConfig.INSTANCE.multiplayerDoorSplitPaymentEnabled.get();
        // Goes to every player on the server through NeoForge's PacketDistributor, whatever level
        // they are in.
        PacketDistributor.sendToAllPlayers(new ZombieDoorPayload(infos, splitDoorMode));
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** Creates or overwrites a door from the solid block the player is looking at. */
    public static Result addDoor(ServerPlayer player, String mapName, int number, int cost) {
        String key = mapName.toLowerCase();

        // Uses a 6-block pick. A miss or a non-block hit fails before anything is loaded.
        BlockHitResult hit = raytraceLookedAtBlock(player);
        if (hit == null) {
            return new Result(false, "You must be looking directly at a door material block.");
        }

        ServerLevel level = player.serverLevel();
        BlockPos anchorPos = hit.getBlockPos();
        BlockState anchorState = level.getBlockState(anchorPos);
        if (anchorState.isAir() || anchorState.getBlock() == Blocks.AIR) {
            return new Result(false, "You must be looking directly at a solid door material block.");
        }
        // The namespaced registry id of the viewed block becomes the material that the flood fill
        // matches and that later recaptures use.
        String materialBlockId = BuiltInRegistries.BLOCK.getKey(anchorState.getBlock()).toString();
        // The anchor is both the start and the offset base, so the viewed block is saved at offset
        // 0,0,0 and every other block relative to it.
        List<DoorData.SavedBlock> captured = floodFillWall(level, anchorPos, materialBlockId, anchorPos);
        if (captured.isEmpty()) {
            return new Result(false, "No door blocks could be captured from " + materialBlockId + ".");
        }

        MapData data = ZombieMapConfig.loadMap(key);
        // Re-adding a number replaces the old definition, including its blocks and open flag,
        // instead of creating a duplicate.
        data.doors.removeIf(d -> d != null && d.doorNumber == number);
        DoorData door = new DoorData(number, cost, anchorPos.immutable(), materialBlockId, captured);
        data.doors.add(door);
        ZombieMapConfig.saveMap(data);
        ZombieRoundManager.invalidateSpawnAccessCache();
        return new Result(true, "Door #" + number + " saved on map '" + key + "' (cost: " + cost
            + ", material: " + materialBlockId + ", blocks: " + captured.size() + ").");
    }

    /**
     * Adds or updates a map Power Door from the viewed block. Power Door IDs are
     * always negative so they can safely share the same door list without colliding
     * with positive point doors or the spawn-room door 0.
     */
    public static Result addPowerDoor(ServerPlayer player, String mapName, int powerNumber) {
        String key = mapName.toLowerCase();

        BlockHitResult hit = raytraceLookedAtBlock(player);
        if (hit == null) {
            return new Result(false, "You must be looking directly at a Power Door material block.");
        }

        ServerLevel level = player.serverLevel();
        BlockPos anchorPos = hit.getBlockPos();
        BlockState anchorState = level.getBlockState(anchorPos);
        if (anchorState.isAir() || anchorState.getBlock() == Blocks.AIR) {
            return new Result(false, "You must be looking directly at a solid Power Door material block.");
        }
        // Throws for a power number below 1, so the caller sees an exception rather than a failed
        // Result.
        int powerDoorId = powerDoorId(powerNumber);
        String materialBlockId = BuiltInRegistries.BLOCK.getKey(anchorState.getBlock()).toString();
        List<DoorData.SavedBlock> captured = floodFillWall(level, anchorPos, materialBlockId, anchorPos);
        if (captured.isEmpty()) {
            return new Result(false, "No Power Door blocks could be captured from " + materialBlockId + ".");
        }

        MapData data = ZombieMapConfig.loadMap(key);
        // Guards against a map whose door list was never created before removeIf and add run on
        // it.
        if (data.doors == null) data.doors = new ArrayList<>();
        data.doors.removeIf(d -> d != null && d.doorNumber == powerDoorId);
        // Saved with cost 0: power doors open through openPowerDoors, and setCost refuses them.
        DoorData door = new DoorData(powerDoorId, 0, anchorPos.immutable(), materialBlockId, captured);
        data.doors.add(door);
        ZombieMapConfig.saveMap(data);
        ZombieRoundManager.invalidateSpawnAccessCache();
        return new Result(true, "Power Door " + getDoorName(powerDoorId) + " saved on map '" + key + "' (material: " + materialBlockId
            + ", blocks: " + captured.size() + "). It starts closed each match and opens with all Power Doors when map power is turned on.");
    }

    public static boolean isPowerDoor(DoorData door) {
        return door != null && door.doorNumber < 0;
    }

    public static boolean isPowerDoor(int doorId) {
        return doorId < 0;
    }

    /** Opens every configured Power Door for the named map. Already-open doors are skipped. */
    public static int openPowerDoors(ServerLevel level, String mapName) {
        // Returns how many power doors this call actually opened.
        if (level == null || mapName == null || mapName.isBlank()) return 0;
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        if (data.doors == null || data.doors.isEmpty()) return 0;

        int opened = 0;
        // Iterates a copy because each openDoor call reloads and saves the map. A door this
        // snapshot shows as closed but which is already open makes openDoor fail, and that door is
        // not counted.
        for (DoorData door : new ArrayList<>(data.doors)) {
            if (!isPowerDoor(door) || door.open) continue;
            Result result = openDoor(level, key, door.doorNumber);
            if (result.success()) opened++;
        }
        // Broadcasts only when at least one door changed state, so a call with nothing to open
        // sends no packet.
        if (opened > 0) {
            ZombieRoundManager.invalidateSpawnAccessCache();
            broadcastDoors(level, key);
        }
        return opened;
    }

    public static Result removeLookedAtDoor(ServerPlayer player, String mapName) {
        if (player == null) return new Result(false, "A player is required to remove the door you are looking at.");
        BlockHitResult hit = raytraceLookedAtBlock(player);
        if (hit == null) return new Result(false, "Look directly at a configured door and run /zombies door remove.");
        // Matches the hit block against each door's saved block offsets, legacy sign position or
        // anchor.
        DoorData door = findDoorAtPosition(mapName, hit.getBlockPos());
        if (door == null) return new Result(false, "The block you are looking at is not part of a configured door.");
        return removeDoor(mapName, door.doorNumber);
    }

    /**
     * Removes every entry with this number and its payment, but leaves the world as it is: an open
     * door's gap stays open and a closed door's blocks stay in place.
     */
    public static Result removeDoor(String mapName, int number) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        boolean removed = data.doors.removeIf(d -> d != null && d.doorNumber == number);
        if (!removed) return new Result(false, "No " + getDoorDisplayName(number) + " found on map '" + key + "'.");
        ZombieMapConfig.saveMap(data);
        clearDoorPayment(key, number);
        ZombieRoundManager.invalidateSpawnAccessCache();
        return new Result(true, getDoorDisplayName(number) + " removed from map '" + key + "'.");
    }

    public static Result setCost(String mapName, int number, int cost) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        DoorData door = findDoor(data, number);
        if (door == null) return new Result(false, "No " + getDoorDisplayName(number) + " found on map '" + key + "'.");
        if (isPowerDoor(door)) return new Result(false, getDoorName(number) + " is a Power Door and does not use a point cost.");
        door.cost = cost;
        // Payments against the old cost are dropped, so the door starts from zero at its new cost.
        clearDoorPayment(key, number);
        ZombieMapConfig.saveMap(data);
        return new Result(true, getDoorDisplayName(number) + " cost set to " + cost + ".");
    }

    /**
     * Lists doors in saved order, for example "1 (cost 500, closed, material ...)" or "power1
     * (Power Door, open, material ...)". Doors without a wall block id show "legacy" as their
     * material.
     */
    public static Result listDoors(String mapName) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        if (data.doors == null || data.doors.isEmpty())
            return new Result(true, "No doors saved on map '" + key + "'.");
        StringBuilder sb = new StringBuilder("Doors on '" + key + "': ");
        for (DoorData d : data.doors) {
            if (d == null) continue;
            sb.append(getDoorName(d.doorNumber));
            if (isPowerDoor(d)) sb.append(" (Power Door, ");
            else sb.append(" (cost ").append(d.cost).append(", ");
            sb.append(d.open ? "open" : "closed").append(", material ").append(d.wallBlockId == null ? "legacy" : d.wallBlockId).append(") ");
        }
        return new Result(true, sb.toString().trim());
    }

    public static Result openDoor(ServerLevel level, String mapName, int number) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        DoorData door = findDoor(data, number);
        if (door == null) return new Result(false, "No " + getDoorDisplayName(number) + " found on map '" + key + "'.");
        if (door.open) return new Result(false, getDoorDisplayName(number) + " is already open.");

        // For anchored doors the material anchor and the offset base are the same. For legacy sign
        // doors, the fill starts at the block behind the sign while offsets stay relative to the
        // sign.
        BlockPos materialAnchor = getMaterialAnchor(door);
        BlockPos offsetBase = getSavedBlockOffsetBase(door);
        if (door.wallBlockId != null && materialAnchor != null && offsetBase != null) {
            // Recapturing picks up the wall as it stands now. If no block of the material is found
            // at the anchor, the saved list is kept and used below.
            List<DoorData.SavedBlock> recaptured = floodFillWall(level, materialAnchor, door.wallBlockId, offsetBase);
            if (!recaptured.isEmpty()) door.blocks = recaptured;
        }

        // Clear newly recaptured wall blocks. Legacy doors without an anchor only
        // used a sign marker; clear that as well.
        if (door.anchorPos == null && door.signPos != null && door.signBlockId != null) {
            // Legacy doors only had a sign marker, so the sign itself is removed as part of
            // opening.
            level.removeBlock(door.signPos, false);
        }
        int removedBlocks = 0;
        BlockPos base = getSavedBlockOffsetBase(door);
        if (base != null && door.blocks != null) {
            for (DoorData.SavedBlock saved : door.blocks) {
                if (saved == null) continue;
                BlockPos pos = base.offset(saved.dx, saved.dy, saved.dz);
                // UPDATE_ALL notifies neighbours and clients. Every saved entry is counted, even
                // if that position was already air.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                removedBlocks++;
            }
        }
        // The world is changed before the open flag is saved. Clearing the payment means a later
        // reopen after closing starts from zero.
        door.open = true;
        clearDoorPayment(key, number);
        ZombieMapConfig.saveMap(data);
        ZombieRoundManager.invalidateSpawnAccessCache();
        return new Result(true, getDoorDisplayName(number) + " opened (" + removedBlocks + " blocks destroyed).");
    }

    public static Result closeDoor(ServerLevel level, String mapName, int number) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        DoorData door = findDoor(data, number);
        if (door == null) return new Result(false, "No " + getDoorDisplayName(number) + " found on map '" + key + "'.");
        if (!door.open) return new Result(false, getDoorDisplayName(number) + " is already closed.");
        // Closing places back the saved list as it is, without a recapture, then clears any
        // partial payment.
        restoreDoorBlocks(level, door);
        door.open = false;
        clearDoorPayment(key, number);
        ZombieMapConfig.saveMap(data);
        ZombieRoundManager.invalidateSpawnAccessCache();
        return new Result(true, getDoorDisplayName(number) + " closed.");
    }

    /** Closes all doors on mapName + restores blocks. */
    public static void closeAllDoors(ServerLevel level, String mapName) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        boolean changed = false;
        clearDoorPayments(key);
        if (data.doors != null) {
            for (DoorData d : new ArrayList<>(data.doors)) {
                if (d == null) continue;
                restoreDoorBlocks(level, d);
                if (d.open) {
                    d.open = false;
                    changed = true;
                }
            }
        }
        if (changed) ZombieMapConfig.saveMap(data);
        ZombieRoundManager.invalidateSpawnAccessCache();
        broadcastDoors(level, key);
    }

    /**
     * Delegates to openDoor for each closed door and ignores the individual results. One cache
     * invalidation and broadcast follow at the end.
     */
    public static void openAllDoors(ServerLevel level, String mapName) {
        String key = mapName.toLowerCase();
        MapData data = ZombieMapConfig.loadMap(key);
        if (data.doors != null) {
            for (DoorData d : new ArrayList<>(data.doors)) {
                if (d == null || d.open) continue;
                openDoor(level, key, d.doorNumber);
            }
        }
        ZombieRoundManager.invalidateSpawnAccessCache();
        broadcastDoors(level, key);
    }

    /** Returns the door whose block list contains pos (or whose sign is at pos), or null. */
    public static DoorData findDoorAtPosition(String mapName, BlockPos pos) {
        if (mapName == null || mapName.isBlank() || pos == null) return null;
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase());
        return findDoorAtPosition(data, pos);
    }

    /**
     * Returns the first match in list order, so if two doors share a block, the earlier saved one
     * wins.
     */
    public static DoorData findDoorAtPosition(MapData data, BlockPos pos) {
        if (data == null || data.doors == null || pos == null) return null;
        for (DoorData door : data.doors) {
            if (door != null && isDoorPosition(door, pos)) return door;
        }
        return null;
    }

    /**
     * Offsets are resolved against the anchor, or the sign for legacy doors. A door with no usable
     * blocks falls back to its anchor alone, and a legacy sign door also includes the sign
     * position if it is not already listed.
     */
    public static List<BlockPos> getDoorBlockPositions(DoorData door) {
        List<BlockPos> positions = new ArrayList<>();
        if (door == null) return positions;
        BlockPos base = getSavedBlockOffsetBase(door);
        if (base != null && door.blocks != null) {
            for (DoorData.SavedBlock saved : door.blocks) {
                if (saved != null) positions.add(base.offset(saved.dx, saved.dy, saved.dz).immutable());
            }
        }
        if (positions.isEmpty() && door.anchorPos != null) {
            positions.add(door.anchorPos.immutable());
        }
        if (door.anchorPos == null && door.signPos != null && !positions.contains(door.signPos)) {
            positions.add(door.signPos.immutable());
        }
        return positions;
    }

    /**
     * The legacy sign position counts first. Once a base and block list exist, only the list
     * decides; the anchor is checked only when there is no list or no base.
     */
    private static boolean isDoorPosition(DoorData door, BlockPos pos) {
        if (door.anchorPos == null && door.signPos != null && door.signPos.equals(pos)) return true;
        BlockPos base = getSavedBlockOffsetBase(door);
        if (base != null && door.blocks != null) {
            for (DoorData.SavedBlock saved : door.blocks) {
                if (saved == null) continue;
                if (base.offset(saved.dx, saved.dy, saved.dz).equals(pos)) return true;
            }
            return false;
        }
        return door.anchorPos != null && door.anchorPos.equals(pos);
    }

    // ── internals ─────────────────────────────────────────────────────────────

    private static void restoreDoorBlocks(ServerLevel level, DoorData door) {
        if (level == null || door == null) return;
        BlockPos base = getSavedBlockOffsetBase(door);
        if (base != null && door.blocks != null) {
            for (DoorData.SavedBlock saved : door.blocks) {
                // Entries without a block id are skipped. Other entries get the block's default
                // state with the saved properties applied on top.
                if (saved == null || saved.blockId == null || saved.blockId.isBlank()) continue;
                BlockPos pos = base.offset(saved.dx, saved.dy, saved.dz);
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(saved.blockId));
                BlockState restoredState = applySavedStateProperties(block.defaultBlockState(), saved.stateProperties);
                level.setBlock(pos, restoredState, Block.UPDATE_ALL);
            }
        }
        // Runs after the wall is placed. It only acts on legacy doors that have no anchor and have
        // a saved sign block.
        restoreLegacySign(level, door);
    }

    /**
     * Offsets are relative to the anchor for current doors and to the sign position for legacy
     * doors.
     */
    private static BlockPos getSavedBlockOffsetBase(DoorData door) {
        if (door == null) return null;
        return door.anchorPos != null ? door.anchorPos : door.signPos;
    }

    /**
     * For a legacy door, the wall is taken to be the block behind the sign, opposite its facing: a
     * sign at (10,64,5) facing NORTH gives (10,64,6). If the facing cannot be parsed, the sign
     * position itself is used.
     */
    private static BlockPos getMaterialAnchor(DoorData door) {
        if (door == null) return null;
        if (door.anchorPos != null) return door.anchorPos;
        if (door.signPos == null) return null;
        Direction legacyFacing = parseDirection(door.signFacing);
        if (legacyFacing == null) return door.signPos;
        return door.signPos.relative(legacyFacing.getOpposite());
    }

    private static void restoreLegacySign(ServerLevel level, DoorData door) {
        if (door == null || door.anchorPos != null || door.signPos == null || door.signBlockId == null || door.signBlockId.isBlank()) return;

        Block signBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(door.signBlockId));
        BlockState signState = applySavedStateProperties(signBlock.defaultBlockState(), door.signStateProperties);
        Direction facing = parseDirection(door.signFacing);

        // Saved properties already carry the facing. The separate facing field is applied only
        // when no property map was saved and the block has a horizontal facing.
        if ((door.signStateProperties == null || door.signStateProperties.isEmpty()) && facing != null
                && signState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            signState = signState.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }

        level.setBlock(door.signPos, signState, Block.UPDATE_ALL);
        BlockEntity blockEntity = level.getBlockEntity(door.signPos);
        if (blockEntity instanceof SignBlockEntity signEntity) {
            if (door.signLines != null) {
                SignText front = signEntity.getFrontText();
                // Writes at most four lines per side. Extra saved lines are ignored, and missing
                // ones leave the current text in place.
                for (int i = 0; i < Math.min(4, door.signLines.size()); i++) {
                    front = front.setMessage(i, Component.literal(door.signLines.get(i)));
                }
                signEntity.setText(front, true);
            }
            if (door.signBackLines != null) {
                SignText back = signEntity.getBackText();
                for (int i = 0; i < Math.min(4, door.signBackLines.size()); i++) {
                    back = back.setMessage(i, Component.literal(door.signBackLines.get(i)));
                }
                signEntity.setText(back, false);
            }
            // setChanged marks the sign entity for saving, and sendBlockUpdated pushes the new
            // text to clients.
            signEntity.setChanged();
            level.sendBlockUpdated(door.signPos, signState, signState, Block.UPDATE_ALL);
        }
    }

    private static Direction parseDirection(String name) {
        if (name == null || name.isBlank()) return null;
        try {
            // Direction.valueOf needs the exact constant name such as "NORTH". Other spellings
            // throw and are turned into null.
            return Direction.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Breadth-first fill over face neighbours, collecting blocks whose registry id matches. If the
     * start block does not match, nothing is added and its neighbours are never queued, so the
     * result is empty. Offsets are taken from offsetBase, which need not be the start.
     */
    private static List<DoorData.SavedBlock> floodFillWall(ServerLevel level, BlockPos start, String matchBlockId, BlockPos offsetBase) {
        List<DoorData.SavedBlock> result = new ArrayList<>();
        if (start == null || offsetBase == null || matchBlockId == null || matchBlockId.isBlank()) return result;
        Set<BlockPos> visited = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);

        // The size check runs before each poll, so the result never exceeds MAX_FLOOD_FILL_BLOCKS.
        while (!queue.isEmpty() && result.size() < MAX_FLOOD_FILL_BLOCKS) {
            BlockPos pos = queue.poll();
            BlockState state = level.getBlockState(pos);
            String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            if (!id.equals(matchBlockId)) continue;

            result.add(new DoorData.SavedBlock(
                pos.getX() - offsetBase.getX(),
                pos.getY() - offsetBase.getY(),
                pos.getZ() - offsetBase.getZ(),
                id,
                serializeBlockStateProperties(state)
            ));

            // All six directions are checked, including up and down, so the fill follows a
            // connected 3D region and is not limited to one plane.
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.relative(dir);
                // Neighbours are marked visited even when they do not match, so each position is
                // read at most once as a neighbour.
                if (visited.add(neighbor)) {
                    String neighborId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(neighbor).getBlock()).toString();
                    if (neighborId.equals(matchBlockId)) queue.add(neighbor);
                }
            }
        }
        return result;
    }

    /**
     * Maps each property name to its string value, such as "facing" to "north". LinkedHashMap
     * keeps the order of the state's properties.
     */
    private static Map<String, String> serializeBlockStateProperties(BlockState state) {
        Map<String, String> result = new LinkedHashMap<>();
        if (state == null) return result;
        for (Property<?> property : state.getProperties()) {
            putSerializedProperty(result, state, property);
        }
        return result;
    }

    /**
     * The generic parameter ties value and property to one type, so Property.getName can format
     * the value from a wildcard property.
     */
    private static <T extends Comparable<T>> void putSerializedProperty(Map<String, String> output, BlockState state, Property<T> property) {
        output.put(property.getName(), property.getName(state.getValue(property)));
    }

    /**
     * Saved keys the block no longer has, and values that do not parse, are skipped and leave the
     * defaults in place.
     */
    private static BlockState applySavedStateProperties(BlockState state, Map<String, String> savedProperties) {
        if (state == null || savedProperties == null || savedProperties.isEmpty()) return state;
        BlockState restored = state;
        for (Map.Entry<String, String> entry : savedProperties.entrySet()) {
            Property<?> property = restored.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property == null) continue;
            restored = applySavedProperty(restored, property, entry.getValue());
        }
        return restored;
    }

    private static <T extends Comparable<T>> BlockState applySavedProperty(BlockState state, Property<T> property, String serializedValue) {
        if (serializedValue == null) return state;
        Optional<T> parsed = property.getValue(serializedValue);
        if (parsed.isEmpty()) return state;
        return state.setValue(property, parsed.get());
    }

    /**
     * Returns the first door with this number, or null when the map or its list is missing.
     */
    private static DoorData findDoor(MapData data, int number) {
        if (data == null || data.doors == null) return null;
        for (DoorData d : data.doors) {
            if (d != null && d.doorNumber == number) return d;
        }
        return null;
    }

    private static BlockHitResult raytraceLookedAtBlock(ServerPlayer player) {
        // Reach of 6 blocks at partial tick 1.0, with fluids ignored. Any hit that is not a block
        // gives null.
        HitResult hit = player.pick(6.0, 1.0F, false);
        return hit.getType() == HitResult.Type.BLOCK ? (BlockHitResult) hit : null;
    }
}
