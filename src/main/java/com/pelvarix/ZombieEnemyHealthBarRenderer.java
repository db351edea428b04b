/*
 * Draws a floating health bar, with a fading damage trail and a name label, above the one enemy
 * the player is aiming at. On each level render at the after-particles stage it collects eligible
 * living entities within 48 blocks of the camera and updates a per-UUID damage-trail record for
 * each. It then drops records not seen for five seconds, picks a target from the crosshair hit or
 * a padded ray test, and draws that target's bar in world space. The static trail map is shared by
 * the render handler and the drawing code, and clear() empties it. Test dummies carry their health
 * in their custom name, and their vanilla name tags are hidden.
 */
package com.pelvarix;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;

public final class ZombieEnemyHealthBarRenderer {
    /**
     * Half-size of the search cube around the camera and length of the fallback aim ray, in
     * blocks.
     */
    private static final double MAX_TARGET_DISTANCE = 48.0;
    /**
     * Amount each enemy box grows per side in the fallback aim test, so near misses still select a
     * target.
     */
    private static final double AIM_PADDING_HORIZONTAL = 0.42;
    private static final double AIM_PADDING_VERTICAL = 0.24;
    /**
     * World units per bar unit, so the 60-unit bar is 1.5 blocks wide (60 × 0.025).
     */
    private static final float BAR_WORLD_SCALE = 0.025F;
    private static final float BAR_WIDTH = 60.0F;
    private static final float BAR_HEIGHT = 3.0F;
    private static final float ENEMY_LABEL_SCALE = 0.72F;

    private static final int BAR_TRACK_RGB = 0x171717;
    private static final int BAR_FILL_RGB = 0xE85A3A;
    private static final int BAR_DAMAGE_RGB = 0xF2D34F;
    /**
     * Trail timing: full opacity for 140 ms after a hit, then a fade over 850 ms; records not
     * refreshed for 5000 ms are removed.
     */
    private static final long DAMAGE_TRAIL_HOLD_MS = 140L;
    private static final long DAMAGE_TRAIL_FADE_MS = 850L;
    private static final long DAMAGE_TRAIL_FORGET_MS = 5_000L;
    private static final Map<UUID, DamageTrailState> HEALTH_TRAILS = new HashMap<>();

    private static final int BAR_BORDER_RGB = 0x050505;
    private static final int TEXT_RGB = 0xF2F2F2;
    /**
     * Packed light value given to the font so the label draws at full brightness.
     */
    private static final int FULL_BRIGHT = 15_728_880;
    /**
     * Used by getHealthFraction to show a full bar for a new zombie whose raised max health is
     * known before its current health is.
     */
    private static final int SPAWN_HEALTH_SYNC_GRACE_TICKS = 20;
    private static final float VANILLA_ZOMBIE_DEFAULT_HEALTH = 20.0F;

    private ZombieEnemyHealthBarRenderer() {
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; only this stage continues, so the bar is drawn once
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui
                || !ClientZombiesData.isZombieHealthBarEnabled()) {
            return;
        }

        boolean gameInProgress = ClientZombiesData.isGameInProgress();

        Entity cameraEntity = minecraft.getCameraEntity();
        if (cameraEntity == null) {
            return;
        }

        // Partial tick used to interpolate entity positions and the view direction between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);

        Vec3 cameraPosition = event.getCamera().getPosition();
        AABB searchArea = new AABB(
                cameraPosition.x - MAX_TARGET_DISTANCE,
                cameraPosition.y - MAX_TARGET_DISTANCE,
                cameraPosition.z - MAX_TARGET_DISTANCE,
                cameraPosition.x + MAX_TARGET_DISTANCE,
                cameraPosition.y + MAX_TARGET_DISTANCE,
                cameraPosition.z + MAX_TARGET_DISTANCE
        );
        List<LivingEntity> enemies = minecraft.level.getEntitiesOfClass(
                LivingEntity.class,
                searchArea,
                entity -> isHealthBarEnemy(entity, gameInProgress)
        );

        long nowMs = System.currentTimeMillis();
        // Every eligible enemy in range is updated, not just the target, so a trail already exists
        // when a damaged enemy becomes the target.
        for (LivingEntity enemy : enemies) {
            updateDamageTrail(enemy, nowMs);
        }
        // Runs after the update pass, so enemies still in range have a fresh lastSeenMs and only
        // those out of range or no longer eligible expire.
        HEALTH_TRAILS.entrySet().removeIf(entry -> nowMs - entry.getValue().lastSeenMs > DAMAGE_TRAIL_FORGET_MS);

