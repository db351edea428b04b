// Stand-in for Minecraft 1.21.1: PathfinderMob, a mob that walks by navigation.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
    public float getWalkTargetValue(BlockPos pos) { return 0.0f; }
    public boolean isPathFinding() { return !getNavigation().isDone(); }
}
