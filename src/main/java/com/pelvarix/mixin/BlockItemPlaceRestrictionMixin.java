/*
 * Lets ZombieGameRestrictionHandler refuse block placement from class_1747.method_7712 before the
 * method body runs, and only when the placer from context.method_8036() is a class_3222.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieGameRestrictionHandler;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockItemPlaceRestrictionMixin {
    /**
     * require = 0 means no error is raised if this target is not found.
     */
    @Inject(method = "method_7712", at = @At("HEAD"), cancellable = true, require = 0)
    private void pelvarix$restrictBlockPlacement(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        if (context.method_8036() instanceof class_3222 player
                && ZombieGameRestrictionHandler.shouldBlockPlacement(player)) {
            // setReturnValue also cancels, so the rest of method_7712 is skipped and the fixed
            // result class_1269.field_5814 is returned instead.
            cir.setReturnValue(class_1269.field_5814);
        }
    }
}
