/*
 * Draws beacon-style beams on the client above each mystery box position in ClientMysteryBoxData
 * while a game is in progress. The beams are hidden near the player and fade in with distance. The
 * handler runs once per frame at the after-particles stage and reads each box's block state from
 * the client level to place its beam. Depth testing is turned off so the beams show through
 * terrain, and render state is restored only when at least one beam was queued.
 */
package com.pelvarix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class MysteryBoxBeaconRenderer {
    /**
     * Beams within 36 blocks of the player are skipped, and between 36 and 108 blocks their alpha
     * and width ramp up linearly.
     */
    private static final double HIDE_DISTANCE = 36D;
    private static final double FULL_BRIGHTNESS_DISTANCE = 108D;
    private static final int BEAM_RGB = 0x55CCFF;

    private MysteryBoxBeaconRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages per frame, so without this filter the beams would be
        // drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || !ClientZombiesData.isGameInProgress()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null) {
            return;
        }

        Vec3 cameraPosition = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        boolean renderedAny = false;

        for (BlockPos ownerPos : ClientMysteryBoxData.getOwnerBlockPositions()) {
            BlockState ownerState = minecraft.level.getBlockState(ownerPos);
            double beaconX = ownerPos.getX() + 0.5D;
            double beaconZ = ownerPos.getZ() + 0.5D;

            // Shift the beam toward the right half so it sits between both halves of the box
            if (ownerState.is(ModRegistries.MYSTERY_BOX.get()) && ownerState.hasProperty(MysteryBoxBlock.FACING)) {
                Direction rightSide = MysteryBoxBlock.getRightDirection(ownerState.getValue(MysteryBoxBlock.FACING));
                // With a right-side step of +1 on X, a box at x=10 gets beaconX 11.0, which is the
                // edge shared with the right half, instead of 10.5.
                beaconX += rightSide.getStepX() * 0.5D;
                beaconZ += rightSide.getStepZ() * 0.5D;
            }

            // The beam starts on top of the box block. Distance is measured from the player rather
            // than the camera, so third-person views do not change the fade.
            double beaconY = ownerPos.getY() + 1D;
            double distance = Math.sqrt(minecraft.player.distanceToSqr(beaconX, beaconY, beaconZ));
            if (distance <= HIDE_DISTANCE) {
                continue;
            }

            // Example: at distance 72, fade = (72-36)/72 = 0.5, so alpha = round(127.5) = 128 and
            // scale = 0.775. At 108 or more, fade clamps to 1, giving alpha 255 and scale 1.0.
            float fade = (float) Mth.clamp((distance - HIDE_DISTANCE) / (FULL_BRIGHTNESS_DISTANCE - HIDE_DISTANCE), 0, 1);

            int alpha = Mth.clamp(Math.round(255 * fade), 0, 255);
            // Packs ARGB, with the fade alpha in the top byte over the fixed 24-bit colour.
            int beamColor = (alpha << 24) | BEAM_RGB;
            float beamScale = 0.55F + (0.45F * fade);

            poseStack.pushPose();
            // The pose stack is camera-relative here, so the world position is shifted by the
            // camera position.
            poseStack.translate(beaconX - cameraPosition.x, beaconY - cameraPosition.y, beaconZ - cameraPosition.z);
            // The beam runs 64 blocks past the build limit above the box, and is never shorter
            // than 32.
            int vanillaHeight = Math.max(32, minecraft.level.getMaxBuildHeight() - ownerPos.getY() + 64);
            // These calls repeat for each beam, but the state is restored only once, after the
            // batch below.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            BeaconRenderer.renderBeaconBeam(poseStack, buffers, BeaconRenderer.BEAM_LOCATION, partialTick, 1F, minecraft.level.getGameTime(), 0, vanillaHeight, beamColor, 0.18F * beamScale, 0.24F * beamScale);
            poseStack.popPose();
            renderedAny = true;
        }

        if (renderedAny) {
            // The buffered beam geometry is flushed while depth testing is still off, so it draws
            // without depth testing. Only after that is the depth state put back.
            buffers.endBatch();
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
        }
    }
}
