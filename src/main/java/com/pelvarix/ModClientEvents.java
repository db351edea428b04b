/*
 * Client-side mod-bus subscriber that sets up rendering. It registers the mystery box block-entity
 * renderer and its separate base and lid models. It also adds two layers to both the wide and the
 * slim player renderer. One layer draws a zombie shield item on the player's back when it sits in
 * the chest slot. The other draws the item from an equipment quick-use visual frame in the main
 * hand, lifting it into place during the equip phase. Each layer pushes and pops its own pose, so
 * its transforms do not leak into later layers.
 */
package com.pelvarix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ModClientEvents {
  /**
   * Offsets in blocks from the body pivot, applied after the body transform. The scales shrink the
   * shield, and shrink its depth more (0.52 versus 0.92) so it lies flatter.
   */
  private static final double ZOMBIE_SHIELD_BACK_Y = 0.27D;
  private static final double ZOMBIE_SHIELD_BACK_Z = 0.12D;
  private static final float ZOMBIE_SHIELD_WIDTH_HEIGHT_SCALE = 0.92f;
  private static final float ZOMBIE_SHIELD_DEPTH_SCALE = 0.52f;

  private ModClientEvents() {
  }

  public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
    event.registerBlockEntityRenderer(ModBlockEntities.MYSTERY_BOX.get(), MysteryBoxRenderer::new);
  }

  /**
   * Models registered this way are baked even though no block state references them, so the
   * renderer can look them up by these locations.
   */
  public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
    event.register(MysteryBoxRenderer.BASE_MODEL);
    event.register(MysteryBoxRenderer.LID_MODEL);
  }

  @SubscribeEvent
  public static void registerPlayerLayers(EntityRenderersEvent.AddLayers event) {
    // getSkin can return null for a model type. Each renderer that exists gets its own layer
    // instances.
    PlayerRenderer wideRenderer = event.getSkin(PlayerSkin.Model.WIDE);
    if (wideRenderer != null) {
      wideRenderer.addLayer(new ZombieShieldBackLayer(wideRenderer));
      wideRenderer.addLayer(new EquipmentWindupLayer(wideRenderer));
    }
    PlayerRenderer slimRenderer = event.getSkin(PlayerSkin.Model.SLIM);
    if (slimRenderer != null) {
      slimRenderer.addLayer(new ZombieShieldBackLayer(slimRenderer));
      slimRenderer.addLayer(new EquipmentWindupLayer(slimRenderer));
    }
  }

  private static final class ZombieShieldBackLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private ZombieShieldBackLayer(PlayerRenderer renderer) {
      super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource source, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
      ItemStack stack = player.getItemBySlot(EquipmentSlot.CHEST);
      // Only the shield item in the chest slot is drawn. Any other chestplate or an empty slot
      // draws nothing.
      if (!stack.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
        return;
      }
      poseStack.pushPose();
      // Applying the body part's transform first makes the shield follow body pose, such as the
      // crouch tilt.
      getParentModel().body.translateAndRotate(poseStack);
      poseStack.translate(0.0D, ZOMBIE_SHIELD_BACK_Y, ZOMBIE_SHIELD_BACK_Z);
      // Together, the X and Y half-turns equal a single half-turn about Z.
      poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
      poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
      poseStack.scale(ZOMBIE_SHIELD_WIDTH_HEIGHT_SCALE, ZOMBIE_SHIELD_WIDTH_HEIGHT_SCALE, ZOMBIE_SHIELD_DEPTH_SCALE);
      // The FIXED display context applies the item's fixed-frame transform. The player id is used
      // as the render seed.
      Minecraft.getInstance().getItemRenderer().renderStatic(
          player,
          stack,
          ItemDisplayContext.FIXED,
          false,
          poseStack,
          source,
          player.level(),
          packedLight,
          OverlayTexture.NO_OVERLAY,
          player.getId()
      );
      poseStack.popPose();
    }
  }

  private static final class EquipmentWindupLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private EquipmentWindupLayer(PlayerRenderer renderer) {
      super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource source, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
      EquipmentQuickUseClientState.VisualFrame frame =
          EquipmentQuickUseClientState.getFrame(player.getUUID());
      // Nothing is drawn without a frame, with an empty stack, when the frame is not showing
      // equipment, or when the equipment is already held.
      if (frame == null
          || frame.stack().isEmpty()
          || !frame.showingEquipment()
          || frame.equipmentAlreadyHeld()) {
        return;
      }

      HumanoidArm arm = player.getMainArm();
      // The main arm picks both the hand to attach to and the sign of the sideways offset.
      boolean left = arm == HumanoidArm.LEFT;
      poseStack.pushPose();
      this.getParentModel().translateToHand(arm, poseStack);
      if (frame.phase() == EquipmentQuickUseClientState.VisualPhase.EQUIP) {
        // liftAmount falls from 1 to 0 as eased progress rises. At progress 0 the item is raised
        // 0.34, pushed 0.10 and tilted 10 degrees. At 0.5 these become 0.17, 0.05 and 5 degrees.
        // At 1 it rests in the hand. Other phases skip the lift.
        float liftAmount = 1.0F - frame.easedPhaseProgress();
        poseStack.translate(0.0D, 0.34D * liftAmount, 0.10D * liftAmount);
        poseStack.mulPose(Axis.XP.rotationDegrees(10.0F * liftAmount));
      }
      // This rotation, turn and offset match the placement used by the standard held-item layer.
      poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
      poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
      // The X offset is -1/16 for a left main arm and +1/16 for a right one, mirroring the item
      // across the hand.
      poseStack.translate((left ? -1.0D : 1.0D) / 16.0D, 0.125D, -0.625D);
      // Uses the third-person context for the chosen hand, with left telling the renderer to
      // mirror for the left hand.
      Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(
          player,
          frame.stack(),
          left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
          left,
          poseStack,
          source,
          packedLight
      );
      poseStack.popPose();
    }
  }
}
