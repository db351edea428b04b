// Stand-in for Minecraft 1.21.1: draws held items and the first-person hands; the stand-in records them into the buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ItemInHandRenderer {
    private final Minecraft minecraft;

    public ItemInHandRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        if (stack.isEmpty()) return;
        minecraft.getItemRenderer().renderStatic(entity, stack, context, leftHand, poseStack, buffers,
                entity.level(), packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, entity.getId());
    }

    /** Draws each first-person hand, as the frame does after the level: RenderHandEvent first (cancelled = not drawn). */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffers, LocalPlayer player, int packedLight) {
        float pitch = player.getViewXRot(partialTick);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // This stub passes 0 for equip and swing progress, unlike Minecraft, which passes the
            // hand's current progress for each.
            if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffers, packedLight, partialTick, pitch, 0.0F, 0.0F, stack)).isCanceled()) {
                renderArmWithItem(player, hand, stack, poseStack, buffers, packedLight);
            }
        }
        buffers.endBatch();
    }

    /** The held item at the hand's place, or the bare main arm when that hand is empty. */
    private void renderArmWithItem(AbstractClientPlayer player, InteractionHand hand, ItemStack stack, PoseStack poseStack,
                                   MultiBufferSource buffers, int packedLight) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        boolean right = arm == HumanoidArm.RIGHT;
        poseStack.pushPose();
        if (!stack.isEmpty()) {
            // These are fixed offsets. This stub applies no swing, equip, bob or sway transforms,
            // unlike Minecraft's first-person hand rendering.
            poseStack.translate((right ? 1 : -1) * 0.56F, -0.52F, -0.72F);
            renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    !right, poseStack, buffers, packedLight);
        } else if (hand == InteractionHand.MAIN_HAND && !player.isInvisible()) {
            poseStack.translate((right ? 1 : -1) * 0.64F, -0.6F, -0.72F);
            PlayerRenderer renderer = minecraft.getEntityRenderDispatcher().hostPlayerRenderer(player.getSkin().model());
            if (right) renderer.renderRightHand(poseStack, buffers, packedLight, player);
            else renderer.renderLeftHand(poseStack, buffers, packedLight, player);
        }
        poseStack.popPose();
    }
}
