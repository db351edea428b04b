/*
 * Runs in class_3244.method_12066 just before its first call to class_3222.method_6122. The rest
 * of the handler is cancelled when the packet action is class_2846.class_2847.field_12969 and
 * ZombieWeaponAmmoManager.shouldBlockHandSwap agrees for this listener's player. Any other action
 * returns at once, so that one action is the only one that can be blocked.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieWeaponAmmoManager;

import net.minecraft.class_2846;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ServerGamePacketListenerSwapRestrictionMixin {
    /**
     * Shadowed field of the target class that holds the player this listener serves; it is only
     * read here, never written.
     */
    @Shadow
    public class_3222 field_14140;

    @Inject(
            method = "method_12066",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3222;method_6122(Lnet/minecraft/class_1268;Lnet/minecraft/class_1799;)V", ordinal = 0),
            cancellable = true,
            require = 0)
    private void pelvarix$blockHandSwap(class_2846 packet, CallbackInfo ci) {
        if (packet.method_12363() != class_2846.class_2847.field_12969) {
            return;
        }
        if (ZombieWeaponAmmoManager.shouldBlockHandSwap(field_14140)) {
            ci.cancel();
        }
    }
}
