/*
 * Client-only mixin that replaces the boolean result of method_3921 on class_897, forcing it to
 * false for any entity that ZombieEnemyHealthBarRenderer.shouldHideVanillaNameTag flags.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieEnemyHealthBarRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public abstract class TestDummyNameTagMixin<T extends class_1297> {
    /**
     * Injecting at RETURN lets the method compute its own result first, which is then overwritten
     * only when needed.
     */
    @Inject(method = "method_3921", at = @At("RETURN"), cancellable = true)
    private void pelvarix$hideTestDummyName(
            T entity,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // Entities that are not class_1309 instances keep the original result.
        if (entity instanceof class_1309 living
                && ZombieEnemyHealthBarRenderer.shouldHideVanillaNameTag(living)) {
            cir.setReturnValue(false);
        }
    }
}
