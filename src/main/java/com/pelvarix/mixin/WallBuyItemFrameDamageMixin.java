package com.pelvarix.mixin;

import com.pelvarix.ZombieWallBuyInteractionHandler;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1533;
import net.minecraft.class_1676;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1533.class)
public abstract class WallBuyItemFrameDamageMixin {

    /**
     * With require = 0, the mod still loads if hurtServer is not found, but wall-buy frames then
     * lose this protection.
     */
    @Inject(
            method = "hurtServer",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void pelvarix$protectWallBuyFrame(
            class_3218 level,
            class_1282 source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        class_1533 frame = (class_1533) (Object) this;
        if (!ZombieWallBuyInteractionHandler.isWallBuyFrame(frame)) {
            return;
        }

        class_1297 attacker = source.method_5526();
        // A projectile source gets method_31472 called on it only while method_31481 is false.
        if (attacker instanceof class_1676 projectile && !projectile.method_31481()) {
            projectile.method_31472();
        }

        // Cancelling at HEAD with false means the original hurtServer body never runs for wall-buy
        // frames.
        cir.setReturnValue(false);
    }
}
