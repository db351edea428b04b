/*
 * Picks which entity type spawns as a round enemy, and with what stats, from the weighted spawn
 * entries stored for the active or selected map, and converts those entries to and from spawn-menu
 * payloads. chooseSpawn loads the map's MapData and keeps the enabled, selectable entries whose
 * minimum round has been reached. It weights each one for the current round and draws one at
 * random. When nothing qualifies it falls back to the round zombie's configured selection. Stat
 * profiles come from profileFor, which uses explicit per-entry stats, a legacy speed multiplier,
 * or defaults that defaultStatsFor derives from ZombiesConfig and fixed round curves. saveEntries
 * clamps menu input and writes the list back through ZombieMapConfig.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.RoundEnemySpawnData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;

/**
 * Weighted round-enemy spawn selection and per-map spawn configuration.
 */
public final class RoundEnemySpawnManager {

    /**
     * These two ids pass isSelectableId without any registry lookup, so they stay selectable
     * whether or not they resolve to a registered entity type.
     */
    public static final String ROUND_ZOMBIE_ID = "pelvarix:round_zombie";
    public static final String HELLHOUND_ID = "pelvarix:hellhound";

    /**
     * isCustomRoundEnemy and isAnyRoundEnemy look for this tag on the entity's tag set.
     */
    public static final String CUSTOM_ROUND_ENEMY_TAG = "round_custom_enemy";
    public static final String CUSTOM_ENTITY_ID_KEY = "pelvarix_round_enemy_id";
    public static final String CUSTOM_LAST_CONTACT_HIT_KEY = "pelvarix_custom_last_contact_hit";
    public static final String CUSTOM_CONTACT_DAMAGE_KEY = "pelvarix_custom_contact_damage";

    private RoundEnemySpawnManager() {}

    /**
     * Returns true only for living entities carrying the custom tag; round zombies and hellhounds
     * with their own tags do not count unless they also carry this one.
     */
    public static boolean isCustomRoundEnemy(Entity entity) {
        return entity instanceof LivingEntity
                && entity.getTags().contains(CUSTOM_ROUND_ENEMY_TAG);
    }

    /**
     * Matches any of the three round tags, or whatever TrialManager treats as a trial enemy; a
     * non-living entity is always rejected before any tag is checked.
     */
    public static boolean isAnyRoundEnemy(Entity entity) {
        return entity instanceof LivingEntity
                && (entity.getTags().contains("round_zombie")
                || entity.getTags().contains("round_hellhound")
                || entity.getTags().contains(CUSTOM_ROUND_ENEMY_TAG)
                || TrialManager.isTrialEnemy(entity));
    }

    /**
     * The hellhound tag is checked before the type description so tagged entities always show
     * "Hellhound". A null entity, a blank description or any exception while reading it yields
     * "Enemy".
     */
    public static String getRoundEnemyDisplayName(LivingEntity entity) {
        if (entity == null) return "Enemy";
        if (entity.getTags().contains("round_hellhound")) return "Hellhound";
        try {
            String name = entity.getType().getDescription().getString();
            return name == null || name.isBlank() ? "Enemy" : name;
        } catch (Throwable ignored) {
            return "Enemy";
        }
    }


    /**
     * Result of a spawn decision: the normalized entity id plus the stats it should spawn with.
     */
    public record SpawnSelection(String entityId, StatProfile profile) {}

    /**
     * useBaseStats is true when the values come straight from defaultStatsFor. Profiles built by
     * profileFor from explicit stats always have each max at least its start value.
     */
    public record StatProfile(boolean useBaseStats,
                              int startingRound,
                              double startSpeed,
                              double startHealth,
                              double startDamage,
                              double maxSpeed,
                              double maxHealth,
                              double maxDamage) {}

    /**
     * One spawn candidate, with its weight already computed for the round being chosen.
     */
    private record WeightedEntry(String entityId,
                                 double weight,
                                 StatProfile profile) {}

