// Stand-in for Minecraft 1.21.1: base entity renderer.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.getDisplayName(), this, poseStack, buffers, packedLight, partialTick);
        NeoForge.EVENT_BUS.post(event);
        if (event.canRender().isTrue() || event.canRender().isDefault() && shouldShowName(entity)) {
            renderNameTag(entity, event.getContent(), poseStack, buffers, packedLight, partialTick);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.isCustomNameVisible() && entity.hasCustomName();
    }

    /** Draws the name above the entity, facing the camera. */
    protected void renderNameTag(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers, int packedLight, float partialTick) {
        if (entityRenderDispatcher.distanceToSqr(entity) > 4096.0D) return;
        poseStack.pushPose();
        poseStack.translate(0.0F, entity.getBbHeight() + 0.5F, 0.0F);
        poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
        poseStack.scale(0.025F, -0.025F, 0.025F);
        Font font = Minecraft.getInstance().font;
        // Draws the text once in normal mode with no backdrop, whereas the game draws a
        // see-through pass with a translucent background and then, unless the entity is crouching,
        // a normal pass.
        font.drawInBatch(name, -font.width(name) / 2.0F, 0.0F, 0xFFFFFFFF, false, poseStack.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, packedLight);
        poseStack.popPose();
    }

    public abstract ResourceLocation getTextureLocation(T entity);
}
