// Stand-in for Minecraft 1.21.1: Animal, a breedable ageable creature.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }
    /**
     * Returns false, where the game's Animal declares it abstract.
     */
    public boolean isFood(ItemStack stack) { return false; }
    @Override protected int getBaseExperienceReward() { return 1 + random.nextInt(3); }
}
