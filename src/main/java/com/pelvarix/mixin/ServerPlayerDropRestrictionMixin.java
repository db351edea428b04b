/*
 * At the head of the three-argument class_3222.method_7329, asks ZombieWeaponAmmoManager whether
 * the dropped stack must be blocked. If not, the original method runs unchanged. If so,
 * restoreBlockedDrop gets the same stack, and the method is then cut short with a null result, so
 * none of its own body runs.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieWeaponAmmoManager;

import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3222.class)
public abstract class ServerPlayerDropRestrictionMixin {
    /**
     * The full descriptor pins the overload taking a class_1799 and two booleans, so other
     * method_7329 signatures are not matched.
     */
    @Inject(
            method = "method_7329(Lnet/minecraft/class_1799;ZZ)Lnet/minecraft/class_1542;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void pelvarix$blockProtectedDrop(
            class_1799 droppedItem,
            boolean dropAround,
            boolean traceItem,
            CallbackInfoReturnable<class_1542> cir) {
        class_3222 player = (class_3222)(Object)this;
        if (!ZombieWeaponAmmoManager.shouldBlockDrop(player, droppedItem)) {
            return;
        }
        ZombieWeaponAmmoManager.restoreBlockedDrop(player, droppedItem);
        cir.setReturnValue(null);
    }
}
