// Stand-in for Minecraft 1.21.1: puts a baked model's quads into a vertex buffer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int packedLight, int packedOverlay) {
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            putQuads(pose, consumer, model.getQuads(state, direction, random), red, green, blue, packedLight, packedOverlay);
        }
        putQuads(pose, consumer, model.getQuads(state, null, random), red, green, blue, packedLight, packedOverlay);
    }

    private static void putQuads(PoseStack.Pose pose, VertexConsumer consumer, java.util.List<BakedQuad> quads,
                                 float red, float green, float blue, int light, int overlay) {
        for (BakedQuad quad : quads) {
            int[] v = quad.getVertices();
            int stride = v.length / 4;
            for (int i = 0; i < 4 && stride >= 3; i++) {
                // This stub writes only position, colour, overlay and light, and colours every
                // quad. Minecraft also writes UVs and normals, and applies the colour only to
                // tinted quads.
                consumer.addVertex(pose, Float.intBitsToFloat(v[i * stride]), Float.intBitsToFloat(v[i * stride + 1]),
                        Float.intBitsToFloat(v[i * stride + 2])).setColor(red, green, blue, 1.0F).setOverlay(overlay).setLight(light);
            }
        }
    }
}
