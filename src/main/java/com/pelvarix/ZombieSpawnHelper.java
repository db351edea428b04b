/*
 * Creates zombies tagged "round_zombie" with loot pickup and equipment drops turned off, and finds
 * a standing spot for a friendly mob near its owner. The search builds candidate horizontal
 * points: one straight ahead, then four rings of 16 points around the owner, then the owner's own
 * position. For each point it looks for a supporting surface within a step-up and drop band around
 * the owner's height, moves the mob there, and tests the mob's bounding box for collisions and for
 * stair or slab shapes. The first candidate that passes is returned, and the mob itself is moved
 * to each spot it tests.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Helper class to spawn round zombies and to find safe spawn positions for friendly mobs.
 */
public class ZombieSpawnHelper {
    /**
     * A surface counts if it is at most this far above the owner's feet. At Y 64.0 this allows up
     * to 65.05, so a full block one step up still qualifies.
     */
    private static final double FRIENDLY_SPAWN_MAX_STEP_UP = 1.05;
    /**
     * A surface counts if it is at most this far below the owner's feet. At Y 64.0 the lowest
     * allowed surface is 61.5.
     */
    private static final double FRIENDLY_SPAWN_MAX_DROP = 2.5;
    /**
     * Height above the mob's feet that is scanned for stair or slab shapes.
     */
    private static final double FRIENDLY_STAIR_SLAB_CLEARANCE = 2.0;

