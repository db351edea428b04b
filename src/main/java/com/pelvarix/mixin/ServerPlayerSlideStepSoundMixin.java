/*
 * Server-side counterpart of the client footstep mute: cancels Player.playStepSound for
 * ServerPlayer instances that ZombieSlideManager reports as sliding, looked up by UUID.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieSlideManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ServerPlayerSlideStepSoundMixin {
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void pelvarix$silenceServerSlideFootsteps(BlockPos pos, BlockState state,
                                                        CallbackInfo callbackInfo) {
        // Client-side players fail the instanceof test and are handled by the client mixin's
        // visual-pose check.
        if ((Object) this instanceof ServerPlayer player && ZombieSlideManager.isSliding(player.getUUID())) {
            callbackInfo.cancel();
        }
    }
}
