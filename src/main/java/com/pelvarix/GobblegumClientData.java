/*
 * Keeps a client-side copy of the player's gobblegum state, rebuilt from each sync payload and
 * aged by a local tick counter. apply turns the server's relative tick counts into absolute expiry
 * ticks on clientTicks, decides whether to show an "obtained" popup, then replaces all stored
 * state. tick advances the counter and drops an expired popup or machine offer. getHudEntries
 * merges held gum, statuses, timers and flags into one row per display name, caching the rows per
 * 20-tick second; apply and clear reset that cache. All state is static and shared by every
 * caller.
 */
package com.pelvarix;

import com.pelvarix.GobblegumManager.GobblegumType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GobblegumClientData {
	/**
	 * Popup lifetime for gums found by diffing two syncs: 100 ticks, five seconds at 20 ticks per
	 * second.
	 */
	private static final int OBTAINED_POPUP_TICKS = 100;

	private static String heldName = "";
	private static String obtainedName = "";
	/**
	 * Absolute clientTicks value; the popup counts as gone from the tick the counter reaches it.
	 */
	private static long obtainedPopupExpiresAtClientTick = 0L;
	private static String pendingMachineName = "";
	private static long pendingMachineExpiresAtClientTick = 0L;
	private static int machineClaimsThisRound = 0;
	private static int nextMachineCost = 0;
	/**
	 * Stays false until the first apply after clear, so the first sync does not report everything
	 * already owned as newly obtained.
	 */
	private static boolean hasReceivedSync = false;
	private static int activationsRemaining = 0;
	private static List<ClientTimer> timers = List.of();
	private static List<ClientStatus> statuses = List.of();
	private static boolean armsGraceReady = false;
	private static boolean temporalGiftPending = false;
	private static int temporalGiftActiveUntilRound = 0;
	/**
	 * Counts up in tick and is not reset by clear, so stored absolute expiries stay comparable
	 * with it.
	 */
	private static long clientTicks = 0L;
	/**
	 * clientTicks / 20 is never Long.MIN_VALUE for a non-negative counter, so this value forces
	 * the next getHudEntries call to rebuild.
	 */
	private static long cachedHudSecond = Long.MIN_VALUE;
	private static List<HudEntry> cachedHudEntries = List.of();

	private GobblegumClientData() {
	}

	/**
	 * The previous state is captured before anything is overwritten, because
	 * detectNewlyObtainedName compares old and new values.
	 */
	public static void apply(GobblegumSyncPayload payload) {
		String previousHeldName = heldName;
		String previousPendingMachineName = pendingMachineName;

		// Timers that already ran out are left out here, so a gum whose timer ended and then
		// reappears counts as newly obtained.
		List<String> previousActiveNames = getActiveNames();
		boolean previousArmsGraceReady = armsGraceReady;
		boolean previousTemporalGiftPending = temporalGiftPending;

		String receivedHeldName = payload.heldName() == null ? "" : payload.heldName();
		int receivedActivations = Math.max(0, payload.activationsRemaining());
		List<ClientTimer> receivedTimers = new ArrayList<>();
		List<ClientStatus> receivedStatuses = new ArrayList<>();
		if (payload.timers() != null) {
			GobblegumType[] types = GobblegumType.values();
			for (GobblegumSyncPayload.TimerState timer : payload.timers()) {
				// The ordinal indexes the client's GobblegumType.values(), so both sides must
				// share enum order; null entries, ordinals out of range and non-positive ticks are
				// skipped.
				if (timer == null || timer.typeOrdinal() < 0 || timer.typeOrdinal() >= types.length || timer.ticksRemaining() <= 0) {
					continue;
				}
				GobblegumType type = types[timer.typeOrdinal()];
				// Status-type gums reuse the ticks field as a counter value
				if (isStatusEncoded(type)) {
					putStatus(receivedStatuses, type, timer.ticksRemaining());
				} else {
					// Relative ticks become an absolute expiry: at clientTicks 1000, 200 ticks
					// remaining gives 1200.
					putTimer(receivedTimers, type, clientTicks + timer.ticksRemaining());
				}
			}
		}
		boolean receivedArmsGraceReady = payload.armsGraceReady();
		boolean receivedTemporalGiftPending = payload.temporalGiftPending();
		int receivedTemporalGiftActiveUntilRound = Math.max(0, payload.temporalGiftActiveUntilRound());

		pendingMachineName = payload.pendingMachineName() == null ? "" : payload.pendingMachineName();
		// A blank name gets expiry 0; otherwise the remaining ticks are added to clientTicks like
		// a timer.
		pendingMachineExpiresAtClientTick = pendingMachineName.isBlank() ? 0L : clientTicks + Math.max(0, payload.pendingMachineTicks());
		machineClaimsThisRound = Math.max(0, payload.machineClaimsThisRound());
		// -1 is passed through as is, and any lower value is raised to -1.
		nextMachineCost = Math.max(-1, payload.nextMachineCost());
		// The comparison ignores case, so a name that only changes case is not a new roll.
		boolean newMachineRoll = !pendingMachineName.isBlank() && !pendingMachineName.equalsIgnoreCase(previousPendingMachineName);
		boolean machineRewardClosed = !previousPendingMachineName.isBlank() && pendingMachineName.isBlank();
		// A new machine roll wins: the popup shows the rolled name and shares the offer's expiry.
		// If pendingMachineTicks is 0, that expiry equals clientTicks and getObtainedName returns
		// blank at once.
		if (newMachineRoll) {
			obtainedName = pendingMachineName;
			obtainedPopupExpiresAtClientTick = pendingMachineExpiresAtClientTick;
		} else if (machineRewardClosed) {
			if (obtainedName.equalsIgnoreCase(previousPendingMachineName)) {
				obtainedName = "";
				obtainedPopupExpiresAtClientTick = 0L;
			}
		} else if (hasReceivedSync) {
			String newlyObtainedName = detectNewlyObtainedName(previousHeldName, receivedHeldName, previousActiveNames, receivedTimers, receivedStatuses, previousArmsGraceReady, receivedArmsGraceReady, previousTemporalGiftPending, receivedTemporalGiftPending);
			if (!newlyObtainedName.isBlank()) {
				obtainedName = newlyObtainedName;
				obtainedPopupExpiresAtClientTick = clientTicks + OBTAINED_POPUP_TICKS;
			}
		}

		// Stored state is replaced only after detection, which needed the old values.
		heldName = receivedHeldName;
		activationsRemaining = receivedActivations;
		timers = List.copyOf(receivedTimers);
		statuses = List.copyOf(receivedStatuses);
		armsGraceReady = receivedArmsGraceReady;
		temporalGiftPending = receivedTemporalGiftPending;
		temporalGiftActiveUntilRound = receivedTemporalGiftActiveUntilRound;
		hasReceivedSync = true;
		// The HUD cache is keyed only by the current second, so a sync inside the same second
		// would otherwise keep showing stale rows.
		invalidateHudCache();
	}

	/**
	 * Must run once per client tick, because every expiry is measured in these ticks. It does not
	 * clear the HUD cache, so timer text changes only at the next second boundary or sync.
	 */
	public static void tick() {
		clientTicks++;
		if (!obtainedName.isBlank() && clientTicks >= obtainedPopupExpiresAtClientTick) {
			obtainedName = "";
			obtainedPopupExpiresAtClientTick = 0L;
		}
		if (!pendingMachineName.isBlank() && clientTicks >= pendingMachineExpiresAtClientTick) {
			String expiredMachineName = pendingMachineName;
			pendingMachineName = "";
			pendingMachineExpiresAtClientTick = 0L;
			// The popup follows the machine offer, so when the offer expires a popup naming it
			// goes too.
			if (obtainedName.equalsIgnoreCase(expiredMachineName)) {
				obtainedName = "";
				obtainedPopupExpiresAtClientTick = 0L;
			}
		}
	}

	/**
	 * clientTicks is kept, so later expiries are still computed from the same running counter.
	 */
	public static void clear() {
		heldName = "";
		obtainedName = "";
		obtainedPopupExpiresAtClientTick = 0L;
		pendingMachineName = "";
		pendingMachineExpiresAtClientTick = 0L;
		machineClaimsThisRound = 0;
		nextMachineCost = 0;
		hasReceivedSync = false;
		activationsRemaining = 0;
		timers = List.of();
		statuses = List.of();
		armsGraceReady = false;
		temporalGiftPending = false;
		temporalGiftActiveUntilRound = 0;
		invalidateHudCache();
	}

	public static String getHeldName() {
		return heldName;
	}

	public static String getObtainedName() {
		// Checks expiry itself as well, so a popup whose expiry is already reached reads as blank
		// even before tick clears it.
		return obtainedName.isBlank() || clientTicks >= obtainedPopupExpiresAtClientTick ? "" : obtainedName;
	}

	public static int getActivationsRemaining() {
		return activationsRemaining;
	}

	public static String getPendingMachineName() {
		return pendingMachineName.isBlank() || clientTicks >= pendingMachineExpiresAtClientTick ? "" : pendingMachineName;
	}

	public static int getPendingMachineTicks() {
		if (getPendingMachineName().isBlank()) {
			return 0;
		}
		// Example: expiry 1200 at clientTicks 1150 gives 50.
		return (int) Math.max(0L, pendingMachineExpiresAtClientTick - clientTicks);
	}

	public static int getMachineClaimsThisRound() {
		return machineClaimsThisRound;
	}

	public static int getNextMachineCost() {
		return nextMachineCost;
	}

	public static String getHudIconName() {
		List<HudEntry> entries = getHudEntries();
		// The held gum is inserted first into the ordered map, so it is the first entry whenever
		// one is held.
		return entries.isEmpty() ? "" : entries.get(0).displayName();
	}

	public static List<HudEntry> getHudEntries() {
		// Ticks 1000 to 1019 all map to second 50 and reuse one cached list.
		long currentSecond = clientTicks / 20L;
		if (cachedHudSecond == currentSecond) {
			return cachedHudEntries;
		}
		// Keyed by display name in insertion order: held gum, statuses, timers, Arms Grace,
		// Temporal Gift. A name from several sources ends up in one row.
		Map<String, MutableHudEntry> entries = new LinkedHashMap<>();
		if (!heldName.isBlank()) {
			// The count is shown only above one, for example "x3".
			String heldStatus = activationsRemaining > 1 ? "x" + activationsRemaining : "";
			mergeEntry(entries, heldName, heldStatus, true);
		}
		for (ClientStatus status : statuses) {
			mergeEntry(entries, status.type().displayName(), getStatusText(status), false);
		}
		for (ClientTimer timer : timers) {
			long remainingTicks = timer.expiresAtClientTick() - clientTicks;
			// Timers past expiry that no sync has replaced yet are left out.
			if (remainingTicks <= 0L) {
				continue;
			}
			mergeEntry(entries, timer.type().displayName(), formatTime(remainingTicks), false);
		}
		if (armsGraceReady) {
			mergeEntry(entries, "Arms Grace", "Ready", false);
		}
		if (temporalGiftPending) {
			mergeEntry(entries, "Temporal Gift", "Waiting for next timed Powerup", false);
		} else if (temporalGiftActiveUntilRound > 0) {
			mergeEntry(entries, "Temporal Gift", "Through round " + temporalGiftActiveUntilRound, false);
		}
		List<HudEntry> result = new ArrayList<>();
		for (MutableHudEntry entry : entries.values()) {
			result.add(new HudEntry(entry.displayName, entry.statusText, entry.held));
		}
		cachedHudSecond = currentSecond;
		// One immutable list is shared with every caller until the next rebuild.
		cachedHudEntries = List.copyOf(result);
		return cachedHudEntries;
	}

	public static List<String> getStatusLines() {
		List<String> lines = new ArrayList<>();
		for (HudEntry entry : getHudEntries()) {
			// The held flag is OR-merged, so a held gum that also has a timer or status is left
			// out here.
			if (!entry.held() && !entry.statusText().isBlank()) {
				lines.add(entry.displayName() + ": " + entry.statusText());
			}
		}
		return List.copyOf(lines);
	}

	public static boolean isEmpty() {
		return getObtainedName().isBlank() && getHudEntries().isEmpty();
	}

	public record HudEntry(String displayName, String statusText, boolean held) {
	}

	/**
	 * The types listed here carry a counter in the ticks field instead of a duration. CRATE_POWER
	 * is matched by enum name rather than by constant.
	 */
	private static boolean isStatusEncoded(GobblegumType type) {
		return type == GobblegumType.POP_SHOCKS
				|| type == GobblegumType.BURNED_OUT
				|| type == GobblegumType.WALL_POWER
				|| "CRATE_POWER".equals(type.name())
				|| type == GobblegumType.TACTICAL_DIFFUSION
				|| type == GobblegumType.UNBEARABLE
				|| type == GobblegumType.UNQUENCHABLE
				|| type == GobblegumType.SODA_FOUNTAIN
				|| type == GobblegumType.POWER_VACUUM
				|| type == GobblegumType.AFTERTASTE
				|| type == GobblegumType.LUCKY_CRIT
			|| type == GobblegumType.WONDERBAR
			|| type == GobblegumType.IMPATIENT;
	}

	/**
	 * Counters are pluralized by value, for example "1 melee remaining" and "3 melees remaining".
	 * Types not listed give blank text.
	 */
	private static String getStatusText(ClientStatus status) {
		if ("CRATE_POWER".equals(status.type().name())) {
			return "Ready for next Mystery Box weapon";
		}
		return switch (status.type()) {
			case POP_SHOCKS -> status.value() + (status.value() == 1 ? " melee remaining" : " melees remaining");
			case BURNED_OUT -> status.value() + (status.value() == 1 ? " charge remaining" : " charges remaining");
			case WALL_POWER -> "Ready for next wall gun";
			case TACTICAL_DIFFUSION -> "Ready for next Nuke";
			case UNBEARABLE -> "Waiting for Teddy Bear";
			case UNQUENCHABLE -> "Ready for next over-limit perk";
			case SODA_FOUNTAIN -> "Ready for next perk purchase";
			case POWER_VACUUM -> status.value() + (status.value() == 1 ? " round remaining" : " rounds remaining");
			case AFTERTASTE, LUCKY_CRIT -> status.value() + (status.value() == 1 ? " round remaining" : " rounds remaining");
			case WONDERBAR -> "Ready for next Mystery Box spin";
			case IMPATIENT -> status.value() + (status.value() == 1 ? " automatic respawn remaining" : " automatic respawns remaining");
			default -> "";
		};
	}

	/**
	 * Text from a second source is appended after " | ", for example "30s" then "1:05" gives "30s
	 * | 1:05". Blank text is never appended. contains is a substring test, so "1s" is dropped when
	 * the row already holds "21s".
	 */
	private static void mergeEntry(Map<String, MutableHudEntry> entries, String displayName, String statusText, boolean held) {
		MutableHudEntry existing = entries.get(displayName);
		if (existing == null) {
			entries.put(displayName, new MutableHudEntry(displayName, statusText == null ? "" : statusText, held));
			return;
		}
		existing.held = existing.held || held;
		if (statusText == null || statusText.isBlank()) {
			return;
		}
		if (!existing.statusText.contains(statusText)) {
			if (existing.statusText.isBlank()) {
				existing.statusText = statusText;
			} else {
				existing.statusText += " | " + statusText;
			}
		}
	}

	/**
	 * Two timers of the same type collapse into one that keeps the later expiry.
	 */
	private static void putTimer(List<ClientTimer> timerList, GobblegumType type, long expiresAtClientTick) {
		for (int index = 0; index < timerList.size(); index++) {
			ClientTimer existing = timerList.get(index);
			if (existing.type() == type) {
				timerList.set(index, new ClientTimer(type, Math.max(existing.expiresAtClientTick(), expiresAtClientTick)));
				return;
			}
		}
		timerList.add(new ClientTimer(type, expiresAtClientTick));
	}

	/**
	 * Duplicate types keep the larger count, and new entries are raised to at least 1.
	 */
	private static void putStatus(List<ClientStatus> statusList, GobblegumType type, int value) {
		for (int index = 0; index < statusList.size(); index++) {
			ClientStatus existing = statusList.get(index);
			if (existing.type() == type) {
				statusList.set(index, new ClientStatus(type, Math.max(existing.value(), value)));
				return;
			}
		}
		statusList.add(new ClientStatus(type, Math.max(1, value)));
	}

	private static String detectNewlyObtainedName(String previousHeldName, String receivedHeldName, List<String> previousActiveNames, List<ClientTimer> receivedTimers, List<ClientStatus> receivedStatuses, boolean previousArmsGraceReady, boolean receivedArmsGraceReady, boolean previousTemporalGiftPending, boolean receivedTemporalGiftPending) {
		// Checked in this order, and only the first match is returned: a changed held name (exact,
		// case-sensitive), then a status not active before, then a timer, then Arms Grace and
		// Temporal Gift turning on.
		if (!receivedHeldName.isBlank() && !receivedHeldName.equals(previousHeldName)) {
			return receivedHeldName;
		}
		for (ClientStatus status : receivedStatuses) {
			if (!previousActiveNames.contains(status.type().displayName())) {
				return status.type().displayName();
			}
		}
		for (ClientTimer timer : receivedTimers) {
			if (!previousActiveNames.contains(timer.type().displayName())) {
				return timer.type().displayName();
			}
		}
		if (!previousArmsGraceReady && receivedArmsGraceReady) {
			return "Arms Grace";
		}
		if (!previousTemporalGiftPending && receivedTemporalGiftPending) {
			return "Temporal Gift";
		}
		return "";
	}

	/**
	 * Names from timers still running at the current clientTicks, plus every status, which has no
	 * expiry.
	 */
	private static List<String> getActiveNames() {
		List<String> names = new ArrayList<>();
		for (ClientTimer timer : timers) {
			if (timer.expiresAtClientTick() > clientTicks) {
				names.add(timer.type().displayName());
			}
		}
		for (ClientStatus status : statuses) {
			names.add(status.type().displayName());
		}
		return names;
	}

	private static String formatTime(long ticks) {
		// Rounds up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, so "2s"; 1300 ticks gives
		// 65 seconds, so "1:05".
		long seconds = Math.max(0L, (ticks + 19L) / 20L);
		long minutes = seconds / 60L;
		long remainingSeconds = seconds % 60L;
		if (minutes > 0L) {
			return String.format(Locale.ROOT, "%d:%02d", minutes, remainingSeconds);
		}
		return seconds + "s";
	}

	private static void invalidateHudCache() {
		cachedHudSecond = Long.MIN_VALUE;
		cachedHudEntries = List.of();
	}

	/**
	 * Mutable builder used only while getHudEntries merges rows, then copied into immutable
	 * HudEntry records.
	 */
	private static final class MutableHudEntry {
		private final String displayName;
		private String statusText;
		private boolean held;

		private MutableHudEntry(String displayName, String statusText, boolean held) {
			this.displayName = displayName;
			this.statusText = statusText;
			this.held = held;
		}
	}

	private record ClientTimer(GobblegumType type, long expiresAtClientTick) {
	}

	private record ClientStatus(GobblegumType type, int value) {
	}
}