    /**
     * Spawn a Zombie Round Zombie at the given position
     */
    public static net.minecraft.world.entity.monster.Zombie spawnRoundZombie(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos) {
        
        net.minecraft.world.entity.monster.Zombie zombie = 
            new net.minecraft.world.entity.monster.Zombie(
                net.minecraft.world.entity.EntityType.ZOMBIE, level);
        
        // Adding 0.5 centres the zombie on the block horizontally.
        zombie.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        // Runs standard spawn setup for the local difficulty first, so the tag and drop settings
        // below override anything it set.
        zombie.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), 
                            net.minecraft.world.entity.MobSpawnType.SPAWNER, null);
        
        // Tag as round zombie
        zombie.addTag("round_zombie");
        
        // Prevent item pickup and drops
        zombie.setCanPickUpLoot(false);
        // All six equipment slots get a drop chance of zero, so nothing they hold can drop on
        // death.
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, 0.0f);
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0f);
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.OFFHAND, 0.0f);
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.CHEST, 0.0f);
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.LEGS, 0.0f);
        zombie.setDropChance(net.minecraft.world.entity.EquipmentSlot.FEET, 0.0f);
        
        // The zombie is added to the world only after it is fully configured.
        level.addFreshEntity(zombie);
        return zombie;
    }

    /**
     * Spawn multiple zombies from spawn points
     */
    public static List<net.minecraft.world.entity.monster.Zombie> spawnRoundZombies(
            net.minecraft.server.level.ServerLevel level,
            List<net.minecraft.core.BlockPos> spawnPoints,
            int count) {
        
        List<net.minecraft.world.entity.monster.Zombie> spawned = new ArrayList<>();
        // This guard is needed because nextInt(0) would throw.
        if (spawnPoints.isEmpty()) {
            return spawned;
        }

        // Points are drawn uniformly with replacement, so one point can receive several zombies. A
        // count of zero or less returns an empty list.
        for (int i = 0; i < count; i++) {
            net.minecraft.core.BlockPos pos = spawnPoints.get(
                    level.getRandom().nextInt(spawnPoints.size())
            );
            spawned.add(spawnRoundZombie(level, pos));
        }
        
        return spawned;
    }

    /**
     * Finds a safe spawn position near a player for friendly mobs, preferring the spot in front
     * of them. Rejects spots where the mob would collide with blocks or have stair/slab shapes
     * inside its body space.
     */
    public static Vec3 findSafeFriendlyMobSpawn(ServerLevel level, LivingEntity owner, Mob mob,
            double preferredForwardDistance) {
        if (level == null || owner == null || mob == null) {
            return null;
        }

        Vec3 look = owner.getLookAngle();
        double horizontalLength = Math.sqrt(look.x * look.x + look.z * look.z);
        double forwardX;
        double forwardZ;
        // A look straight up or down has almost no horizontal part, so the code falls back to yaw.
        if (horizontalLength > 0.00001D) {
            forwardX = look.x / horizontalLength;
            forwardZ = look.z / horizontalLength;
        } else {
            double yawRadians = Math.toRadians(owner.getYRot());
            // With yaw 0 this gives forward (0, 1), meaning +Z. With yaw 90 it gives (-1, 0).
            forwardX = -Math.sin(yawRadians);
            forwardZ = Math.cos(yawRadians);
        }

        List<Vec3> candidates = new ArrayList<>();
        candidates.add(new Vec3(
                owner.getX() + forwardX * preferredForwardDistance,
                owner.getY(),
                owner.getZ() + forwardZ * preferredForwardDistance));

        // Offsets each ring so that sample 0 lies straight ahead. Forward (0, 1) gives PI/2.
        double baseAngle = Math.atan2(forwardZ, forwardX);
        double[] radii = new double[] { 1.5D, 2.0D, 2.5D, 3.0D };
        int samplesPerRing = 16;
        for (double radius : radii) {
            for (int i = 0; i < samplesPerRing; i++) {
                // Sixteen samples are spaced 22.5 degrees apart. Inner rings are tried before
                // outer ones.
                double angle = baseAngle + (Math.PI * 2.0D * i) / samplesPerRing;
                candidates.add(new Vec3(
                        owner.getX() + Math.cos(angle) * radius,
                        owner.getY(),
                        owner.getZ() + Math.sin(angle) * radius));
            }
        }

        // Standing on the owner's own position is the last resort.
        candidates.add(owner.position());

        for (Vec3 horizontalCandidate : candidates) {
            // NaN means no surface within the allowed height band.
            double groundY = findFriendlySpawnSurfaceY(level, horizontalCandidate.x, horizontalCandidate.z, owner.getY());
            if (Double.isNaN(groundY)) {
                continue;
            }

            // moveTo also repositions the bounding box that the next line reads.
            mob.moveTo(horizontalCandidate.x, groundY, horizontalCandidate.z, owner.getYRot(), 0.0F);
            AABB bodyBox = mob.getBoundingBox();
            if (!level.noCollision(mob, bodyBox) || hasStairOrSlabOverhead(level, bodyBox)) {
                continue;
            }

            return new Vec3(horizontalCandidate.x, groundY, horizontalCandidate.z);
        }

        return null;
    }

    private static double findFriendlySpawnSurfaceY(ServerLevel level, double x, double z, double referenceY) {
        // Topmost block that could support the mob, clamped to the build limit. For referenceY
        // 64.0 this is floor(65.05) = 65.
        int maximumSupportY = Math.min(level.getMaxBuildHeight() - 1, Mth.floor(referenceY + FRIENDLY_SPAWN_MAX_STEP_UP));
        // For referenceY 64.0 this is floor(61.5) - 1 = 60. The extra block lets shapes taller
        // than one block, such as fences, still reach into the band.
        int minimumSupportY = Math.max(level.getMinBuildHeight(), Mth.floor(referenceY - FRIENDLY_SPAWN_MAX_DROP) - 1);

        double bestSurface = Double.NaN;
        for (int y = maximumSupportY; y >= minimumSupportY; y--) {
            // containing floors each coordinate to find the block holding the point.
            BlockPos supportPos = BlockPos.containing(x, y, z);
            BlockState state = level.getBlockState(supportPos);
            VoxelShape shape = state.getCollisionShape(level, supportPos);
            if (shape.isEmpty()) {
                continue;
            }

            // These are the point's offsets inside the block, in the range 0 to 1.
            double localX = x - supportPos.getX();
            double localZ = z - supportPos.getZ();

            for (AABB box : shape.toAabbs()) {
                // A tolerance of 0.0001 lets a point lying exactly on a box edge still count as
                // supported.
                if (localX < box.minX - 0.0001D || localX > box.maxX + 0.0001D
                        || localZ < box.minZ - 0.0001D || localZ > box.maxZ + 0.0001D) {
                    continue;
                }

                // A bottom slab at Y 63 with box maxY 0.5 gives a surface at 63.5.
                double surfaceY = supportPos.getY() + box.maxY;
                if (surfaceY > referenceY + FRIENDLY_SPAWN_MAX_STEP_UP
                        || surfaceY < referenceY - FRIENDLY_SPAWN_MAX_DROP) {
                    continue;
                }

                // The highest qualifying surface wins, since one shape can contain several boxes.
                if (Double.isNaN(bestSurface) || surfaceY > bestSurface) {
                    bestSurface = surfaceY;
                }
            }
        }

        return bestSurface;
    }

    private static boolean hasStairOrSlabOverhead(ServerLevel level, AABB bodyBox) {
        // For a body with minY 64.0 this is 66.0.
        double clearanceTop = bodyBox.minY + FRIENDLY_STAIR_SLAB_CLEARANCE;
        double horizontalPadding = 0.05D;
        double minX = bodyBox.minX - horizontalPadding;
        double maxX = bodyBox.maxX + horizontalPadding;
        double minZ = bodyBox.minZ - horizontalPadding;
        double maxZ = bodyBox.maxZ + horizontalPadding;

        int blockMinX = Mth.floor(minX);
        // The epsilon keeps a box edge that lies exactly on a block boundary from pulling in the
        // next block. For example, maxX 11.0 scans only up to block 10.
        int blockMaxX = Mth.floor(maxX - 0.00001D);
        int blockMinY = Mth.floor(bodyBox.minY);
        int blockMaxY = Mth.floor(clearanceTop - 0.00001D);
        int blockMinZ = Mth.floor(minZ);
        int blockMaxZ = Mth.floor(maxZ - 0.00001D);

        for (int x = blockMinX; x <= blockMaxX; x++) {
            for (int y = blockMinY; y <= blockMaxY; y++) {
                for (int z = blockMinZ; z <= blockMaxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!isStairOrSlab(state)) {
                        continue;
                    }

                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape.isEmpty()) {
                        continue;
                    }

                    for (AABB localBox : shape.toAabbs()) {
                        AABB worldBox = localBox.move(pos.getX(), pos.getY(), pos.getZ());
                        // Shapes ending within 0.05 of the feet are skipped so that a slab or
                        // stair being stood on is not counted. Shapes starting at or above the
                        // clearance top are also skipped.
                        if (worldBox.maxY <= bodyBox.minY + 0.05D || worldBox.minY >= clearanceTop) {
                            continue;
                        }

                        // This is a strict overlap test against the padded horizontal footprint,
                        // so shapes that only touch it do not count.
                        if (worldBox.maxX > minX && worldBox.minX < maxX
                                && worldBox.maxZ > minZ && worldBox.minZ < maxZ) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * A block matches either through its tags or through its block class.
     */
    private static boolean isStairOrSlab(BlockState state) {
        return state.is(BlockTags.STAIRS)
                || state.is(BlockTags.SLABS)
                || state.getBlock() instanceof StairBlock
                || state.getBlock() instanceof SlabBlock;
    }
}
