package com.pelvarix;

/** Latest trial synchronisation received by the client. Stage zero is the empty/inactive state. */
public final class TrialClientData {
    /**
     * Same placeholder as clear(), so current() never returns null.
     */
    private static TrialSyncPayload current = new TrialSyncPayload("", 0, 1, 0, 0, 0, 0);

    private TrialClientData() {
    }

    public static void apply(TrialSyncPayload update) {
        current = update;
    }

    public static TrialSyncPayload current() {
        return current;
    }

    public static void clear() {
        current = new TrialSyncPayload("", 0, 1, 0, 0, 0, 0);
    }
}
