// Stand-in for Minecraft 1.21.1: an item worn in an equipment slot; using it swaps it with what is worn.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        if ((hasBindingCurse(worn) && !player.isCreative()) || ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        ItemStack returned = worn.isEmpty() ? held : worn.copyAndClear();
        ItemStack toWear = player.isCreative() ? held.copy() : held.copyAndClear();
        player.setItemSlot(slot, toWear);
        return InteractionResultHolder.sidedSuccess(returned, level.isClientSide());
    }

    private static boolean hasBindingCurse(ItemStack stack) {
        for (var holder : stack.getEnchantments().keySet()) {
            // Minecraft blocks the swap for any enchantment with the prevent-armor-change effect;
            // this stub recognises only one whose path is binding_curse, in any namespace.
            if (holder.unwrapKey().map(key -> key.location().getPath().equals("binding_curse")).orElse(false)) {
                return true;
            }
        }
        return false;
    }

    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
