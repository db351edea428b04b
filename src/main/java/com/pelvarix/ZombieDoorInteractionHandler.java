/*
 * Lets players buy the closed doors of the active Zombies map with points. A right-click buys the
 * remaining cost outright. When split payment is active, holding on a door instead pays half its
 * cost once the hold lasts long enough. setDoorHoldState records each player's hold from client
 * payloads in a static map, and onServerTick checks those holds each tick and pays the half share
 * once per press. Releasing before that point buys the rest outright. Both payment paths take
 * points first, refund them if the door fails to open, and then rebroadcast door state.
 */
package com.pelvarix;

import com.pelvarix.config.DoorData;
import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Handles door interactions: purchases doors with points,
 * and opens them when requested.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieDoorInteractionHandler {
    /**
     * Game ticks a hold must last before the half share is paid; measured in level game time.
     */
    private static final int DOOR_HOLD_TICKS = 20;
    /**
     * Six blocks, squared, from the door block's center, so it can be compared with distanceToSqr
     * directly.
     */
    private static final double MAX_DOOR_HOLD_DISTANCE_SQR = 6.0D * 6.0D;
    /**
     * At most one hold per player UUID, keyed by UUID and replaced when the player holds a
     * different block.
     */
    private static final Map<UUID, DoorHoldState> ACTIVE_DOOR_HOLDS = new HashMap<>();

    private ZombieDoorInteractionHandler() {
    }

    /**
     * State for a player's current door being interacted with.
     */
    private static final class DoorHoldState {
        /**
         * Packed block position, compared directly with payload and clicked positions as longs.
         */
        private final long blockPos;
        private final long startedAtTick;
        /**
         * Set once the half share has been attempted, so the tick loop charges only once and a
         * later release does not also buy the rest.
         */
        private boolean completedThisPress;

        private DoorHoldState(long blockPos, long startedAtTick) {
            this.blockPos = blockPos;
            this.startedAtTick = startedAtTick;
        }
    }

    /**
     * Handle door hold/release state preparing for split payment mechanics in multiplayer.
     */
    public static void setDoorHoldState(ServerPlayer player, ZombieDoorHoldPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        UUID playerId = player.getUUID();
        // A release ends the hold; if the hold never reached its contribution, the release counts
        // as a full purchase of what remains.
        if (!payload.holding()) {
            DoorHoldState released = ACTIVE_DOOR_HOLDS.remove(playerId);
            if (released != null
                    && !released.completedThisPress
                    && isSplitDoorPaymentActive()
                    && ZombieLobbyManager.isPlayerInGame(playerId)) {
                String activeMap = ZombieMapManager.getActiveMap();
                if (activeMap != null && !activeMap.isBlank()) {
                    BlockPos blockPos = BlockPos.of(released.blockPos);
                    DoorData door = ZombieDoorManager.findDoorAtPosition(activeMap, blockPos);
                    if (isValidSplitDoorTarget(player, door, blockPos)) {
                        // Releasing before the hold completes buys the remaining
                        // cost outright instead of contributing half.
                        purchaseRemainingDoorCost(player, player.serverLevel(), activeMap, door, blockPos);
                    }
                }
            }
            return;
        }
        // No hold is kept when split payment is off or the player is not in the game, so their
        // clicks buy outright.
        if (!isSplitDoorPaymentActive() || !ZombieLobbyManager.isPlayerInGame(playerId)) {
            ACTIVE_DOOR_HOLDS.remove(playerId);
            return;
        }
        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap == null || activeMap.isBlank()) {
            ACTIVE_DOOR_HOLDS.remove(playerId);
            return;
        }
        BlockPos blockPos = BlockPos.of(payload.blockPos());
        DoorData door = ZombieDoorManager.findDoorAtPosition(activeMap, blockPos);
        if (!isValidSplitDoorTarget(player, door, blockPos)) {
            ACTIVE_DOOR_HOLDS.remove(playerId);
            return;
        }
        DoorHoldState existing = ACTIVE_DOOR_HOLDS.get(playerId);
        // Repeated hold packets for the same block keep the original start tick; e.g. a hold
        // started at tick 100 still completes at tick 120 even if packets arrive at 105 and 110.
        if (existing != null && existing.blockPos == payload.blockPos()) {
            return;
        }
        ACTIVE_DOOR_HOLDS.put(playerId, new DoorHoldState(payload.blockPos(), player.serverLevel().getGameTime()));
    }

    /**
     * Processes door hold logic each tick, contributing half-cost payments.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Clearing here stops stale holds from paying once split payment turns back on.
        if (!ZombieLobbyManager.isGameInProgress() || !isSplitDoorPaymentActive()) {
            ACTIVE_DOOR_HOLDS.clear();
            return;
        }

        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap == null || activeMap.isBlank()) {
            ACTIVE_DOOR_HOLDS.clear();
            return;
        }

        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, DoorHoldState>> iterator = ACTIVE_DOOR_HOLDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, DoorHoldState> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Holds of players who logged out or left the game are dropped.
            if (player == null || !ZombieLobbyManager.isPlayerInGame(entry.getKey())) {
                iterator.remove();
                continue;
            }

            DoorHoldState hold = entry.getValue();
            BlockPos blockPos = BlockPos.of(hold.blockPos);
            DoorData door = ZombieDoorManager.findDoorAtPosition(activeMap, blockPos);
            // Holds also end when the door opens, becomes free or a power door, or the player
            // moves out of range.
            if (!isValidSplitDoorTarget(player, door, blockPos)) {
                iterator.remove();
                continue;
            }
            // Completed holds stay in the map until release, so onRightClickDoor still sees them
            // and skips the full purchase.
            if (hold.completedThisPress) {
                continue;
            }
            long heldTicks = player.serverLevel().getGameTime() - hold.startedAtTick;
            // E.g. started at tick 500: at tick 519 heldTicks is 19 and the hold waits; at tick
            // 520 it pays.
            if (heldTicks < DOOR_HOLD_TICKS) {
                continue;
            }

            // Set before paying, so even a contribution refused for lack of points ends this
            // press; the player must release and press again.
            hold.completedThisPress = true;
            contributeHalfDoorCost(player, player.serverLevel(), activeMap, door, blockPos);
        }
    }

    /**
     * Buys a clicked closed door for the player's remaining cost, unless a split-payment hold
     * covers this same block.
     */
    @SubscribeEvent
    public static void onRightClickDoor(PlayerInteractEvent.RightClickBlock event) {
        // Only the event of the hand that counts is handled, so one click never charges twice.
        if (event.getLevel().isClientSide() || !ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (player.isSpectator() || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap == null || activeMap.isBlank()) {
            return;
        }

        BlockPos clickedPos = event.getPos();
        DoorData door = ZombieDoorManager.findDoorAtPosition(activeMap, clickedPos);
        if (door == null || door.open) {
            return;
        }

        // Power doors cannot be bought here; the click is still consumed so the block's own
        // interaction does not run.
        if (ZombieDoorManager.isPowerDoor(door)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Cancelled before paying, so the block's own use does not run even when the purchase
        // fails.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // While this player holds on the same door, the click belongs to the hold path; buying
        // here too would charge the remaining cost on top of the half share.
        if (isSplitDoorPaymentActive() && door.cost > 0) {
            DoorHoldState hold = ACTIVE_DOOR_HOLDS.get(player.getUUID());
            if (hold != null && hold.blockPos == clickedPos.asLong()) {
                return;
            }
        }

        purchaseRemainingDoorCost(player, level, activeMap, door, clickedPos);
    }

    /**
     * Checks if split door payment is active (multiplayer with config enabled).
     */
    private static boolean isSplitDoorPaymentActive() {
        // Needs a running game, the config flag and more than one joined player; with one player
        // doors are always bought outright.
        return ZombieLobbyManager.isGameInProgress()
                && ZombiesConfig.INSTANCE.multiplayerDoorSplitPaymentEnabled.get()
                && ZombieLobbyManager.getJoinedPlayerIds().size() > 1;
    }

    /**
     * Validates if a player can interact with the given door.
     */
    private static boolean isValidSplitDoorTarget(ServerPlayer player, DoorData door, BlockPos blockPos) {
        // Null, open, free and power doors are never hold targets.
        if (player == null || door == null || door.open || door.cost <= 0 || ZombieDoorManager.isPowerDoor(door)) {
            return false;
        }
        double centerX = blockPos.getX() + 0.5D;
        double centerY = blockPos.getY() + 0.5D;
        double centerZ = blockPos.getZ() + 0.5D;
        return player.distanceToSqr(centerX, centerY, centerZ) <= MAX_DOOR_HOLD_DISTANCE_SQR;
    }

    /**
     * Purchases the remaining cost of a door.
     */
    private static void purchaseRemainingDoorCost(ServerPlayer player, ServerLevel level, String activeMap, DoorData door, BlockPos clickedPos) {
        // Remaining cost reflects earlier split contributions; at zero or below nothing is charged
        // and the door just opens.
        int purchaseCost = ZombieDoorManager.getDoorRemainingCost(activeMap, door);
        if (purchaseCost > 0 && !ZombiePlayerStats.removePoints(player, purchaseCost)) {
            return;
        }

        // Effects run before openDoor, while the door blocks' states can still be read.
        playDoorBreakEffects(level, door, clickedPos);
        ZombieDoorManager.Result result = ZombieDoorManager.openDoor(level, activeMap, door.doorNumber);
        if (!result.success()) {
            // Points are returned only if some were taken; nothing is broadcast since the door is
            // unchanged.
            if (purchaseCost > 0) {
                ZombiePlayerStats.refundPoints(player, purchaseCost);
            }
            return;
        }

        ZombieDoorManager.broadcastDoors(level, activeMap);
    }

    /**
     * Contributes half the door's cost, capped at the remaining cost (split payment).
     */
    private static void contributeHalfDoorCost(ServerPlayer player, ServerLevel level, String activeMap, DoorData door, BlockPos clickedPos) {
        // Kept so a failed open can roll the paid total back.
        int previousPaid = ZombieDoorManager.getDoorPaidPoints(activeMap, door.doorNumber);
        int remaining = ZombieDoorManager.getDoorRemainingCost(activeMap, door);
        int halfCost = ZombieDoorManager.getRoundedHalfCost(door);
        // E.g. cost 1250 with 1000 paid: if the rounded half is 625, remaining is 250 and the
        // contribution is 250.
        int contribution = Math.min(halfCost, remaining);
        if (contribution <= 0) {
            // Nothing left to contribute, so the door is opened through the purchase path at no
            // charge.
            purchaseRemainingDoorCost(player, level, activeMap, door, clickedPos);
            return;
        }

        if (!ZombiePlayerStats.removePoints(player, contribution)) {
            player.displayClientMessage(Component.literal("§cYou need " + contribution + " points to contribute to this door."), true);
            return;
        }

        int updatedPaid = ZombieDoorManager.recordDoorPayment(activeMap, door, contribution);
        // Below the full cost the door stays closed, and the broadcast shows others the new paid
        // total.
        if (updatedPaid < door.cost) {
            ZombieDoorManager.broadcastDoors(level, activeMap);
            player.displayClientMessage(Component.literal("§aPaid " + contribution + " points toward the door. §e(" + updatedPaid + "/" + door.cost + ")"), true);
            return;
        }

        playDoorBreakEffects(level, door, clickedPos);
        ZombieDoorManager.Result result = ZombieDoorManager.openDoor(level, activeMap, door.doorNumber);
        if (!result.success()) {
            ZombiePlayerStats.refundPoints(player, contribution);
            // The door is looked up again: if it is still closed, the paid total returns to its
            // value before this contribution; otherwise the payment record is cleared.
            DoorData currentDoor = ZombieDoorManager.findDoorAtPosition(activeMap, clickedPos);
            if (currentDoor != null && !currentDoor.open) {
                ZombieDoorManager.restoreDoorPaidPoints(activeMap, door.doorNumber, previousPaid);
            } else {
                ZombieDoorManager.clearDoorPayment(activeMap, door.doorNumber);
            }
            ZombieDoorManager.broadcastDoors(level, activeMap);
            return;
        }

        player.displayClientMessage(Component.literal("§aPaid " + contribution + " points. Door opened."), true);
        ZombieDoorManager.broadcastDoors(level, activeMap);
    }

    /**
     * Play block-break and particle effects when a door opens.
     */
    private static void playDoorBreakEffects(ServerLevel level, DoorData door, BlockPos clickedPos) {
        for (BlockPos blockPos : ZombieDoorManager.getDoorBlockPositions(door)) {
            BlockState state = level.getBlockState(blockPos);
            if (state.isAir()) {
                continue;
            }
            // Plays the block-break event with the block's state id; air is skipped because it has
            // nothing to show.
            level.levelEvent(2001, blockPos, Block.getId(state));
        }
        // Twenty cloud particles spread half a block on each axis around the clicked block's
        // center, at speed 0.05.
        level.sendParticles(
                ParticleTypes.CLOUD,
                clickedPos.getX() + 0.5D,
                clickedPos.getY() + 0.5D,
                clickedPos.getZ() + 0.5D,
                20,
                0.5D,
                0.5D,
                0.5D,
                0.05D);
    }
}
