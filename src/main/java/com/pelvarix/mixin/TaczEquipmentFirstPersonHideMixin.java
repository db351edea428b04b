/*
 * Changes TACZ's first-person gun renderer while the local player has an equipment quick-use
 * frame. needReInit is forced to false in every frame phase except REDRAW, and renderFirstPerson
 * is cancelled while the frame shows equipment. Both hooks look up the frame by player UUID in
 * EquipmentQuickUseClientState. Both use require = 0, so a missing target turns a hook off instead
 * of failing.
 */
package com.pelvarix.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.pelvarix.EquipmentQuickUseClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer", remap = false)
public abstract class TaczEquipmentFirstPersonHideMixin {
    @Inject(method = "needReInit", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private void pelvarix$holdGunPutAwayDuringEquipment(ItemStack stack,
                                                          CallbackInfoReturnable<Boolean> callback) {
        LocalPlayer player = Minecraft.getInstance().player;
        // needReInit receives only a stack, so the player comes from the client instance; with no
        // player, TACZ's own answer stands.
        if (player == null) {
            return;
        }
        EquipmentQuickUseClientState.VisualFrame frame =
                EquipmentQuickUseClientState.getFrame(player.getUUID());
        // In the REDRAW phase TACZ's own result is kept; every other phase of an active frame
        // reports false.
        if (frame != null && frame.phase() != EquipmentQuickUseClientState.VisualPhase.REDRAW) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "renderFirstPerson", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private void pelvarix$hideGunWhileEquipmentIsInHand(LocalPlayer player, ItemStack stack,
                                                          ItemDisplayContext transformType,
                                                          PoseStack poseStack,
                                                          MultiBufferSource bufferSource,
                                                          int packedLight, float partialTick,
                                                          CallbackInfo callback) {
        if (player == null) {
            return;
        }
        EquipmentQuickUseClientState.VisualFrame frame =
                EquipmentQuickUseClientState.getFrame(player.getUUID());
        // A frame that exists but is not showing equipment still lets the gun render.
        if (frame != null && frame.showingEquipment()) {
            callback.cancel();
        }
    }
}
