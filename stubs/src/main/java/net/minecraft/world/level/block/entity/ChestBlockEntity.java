// Stand-in for Minecraft 1.21.1: a chest's block entity, its 27 slots (saved with the world), opened as a three-row chest menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity implements MenuProvider {
    private final SimpleContainer items = new SimpleContainer(27);

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
        items.addListener(container -> setChanged());
    }

    @Override
    public Component getDisplayName() { return Component.translatable("container.chest"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return ChestMenu.threeRows(containerId, inventory, items);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.getContainerSize(); slot++) {
            if (items.getItem(slot).isEmpty()) continue;
            CompoundTag saved = new CompoundTag();
            saved.putByte("Slot", (byte) slot);
            list.add(items.getItem(slot).save(registries, saved));
        }
        tag.put("Items", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Slots missing from the list keep their current item and slot numbers are not
            // range-checked, whereas the game loads into an emptied list and skips slots outside
            // it.
            items.setItem(list.getCompound(i).getByte("Slot") & 255, ItemStack.parseOptional(registries, list.getCompound(i)));
        }
    }
}
