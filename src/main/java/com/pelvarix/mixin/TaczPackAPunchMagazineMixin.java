package com.pelvarix.mixin;

import com.pelvarix.TaczCompatibility;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands TACZ's magazine size (attachments included) to the Pack-a-Punch upgrade, so TACZ's
 * reload, its HUD and the mod's own magazine reads all see the upgraded size.
 */
@Mixin(targets = "com.tacz.guns.util.AttachmentDataUtils", remap = false)
public abstract class TaczPackAPunchMagazineMixin {
    @Inject(method = "getAmmoCountWithAttachment", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private static void pelvarix$applyPackAPunchMagazine(ItemStack gunStack, @Coerce Object gunData,
                                                        CallbackInfoReturnable<Integer> callback) {
        callback.setReturnValue(TaczCompatibility.getPackAPunchMagazineCapacity(gunStack, callback.getReturnValue()));
    }
}
