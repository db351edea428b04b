/*
 * Hides the main-hand item in third-person held-item rendering while an equipment quick-use frame
 * is showing equipment that replaces the weapon. Frames are looked up by player UUID in
 * EquipmentQuickUseClientState. Off-hand rendering and non-player entities go through vanilla
 * untouched.
 */
package com.pelvarix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvarix.EquipmentQuickUseClientState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerEquipmentMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void pelvarix$hideRealMainHandDuringEquipmentThrow(LivingEntity livingEntity,
                                                                 ItemStack itemStack, ItemDisplayContext displayContext,
                                                                 HumanoidArm humanoidArm, PoseStack poseStack,
                                                                 MultiBufferSource bufferSource, int packedLight,
                                                                 CallbackInfo callbackInfo) {
        // Only the player's main arm is considered, so for a left-handed player the left arm is
        // the one that can be hidden.
        if (!(livingEntity instanceof AbstractClientPlayer player)
                || humanoidArm != player.getMainArm()) {
            return;
        }

        EquipmentQuickUseClientState.VisualFrame frame =
                EquipmentQuickUseClientState.getFrame(player.getUUID());
        // No frame means this player has no quick use in progress.
        if (frame == null) {
            return;
        }
        // Showing equipment without replacing the weapon still renders the real item; cancellation
        // needs both flags to be true.
        if (frame.showingEquipment()) {
            if (frame.replacesWeapon()) {
                callbackInfo.cancel();
            }
            return;
        }
    }
}
