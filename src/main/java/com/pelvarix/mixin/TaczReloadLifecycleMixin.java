/*
 * Wraps LivingEntityReload.reload for shooters that are class_3222. At the head, it cancels the
 * reload when ZombieRuntimeHooks or EquipmentQuickUseManager block the player. At the tail,
 * reached only when reload runs to its final return, it reports to TaczCompatibility with the
 * stack from method_6047. It does so only when TaczRefabricatedBridge says a reload is now in
 * progress, so a call that started nothing is not reported.
 */
package com.pelvarix.mixin;

import com.pelvarix.EquipmentQuickUseManager;
import com.pelvarix.TaczCompatibility;
import com.pelvarix.TaczRefabricatedBridge;
import com.pelvarix.ZombieRuntimeHooks;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/tacz/guns/entity/shooter/LivingEntityReload", remap = false)
public abstract class TaczReloadLifecycleMixin {
    @Shadow(remap = false)
    @Final
    private class_1309 shooter;

    @Inject(method = "reload", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void pelvarix$blockRestrictedReload(CallbackInfo callback) {
        // Any other shooter type passes through both hooks untouched.
        if (!(shooter instanceof class_3222 player)) {
            return;
        }
        if (ZombieRuntimeHooks.isActionBlocked(player) || EquipmentQuickUseManager.isWeaponUseBlocked(player)) {
            callback.cancel();
        }
    }

    @Inject(method = "reload", at = @At("TAIL"), remap = false, require = 0)
    private void pelvarix$afterReloadStarted(CallbackInfo callback) {
        if (!(shooter instanceof class_3222 player)) {
            return;
        }
        if (TaczRefabricatedBridge.isReloading(player)) {
            TaczCompatibility.onGunReload(player, player.method_6047());
        }
    }
}
