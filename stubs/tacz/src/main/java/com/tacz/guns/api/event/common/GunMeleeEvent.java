// Stand-in for TaCZ: posted when a melee strike with the gun (cancel: no strike).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;

public class GunMeleeEvent extends GunItemEvent {
    public GunMeleeEvent(LivingEntity shooter, ItemStack gunItemStack, LogicalSide side) {
        super(shooter, gunItemStack, side);
    }
}