    /**
     * Weighted random choice among the active map's enabled entries. It never returns null: with
     * no map or no eligible entry it falls back to the round zombie.
     */
    public static SpawnSelection chooseSpawn(ServerLevel level, int round) {
        String map = ZombieMapManager.getActiveMap();
        // The active map takes precedence; the selected map is used only when no map is active.
        if (map == null || map.isBlank()) map = ZombieMapManager.getSelectedMap();

        if (map == null || map.isBlank()) {
            // Without any map there is no config to read, so the round zombie gets base stats from
            // round 1.
            return defaultSelection(ROUND_ZOMBIE_ID, 1);
        }

        MapData data = ZombieMapConfig.loadMap(map);
        List<WeightedEntry> eligible = new ArrayList<>();
        double total = 0.0D;

        if (data.roundEnemySpawns != null) {
            for (RoundEnemySpawnData entry : data.roundEnemySpawns) {
                // Disabled entries and entries with a null or blank id are skipped.
                if (entry == null || !entry.enabled || entry.entityId == null || entry.entityId.isBlank()) {
                    continue;
                }

                // A minimumRound of zero or less is treated as round 1.
                int startRound = Math.max(1, entry.minimumRound);
                if (round < startRound) continue;

                String entityId = normalizeId(entry.entityId);
                if (!isSelectableId(entityId)) {
                    continue;
                }

                // Weight grows linearly from the start round, for example baseWeight 2,
                // weightPerRound 0.5, minimumRound 5 at round 9 gives 2 + 4 × 0.5 = 4. A negative
                // per-round value can push it to zero or below, which removes the entry.
                double weight = entry.baseWeight + Math.max(0, round - startRound) * entry.weightPerRound;
                weight = Math.max(0.0D, weight);
                if (weight <= 0.0D) continue;

                StatProfile profile = profileFor(entityId, entry, startRound);
                total += weight;
                eligible.add(new WeightedEntry(entityId, weight, profile));
            }
        }

        // This also covers a map with no entries at all. The round zombie then uses its map
        // entry's stats if one exists, even a disabled one.
        if (eligible.isEmpty() || total <= 0.0D) {
            return getConfiguredSelection(map, ROUND_ZOMBIE_ID);
        }

        // A null level still works, using a freshly created random source.
        RandomSource random = level != null ? level.random : RandomSource.create();
        // Roulette selection: target lies in [0, total) and each weight is subtracted in list
        // order. With weights 1 and 3, total 4 and target 2.5, the first step leaves 1.5 and the
        // second leaves -1.5, so the second entry wins.
        double target = random.nextDouble() * total;
        // Used only if floating-point rounding leaves target slightly above zero after every
        // subtraction.
        WeightedEntry fallback = eligible.get(eligible.size() - 1);
        for (WeightedEntry entry : eligible) {
            target -= entry.weight();
            if (target <= 0.0D) {
                return new SpawnSelection(entry.entityId(), entry.profile());
            }
        }
        return new SpawnSelection(fallback.entityId(), fallback.profile());
    }

    /**
     * Convenience for callers that need only the id and not the stat profile.
     */
    public static String chooseSpawnId(ServerLevel level, int round) {
        return chooseSpawn(level, round).entityId();
    }

    /**
     * Returns the first map entry whose normalized id matches, whether or not it is enabled.
     * Otherwise it returns base stats, starting at the configured hellhound first round for the
     * hellhound and at round 1 for anything else.
     */
    public static SpawnSelection getConfiguredSelection(String mapName, String entityId) {
        String normalized = normalizeId(entityId);
        if (mapName != null && !mapName.isBlank()) {
            MapData data = ZombieMapConfig.loadMap(mapName);
            if (data.roundEnemySpawns != null) {
                for (RoundEnemySpawnData entry : data.roundEnemySpawns) {
                    // normalizeId turns a null entry id into an empty string, so the comparison
                    // itself cannot throw.
                    if (entry == null || !normalized.equals(normalizeId(entry.entityId))) continue;
                    int startRound = Math.max(1, entry.minimumRound);
                    return new SpawnSelection(normalized, profileFor(normalized, entry, startRound));
                }
            }
        }

        int startRound = HELLHOUND_ID.equals(normalized)
                ? Math.max(1, ZombiesConfig.INSTANCE.hellhoundFirstRound.get())
                : 1;
        return defaultSelection(normalized, startRound);
    }

