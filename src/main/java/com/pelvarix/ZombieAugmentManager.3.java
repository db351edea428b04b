package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {

	private static final class AugmentStore {
		private Map<String, PlayerLoadout> players = new LinkedHashMap<>();
		private boolean midRoundAugmentEditingEnabled;
	}

	private static final class PlayerLoadout {
		private Map<String, PerkSelection> perks = new LinkedHashMap<>();
		private Map<String, PerkSelection> aats = new LinkedHashMap<>();
		private Map<String, PerkSelection> fieldUpgradeAugments = new LinkedHashMap<>();
		private List<String> gobblegums = new ArrayList<>();
		private String fieldUpgrade = FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD.name();
	}

	public static int getFieldUpgradeAugmentEnabledMask(FieldUpgradeManager.FieldUpgradeType type,
			FieldUpgradeAugmentDefinitions.Tier tier) {
		// A mask of 0 means no choice is enabled, which is also the result when augments are
		// switched off.
		if (type == null || tier == null || !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
			return 0;
		}
		List<FieldUpgradeAugmentDefinitions.Definition> choices = FieldUpgradeAugmentDefinitions.forTier(type, tier);
		int mask = 0;
		// The bound stops at bit 30 so 1 << i never reaches the sign bit. Bit i marks choice i as
		// implemented; if only choices 0 and 2 are implemented, the mask is 5.
		for (int i = 0; i < choices.size() && i < 31; i++) {
			if (FieldUpgradeAugmentDefinitions.isImplemented(choices.get(i))) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	public static boolean hasActiveFieldUpgradeAugment(ServerPlayer player, String augmentId) {
		if (player == null || augmentId == null || augmentId.isBlank()
				|| !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
			return false;
		}
		FieldUpgradeAugmentDefinitions.Definition definition = FieldUpgradeAugmentDefinitions.findById(augmentId);
		if (definition == null || !FieldUpgradeAugmentDefinitions.isImplemented(definition)) {
			return false;
		}
		// An augment only counts while its field upgrade is the one the player has selected.
		if (getSelectedFieldUpgrade(player) != definition.fieldUpgrade()) {
			return false;
		}
		FieldUpgradeAugmentDefinitions.Definition selected = getSelectedFieldUpgradeAugment(player,
				definition.fieldUpgrade(), definition.tier());
		return selected != null && augmentId.equals(selected.id());
	}

	public static int getGobblegumLoadoutSlotCount() {
		return 5;
	}

	public static int getGobblegumCatalogSize() {
		return GobblegumManager.GobblegumType.values().length;
	}

	public static GobblegumManager.GobblegumType getGobblegumCatalogEntry(int index) {
		GobblegumManager.GobblegumType[] values = GobblegumManager.GobblegumType.values();
		return index >= 0 && index < values.length ? values[index] : null;
	}

	public static GobblegumManager.GobblegumType getGobblegumInSlot(ServerPlayer player, int slot) {
		if (player == null || slot < 0 || slot >= getGobblegumLoadoutSlotCount()) {
			return null;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		return slot < selected.size() ? selected.get(slot) : null;
	}

	public static List<GobblegumManager.GobblegumType> getGobblegumLoadout(ServerPlayer player) {
		List<GobblegumManager.GobblegumType> result = new ArrayList<>();
		if (player == null) {
			return result;
		}
		PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
		if (loadout == null || loadout.gobblegums == null) {
			return result;
		}
		// Stored names are filtered in order: blank, unknown and repeated names are skipped, and
		// only the first five valid ones are kept.
		for (String raw : loadout.gobblegums) {
			if (raw == null || raw.isBlank()) {
				continue;
			}
			try {
				GobblegumManager.GobblegumType type = GobblegumManager.GobblegumType.valueOf(raw);
				if (!result.contains(type) && result.size() < getGobblegumLoadoutSlotCount()) {
					result.add(type);
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
		return result;
	}

	public static boolean hasCustomGobblegumLoadout(ServerPlayer player) {
		return !getGobblegumLoadout(player).isEmpty();
	}

	public static boolean isGobblegumAllowedByLoadout(ServerPlayer player, GobblegumManager.GobblegumType type) {
		if (!isGobblegumInventoryEnabled()) {
			return true;
		}
		if (player == null || type == null) {
			return false;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		// An empty loadout means no restriction, so every gobblegum is allowed.
		return selected.isEmpty() || selected.contains(type);
	}

	public static boolean toggleGobblegumLoadout(ServerPlayer player, GobblegumManager.GobblegumType type) {
		// Loadouts cannot be changed while the player is in an active game.
		if (player == null || type == null || isPlayerInActiveGame(player)) {
			return false;
		}

		AugmentStore currentStore = loadStore();
		PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(), ignored -> new PlayerLoadout());
		if (loadout.gobblegums == null) {
			loadout.gobblegums = new ArrayList<>();
		}

		String key = type.name();
		// removeIf drops every copy of the name. Removing a gum still works when the loadout is
		// full.
		if (loadout.gobblegums.removeIf(key::equals)) {
			saveStore();
			return true;
		}

		// The slot check counts the filtered loadout, so unknown or repeated stored names do not
		// use up slots.
		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		if (selected.size() >= getGobblegumLoadoutSlotCount()) {
			return false;
		}

		loadout.gobblegums.add(key);
		saveStore();
		return true;
	}

	public static boolean clearGobblegumSlot(ServerPlayer player, int slot) {
		if (player == null || slot < 0 || slot >= getGobblegumLoadoutSlotCount() || isPlayerInActiveGame(player)) {
			return false;
		}

		AugmentStore currentStore = loadStore();
		PlayerLoadout loadout = currentStore.players.get(player.getUUID().toString());
		if (loadout == null || loadout.gobblegums == null) {
			return false;
		}

		List<GobblegumManager.GobblegumType> selected = getGobblegumLoadout(player);
		if (slot >= selected.size()) {
			return false;
		}

		// The slot indexes the filtered list, whose positions can differ from the stored list, so
		// the gum is removed by name.
		String key = selected.get(slot).name();
		boolean removed = loadout.gobblegums.removeIf(key::equals);
		if (removed) {
			saveStore();
		}
		return removed;
	}

}