        LivingEntity targetedEnemy = null;
        // An entity under the crosshair is preferred; it only has to pass the eligibility check,
        // not be in the search list.
        if (minecraft.hitResult instanceof EntityHitResult entityHitResult
                && entityHitResult.getEntity() instanceof LivingEntity living
                && isHealthBarEnemy(living, gameInProgress)) {
            targetedEnemy = living;
        }
        if (targetedEnemy == null) {
            targetedEnemy = findAimedEnemy(cameraEntity, enemies, partialTick);
        }
        if (targetedEnemy == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        if (poseStack == null) {
            return;
        }

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        // Blending is needed for the translucent colours, and culling is off so the quads show
        // whichever way their winding faces after the flipped Y scale; the batch is flushed before
        // culling is turned back on.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        renderEnemyBar(minecraft, poseStack, buffers, cameraPosition, targetedEnemy, partialTick, 1.0F);
        buffers.endBatch();
        RenderSystem.enableCull();
    }

    /**
     * Casts a 48-block ray from the eye along the view direction and clips it against each enemy's
     * padded box. Hits behind the first block hit are rejected, and the nearest remaining hit
     * wins; null means no enemy was hit.
     */
    private static LivingEntity findAimedEnemy(Entity cameraEntity, List<LivingEntity> enemies, float partialTick) {
        Vec3 eyePosition = cameraEntity.getEyePosition(partialTick);
        Vec3 lookDirection = cameraEntity.getViewVector(partialTick).normalize();
        Vec3 rayEnd = eyePosition.add(lookDirection.scale(MAX_TARGET_DISTANCE));

        // The false argument leaves fluids out, so only solid blocks stop the ray.
        HitResult blockHit = cameraEntity.pick(MAX_TARGET_DISTANCE, partialTick, false);
        double blockedAtSqr = blockHit.getType() == HitResult.Type.MISS
                ? Double.POSITIVE_INFINITY
                : eyePosition.distanceToSqr(blockHit.getLocation());

        LivingEntity best = null;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        for (LivingEntity enemy : enemies) {
            AABB forgivingHitbox = enemy.getBoundingBox().inflate(
                    AIM_PADDING_HORIZONTAL,
                    AIM_PADDING_VERTICAL,
                    AIM_PADDING_HORIZONTAL
            );
            Optional<Vec3> intersection = forgivingHitbox.clip(eyePosition, rayEnd);
            if (intersection.isEmpty()) {
                continue;
            }

            double distanceSqr = eyePosition.distanceToSqr(intersection.get());
            // The 0.04 is added to the squared distance, so a wall at 5 blocks (25) still allows
            // hits up to about 5.004 blocks.
            if (distanceSqr > blockedAtSqr + 0.04D) {
                continue;
            }
            if (distanceSqr < bestDistanceSqr) {
                best = enemy;
                bestDistanceSqr = distanceSqr;
            }
        }
        return best;
    }