    /**
     * Resolves the map in the same active-then-selected order as chooseSpawn.
     */
    public static SpawnSelection getConfiguredSelectionForActiveMap(String entityId) {
        String map = ZombieMapManager.getActiveMap();
        if (map == null || map.isBlank()) {
            map = ZombieMapManager.getSelectedMap();
        }
        return getConfiguredSelection(map, entityId);
    }

    /**
     * Ratio of the configured start speed to the default start speed, clamped to 0.1–10. For
     * example, 0.46 against a default of 0.23 gives 2.0. A non-positive default returns 1 to avoid
     * dividing by it.
     */
    public static double getConfiguredSpeedMultiplier(String mapName, String entityId) {
        SpawnSelection selection = getConfiguredSelection(mapName, entityId);
        DefaultStats defaults = defaultStatsFor(selection.entityId(), selection.profile().startingRound());
        if (defaults.startSpeed() <= 0.0D) return 1.0D;
        return clamp(selection.profile().startSpeed() / defaults.startSpeed(), 0.1D, 10.0D);
    }

    public static double getConfiguredSpeedMultiplierForActiveMap(String entityId) {
        String map = ZombieMapManager.getActiveMap();
        if (map == null || map.isBlank()) {
            map = ZombieMapManager.getSelectedMap();
        }
        return getConfiguredSpeedMultiplier(map, entityId);
    }

    /**
     * Menu lists the round zombie first, then the hellhound, then every non-MISC registered entity
     * type sorted by name. Each row shows the map's saved values or defaults.
     */
    public static List<SpawnMenuOpenPayload.Entry> buildMenuEntries(String mapName) {
        MapData data = ZombieMapConfig.loadMap(mapName);
        Map<String, RoundEnemySpawnData> configured = new HashMap<>();
        if (data.roundEnemySpawns != null) {
            for (RoundEnemySpawnData entry : data.roundEnemySpawns) {
                if (entry == null || entry.entityId == null || entry.entityId.isBlank()) continue;
                // If the stored list repeats an id, the later entry replaces the earlier one here.
                configured.put(normalizeId(entry.entityId), entry);
            }
        }

        // When no entry is enabled, including when there are none, the round zombie is shown as
        // enabled. This matches chooseSpawn falling back to it in that case.
        boolean legacyDefault = configured.values().stream().noneMatch(entry -> entry.enabled);
        List<SpawnMenuOpenPayload.Entry> entries = new ArrayList<>();
        entries.add(toMenuEntry(ROUND_ZOMBIE_ID, "Round Zombie", configured.get(ROUND_ZOMBIE_ID), legacyDefault));
        entries.add(toMenuEntry(HELLHOUND_ID, "Hellhound", configured.get(HELLHOUND_ID), false));

        List<SpawnMenuOpenPayload.Entry> registry = new ArrayList<>();
        // Registry ids are lowercased so they match the normalized keys of the configured map.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id == null || type.getCategory() == MobCategory.MISC) continue;
            String entityId = id.toString().toLowerCase(Locale.ROOT);
            RoundEnemySpawnData existing = configured.get(entityId);
            String displayName;
            // Some types can fail to produce a description; their raw id is shown instead.
            try {
                displayName = type.getDescription().getString();
            } catch (Throwable ignored) {
                displayName = entityId;
            }
            if (displayName == null || displayName.isBlank()) displayName = entityId;
            registry.add(toMenuEntry(entityId, displayName, existing, false));
        }
        // Sorted by name ignoring case, with the id as tie-breaker so equal names keep a fixed
        // order. The built-in rows were added before this list and stay on top.
        registry.sort(Comparator.comparing(SpawnMenuOpenPayload.Entry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(SpawnMenuOpenPayload.Entry::entityId));

        entries.addAll(registry);
        return entries;
    }

    /**
     * Without a saved entry, the row gets weight 1, per-round weight 0 and base stats. Its start
     * round is the configured hellhound first round for the hellhound and 1 for anything else.
     */
    private static SpawnMenuOpenPayload.Entry toMenuEntry(String entityId,
                                                          String displayName,
                                                          RoundEnemySpawnData existing,
                                                          boolean defaultEnabled) {
        boolean enabled = existing != null ? existing.enabled : defaultEnabled;
        double startingWeight = existing != null ? existing.baseWeight : 1.0D;
        double weightPerRound = existing != null ? existing.weightPerRound : 0.0D;
        int startingRound = existing != null
                ? Math.max(1, existing.minimumRound)
                : HELLHOUND_ID.equals(entityId) ? Math.max(1, ZombiesConfig.INSTANCE.hellhoundFirstRound.get()) : 1;
        StatProfile profile = profileFor(entityId, existing, startingRound);
        return new SpawnMenuOpenPayload.Entry(entityId,
                displayName,
                enabled,
                startingWeight,
                weightPerRound,
                startingRound,
                profile.useBaseStats(),
                profile.startSpeed(),
                profile.startHealth(),
                profile.startDamage(),
                profile.maxSpeed(),
                profile.maxHealth(),
                profile.maxDamage());
    }

