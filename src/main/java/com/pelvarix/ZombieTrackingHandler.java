/*
 * Steers zombies tagged "round_zombie" on each server tick. Override states come first: the
 * game-over freeze, turned or charmed zombies, energy-mine lures, stuns and gobblegum freezes each
 * return early and drop the zombie's tracking. Otherwise the code picks a target player, tries a
 * climb, jump or detour when blocked, and relocates zombies beyond the leash distance. On every
 * 20th tick it recomputes a path and counts checks where the zombie barely moved or found no
 * usable path; six failures in a row, or an overlong path, trigger a relocation. Four static maps
 * keyed by zombie UUID hold these counters, and clearTracking removes all four entries together.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieTrackingHandler {
    /**
     * A full path check runs when the per-zombie counter reaches this value, so the first check
     * happens 20 ticks after tracking starts or is cleared.
     */
    private static final int PATH_CHECK_INTERVAL_TICKS = 20;
    /**
     * Counted in path checks, not ticks: six failed checks in a row at 20 ticks each means at
     * least 120 ticks before a relocation.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 6;

    /**
     * Entries are created lazily through getOrDefault and put, so a zombie with no entry behaves
     * as freshly tracked.
     */
    private static final Map<UUID, Integer> TICKS_SINCE_LAST_CHECK = new HashMap<>();
    private static final Map<UUID, Integer> CONSECUTIVE_NO_PATH_FAILURES = new HashMap<>();
    /**
     * Position recorded at the previous path check; it is compared with the current position to
     * detect a zombie that has not moved.
     */
    private static final Map<UUID, Vec3> LAST_CHECKED_POSITIONS = new HashMap<>();
    /**
     * Incremented on each check where the zombie moved less than 0.05 blocks while more than 3
     * blocks from its target, and reset to 0 on any other check.
     */
    private static final Map<UUID, Integer> CONSECUTIVE_STUCK_CHECKS = new HashMap<>();

    private ZombieTrackingHandler() {}

    @SubscribeEvent
    public static void onZombieTick(EntityTickEvent.Pre event) {
        // Untagged zombies are ignored, so they keep their vanilla behaviour.
        if (!(event.getEntity() instanceof Zombie zombie) || !zombie.getTags().contains("round_zombie")) return;
        if (!(zombie.level() instanceof ServerLevel level)) return;
// The zombie is fully frozen with AI off; it stays that way until a later tick gets past every
// override check and reaches the setNoAi(false) below.
if (ZombieRoundManager.isGameOverPresentationActive()) {
    zombie.setTarget(null);
    zombie.getNavigation().stop();
    zombie.setDeltaMovement(Vec3.ZERO);
    zombie.setNoAi(true);
    clearTracking(zombie.getUUID());
    return;
}
        // Turned and charmed zombies return before any targeting, so this handler does not
        // overwrite their target or navigation.
        if (TaczCompatibility.isAlternateAmmoTurned(zombie)) {
            clearTracking(zombie.getUUID());
            return;
        }
        if (FieldUpgradeManager.isToxicGrowthCharmed(zombie)) {
            clearTracking(zombie.getUUID());
            return;
        }
        // A lured zombie gets AI back, drops its target and is sent toward the lure at speed 1.25
        // on every tick while the lure position is non-null.
        Vec3 lure = FieldUpgradeManager.getEnergyMineLurePosition(zombie);
        if (lure != null) {
            if (zombie.isNoAi()) zombie.setNoAi(false);
            zombie.setTarget(null);
            zombie.getNavigation().moveTo(lure.x, lure.y, lure.z, 1.25D);
            clearTracking(zombie.getUUID());
            return;
        }
        if (ZombiePerkManager.isElectricCherryStunned(zombie)) {
            zombie.setNoAi(true);
            zombie.setTarget(null);
            zombie.getNavigation().stop();
            zombie.setDeltaMovement(Vec3.ZERO);
            clearTracking(zombie.getUUID());
            return;
        }
        if (GobblegumManager.shouldFreezeRoundEnemy(level, zombie)) {
            zombie.setNoAi(true);
            zombie.setTarget(null);
            zombie.getNavigation().stop();
            zombie.setDeltaMovement(Vec3.ZERO);
            clearTracking(zombie.getUUID());
            return;
        }
        // Undoes a freeze or stun from an earlier tick once none of the override states applies
        // any longer.
        if (zombie.isNoAi()) zombie.setNoAi(false);

        // A forced gobblegum target wins unless it is protected by the vulture cloud; otherwise
        // the nearest eligible player is used.
        ServerPlayer forcedTarget = GobblegumManager.getForcedRoundEnemyTarget(level);
        if (forcedTarget != null && ZombiePerkManager.isProtectedByVultureCloud(forcedTarget)) forcedTarget = null;
        ServerPlayer target = forcedTarget != null ? forcedTarget : findNearestEligiblePlayer(level, zombie);
        LivingEntity previousTarget = zombie.getTarget();
        if (target == null) {
            zombie.setTarget(null);
            zombie.getNavigation().stop();
            clearTracking(zombie.getUUID());
            return;
        }
        // Without a forced target the zombie keeps its previous player target while that player is
        // still targetable and unprotected, so it does not switch to whoever is nearest on every
        // tick.
        if (forcedTarget != null) {
            zombie.setTarget(forcedTarget);
        } else if (!(previousTarget instanceof ServerPlayer previousPlayer)
                || !GobblegumManager.canRoundEnemyTarget(previousPlayer)
                || ZombiePerkManager.isProtectedByVultureCloud(previousPlayer)) {
            zombie.setTarget(target);
        }
        // Re-validates the zombie's current target: it is kept only if it is the forced target or
        // still eligible; otherwise the computed target replaces it.
        target = zombie.getTarget() instanceof ServerPlayer currentTarget
                && (currentTarget == forcedTarget
                || GobblegumManager.canRoundEnemyTarget(currentTarget) && !ZombiePerkManager.isProtectedByVultureCloud(currentTarget))
                ? currentTarget : target;
        zombie.setTarget(target);

        // Runs only when the zombie is blocked sideways on the ground and the target is no more
        // than 0.5 blocks below it. A climb is tried first, then a plain jump if the obstacle is
        // shorter than two blocks, then a detour around a two-block wall. Any success resets both
        // failure counters.
        if (zombie.horizontalCollision && zombie.onGround() && target.getY() >= zombie.getY() - 0.5D) {
            boolean climbing = tryClimbShortCollision(zombie, target);
            if (climbing) {
                CONSECUTIVE_NO_PATH_FAILURES.put(zombie.getUUID(), 0);
                CONSECUTIVE_STUCK_CHECKS.put(zombie.getUUID(), 0);
            } else if (!isTallBlockingColumnAhead(zombie, target)) {
                zombie.getJumpControl().jump();
            } else if (tryLocalDetour(zombie, target)) {
                CONSECUTIVE_NO_PATH_FAILURES.put(zombie.getUUID(), 0);
                CONSECUTIVE_STUCK_CHECKS.put(zombie.getUUID(), 0);
            }
        }

        // Compared in squared form: a configured distance of 64 means relocation above 4096
        // squared blocks. The nearest eligible player, not the current target, decides this, and
        // the relocation is made near that player.
        double maxDistance = ZombiesConfig.INSTANCE.maxZombieDistance.get();
        ServerPlayer nearest = findNearestEligiblePlayer(level, zombie);
        if (nearest != null && zombie.distanceToSqr(nearest) > maxDistance * maxDistance) {
            UUID id = zombie.getUUID();
            clearTracking(id);
            ZombieRoundManager.relocateZombieNearPlayer(level, zombie, nearest, true);
            return;
        }

        UUID id = zombie.getUUID();
        // On 19 of every 20 ticks the counter is only advanced and the method returns here.
        int ticks = TICKS_SINCE_LAST_CHECK.getOrDefault(id, 0) + 1;
        if (ticks < PATH_CHECK_INTERVAL_TICKS) {
            TICKS_SINCE_LAST_CHECK.put(id, ticks);
            return;
        }
        TICKS_SINCE_LAST_CHECK.put(id, 0);

        // put returns the old position, which is null on the first check, so a zombie is never
        // counted as stuck on that check.
        Vec3 previous = LAST_CHECKED_POSITIONS.put(id, zombie.position());
        // The constant 0.0025 is 0.05 squared and 9.0 is 3 squared, so a zombie within 3 blocks of
        // its target is never counted as stuck.
        boolean barelyMoved = previous != null
                && previous.distanceToSqr(zombie.position()) < 0.0025D
                && zombie.distanceToSqr(target) > 9.0D;
        int stuckChecks = barelyMoved ? CONSECUTIVE_STUCK_CHECKS.getOrDefault(id, 0) + 1 : 0;
        CONSECUTIVE_STUCK_CHECKS.put(id, stuckChecks);
        Path path = zombie.getNavigation().createPath(target, 0);
        boolean hasPath = path != null && path.canReach();
        // A reachable path whose summed node-to-node length exceeds the configured limit causes a
        // relocation near the target instead of a long walk.
        if (hasPath && getPathLengthBlocks(path) > ZombiesConfig.INSTANCE.maxEnemyPathLengthBlocks.get()) {
            clearTracking(id);
            ZombieRoundManager.relocateZombieNearPlayer(level, zombie, target);
            return;
        }
        // A partial path with at least two nodes is still followed while the zombie has fewer than
        // two stuck checks. In that case the failure count is neither raised nor reset, because
        // only reachable paths reset it.
        if (path != null && path.getNodeCount() > 1 && stuckChecks < 2) {
            if (hasPath) CONSECUTIVE_NO_PATH_FAILURES.put(id, 0);
            zombie.getNavigation().moveTo(path, 1.0D);
            return;
        }

        // This point is reached with no usable path, or after two stuck checks in a row; a climb
        // and then a detour are tried before a failure is counted.
        if (tryClimbShortCollision(zombie, target)) {
            CONSECUTIVE_NO_PATH_FAILURES.put(id, 0);
            CONSECUTIVE_STUCK_CHECKS.put(id, 0);
            return;
        }

        if (tryLocalDetour(zombie, target)) {
            CONSECUTIVE_NO_PATH_FAILURES.put(id, 0);
            CONSECUTIVE_STUCK_CHECKS.put(id, 0);
            return;
        }

        int failures = CONSECUTIVE_NO_PATH_FAILURES.getOrDefault(id, 0) + 1;
        CONSECUTIVE_NO_PATH_FAILURES.put(id, failures);
        // A relocation clears tracking, so the failure count starts again from zero.
        if (failures >= MAX_CONSECUTIVE_FAILURES) {
            clearTracking(id);
            ZombieRoundManager.relocateZombieNearPlayer(level, zombie, target);
        }
    }

    /**
     * Sums straight-line distances between consecutive node coordinates; for example, nodes
     * (0,64,0) then (3,64,4) add 5. A null path or one with a single node gives 0.
     */
    private static double getPathLengthBlocks(Path path) {
        if (path == null || path.getNodeCount() <= 1) return 0.0D;
        double length = 0.0D;
        for (int i = 1; i < path.getNodeCount(); i++) {
            var first = path.getNode(i - 1);
            var second = path.getNode(i);
            double dx = second.x - first.x;
            double dy = second.y - first.y;
            double dz = second.z - first.z;
            length += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return length;
    }

    /**
     * Probes 0.8 blocks toward the target at the centre and 0.22 blocks to each side. It takes the
     * first probe whose collision top is climbable and whose landing space is clear, jumps, and
     * steers the zombie onto the top.
     */
    private static boolean tryClimbShortCollision(Zombie zombie, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(zombie.position()).multiply(1.0D, 0.0D, 1.0D);
        // A target straight above or below leaves no horizontal direction; a zombie in the air
        // cannot start a climb.
        if (toTarget.lengthSqr() < 0.0001D || !zombie.onGround()) return false;
        toTarget = toTarget.normalize();
        // Rotates the direction 90 degrees in the XZ plane; for a direction of (1,0,0) the side
        // vector is (0,0,1).
        Vec3 side = new Vec3(-toTarget.z, 0.0D, toTarget.x);
        // With the default step height of 0.6 the limit is max(1.25, 0.6) + 0.1 = 1.35, so a full
        // block (climb 1.0) qualifies but a 1.5-high collision shape does not.
        double climbLimit = Math.max(1.25D, zombie.maxUpStep()) + 0.1D;
        for (double lateral : new double[]{0.0D, 0.22D, -0.22D}) {
            Vec3 probe = zombie.position().add(toTarget.scale(0.8D)).add(side.scale(lateral));
            BlockPos blockPos = BlockPos.containing(probe.x, zombie.getY() + 0.05D, probe.z);
            var state = zombie.level().getBlockState(blockPos);
            var shape = state.getCollisionShape(zombie.level(), blockPos);
            if (shape.isEmpty()) continue;
            // shape.max is relative to the block, so the block's Y is added to get a world height.
            double topY = blockPos.getY() + shape.max(Direction.Axis.Y);
            double climb = topY - zombie.getY();
            if (climb <= 0.02D || climb > climbLimit) continue;
            double forward = 1.15D;
            // The zombie's box is shifted 1.15 blocks forward and raised by the climb plus 0.06.
            // If that space collides, this probe is skipped so the zombie is not sent into a
            // ceiling.
            AABB landingBox = zombie.getBoundingBox().move(toTarget.x * forward, climb + 0.06D, toTarget.z * forward);
            if (!zombie.level().noCollision(zombie, landingBox)) {
                continue;
            }
            zombie.getJumpControl().jump();
            zombie.getMoveControl().setWantedPosition(
                zombie.getX() + toTarget.x * 1.45D,
                topY + 0.05D,
                zombie.getZ() + toTarget.z * 1.45D,
                1.0D
            );
            Vec3 velocity = zombie.getDeltaMovement();
            // Math.max keeps any existing upward speed larger than 0.30 and only adds a small
            // forward push of 0.08.
            zombie.setDeltaMovement(velocity.x + toTarget.x * 0.08D, Math.max(velocity.y, 0.30D), velocity.z + toTarget.z * 0.08D);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as a reachable path is found and followed; false means no step or side
     * waypoint could be reached.
     */
    private static boolean tryLocalDetour(Zombie zombie, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(zombie.position()).multiply(1.0, 0.0, 1.0);
        if (toTarget.lengthSqr() < 0.0001D) return false;
        toTarget = toTarget.normalize();
        Vec3 side = new Vec3(-toTarget.z, 0.0, toTarget.x);
        boolean tallWall = isTallBlockingColumnAhead(zombie, target);

        if (!tallWall) {
            // Step targets 1.35 ahead at +0.5, +1 and +1.5 height. Only non-empty paths that can
            // reach the step are accepted here.
            for (double yOffset : new double[]{0.5D, 1.0D, 1.5D}) {
                BlockPos step = BlockPos.containing(zombie.position().add(toTarget.scale(1.35D)).add(0.0D, yOffset, 0.0D));
                Path stepPath = zombie.getNavigation().createPath(step, 0);
                if (stepPath != null && stepPath.getNodeCount() > 0 && stepPath.canReach()) {
                    zombie.getNavigation().moveTo(stepPath, 1.0D);
                    return true;
                }
            }
        }

        // Try multiple local detours around the blocker before falling back to a relocate.
        for (double sideSign : new double[]{1.0D, -1.0D, 1.6D, -1.6D}) {
            // A two-block wall puts waypoints 0.6 ahead, otherwise 1.5 ahead, offset sideways by
            // 2.25 or 3.6 blocks. For direction (1,0,0) and sideSign 1 with no wall, the offset is
            // (1.5, 0, 2.25).
            Vec3 waypoint = zombie.position().add(toTarget.scale(tallWall ? 0.6D : 1.5D)).add(side.scale(2.25D * sideSign));
            BlockPos pos = BlockPos.containing(waypoint);
            var detourPath = zombie.getNavigation().createPath(pos, 0);
            if (detourPath != null && detourPath.canReach()) {
                zombie.getNavigation().moveTo(detourPath, 1.0D);
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the block 0.85 ahead at foot level and the block above it both have collision
     * shapes, that is, a wall at least two blocks high.
     */
    private static boolean isTallBlockingColumnAhead(Zombie zombie, LivingEntity target) {
        Vec3 toTarget = target.position().subtract(zombie.position()).multiply(1.0, 0.0, 1.0);
        if (toTarget.lengthSqr() < 0.0001D) return false;
        Vec3 ahead = zombie.position().add(toTarget.normalize().scale(0.85D));
        BlockPos feet = BlockPos.containing(ahead);
        BlockPos head = feet.above();
        boolean feetBlocked = !zombie.level().getBlockState(feet).getCollisionShape(zombie.level(), feet).isEmpty();
        boolean headBlocked = !zombie.level().getBlockState(head).getCollisionShape(zombie.level(), head).isEmpty();
        return feetBlocked && headBlocked;
    }

    /**
     * Removes every per-zombie entry so the next check starts with zero counters and no stored
     * position.
     */
    public static void clearTracking(UUID zombieId) {
        TICKS_SINCE_LAST_CHECK.remove(zombieId);
        CONSECUTIVE_NO_PATH_FAILURES.remove(zombieId);
        LAST_CHECKED_POSITIONS.remove(zombieId);
        CONSECUTIVE_STUCK_CHECKS.remove(zombieId);
    }

    /**
     * Skips players in other levels, players gobblegum rules exclude and players under the vulture
     * cloud. Ties keep the earlier player in list order, and the result is null when nobody
     * qualifies.
     */
    private static ServerPlayer findNearestEligiblePlayer(ServerLevel level, Zombie zombie) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level || !GobblegumManager.canRoundEnemyTarget(player) || ZombiePerkManager.isProtectedByVultureCloud(player)) continue;
            double d = zombie.distanceToSqr(player);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }
}
