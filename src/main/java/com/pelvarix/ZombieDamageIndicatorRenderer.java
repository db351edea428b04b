/*
 * Keeps a client-side list of floating damage numbers and draws them during the after-particles
 * render stage. show checks an incoming payload, prunes expired entries, counts live ones within
 * 1.5 blocks and gives the new entry a spread offset so clustered numbers don't overlap.
 * onRenderLevel removes entries older than one second and draws the rest as camera-facing text
 * that rises and scales with distance. clear empties the list, and so does the render handler when
 * there is no level, no player or the HUD is hidden.
 */
package com.pelvarix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class ZombieDamageIndicatorRenderer {

    private static final double LIFETIME_SECONDS = 1.0;
    private static final double RISE_DISTANCE = 0.9;
    private static final float WORLD_SCALE = 0.0275f;
    private static final double REFERENCE_DISTANCE = 6.0;
    private static final double MIN_SCALE_DISTANCE = 2.0;
    private static final double MAX_SCALE_DISTANCE = 28.0;
    private static final float CLOSE_READABILITY_FACTOR = 0.72f;
    private static final float FAR_READABILITY_FACTOR = 1.12f;
    private static final int TEXT_RGB = 0xFFFFFF;
    private static final int FULL_BRIGHT = 0x00F000F0;
    private static final List<DamageIndicator> INDICATORS = new ArrayList<>();
    private static final double CLUSTER_RADIUS_SQR = 1.5 * 1.5;
    private static final double[] SPREAD_X = {0.0, -0.38, 0.38, -0.20, 0.20, -0.58, 0.58};
    private static final double[] SPREAD_Y = {0.0, 0.02, 0.08, 0.24, 0.30, 0.18, 0.24};

    private ZombieDamageIndicatorRenderer() {}

    public static void show(ZombieDamageIndicatorPayload payload) {
        if (payload == null
                || !Float.isFinite(payload.damage())
                || payload.damage() <= 0.0f
                || !Double.isFinite(payload.x())
                || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())) {
            return;
        }

        long now = System.nanoTime();
        // Pruning before counting keeps expired numbers from pushing new ones into outer spread
        // slots.
        INDICATORS.removeIf(indicator -> (now - indicator.createdNanos()) / 1_000_000_000.0 >= LIFETIME_SECONDS);
        int nearbyIndicators = 0;
        for (DamageIndicator indicator : INDICATORS) {
            double dx = indicator.x() - payload.x();
            double dy = indicator.y() - payload.y();
            double dz = indicator.z() - payload.z();
            if (dx * dx + dy * dy + dz * dz <= CLUSTER_RADIUS_SQR) {
                nearbyIndicators++;
            }
        }
        // Example: two live indicators nearby give index 2, which places the new one 0.38 to the
        // right and 0.08 up.
        SpreadOffset offset = spreadOffset(nearbyIndicators);
        INDICATORS.add(new DamageIndicator(
                payload.x(),
                payload.y(),
                payload.z(),
                formatDamage(payload.damage()),
                now,
                offset.x(),
                offset.y()));
    }

    public static void clear() {
        INDICATORS.clear();
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no world or player, or with the HUD hidden, queued numbers are thrown away instead
        // of being shown later.
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui) {
            INDICATORS.clear();
            return;
        }
        if (INDICATORS.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null) {
            return;
        }

        long now = System.nanoTime();
        Vec3 cameraPosition = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        Iterator<DamageIndicator> iterator = INDICATORS.iterator();
        while (iterator.hasNext()) {
            DamageIndicator indicator = iterator.next();
            double ageSeconds = (now - indicator.createdNanos()) / 1_000_000_000.0;
            if (ageSeconds >= LIFETIME_SECONDS) {
                iterator.remove();
                continue;
            }

            // Progress runs from 0 at creation to 1 at LIFETIME_SECONDS and drives the rise
            // animation.
            float progress = (float) Mth.clamp(ageSeconds / LIFETIME_SECONDS, 0.0, 1.0);
            renderIndicator(minecraft, poseStack, buffers, cameraPosition, indicator, progress);
        }

        // Flushes all batched text while the blend and cull settings above are still active, and
        // culling is turned back on only after that.
        buffers.endBatch();
        RenderSystem.enableCull();
    }

    private static void renderIndicator(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Vec3 cameraPosition,
            DamageIndicator indicator,
            float progress) {
        // The rise is an ease-out curve: at progress 0.5 the number has covered 0.75 of
        // RISE_DISTANCE, about 0.675 blocks.
        double easedRise = 1.0 - Math.pow(1.0 - progress, 2.0);
        poseStack.pushPose();
        poseStack.translate(
                indicator.x() - cameraPosition.x,
                indicator.y() + (RISE_DISTANCE * easedRise) - cameraPosition.y,
                indicator.z() - cameraPosition.z);

        // Rotating by the camera orientation makes the text face the viewer, and applying the
        // spread offset after it moves the number along screen-aligned axes.
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        poseStack.translate(indicator.horizontalOffset(), indicator.verticalOffset(), 0.0);
        float distanceScale = distanceAwareScale(cameraPosition, indicator);
        // Y is negated because font coordinates grow downward while world Y grows upward.
        poseStack.scale(distanceScale, -distanceScale, distanceScale);

        Font font = minecraft.font;
        String text = indicator.text();
        // Shifting by half the text width centres the number on the anchor point.
        float x = -font.width(text) / 2.0f;
        Matrix4f matrix = poseStack.last().pose();
        font.drawInBatch(
                text,
                x,
                0.0f,
                0xFFFFFFFF,
                false,
                matrix,
                buffers,
                Font.DisplayMode.NORMAL,
                0,
                FULL_BRIGHT);
        poseStack.popPose();
    }

    /**
     * Scale grows linearly with distance clamped to 2 to 28 blocks, times a factor blended from
     * 0.72 to 1.12. Example: at 15 blocks progress is 0.5 and the factor 0.92, giving 0.0275 × 2.5
     * × 0.92 ≈ 0.063.
     */
    private static float distanceAwareScale(Vec3 cameraPosition, DamageIndicator indicator) {
        double dx = indicator.x() - cameraPosition.x;
        double dy = indicator.y() - cameraPosition.y;
        double dz = indicator.z() - cameraPosition.z;
        double rawDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double distance = Mth.clamp(rawDistance, MIN_SCALE_DISTANCE, MAX_SCALE_DISTANCE);
        float distanceProgress = (float) ((distance - MIN_SCALE_DISTANCE)
                / (MAX_SCALE_DISTANCE - MIN_SCALE_DISTANCE));
        float readabilityFactor = Mth.lerp(distanceProgress, CLOSE_READABILITY_FACTOR, FAR_READABILITY_FACTOR);
        return (float) (WORLD_SCALE * (distance / REFERENCE_DISTANCE) * readabilityFactor);
    }

    private static String formatDamage(float damage) {
        // Rounds up with a floor of 1, so 0.2 shows as 1 and 4.01 as 5.
        long roundedUp = Math.max(1L, (long) Math.ceil(damage));
        return Long.toString(roundedUp);
    }

    /**
     * There are seven slots per ring; each further ring sits 0.34 higher, and odd rings shift 0.08
     * to the right. Example: index 9 is slot 2 of ring 1, giving x 0.46 and y 0.42.
     */
    private static SpreadOffset spreadOffset(int nearbyIndicators) {
        int safeIndex = Math.max(0, nearbyIndicators);
        int slot = safeIndex % SPREAD_X.length;
        int ring = safeIndex / SPREAD_X.length;
        double ringShift = (ring % 2 == 0) ? 0.0 : 0.08;
        return new SpreadOffset(SPREAD_X[slot] + ringShift, SPREAD_Y[slot] + (ring * 0.34));
    }

    private record SpreadOffset(double x, double y) {
    }

    /**
     * createdNanos comes from System.nanoTime, so ages are measured on the client's monotonic
     * clock rather than in game ticks.
     */
    private record DamageIndicator(
            double x,
            double y,
            double z,
            String text,
            long createdNanos,
            double horizontalOffset,
            double verticalOffset) {
    }
}
