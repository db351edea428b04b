/*
 * On the client only, runs at the head of class_1007.method_4215 and passes the player and the
 * class_4587 argument to ZombieSlideClientHandler.translateSlideRender. Because it runs before the
 * method body, any change the handler makes to that class_4587 is in place for everything the
 * method later does with it. The hook never cancels.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieSlideClientHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class PlayerRendererSlideTranslateMixin {
    @Inject(method = "method_4215", at = @At("HEAD"))
    private void pelvarix$translateSlidingPlayer(class_742 player, float entityYaw,
                                                   float partialTick, class_4587 poseStack,
                                                   class_4597 buffer, int packedLight,
                                                   CallbackInfo ci) {
        ZombieSlideClientHandler.translateSlideRender(player, poseStack);
    }
}
