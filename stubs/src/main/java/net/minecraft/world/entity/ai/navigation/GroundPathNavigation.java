// Stand-in for Minecraft 1.21.1: GroundPathNavigation, navigation for walking mobs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) { super(mob, level); }
    public void setCanOpenDoors(boolean v) { }
    public void setCanPassDoors(boolean v) { }
}
