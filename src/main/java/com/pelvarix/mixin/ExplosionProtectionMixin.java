/*
 * Keeps protected blocks out of an explosion. At the head of class_1927.method_8350, every
 * position in the collection from method_8346 that
 * ZombieGameRestrictionHandler.isExplosionProtectedBlock accepts for the shadowed level is
 * removed, so the method body sees only the remaining positions.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieGameRestrictionHandler;

import net.minecraft.class_1927;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1927.class)
public abstract class ExplosionProtectionMixin {
    /**
     * Shadowed so the protection check receives the explosion's own class_1937 without a separate
     * accessor.
     */
    @Shadow
    @Final
    private class_1937 field_9187;

    @Inject(method = "method_8350", at = @At("HEAD"), require = 0)
    private void pelvarix$protectMapBlocks(boolean spawnParticles, CallbackInfo ci) {
        class_1927 explosion = (class_1927) (Object) this;
        explosion.method_8346().removeIf(pos -> ZombieGameRestrictionHandler.isExplosionProtectedBlock(field_9187, pos));
    }
}
