// Stand-in for Minecraft 1.21.1: GroundPathNavigation, navigation for walking mobs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    public void setCanOpenDoors(boolean v) { }
    public void setCanPassDoors(boolean v) { }

    /** A target in the air is moved down onto what is below it, one inside a solid block up to the first block above that is not. */
    @Override
    public Path createPath(BlockPos pos, int accuracy) {
        if (level.getBlockState(pos).isAir()) {
            BlockPos below = pos.below();
            while (below.getY() > level.getMinBuildHeight() && level.getBlockState(below).isAir()) below = below.below();
            if (below.getY() > level.getMinBuildHeight()) return super.createPath(below.above(), accuracy);
            while (below.getY() < level.getMaxBuildHeight() && level.getBlockState(below).isAir()) below = below.above();
            pos = below;
        }
        while (pos.getY() < level.getMaxBuildHeight() && level.getBlockState(pos).isSolid()) pos = pos.above();
        return super.createPath(pos, accuracy);
    }
}
