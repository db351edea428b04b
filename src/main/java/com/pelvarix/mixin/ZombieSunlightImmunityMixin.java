/*
 * Makes any zombie carrying one of three entity tags report not sun-sensitive by cancelling
 * isSunSensitive at its head with false; untagged zombies fall through to the vanilla check.
 */
package com.pelvarix.mixin;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Zombie.class)
public abstract class ZombieSunlightImmunityMixin {

    @Inject(method = "isSunSensitive", at = @At("HEAD"), cancellable = true)
    private void pelvarix$disableRoundZombieSunSensitivity(CallbackInfoReturnable<Boolean> callback) {
        Zombie zombie = (Zombie) (Object) this;
        if (zombie.getTags().contains("round_zombie")
                || zombie.getTags().contains("pelvarix_trial_enemy")
                || zombie.getTags().contains("zombies_test_dummy")) {
            callback.setReturnValue(false);
        }
    }
}
