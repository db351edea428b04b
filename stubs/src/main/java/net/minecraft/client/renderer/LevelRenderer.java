// Stand-in for Minecraft 1.21.1: renders the level (NeoForge stage events in order, entities, block entities; no terrain/GPU), recording draws in the buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class LevelRenderer {
    /**
     * Every entity is drawn at full brightness in this stub, unlike Minecraft, which uses the
     * light at the entity's position.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final RenderBuffers renderBuffers;

    public LevelRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher,
                         BlockEntityRenderDispatcher blockEntityRenderDispatcher, RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        this.renderBuffers = renderBuffers;
    }

    /** Stand-in: the real method also takes the light texture and the frustum matrix. */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera, Matrix4f projectionMatrix) {
        ClientLevel level = minecraft.level;
        if (level == null) return;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Matrix4f modelView = new Matrix4f().rotation(new Quaternionf(camera.rotation()).conjugate());
        PoseStack poseStack = new PoseStack();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        Vec3 cam = camera.getPosition();
        entityRenderDispatcher.prepare(camera);
        blockEntityRenderDispatcher.prepare(camera);
        // This stub posts every stage once, in declaration order, and draws only entities and
        // block entities. Minecraft also draws sky, terrain, particles and weather at their
        // stages.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (Entity entity : level.entitiesForRendering()) {
                    // This stub culls only by distance to the camera, unlike Minecraft, which also
                    // tests each entity against the view frustum.
                    if (entity.isRemoved() || entity == camera.getEntity() && !camera.isDetached()
                            || !entity.position().closerThan(cam, minecraft.gameRenderer.getRenderDistance())) continue;
                    buffers.drawn.add(String.format("entity %s \"%s\" at %.1f,%.1f,%.1f%s%s%s", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()),
                            entity.getName().getString(), entity.getX(), entity.getY(), entity.getZ(),
                            minecraft.shouldEntityAppearGlowing(entity) ? " glowing" : "", entity.isInvisible() ? " invisible" : "",
                            entity.isOnFire() ? " burning" : ""));
                    entityRenderDispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z,
                            entity.getYRot(), partialTick, poseStack, buffers, FULL_BRIGHT);
                }
            } else if (stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                for (BlockEntity blockEntity : level.hostBlockEntities()) {
                    int before = buffers.hostVertices();
                    if (blockEntityRenderDispatcher.render(blockEntity, partialTick, poseStack, buffers)) {
                        buffers.drawn.add(String.format("block entity %s at %d,%d,%d: %d vertices",
                                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()), blockEntity.getBlockPos().getX(),
                                blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ(), buffers.hostVertices() - before));
                    }
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, modelView, projectionMatrix,
                    (int) level.getGameTime(), deltaTracker, camera));
        }
        buffers.endBatch();
    }
}
