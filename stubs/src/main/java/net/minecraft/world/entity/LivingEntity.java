// Stand-in for Minecraft 1.21.1: LivingEntity, an entity with health, attributes, effects and equipment.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    public int hurtTime, hurtDuration = 10, deathTime;
    public float lastHurt;
    protected boolean dead;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private DamageSource lastDamageSource;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private float speed;
    private Collection<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(createAttributeSupplier());
        this.health = getMaxHealth();
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    /** The type's default attribute values (the real game looks them up in DefaultAttributes). */
    protected AttributeSupplier createAttributeSupplier() { return createLivingAttributes().build(); }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE).add(Attributes.GRAVITY).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH);
    }

    // ---- attributes and health
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Mth.clamp(h, 0.0f, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * Unlike NeoForge, no LivingHealEvent is posted, so listeners can neither change nor cancel
     * healing.
     */
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0f; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0f; }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float amount) { absorptionAmount = Mth.clamp(amount, 0.0f, getMaxAbsorption()); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }
    /** Host: the ARMOR attribute plus the worn armor's defense, which the stand-in adds as no attribute modifier. */
    public int getArmorValue() {
        int worn = 0;
        for (ItemStack stack : getArmorSlots()) if (stack.getItem() instanceof ArmorItem armor) worn += armor.getDefense();
        return Mth.floor(getAttributeValue(Attributes.ARMOR)) + worn;
    }
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isPushable() { return isAlive() && !isSpectator(); }
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float v) { yHeadRot = v; }
    @Override public void setYBodyRot(float v) { yBodyRot = v; }
    public boolean isBaby() { return false; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive() && !isSpectator(); }
    /**
     * The game also refuses player targets on Peaceful difficulty; this stub checks only
     * canBeSeenAsEnemy.
     */
    public boolean canAttack(LivingEntity target) { return target.canBeSeenAsEnemy(); }
    /**
     * This only compares levels, whereas the game also traces a ray from eye to eye, so walls
     * never block sight here.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    /**
     * These four are fixed to false here, unlike the game, which checks the sleeping position, the
     * fall-flying flag, shield use and climbable blocks.
     */
    public boolean isSleeping() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean isBlocking() { return false; }
    public boolean onClimbable() { return false; }

    // ---- effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return getEffect(effect) != null; }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        MobEffectInstance i = activeEffects.get(effect);
        if (i != null) return i;
        // The map lookup matches the game; the scan by effect value after it is extra in this
        // stub.
        for (MobEffectInstance e : activeEffects.values()) if (e.getEffect().value() == effect.value()) return e;
        return null;
    }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    /**
     * No MobEffectEvent (Added, Remove or Expired) is posted by any effect method here, unlike
     * NeoForge.
     */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = getEffect(instance.getEffect());
        if (old == null) {
            activeEffects.put(instance.getEffect(), instance);
            onEffectAdded(instance);
            return true;
        }
        if (old.update(instance)) { onEffectUpdated(old); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = removeEffectNoUpdate(instance.getEffect());
        if (old != null) onEffectRemoved(old);
        activeEffects.put(instance.getEffect(), instance);
        onEffectAdded(instance);
    }
    /**
     * Accepts every effect; NeoForge would post MobEffectEvent.Applicable here so that listeners
     * could refuse it.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        MobEffectInstance i = getEffect(effect);
        if (i != null) activeEffects.values().remove(i);
        return i;
    }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance i = removeEffectNoUpdate(effect);
        if (i == null) return false;
        onEffectRemoved(i);
        return true;
    }
    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        List<MobEffectInstance> all = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        for (MobEffectInstance i : all) onEffectRemoved(i);
        return true;
    }
    protected void onEffectAdded(MobEffectInstance i) {
        i.getEffect().value().addAttributeModifiers(attributes, i.getAmplifier());
        i.onEffectStarted(this);
        updateEffectFlags();
    }
    protected void onEffectUpdated(MobEffectInstance i) {
        i.getEffect().value().removeAttributeModifiers(attributes);
        i.getEffect().value().addAttributeModifiers(attributes, i.getAmplifier());
        updateEffectFlags();
    }
    protected void onEffectRemoved(MobEffectInstance i) {
        i.getEffect().value().removeAttributeModifiers(attributes);
        if (i.getEffect().value() == MobEffects.ABSORPTION.value()) setAbsorptionAmount(getAbsorptionAmount());
        updateEffectFlags();
    }
    private void updateEffectFlags() {
        setInvisible(hasEffect(MobEffects.INVISIBILITY));
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
    }
    protected void tickEffects() {
        if (activeEffects.isEmpty()) return;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            if (!activeEffects.containsValue(i)) continue;
            if (!i.tick(this, () -> { })) {
                activeEffects.values().remove(i);
                onEffectRemoved(i);
            }
        }
    }

    // ---- equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) out.add(getItemBySlot(s));
        return out;
    }
    public Iterable<ItemStack> getHandSlots() { return List.of(getMainHandItem(), getOffhandItem()); }
    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) out.add(getItemBySlot(s));
        return out;
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.getItem() instanceof net.minecraft.world.item.Equipable eq) return eq.getEquipmentSlot();
        return EquipmentSlot.MAINHAND;
    }

    // ---- using items and swinging
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * Unlike the game, this sends no swing packet and ignores updateSelf; the swing always lasts 6
     * ticks (see baseTick), with no Haste or Mining Fatigue adjustment.
     */
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingTime = 0; swingingArm = hand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        // NeoForge: Start may change the duration or cancel the use.
        LivingEntityUseItemEvent.Start start = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() < 0) return;
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedItemHand = hand;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedItemHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedItemHand) != useItem) { stopUsingItem(); return; }
        // NeoForge: each use tick may change the ticks left (a negative result ends the use).
        LivingEntityUseItemEvent.Tick tick = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        useItemRemaining = tick.isCanceled() ? -1 : tick.getDuration();
        if (useItemRemaining < 0) { stopUsingItem(); return; }
        if (--useItemRemaining <= 0) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            if (result != useItem) setItemInHand(usedItemHand, result);
            stopUsingItem();
        }
    }

    // ---- combat memory
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    /**
     * The game forgets the last attacker after 100 ticks, or at once if it dies; this stub keeps
     * it until it is replaced.
     */
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    /**
     * This stores a tick timestamp where the game keeps a 100-tick countdown; the recently-hit
     * checks in dropAllDeathLoot and dropExperience compare against it, and lastHurtByPlayer
     * itself is never cleared.
     */
    public void setLastHurtByPlayer(Player p) { lastHurtByPlayer = p; lastHurtByPlayerTime = tickCount; }
    public Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) { if (e instanceof LivingEntity l) { lastHurtMob = l; lastHurtMobTimestamp = tickCount; } }
    public LivingEntity getLastAttacker() { return getLastHurtByMob(); }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    // ---- damage
    private static net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> tag(String path) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace(path));
    }
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike the game, there is no shield blocking, no Totem of Undying check, no hurt sound
        // or combat tracker entry, and no client-side early return.
        if (isInvulnerableTo(source) || isRemoved() || dead || getHealth() <= 0.0f) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, container);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled()) return false;
        amount = container.getNewDamage();
        if (amount < 0) amount = 0;
        boolean fullHit = true;
        if (invulnerableTime > 10 && !source.is(tag("bypasses_cooldown"))) {
            if (amount <= lastHurt) return false;
            container.setNewDamage(amount - lastHurt);
            actuallyHurt(source, container);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            container.setNewDamage(amount);
            actuallyHurt(source, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        lastDamageSource = source;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && attacker != this) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            if (attacker instanceof Player p) setLastHurtByPlayer(p);
        }
        if (fullHit && attacker != null && !source.is(tag("no_knockback"))) {
            Vec3 from = source.getSourcePosition() != null ? source.getSourcePosition() : attacker.position();
            double dx = from.x - getX(), dz = from.z - getZ();
            while (dx * dx + dz * dz < 1.0E-4) { dx = (Math.random() - Math.random()) * 0.01; dz = (Math.random() - Math.random()) * 0.01; }
            knockback(0.4, dx, dz);
            hurtMarked = true;
        }
        if (isDeadOrDying()) {
            // NeoForge posts LivingDeathEvent from inside die(); here it is posted before die() is
            // called.
            if (!NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) die(source);
            else if (getHealth() <= 0.0f) setHealth(Math.max(getHealth(), 0.0f));
        }
        return true;
    }

    /** Armor, resistance and absorption, bracketed by LivingDamageEvent.Pre/Post as NeoForge does. */
    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        if (isInvulnerableTo(source)) return;
        float amount = container.getNewDamage();
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        MobEffectInstance res = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (res != null && !source.is(tag("bypasses_resistance"))) {
            amount = Math.max(amount * (25 - (res.getAmplifier() + 1) * 5) / 25.0f, 0.0f);
        }
        container.setNewDamage(amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = container.getNewDamage();
        if (amount <= 0) { NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container)); return; }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float rest = amount - absorbed;
        if (rest > 0) setHealth(getHealth() - rest);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        // This always passes 0 as the score, where the game passes the entity's death score.
        if (credit != null) credit.awardKillScore(this, 0, source);
        setPose(Pose.DYING);
        if (!level().isClientSide()) dropAllDeathLoot(source);
    }
    public void awardKillScore(Entity killed, int score, DamageSource source) { }
    public boolean isDeadOrDyingTicking() { return dead; }

    protected void dropAllDeathLoot(DamageSource source) {
        capturedDrops = new ArrayList<>();
        boolean recentlyHit = lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime < 100;
        // Unlike the game, no loot table is rolled and the doMobLoot game rule is not consulted;
        // only dropCustomDeathLoot and dropEquipment add drops.
        dropCustomDeathLoot(source, recentlyHit);
        dropEquipment();
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit)).isCanceled()) {
            for (ItemEntity item : drops) level().addFreshEntity(item);
        }
        dropExperience(source.getEntity());
    }
    protected void dropCustomDeathLoot(DamageSource source, boolean recentlyHit) { }
    protected void dropEquipment() { }
    protected void dropExperience(Entity killer) {
        // The game also skips experience when the doMobLoot game rule is off.
        if (!shouldDropExperience() || !(lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime < 100 || alwaysDropsExperience())) return;
        LivingExperienceDropEvent event = new LivingExperienceDropEvent(this, lastHurtByPlayer, getBaseExperienceReward());
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        int xp = event.getDroppedExperience();
        if (xp > 0) ExperienceOrb.award((net.minecraft.server.level.ServerLevel) level(), position(), xp);
    }
    protected boolean alwaysDropsExperience() { return false; }
    public boolean shouldDropExperience() { return !isBaby(); }
    protected int getBaseExperienceReward() { return 0; }
    public int getExperienceReward() { return getBaseExperienceReward(); }

    /** Drops an item at this entity (captured into LivingDropsEvent while dying). */
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0f); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level().addFreshEntity(item);
        return item;
    }
    public Collection<ItemEntity> captureDrops() { return capturedDrops; }
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) { Collection<ItemEntity> old = capturedDrops; capturedDrops = value; return old; }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        hasImpulse = true;
        Vec3 old = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        Vec3 push = new Vec3(x / len * strength, 0, z / len * strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - push.z);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        int damage = Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage > 0) { hurt(source, damage); return true; }
        return false;
    }

    public void jumpFromGround() {
        // Unlike the game, the power ignores Jump Boost and the block's jump factor, and even a
        // tiny power still jumps.
        float power = (float) getAttributeValue(Attributes.JUMP_STRENGTH);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(power, v.y), v.z);
        if (isSprinting()) {
            double yaw = Math.toRadians(getYRot());
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0, Math.cos(yaw) * 0.2));
        }
        hasImpulse = true;
        setOnGround(false);
        NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }
    public void setJumping(boolean v) { jumping = v; }

    // ---- ticking
    @Override
    public void baseTick() {
        super.baseTick();
        if (getHealth() > getMaxHealth()) setHealth(getMaxHealth());
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        if (isDeadOrDying() && dead) tickDeath();
        if (!isRemoved()) tickEffects();
        detectEquipmentUpdates();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }
    /** Swaps the attribute modifiers of equipment that changed since the last tick (the held weapon's damage, armour...). */
    protected void detectEquipmentUpdates() {
        // NeoForge also posts a LivingEquipmentChangeEvent for each changed slot; this stub does
        // not.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            last.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            now.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).addOrUpdateTransientModifier(modifier));
            lastEquipment.put(slot, now.copy());
        }
    }
    protected void tickDeath() {
        // The game removes the entity only on the server; this stub has no client check.
        if (++deathTime >= 20 && !isRemoved() && !(this instanceof Player)) remove(RemovalReason.KILLED);
    }
    @Override
    protected void entityTick() {
        updatingUsingItem();
        if (!isDeadOrDying()) aiStep();
        else applyPhysics();
    }
    /**
     * The game's aiStep also reads the xxa and zza input, travels and pushes nearby entities; here
     * it only jumps and applies physics, so the input fields are never read.
     */
    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        applyPhysics();
    }

    // ---- NBT
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, no Attributes list is saved, so base values and permanent modifiers are
        // lost on reload.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance i : activeEffects.values()) {
                CompoundTag e = new CompoundTag();
                e.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getKey(i.getEffect().value())));
                e.putByte("amplifier", (byte) i.getAmplifier());
                e.putInt("duration", i.getDuration());
                e.putBoolean("ambient", i.isAmbient());
                e.putBoolean("show_particles", i.isVisible());
                e.putBoolean("show_icon", i.showIcon());
                effects.add(e);
            }
            tag.put("active_effects", effects);
        }
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            removeAllEffects();
            ListTag effects = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int n = 0; n < effects.size(); n++) {
                CompoundTag e = effects.getCompound(n);
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(e.getString("id"));
                if (id == null) continue;
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(h -> addEffect(new MobEffectInstance(h,
                        e.getInt("duration"), e.getByte("amplifier"), e.getBoolean("ambient"), e.getBoolean("show_particles"), e.getBoolean("show_icon"))));
            }
        }
        if (tag.contains("AbsorptionAmount", Tag.TAG_ANY_NUMERIC)) setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
