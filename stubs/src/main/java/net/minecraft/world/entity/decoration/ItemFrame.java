// Stand-in for Minecraft 1.21.1: ItemFrame, a hanging frame that shows one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private boolean fixed;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); }
    public ItemFrame(Level level, BlockPos pos, Direction direction) { this(EntityType.ITEM_FRAME, level, pos, direction); }
    public ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        super(type, level, pos);
        setDirection(direction);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { setItem(stack, true); }
    /**
     * Ignores update, which the game's uses to notify neighbouring blocks such as comparators of
     * the change.
     */
    public void setItem(ItemStack stack, boolean update) {
        item = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
    }
    public SlotAccess getSlot(int slot) { return slot == 0 ? SlotAccess.of(this::getItem, this::setItem) : SlotAccess.NULL; }
    public int getRotation() { return rotation; }
    public void setRotation(int r) { rotation = Math.floorMod(r, 8); }
    public boolean isFixed() { return fixed; }
    public void setFixed(boolean f) { fixed = f; }
    public int getAnalogOutput() { return item.isEmpty() ? 0 : rotation % 8 + 1; }
    protected ItemStack getFrameItemStack() { return new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace("item_frame"))); }
    @Override public ItemStack getPickResult() { return item.isEmpty() ? getFrameItemStack() : item.copy(); }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (fixed) return InteractionResult.PASS;
        // Returns SUCCESS even when both the frame and the hand are empty, where the game's
        // returns PASS.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (item.isEmpty()) {
            if (held.isEmpty() || isRemoved()) return InteractionResult.PASS;
            setItem(held);
            if (!player.hasInfiniteMaterials()) held.shrink(1);
        } else {
            setRotation(rotation + 1);
        }
        return InteractionResult.CONSUME;
    }

    @Override public boolean hurt(DamageSource source, float amount) {
        // A fixed frame refuses all damage here, whereas the game's still breaks under
        // creative-player damage or damage that bypasses invulnerability.
        if (fixed || isInvulnerableTo(source)) return false;
        if (!item.isEmpty()) {
            if (!level().isClientSide()) {
                dropContents(source.getEntity(), false);
            }
            return true;
        }
        return super.hurt(source, amount);
    }
    @Override public void dropItem(Entity breaker) { dropContents(breaker, true); }
    private void dropContents(Entity breaker, boolean withFrame) {
        boolean creative = breaker instanceof Player p && p.hasInfiniteMaterials();
        if (withFrame && !creative) spawn(getFrameItemStack());
        if (!item.isEmpty() && !creative) spawn(item.copy());
        setItem(ItemStack.EMPTY);
    }
    private void spawn(ItemStack stack) {
        ItemEntity e = new ItemEntity(level(), getX() + direction.getStepX() * 0.15, getY(), getZ() + direction.getStepZ() * 0.15, stack);
        e.setDefaultPickUpDelay();
        level().addFreshEntity(e);
    }

    /**
     * ItemDropChance is neither saved nor used, unlike the game's.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
        tag.putByte("ItemRotation", (byte) rotation);
        tag.putBoolean("Fixed", fixed);
        tag.putBoolean("Invisible", isInvisible());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        item = tag.contains("Item", Tag.TAG_COMPOUND) ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")) : ItemStack.EMPTY;
        rotation = tag.getByte("ItemRotation");
        fixed = tag.getBoolean("Fixed");
        setInvisible(tag.getBoolean("Invisible"));
    }
}