    /**
     * Replaces the map's whole spawn list with the submitted rows. A null or blank map name saves
     * nothing, and a null list saves an empty spawn list.
     */
    public static void saveEntries(String mapName, List<SpawnMenuUpdatePayload.Entry> entries) {
        if (mapName == null || mapName.isBlank()) return;

        MapData data = ZombieMapConfig.loadMap(mapName);
        Map<String, RoundEnemySpawnData> unique = new LinkedHashMap<>();
        if (entries != null) {
            for (SpawnMenuUpdatePayload.Entry entry : entries) {
                if (entry == null) continue;
                String id = normalizeId(entry.entityId());
                // Unknown ids and MISC types are dropped rather than stored.
                if (!isSelectableId(id)) continue;

                // Non-finite input falls back to a default; finite input is clamped to range. Each
                // max is then raised to at least its start value, so maxSpeed 0.1 with startSpeed
                // 0.3 is saved as 0.3.
                double startSpeed = clampFinite(entry.startSpeed(), 0.01D, 10.0D, 0.2D);
                double startHealth = clampFinite(entry.startHealth(), 1.0D, 1_000_000.0D, 20.0D);
                double startDamage = clampFinite(entry.startDamage(), 0.0D, 1_000_000.0D, 3.0D);
                double maxSpeed = Math.max(startSpeed, clampFinite(entry.maxSpeed(), 0.01D, 10.0D, startSpeed));
                double maxHealth = Math.max(startHealth, clampFinite(entry.maxHealth(), 1.0D, 1_000_000.0D, startHealth));
                double maxDamage = Math.max(startDamage, clampFinite(entry.maxDamage(), 0.0D, 1_000_000.0D, startDamage));

                // Weight is clamped to 0–100,000, per-round weight to ±100,000 and start round to
                // 1–100,000.
                RoundEnemySpawnData saved = new RoundEnemySpawnData(id,
                        entry.enabled(),
                        clampFinite(entry.startingWeight(), 0.0D, 100_000.0D, 1.0D),
                        clampFinite(entry.weightPerRound(), -100_000.0D, 100_000.0D, 0.0D),
                        Math.max(1, Math.min(100_000, entry.startingRound())),
                        entry.useBaseStats(),
                        startSpeed,
                        startHealth,
                        startDamage,
                        maxSpeed,
                        maxHealth,
                        maxDamage);
                // For a repeated id the last row's values win, while the LinkedHashMap keeps the
                // position where that id first appeared.
                unique.put(id, saved);
            }
        }

        // The new list is set on the loaded data before saving, so other MapData fields are
        // written back as they were loaded.
        data.roundEnemySpawns = new ArrayList<>(unique.values());
        ZombieMapConfig.saveMap(data);
    }

    /**
     * Ids are normalized first, so case and surrounding spaces do not matter. Anything tryParse
     * rejects, anything not registered, and MISC-category types are refused.
     */
    public static boolean isSelectableId(String rawId) {
        String id = normalizeId(rawId);
        if (ROUND_ZOMBIE_ID.equals(id) || HELLHOUND_ID.equals(id)) {
            return true;
        }

        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(location)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(location);
        return type != null && type.getCategory() != MobCategory.MISC;
    }

    /**
     * Returns null when the id cannot be parsed as a resource location.
     */
    public static EntityType<?> resolveEntityType(String rawId) {
        ResourceLocation location = ResourceLocation.tryParse(normalizeId(rawId));
        if (location == null) return null;
        return BuiltInRegistries.ENTITY_TYPE.get(location);
    }

