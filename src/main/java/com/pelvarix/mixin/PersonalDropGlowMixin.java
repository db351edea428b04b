/*
 * Forces Minecraft.shouldEntityAppearGlowing to return true for entities that ClientZombiesData
 * marks as visible personal drops, which gives them an outline; vanilla decides for every other
 * entity.
 */
package com.pelvarix.mixin;

import com.pelvarix.ClientZombiesData;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class PersonalDropGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing", at = @At("HEAD"), cancellable = true)
    private void pelvarix$forceOwnerOnlyPersonalDropOutline(Entity entity,
                                                              CallbackInfoReturnable<Boolean> callback) {
        // The lookup uses the network entity ID. A false result does not force false; it leaves
        // vanilla's glow logic in charge.
        if (entity != null && ClientZombiesData.isPersonalDropVisible(entity.getId())) {
            callback.setReturnValue(true);
        }
    }
}
