// Stand-in for TaCZ: the gun item (tacz:modern_kinetic_gun); every gun of the index is this item with its gun id in the stack's data.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.index.CommonIndexes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunItem extends Item implements IGun {
    public ModernKineticGunItem() {
        super(new Item.Properties().stacksTo(1));
    }

    @Override
    public Component getName(ItemStack stack) {
        CommonGunIndex index = CommonIndexes.GUNS.get(getGunId(stack));
        return index == null ? super.getName(stack) : Component.translatable(index.getPojo().getName());
    }
}
