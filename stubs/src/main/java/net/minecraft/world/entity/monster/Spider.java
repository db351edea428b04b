// Stand-in for Minecraft 1.21.1: Spider, a fast climbing monster.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 16.0).add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.ATTACK_DAMAGE, 2.0);
    }
    @Override protected AttributeSupplier createAttributeSupplier() { return createAttributes().build(); }
    /**
     * Always false; the game sets it while the spider presses against a wall.
     */
    public boolean isClimbing() { return false; }
}
