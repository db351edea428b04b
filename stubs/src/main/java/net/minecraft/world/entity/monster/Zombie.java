// Stand-in for Minecraft 1.21.1: Zombie, the basic undead monster.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    private boolean baby, canBreakDoors;

    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
    public Zombie(Level level) { this(EntityType.ZOMBIE, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.FOLLOW_RANGE, 35.0).add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.ATTACK_DAMAGE, 3.0).add(Attributes.ARMOR, 2.0).add(Attributes.SPAWN_REINFORCEMENTS_CHANCE);
    }
    @Override protected AttributeSupplier createAttributeSupplier() { return createAttributes().build(); }

    @Override public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; xpReward = baby ? 12 : 5; refreshDimensions(); }
    public boolean canBreakDoors() { return canBreakDoors; }
    public void setCanBreakDoors(boolean v) { canBreakDoors = v; }
    /**
     * Always false; the game tracks time under water to turn a zombie into a drowned.
     */
    public boolean isUnderWaterConverting() { return false; }
    public boolean isSunSensitive() { return true; }
    /** A sun-sensitive zombie under open sky in daylight catches fire. */
    @Override public void aiStep() {
        // A worn helmet gives no shelter here; the game damages the helmet instead of setting the
        // zombie alight.
        if (isAlive() && isSunSensitive() && isSunBurnTick()) igniteForSeconds(8.0F);
        super.aiStep();
    }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(baby ? 0.5f : 1.0f); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("IsBaby", baby); tag.putBoolean("CanBreakDoors", canBreakDoors); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setBaby(tag.getBoolean("IsBaby")); canBreakDoors = tag.getBoolean("CanBreakDoors"); }
}
