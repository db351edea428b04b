/*
 * Rewrites the first double argument of class_1309.method_6005 on entry, before the method reads
 * it. The value goes through ZombiePointHandler first, and that result goes through
 * ZombieAugmentManager, so the point change always comes before the augment change.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieAugmentManager;
import com.pelvarix.ZombiePointHandler;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class LivingEntityKnockbackMixin {
    @ModifyVariable(
            method = "method_6005",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 0)
    private double pelvarix$modifyKnockbackStrength(double strength) {
        class_1309 self = (class_1309) (Object) this;
        double modified = ZombiePointHandler.modifyKnockbackStrength(self, strength);
        // The double is narrowed to float for the augment call, so any precision beyond float is
        // lost before the final value is returned as the new argument.
        return ZombieAugmentManager.modifyKnockbackStrength(self, (float) modified);
    }
}
