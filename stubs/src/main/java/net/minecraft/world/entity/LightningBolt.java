// Stand-in for Minecraft 1.21.1: LightningBolt, a short-lived strike entity.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); noPhysics = true; }
    public void setVisualOnly(boolean v) { visualOnly = v; }
    public boolean isVisualOnly() { return visualOnly; }
    /**
     * Unlike the game, it burns and hurts nothing.
     */
    @Override protected void entityTick() { if (tickCount >= 2) discard(); }
}
