// Stand-in for Minecraft 1.21.1: the game renderer; keeps the camera and the hand renderer, draws nothing.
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

    /** Sets the camera up for this frame and applies view bobbing, as a frame would. */
    public void renderLevel(float partialTick, PoseStack poseStack) {
        Entity entity = minecraft.getCameraEntity();
        if (entity == null || minecraft.level == null) return;
        mainCamera.setup(minecraft.level, entity, false, false, partialTick);
        bobView(poseStack, partialTick);
    }

    private void bobView(PoseStack poseStack, float partialTick) {
        if (!(minecraft.getCameraEntity() instanceof Player player)) return;
        if (!minecraft.options.bobView().get()) return;
        float dist = -(player.tickCount + partialTick) * 0.1F;
        float bob = player.isSprinting() ? 0.15F : 0.1F;
        poseStack.translate(Math.sin(dist * Math.PI) * bob * 0.5F, -Math.abs(Math.cos(dist * Math.PI) * bob), 0.0F);
    }

    public ItemInHandRenderer itemInHandRenderer() { return itemInHandRenderer; }
}
