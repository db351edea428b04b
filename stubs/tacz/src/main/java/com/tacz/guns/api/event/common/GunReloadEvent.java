// Stand-in for TaCZ: posted when a reload starts, before any round moves from the reserve (cancel: no reload).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;

public class GunReloadEvent extends GunItemEvent {
    public GunReloadEvent(LivingEntity entity, ItemStack gunItemStack, LogicalSide side) {
        super(entity, gunItemStack, side);
    }

    public LivingEntity getEntity() {
        return getShooter();
    }
}
