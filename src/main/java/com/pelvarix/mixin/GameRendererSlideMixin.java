/*
 * Cancels GameRenderer.bobView at HEAD whenever ZombieSlideClientHandler asks to suppress view
 * bobbing, so none of the bobbing transforms reach the PoseStack.
 */
package com.pelvarix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvarix.ZombieSlideClientHandler;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererSlideMixin {
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void pelvarix$disableSlideViewBobbing(PoseStack poseStack, float partialTick,
                                                    CallbackInfo callbackInfo) {
        // The check takes neither the player nor partialTick, so the decision rests wholly on
        // handler state.
        if (ZombieSlideClientHandler.shouldSuppressViewBobbing()) {
            callbackInfo.cancel();
        }
    }
}
