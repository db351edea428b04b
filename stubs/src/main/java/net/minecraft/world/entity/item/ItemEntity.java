// Stand-in for Minecraft 1.21.1: ItemEntity, a dropped item stack that players pick up.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity implements TraceableEntity {
    private static final int INFINITE_PICKUP_DELAY = 32767, INFINITE_LIFETIME = -32768;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    public int lifespan = 6000;
    private UUID thrower, target;
    private Entity cachedThrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); setYRot(random.nextFloat() * 360f); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack; }
    public int getAge() { return age; }
    public void setPickUpDelay(int d) { pickupDelay = d; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = INFINITE_PICKUP_DELAY; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = INFINITE_LIFETIME; }
    public void setExtendedLifetime() { age = -6000; }
    public void makeFakeItem() { setNeverPickUp(); age = lifespan - 1; }
    public void setThrower(Entity e) { thrower = e.getUUID(); cachedThrower = e; }
    public void setTarget(UUID t) { target = t; }
    public UUID getTarget() { return target; }
    /**
     * Only the entity given to setThrower is returned, so after loading this stays null, whereas
     * the game looks the thrower up by UUID on the server.
     */
    @Override public Entity getOwner() { return cachedThrower; }
    @Override public Component getName() { Component n = getCustomName(); return n != null ? n : item.getHoverName(); }
    @Override public boolean isAttackable() { return false; }

    @Override protected void entityTick() {
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        // Nearby matching stacks never merge here, unlike the game.
        applyPhysics();
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide() && age >= lifespan) { discard(); return; }
        if (!level().isClientSide() && pickupDelay == 0) {
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0), pl -> !pl.isSpectator() && pl.isAlive())) {
                playerTouch(p);
                if (isRemoved()) return;
            }
        }
    }

    /** A player touches the item: posts ItemEntityPickupEvent.Pre/Post and moves the stack into the inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || isRemoved()) return;
        ItemEntityPickupEvent.Pre pre = new ItemEntityPickupEvent.Pre(player, this);
        NeoForge.EVENT_BUS.post(pre);
        TriState can = pre.canPickup();
        if (can == TriState.FALSE) return;
        if (can != TriState.TRUE && (pickupDelay > 0 || target != null && !target.equals(player.getUUID()))) return;
        ItemStack copy = item.copy();
        int before = item.getCount();
        if (!player.getInventory().add(item) && item.getCount() == before) return;
        // No pickup animation, statistic or take packet here, unlike the game.
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, copy));
        if (item.isEmpty()) discard();
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // Any damage the item is not immune to removes it at once; the game subtracts it from a
        // health of 5 and lets fire-resistant items survive fire.
        discard();
        return true;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Item", Tag.TAG_COMPOUND)) setItem(ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
    }
}
