/*
 * Client-side timers for three powerups, fed by server syncs. Each sync turns remaining ticks into
 * absolute deadlines on a monotonic millisecond clock, so the count goes down between syncs
 * without further packets. Getters turn a deadline back into whole ticks, rounded up.
 */
package com.pelvarix;

public final class PowerupClientData {
    /**
     * 20 ticks per second gives 50 ms per tick.
     */
    private static final long MILLISECONDS_PER_TICK = 1000L / 20L;

    private static long instaKillExpiresAtMilliseconds;
    private static long doublePointsExpiresAtMilliseconds;
    private static long fireSaleExpiresAtMilliseconds;

    private PowerupClientData() {
    }

    public static void setTimers(PowerupTimerSyncPayload payload) {
        long now = currentMonotonicMilliseconds();
        instaKillExpiresAtMilliseconds = expirationFromTicks(now, payload.instaKillTicks());
        doublePointsExpiresAtMilliseconds = expirationFromTicks(now, payload.doublePointsTicks());
        fireSaleExpiresAtMilliseconds = expirationFromTicks(now, payload.fireSaleTicks());
    }

    public static int getInstaKillTicks() {
        return remainingTicks(instaKillExpiresAtMilliseconds);
    }

    public static int getDoublePointsTicks() {
        return remainingTicks(doublePointsExpiresAtMilliseconds);
    }

    public static int getFireSaleTicks() {
        return remainingTicks(fireSaleExpiresAtMilliseconds);
    }

    public static void clear() {
        instaKillExpiresAtMilliseconds = 0L;
        doublePointsExpiresAtMilliseconds = 0L;
        fireSaleExpiresAtMilliseconds = 0L;
    }

    private static long expirationFromTicks(long now, int ticks) {
        // Negative tick counts are clamped to 0, so such a timer expires at once; 100 ticks become
        // now + 5000 ms.
        return now + Math.max(0, ticks) * MILLISECONDS_PER_TICK;
    }

    private static int remainingTicks(long expirationMilliseconds) {
        long remainingMilliseconds = Math.max(0L, expirationMilliseconds - currentMonotonicMilliseconds());
        // Rounds up, so any leftover fraction still counts as a tick: 4951 ms gives (4951 + 49) /
        // 50 = 100, 1 ms gives 1, 0 ms gives 0.
        return (int) Math.min(Integer.MAX_VALUE,
                (remainingMilliseconds + MILLISECONDS_PER_TICK - 1) / MILLISECONDS_PER_TICK);
    }

    private static long currentMonotonicMilliseconds() {
        // nanoTime is not affected by wall-clock changes; only differences between its readings
        // are used.
        return System.nanoTime() / 1_000_000L;
    }
}
