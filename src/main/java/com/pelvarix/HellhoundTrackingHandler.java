/*
 * Drives round hellhound movement on each server tick. It freezes the wolf during game over, stuns
 * and gobblegum freezes, picks a player target, keeps the wolf angry and sprinting, and paths
 * toward the target. Two shared maps keyed by wolf UUID count ticks between path checks and
 * consecutive unreachable paths. clearTracking resets both maps and is also called by the point
 * handler on death. When the target is too far in a straight line, the path is too long, or
 * failures pile up, the round manager relocates the wolf near the player.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class HellhoundTrackingHandler {

    /**
     * The path is recomputed only once per 20 ticks, one second at the normal tick rate.
     */
    private static final int PATH_CHECK_INTERVAL_TICKS = 20;
    /**
     * Five failed path checks in a row, about five seconds at the check interval, trigger
     * relocation.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 5;
    private static final double NAVIGATION_SPEED_MULTIPLIER = 1.0D;

    /**
     * Entries are created lazily on first tick and removed only through clearTracking.
     */
    private static final Map<UUID, Integer> TICKS_SINCE_PATH_CHECK = new HashMap<>();
    private static final Map<UUID, Integer> CONSECUTIVE_PATH_FAILURES = new HashMap<>();

    private HellhoundTrackingHandler() {
    }

    @SubscribeEvent
    public static void onHellhoundTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Wolf wolf) || !wolf.getTags().contains("round_hellhound")) {
            return;
        }

        if (!(wolf.level() instanceof ServerLevel level)) {
            return;
        }

        if (ZombieRoundManager.isGameOverPresentationActive()) {
            // Each freeze branch disables AI, drops the target, stops motion and resets the
            // counters, so pathing restarts from zero when the freeze ends.
            wolf.setNoAi(true);
            clearTarget(wolf);
            wolf.setDeltaMovement(Vec3.ZERO);
            clearTracking(wolf.getUUID());
            return;
        }

        if (TaczCompatibility.isAlternateAmmoTurned(wolf)) {
            // Alternate-ammo turned wolves are left to other logic; only their counters are reset
            // and their AI is untouched.
            clearTracking(wolf.getUUID());
            return;
        }

        if (ZombiePerkManager.isElectricCherryStunned(wolf)) {
            wolf.setNoAi(true);
            clearTarget(wolf);
            wolf.setDeltaMovement(Vec3.ZERO);
            clearTracking(wolf.getUUID());
            return;
        }

        if (GobblegumManager.shouldFreezeRoundEnemy(level, wolf)) {
            wolf.setNoAi(true);
            clearTarget(wolf);
            wolf.setDeltaMovement(Vec3.ZERO);
            clearTracking(wolf.getUUID());
            return;
        }

        if (wolf.isNoAi()) {
            // Re-enables AI on the first tick after a freeze, since the freeze branches set NoAi.
            wolf.setNoAi(false);
        }

        ServerPlayer forcedTarget = GobblegumManager.getForcedRoundEnemyTarget(level);
        // A forced target under vulture cloud protection is ignored, so the nearest eligible
        // player is used instead.
        if (forcedTarget != null && ZombiePerkManager.isProtectedByVultureCloud(forcedTarget)) {
            forcedTarget = null;
        }
        ServerPlayer nearest = forcedTarget != null ? forcedTarget : findNearestEligiblePlayer(level, wolf);
        if (nearest == null) {
            clearTarget(wolf);
            clearTracking(wolf.getUUID());
            return;
        }

        LivingEntity currentTarget = wolf.getTarget();
        // A forced target always overrides; otherwise the current target is kept while it is still
        // an eligible player, else the nearest player replaces it.
        if (forcedTarget != null) {
            wolf.setTarget(forcedTarget);
        } else if (!isEligibleTarget(level, currentTarget)) {
            wolf.setTarget(nearest);
        }
        ServerPlayer target = wolf.getTarget() instanceof ServerPlayer serverPlayer
                && (serverPlayer == forcedTarget || isEligibleTarget(level, serverPlayer))
                ? serverPlayer
                : nearest;
        wolf.setOrderedToSit(false);
        wolf.setTarget(target);
        wolf.setPersistentAngerTarget(target.getUUID());
        // Anger time is refreshed every tick to 1200 ticks, so it never runs out while the wolf is
        // tracked.
        wolf.setRemainingPersistentAngerTime(20 * 60);
        wolf.setSprinting(true);
        spawnTrailParticles(level, wolf);

        double maxDistance = ZombiesConfig.INSTANCE.maxZombieDistance.get();
        // Squared distances are compared to avoid a square root; a configured maximum of 64 blocks
        // becomes a limit of 4096.
        if (wolf.distanceToSqr(target) > maxDistance * maxDistance) {
            clearTracking(wolf.getUUID());
            ZombieRoundManager.relocateHellhoundNearPlayer(level, wolf, target);
            return;
        }

        UUID id = wolf.getUUID();
        // The counter climbs 1 to 19 and is stored; on reaching 20 it resets to 0 and the path
        // check below runs.
        int ticks = TICKS_SINCE_PATH_CHECK.getOrDefault(id, 0) + 1;
        if (ticks < PATH_CHECK_INTERVAL_TICKS) {
            TICKS_SINCE_PATH_CHECK.put(id, ticks);
            return;
        }
        TICKS_SINCE_PATH_CHECK.put(id, 0);

        Path path = wolf.getNavigation().createPath(target, 0);
        boolean canReach = path != null && path.canReach();
        // A path that is reachable but longer than the configured block limit also triggers
        // relocation rather than a long walk.
        if (canReach && getPathLengthBlocks(path) > ZombiesConfig.INSTANCE.maxEnemyPathLengthBlocks.get()) {
            clearTracking(id);
            ZombieRoundManager.relocateHellhoundNearPlayer(level, wolf, target);
            return;
        }
        if (canReach) {
            // A reachable path resets the failure streak, so only consecutive failures count.
            CONSECUTIVE_PATH_FAILURES.put(id, 0);
            wolf.getNavigation().moveTo(path, NAVIGATION_SPEED_MULTIPLIER);
        } else {
            int failures = CONSECUTIVE_PATH_FAILURES.getOrDefault(id, 0) + 1;
            CONSECUTIVE_PATH_FAILURES.put(id, failures);
            // On the fifth straight failure the counters are cleared and the wolf is relocated;
            // with fewer failures it keeps its previous navigation.
            if (failures >= MAX_CONSECUTIVE_FAILURES) {
                clearTracking(id);
                ZombieRoundManager.relocateHellhoundNearPlayer(level, wolf, target);
            }
        }
    }

    @SubscribeEvent
    public static void onHellhoundInteract(PlayerInteractEvent.EntityInteract event) {
        // Cancels every player interaction with a round hellhound.
        if (event.getTarget() instanceof Wolf wolf && wolf.getTags().contains("round_hellhound")) {
            event.setCanceled(true);
        }
    }

    /**
     * Sums straight-line distances between consecutive node positions; null or single-node paths
     * give 0. Example: nodes (0,0,0), (1,0,0), (1,1,1) give 1 + √2 ≈ 2.41.
     */
    private static double getPathLengthBlocks(Path path) {
        if (path == null || path.getNodeCount() <= 1) {
            return 0.0D;
        }

        double length = 0.0D;
        for (int index = 1; index < path.getNodeCount(); index++) {
            Node previous = path.getNode(index - 1);
            Node current = path.getNode(index);
            double deltaX = current.x - previous.x;
            double deltaY = current.y - previous.y;
            double deltaZ = current.z - previous.z;
            length += Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
        }
        return length;
    }

    public static void clearTracking(UUID hellhoundId) {
        TICKS_SINCE_PATH_CHECK.remove(hellhoundId);
        CONSECUTIVE_PATH_FAILURES.remove(hellhoundId);
    }

    /**
     * Scans all server players by squared distance and returns null when none is eligible; players
     * in other levels fail the eligibility check.
     */
    private static ServerPlayer findNearestEligiblePlayer(ServerLevel level, Wolf wolf) {
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (!isEligibleTarget(level, player)) {
                continue;
            }

            double distance = wolf.distanceToSqr(player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }

        return nearest;
    }

    private static boolean isEligibleTarget(ServerLevel level, LivingEntity entity) {
        // Eligible means a player in the same level whom gobblegum rules allow round enemies to
        // target and who is not protected by vulture cloud.
        return entity instanceof ServerPlayer player
                && player.level() == level
                && GobblegumManager.canRoundEnemyTarget(player)
                && !ZombiePerkManager.isProtectedByVultureCloud(player);
    }

    /**
     * Anger target and anger time are cleared along with the target, and navigation is stopped, so
     * the wolf stays passive.
     */
    private static void clearTarget(Wolf wolf) {
        wolf.setTarget(null);
        wolf.setPersistentAngerTarget(null);
        wolf.setRemainingPersistentAngerTime(0);
        wolf.getNavigation().stop();
    }

    private static void spawnTrailParticles(ServerLevel level, Wolf wolf) {
        // Emits one flame on every third tick.
        if (wolf.tickCount % 3 != 0) {
            return;
        }

        Vec3 movement = wolf.getDeltaMovement();
        double horizontalSpeedSq = movement.x * movement.x + movement.z * movement.z;
        double x = wolf.getX();
        double y = wolf.getY() + 0.15D;
        double z = wolf.getZ();

        // A squared horizontal speed above 0.0004, that is 0.02 blocks per tick, moves the flame
        // behind the wolf by 1.8 times its motion.
        if (horizontalSpeedSq > 0.0004D) {
            x -= movement.x * 1.8D;
            z -= movement.z * 1.8D;
        }

        level.sendParticles(
                ParticleTypes.FLAME,
                x,
                y,
                z,
                1,
                0.08D,
                0.03D,
                0.08D,
                0.002D
        );
    }
}
