/*
 * Offers vertical scroll movement to GobblegumClientHandler before class_312.method_1598 handles
 * it, and skips the normal scroll handling whenever the handler returns true.
 */
package com.pelvarix.mixin;

import com.pelvarix.GobblegumClientHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public abstract class GobblegumMouseScrollMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void pelvarix$onScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // A purely horizontal scroll (vertical equal to 0.0) never reaches the handler and always
        // passes through unchanged.
        if (vertical != 0.0 && GobblegumClientHandler.onMouseScroll(vertical)) {
            ci.cancel();
        }
    }
}
