// Stand-in for Minecraft 1.21.1: Mob, a living entity with a target, navigation and simple AI.
package net.minecraft.world.entity;

import java.util.EnumMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Goals added to goalSelector and targetSelector never run in this stub, unlike Minecraft, whose
 * serverAiStep ticks both; chasing and targeting here come only from the attacksTarget and
 * seeksPlayers hooks.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private LivingEntity target;
    private boolean noAi, persistenceRequired, canPickUpLoot, aggressive, leftHanded;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private int attackCooldown, pathedAt = -20;
    private Vec3 pathedTo;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        registerGoals();
    }

    protected void registerGoals() { }
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }
    @Override protected AttributeSupplier createAttributeSupplier() { return createMobAttributes().build(); }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean v) { noAi = v; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distSqr) { return true; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean v) { canPickUpLoot = v; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean v) { aggressive = v; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean v) { leftHanded = v; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }
    public void setZza(float v) { zza = v; }
    public void setXxa(float v) { xxa = v; }
    public void setYya(float v) { yya = v; }
    /**
     * A squared reach built from box widths, where Minecraft instead checks whether the mob's
     * attack box meets the target's hit box.
     */
    public double getMeleeAttackRangeSqr(LivingEntity t) {
        double reach = getBbWidth() * 2.0 + t.getBbWidth();
        return Math.max(reach * reach, 2.0);
    }
    public boolean isWithinMeleeAttackRange(LivingEntity t) { return distanceToSqr(t) <= getMeleeAttackRangeSqr(t); }
    public boolean isLeashed() { return false; }
    public void playAmbientSound() { }

    /** Finishes a fresh spawn (the stand-in gives no random equipment or babies). */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) {
        // Always right-handed here, where Minecraft makes about one spawned mob in twenty
        // left-handed.
        setLeftHanded(false);
        return data;
    }

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hit = target.hurt(source, damage);
        if (hit) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (kb > 0 && target instanceof LivingEntity l) {
                // Minecraft also cuts the attacker's own horizontal motion to 60% after such a
                // hit; this stub does not.
                double yaw = Math.toRadians(getYRot());
                l.knockback(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(target);
        }
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return hit;
    }

    /** Whether this mob, on its own, chases and hits its target (hostile mobs, angry animals). */
    protected boolean attacksTarget() { return false; }
    /** Whether this mob, on its own, picks the nearest player as a target. */
    protected boolean seeksPlayers() { return false; }

    @Override
    public void aiStep() {
        if (noAi) return;
        if (!level().isClientSide()) serverAiStep();
        super.aiStep();
    }

    protected boolean isSunBurnTick() {
        // Burns on any daytime tick under open sky here, while Minecraft also needs bright enough
        // light, a random roll and no water or rain.
        return level().isDay() && !level().isClientSide() && level().canSeeSky(net.minecraft.core.BlockPos.containing(getX(), getEyeY(), getZ()));
    }

    protected void serverAiStep() {
        if (target != null && (!target.isAlive() || target.isRemoved() || target.level() != level()
                || target instanceof Player p && (p.isSpectator() || p.isCreative()))) {
            target = null;
        }
        if (target == null && seeksPlayers() && tickCount % 10 == 0) {
            double range = getAttributeValue(Attributes.FOLLOW_RANGE);
            Player best = null;
            double bestD = range * range;
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(range, 4.0, range), pl -> true)) {
                if (p.isSpectator() || p.isCreative() || !p.isAlive()) continue;
                double d = distanceToSqr(p);
                if (d < bestD) { bestD = d; best = p; }
            }
            if (best != null) setTarget(best);
        }
        if (attackCooldown > 0) attackCooldown--;
        if (target != null && attacksTarget()) {
            lookControl.setLookAt(target, 30f, 30f);
            // A new path when the last is done (20 ticks after the last new path, as the melee goal starts again),
            // or when the target stands a block from where it stood at the last one.
            if (navigation.isDone() && tickCount - pathedAt >= 20
                    || tickCount % 10 == 0 && (pathedTo == null || target.position().distanceToSqr(pathedTo) >= 1.0)) {
                navigation.moveTo(target, 1.0);
                pathedTo = target.position();
                pathedAt = tickCount;
            }
            if (attackCooldown <= 0 && isWithinMeleeAttackRange(target)) {
                attackCooldown = 20;
                doHurtTarget(target);
            }
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    @Override
    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            // This stub skips Minecraft's vanishing-curse check and the wear it puts on items
            // dropped by chance.
            if (!stack.isEmpty() && (chance > 1.0f || recentlyHit && random.nextFloat() < chance)) {
                spawnAtLocation(stack.copy());
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }
    @Override protected int getBaseExperienceReward() { return xpReward; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only these flags are saved here; Minecraft also saves equipment, drop chances and the
        // leash.
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
    }
}
