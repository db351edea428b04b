/*
 * Draws a two-block mystery box as one model from the block entity of its left half only, with a
 * base and a lid whose angle follows the block entity. Each render fetches both standalone models,
 * measures their vertex bounds once per baked model instance, and moves the pose to the midpoint
 * between the two blocks, turned by the facing. The base is then drawn with its footprint centred
 * there. The lid gets the same centring plus a rotation about its hinge edge, all inside nested
 * pose pushes. The render box is widened and off-screen rendering is enabled.
 */
package com.pelvarix;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Only the left half renders, drawing both halves as one stitched model.
 *
 * The bottom model stays pinned to the clicked block centerline. The lid model is shifted so its
 * own footprint is centered on the same centerline, then rotated around its model-space hinge edge
 * without also orbiting that centered position around the origin.
 */
public class MysteryBoxRenderer implements BlockEntityRenderer<MysteryBoxBlockEntity> {
    public static final ModelResourceLocation BASE_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "block/mystery_box"));
    public static final ModelResourceLocation LID_MODEL = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "block/mystery_box_lid"));

    /**
     * Keyed by object identity, so each baked model instance is measured once; a newly baked
     * instance gets its own entry, and the cached bounds come from the state given on the first
     * lookup.
     */
    private static final Map<BakedModel, ModelBounds> MODEL_BOUNDS = new IdentityHashMap<>();

    private final Minecraft minecraft = Minecraft.getInstance();

    public MysteryBoxRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            MysteryBoxBlockEntity box,
            float partialTick,
            PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer,
            int packedLight,
            int packedOverlay) {
        BlockState state = box.getBlockState();
        // Any state that is not the left half, including one without a HALF property, draws
        // nothing, so the box is drawn once and not once per half.
        if (!state.hasProperty(MysteryBoxBlock.HALF) || state.getValue(MysteryBoxBlock.HALF) != MysteryBoxHalf.LEFT) {
            return;
        }

        BakedModel baseModel = minecraft.getModelManager().getModel(BASE_MODEL);
        BakedModel lidModel = minecraft.getModelManager().getModel(LID_MODEL);
        ModelBounds baseBounds = getBounds(baseModel, state);
        ModelBounds lidBounds = getBounds(lidModel, state);

        poseStack.pushPose();
        // The outer pose holds the midpoint and facing shared by both models; each inner push/pop
        // keeps one model's centring and rotation from leaking into the other.
        applyMidpointAndDirection(poseStack, state.getValue(MysteryBoxBlock.FACING));

        poseStack.pushPose();
        // Only X and Z are centred, so the base keeps its own model-space height while its
        // footprint centre lands on the midpoint.
        poseStack.translate(-baseBounds.centerX(), 0.0, -baseBounds.centerZ());
        renderModel(poseStack, buffer, state, baseModel, packedLight, packedOverlay);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-lidBounds.centerX(), 0.0, -lidBounds.centerZ());

        // The hinge is taken in the lid's own model space, before centring, because the centring
        // translate above is applied outside the hinge rotation.
        double hingeX = lidBounds.centerX();
        double hingeY = lidBounds.minY();
        double hingeZ = lidBounds.maxZ(); // The lid hinges at its bottom-back edge.
        // Translate to the hinge, rotate about +X, translate back: the lid turns about the line
        // through (centerX, minY, maxZ). For example, a lid spanning X 0..2 and Z 0..1 with minY
        // 0.75 turns about (1, 0.75, 1), which after centring sits at (0, 0.75, 0.5) from the
        // midpoint.
        poseStack.translate(hingeX, hingeY, hingeZ);
        poseStack.mulPose(Axis.XP.rotationDegrees(box.getLidAngle(partialTick)));
        poseStack.translate(-hingeX, -hingeY, -hingeZ);
        renderModel(poseStack, buffer, state, lidModel, packedLight, packedOverlay);
        poseStack.popPose();

        poseStack.popPose();
    }

    private static void applyMidpointAndDirection(PoseStack poseStack, Direction playerFacing) {
        Direction right = MysteryBoxBlock.getRightDirection(playerFacing);
        // The step of the right direction is -1, 0 or 1, so the offset is 0.0, 0.5 or 1.0. With
        // right = EAST (stepX 1, stepZ 0) the midpoint is (1.0, 0.5), the shared face between this
        // block and its right neighbour.
        double midpointX = 0.5 + right.getStepX() * 0.5;
        double midpointZ = 0.5 + right.getStepZ() * 0.5;
        poseStack.translate(midpointX, 0.0, midpointZ);

        // Models are authored facing SOUTH, so SOUTH needs no turn; vertical directions also leave
        // the pose unrotated.
        switch (playerFacing) {
            case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case SOUTH -> {
            }
            default -> {
            }
        }
    }

    /**
     * Lazy fill: a miss computes the bounds and stores them, so later frames reuse them without
     * walking the quads again.
     */
    private static ModelBounds getBounds(BakedModel model, BlockState state) {
        ModelBounds cached = MODEL_BOUNDS.get(model);
        if (cached != null) {
            return cached;
        }

        ModelBounds calculated = calculateBounds(model, state);
        MODEL_BOUNDS.put(model, calculated);
        return calculated;
    }

    private static ModelBounds calculateBounds(BakedModel model, BlockState state) {
        BoundsAccumulator bounds = new BoundsAccumulator();
        // Quads with no cull face (null side) and then those of each of the six faces are all
        // gathered; the random source is seeded with 0 so that repeated measuring gives the same
        // quads.
        collectQuads(bounds, model.getQuads(state, null, RandomSource.create(0L), ModelData.EMPTY, null));
        for (Direction direction : Direction.values()) {
            collectQuads(bounds, model.getQuads(state, direction, RandomSource.create(0L), ModelData.EMPTY, null));
        }

        // A model with no usable vertex falls back to the unit cube, which puts its centre at 0.5
        // in X and Z.
        if (!bounds.hasVertex) {
            return new ModelBounds(0.0, 1.0, 0.0, 1.0, 0.0, 1.0);
        }

        return new ModelBounds(bounds.minX, bounds.maxX, bounds.minY, bounds.maxY, bounds.minZ, bounds.maxZ);
    }

    private static void collectQuads(BoundsAccumulator bounds, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            int[] vertices = quad.getVertices();
            if (vertices.length < 12) {
                continue;
            }

            // The quad's int array holds four vertices of equal stride, and the first three ints
            // of each are the float bits of X, Y and Z. A 32-int quad gives stride 8, reading
            // positions at offsets 0, 8, 16 and 24.
            int stride = vertices.length / 4;
            if (stride < 3) {
                continue;
            }

            for (int vertex = 0; vertex < 4; vertex++) {
                int offset = vertex * stride;
                double x = Float.intBitsToFloat(vertices[offset]);
                double y = Float.intBitsToFloat(vertices[offset + 1]);
                double z = Float.intBitsToFloat(vertices[offset + 2]);
                // NaN or infinite positions are skipped so they cannot widen the bounds.
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                    continue;
                }

                bounds.include(x, y, z);
            }
        }
    }

    private void renderModel(
            PoseStack poseStack,
            net.minecraft.client.renderer.MultiBufferSource buffer,
            BlockState state,
            BakedModel model,
            int packedLight,
            int packedOverlay) {
        // Both models go through the cutout buffer with colour multipliers of 1.0, leaving their
        // textures untinted.
        minecraft.getBlockRenderer().getModelRenderer().renderModel(
                poseStack.last(),
                buffer.getBuffer(RenderType.cutout()),
                state,
                model,
                1.0F,
                1.0F,
                1.0F,
                packedLight,
                packedOverlay);
    }

    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(MysteryBoxBlockEntity blockEntity) {
        // The left block's box grows by 2 on every side, covering a 5×5×5 region that includes the
        // right half.
        return new net.minecraft.world.phys.AABB(blockEntity.getBlockPos()).inflate(2.0, 2.0, 2.0);
    }

    @Override
    public boolean shouldRenderOffScreen(MysteryBoxBlockEntity blockEntity) {
        return true;
    }

    public int getViewDistance() {
        return 128;
    }

    /**
     * Only the horizontal centres are derived; the renderer uses minY and maxZ directly for the
     * hinge.
     */
    private record ModelBounds(
            double minX,
            double maxX,
            double minY,
            double maxY,
            double minZ,
            double maxZ) {
        double centerX() {
            return (minX + maxX) * 0.5;
        }

        double centerZ() {
            return (minZ + maxZ) * 0.5;
        }
    }

    private static final class BoundsAccumulator {
        /**
         * Mins start at +infinity and maxes at -infinity, so the first included vertex sets every
         * bound.
         */
        private double minX = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;
        /**
         * Set by the first include; calculateBounds uses it to tell an empty model from one with
         * real bounds.
         */
        private boolean hasVertex;

        private void include(double x, double y, double z) {
            hasVertex = true;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
    }
}
