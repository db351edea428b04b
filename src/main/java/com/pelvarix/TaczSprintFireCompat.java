/*
 * Exposes a stateless public entry point whose static methods each pass their single argument
 * straight to the matching gunsUp-prefixed method of TaczCompatibility and return its result
 * unchanged, so any rules about null input or call order are those of the helpers.
 */
package com.pelvarix;

import net.minecraft.world.entity.LivingEntity;

/**
 * Compatibility delegate that forwards every operation to the Guns Up helpers in
 * {@link TaczCompatibility}.
 */
@Deprecated(forRemoval = false)
public final class TaczSprintFireCompat {
    /**
     * The private constructor keeps this holder of static forwarders from being instantiated.
     */
    private TaczSprintFireCompat() {
    }

    public static boolean isEnabled(LivingEntity player) {
        return TaczCompatibility.gunsUpIsEnabled(player);
    }

    public static float readSyncedSprintTime(Object operator) {
        return TaczCompatibility.gunsUpReadSyncedSprintTime(operator);
    }

    public static boolean readSyncedAiming(Object operator) {
        return TaczCompatibility.gunsUpReadSyncedAiming(operator);
    }

    public static float readSprintTime(Object holder) {
        return TaczCompatibility.gunsUpReadSprintTime(holder);
    }

    public static boolean readAimingFlag(Object holder) {
        return TaczCompatibility.gunsUpReadAimingFlag(holder);
    }

    public static void keepGunRaised(Object controller) {
        TaczCompatibility.gunsUpKeepGunRaised(controller);
    }

    public static void applyServerBypass(LivingEntity player) {
        TaczCompatibility.gunsUpApplyServerBypass(player);
    }

    public static void applyClientBypass(LivingEntity player) {
        TaczCompatibility.gunsUpApplyClientBypass(player);
    }
}
