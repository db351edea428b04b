/*
 * Client-side bridge to a gun item's custom renderer: it works out how many ticks the quick-use
 * holster step should last, and it triggers the renderer's own put-away and draw animations. The
 * renderer comes from the item's client extensions, and its methods are found by name through
 * reflection on each call, so a missing method or failed call is logged at debug level and becomes
 * a fallback value or a no-op. Put-away durations read from the renderer are shortened by
 * acceleratedPutAwayTime before use. The trigger methods act only when the given UUID is the local
 * client's own player.
 */
package com.pelvarix;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class EquipmentTaczAnimationBridge {
    /**
     * Returned when there is no local player or the held item fails the gun check.
     */
    private static final int VANILLA_HOLSTER_TICKS = 4;
    /**
     * Returned when the renderer is absent, the put-away time is not a positive number, or
     * reflection fails.
     */
    private static final int FALLBACK_TACZ_HOLSTER_TICKS = 4;
    /**
     * Serves both as the upper clamp of the result and as the cutoff: raw put-away values up to 20
     * are scaled as ticks, larger ones go through the millisecond path.
     */
    private static final int MAX_HOLSTER_TICKS = 20;
    /**
     * Fraction of the native put-away time that is kept; it shortens both the computed holster
     * ticks and the duration passed to the renderer's exit call.
     */
    private static final double TACZ_QUICK_HOLSTER_DURATION_MULTIPLIER = 0.55D;

    private EquipmentTaczAnimationBridge() {
    }

    /**
     * True only when the UUID is the client's own player and that player's main-hand item passes
     * the gun check.
     */
    public static boolean isLocalTaczGun(UUID playerId) {
        LocalPlayer player = localPlayer(playerId);
        return player != null && TaczCompatibility.isTaczGun(player.getMainHandItem());
    }

    public static int getLocalQuickUseHolsterTicks() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) {
            return VANILLA_HOLSTER_TICKS;
        }

        ItemStack held = player.getMainHandItem();
        // An empty hand needs no holster step, so this returns 0 rather than the vanilla default.
        if (held.isEmpty()) {
            return 0;
        }

        if (!TaczCompatibility.isTaczGun(held)) {
            return VANILLA_HOLSTER_TICKS;
        }

        Object renderer = IClientItemExtensions.of(held.getItem()).getCustomRenderer();
        if (renderer == null) {
            return FALLBACK_TACZ_HOLSTER_TICKS;
        }

        try {
            Method getPutAwayTime = renderer.getClass().getMethod("getPutAwayTime", ItemStack.class);
            Object durationValue = getPutAwayTime.invoke(renderer, held);
            if (!(durationValue instanceof Number number)) {
                return FALLBACK_TACZ_HOLSTER_TICKS;
            }

            // Negative readings are clamped to 0 so that they fall into the fallback just below.
            long raw = Math.max(0, number.longValue());
            if (raw <= 0) {
                return FALLBACK_TACZ_HOLSTER_TICKS;
            }

            // Small values are scaled directly; larger ones are treated as milliseconds (50 ms per tick)
            long accelerated = acceleratedPutAwayTime(raw);
            // Worked cases: raw 10 gives round(5.5) = 6 ticks, while raw 400 is accelerated to 220
            // and gives ceil(220 / 50) = 5 ticks.
            int ticks = raw <= MAX_HOLSTER_TICKS
                    ? (int) Math.max(1, Math.round((double) raw * TACZ_QUICK_HOLSTER_DURATION_MULTIPLIER))
                    : (int) Math.ceil(accelerated / 50.0D);
            // One tick is added and the result is clamped to 2..20, so raw 10 yields 7, raw 400
            // yields 6, raw 1 yields 2, and raw 2000 (1100 accelerated, 22 ticks) is capped at 20.
            return Math.max(2, Math.min(MAX_HOLSTER_TICKS, ticks + 1));
        } catch (ReflectiveOperationException error) {
            PelvaRix.LOGGER.debug("Unable to read TaCZ put-away duration for quick equipment.", error);
        }

        return FALLBACK_TACZ_HOLSTER_TICKS;
    }

    /**
     * Runs TaCZ's native holster call reflectively with a shortened put-away time.
     */
    public static void triggerPutAwayIfLocal(UUID playerId) {
        LocalPlayer player = localPlayer(playerId);
        if (player == null) {
            return;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !TaczCompatibility.isTaczGun(held)) {
            return;
        }

        Object renderer = IClientItemExtensions.of(held.getItem()).getCustomRenderer();
        if (renderer == null) {
            return;
        }

        try {
            Method getPutAwayTime = renderer.getClass().getMethod("getPutAwayTime", ItemStack.class);
            Object durationValue = getPutAwayTime.invoke(renderer, held);
            // A non-numeric or negative duration becomes 0, and acceleratedPutAwayTime keeps 0 as
            // 0, so the exit call still runs, with a zero duration.
            long nativePutAwayTime = durationValue instanceof Number number ? Math.max(0L, number.longValue()) : 0L;
            long acceleratedPutAwayTime = acceleratedPutAwayTime(nativePutAwayTime);
            // The shortened value goes to the exit method in whatever unit getPutAwayTime
            // returned; no tick conversion happens on this path.
            Method tryExit = renderer.getClass().getMethod("tryExit", ItemStack.class, long.class);
            tryExit.invoke(renderer, held, acceleratedPutAwayTime);
        } catch (ReflectiveOperationException error) {
            PelvaRix.LOGGER.debug("Unable to run TaCZ native put-away animation for quick equipment.", error);
        }
    }

    /**
     * Non-positive input gives 0; otherwise the input is scaled by 0.55 and rounded, so 3 becomes
     * 2 and 400 becomes 220.
     */
    private static long acceleratedPutAwayTime(long nativePutAwayTime) {
        if (nativePutAwayTime <= 0L) {
            return 0L;
        }
        return Math.max(1L, Math.round((double) nativePutAwayTime * TACZ_QUICK_HOLSTER_DURATION_MULTIPLIER));
    }

    /**
     * Runs TaCZ's native draw animation reflectively for the local player's held gun.
     */
    public static void triggerDrawIfLocal(UUID playerId) {
        LocalPlayer player = localPlayer(playerId);
        if (player == null) {
            return;
        }

        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !TaczCompatibility.isTaczGun(held)) {
            return;
        }

        Object renderer = IClientItemExtensions.of(held.getItem()).getCustomRenderer();
        if (renderer == null) {
            return;
        }

        try {
            Method tryInit = renderer.getClass().getMethod("tryInit", ItemStack.class, Player.class, float.class);
            tryInit.invoke(renderer, held, player, 0.0F);
        } catch (ReflectiveOperationException error) {
            PelvaRix.LOGGER.debug("Unable to run TaCZ native draw animation after quick equipment.", error);
        }
    }

    /**
     * Gives the client's player only if its UUID equals playerId; a null id, no loaded player, or
     * another player's id yields null, which makes every caller return without effect.
     */
    private static LocalPlayer localPlayer(UUID playerId) {
        if (playerId == null) {
            return null;
        }

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !playerId.equals(player.getUUID())) {
            return null;
        }
        return player;
    }
}