    /**
     * Pushes a pose at the interpolated position, 0.38 above the top of the box, turned to face
     * the camera and scaled with Y flipped so bar units run downward. Layers are drawn in order:
     * border, health fill, damage trail, empty track, small marker, label. The bar spans x −30 to
     * 30 and y 0 to 3.
     */
    private static void renderEnemyBar(
            Minecraft minecraft,
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Vec3 cameraPosition,
            LivingEntity enemy,
            float partialTick,
            float alpha
    ) {
        double renderX = Mth.lerp(partialTick, enemy.xo, enemy.getX());
        double renderY = Mth.lerp(partialTick, enemy.yo, enemy.getY());
        double renderZ = Mth.lerp(partialTick, enemy.zo, enemy.getZ());
        poseStack.pushPose();
        poseStack.translate(
                renderX - cameraPosition.x,
                renderY - cameraPosition.y + enemy.getBbHeight() + 0.38D,
                renderZ - cameraPosition.z
        );
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        poseStack.scale(BAR_WORLD_SCALE, -BAR_WORLD_SCALE, BAR_WORLD_SCALE);

        float left = -BAR_WIDTH / 2.0F;
        float right = BAR_WIDTH / 2.0F;
        float healthFraction = getHealthFraction(enemy);
        int borderColor = withAlpha(BAR_BORDER_RGB, alpha * 0.90F);
        int trackColor = withAlpha(BAR_TRACK_RGB, alpha * 0.88F);
        int fillColor = withAlpha(BAR_FILL_RGB, alpha);
        DamageTrailState damageTrail = HEALTH_TRAILS.get(enemy.getUUID());
        float damageTrailAlpha = getDamageTrailAlpha(damageTrail, System.currentTimeMillis()) * alpha;
        // At half health fillRight is −30 + 60 × 0.5 = 0.
        float fillRight = left + (BAR_WIDTH * healthFraction);

        drawSolidQuad(poseStack, buffers, left - 1.0F, -1.0F, right + 1.0F, 0.0F, 0.0F, borderColor);
        drawSolidQuad(poseStack, buffers, left - 1.0F, BAR_HEIGHT, right + 1.0F, BAR_HEIGHT + 1.0F, 0.0F, borderColor);
        drawSolidQuad(poseStack, buffers, left - 1.0F, 0.0F, left, BAR_HEIGHT, 0.0F, borderColor);
        drawSolidQuad(poseStack, buffers, right, 0.0F, right + 1.0F, BAR_HEIGHT, 0.0F, borderColor);
        // Skips a zero-width fill when health is 0.
        if (fillRight > left + 0.001F) {
            drawSolidQuad(poseStack, buffers, left, 0.0F, Math.min(right, fillRight), BAR_HEIGHT, 0.0F, fillColor);
        }

        float damageRight = fillRight;
        if (damageTrail != null && damageTrailAlpha > 0.0F) {
            // Example: health drops from 0.8 to 0.5, so the fill ends at 0 and the trail reaches
            // −30 + 48 = 18.
            damageRight = left + (BAR_WIDTH * Math.max(healthFraction, Math.min(1.0F, damageTrail.trailFraction)));
        }
        // Keeps the trail from starting left of the fill or passing the bar's right edge.
        float clampedDamageRight = Math.max(fillRight, Math.min(right, damageRight));
        if (clampedDamageRight > fillRight + 0.001F) {
            // The yellow fades toward the track colour instead of toward transparency, so the gap
            // reads as track once the trail alpha reaches 0.
            int damageColor = blendRgbOverTrack(BAR_DAMAGE_RGB, BAR_TRACK_RGB, Mth.clamp(damageTrailAlpha, 0.0F, 1.0F), alpha);
            drawSolidQuad(poseStack, buffers, Math.max(left, fillRight), 0.0F, clampedDamageRight, BAR_HEIGHT, 0.0F, damageColor);
        }

        // The track fills whatever lies right of both the fill and the trail.
        float remainingLeft = Math.max(left, Math.min(right, clampedDamageRight));
        if (right > remainingLeft + 0.001F) {
            drawSolidQuad(poseStack, buffers, remainingLeft, 0.0F, right, BAR_HEIGHT, 0.0F, trackColor);
        }
        // Small 2×2 square in the fill colour just below the bar's left end.
        drawSolidQuad(poseStack, buffers, left, 6.0F, left + 2.0F, 8.0F, 0.0F, fillColor);

        var font = minecraft.font;
        String enemyName = getEnemyLabel(enemy);
        int textColor = withAlpha(TEXT_RGB, alpha);
        poseStack.pushPose();
        poseStack.scale(ENEMY_LABEL_SCALE, ENEMY_LABEL_SCALE, 1.0F);
        org.joml.Matrix4f labelMatrix = poseStack.last().pose();
        // Positions are divided by the label scale so that, after scaling, the text starts at
        // bar-space (left + 4, 4), just under the bar.
        font.drawInBatch(
                enemyName,
                (left + 4.0F) / ENEMY_LABEL_SCALE,
                4.0F / ENEMY_LABEL_SCALE,
                textColor,
                false,
                labelMatrix,
                buffers,
                Font.DisplayMode.NORMAL,
                0,
                FULL_BRIGHT
        );
        poseStack.popPose();

        // Pops the outer pose pushed at the start; the two pushes and two pops must stay balanced.
        poseStack.popPose();
    }

