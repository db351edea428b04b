/*
 * Reports each class_1493 to HellhoundTrackingHandler at the start of every method_5773 call,
 * before the rest of that method runs. It fires for every instance of the class, so the handler
 * decides which ones it tracks.
 */
package com.pelvarix.mixin;

import com.pelvarix.HellhoundTrackingHandler;

import net.minecraft.class_1493;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1493.class)
public abstract class HellhoundRoundTrackingMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void pelvarix$trackRoundHellhound(CallbackInfo ci) {
        HellhoundTrackingHandler.onHellhoundTick((class_1493) (Object) this);
    }
}
