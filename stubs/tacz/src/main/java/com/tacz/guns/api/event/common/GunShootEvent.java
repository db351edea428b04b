// Stand-in for TaCZ: posted when the trigger is pulled, before the shot (cancel: no shot).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;

public class GunShootEvent extends GunItemEvent {
    public GunShootEvent(LivingEntity shooter, ItemStack gunItemStack, LogicalSide side) {
        super(shooter, gunItemStack, side);
    }
}
