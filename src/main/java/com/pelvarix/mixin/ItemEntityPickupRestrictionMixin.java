/*
 * Lets ZombieWeaponAmmoManager veto ground pickups. When a class_3222 touches a class_1542, the
 * stack from method_6983 is checked, and a false answer cancels method_5694 before any of it runs.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieWeaponAmmoManager;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemEntityPickupRestrictionMixin {
    @Inject(method = "method_5694", at = @At("HEAD"), cancellable = true, require = 0)
    private void pelvarix$guardGroundPickup(class_1657 player, CallbackInfo ci) {
        // Players that are not class_3222 are never checked here, so their pickups fall through to
        // the normal code.
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }

        class_1542 self = (class_1542) (Object) this;
        if (!ZombieWeaponAmmoManager.canPickupGroundItem(serverPlayer, self.method_6983())) {
            ci.cancel();
        }
    }
}
