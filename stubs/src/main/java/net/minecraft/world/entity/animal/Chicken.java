// Stand-in for Minecraft 1.21.1: Chicken, a small passive animal (also a jockey mount).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    public boolean isChickenJockey;
    public Chicken(EntityType<? extends Chicken> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25); }
    @Override protected AttributeSupplier createAttributeSupplier() { return createAttributes().build(); }
    public boolean isChickenJockey() { return isChickenJockey; }
    public void setChickenJockey(boolean v) { isChickenJockey = v; }
}
