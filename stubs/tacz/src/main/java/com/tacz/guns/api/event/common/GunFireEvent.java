// Stand-in for TaCZ: posted when a shot leaves the gun, after the shoot timestamp is written (cancel: no round, no bullet).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;

public class GunFireEvent extends GunItemEvent {
    public GunFireEvent(LivingEntity shooter, ItemStack gunItemStack, LogicalSide side) {
        super(shooter, gunItemStack, side);
    }
}
