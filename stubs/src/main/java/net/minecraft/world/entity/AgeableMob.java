// Stand-in for Minecraft 1.21.1: AgeableMob, a mob that can be a baby.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft, nothing here ticks age toward 0, and ForcedAge is not saved beside Age.
 */
public abstract class AgeableMob extends PathfinderMob {
    private int age;
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; refreshDimensions(); }
    @Override public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    @Override public EntityDimensions getDimensions(Pose pose) { return super.getDimensions(pose).scale(isBaby() ? 0.5f : 1.0f); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("Age", age); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setAge(tag.getInt("Age")); }
}
