package com.pelvarix.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(targets = "com/tacz/guns/client/input/ConfigKey", remap = false)
public abstract class TaczConfigKeySpamMixin {
    /**
     * When cloth-config is not loaded, onOpenConfig is cancelled and none of its body runs. With
     * cloth-config loaded it proceeds normally.
     */
    @Inject(method = "onOpenConfig", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void pelvarix$suppressMissingClothConfigWarning(CallbackInfo callbackInfo) {
        if (!FabricLoader.getInstance().isModLoaded("cloth-config")) {
            callbackInfo.cancel();
        }
    }
}
