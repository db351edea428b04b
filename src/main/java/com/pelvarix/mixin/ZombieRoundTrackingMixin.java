package com.pelvarix.mixin;

import com.pelvarix.ZombieTrackingHandler;

import net.minecraft.class_1642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1642.class)
public abstract class ZombieRoundTrackingMixin {

    // Runs at the start of every zombie tick so each ticking zombie gets tracked.
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void pelvarix$trackRoundZombie(CallbackInfo ci) {
        // This is called on every tick of each zombie, so onZombieTick must handle repeated calls
        // for the same zombie.
        ZombieTrackingHandler.onZombieTick((class_1642) (Object) this);
    }
}
