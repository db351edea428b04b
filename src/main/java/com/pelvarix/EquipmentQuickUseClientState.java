/*
 * Keeps, per player UUID, the client-side timeline of an equipment quick-use animation and turns
 * it into a frame for the current instant. apply builds a VisualState from each server payload and
 * stamps it with System.nanoTime. getFrame converts elapsed nanoseconds into fractional 50 ms
 * ticks and finds which of five back-to-back phases (holster, equip, windup, release, redraw) the
 * instant falls in. A later payload for the same player replaces the earlier timeline, and a
 * payload with no positive phase length removes it. Put-away and draw animations are started
 * through EquipmentTaczAnimationBridge.
 */
package com.pelvarix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EquipmentQuickUseClientState {
    /**
     * Length of one game tick at 20 ticks per second, used to express elapsed wall time in ticks.
     */
    private static final long NANOS_PER_TICK = 50_000_000L;
    /**
     * Entries are added only by apply, and removed by apply, clear, or getFrame once a timeline
     * has run out.
     */
    private static final Map<UUID, VisualState> ACTIVE = new HashMap<>();

    private EquipmentQuickUseClientState() {}

    public static void apply(EquipmentWindupPayload payload) {
        if (payload == null) return;
        final UUID playerId;
        try {
            // A malformed UUID string drops the payload without touching existing state.
            playerId = UUID.fromString(payload.playerUuid());
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // An all-zero timeline is the cancel signal, such as the air payload the server sends, and
        // it is checked before any item lookup.
        if (payload.holsterTicks() <= 0 && payload.equipTicks() <= 0 && payload.windupTicks() <= 0
                && payload.releaseTicks() <= 0 && payload.redrawTicks() <= 0) {
            ACTIVE.remove(playerId);
            return;
        }
        final ResourceLocation itemKey = ResourceLocation.tryParse(payload.itemId());
        final Item item = itemKey == null ? null : BuiltInRegistries.ITEM.get(itemKey);
        if (item == null) {
            ACTIVE.remove(playerId);
            return;
        }
        // Negative lengths become zero, but windup is at least one tick, so a release-only payload
        // (0,0,0,3,0) still shows a windup tick: phase ends 0,0,1,4,4 put ticks 0–1 in WINDUP and
        // 1–4 in RELEASE.
        final VisualState state = new VisualState(new ItemStack(item),
                Math.max(0, payload.holsterTicks()), Math.max(0, payload.equipTicks()), Math.max(1, payload.windupTicks()),
                Math.max(0, payload.releaseTicks()), Math.max(0, payload.redrawTicks()), payload.throwable(), System.nanoTime());
        ACTIVE.put(playerId, state);
        // The holster animation is started here, once per payload, rather than from getFrame.
        if (state.holsterTicks > 0) {
            EquipmentTaczAnimationBridge.triggerPutAwayIfLocal(playerId);
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    @Nullable
    public static VisualFrame getFrame(@Nullable UUID playerId) {
        if (playerId == null) return null;
        VisualState state = ACTIVE.get(playerId);
        if (state == null) return null;
        // Phase ends are cumulative: for lengths 4,3,8,3,3 they fall at 4,7,15,18,21, and at 10
        // ticks elapsed the frame is WINDUP with progress (10-7)/8 = 0.375.
        double tick = (System.nanoTime() - state.startedAtNanos) / (double) NANOS_PER_TICK;
        double holsterEnd = state.holsterTicks;
        double equipEnd = holsterEnd + state.equipTicks;
        double windupEnd = equipEnd + state.windupTicks;
        // A held-tomahawk charge is pinned just short of windupEnd, so it stays in WINDUP near
        // full progress and never expires by itself; it ends only when a new payload replaces it.
        if (state.holdAtFull) {
            tick = Math.min(tick, windupEnd - 0.001D);
        }
        double releaseEnd = windupEnd + state.releaseTicks;
        double redrawEnd = releaseEnd + state.redrawTicks;
        // Reading a frame removes an expired timeline, so isActive and isWeaponUseBlocked also
        // prune the map.
        if (tick >= redrawEnd) {
            ACTIVE.remove(playerId);
            return null;
        }

        final VisualPhase phase;
        final float progress;
        float windup = 0.0F;
        float release = 0.0F;
        // Zero-length holster, equip and release phases are skipped by their length guards; windup
        // needs no guard because apply keeps it at one tick or more.
        if (tick < holsterEnd && state.holsterTicks > 0) {
            phase = VisualPhase.HOLSTER;
            progress = progress(tick, 0.0D, holsterEnd);
        } else if (tick < equipEnd && state.equipTicks > 0) {
            phase = VisualPhase.EQUIP;
            progress = progress(tick, holsterEnd, equipEnd);
        } else if (tick < windupEnd) {
            phase = VisualPhase.WINDUP;
            progress = progress(tick, equipEnd, windupEnd);
            windup = progress;
        } else if (tick < releaseEnd && state.releaseTicks > 0) {
            phase = VisualPhase.RELEASE;
            progress = progress(tick, windupEnd, releaseEnd);
            // Later phases report earlier ones as complete, so windup stays at 1 through release
            // and redraw.
            windup = 1.0F;
            release = progress;
        } else {
            phase = VisualPhase.REDRAW;
            progress = state.redrawTicks > 0 ? progress(tick, releaseEnd, redrawEnd) : 1.0F;
            windup = 1.0F;
            release = 1.0F;
        }
        // redrawTriggered makes the draw animation fire on the first REDRAW frame only, although
        // getFrame can run many times per tick.
        if (phase == VisualPhase.REDRAW && state.redrawTicks > 0 && !state.redrawTriggered) {
            state.redrawTriggered = true;
            EquipmentTaczAnimationBridge.triggerDrawIfLocal(playerId);
        }
        // replacesWeapon is set when the timeline swaps the held item out or back, and
        // equipmentAlreadyHeld when there was no equip phase.
        return new VisualFrame(state.stack, phase, progress, windup, release,
                state.throwable, state.holsterTicks > 0 || state.redrawTicks > 0, state.equipTicks == 0);
    }

    private static float progress(double tick, double start, double end) {
        // A zero-length span is treated as finished instead of dividing by zero.
        if (end <= start) return 1.0F;
        return Mth.clamp((float) ((tick - start) / (end - start)), 0.0F, 1.0F);
    }

    /**
     * Reads the pinned charge flag straight from the map, so unlike getFrame it neither computes a
     * frame nor prunes.
     */
    public static boolean isHoldingTomahawkCharge(@Nullable UUID playerId) {
        VisualState state = playerId == null ? null : ACTIVE.get(playerId);
        return state != null && state.holdAtFull;
    }

    public static boolean isActive(@Nullable UUID playerId) {
        return getFrame(playerId) != null;
    }

    /**
     * True while an equipment quick-use animation is playing for this player.
     */
    public static boolean isWeaponUseBlocked(@Nullable UUID playerId) {
        return getFrame(playerId) != null;
    }

    public enum VisualPhase {
        HOLSTER,
        EQUIP,
        WINDUP,
        RELEASE,
        REDRAW
    }

    public record VisualFrame(ItemStack stack, VisualPhase phase, float phaseProgress, float windupProgress,
                              float releaseProgress, boolean throwable, boolean replacesWeapon,
                              boolean equipmentAlreadyHeld) {
        public float easedPhaseProgress() {
            float t = Mth.clamp(phaseProgress, 0.0F, 1.0F);
            // Ease-out quadratic: phase progress 0.5 gives 0.75.
            return 1.0F - (1.0F - t) * (1.0F - t);
        }

        public float easedWindup() {
            float t = Mth.clamp(windupProgress, 0.0F, 1.0F);
            return 1.0F - (1.0F - t) * (1.0F - t);
        }

        public float slowWindup() {
            float t = Mth.clamp(windupProgress, 0.0F, 1.0F);
            // Smoothstep, slow at both ends: 0.5 stays 0.5 while 0.25 gives 0.15625.
            return t * t * (3.0F - 2.0F * t);
        }

        public float easedRelease() {
            float t = Mth.clamp(releaseProgress, 0.0F, 1.0F);
            float oneMinus = 1.0F - t;
            // Ease-out cubic: 0.5 gives 1 - 0.125 = 0.875.
            return 1.0F - oneMinus * oneMinus * oneMinus;
        }

        /**
         * Equipment is shown from EQUIP through RELEASE, the weapon during HOLSTER and REDRAW.
         */
        public boolean showingEquipment() {
            return phase == VisualPhase.EQUIP || phase == VisualPhase.WINDUP || phase == VisualPhase.RELEASE;
        }

        public boolean showingWeapon() {
            return phase == VisualPhase.HOLSTER || phase == VisualPhase.REDRAW;
        }
    }

    /**
     * Immutable per-payload timeline except for redrawTriggered, which getFrame sets once.
     */
    private static final class VisualState {
        private final ItemStack stack;
        private final int holsterTicks;
        private final int equipTicks;
        private final int windupTicks;
        private final int releaseTicks;
        private final int redrawTicks;
        private final boolean throwable;
        private final long startedAtNanos;
        private final boolean holdAtFull;
        private boolean redrawTriggered;

        private VisualState(ItemStack stack, int holsterTicks, int equipTicks, int windupTicks,
                            int releaseTicks, int redrawTicks, boolean throwable, long startedAtNanos) {
            this.stack = stack;
            this.holsterTicks = holsterTicks;
            this.equipTicks = equipTicks;
            this.windupTicks = windupTicks;
            this.releaseTicks = releaseTicks;
            this.redrawTicks = redrawTicks;
            this.throwable = throwable;
            this.startedAtNanos = startedAtNanos;
            // Matches the server's held-tomahawk charge, which has no holster or equip and a
            // windup of at least two ticks; the release-only payload is clamped to windup 1, so it
            // never pins.
            this.holdAtFull = stack.is(ModRegistries.TOMAHAWK_ITEM.get())
                    && holsterTicks == 0 && equipTicks == 0 && windupTicks > 1;
        }
    }
}
