package com.pelvarix.mixin;

import com.pelvarix.ClientZombiesData;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1309.class)
public abstract class DownedLocalPlayerJumpMixin {
    /**
     * Client half of the downed jump block. It cancels only for the local player, so the client
     * does not predict a jump that the server suppresses.
     */
    @Inject(method = "method_6043", at = @At("HEAD"), cancellable = true)
    private void pelvarix$blockDownedClientJump(CallbackInfo ci) {
        if ((Object) this instanceof class_746 && ClientZombiesData.isActionBlocked()) {
            ci.cancel();
        }
    }
}
