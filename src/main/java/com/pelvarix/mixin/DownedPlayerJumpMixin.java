/*
 * Cancels the jump method class_1309.method_6043 before it runs for class_3222 instances whenever
 * ZombieSpectateHandler.suppressDownedJump returns true; every other entity jumps normally.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieSpectateHandler;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class DownedPlayerJumpMixin {
    @Inject(method = "method_6043", at = @At("HEAD"), cancellable = true)
    private void pelvarix$blockDownedServerJump(CallbackInfo ci) {
        // The check is made on every jump call, so a player can jump again as soon as the handler
        // returns false.
        if ((Object) this instanceof class_3222 player && ZombieSpectateHandler.suppressDownedJump(player)) {
            ci.cancel();
        }
    }
}
