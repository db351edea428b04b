package com.pelvarix.mixin;

import com.pelvarix.ZombieSlideClientHandler;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a sliding player as flying to TACZ's third-person animation manager, so TACZ
 * keeps a stable airborne pose for the whole slide.
 */
@Mixin(targets = "com.tacz.guns.compat.playeranimator.animation.AnimationManager", remap = false)
public abstract class TaczSlideThirdPersonAnimationMixin {
    /**
     * The handler is static because TACZ's isFlying is static. Returning true at HEAD skips TACZ's
     * own check; non-sliding players get TACZ's usual answer.
     */
    @Inject(method = "isFlying(Lnet/minecraft/client/player/AbstractClientPlayer;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false, require = 0)
    private static void pelvarix$useStableTaczPoseDuringSlide(AbstractClientPlayer player,
                                                                CallbackInfoReturnable<Boolean> cir) {
        if (ZombieSlideClientHandler.isSlideVisualPose(player)) {
            cir.setReturnValue(true);
        }
    }
}
