/*
 * Reshapes first-person item rendering while an equipment quick-use is in progress, driven by the
 * per-player VisualFrame from EquipmentQuickUseClientState. In the holster, redraw and
 * already-held windup cases it only adds a transform to poseStack, and the vanilla
 * class_759.method_3228 renders the held item with it. Otherwise it cancels vanilla and draws the
 * frame's own stack. For TaCZ guns, as reported by EquipmentTaczAnimationBridge, the holster and
 * redraw transforms are skipped.
 */
package com.pelvarix.mixin;

import com.pelvarix.EquipmentQuickUseClientRenderer;
import com.pelvarix.EquipmentQuickUseClientState;
import com.pelvarix.EquipmentTaczAnimationBridge;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_759;
import net.minecraft.class_811;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_759.class, priority = 2000)
public abstract class ItemInHandRendererEquipmentMixin {
    @Inject(method = "method_3228", at = @At("HEAD"), cancellable = true, require = 0)
    private void pelvarix$renderQuickEquipment(class_742 player, float partialTick, float pitch, class_1268 hand,
                                                 float swingProgress, class_1799 heldStack, float equipProgress,
                                                 class_4587 poseStack, class_4597 bufferSource, int packedLight,
                                                 CallbackInfo ci) {
        // Only the class_1268.field_5808 hand is handled; the other hand, a null player and a
        // player with no frame all render as usual.
        if (player == null || hand != class_1268.field_5808) {
            return;
        }

        EquipmentQuickUseClientState.VisualFrame frame = EquipmentQuickUseClientState.getFrame(player.method_5667());
        if (frame == null) {
            return;
        }

        class_1306 arm = player.method_6068();
        boolean leftHand = arm == class_1306.field_6182;
        // side flips the horizontal offsets: with side -1 the translate below uses x = -0.56
        // instead of 0.56.
        int side = leftHand ? -1 : 1;
        boolean taczGun = EquipmentTaczAnimationBridge.isLocalTaczGun(player.method_5667());
        // Phase is checked before the stack, so holster and redraw still apply when frame.stack()
        // is empty. Returning without cancelling leaves the transform on poseStack for the vanilla
        // render that follows.
        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.HOLSTER) {
            if (!taczGun) {
                EquipmentQuickUseClientRenderer.applyFirstPersonWeaponHolster(poseStack, side, frame.easedPhaseProgress());
            }
            return;
        }

        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.REDRAW) {
            if (!taczGun && frame.replacesWeapon()) {
                EquipmentQuickUseClientRenderer.applyFirstPersonWeaponRedraw(poseStack, frame.easedPhaseProgress());
            }
            return;
        }

        if (frame.stack().method_7960()) {
            return;
        }

        // Equipment already in hand is drawn by vanilla, with only the windup transform added.
        if (frame.equipmentAlreadyHeld()) {
            EquipmentQuickUseClientRenderer.applyHeldEquipmentWindup(poseStack, side, frame);
            return;
        }

        // From here vanilla is cancelled and the frame's stack replaces the held item. The push
        // and the matching pop at the end keep these transforms from leaking into later rendering.
        ci.cancel();
        poseStack.method_22903();
        poseStack.method_22904(side * 0.56, -0.52, -0.72);
        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.EQUIP) {
            EquipmentQuickUseClientRenderer.applyTemporaryEquipmentRise(poseStack, frame.easedPhaseProgress());
        } else {
            EquipmentQuickUseClientRenderer.applyTemporaryEquipmentWindup(poseStack, side, frame);
        }
        class_759 self = (class_759) (Object) this;
        // The display context follows the arm, so the item is drawn as held in the left or the
        // right hand.
        self.method_3233(player, frame.stack(), leftHand
                ? class_811.field_4321
                : class_811.field_4322,
                leftHand, poseStack, bufferSource, packedLight);
        poseStack.method_22909();
    }
}
