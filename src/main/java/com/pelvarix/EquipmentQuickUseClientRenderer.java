/*
 * Animates quick use of equipment on the client, in first person and in third person. On each
 * main-hand render it reads the local player's visual frame. During holster and redraw it only
 * shifts the pose so the normal weapon lowers or rises, skipped when
 * EquipmentTaczAnimationBridge.isLocalTaczGun is true. Equipment already held just gets a windup
 * offset; otherwise the vanilla hand is cancelled and the frame's stack is drawn directly. Public
 * helpers apply matching arm rotations and held-item holster offsets for third-person model
 * rendering.
 */
package com.pelvarix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class EquipmentQuickUseClientRenderer {
    private EquipmentQuickUseClientRenderer() {
    }

    /**
     * Highest priority runs this before normal-priority listeners, so its pose changes and
     * cancellation come first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderHand(RenderHandEvent event) {
        // Only the main hand is animated; the off hand renders unchanged.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        AbstractClientPlayer player = minecraft.player;
        EquipmentQuickUseClientState.VisualFrame frame = EquipmentQuickUseClientState.getFrame(player.getUUID());
        if (frame == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        HumanoidArm arm = player.getMainArm();
        boolean leftHand = arm == HumanoidArm.LEFT;
        // side mirrors X offsets and Y/Z rotations for left-handed players.
        int side = leftHand ? -1 : 1;
        boolean taczGun = EquipmentTaczAnimationBridge.isLocalTaczGun(player.getUUID());

        // Holster and redraw only translate the pose stack without cancelling, so vanilla draws
        // the current weapon shifted.
        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.HOLSTER) {
            if (!taczGun) {
                applyFirstPersonWeaponHolster(poseStack, side, frame.easedPhaseProgress());
            }
            return;
        }

        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.REDRAW) {
            if (!taczGun && frame.replacesWeapon()) {
                applyFirstPersonWeaponRedraw(poseStack, frame.easedPhaseProgress());
            }
            return;
        }

        if (frame.stack().isEmpty()) {
            return;
        }

        // When the equipment is already in hand, vanilla renders it with the windup pose added.
        if (frame.equipmentAlreadyHeld()) {
            applyHeldEquipmentWindup(poseStack, side, frame);
            return;
        }

        // Vanilla rendering is cancelled and the frame's stack is drawn at a fixed hand offset
        // inside a push/pop, so these transforms do not leak to later rendering.
        event.setCanceled(true);
        poseStack.pushPose();
        poseStack.translate(side * 0.56D, -0.52D, -0.72D);
        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.EQUIP) {
            applyTemporaryEquipmentRise(poseStack, frame.easedPhaseProgress());
        } else {
            applyTemporaryEquipmentWindup(poseStack, side, frame);
        }

        minecraft.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
                player,
                frame.stack(),
                leftHand ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                leftHand,
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight()
        );
        poseStack.popPose();
    }

    public static void applyFirstPersonWeaponHolster(PoseStack poseStack, int side, float amount) {
        // Progress is clamped to 0..1; at 0.5 the weapon sits 0.3 lower, and at 1 it is 0.6 lower.
        float p = Math.max(0.0F, Math.min(1.0F, amount));
        poseStack.translate(0.0D, -0.60D * p, 0.0D);
    }

    private static void applyFirstPersonWeaponRedraw(PoseStack poseStack, float amount) {
        float p = Math.max(0.0F, Math.min(1.0F, amount));
        // The inverse of the holster: 0.6 down at progress 0, back to rest at 1.
        poseStack.translate(0.0D, -0.60D * (1.0F - p), 0.0D);
    }

    /**
     * Windup pulls the item back and release swings it forward; for a throwable with full windup,
     * pitch goes from 13° at release 0 to −17° at release 1.
     */
    private static void applyHeldEquipmentWindup(PoseStack poseStack, int side, EquipmentQuickUseClientState.VisualFrame frame) {
        float wind = frame.slowWindup();
        float release = frame.easedRelease();
        if (frame.throwable()) {
            poseStack.translate(side * 0.04D * wind, 0.055D * wind - 0.035D * release, 0.12D * wind - 0.17D * release);
            poseStack.mulPose(Axis.XP.rotationDegrees(13.0F * wind - 30.0F * release));
            poseStack.mulPose(Axis.YP.rotationDegrees(side * (-8.0F * wind + 16.0F * release)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * (6.0F * wind - 12.0F * release)));
        } else {
            poseStack.translate(side * -0.06D * wind, 0.105D * wind - 0.05D * release, 0.085D * wind - 0.035D * release);
            poseStack.mulPose(Axis.XP.rotationDegrees(-24.0F * wind + 12.0F * release));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * -18.0F * wind));
        }
    }

    private static void applyTemporaryEquipmentRise(PoseStack poseStack, float amount) {
        float p = Math.max(0.0F, Math.min(1.0F, amount));
        // Raises the temporary item from 0.6 below into place as progress goes from 0 to 1.
        poseStack.translate(0.0D, -0.60D * (1.0F - p), 0.0D);
    }

    /**
     * Same shape as the held-equipment windup with slightly smaller amplitudes, applied after the
     * fixed hand offset.
     */
    private static void applyTemporaryEquipmentWindup(PoseStack poseStack, int side, EquipmentQuickUseClientState.VisualFrame frame) {
        float wind = frame.slowWindup();
        float release = frame.easedRelease();
        if (frame.throwable()) {
            poseStack.translate(side * 0.045D * wind, 0.035D * wind, 0.065D * wind - 0.085D * release);
            poseStack.mulPose(Axis.XP.rotationDegrees(7.0F * wind - 21.0F * release));
            poseStack.mulPose(Axis.YP.rotationDegrees(side * (-7.0F * wind + 15.0F * release)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * (5.0F * wind - 13.0F * release)));
        } else {
            poseStack.translate(side * -0.055D * wind, 0.090D * wind - 0.045D * release, 0.070D * wind - 0.030D * release);
            poseStack.mulPose(Axis.XP.rotationDegrees(-22.0F * wind + 10.0F * release));
            poseStack.mulPose(Axis.ZP.rotationDegrees(side * -16.0F * wind));
        }
    }

    /**
     * Adds rotations in radians to the main arm only while the frame shows equipment, then copies
     * them to the sleeve so the overlay follows the arm.
     */
    public static void applyThirdPersonPose(AbstractClientPlayer player, PlayerModel<?> model) {
        EquipmentQuickUseClientState.VisualFrame frame = EquipmentQuickUseClientState.getFrame(player.getUUID());
        if (frame == null || !frame.showingEquipment()) {
            return;
        }

        int side = player.getMainArm() == HumanoidArm.LEFT ? -1 : 1;
        ModelPart arm = player.getMainArm() == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        ModelPart sleeve = player.getMainArm() == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve;
        float wind = frame.slowWindup();
        float release = frame.easedRelease();
        if (frame.throwable()) {
            arm.xRot += (float) Math.toRadians(48.0D) * wind + (float) Math.toRadians(-112.0D) * release;
            arm.yRot += side * ((float) Math.toRadians(-7.0D) * wind + (float) Math.toRadians(6.0D) * release);
            arm.zRot += side * ((float) Math.toRadians(10.0D) * wind - (float) Math.toRadians(14.0D) * release);
        } else {
            arm.xRot += (float) Math.toRadians(-58.0D) * wind + (float) Math.toRadians(22.0D) * release;
            arm.yRot += side * (float) Math.toRadians(-30.0D) * wind;
            arm.zRot += side * (float) Math.toRadians(-24.0D) * wind;
        }
        sleeve.copyFrom(arm);
    }

    /**
     * Holster lifts and pushes the held item and tilts it, and redraw reverses this; at holster
     * progress 0.5 it moves 0.19 up, 0.05 forward and tilts 3.5°. Other phases leave the pose
     * unchanged.
     */
    public static void applyThirdPersonHeldItemHolster(PoseStack poseStack, EquipmentQuickUseClientState.VisualFrame frame) {
        if (frame == null) {
            return;
        }
        float amount;
        if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.HOLSTER) {
            amount = frame.easedPhaseProgress();
        } else if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.REDRAW) {
            amount = 1.0F - frame.easedPhaseProgress();
        } else {
            return;
        }

        float p = Math.max(0.0F, Math.min(1.0F, amount));
        poseStack.translate(0.0D, 0.38D * p, 0.10D * p);
        poseStack.mulPose(Axis.XP.rotationDegrees(7.0F * p));
    }
}
