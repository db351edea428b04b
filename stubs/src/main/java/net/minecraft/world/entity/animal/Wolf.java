// Stand-in for Minecraft 1.21.1: Wolf, a tamable animal that fights for its owner or when angry.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    private Holder<WolfVariant> variant;
    private int remainingAngerTime;
    private UUID angerTarget;

    public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3).add(Attributes.MAX_HEALTH, 8.0).add(Attributes.ATTACK_DAMAGE, 4.0);
    }
    @Override protected AttributeSupplier createAttributeSupplier() { return createAttributes().build(); }

    /**
     * Null until set, whereas the game's wolf always has a variant.
     */
    public Holder<WolfVariant> getVariant() { return variant; }
    public void setVariant(Holder<WolfVariant> v) { variant = v; }

    @Override protected void applyTamingSideEffects() {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(isTame() ? 40.0 : 8.0);
        if (isTame()) setHealth(getMaxHealth());
    }

    @Override public int getRemainingPersistentAngerTime() { return remainingAngerTime; }
    @Override public void setRemainingPersistentAngerTime(int t) { remainingAngerTime = t; }
    @Override public UUID getPersistentAngerTarget() { return angerTarget; }
    @Override public void setPersistentAngerTarget(UUID t) { angerTarget = t; }
    /**
     * Picks 400 to 779 ticks, where the game's range reaches 780.
     */
    @Override public void startPersistentAngerTimer() { remainingAngerTime = 400 + random.nextInt(380); }

    @Override protected boolean attacksTarget() { return isAngry() || isTame(); }

    @Override protected void serverAiStep() {
        if (remainingAngerTime > 0) {
            remainingAngerTime--;
            if (getTarget() == null && angerTarget != null) {
                Entity e = level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(angerTarget) : level().getPlayerByUUID(angerTarget);
                if (e instanceof LivingEntity l && l.isAlive()) setTarget(l);
            }
        } else if (angerTarget != null && !isTame()) {
            angerTarget = null;
            setTarget(null);
        }
        super.serverAiStep();
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // Unlike the game's, being hurt does not make a sitting wolf stand up.
        boolean hurt = super.hurt(source, amount);
        if (hurt && !isTame() && source.getEntity() instanceof LivingEntity attacker && !(attacker instanceof Player p && p.isCreative())) {
            setPersistentAngerTarget(attacker.getUUID());
            startPersistentAngerTimer();
            setTarget(attacker);
        }
        return hurt;
    }

    /**
     * Unlike the game's, the variant and collar colour are not saved.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("AngerTime", remainingAngerTime);
        if (angerTarget != null) tag.putUUID("AngryAt", angerTarget);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        remainingAngerTime = tag.getInt("AngerTime");
        angerTarget = tag.hasUUID("AngryAt") ? tag.getUUID("AngryAt") : null;
    }
}