    /**
     * Returns without drawing when alpha is 0. Otherwise it writes four vertices into the
     * debug-quads buffer: bottom-left, bottom-right, top-right, top-left.
     */
    private static void drawSolidQuad(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            float left,
            float top,
            float right,
            float bottom,
            float z,
            int argb
    ) {
        int alpha = argb >>> 24 & 0xFF;
        if (alpha <= 0) {
            return;
        }
        int red = argb >>> 16 & 0xFF;
        int green = argb >>> 8 & 0xFF;
        int blue = argb & 0xFF;

        org.joml.Matrix4f matrix = poseStack.last().pose();
        VertexConsumer consumer = buffers.getBuffer(RenderType.debugQuads());
        consumer.addVertex(matrix, left, bottom, z).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, right, bottom, z).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, right, top, z).setColor(red, green, blue, alpha);
        consumer.addVertex(matrix, left, top, z).setColor(red, green, blue, alpha);
    }

    /**
     * Drops every trail record.
     */
    public static void clear() {
        HEALTH_TRAILS.clear();
    }

    /**
     * A first sighting stores a record with no active trail (damageAtMs 0). A drop of more than
     * 0.0005 keeps the higher of the old trail and the previous health and restarts the timer. A
     * rise snaps the trail to the new health and ends it. After 140 + 850 = 990 ms the trail
     * resets to the current health.
     */
    private static void updateDamageTrail(LivingEntity enemy, long nowMs) {
        if (enemy == null) {
            return;
        }
        float healthFraction = getHealthFraction(enemy);
        DamageTrailState state = HEALTH_TRAILS.get(enemy.getUUID());
        if (state == null) {
            HEALTH_TRAILS.put(enemy.getUUID(), new DamageTrailState(healthFraction, healthFraction, 0L, nowMs));
            return;
        }

        if (healthFraction < state.lastHealthFraction - 0.0005F) {
            // Example: health goes 1.0 to 0.7, so the trail is 1.0; a second hit to 0.4 inside the
            // window keeps 1.0, so both hits show as one trail.
            state.trailFraction = Math.max(state.trailFraction, state.lastHealthFraction);
            state.damageAtMs = nowMs;
        } else if (healthFraction > state.lastHealthFraction + 0.0005F) {
            state.trailFraction = healthFraction;
            state.damageAtMs = 0L;
        }

        state.lastHealthFraction = healthFraction;
        state.lastSeenMs = nowMs;
        if (state.damageAtMs > 0L && nowMs - state.damageAtMs >= DAMAGE_TRAIL_HOLD_MS + DAMAGE_TRAIL_FADE_MS) {
            state.trailFraction = healthFraction;
            state.damageAtMs = 0L;
        }
    }

    /**
     * Returns 0 with no record or no active trail, and 1 for the first 140 ms, then falls
     * linearly. Example: 565 ms after a hit, fadeElapsed is 425, giving 1 − 425/850 = 0.5.
     */
    private static float getDamageTrailAlpha(DamageTrailState state, long nowMs) {
        if (state == null || state.damageAtMs <= 0L) {
            return 0.0F;
        }
        long elapsed = Math.max(0L, nowMs - state.damageAtMs);
        if (elapsed <= DAMAGE_TRAIL_HOLD_MS) {
            return 1.0F;
        }
        long fadeElapsed = elapsed - DAMAGE_TRAIL_HOLD_MS;
        if (fadeElapsed >= DAMAGE_TRAIL_FADE_MS) {
            return 0.0F;
        }
        return Mth.clamp(1.0F - (fadeElapsed / (float) DAMAGE_TRAIL_FADE_MS), 0.0F, 1.0F);
    }

    /**
     * Trail record for one entity; damageAtMs of 0 marks no active trail.
     */
    private static final class DamageTrailState {
        private float lastHealthFraction;
        private float trailFraction;
        private long damageAtMs;
        private long lastSeenMs;

        private DamageTrailState(float lastHealthFraction, float trailFraction, long damageAtMs, long lastSeenMs) {
            this.lastHealthFraction = lastHealthFraction;
            this.trailFraction = trailFraction;
            this.damageAtMs = damageAtMs;
            this.lastSeenMs = lastSeenMs;
        }
    }

    /**
     * The entity must be alive, not removed and not invisible. During a game, enemies registered
     * for the round by UUID and test dummies qualify; outside a game only test dummies do.
     */
    private static boolean isHealthBarEnemy(LivingEntity entity, boolean gameInProgress) {
        if (entity == null || !entity.isAlive() || entity.isRemoved() || entity.isInvisible()) {
            return false;
        }
        if (gameInProgress) {
            return ClientZombiesData.isRoundEnemy(entity.getUUID()) || isTestDummy(entity);
        }
        return isTestDummy(entity);
    }

    /**
     * Only zombies whose custom name begins with the marker prefix count; the rest of that name
     * holds the dummy's health.
     */
    private static boolean isTestDummy(LivingEntity entity) {
        return entity instanceof Zombie
                && entity.getCustomName() != null
                && entity.getCustomName().getString().startsWith("pelvarix:test_dummy:");
    }

    /**
     * Test dummies are measured out of 100000. Other entities use health / max health clamped to
     * 0–1, and 0 when max health is invalid or health is not finite. A zombie in its first 20
     * ticks that is not hurting, with max health above 20 and health at most 20, counts as full.
     * For example, max 40 with health 20 at tick 5 shows a full bar, not half.
     */
    private static float getHealthFraction(LivingEntity enemy) {
        if (isTestDummy(enemy)) {
            double maxHealth = 100_000.0D;
            double health = getSyncedTestDummyHealth(enemy);
            return Mth.clamp((float) (health / maxHealth), 0.0F, 1.0F);
        }
        if (enemy == null) {
            return 0.0F;
        }
        float maxHealth = enemy.getMaxHealth();
        float health = enemy.getHealth();
        if (!Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return 0.0F;
        }
        if (enemy instanceof Zombie
                && enemy.tickCount <= SPAWN_HEALTH_SYNC_GRACE_TICKS
                && enemy.hurtTime <= 0
                && maxHealth > VANILLA_ZOMBIE_DEFAULT_HEALTH + 0.01F
                && (!Float.isFinite(health) || health <= VANILLA_ZOMBIE_DEFAULT_HEALTH + 0.01F)) {
            return 1.0F;
        }
        if (!Float.isFinite(health)) {
            return 0.0F;
        }
        return Mth.clamp(health / maxHealth, 0.0F, 1.0F);
    }

    /**
     * Reads the number after the prefix and clamps it to 0–100000; a missing name, missing prefix
     * or unparseable number gives 100000, a full bar. Example: a suffix of 25000 gives a fraction
     * of 0.25.
     */
    private static double getSyncedTestDummyHealth(LivingEntity enemy) {
        if (enemy == null || enemy.getCustomName() == null) {
            return 100_000.0;
        }
        String marker = enemy.getCustomName().getString();
        if (!marker.startsWith("pelvarix:test_dummy:")) {
            return 100_000.0;
        }
        try {
            return Math.max(0.0, Math.min(100_000.0, Double.parseDouble(marker.substring("pelvarix:test_dummy:".length()))));
        } catch (NumberFormatException ignored) {
            return 100_000.0;
        }
    }

    /**
     * Hides the vanilla name tag of test dummies, so the marker name is not shown; the bar label
     * shows "Test Dummy" instead.
     */
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (event == null || !(event.getEntity() instanceof LivingEntity living) || !isTestDummy(living)) {
            return;
        }
        event.setCanRender(TriState.FALSE);
    }

    private static String getEnemyLabel(LivingEntity enemy) {
        if (isTestDummy(enemy)) {
            return "Test Dummy";
        }
        return RoundEnemySpawnManager.getRoundEnemyDisplayName(enemy);
    }

    /**
     * Mixes each channel from background toward foreground by amount, and sets alpha separately
     * from opacity. Example at amount 0.5: red lerps from 23 to 242, giving 132.5, which rounds to
     * 133.
     */
    private static int blendRgbOverTrack(int foregroundRgb, int backgroundRgb, float foregroundAmount, float opacity) {
        float amount = Mth.clamp(foregroundAmount, 0.0F, 1.0F);
        int foregroundRed = foregroundRgb >>> 16 & 0xFF;
        int foregroundGreen = foregroundRgb >>> 8 & 0xFF;
        int foregroundBlue = foregroundRgb & 0xFF;
        int backgroundRed = backgroundRgb >>> 16 & 0xFF;
        int backgroundGreen = backgroundRgb >>> 8 & 0xFF;
        int backgroundBlue = backgroundRgb & 0xFF;

        int red = Mth.clamp(Math.round(Mth.lerp(amount, backgroundRed, foregroundRed)), 0, 255);
        int green = Mth.clamp(Math.round(Mth.lerp(amount, backgroundGreen, foregroundGreen)), 0, 255);
        int blue = Mth.clamp(Math.round(Mth.lerp(amount, backgroundBlue, foregroundBlue)), 0, 255);
        return withAlpha((red << 16) | (green << 8) | blue, opacity);
    }

    /**
     * Clamps opacity to 0–1, scales it to 0–255 and places it in the top byte; 0.9 gives 229.5,
     * which rounds to 230.
     */
    private static int withAlpha(int rgb, float opacity) {
        int alpha = Mth.clamp(Math.round(Mth.clamp(opacity, 0.0F, 1.0F) * 255.0F), 0, 255);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }
}
