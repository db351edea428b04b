/*
 * Wraps class_1309.method_5643 so that ZombieDamageIndicatorManager sees each call twice. The
 * first call comes on entry, before any of the method body runs. The second comes on return, where
 * the boolean result picks between onDamageApplied, which also gets the source, and
 * onDamageRejected. With require = 0, a missing target does not stop loading, but neither hook
 * then runs.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieDamageIndicatorManager;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class LivingEntityDamageIndicatorMixin {
    @Inject(method = "method_5643", at = @At("HEAD"), require = 0)
    private void pelvarix$capturePreDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        ZombieDamageIndicatorManager.onBeforeDamageApplied((class_1309) (Object) this);
    }

    @Inject(method = "method_5643", at = @At("RETURN"), require = 0)
    private void pelvarix$emitPostDamage(class_1282 source, float amount, CallbackInfoReturnable<Boolean> cir) {
        class_1309 self = (class_1309) (Object) this;
        // RETURN injects before every return of method_5643, so each exit path reaches exactly one
        // of these two branches; getReturnValueZ reads the primitive boolean result.
        if (cir.getReturnValueZ()) {
            ZombieDamageIndicatorManager.onDamageApplied(self, source);
        } else {
            ZombieDamageIndicatorManager.onDamageRejected(self);
        }
    }
}
