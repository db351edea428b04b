// Stand-in for Minecraft 1.21.1: TamableAnimal, an animal with an owner that can sit.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Sitting is enforced in serverAiStep here, which stops navigation and skips all other AI while
 * the animal is ordered to sit, unlike Minecraft, where a sit goal does this.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private UUID ownerUUID;
    private boolean tame, orderedToSit, inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applyTameSideEffects) { this.tame = tame; if (applyTameSideEffects) applyTamingSideEffects(); }
    protected void applyTamingSideEffects() { }
    public void tame(Player player) { setTame(true, true); setOwnerUUID(player.getUUID()); }
    @Override public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID id) { ownerUUID = id; }
    @Override public LivingEntity getOwner() {
        if (ownerUUID == null) return null;
        Player p = level().getPlayerByUUID(ownerUUID);
        return p;
    }
    public boolean isOwnedBy(LivingEntity e) { return e.getUUID().equals(ownerUUID); }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean v) { orderedToSit = v; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean v) { inSittingPose = v; }
    @Override public boolean isAlliedTo(Entity other) {
        if (isTame() && (other == getOwner() || other instanceof TamableAnimal t && ownerUUID != null && ownerUUID.equals(t.ownerUUID))) return true;
        return super.isAlliedTo(other);
    }
    @Override protected void serverAiStep() {
        if (orderedToSit) { getNavigation().stop(); setInSittingPose(true); return; }
        setInSittingPose(false);
        super.serverAiStep();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        tag.putBoolean("Sitting", orderedToSit);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without an owner leaves tame as it was here, while Minecraft clears it.
        if (tag.hasUUID("Owner")) { ownerUUID = tag.getUUID("Owner"); tame = true; }
        orderedToSit = tag.getBoolean("Sitting");
    }
}
