package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

/** Client-side copy of the active perk names. */
public final class ZombiePerkClientData {
	/**
	 * Shared static state. It is replaced as a whole and never changed in place.
	 */
	private static List<String> perkNames = List.of();

	private ZombiePerkClientData() {
	}

	/** True when {@code displayName} matches an active perk, including variants named "{@code displayName} (...)". */
	public static boolean hasPerk(String displayName) {
		if (displayName == null || displayName.isBlank()) return false;
		for (String active : perkNames) {
			if (active.equals(displayName) || active.startsWith(displayName + " (")) {
				return true;
			}
		}
		return false;
	}

	public static void setPerks(List<String> names) {
		// Copied so later changes to the caller's list have no effect. A null element makes
		// List.copyOf throw.
		perkNames = names == null ? List.of() : List.copyOf(new ArrayList<>(names));
	}

	public static List<String> getPerks() {
		return perkNames;
	}

	public static void clear() {
		perkNames = List.of();
	}
}
