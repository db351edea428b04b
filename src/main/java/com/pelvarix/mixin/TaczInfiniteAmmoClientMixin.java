/*
 * Cancels TACZ's reduceAmmoOnce at HEAD with a true result when the shooter is this client's own
 * player and PowerupTimerClientData shows the INFINITE_AMMO timer as active.
 * TaczGobblegumAmmoMixin targets the same method on the server side, while this hook relies only
 * on the client timer data.
 */
package com.pelvarix.mixin;

import com.pelvarix.PowerupTimerClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client side Infinite Ammo prediction: while the Infinite Ammo timer is active,
 * the local player's shots do not reduce the ammo count.
 */
@Mixin(targets = "com.tacz.guns.item.ModernKineticGunScriptAPI", remap = false)
public abstract class TaczInfiniteAmmoClientMixin {
    @Shadow(remap = false)
    public abstract LivingEntity getShooter();

    @Inject(method = "reduceAmmoOnce()Z", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void pelvarix$infiniteAmmo(CallbackInfoReturnable<Boolean> callback) {
        Minecraft client = Minecraft.getInstance();
        // With no client player yet, there is nothing to predict.
        if (client.player == null) {
            return;
        }
        // This is an identity comparison, so shots by any other entity on this client, including
        // other players, reduce ammo normally.
        if (getShooter() != client.player) {
            return;
        }
        if (PowerupTimerClientData.isActive(PowerupTimerClientData.TimerType.INFINITE_AMMO)) {
            callback.setReturnValue(true);
        }
    }
}
