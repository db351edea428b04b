/*
 * At the head of class_3222.method_14247, lets three handlers act on the player in a fixed order:
 * MysteryBoxManager, then ZombieWallBuyEditorHandler, then ZombieStarterKitManager. The hook never
 * cancels, so the original method body runs after all three.
 */
package com.pelvarix.mixin;

import com.pelvarix.MysteryBoxManager;
import com.pelvarix.ZombieStarterKitManager;
import com.pelvarix.ZombieWallBuyEditorHandler;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public abstract class ServerPlayerContainerCloseMixin {
    @Inject(method = "method_14247", at = @At("HEAD"))
    private void pelvarix$saveEditorsBeforeClose(CallbackInfo ci) {
        class_3222 player = (class_3222)(Object)this;
        MysteryBoxManager.onWonderWeaponEditorClose(player);
        ZombieWallBuyEditorHandler.onContainerClose(player);
        ZombieStarterKitManager.onContainerClose(player);
    }
}
