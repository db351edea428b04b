/*
 * Client-side hooks into LocalPlayerShoot. shoot is cut short at its head while the client reports
 * actions blocked, or weapon use blocked for this player. In that case it returns the
 * FORGE_EVENT_CANCEL constant of ShootResult, found by reflection. getCoolDown's result is passed
 * through TaczCompatibility.adjustClientDoubleTapCooldown on return.
 */
package com.pelvarix.mixin;

import com.pelvarix.ClientZombiesData;
import com.pelvarix.EquipmentQuickUseClientState;
import com.pelvarix.TaczCompatibility;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(targets = "com/tacz/guns/client/gameplay/LocalPlayerShoot", remap = false)
public abstract class TaczDoubleTapClientCooldownMixin {
    @Shadow(remap = false)
    @Final
    private class_746 player;

    @Inject(method = "shoot", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void pelvarix$blockRestrictedClientShoot(CallbackInfoReturnable callback) {
        // Either block alone is enough to stop the shot; the early return happens only when both
        // are clear.
        if (!ClientZombiesData.isActionBlocked()
                && !EquipmentQuickUseClientState.isWeaponUseBlocked(player.method_5667())) {
            return;
        }
        try {
            // If the class is missing, is not an enum, or has no FORGE_EVENT_CANCEL constant, the
            // hook returns without a value and shoot goes ahead.
            Class<?> resultClass = Class.forName("com.tacz.guns.api.entity.ShootResult");
            Object[] constants = resultClass.getEnumConstants();
            if (constants == null) {
                return;
            }
            for (Object constant : constants) {
                if (constant instanceof Enum<?> value && "FORGE_EVENT_CANCEL".equals(value.name())) {
                    callback.setReturnValue(constant);
                    return;
                }
            }
        } catch (ClassNotFoundException ignored) {
        }
    }

    @Inject(method = "getCoolDown", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void pelvarix$applyDoubleTapClientCooldown(CallbackInfoReturnable<Long> callback) {
        Long original = callback.getReturnValue();
        // A null cooldown is left as it is rather than passed on for adjustment.
        if (original == null) {
            return;
        }
        callback.setReturnValue(TaczCompatibility.adjustClientDoubleTapCooldown(player, original));
    }
}
