/*
 * Cancels LivingEntity.jumpFromGround before it runs when the entity is the LocalPlayer and
 * ClientZombiesData reports actions blocked. This stops the jump on the client, alongside the
 * class_3222 check in DownedPlayerJumpMixin.
 */
package com.pelvarix.mixin;

import com.pelvarix.ClientZombiesData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class DownedLocalPlayerJumpMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void pelvarix$blockDownedClientJump(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a LivingEntity subtype
        // at compile time; other living entities and remote players are not affected.
        if ((Object) this instanceof LocalPlayer && ClientZombiesData.isActionBlocked()) {
            ci.cancel();
        }
    }
}
