/*
 * Scales TACZ's initial camera recoil on the client by the local player's Deadshot recoil
 * multiplier from ZombieAugmentManager. With require = 0, a missing injection target does not stop
 * loading.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieAugmentManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com.tacz.guns.client.event.CameraSetupEvent", remap = false)
public abstract class TaczDeadshotRecoilMixin {
    /**
     * Ordinal 3 selects the fourth float local stored in initialCameraRecoil, and the value is
     * rewritten as it is stored.
     */
    @ModifyVariable(
            method = "initialCameraRecoil",
            at = @At("STORE"),
            ordinal = 3,
            require = 0
    )
    private static float pelvarix$scaleDeadshotRecoil(float pitchRecoil) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, the recoil is returned unchanged. Otherwise a multiplier of 0.5
        // turns 2.0 into 1.0.
        if (player == null) {
            return pitchRecoil;
        }
        return pitchRecoil * (float)
                ZombieAugmentManager.getDeadshotRecoilMultiplierForCurrentSide(player);
    }
}
