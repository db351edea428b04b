// Stand-in for Minecraft 1.21.1: the game renderer; keeps the camera, draws the level and then the first-person hands.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer;
    private boolean renderHand = true;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public Camera getMainCamera() { return mainCamera; }
    public Minecraft getMinecraft() { return minecraft; }
    public void setRenderHand(boolean renderHand) { this.renderHand = renderHand; }
    public float getRenderDistance() { return 128F; }

    /** Finds what the crosshair is on (block or entity), as each frame does before the level is drawn. */
    public void pick(float partialTick) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null) return;
        minecraft.hitResult = entity.pick(5.0D, partialTick, false);
        minecraft.crosshairPickEntity = minecraft.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit ? hit.getEntity() : null;
    }

    /** Picks, sets the camera up for this frame, applies view bobbing (to poseStack, the projection's) and renders the level. */
    public void renderLevel(float partialTick, PoseStack poseStack) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null) return;
        pick(partialTick);
        mainCamera.setup(minecraft.level, entity, false, false, partialTick);
        if (minecraft.options.bobView().get()) bobView(poseStack, partialTick);
        minecraft.levelRenderer.renderLevel(partialTick == 1.0F ? net.minecraft.client.DeltaTracker.ONE : net.minecraft.client.DeltaTracker.ZERO,
                mainCamera, poseStack.last().pose());
        if (renderHand && !mainCamera.isDetached() && !minecraft.options.hideGui && minecraft.player != null && !minecraft.player.isSpectator()) {
            itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), minecraft.renderBuffers().bufferSource(), minecraft.player, 0x00F000F0);
        }
    }

    /** Sways the view with the steps of a walking player. */
    private void bobView(PoseStack poseStack, float partialTick) {
        if (!(minecraft.getCameraEntity() instanceof Player player)) return;
        float walked = -(player.walkDist + (player.walkDist - player.walkDistO) * partialTick);
        float bob = net.minecraft.util.Mth.lerp(partialTick, player.oBob, player.bob);
        poseStack.translate(Math.sin(walked * Math.PI) * bob * 0.5F, -Math.abs(Math.cos(walked * Math.PI) * bob), 0.0F);
    }

    public ItemInHandRenderer itemInHandRenderer() { return itemInHandRenderer; }
}
