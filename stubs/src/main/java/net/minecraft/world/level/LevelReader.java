// Stand-in for Minecraft 1.21.1: read access to a level (blocks, collisions, chunks).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/**
 * Only the build-height range is tested, and hasChunk below always answers true, whereas Minecraft
 * checks whether the chunk holding the column is loaded.
 */
public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    default boolean hasChunkAt(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    default boolean hasChunk(int chunkX, int chunkZ) { return true; }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean canSeeSkyFromBelowWater(BlockPos pos) { return canSeeSky(pos); }

    default boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.isAir() && !state.propagatesSkylightDown(this, pos)) return false;
        }
        return true;
    }

    /** Block collision shapes (moved to their positions) that touch the box. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        int x0 = Mth.floor(box.minX) - 1, x1 = Mth.floor(box.maxX) + 1;
        int y0 = Mth.floor(box.minY) - 1, y1 = Mth.floor(box.maxY) + 1;
        int z0 = Mth.floor(box.minZ) - 1, z1 = Mth.floor(box.maxZ) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos, ctx);
                    if (shape.isEmpty()) continue;
                    for (AABB part : shape.toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            out.add(shape.move(x, y, z));
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }

    /**
     * Counts block shapes only; Minecraft also fails on colliding entities and the world border.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    default boolean noBlockCollision(@Nullable Entity entity, AABB box) { return noCollision(entity, box); }

    /**
     * Always false here, unlike Minecraft, which scans the fluid states inside the box.
     */
    default boolean containsAnyLiquid(AABB box) { return false; }
}