    private static SpawnSelection defaultSelection(String entityId, int startingRound) {
        return new SpawnSelection(entityId, baseProfile(entityId, startingRound));
    }

    /**
     * Takes one of three paths. Missing entry: defaults. Incomplete explicit stats with a speed
     * multiplier other than 1: legacy scaling. Otherwise explicit stats, unless the entry asks for
     * base stats or they are incomplete.
     */
    private static StatProfile profileFor(String entityId, RoundEnemySpawnData existing, int startingRound) {
        DefaultStats defaults = defaultStatsFor(entityId, startingRound);
        if (existing == null) {
            return new StatProfile(true,
                    startingRound,
                    defaults.startSpeed(),
                    defaults.startHealth(),
                    defaults.startDamage(),
                    defaults.maxSpeed(),
                    defaults.maxHealth(),
                    defaults.maxDamage());
        }

        // Explicit stats count only when all six are finite, with speeds and health above zero and
        // damage zero or more.
        boolean explicitStats = positive(existing.startSpeed)
                && positive(existing.startHealth)
                && nonNegative(existing.startDamage)
                && positive(existing.maxSpeed)
                && positive(existing.maxHealth)
                && nonNegative(existing.maxDamage);

        // This test comes before useBaseStats, so an entry flagged for base stats but carrying a
        // legacy multiplier of, say, 2 still gets doubled default speeds.
        if (!explicitStats && Math.abs(existing.speedMultiplier - 1.0D) > 1.0E-6D) {
            double legacy = clamp(existing.speedMultiplier, 0.1D, 10.0D);
            return new StatProfile(false,
                    startingRound,
                    defaults.startSpeed() * legacy,
                    defaults.startHealth(),
                    defaults.startDamage(),
                    defaults.maxSpeed() * legacy,
                    defaults.maxHealth(),
                    defaults.maxDamage());
        }

        // Reached when the entry asks for base stats, or when its stats are incomplete and it has
        // no legacy multiplier.
        if (existing.useBaseStats || !explicitStats) {
            return new StatProfile(true,
                    startingRound,
                    defaults.startSpeed(),
                    defaults.startHealth(),
                    defaults.startDamage(),
                    defaults.maxSpeed(),
                    defaults.maxHealth(),
                    defaults.maxDamage());
        }

        // Values are clamped to the same ranges saveEntries enforces, and each max is lifted to at
        // least its start value.
        double startSpeed = clamp(existing.startSpeed, 0.01D, 10.0D);
        double startHealth = clamp(existing.startHealth, 1.0D, 1_000_000.0D);
        double startDamage = clamp(existing.startDamage, 0.0D, 1_000_000.0D);
        double maxSpeed = Math.max(startSpeed, clamp(existing.maxSpeed, 0.01D, 10.0D));
        double maxHealth = Math.max(startHealth, clamp(existing.maxHealth, 1.0D, 1_000_000.0D));
        double maxDamage = Math.max(startDamage, clamp(existing.maxDamage, 0.0D, 1_000_000.0D));

        return new StatProfile(false,
                startingRound,
                startSpeed,
                startHealth,
                startDamage,
                maxSpeed,
                maxHealth,
                maxDamage);
    }

    private static StatProfile baseProfile(String entityId, int startingRound) {
        DefaultStats defaults = defaultStatsFor(entityId, startingRound);
        return new StatProfile(true,
                startingRound,
                defaults.startSpeed(),
                defaults.startHealth(),
                defaults.startDamage(),
                defaults.maxSpeed(),
                defaults.maxHealth(),
                defaults.maxDamage());
    }

    /**
     * Default start and max stats for an entity at a given starting round.
     */
    public record DefaultStats(double startSpeed,
                               double startHealth,
                               double startDamage,
                               double maxSpeed,
                               double maxHealth,
                               double maxDamage) {}

