/*
 * Cancels ConfigKey.onOpenConfig at its head whenever no mod with id cloth-config is loaded, so
 * the method body runs only when that mod is present. ModList is asked again on each call, with no
 * caching.
 */
package com.pelvarix.mixin;

import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/tacz/guns/client/input/ConfigKey", remap = false)
public abstract class TaczConfigKeySpamMixin {
    @Inject(method = "onOpenConfig", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pelvarix$suppressMissingClothConfigWarning(CallbackInfo callbackInfo) {
        if (!ModList.get().isLoaded("cloth-config")) {
            callbackInfo.cancel();
        }
    }
}
