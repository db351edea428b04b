/*
 * Adjusts the gun mod's per-tick aim handling for a shooter. Inside tickSprint, the read of the
 * data holder's isAiming field returns false while the compat helper is enabled, so that tick's
 * sprint logic sees no aiming. After tickSprint ends, keepGunRaised is handed this aim object, so
 * it runs each tick after the original method's own work.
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
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityAim", remap = false)
public abstract class TaczStaminUpSprintStateMixin {

    @Shadow
    @Final
    private LivingEntity shooter;

    /**
     * Opcode 180 is GETFIELD; the field itself is left untouched, so other readers of isAiming
     * still see the true aiming state.
     */
    @Redirect(method = "tickSprint", at = @At(value = "FIELD", target = "Lcom/tacz/guns/entity/shooter/ShooterDataHolder;isAiming:Z", opcode = 180), remap = false, require = 0, expect = 0)
    private boolean pelvarix$doNotCancelSprintForAds(@Coerce Object dataHolder) {
        if (TaczSprintFireCompat.isEnabled(this.shooter)) {
            return false;
        }
        return TaczSprintFireCompat.readAimingFlag(dataHolder);
    }

    /**
     * TAIL puts the call after tickSprint's own logic, so nothing later in that same call
     * overwrites what keepGunRaised sets.
     */
    @Inject(method = "tickSprint", at = @At("TAIL"), remap = false, require = 0)
    private void pelvarix$keepGunRaised(CallbackInfo callbackInfo) {
        if (TaczSprintFireCompat.isEnabled(this.shooter)) {
            TaczSprintFireCompat.keepGunRaised(this);
        }
    }
}
