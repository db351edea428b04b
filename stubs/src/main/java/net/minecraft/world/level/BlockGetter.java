// Stand-in for Minecraft 1.21.1: read access to blocks, with a shape-aware ray cast (clip).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

public interface BlockGetter {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    /**
     * These are fixed overworld values here, while in the game the height range comes from the
     * level's dimension type.
     */
    default int getHeight() { return 384; }

    default int getMinBuildHeight() { return -64; }

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    default int getMaxLightLevel() { return 15; }

    /**
     * Only block shapes are tested and the context's fluid mode is ignored, whereas the game also
     * clips fluid shapes and keeps the nearer hit. This walk also stops after 4096 cells, which
     * the game does not.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-14) {
            return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to));
        }
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!isOutsideBuildHeight(pos)) {
                BlockState state = getBlockState(pos);
                BlockHitResult hit = clipShape(context.getBlockShape(state, this, pos), pos, from, to);
                if (hit != null) return hit;
            }
            if (tMaxX > 1.0 && tMaxY > 1.0 && tMaxZ > 1.0) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
    }

    /** Host helper: the first hit of the segment on a shape placed at pos, or null. */
    @Nullable
    static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        if (shape.isEmpty()) return null;
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB local : shape.toAabbs()) {
            double minX = local.minX + pos.getX(), minY = local.minY + pos.getY(), minZ = local.minZ + pos.getZ();
            double maxX = local.maxX + pos.getX(), maxY = local.maxY + pos.getY(), maxZ = local.maxZ + pos.getZ();
            if (from.x > minX && from.x < maxX && from.y > minY && from.y < maxY && from.z > minZ && from.z < maxZ) {
                return new BlockHitResult(from, Direction.getNearest(dx, dy, dz).getOpposite(), pos, true);
            }
            double tEnter = 0.0, tExit = 1.0;
            Direction face = null;
            double[][] axes = {{from.x, dx, minX, maxX}, {from.y, dy, minY, maxY}, {from.z, dz, minZ, maxZ}};
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                double o = axes[a][0], d = axes[a][1], lo = axes[a][2], hi = axes[a][3];
                if (Math.abs(d) < 1.0E-12) {
                    if (o < lo || o > hi) missed = true;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                Direction entry = switch (a) {
                    case 0 -> d > 0 ? Direction.WEST : Direction.EAST;
                    case 1 -> d > 0 ? Direction.DOWN : Direction.UP;
                    default -> d > 0 ? Direction.NORTH : Direction.SOUTH;
                };
                double near = Math.min(t1, t2), far = Math.max(t1, t2);
                if (near > tEnter) {
                    tEnter = near;
                    face = entry;
                }
                tExit = Math.min(tExit, far);
                if (tEnter > tExit) missed = true;
            }
            if (!missed && face != null && tEnter < best) {
                best = tEnter;
                bestFace = face;
            }
        }
        if (bestFace == null) return null;
        return new BlockHitResult(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best), bestFace, pos, false);
    }
}
