/*
 * Guards item frames that ZombieWallBuyInteractionHandler marks as wall-buy frames: at the head of
 * hurtServer it returns false so the original damage handling is skipped. A projectile that hit
 * such a frame is discarded. Other frames fall through untouched.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieWallBuyInteractionHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemFrame.class)
public abstract class WallBuyItemFrameDamageMixin {

    /**
     * require = 0 lets the mixin load without error when hurtServer cannot be matched; the guard
     * then never runs.
     */
    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void pelvarix$protectWallBuyFrame(
            ServerLevel level,
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        ItemFrame frame = (ItemFrame) (Object) this;
        if (!ZombieWallBuyInteractionHandler.isWallBuyFrame(frame)) {
            return;
        }

        Entity attacker = source.getDirectEntity();
        // A projectile source gets discard called on it only while isRemoved is false.
        if (attacker instanceof Projectile projectile && !projectile.isRemoved()) {
            projectile.discard();
        }

        // Setting a return value on this cancellable injection cancels the rest of hurtServer.
        cir.setReturnValue(false);
    }
}
