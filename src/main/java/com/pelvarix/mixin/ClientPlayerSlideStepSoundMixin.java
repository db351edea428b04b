/*
 * Cancels Player.playStepSound on client-side player instances while ZombieSlideClientHandler
 * reports a slide visual pose, which mutes footsteps during the slide.
 * ServerPlayerSlideStepSoundMixin pairs with it by checking server slide state for ServerPlayer
 * instances.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieSlideClientHandler;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ClientPlayerSlideStepSoundMixin {
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void pelvarix$silenceClientSlideFootsteps(BlockPos pos, BlockState state,
                                                        CallbackInfo callbackInfo) {
        // The cast through Object is needed because the mixin class is not a Player subtype to the
        // compiler; server players fail the instanceof test and fall through.
        if ((Object) this instanceof AbstractClientPlayer && ZombieSlideClientHandler.isSlideVisualPose((AbstractClientPlayer) (Object) this)) {
            callbackInfo.cancel();
        }
    }
}
