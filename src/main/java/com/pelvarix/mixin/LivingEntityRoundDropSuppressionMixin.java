package com.pelvarix.mixin;

import com.pelvarix.TaczCompatibility;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1493;
import net.minecraft.class_1642;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEntityRoundDropSuppressionMixin {
    /**
     * && binds tighter than ||, so each tag check applies only to its own type. A class_1642 needs
     * "round_zombie", a class_1493 needs "round_hellhound", and any entity TaczCompatibility
     * reports passes.
     */
    private boolean pelvarix$suppressDrops() {
        class_1309 self = (class_1309)(Object)this;
        return self instanceof class_1642 && self.method_5752().contains("round_zombie")
                || self instanceof class_1493 && self.method_5752().contains("round_hellhound")
                || TaczCompatibility.isAlternateAmmoTurned(self);
    }

    /**
     * Cancelling at HEAD skips the whole loot body.
     */
    @Inject(method = "method_16080", at = @At("HEAD"), cancellable = true)
    private void pelvarix$suppressRoundLoot(class_3218 level, class_1282 source, CallbackInfo ci) {
        if (pelvarix$suppressDrops()) {
            ci.cancel();
        }
    }

    /**
     * Uses the same predicate as the loot hook, so loot and experience are always suppressed
     * together.
     */
    @Inject(method = "method_23883", at = @At("HEAD"), cancellable = true)
    private void pelvarix$suppressRoundExperience(class_1297 attacker, CallbackInfo ci) {
        if (pelvarix$suppressDrops()) {
            ci.cancel();
        }
    }
}
