/*
 * Redirects the synced-aiming call inside the gun mod's server-side sprint status method so that
 * aiming reads as false for any shooter the compat helper reports enabled; other shooters still
 * get the real synced value through the helper.
 */
package com.pelvarix.mixin;

import com.pelvarix.TaczSprintFireCompat;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntitySprint", remap = false)
public abstract class TaczStaminUpServerSprintStatusMixin {

    @Shadow
    @Final
    private LivingEntity shooter;

    @Redirect(method = "getProcessedSprintStatus", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/api/entity/IGunOperator;getSynIsAiming()Z"), remap = false, require = 0, expect = 0)
    private boolean pelvarix$allowAdsWhileSprinting(@Coerce Object gunOperator) {
        return !TaczSprintFireCompat.isEnabled(this.shooter) && TaczSprintFireCompat.readSyncedAiming(gunOperator);
    }
}
