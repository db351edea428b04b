// Stand-in for Minecraft 1.21.1: Player, a living entity with inventory, abilities, experience and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public float oBob, bob;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.getId() != null) setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0f);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0).add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }
    @Override protected AttributeSupplier createAttributeSupplier() { return createAttributes().build(); }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    /**
     * Plain name only; the game adds team formatting and hover and click events to the display
     * name.
     */
    @Override public Component getDisplayName() { return getName(); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean mayBuild() { return abilities.mayBuild; }
    public boolean canUseGameMasterBlocks() { return abilities.instabuild && getPermissionLevel() >= 2; }
    public boolean isLocalPlayer() { return false; }
    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    @Override public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions d = super.getDimensions(pose);
        return switch (pose) {
            case CROUCHING -> new EntityDimensions(0.6f, 1.5f, 1.27f, false);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> new EntityDimensions(0.6f, 0.6f, 0.4f, false);
            case SLEEPING, DYING -> new EntityDimensions(0.2f, 0.2f, 0.2f, true);
            default -> d;
        };
    }

    // ---- messages (ServerPlayer/LocalPlayer show them)
    public void sendSystemMessage(Component message) { }
    public void displayClientMessage(Component message, boolean actionBar) { }

    // ---- menus (ServerPlayer opens them)
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }
    protected void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

    // ---- equipment lives in the inventory
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.EMPTY;
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> { }
        }
    }
    @Override public Iterable<ItemStack> getArmorSlots() { return inventory.armor; }

    // ---- items out of the inventory
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }
    /** Drops a stack in front of the player; posts ItemTossEvent as NeoForge does (cancel keeps it out of the world). */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity item = drop(stack, false, includeThrowerName, false);
        if (item == null) return null;
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        ItemEntity item = drop(stack, dropAround, includeThrowerName, true);
        return item;
    }
    private ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName, boolean add) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float f = random.nextFloat() * 0.5f, a = random.nextFloat() * ((float) Math.PI * 2f);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            net.minecraft.world.phys.Vec3 look = getLookAngle();
            item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        }
        if (add) {
            if (captureDrops() != null) captureDrops().add(item);
            else level().addFreshEntity(item);
        }
        return item;
    }

    /** The ammo a projectile weapon would use; posts LivingGetProjectileEvent. */
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof ProjectileWeaponItem pw)) return ItemStack.EMPTY;
        ItemStack found = ItemStack.EMPTY;
        if (pw.getSupportedHeldProjectiles().test(getOffhandItem())) found = getOffhandItem();
        else if (pw.getSupportedHeldProjectiles().test(getMainHandItem())) found = getMainHandItem();
        else for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (pw.getAllSupportedProjectiles().test(s)) { found = s; break; }
        }
        LivingGetProjectileEvent event = new LivingGetProjectileEvent(this, weapon, found);
        NeoForge.EVENT_BUS.post(event);
        ItemStack result = event.getProjectileItemStack();
        if (result.isEmpty() && abilities.instabuild) return new ItemStack(net.minecraft.world.item.Items.ARROW);
        return result;
    }

    // ---- combat
    public float getCurrentItemAttackStrengthDelay() { return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0); }
    public float getAttackStrengthScale(float partial) { return Math.max(0f, Math.min(1f, (attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay())); }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit on target (AttackEntityEvent is posted by the caller, ServerPlayerGameMode). Posts SweepAttackEvent. */
    public void attack(Entity target) {
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float strength = getAttackStrengthScale(0.5f);
        // No critical hits, enchantment damage bonuses, fire aspect or extra knockback here,
        // unlike the game.
        damage *= 0.2f + strength * strength * 0.8f;
        resetAttackStrengthTicker();
        boolean strong = strength > 0.9f;
        boolean sweep = strong && onGround() && !isSprinting() && getMainHandItem().getItem() instanceof SwordItem;
        SweepAttackEvent sweepEvent = new SweepAttackEvent(this, target, sweep);
        NeoForge.EVENT_BUS.post(sweepEvent);
        sweep = sweepEvent.isSweeping();
        DamageSource source = damageSources().playerAttack(this);
        boolean hit = target.hurt(source, damage);
        if (!hit) return;
        if (isSprinting() && strong && target instanceof LivingEntity l) {
            double yaw = Math.toRadians(getYRot());
            l.knockback(0.5, Math.sin(yaw), -Math.cos(yaw));
            setSprinting(false);
        }
        if (sweep) {
            float sweepDamage = 1.0f + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * damage;
            AABB area = target.getBoundingBox().inflate(1.0, 0.25, 1.0);
            for (LivingEntity near : level().getEntitiesOfClass(LivingEntity.class, area, e -> true)) {
                if (near != this && near != target && !isAlliedTo(near) && distanceToSqr(near) < 9.0) {
                    double yaw = Math.toRadians(getYRot());
                    near.knockback(0.4, Math.sin(yaw), -Math.cos(yaw));
                    near.hurt(source, sweepDamage);
                }
            }
        }
        setLastHurtMob(target);
        foodData.addExhaustion(0.1f);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        if (isSpectator()) return false;
        // Damage is not scaled by difficulty here; for sources that scale with difficulty the game
        // cancels it on peaceful, softens it on easy and raises it by half on hard.
        return super.hurt(source, amount);
    }
    @Override public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override protected void dropEquipment() {
        // The keepInventory game rule is not checked and items with curse of vanishing are not
        // destroyed first, unlike the game.
        inventory.dropAll();
    }
    /**
     * The game gives 0 when keepInventory is on or the player is a spectator; here only the level
     * counts, so level 20 gives min(140, 100) = 100.
     */
    @Override protected int getBaseExperienceReward() { return Math.min(experienceLevel * 7, 100); }
    @Override protected boolean alwaysDropsExperience() { return true; }
    @Override public boolean shouldDropExperience() { return !isSpectator(); }
    @Override public boolean isPushable() { return !isSpectator() && super.isPushable(); }
    @Override public boolean isPickable() { return !isSpectator() && super.isPickable(); }

    // ---- experience
    public void giveExperiencePoints(int xp) {
        // No PlayerXpEvent.XpChange is posted and the score is not raised, unlike the player in
        // NeoForge.
        experienceProgress += (float) xp / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + xp));
        while (experienceProgress < 0.0f) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) { giveExperienceLevels(-1); experienceProgress = 1.0f + f / getXpNeededForNextLevel(); }
            else { giveExperienceLevels(-1); experienceProgress = 0.0f; }
        }
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Progress and total reset whenever the level lands on 0, as when going from 1 to 0; the
        // game resets only when the sum falls below 0, and also plays the level-up sound and posts
        // PlayerXpEvent.LevelChange.
        if (experienceLevel == 0) { experienceProgress = 0; totalExperience = 0; }
    }
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
    /**
     * Only lowers levels; the game also rerolls the enchantment seed.
     */
    public void onEnchantmentPerformed(ItemStack stack, int levels) { giveExperienceLevels(-levels); }
    public void causeFoodExhaustion(float v) { if (!abilities.invulnerable) foodData.addExhaustion(v); }

    // ---- ticking
    @Override
    public void baseTick() {
        super.baseTick();
        attackStrengthTicker++;
        inventory.tick();
        foodData.tick(this);
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }
    @Override protected void tickDeath() { deathTime++; }
    /** Moves as a living entity does; the view bob follows the speed on the ground; then the pose is set. */
    @Override public void aiStep() {
        oBob = bob;
        super.aiStep();
        float speed = onGround() && !isDeadOrDying() ? (float) Math.min(0.1, getDeltaMovement().horizontalDistance()) : 0.0F;
        bob += (speed - bob) * 0.4F;
        updatePlayerPose();
    }
    /** As the game does each tick: crouching while the sneak key is down and not flying, else standing. */
    protected void updatePlayerPose() {
        // Only two poses here; the game also picks swimming, gliding, sleeping and spin attack,
        // and falls back to crouching when a standing box does not fit.
        setPose(isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }
    /** A player's footstep (the game's own override also handles water). */
    @Override protected void playStepSound(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.playStepSound(pos, state);
    }

    // ---- NBT
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        // Always 0 here; the game writes the player's score.
        tag.putInt("Score", 0);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Inventory", Tag.TAG_LIST)) inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        if (tag.contains("SelectedItemSlot", Tag.TAG_ANY_NUMERIC)) inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }
}
