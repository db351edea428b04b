// Stand-in for Minecraft 1.21.1: Painting, a hanging picture.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }
    /**
     * Fixed; real paintings size by their variant.
     */
    @Override protected double faceWidth() { return 1.0; }
    @Override protected double faceHeight() { return 1.0; }
}
