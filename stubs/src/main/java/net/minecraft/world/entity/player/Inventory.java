// Stand-in for Minecraft 1.21.1: Inventory, a player's 36 main slots, 4 armor slots and offhand.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public static final int[] ALL_ARMOR_SLOTS = {0, 1, 2, 3};
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static int getSelectionSize() { return 9; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public void setSelectedHotbarSlot(int slot) { selected = slot; }
    public ItemStack getArmor(int slot) { return armor.get(slot); }
    public int getTimesChanged() { return timesChanged; }

    private NonNullList<ItemStack> listFor(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }
    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }
    @Override public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        if (list != null) list.set(indexIn(slot), stack == null ? ItemStack.EMPTY : stack);
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        NonNullList<ItemStack> list = slot < 0 ? null : listFor(slot);
        if (list == null) return ItemStack.EMPTY;
        ItemStack stack = list.get(indexIn(slot));
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = stack.split(amount);
        if (stack.isEmpty()) list.set(indexIn(slot), ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return s;
    }
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) if (list.get(i) == stack) { list.set(i, ItemStack.EMPTY); return; }
    }
    public ItemStack removeFromSelected(boolean all) {
        ItemStack s = getSelected();
        return s.isEmpty() ? ItemStack.EMPTY : removeItem(selected, all ? s.getCount() : 1);
    }
    @Override public void setChanged() { timesChanged++; }
    @Override public boolean stillValid(Player p) { return !player.isRemoved() && p.distanceToSqr(player) <= 64.0; }
    @Override public void clearContent() { for (NonNullList<ItemStack> list : compartments) list.clear(); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }
    private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack src) {
        return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, src) && dest.isStackable() && dest.getCount() < getMaxStackSize(dest);
    }
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        return -1;
    }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }
    /**
     * Same as findSlotMatchingItem here; the game also skips stacks that are damaged, enchanted or
     * custom-named.
     */
    public int findSlotMatchingUnusedItem(ItemStack stack) { return findSlotMatchingItem(stack); }
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < 9; i++) { int s = (selected + i) % 9; if (items.get(s).isEmpty()) return s; }
        // With no empty hotbar slot this keeps the selected one; the game first looks for a hotbar
        // slot holding an unenchanted item.
        return selected;
    }
    public void pickSlot(int slot) { selected = getSuitableHotbarSlot(); ItemStack s = items.get(selected); items.set(selected, items.get(slot)); items.set(slot, s); }
    public void setPickedItem(ItemStack stack) {
        int slot = findSlotMatchingItem(stack);
        if (isHotbarSlot(slot)) { selected = slot; return; }
        // Overwrites whatever sits in the chosen hotbar slot; the game first moves that item to a
        // free slot when one exists.
        if (slot == -1) { selected = getSuitableHotbarSlot(); items.set(selected, stack); }
        else pickSlot(slot);
    }

    public boolean add(ItemStack stack) { return add(-1, stack); }
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.isDamaged() || !stack.isStackable()) {
            if (slot == -1) slot = getFreeSlot();
            if (slot >= 0) {
                // No pop animation is set on the new stack, unlike the game.
                items.set(slot, stack.copyAndClear());
                return true;
            }
            if (player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
            return false;
        }
        int before;
        do {
            before = stack.getCount();
            if (slot == -1) stack.setCount(addResource(stack));
            else stack.setCount(addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) { stack.setCount(0); return true; }
        return stack.getCount() < before;
    }
    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }
    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack cur = getItem(slot);
        if (cur.isEmpty()) {
            cur = stack.copyWithCount(0);
            setItem(slot, cur);
        }
        int move = Math.min(count, getMaxStackSize(cur) - cur.getCount());
        if (move <= 0) return count;
        cur.grow(move);
        return count - move;
    }
    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }
    /**
     * sendPacket is ignored; the game's server player sends a slot update to its client when it is
     * true.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) { player.drop(stack, false); break; }
            int move = stack.getMaxStackSize() - getItem(slot).getCount();
            ItemStack part = stack.split(move);
            if (getItem(slot).isEmpty()) setItem(slot, part);
            else getItem(slot).grow(part.getCount());
        }
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }
    public boolean contains(TagKey<Item> tag) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.isEmpty() && s.is(tag)) return true;
        return false;
    }
    public boolean contains(Predicate<ItemStack> p) {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (p.test(s)) return true;
        return false;
    }
    /**
     * craft is ignored, and the carried stack of the open menu is not counted, unlike the game,
     * which counts and clears both.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> p, int max, Container craft) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty() || !p.test(s)) continue;
            int take = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
            n += take;
            if (max != 0) { s.shrink(take); if (s.isEmpty()) setItem(i, ItemStack.EMPTY); }
            if (max > 0 && n >= max) break;
        }
        return n;
    }
    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments)
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.isEmpty()) { player.drop(s, true, false); list.set(i, ItemStack.EMPTY); }
            }
    }
    /**
     * Empty here; the game ticks each held stack and counts down its pop animation.
     */
    public void tick() { }
    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, other.getItem(i));
        selected = other.selected;
    }
    public ItemStack getItemBySlotIndex(EquipmentSlot slot) { return armor.get(slot.getIndex()); }

    public ListTag save(ListTag out) {
        for (int i = 0; i < items.size(); i++) saveSlot(out, items.get(i), i);
        for (int i = 0; i < armor.size(); i++) saveSlot(out, armor.get(i), 100 + i);
        for (int i = 0; i < offhand.size(); i++) saveSlot(out, offhand.get(i), 150 + i);
        return out;
    }
    private void saveSlot(ListTag out, ItemStack stack, int slot) {
        if (stack.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        tag.putByte("Slot", (byte) slot);
        out.add(stack.save(player.registryAccess(), tag));
    }
    public void load(ListTag in) {
        items.clear(); armor.clear(); offhand.clear();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag tag = in.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (slot < items.size()) items.set(slot, stack);
            else if (slot >= 100 && slot < 100 + armor.size()) armor.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + offhand.size()) offhand.set(slot - 150, stack);
        }
    }
}
