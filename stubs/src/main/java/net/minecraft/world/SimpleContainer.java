// Stand-in for Minecraft 1.21.1: a container that simply stores its stacks in memory.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final ItemStack[] items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) {
            items[i] = stacks[i] == null ? ItemStack.EMPTY : stacks[i];
        }
    }

    public void addListener(ContainerListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < size ? items[slot] : ItemStack.EMPTY;
    }

    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (!items[i].isEmpty()) {
                out.add(items[i]);
            }
            items[i] = ItemStack.EMPTY;
        }
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= size || items[slot].isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack taken = items[slot].split(amount);
        if (items[slot].isEmpty()) {
            items[slot] = ItemStack.EMPTY;
        }
        setChanged();
        return taken;
    }

    public ItemStack removeItemType(Item item, int amount) {
        ItemStack result = new ItemStack(item, 0);
        for (int i = size - 1; i >= 0 && result.getCount() < amount; i--) {
            ItemStack stack = items[i];
            if (stack.getItem() == item) {
                ItemStack part = stack.split(amount - result.getCount());
                result.grow(part.getCount());
            }
        }
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack present = items[i];
            if (ItemStack.isSameItemSameComponents(present, rest)) {
                int room = Math.min(getMaxStackSize(present), present.getMaxStackSize()) - present.getCount();
                int moved = Math.min(room, rest.getCount());
                if (moved > 0) {
                    present.grow(moved);
                    rest.shrink(moved);
                }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                items[i] = rest.copyAndClear();
            }
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack present : items) {
            if (present.isEmpty() || (ItemStack.isSameItemSameComponents(present, stack)
                    && present.getCount() < present.getMaxStackSize())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // An out-of-range slot gives EMPTY here, where Minecraft's backing list throws.
        if (slot < 0 || slot >= size) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = items[slot];
        items[slot] = ItemStack.EMPTY;
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // An out-of-range slot is ignored and null is stored as EMPTY in this stub; Minecraft's
        // backing list throws for both.
        if (slot < 0 || slot >= size) {
            return;
        }
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
        stack = items[slot];
        if (!stack.isEmpty()) {
            stack.limitSize(getMaxStackSize(stack));
        }
        setChanged();
    }

    @Override
    public void setChanged() {
        if (listeners != null) {
            for (ContainerListener listener : List.copyOf(listeners)) {
                listener.containerChanged(this);
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public String toString() {
        // Lists every slot, empty ones included; Minecraft's version lists only the non-empty
        // stacks.
        return Arrays.toString(items);
    }
}