    /**
     * The hellhound gets flat stats from config, with health converted from hearts at 2 per heart
     * and start equal to max. Every other id uses the zombie curves times the config multipliers.
     */
    public static DefaultStats defaultStatsFor(String entityId, int startingRound) {
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        int start = Math.max(1, startingRound);

        if (HELLHOUND_ID.equals(normalizeId(entityId))) {
            double speed = config.hellhoundSpeed.get();
            double health = config.hellhoundHealthHearts.get() * 2.0D;
            double damage = config.hellhoundDamage.get();
            return new DefaultStats(speed, health, damage, speed, health, damage);
        }

        // Start stats are read at the starting round but never past each stat's scaling stop
        // round. For example, start round 3 with a health stop round of 20 reads health at round
        // 3, and max health at round 20.
        int startHealthRound = Math.min(start, Math.max(1, config.zombieHealthScalingStopRound.get()));
        int startSpeedRound = Math.min(start, Math.max(1, config.zombieSpeedScalingStopRound.get()));
        int startDamageRound = Math.min(start, Math.max(1, config.zombieDamageScalingStopRound.get()));

        // Max stats are always taken at the stop round, whatever the starting round.
        int maxHealthRound = Math.max(1, config.zombieHealthScalingStopRound.get());
        int maxSpeedRound = Math.max(1, config.zombieSpeedScalingStopRound.get());
        int maxDamageRound = Math.max(1, config.zombieDamageScalingStopRound.get());

        return new DefaultStats(
                maximumZombieSpeedForRound(startSpeedRound) * config.zombieSpeedMultiplier.get(),
                zombieHealthForRound(startHealthRound) * config.zombieHealthMultiplier.get(),
                zombieDamageForRound(startDamageRound) * config.zombieDamageMultiplier.get(),
                maximumZombieSpeedForRound(maxSpeedRound) * config.zombieSpeedMultiplier.get(),
                zombieHealthForRound(maxHealthRound) * config.zombieHealthMultiplier.get(),
                zombieDamageForRound(maxDamageRound) * config.zombieDamageMultiplier.get()
        );
    }

    /** Base zombie health for a round; per-round increments grow in bands and stop at round 55. */
    private static double zombieHealthForRound(int r) {
        int cappedRound = Math.max(1, Math.min(r, 55));
        double hp = 2.5D;
        // Round 1 health is the 2.5 above, so the loop adds one band increment per round from 2
        // on. Round 3 gives 2.5 + 1 + 1 = 4.5, and round 12 gives 2.5 + 10 × 1 + 1.6667 ≈ 14.17.
        int round = 2;
        while (round <= cappedRound) {
            if (round <= 11) {
                hp += 1.0D;
            } else if (round <= 16) {
                hp += 1.6666666667D;
            } else if (round <= 21) {
                hp += 5.0D;
            } else if (round <= 26) {
                hp += 12.5D;
            } else if (round <= 31) {
                hp += 23.3333333333D;
            } else if (round <= 36) {
                hp += 29.1666666667D;
            } else {
                hp += 33.3333333333D;
            }
            round++;
        }
        return hp;
    }

    /**
     * Flat speed steps: 0.23 through round 4, rising to 0.35 from round 20. Rounds below 1 count
     * as round 1.
     */
    private static double maximumZombieSpeedForRound(int round) {
        int normalizedRound = Math.max(1, round);
        if (normalizedRound <= 4) return 0.23D;
        if (normalizedRound <= 9) return 0.27D;
        if (normalizedRound <= 19) return 0.31D;
        return 0.35D;
    }

    /**
     * Damage rises in half-point steps from 3.0 to a final 6.0 from round 55 on.
     */
    private static double zombieDamageForRound(int round) {
        int normalizedRound = Math.max(1, round);
        if (normalizedRound <= 4) return 3.0D;
        if (normalizedRound <= 9) return 3.5D;
        if (normalizedRound <= 19) return 4.0D;
        if (normalizedRound <= 29) return 4.5D;
        if (normalizedRound <= 39) return 5.0D;
        if (normalizedRound <= 54) return 5.5D;
        return 6.0D;
    }

    /**
     * Rejects NaN and infinity as well as non-positive values.
     */
    private static boolean positive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }

    private static boolean nonNegative(double value) {
        return Double.isFinite(value) && value >= 0.0D;
    }

    /**
     * Trims and lowercases with the root locale, so " Pelvarix:Hellhound" compares equal to the
     * constant. A null id becomes an empty string.
     */
    private static String normalizeId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * NaN is passed through unchanged, since Math.min and Math.max both return NaN, so values that
     * may be NaN go through clampFinite.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Infinities and NaN both get the fallback instead of being clamped to an end of the range.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return clamp(value, min, max);
    }
}
