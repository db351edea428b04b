// Stand-in for Minecraft 1.21.1: AbstractArrow, a shot arrow that damages what it hits and sticks in blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    protected boolean inGround;
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItemStack;
    private ItemStack firedFromWeapon;
    protected int inGroundTime;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); pickupItemStack = getDefaultPickupItem(); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickup, weapon);
        setOwner(owner);
        if (owner instanceof Player) this.pickup = Pickup.ALLOWED;
    }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickup.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected abstract ItemStack getDefaultPickupItem();
    protected ItemStack getPickupItem() { return pickupItemStack.copy(); }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    public ItemStack getWeaponItem() { return firedFromWeapon; }
    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double d) { baseDamage = d; }
    public boolean isInGround() { return inGround; }
    /**
     * Always false in this stub; in Minecraft a synced crit flag is read here, and a crit arrow
     * adds a random bonus below half the damage plus two.
     */
    public boolean isCritArrow() { return false; }

    @Override protected void entityTick() {
        if (inGround) {
            if (++inGroundTime >= 1200) discard();
            return;
        }
        moveAndHit(isNoGravity() ? 0.0 : 0.05);
    }
    @Override protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        double speed = getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(0.0, speed * baseDamage));
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner == null ? this : owner);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity l && owner instanceof LivingEntity lo) lo.setLastHurtMob(l);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }
    @Override protected void onHitBlock(BlockHitResult hit) {
        setPos(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
        setDeltaMovement(0, 0, 0);
        inGround = true;
    }

    /**
     * Only damage, inGround and pickup are saved here, while Minecraft also stores the pickup item
     * and the time spent in the ground, so both reset on reload in this stub.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.min(2, Math.max(0, tag.getByte("pickup")))];
    }

    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
