// Stand-in for TaCZ: what a gun's firing script may do with the shooter and the gun; here, take one round from the magazine.
package com.tacz.guns.item;

import com.tacz.guns.api.item.IGun;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ModernKineticGunScriptAPI {
    private final LivingEntity shooter;
    private final ItemStack itemStack;

    public ModernKineticGunScriptAPI(LivingEntity shooter, ItemStack itemStack) {
        this.shooter = shooter;
        this.itemStack = itemStack;
    }

    public LivingEntity getShooter() {
        return shooter;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** Takes one round from the magazine; false when it is empty (no shot). */
    public boolean reduceAmmoOnce() {
        IGun gun = IGun.getIGunOrNull(itemStack);
        if (gun == null || gun.getCurrentAmmoCount(itemStack) <= 0) {
            return false;
        }
        gun.setCurrentAmmoCount(itemStack, gun.getCurrentAmmoCount(itemStack) - 1);
        return true;
    }
}
