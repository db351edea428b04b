// Stand-in for Minecraft 1.21.1: the beacon beam drawer; builds the beam's quads into the buffer (counted, not shown).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class BeaconRenderer {
    public static final ResourceLocation BEAM_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");
    public static final int MAX_RENDER_Y = 1024;

    public static void renderBeaconBeam(PoseStack poseStack, MultiBufferSource buffers, ResourceLocation texture,
                                        float partialTick, float textureScale, long gameTime, int yOffset, int height,
                                        int color, float beamRadius, float glowRadius) {
        // This stub ignores partialTick, textureScale and gameTime, so the beam neither spins nor
        // scrolls its texture as it does in Minecraft.
        int top = yOffset + height;
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        quadsAround(poseStack, buffers.getBuffer(RenderType.beaconBeam(texture, false)), color, yOffset, top, beamRadius);
        quadsAround(poseStack, buffers.getBuffer(RenderType.beaconBeam(texture, true)), (color & 0xFFFFFF) | 0x20000000,
                yOffset, top, glowRadius);
        poseStack.popPose();
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            org.joml.Vector3f at = poseStack.last().pose().transformPosition(0.5F, yOffset, 0.5F, new org.joml.Vector3f());
            source.drawn.add(String.format("beacon beam %s colour %08X height %d at %.1f,%.1f,%.1f", texture, color, height,
                    at.x(), at.y(), at.z()));
        }
    }

    private static void quadsAround(PoseStack poseStack, VertexConsumer consumer, int color, int bottom, int top, float r) {
        Matrix4f m = poseStack.last().pose();
        float[][] corners = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        for (int i = 0; i < 4; i++) {
            float[] a = corners[i];
            float[] b = corners[(i + 1) % 4];
            // These beam vertices carry only position and colour, with no UVs, overlay, light or
            // normals, unlike Minecraft's.
            consumer.addVertex(m, a[0], top, a[1]).setColor(color);
            consumer.addVertex(m, a[0], bottom, a[1]).setColor(color);
            consumer.addVertex(m, b[0], bottom, b[1]).setColor(color);
            consumer.addVertex(m, b[0], top, b[1]).setColor(color);
        }
    }
}
