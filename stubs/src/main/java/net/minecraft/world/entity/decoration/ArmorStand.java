// Stand-in for Minecraft 1.21.1: ArmorStand, a living stand that wears equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean small, showArms, noBasePlate, marker;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.ARMOR_STAND, level); setPos(x, y, z); }

    public boolean isSmall() { return small; }
    public void setSmall(boolean v) { small = v; refreshDimensions(); }
    public boolean isShowArms() { return showArms; }
    public void setShowArms(boolean v) { showArms = v; }
    public boolean isNoBasePlate() { return noBasePlate; }
    public void setNoBasePlate(boolean v) { noBasePlate = v; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean v) { marker = v; refreshDimensions(); }
    @Override public boolean isBaby() { return small; }
    @Override public boolean isPickable() { return super.isPickable() && !marker; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isAttackable() { return !marker; }
    @Override public EntityDimensions getDimensions(Pose pose) {
        if (marker) return EntityDimensions.fixed(0f, 0f);
        return super.getDimensions(pose).scale(small ? 0.5f : 1.0f);
    }
    @Override public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || marker || isInvulnerableTo(source)) return false;
        // Any hit removes it at once with no drops, whereas the game's needs two quick punches and
        // then drops the stand and its equipment.
        kill();
        return true;
    }
    @Override public void kill() { remove(RemovalReason.KILLED); }
    @Override protected void entityTick() { if (!marker) applyPhysics(); }

    /**
     * Pose and disabled slots are not saved, unlike the game's.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Invisible", isInvisible());
        tag.putBoolean("Small", small);
        tag.putBoolean("ShowArms", showArms);
        tag.putBoolean("NoBasePlate", noBasePlate);
        if (marker) tag.putBoolean("Marker", true);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setInvisible(tag.getBoolean("Invisible"));
        small = tag.getBoolean("Small");
        showArms = tag.getBoolean("ShowArms");
        noBasePlate = tag.getBoolean("NoBasePlate");
        marker = tag.getBoolean("Marker");
        refreshDimensions();
    }
}
