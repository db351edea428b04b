/*
 * Holds the client's copy of the field upgrade state that the server last sent, and derives
 * display values from it. apply stores each payload field clamped to a floor and records when it
 * arrived; clear restores the defaults, and a null payload also clears. The active-duration
 * fraction counts down from that arrival time, so it keeps shrinking between syncs.
 * getChargeFraction and isReady both check the active state first, so an active upgrade shows its
 * timer and is never reported ready.
 */
package com.pelvarix;

public final class FieldUpgradeClientData {
    private static int selectedOrdinal;
    private static double charge;
    private static double requiredCharge = 70.0;
    private static int activationCount;
    private static int activeRemainingTicks;
    private static int activeDurationTicks;
    private static int bankedCharges;
    private static int maxCharges = 1;
    private static long activeSyncNanos;

    /**
     * Nanoseconds in one game tick at 20 ticks per second, which is 50,000,000.
     */
    private static final long NANOS_PER_TICK = 1_000_000_000L / 20L;

    private FieldUpgradeClientData() {}

    public static void apply(FieldUpgradeSyncPayload payload) {
        if (payload == null) {
            clear();
            return;
        }

        selectedOrdinal = Math.max(0, payload.selectedOrdinal());
        charge = Math.max(0.0, payload.charge());
        // The floor of 1 keeps the charge division in getRawChargeFraction from dividing by zero
        // or going negative.
        requiredCharge = Math.max(1.0, payload.requiredCharge());
        activationCount = Math.max(0, payload.activationCount());
        activeRemainingTicks = Math.max(0, payload.activeRemainingTicks());
        activeDurationTicks = Math.max(0, payload.activeDurationTicks());
        bankedCharges = Math.max(0, payload.bankedCharges());
        maxCharges = Math.max(1, payload.maxCharges());
        // Marks the moment activeRemainingTicks was true; getActiveDurationFraction measures
        // elapsed ticks from here.
        activeSyncNanos = System.nanoTime();
    }

    public static void clear() {
        selectedOrdinal = 0;
        charge = 0.0;
        requiredCharge = 70.0;
        activationCount = 0;
        activeRemainingTicks = 0;
        activeDurationTicks = 0;
        bankedCharges = 0;
        maxCharges = 1;
        activeSyncNanos = 0L;
    }

    public static FieldUpgradeManager.FieldUpgradeType getSelected() {
        FieldUpgradeManager.FieldUpgradeType[] values = FieldUpgradeManager.FieldUpgradeType.values();
        // An ordinal outside the enum's range falls back to AETHER_SHROUD instead of throwing.
        if (selectedOrdinal >= 0 && selectedOrdinal < values.length) {
            return values[selectedOrdinal];
        }
        return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
    }

    public static double getCharge() {
        return charge;
    }

    public static double getRequiredCharge() {
        return requiredCharge;
    }

    public static int getActivationCount() {
        return activationCount;
    }

    public static int getBankedCharges() {
        return bankedCharges;
    }

    public static int getMaxCharges() {
        return maxCharges;
    }

    public static double getRawChargeFraction() {
        if (requiredCharge <= 0.0) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, charge / requiredCharge));
    }

    public static int getReadyCharges() {
        // A full bar counts as one more ready charge on top of the banked ones, and the 0.999999
        // threshold absorbs rounding. Example: banked 1 and charge 70 of 70 give 2, which a
        // maxCharges of 1 caps to 1.
        int ready = bankedCharges + (getRawChargeFraction() >= 0.999999 ? 1 : 0);
        return Math.max(0, Math.min(maxCharges, ready));
    }

    public static double getChargeFraction() {
        double activeFraction = getActiveDurationFraction();
        if (activeFraction >= 0.0) {
            return activeFraction;
        }
        return getRawChargeFraction();
    }

    public static double getActiveDurationFraction() {
        // Returns -1.0 when nothing is active, and callers test for a negative value.
        if (activeDurationTicks <= 0 || activeRemainingTicks <= 0) {
            return -1.0;
        }

        // Example: 100 of 200 ticks remaining at sync, read 1 second later, gives 20 elapsed
        // ticks, 80 remaining and a fraction of 0.4.
        double elapsedTicks = Math.max(0.0, (double) (System.nanoTime() - activeSyncNanos) / (double) NANOS_PER_TICK);
        double remaining = Math.max(0.0, (double) activeRemainingTicks - elapsedTicks);
        if (remaining <= 0.0) {
            return -1.0;
        }
        return Math.max(0.0, Math.min(1.0, remaining / (double) activeDurationTicks));
    }

    public static boolean isReady() {
        return getActiveDurationFraction() < 0.0 && getReadyCharges() > 0;
    }
}
