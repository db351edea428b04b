// Stand-in for Minecraft 1.21.1: finds each block entity's renderer and renders it relative to the camera.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public class BlockEntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    public Camera camera;

    public BlockEntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void prepare(Camera camera) {
        this.camera = camera;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        if (renderers == null) {
            // The stand-in of the resource reload: every registered provider makes its renderer once.
            renderers = new HashMap<>();
            BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(minecraft);
            EntityRenderersEvent.RegisterRenderers.blockEntityRenderers().forEach((type, provider) -> renderers.put(type, provider.create(context)));
        }
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }

    /** Renders one block entity if it has a renderer and is within its view distance; false if nothing was rendered. */
    public <E extends BlockEntity> boolean render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null || camera == null || blockEntity.getLevel() == null
                || !renderer.shouldRender(blockEntity, camera.getPosition())) {
            return false;
        }
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.pushPose();
        poseStack.translate(pos.getX() - camera.getPosition().x, pos.getY() - camera.getPosition().y, pos.getZ() - camera.getPosition().z);
        renderer.render(blockEntity, partialTick, poseStack, buffers, 0x00F000F0, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        return true;
    }
}
