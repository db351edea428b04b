// Stand-in for Minecraft 1.21.1: the shape context of an entity (or nobody).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

public class EntityCollisionContext implements CollisionContext {
    protected static final CollisionContext EMPTY = new EntityCollisionContext(null);
    @Nullable private final Entity entity;

    public EntityCollisionContext(@Nullable Entity entity) { this.entity = entity; }

    @Nullable public Entity getEntity() { return entity; }

    /**
     * Reads the entity's sneak state at each call; the game's context records
     * entity.isDescending() once, when built.
     */
    @Override public boolean isDescending() { return entity != null && entity.isShiftKeyDown(); }

    @Override public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return entity == null ? defaultValue : entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5F;
    }

    @Override public boolean isHoldingItem(Item item) {
        return entity instanceof LivingEntity living && living.getMainHandItem().is(item);
    }
}
