/*
 * At every return of class_1309.method_18808, when the entity is a class_1657, asks
 * ZombieWeaponAmmoManager for a virtual projectile for the given weapon stack. The method's result
 * is replaced with it only when method_7960 on that stack is false. For any other entity, or when
 * method_7960 is true, the original return value stands.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieWeaponAmmoManager;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityProjectileReserveMixin {
    @Inject(
            method = "method_18808",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private void pelvarix$virtualProjectileReserve(
            class_1799 weaponStack, CallbackInfoReturnable<class_1799> cir) {
        if (!((Object) this instanceof class_1657 player)) {
            return;
        }
        class_1799 replacement = ZombieWeaponAmmoManager.createVirtualProjectile(player, weaponStack);
        if (!replacement.method_7960()) {
            cir.setReturnValue(replacement);
        }
    }
}
