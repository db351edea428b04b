/*
 * Forwards each keyboard event from class_309.method_1466 to GobblegumClientHandler before normal
 * handling runs, passing key, scan code and action but not the window handle or modifiers. The
 * event is never cancelled, so vanilla input still processes every key.
 */
package com.pelvarix.mixin;

import com.pelvarix.GobblegumClientHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_309.class)
public abstract class GobblegumKeyboardInputMixin {
    @Inject(method = "method_1466", at = @At("HEAD"))
    private void pelvarix$onKeyPress(long window, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        GobblegumClientHandler.onKeyboardInput(key, scanCode, action);
    }
}
