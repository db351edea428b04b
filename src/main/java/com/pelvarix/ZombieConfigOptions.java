/*
 * Builds one ordered registry of editable game settings behind a single Entry shape. Each entry
 * carries a key, a display label, a category, a group and bounds, and exposes its value as a
 * double. The static initializer reads ZombiesConfig.INSTANCE once and calls the add helpers,
 * appending to the shared ENTRIES list in source order. Most entries wrap one ModConfigSpec value;
 * powerup toggles wrap PowerupManager calls instead. categories lists category names in that
 * order, snapshot exports current values by key, and apply writes values back after clamping each
 * to its bounds. Both snapshot and apply skip TaCZ-only options when TaczCompatibility reports
 * TaCZ absent.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Has no instance state: every member is static. The registry is filled by the static initializer,
 * which the JVM runs exactly once, under its class-initialization lock, the first time any member
 * is touched. So ZombiesConfig.INSTANCE and every map it exposes must already be populated by
 * then. An exception thrown while registering aborts class initialization, and every later use of
 * this class then fails.
 */
public class ZombieConfigOptions {

    /**
     * A uniform view of one setting, so a single editor or serializer can handle integer, decimal
     * and on/off values through the same double-based calls. isInteger and isBoolean tell the
     * caller how to present a value and what set will do with a fractional input. min and max are
     * the bounds apply clamps to; set does not check them.
     */
    public interface Entry {
        /**
         * The string that snapshot and apply use as the map key. It is independent of the config
         * field name and of the label, so renaming a key changes what callers must send, while
         * renaming the underlying field does not. If two entries shared a key, they would share
         * one slot in snapshot's map.
         */
        String key();
        /**
         * Human-readable text only, and not an identifier. Many labels repeat across groups:
         * "Weight", "Max Carry During Games", "Duration (seconds)" and "Damage Multiplier" each
         * appear many times. Only the key tells entries apart.
         */
        String label();
        /**
         * The top-level heading, taken verbatim from the registration call. categories builds its
         * list from these strings in first-seen order, so a typo in one call creates a new
         * category.
         */
        String category();
        /**
         * The sub-heading inside a category, also a verbatim string. Formats differ between
         * sections, for example "Juggernog - Major" next to "Stamin-Up Major". A reader that
         * groups entries must compare these exactly as written.
         */
        String group();
        /**
         * Returns the live current value, not one captured at registration. Integer values are
         * widened to double, and boolean entries report 1.0 or 0.0, so every entry fits the
         * Map<String, Double> used by snapshot.
         */
        double get();

        /**
         * Converts the double to the wrapped value's type. Integer entries round to the nearest
         * whole number, decimal entries store the value as given, and boolean entries treat
         * anything at or above 0.5 as true. No implementation clamps, so code that calls set
         * directly, instead of going through apply, must respect min and max itself.
         */
        void set(double value);

        /**
         * True for entries made by addInt and by addBooleanDynamic, which covers addBoolean too;
         * false only for addDouble entries. A caller that allows only whole numbers therefore also
         * treats booleans as 0 or 1.
         */
        boolean isInteger();

        /**
         * True only for entries built by addBooleanDynamic, including every addBoolean call. Check
         * it before isInteger, because boolean entries answer true to both.
         */
        boolean isBoolean();

        /**
         * Inclusive lower bound, fixed at registration. It is the lowest value apply will pass to
         * set. Boolean entries report 0.
         */
        double min();
        /**
         * Inclusive upper bound, fixed at registration. It is the highest value apply will pass to
         * set. Boolean entries report 1.
         */
        double max();
    }
    /**
     * The shared registry. It is public and mutable, so anything appended after class
     * initialization shows up in categories, snapshot and apply as well. Entries keep their
     * registration order, and that order sets both the order of categories and the iteration order
     * of snapshot's LinkedHashMap. The list is filled only inside class initialization; the JVM
     * does not guard later concurrent changes.
     */
    public static final List<Entry> ENTRIES = new ArrayList<>();

    static {
        // Reads the config holder once. Each entry then captures a config value object or map
        // lookup result, not its current number. Because of that, later edits to the config,
        // through apply or otherwise, are visible to every entry's get without rebuilding ENTRIES.
        ZombiesConfig c = ZombiesConfig.INSTANCE;

        // The first registration, which makes "Rounds" the first category that categories returns.
        // Integer range 1 to 200: apply turns 0.0 into 1 and 250.0 into 200 before set rounds.
        addInt("maxConcurrentZombies", "Max Zombies Alive At Once", "Rounds", "Spawning", c.maxConcurrentZombies, 1, 200);
        // Bounds 1 to 10. A requested 3.4 reaches set unchanged by clamping, then Math.round makes
        // it 3.
        addInt("zombiesPerSpawnAttempt", "Zombies Per Spawn Attempt", "Rounds", "Spawning", c.zombiesPerSpawnAttempt, 1, 10);

        // Sits in group "Timing" of the Rounds category, while its neighbours use "Spawning". The
        // group string alone decides the heading, not where the call sits in this block.
        addInt("roundDelaySeconds", "Round Delay (seconds)", "Rounds", "Timing", c.roundDelaySeconds, 1, 60);
        // A decimal entry: addDouble stores the clamped value as given, so 37.25 stays 37.25. The
        // bounds are 5.0 to 500.0.
        addDouble("spawnActivationRadius", "Spawn Activation Radius", "Rounds", "Spawning", c.spawnActivationRadius, 5.0, 500.0);
        // A straight-line distance kept as a double (10 to 500). The next entry, the path-length
        // limit, is a whole number of blocks.
        addDouble("maxZombieDistance", "Max Round Enemy Straight-Line Distance", "Rounds", "Spawning", c.maxZombieDistance, 10.0, 500.0);
        // Whole blocks from 10 to 2000. Its upper bound is four times that of the straight-line
        // distance above it.
        addInt("maxEnemyPathLengthBlocks", "Max Enemy Path Length (blocks)", "Rounds", "Spawning", c.maxEnemyPathLengthBlocks, 10, 2000);
        // Registered in category "Zombies" although it sits among Rounds settings. It is the first
        // "Zombies" entry, so "Zombies" becomes the second category in categories' order.
        addDouble("zombiePlayerKnockbackMultiplier", "Zombie Hit Player Knockback Multiplier", "Zombies", "Damage", c.zombiePlayerKnockbackMultiplier, 0.0, 10.0);

        // The "Lobby" group of the Rounds category begins here. Duration bounds are 5 to 300
        // seconds.
        addInt("lobbyDurationSeconds", "Lobby Duration (seconds)", "Rounds", "Lobby", c.lobbyDurationSeconds, 5, 300);
        // Bounds 1 to 8. An applied 12.0 is clamped to 8.0 and stored as 8; an applied 0.4 becomes
        // 1.0 and is stored as 1.
        addInt("maxLobbyPlayers", "Max Lobby Players", "Rounds", "Lobby", c.maxLobbyPlayers, 1, 8);
        // The first "Trials" entry, which fixes "Trials" as the third category. A minimum of 0
        // lets the trial start at no cost.
        addInt("trialStartCost", "Trial Cost (points)", "Trials", "Availability", c.trialStartCost, 0, 100000);
        // Lifetime bounds are 30 to 1800 seconds. The loot lifetime on the next line allows 60 to
        // 3600.
        addInt("trialStationDurationSeconds", "Trial Station Lifetime (seconds)", "Trials", "Availability", c.trialStationDurationSeconds, 30, 1800);
        // Has its own bounds, independent of the station lifetime above. Nothing here relates the
        // two values.
        addInt("trialLootDurationSeconds", "Unclaimed Loot Lifetime (seconds)", "Trials", "Availability", c.trialLootDurationSeconds, 60, 3600);
        // The round bounds for this entry and the interval on the next line are both 1 to 1000.
        addInt("trialFirstRound", "First Spawn Round", "Trials", "Availability", c.trialFirstRound, 1, 1000);
        addInt("trialRoundInterval", "Round Spawn Interval", "Trials", "Availability", c.trialRoundInterval, 1, 1000);
        // Zero is allowed, which is the only setting in this group with a floor of 0.
        addInt("trialUnhitPauseSeconds", "Don't Get Hit Penalty Pause (seconds)", "Trials", "Objectives", c.trialUnhitPauseSeconds, 0, 60);
        // Measured in ticks, not seconds, with bounds 5 to 200. The key and label carry the unit;
        // the entry does no conversion.
        addInt("trialExtraZombieSpawnTicks", "Extra Zombie Replenish Interval (ticks)", "Trials", "Spawning", c.trialExtraZombieSpawnTicks, 5, 200);
        // Registers three entries for each of the eight trial kinds, 24 in all. Keys are built as
        // "trial_" + kind + suffix, so "melee" yields "trial_melee_seconds", "trial_melee_min" and
        // "trial_melee_max". All 24 share category "Trials"; the switch below supplies each kind's
        // group.
        for (String kind : new String[] {"headshots", "melee", "unhit", "traps", "accuracy", "equipment", "sliding", "stationary"}) {
            // Maps each kind id to its display group. "unhit" becomes "Don't Get Hit" and
            // "accuracy" becomes "No Missing". The default arm is reached only if a kind is added
            // to the array without a matching case, and such entries would fall under group
            // "Trial".
            String label = switch (kind) {
                case "headshots" -> "Headshots"; case "melee" -> "Melee";
                case "unhit" -> "Don't Get Hit"; case "traps" -> "Trap Kills";
                case "accuracy" -> "No Missing";
                case "equipment" -> "Equipment Kills";
                case "sliding" -> "Sliding Kills";
                case "stationary" -> "Stationary Kills";
                default -> "Trial";
            };
            // Looks up the duration value by the bare kind id, such as "traps". The lookup is not
            // null-checked, so every kind in the array needs a value in trialDurations; otherwise
            // the entry would hold null and fail on its first get or set.
            addInt("trial_" + kind + "_seconds", "Time Limit (seconds)", "Trials", label, c.trialDurations.get(kind), 10, 3600);
            // The label is the same for all eight kinds; the group tells them apart. The
            // parenthetical warns that the "unhit" kind's target is a count of ticks rather than
            // of events. Both bounds are 1 to 100000.
            addInt("trial_" + kind + "_min", "Minimum Target (no-hit uses ticks)", "Trials", label, c.trialTargetMinimums.get(kind), 1, 100000);
            // The minimum and maximum targets are separate entries, each clamped only against its
            // own 1 to 100000 range. apply does not compare the two.
            addInt("trial_" + kind + "_max", "Maximum Target (no-hit uses ticks)", "Trials", label, c.trialTargetMaximums.get(kind), 1, 100000);
        }
        // A per-player cap (1 to 64). The line after it is a global cap (1 to 256). Both are plain
        // whole numbers with no link between them here.
        addInt("trialMaxEnemiesPerPlayer", "Trial Zombies Per Player", "Trials", "Spawning", c.trialMaxEnemiesPerPlayer, 1, 64);
        addInt("trialMaxEnemiesGlobal", "Total Trial Zombies", "Trials", "Spawning", c.trialMaxEnemiesGlobal, 1, 256);
        // The four milestone percentages, one per reward tier, each run 0 to 100 and are clamped
        // independently. Nothing here requires them to rise from common to legendary.
        addInt("trialTierCommonPercent", "Common Progress (%)", "Trials", "Milestones", c.trialTierCommonPercent, 0, 100);
        addInt("trialTierRarePercent", "Rare Progress (%)", "Trials", "Milestones", c.trialTierRarePercent, 0, 100);
        addInt("trialTierEpicPercent", "Epic Progress (%)", "Trials", "Milestones", c.trialTierEpicPercent, 0, 100);
        addInt("trialTierLegendaryPercent", "Legendary Progress (%)", "Trials", "Milestones", c.trialTierLegendaryPercent, 0, 100);
        // Fifteen entries per tier: six min/max pairs plus nine reward weights, so 60 entries for
        // the four tiers.
        for (String tier : new String[] {"common", "rare", "epic", "legendary"}) {
            // Capitalizes the tier id to form the group. "legendary" becomes "L" + "egendary" + "
            // Rewards", which gives "Legendary Rewards". Locale.ROOT keeps the upper-casing the
            // same whatever the default locale is, for example where the default locale maps "i"
            // to a dotted capital.
            String group = tier.substring(0, 1).toUpperCase(Locale.ROOT) + tier.substring(1) + " Rewards";
            // Key example: tier "rare" gives "trial_rare_pointsMinimum". The value comes from
            // trialPointsMinimum under the bare tier id, without a null check.
            addInt("trial_" + tier + "_pointsMinimum", "Points Min", "Trials", group, c.trialPointsMinimum.get(tier), 0, 1000000);
            addInt("trial_" + tier + "_pointsMaximum", "Points Max", "Trials", group, c.trialPointsMaximum.get(tier), 0, 1000000);
            // Salvage bounds match the points bounds, 0 to 1,000,000, for each tier.
            addInt("trial_" + tier + "_salvageMinimum", "Salvage Min", "Trials", group, c.trialSalvageMinimum.get(tier), 0, 1000000);
            addInt("trial_" + tier + "_salvageMaximum", "Salvage Max", "Trials", group, c.trialSalvageMaximum.get(tier), 0, 1000000);
            // Loot-roll counts are limited to 1 through 10, so at least one roll is always
            // configurable. The suffix "rewardMinimum" differs from the source map name
            // trialRollMinimum; only the key reaches callers.
            addInt("trial_" + tier + "_rewardMinimum", "Loot Rolls Min", "Trials", group, c.trialRollMinimum.get(tier), 1, 10);
            addInt("trial_" + tier + "_rewardMaximum", "Loot Rolls Max", "Trials", group, c.trialRollMaximum.get(tier), 1, 10);
            // Nine reward kinds per tier. Two of them, "self_revive" and "aat", need more care
            // when reading keys and labels below.
            for (String kind : new String[] {"points", "salvage", "perk", "wonder", "equipment", "monkey", "gersh", "self_revive", "aat"}) {
                // Uses three spellings of the same kind. The label replaces underscores, so
                // "self_revive" shows as "self revive Weight". The map lookup joins tier and kind
                // with a dot, as in "epic.self_revive". The entry key joins with underscores and
                // appends "Weight": "trial_epic_self_reviveWeight". Weights run 0 to 10000, and 0
                // is allowed.
                addInt("trial_" + tier + "_" + kind + "Weight", kind.replace('_', ' ') + " Weight", "Trials", group,
                        c.trialRewardWeights.get(tier + "." + kind), 0, 10000);
            }
        }

        // The first "Field Upgrades" entry, making it the fourth category. At least one kill is
        // required (1 to 10000).
        addInt("fieldUpgradeBaseKillsRequired", "Base Kills Required", "Field Upgrades", "Charge", c.fieldUpgradeBaseKillsRequired, 1, 10000);
        // Zero is allowed, so charging can cost the same number of kills on every activation.
        addInt("fieldUpgradeExtraKillsPerActivation", "Extra Kills Per Activation", "Field Upgrades", "Charge", c.fieldUpgradeExtraKillsPerActivation, 0, 10000);
        // The first per-upgrade group. Each field upgrade has its own group string, and its
        // augments later use a matching group with " - Augments" appended.
        addDouble("fieldUpgradeAetherShroudDurationSeconds", "Duration (seconds)", "Field Upgrades", "Aether Shroud", c.fieldUpgradeAetherShroudDurationSeconds, 0.1, 120.0);
        // Lifetime 1 to 600 seconds. Pulse count and delay follow as separate entries in the same
        // "Energy Mine" group.
        addDouble("fieldUpgradeEnergyMineLifetimeSeconds", "Lifetime (seconds)", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMineLifetimeSeconds, 1.0, 600.0);
        addInt("fieldUpgradeEnergyMinePulseCount", "Explosion Count", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMinePulseCount, 1, 20);
        // The lowest time step in this section is 0.05 seconds. The same floor recurs for most
        // interval and duration settings below.
        addDouble("fieldUpgradeEnergyMinePulseDelaySeconds", "Delay Between Explosions (seconds)", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMinePulseDelaySeconds, 0.05, 10.0);
        addDouble("fieldUpgradeEnergyMineTriggerRadius", "Trigger Radius", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMineTriggerRadius, 0.25, 32.0);
        // The blast radius (0.5 to 64) is bounded separately from the trigger radius above (0.25
        // to 32). Clamping does not keep one larger than the other.
        addDouble("fieldUpgradeEnergyMineBlastRadius", "Blast Radius", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMineBlastRadius, 0.5, 64.0);
        // A percentage of max health whose upper bound is 1000, so the bound allows values well
        // above 100 percent.
        addDouble("fieldUpgradeEnergyMineDamageMaxHealthPercent", "Damage (% Max Health)", "Field Upgrades", "Energy Mine", c.fieldUpgradeEnergyMineDamageMaxHealthPercent, 0.0, 1000.0);
        // Healing Aura has a radius and a heal amount. The heal amount is in health points, not
        // hearts, as its label says.
        addDouble("fieldUpgradeHealingAuraRadius", "Radius", "Field Upgrades", "Healing Aura", c.fieldUpgradeHealingAuraRadius, 1.0, 128.0);
        addDouble("fieldUpgradeHealingAuraHealAmount", "Heal Amount (health points)", "Field Upgrades", "Healing Aura", c.fieldUpgradeHealingAuraHealAmount, 0.0, 2048.0);
        addDouble("fieldUpgradeDarkFlareDurationSeconds", "Duration (seconds)", "Field Upgrades", "Dark Flare", c.fieldUpgradeDarkFlareDurationSeconds, 0.1, 60.0);
        // The Dark Flare entries describe a beam: length (1 to 256), hit radius, damage interval
        // and damage percent, each clamped independently.
        addDouble("fieldUpgradeDarkFlareLength", "Beam Length", "Field Upgrades", "Dark Flare", c.fieldUpgradeDarkFlareLength, 1.0, 256.0);
        addDouble("fieldUpgradeDarkFlareHitRadius", "Beam Hit Radius", "Field Upgrades", "Dark Flare", c.fieldUpgradeDarkFlareHitRadius, 0.1, 10.0);
        addDouble("fieldUpgradeDarkFlareDamageIntervalSeconds", "Damage Interval (seconds)", "Field Upgrades", "Dark Flare", c.fieldUpgradeDarkFlareDamageIntervalSeconds, 0.05, 5.0);
        addDouble("fieldUpgradeDarkFlareDamageMaxHealthPercent", "Damage (% Max Health)", "Field Upgrades", "Dark Flare", c.fieldUpgradeDarkFlareDamageMaxHealthPercent, 0.0, 1000.0);
        // Ring of Fire follows the same pattern of duration, radius, interval and damage, plus a
        // player damage multiplier with a floor of 1.0.
        addDouble("fieldUpgradeRingOfFireDurationSeconds", "Duration (seconds)", "Field Upgrades", "Ring of Fire", c.fieldUpgradeRingOfFireDurationSeconds, 0.1, 120.0);
        addDouble("fieldUpgradeRingOfFireRadius", "Radius", "Field Upgrades", "Ring of Fire", c.fieldUpgradeRingOfFireRadius, 0.5, 64.0);
        addDouble("fieldUpgradeRingOfFireDamageIntervalSeconds", "Damage Interval (seconds)", "Field Upgrades", "Ring of Fire", c.fieldUpgradeRingOfFireDamageIntervalSeconds, 0.05, 5.0);
        addDouble("fieldUpgradeRingOfFireDamageMaxHealthPercent", "Damage (% Max Health)", "Field Upgrades", "Ring of Fire", c.fieldUpgradeRingOfFireDamageMaxHealthPercent, 0.0, 1000.0);
        // The floor of 1.0 means apply cannot bring this multiplier below one.
        addDouble("fieldUpgradeRingOfFirePlayerDamageMultiplier", "Player Damage Multiplier", "Field Upgrades", "Ring of Fire", c.fieldUpgradeRingOfFirePlayerDamageMultiplier, 1.0, 100.0);
        // Tesla Storm has three distinct radii: link, hit and solo. Each has its own bounds, and
        // they are not compared with one another.
        addDouble("fieldUpgradeTeslaStormDurationSeconds", "Duration (seconds)", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormDurationSeconds, 0.1, 120.0);
        addDouble("fieldUpgradeTeslaStormLinkRadius", "Player Link Radius", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormLinkRadius, 1.0, 128.0);
        addDouble("fieldUpgradeTeslaStormHitRadius", "Lightning Hit Radius", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormHitRadius, 0.1, 10.0);
        addDouble("fieldUpgradeTeslaStormSoloRadius", "Solo Radius", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormSoloRadius, 0.5, 64.0);
        addDouble("fieldUpgradeTeslaStormDamageIntervalSeconds", "Damage Interval (seconds)", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormDamageIntervalSeconds, 0.05, 5.0);
        addDouble("fieldUpgradeTeslaStormDamageMaxHealthPercent", "Damage (% Max Health)", "Field Upgrades", "Tesla Storm", c.fieldUpgradeTeslaStormDamageMaxHealthPercent, 0.0, 1000.0);
        // Toxic Growth describes its area as a half width (0.5 to 32) and a half depth (0.1 to 10)
        // rather than a full size.
        addDouble("fieldUpgradeToxicGrowthDurationSeconds", "Duration (seconds)", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthDurationSeconds, 0.1, 300.0);
        addDouble("fieldUpgradeToxicGrowthHalfWidth", "Half Width", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthHalfWidth, 0.5, 32.0);
        addDouble("fieldUpgradeToxicGrowthHalfDepth", "Half Depth", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthHalfDepth, 0.1, 10.0);
        addDouble("fieldUpgradeToxicGrowthDamageIntervalSeconds", "Damage Interval (seconds)", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthDamageIntervalSeconds, 0.05, 5.0);
        addDouble("fieldUpgradeToxicGrowthDamageMaxHealthPercent", "Damage (% Max Health)", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthDamageMaxHealthPercent, 0.0, 1000.0);
        addDouble("fieldUpgradeToxicGrowthSlowDurationSeconds", "Slow Duration (seconds)", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthSlowDurationSeconds, 0.05, 30.0);
        // The slow amplifier is a whole number from 0 to 20, so 0 is a valid setting.
        addInt("fieldUpgradeToxicGrowthSlowAmplifier", "Slow Amplifier", "Field Upgrades", "Toxic Growth", c.fieldUpgradeToxicGrowthSlowAmplifier, 0, 20);
        // Augment toggles read fieldUpgradeAugmentEnabled by a snake_case id and prefix it for the
        // key, giving "fieldUpgradeAugmentEnabled_aether_silent_reaper". These lookups are
        // unguarded. addBoolean creates bound method references at once, and Java throws
        // NullPointerException at that moment for a null receiver, so a missing id fails during
        // class initialization.
        addBoolean("fieldUpgradeAugmentEnabled_aether_silent_reaper", "Shadow Assassin Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_silent_reaper"));
        // Augment numbers read fieldUpgradeAugmentDoubles by camelCase name, and the key is
        // "fieldUpgradeAugment_" plus that name. addDouble only captures the value object, so a
        // missing name would not fail here; it would surface on the entry's first get or set.
        addDouble("fieldUpgradeAugment_aetherShadowAssassinExtensionSeconds", "Shadow Assassin Extension Seconds", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherShadowAssassinExtensionSeconds"), 0.0, 30.0);
        addBoolean("fieldUpgradeAugmentEnabled_aether_shared_veil", "Phantom Thieves Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_shared_veil"));
        // The radius floor is 0.0, unlike most radii in this file, so this radius can be set to
        // zero.
        addDouble("fieldUpgradeAugment_aetherPhantomThievesRadius", "Phantom Thieves Radius", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherPhantomThievesRadius"), 0.0, 128.0);
        addBoolean("fieldUpgradeAugmentEnabled_aether_phantom_decoy", "Shadow Clone Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_phantom_decoy"));
        // The attract radius, speed and maximum travel are separate entries under the same
        // augment. Each is clamped only by its own bounds.
        addDouble("fieldUpgradeAugment_aetherShadowCloneAttractRadius", "Shadow Clone Attract Radius", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherShadowCloneAttractRadius"), 1.0, 128.0);
        addDouble("fieldUpgradeAugment_aetherShadowCloneSpeedBlocksPerSecond", "Shadow Clone Speed Blocks/second", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherShadowCloneSpeedBlocksPerSecond"), 0.0, 20.0);
        addDouble("fieldUpgradeAugment_aetherShadowCloneMaxTravelBlocks", "Shadow Clone Max Travel Blocks", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherShadowCloneMaxTravelBlocks"), 0.0, 128.0);
        addBoolean("fieldUpgradeAugmentEnabled_aether_double_veil", "Double Veil Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_double_veil"));
        // Integer augment settings come from a third map, fieldUpgradeAugmentInts, with the same
        // "fieldUpgradeAugment_" key prefix. Extra charges run 0 to 5.
        addInt("fieldUpgradeAugment_aetherDoubleVeilExtraCharges", "Double Veil Extra Charges", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentInts.get("aetherDoubleVeilExtraCharges"), 0, 5);
        addBoolean("fieldUpgradeAugmentEnabled_aether_lingering_shroud", "Lingering Shroud Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_lingering_shroud"));
        // Duration multipliers for augments start at 1.0, so apply cannot shorten a duration
        // through them.
        addDouble("fieldUpgradeAugment_aetherLingeringShroudDurationMultiplier", "Lingering Shroud Duration Multiplier", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherLingeringShroudDurationMultiplier"), 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_aether_phase_burst", "Phase Rush Enabled", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentEnabled.get("aether_phase_burst"));
        addDouble("fieldUpgradeAugment_aetherPhaseRushRadius", "Phase Rush Radius", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherPhaseRushRadius"), 0.0, 64.0);
        addDouble("fieldUpgradeAugment_aetherPhaseRushDamageMaxHealthPercent", "Phase Rush Damage Damage (%) Max Health", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentDoubles.get("aetherPhaseRushDamageMaxHealthPercent"), 0.0, 1000.0);
        // A whole-number level from 1 to 10, read from the integer augment map.
        addInt("fieldUpgradeAugment_aetherPhaseRushSpeedLevel", "Phase Rush Speed Level", "Field Upgrades", "Aether Shroud - Augments", c.fieldUpgradeAugmentInts.get("aetherPhaseRushSpeedLevel"), 1, 10);
        // The Healing Aura augments begin here, in group "Healing Aura - Augments". The toggle
        // label is independent of the snake_case id used in the key.
        addBoolean("fieldUpgradeAugmentEnabled_healing_second_wind", "Necromancy Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_second_wind"));
        addBoolean("fieldUpgradeAugmentEnabled_healing_rapid_recovery", "Mediarahan Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_rapid_recovery"));
        addDouble("fieldUpgradeAugment_healingMediarahanRegenSeconds", "Mediarahan Regen Seconds", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentDoubles.get("healingMediarahanRegenSeconds"), 0.05, 120.0);
        addInt("fieldUpgradeAugment_healingMediarahanRegenLevel", "Mediarahan Regen Level", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentInts.get("healingMediarahanRegenLevel"), 1, 10);
        addBoolean("fieldUpgradeAugmentEnabled_healing_perk_preservation", "Healing Hand Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_perk_preservation"));
        // Zero is allowed, giving a range of 0 to 50.
        addInt("fieldUpgradeAugment_healingHandPerksRestored", "Hand Perks Restored", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentInts.get("healingHandPerksRestored"), 0, 50);
        addBoolean("fieldUpgradeAugmentEnabled_healing_overflow", "Overflowing Light Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_overflow"));
        addDouble("fieldUpgradeAugment_healingOverflowDurationSeconds", "Overflow Duration Seconds", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentDoubles.get("healingOverflowDurationSeconds"), 0.05, 300.0);
        // An absorption level from 1 to 20, stored as an integer from the ints map.
        addInt("fieldUpgradeAugment_healingOverflowMaxAbsorptionLevel", "Overflow Max Absorption Level", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentInts.get("healingOverflowMaxAbsorptionLevel"), 1, 20);
        addBoolean("fieldUpgradeAugmentEnabled_healing_battle_remedy", "Gold Dust Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_battle_remedy"));
        addDouble("fieldUpgradeAugment_healingGoldDustDurationSeconds", "Gold Dust Duration Seconds", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentDoubles.get("healingGoldDustDurationSeconds"), 0.05, 300.0);
        // The multiplier floor is 0.0, so this damage multiplier may be set to zero, unlike the
        // duration multipliers.
        addDouble("fieldUpgradeAugment_healingGoldDustDamageMultiplier", "Gold Dust Damage Multiplier", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentDoubles.get("healingGoldDustDamageMultiplier"), 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_healing_fortified_recovery", "Protective Light Enabled", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentEnabled.get("healing_fortified_recovery"));
        addDouble("fieldUpgradeAugment_healingProtectiveLightDurationSeconds", "Protective Light Duration Seconds", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentDoubles.get("healingProtectiveLightDurationSeconds"), 0.05, 300.0);
        addInt("fieldUpgradeAugment_healingProtectiveLightResistanceLevel", "Protective Light Resistance Level", "Field Upgrades", "Healing Aura - Augments", c.fieldUpgradeAugmentInts.get("healingProtectiveLightResistanceLevel"), 1, 10);
        // The Dark Flare augments begin here. The enabled id "dark_event_horizon" and the value
        // names such as "darkHollowPurple..." use different vocabularies, so read keys from the
        // calls rather than inferring them.
        addBoolean("fieldUpgradeAugmentEnabled_dark_event_horizon", "Hollow Purple Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_event_horizon"));
        addDouble("fieldUpgradeAugment_darkHollowPurpleSpeedBlocksPerSecond", "Hollow Purple Speed Blocks/second", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkHollowPurpleSpeedBlocksPerSecond"), 0.1, 100.0);
        addDouble("fieldUpgradeAugment_darkHollowPurpleHitRadius", "Hollow Purple Hit Radius", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkHollowPurpleHitRadius"), 0.1, 32.0);
        // Pass damage and, two entries later, explosion damage are separate max-health percentages
        // with identical 0 to 1000 bounds.
        addDouble("fieldUpgradeAugment_darkHollowPurplePassDamagePercent", "Hollow Purple Pass Damage (% Max Health)", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkHollowPurplePassDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_darkHollowPurpleExplosionRadius", "Hollow Purple Explosion Radius", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkHollowPurpleExplosionRadius"), 0.1, 64.0);
        addDouble("fieldUpgradeAugment_darkHollowPurpleExplosionDamagePercent", "Hollow Purple Explosion Damage (% Max Health)", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkHollowPurpleExplosionDamagePercent"), 0.0, 1000.0);
        addBoolean("fieldUpgradeAugmentEnabled_dark_endless_night", "Endless Night Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_endless_night"));
        addDouble("fieldUpgradeAugment_darkEndlessNightDurationMultiplier", "Endless Night Duration Multiplier", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkEndlessNightDurationMultiplier"), 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_dark_umbral_rescue", "Umbral Rescue Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_umbral_rescue"));
        addDouble("fieldUpgradeAugment_darkUmbralRescueHealPerPulse", "Umbral Rescue Heal Per Pulse", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkUmbralRescueHealPerPulse"), 0.0, 100.0);
        addBoolean("fieldUpgradeAugmentEnabled_dark_deep_reserve", "Reserved Darkness Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_deep_reserve"));
        // Extra charges follow the same 0 to 5 range as the other "ExtraCharges" augments.
        addInt("fieldUpgradeAugment_darkReservedDarknessExtraCharges", "Reserved Darkness Extra Charges", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentInts.get("darkReservedDarknessExtraCharges"), 0, 5);
        addBoolean("fieldUpgradeAugmentEnabled_dark_gravitic_drag", "Almighty Push Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_gravitic_drag"));
        addDouble("fieldUpgradeAugment_darkAlmightyPushSlowSeconds", "Almighty Push Slow Seconds", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkAlmightyPushSlowSeconds"), 0.05, 120.0);
        addInt("fieldUpgradeAugment_darkAlmightyPushSlowLevel", "Almighty Push Slow Level", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentInts.get("darkAlmightyPushSlowLevel"), 1, 20);
        addBoolean("fieldUpgradeAugmentEnabled_dark_wide_beam", "Wider Beam Enabled", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentEnabled.get("dark_wide_beam"));
        // A radius multiplier with a floor of 1.0, so the beam width cannot be reduced through
        // apply.
        addDouble("fieldUpgradeAugment_darkWiderBeamRadiusMultiplier", "Wider Beam Radius Multiplier", "Field Upgrades", "Dark Flare - Augments", c.fieldUpgradeAugmentDoubles.get("darkWiderBeamRadiusMultiplier"), 1.0, 10.0);
        // The Toxic Growth augments begin here, in group "Toxic Growth - Augments".
        addBoolean("fieldUpgradeAugmentEnabled_toxic_volatile_spores", "Hollownest Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_volatile_spores"));
        addDouble("fieldUpgradeAugment_toxicHollownestExplosionRadius", "Hollownest Explosion Radius", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicHollownestExplosionRadius"), 0.1, 64.0);
        addDouble("fieldUpgradeAugment_toxicHollownestExplosionDamagePercent", "Hollownest Explosion Damage (% Max Health)", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicHollownestExplosionDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_toxicHollownestSlowSeconds", "Hollownest Slow Seconds", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicHollownestSlowSeconds"), 0.05, 120.0);
        addInt("fieldUpgradeAugment_toxicHollownestSlowLevel", "Hollownest Slow Level", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentInts.get("toxicHollownestSlowLevel"), 1, 20);
        addBoolean("fieldUpgradeAugmentEnabled_toxic_thornbound", "Charming Thorns Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_thornbound"));
        addDouble("fieldUpgradeAugment_toxicCharmingThornsSearchRadius", "Charming Thorns Search Radius", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicCharmingThornsSearchRadius"), 1.0, 128.0);
        addDouble("fieldUpgradeAugment_toxicCharmingThornsAttackDamagePercent", "Charming Thorns Attack Damage (% Max Health)", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicCharmingThornsAttackDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_toxicCharmingThornsAttackIntervalSeconds", "Charming Thorns Attack Interval Seconds", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicCharmingThornsAttackIntervalSeconds"), 0.05, 30.0);
        // The one toggle here that reads fieldUpgradeAugmentBooleans rather than
        // fieldUpgradeAugmentEnabled, and its key uses the "fieldUpgradeAugment_" prefix. A key
        // prefix alone does not reveal which map backs an entry. The lookup is unguarded, so a
        // missing name fails during class initialization, as with the other addBoolean calls.
        addBoolean("fieldUpgradeAugment_toxicCharmingThornsKillWhenCharmEnds", "Charming Thorns Kill When Charm Ends", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentBooleans.get("toxicCharmingThornsKillWhenCharmEnds"));
        addBoolean("fieldUpgradeAugmentEnabled_toxic_deep_roots", "Deep Roots Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_deep_roots"));
        addDouble("fieldUpgradeAugment_toxicDeepRootsSizeMultiplier", "Deep Roots Size Multiplier", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicDeepRootsSizeMultiplier"), 1.0, 10.0);
        addDouble("fieldUpgradeAugment_toxicDeepRootsLingeringSlowMultiplier", "Deep Roots Lingering Slow Multiplier", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicDeepRootsLingeringSlowMultiplier"), 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_toxic_vital_harvest", "Life Fruit Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_vital_harvest"));
        // A percentage chance bounded to 0 to 100, the usual range for chance settings in this
        // file.
        addDouble("fieldUpgradeAugment_toxicLifeFruitDropChancePercent", "Life Fruit Drop Chance (%)", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicLifeFruitDropChancePercent"), 0.0, 100.0);
        addDouble("fieldUpgradeAugment_toxicLifeFruitLifetimeSeconds", "Life Fruit Lifetime Seconds", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicLifeFruitLifetimeSeconds"), 1.0, 300.0);
        addDouble("fieldUpgradeAugment_toxicLifeFruitOverhealthSeconds", "Life Fruit Overhealth Seconds", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentDoubles.get("toxicLifeFruitOverhealthSeconds"), 0.05, 600.0);
        addInt("fieldUpgradeAugment_toxicLifeFruitAbsorptionLevel", "Life Fruit Absorption Level", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentInts.get("toxicLifeFruitAbsorptionLevel"), 1, 20);
        addBoolean("fieldUpgradeAugmentEnabled_toxic_second_bloom", "Second Bloom Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_second_bloom"));
        // Extra charges, 0 to 5, from the integer augment map.
        addInt("fieldUpgradeAugment_toxicSecondBloomExtraCharges", "Second Bloom Extra Charges", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentInts.get("toxicSecondBloomExtraCharges"), 0, 5);
        addBoolean("fieldUpgradeAugmentEnabled_toxic_entangling_vines", "Entangling Vines Enabled", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentEnabled.get("toxic_entangling_vines"));
        addInt("fieldUpgradeAugment_toxicEntanglingVinesExtraSlowLevels", "Entangling Vines Extra Slow Levels", "Field Upgrades", "Toxic Growth - Augments", c.fieldUpgradeAugmentInts.get("toxicEntanglingVinesExtraSlowLevels"), 0, 20);
        // The Energy Mine augments begin here.
        addBoolean("fieldUpgradeAugmentEnabled_mine_cluster_burst", "Cluster Bombs Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_cluster_burst"));
        // A child count from 1 to 16. The Overclock entries further down add up to 16 more on top
        // of it.
        addInt("fieldUpgradeAugment_energyClusterChildCount", "Cluster Child Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyClusterChildCount"), 1, 16);
        addDouble("fieldUpgradeAugment_energyClusterScatterDelaySeconds", "Cluster Scatter Delay Seconds", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyClusterScatterDelaySeconds"), 0.0, 10.0);
        addDouble("fieldUpgradeAugment_energyClusterFuseSeconds", "Cluster Fuse Seconds", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyClusterFuseSeconds"), 0.05, 10.0);
        addDouble("fieldUpgradeAugment_energyClusterChildSpeedBlocksPerSecond", "Cluster Child Speed Blocks/second", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyClusterChildSpeedBlocksPerSecond"), 0.0, 30.0);
        // A multiplier bounded 0.05 to 5.0. Unlike the duration multipliers, it can drop below
        // one.
        addDouble("fieldUpgradeAugment_energyClusterBlastRadiusMultiplier", "Cluster Blast Radius Multiplier", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyClusterBlastRadiusMultiplier"), 0.05, 5.0);
        addDouble("fieldUpgradeAugment_energyClusterDamageMultiplier", "Cluster Damage Multiplier", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyClusterDamageMultiplier"), 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_mine_sentry_core", "Energy Turret Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_sentry_core"));
        // Turret range, fire interval and damage percent are independent entries under the
        // "mine_sentry_core" toggle.
        addDouble("fieldUpgradeAugment_energyTurretRange", "Turret Range", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyTurretRange"), 1.0, 128.0);
        addDouble("fieldUpgradeAugment_energyTurretFireIntervalSeconds", "Turret Fire Interval Seconds", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyTurretFireIntervalSeconds"), 0.05, 10.0);
        addDouble("fieldUpgradeAugment_energyTurretDamagePercent", "Turret Damage (%)", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyTurretDamagePercent"), 0.0, 1000.0);
        addBoolean("fieldUpgradeAugmentEnabled_mine_orbital_mines", "Orbital Mines Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_orbital_mines"));
        // Orbital mine count (1 to 16) and orbital radius (0.25 to 10) are separate entries.
        addInt("fieldUpgradeAugment_energyOrbitalMineCount", "Orbital Mine Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOrbitalMineCount"), 1, 16);
        addDouble("fieldUpgradeAugment_energyOrbitalRadius", "Orbital Radius", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyOrbitalRadius"), 0.25, 10.0);
        addDouble("fieldUpgradeAugment_energyOrbitalBlastRadiusMultiplier", "Orbital Blast Radius Multiplier", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyOrbitalBlastRadiusMultiplier"), 0.05, 5.0);
        addDouble("fieldUpgradeAugment_energyOrbitalDamageMultiplier", "Orbital Damage Multiplier", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyOrbitalDamageMultiplier"), 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_mine_magnetic_lure", "Spirit Lure Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_magnetic_lure"));
        addDouble("fieldUpgradeAugment_energySpiritLureRadius", "Spirit Lure Radius", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energySpiritLureRadius"), 1.0, 128.0);
        addDouble("fieldUpgradeAugment_energySpiritLureDurationSeconds", "Spirit Lure Duration Seconds", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energySpiritLureDurationSeconds"), 0.05, 120.0);
        addBoolean("fieldUpgradeAugmentEnabled_mine_extra_payload", "Extra Mines Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_extra_payload"));
        addInt("fieldUpgradeAugment_energyExtraMinesExtraCharges", "Extra Mines Extra Charges", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyExtraMinesExtraCharges"), 0, 5);
        addBoolean("fieldUpgradeAugmentEnabled_mine_overclocked_fuse", "Overclocked Enabled", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentEnabled.get("mine_overclocked_fuse"));
        // The three Overclock extras follow: normal pulses (0 to 20), cluster mines (0 to 16) and
        // orbital mines (0 to 16). A floor of 0 on each lets any of them be turned off
        // individually.
        addInt("fieldUpgradeAugment_energyOverclockNormalExtraPulses", "Overclock Normal Extra Pulses", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOverclockNormalExtraPulses"), 0, 20);
        addInt("fieldUpgradeAugment_energyOverclockClusterExtraMines", "Overclock Cluster Extra Mines", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOverclockClusterExtraMines"), 0, 16);
        addInt("fieldUpgradeAugment_energyOverclockOrbitalExtraMines", "Overclock Orbital Extra Mines", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOverclockOrbitalExtraMines"), 0, 16);
        addDouble("fieldUpgradeAugment_energyOverclockTurretDurationMultiplier", "Overclock Turret Duration Multiplier", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyOverclockTurretDurationMultiplier"), 1.0, 10.0);
        // Particle counts allow 0. The interval entries that follow start at 1 tick, so an
        // interval can never be zero.
        addInt("fieldUpgradeAugment_energyIdleParticleCount", "Idle Particle Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyIdleParticleCount"), 0, 50);
        addInt("fieldUpgradeAugment_energyActiveParticleCount", "Active Particle Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyActiveParticleCount"), 0, 50);
        addInt("fieldUpgradeAugment_energyOrbitalParticleIntervalTicks", "Orbital Particle Interval Ticks", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOrbitalParticleIntervalTicks"), 1, 40);
        addInt("fieldUpgradeAugment_energyOrbitalParticleCount", "Orbital Particle Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyOrbitalParticleCount"), 0, 20);
        addInt("fieldUpgradeAugment_energyTurretParticleIntervalTicks", "Turret Particle Interval Ticks", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyTurretParticleIntervalTicks"), 1, 40);
        addInt("fieldUpgradeAugment_energyTurretParticleCount", "Turret Particle Count", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentInts.get("energyTurretParticleCount"), 0, 20);
        // Beam particle spacing runs 0.1 to 4.0 and is a decimal entry, unlike the integer counts
        // around it.
        addDouble("fieldUpgradeAugment_energyTurretBeamParticleSpacing", "Turret Beam Particle Spacing", "Field Upgrades", "Energy Mine - Augments", c.fieldUpgradeAugmentDoubles.get("energyTurretBeamParticleSpacing"), 0.1, 4.0);
        // The Ring of Fire augments begin here. The proc chance on the next line is a 0 to 100
        // percentage.
        addBoolean("fieldUpgradeAugmentEnabled_ring_ember_rounds", "Ashen One Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_ember_rounds"));
        addDouble("fieldUpgradeAugment_ringAshenOneProcChancePercent", "Ashen One Proc Chance (%)", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringAshenOneProcChancePercent"), 0.0, 100.0);
        addDouble("fieldUpgradeAugment_ringAshenOneFireballSpeedBlocksPerSecond", "Ashen One Fireball Speed Blocks/second", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringAshenOneFireballSpeedBlocksPerSecond"), 0.1, 100.0);
        // The label says "(%)" without naming the base. The key says only "DamagePercent", and the
        // bound is 0 to 1000.
        addDouble("fieldUpgradeAugment_ringAshenOneFireballDamagePercent", "Ashen One Fireball Damage (%)", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringAshenOneFireballDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_ringAshenOneFireballBlastRadius", "Ashen One Fireball Blast Radius", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringAshenOneFireballBlastRadius"), 0.1, 32.0);
        addBoolean("fieldUpgradeAugmentEnabled_ring_scorched_earth", "Firekeeper Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_scorched_earth"));
        addDouble("fieldUpgradeAugment_ringFirekeeperProcChancePercent", "Firekeeper Proc Chance (%)", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringFirekeeperProcChancePercent"), 0.0, 100.0);
        // Pool duration, radius and damage are independent entries under the "ring_scorched_earth"
        // toggle.
        addDouble("fieldUpgradeAugment_ringFirekeeperPoolDurationSeconds", "Firekeeper Pool Duration Seconds", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringFirekeeperPoolDurationSeconds"), 0.05, 120.0);
        addDouble("fieldUpgradeAugment_ringFirekeeperPoolRadius", "Firekeeper Pool Radius", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringFirekeeperPoolRadius"), 0.1, 32.0);
        addDouble("fieldUpgradeAugment_ringFirekeeperPoolDamagePercent", "Firekeeper Pool Damage (%)", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringFirekeeperPoolDamagePercent"), 0.0, 1000.0);
        addBoolean("fieldUpgradeAugmentEnabled_ring_inferno_core", "Ember Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_inferno_core"));
        // A contact damage multiplier with the widest span in this group, 0 to 20.
        addDouble("fieldUpgradeAugment_ringEmberContactDamageMultiplier", "Ember Contact Damage Multiplier", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringEmberContactDamageMultiplier"), 0.0, 20.0);
        addBoolean("fieldUpgradeAugmentEnabled_ring_sustained_burn", "Longer Flame Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_sustained_burn"));
        addDouble("fieldUpgradeAugment_ringLongerFlameDurationMultiplier", "Longer Flame Duration Multiplier", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringLongerFlameDurationMultiplier"), 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_ring_heat_gradient", "Burning Soul Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_heat_gradient"));
        // The floor of 0.0 allows no extra multiplier at all.
        addDouble("fieldUpgradeAugment_ringBurningSoulMaxExtraMultiplier", "Burning Soul Max Extra Multiplier", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringBurningSoulMaxExtraMultiplier"), 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_ring_backdraft", "Heatwave Enabled", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentEnabled.get("ring_backdraft"));
        // Extra radius and the two push strengths under the "ring_backdraft" toggle. The vertical
        // bound (0 to 5) is half the horizontal one (0 to 10).
        addDouble("fieldUpgradeAugment_ringHeatwaveExtraRadius", "Heatwave Extra Radius", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringHeatwaveExtraRadius"), 0.0, 32.0);
        addDouble("fieldUpgradeAugment_ringHeatwaveHorizontalStrength", "Heatwave Horizontal Strength", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringHeatwaveHorizontalStrength"), 0.0, 10.0);
        addDouble("fieldUpgradeAugment_ringHeatwaveVerticalStrength", "Heatwave Vertical Strength", "Field Upgrades", "Ring of Fire - Augments", c.fieldUpgradeAugmentDoubles.get("ringHeatwaveVerticalStrength"), 0.0, 5.0);
        // The Tesla Storm augments begin here.
        addBoolean("fieldUpgradeAugmentEnabled_tesla_chain_pulse", "Chain Pulse Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_chain_pulse"));
        // Interval, radius, damage and stun for the chain pulse are separate entries. The interval
        // and stun floors are both 0.05 seconds.
        addDouble("fieldUpgradeAugment_teslaChainPulseIntervalSeconds", "Chain Pulse Interval Seconds", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaChainPulseIntervalSeconds"), 0.05, 30.0);
        addDouble("fieldUpgradeAugment_teslaChainPulseRadius", "Chain Pulse Radius", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaChainPulseRadius"), 0.1, 64.0);
        addDouble("fieldUpgradeAugment_teslaChainPulseDamagePercent", "Chain Pulse Damage (%)", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaChainPulseDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_teslaChainPulseStunSeconds", "Chain Pulse Stun Seconds", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaChainPulseStunSeconds"), 0.05, 30.0);
        addBoolean("fieldUpgradeAugmentEnabled_tesla_thunderclap", "Thunderclap Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_thunderclap"));
        addDouble("fieldUpgradeAugment_teslaThunderclapRadius", "Thunderclap Radius", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaThunderclapRadius"), 0.1, 64.0);
        addDouble("fieldUpgradeAugment_teslaThunderclapDamagePercent", "Thunderclap Damage (%)", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaThunderclapDamagePercent"), 0.0, 1000.0);
        addDouble("fieldUpgradeAugment_teslaThunderclapStunSeconds", "Thunderclap Stun Seconds", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaThunderclapStunSeconds"), 0.05, 30.0);
        addBoolean("fieldUpgradeAugmentEnabled_tesla_conductive_network", "Conductive Network Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_conductive_network"));
        // A per-ally damage multiplier, 0 to 10. How it combines with ally count is decided
        // outside this registry.
        addDouble("fieldUpgradeAugment_teslaConductiveDamagePerAllyMultiplier", "Conductive Damage Per Ally Multiplier", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaConductiveDamagePerAllyMultiplier"), 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_tesla_extended_circuit", "Longer Storm Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_extended_circuit"));
        addDouble("fieldUpgradeAugment_teslaLongerStormDurationMultiplier", "Longer Storm Duration Multiplier", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaLongerStormDurationMultiplier"), 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_tesla_live_wire", "Amped Up Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_live_wire"));
        // A speed level from 1 to 10, read from the integer augment map.
        addInt("fieldUpgradeAugment_teslaAmpedUpSpeedLevel", "Amped Up Speed Level", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentInts.get("teslaAmpedUpSpeedLevel"), 1, 10);
        addBoolean("fieldUpgradeAugmentEnabled_tesla_long_reach", "Longer Signal Enabled", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentEnabled.get("tesla_long_reach"));
        addDouble("fieldUpgradeAugment_teslaLongerSignalRangeMultiplier", "Longer Signal Range Multiplier", "Field Upgrades", "Tesla Storm - Augments", c.fieldUpgradeAugmentDoubles.get("teslaLongerSignalRangeMultiplier"), 1.0, 10.0);

        // The "Zombies" category resumes here with five scaling multipliers, each bounded 0.1 to
        // 10. Their positions in ENTRIES come after all the field upgrade entries, because order
        // follows the calls.
        addDouble("zombieSpawnAmountMultiplier", "Zombie Spawn Amount Multiplier", "Zombies", "Scaling Multipliers", c.zombieSpawnAmountMultiplier, 0.1, 10.0);

        addDouble("zombieSpawnRateMultiplier", "Zombie Spawn Speed Multiplier", "Zombies", "Scaling Multipliers", c.zombieSpawnRateMultiplier, 0.1, 10.0);
        addDouble("zombieHealthMultiplier", "Zombie Health Multiplier", "Zombies", "Scaling Multipliers", c.zombieHealthMultiplier, 0.1, 10.0);
        addDouble("zombieSpeedMultiplier", "Zombie Speed Multiplier", "Zombies", "Scaling Multipliers", c.zombieSpeedMultiplier, 0.1, 10.0);
        addDouble("zombieDamageMultiplier", "Zombie Damage Multiplier", "Zombies", "Scaling Multipliers", c.zombieDamageMultiplier, 0.1, 10.0);

        // The round at which each scaling stops, 1 to 10000. There is one stop round per
        // multiplier above, except spawn rate.
        addInt("zombieSpawnAmountScalingStopRound", "Spawn Amount Scaling Stop Round", "Zombies", "Scaling Stop Rounds", c.zombieSpawnAmountScalingStopRound, 1, 10000);
        addInt("zombieHealthScalingStopRound", "Health Scaling Stop Round", "Zombies", "Scaling Stop Rounds", c.zombieHealthScalingStopRound, 1, 10000);
        addInt("zombieSpeedScalingStopRound", "Speed Scaling Stop Round", "Zombies", "Scaling Stop Rounds", c.zombieSpeedScalingStopRound, 1, 10000);
        addInt("zombieDamageScalingStopRound", "Damage Scaling Stop Round", "Zombies", "Scaling Stop Rounds", c.zombieDamageScalingStopRound, 1, 10000);

        // Three armor percentages are clamped separately to 0 to 100. Nothing here keeps the start
        // value at or below the maximum.
        addDouble("armorChanceStartPercent", "Armor Chance At Round 1 (%)", "Zombies", "Armor", c.armorChanceStartPercent, 0.0, 100.0);
        addDouble("armorChanceIncreasePerRound", "Armor Chance Increase Per Round (%)", "Zombies", "Armor", c.armorChanceIncreasePerRound, 0.0, 100.0);
        addDouble("armorChanceMaxPercent", "Armor Chance Max (%)", "Zombies", "Armor", c.armorChanceMaxPercent, 0.0, 100.0);

        // Point awards per hit and per kill type, 0 to 10000. Zero is allowed for each.
        addInt("pointsPerHit", "Points Per Hit", "Zombies", "Points", c.pointsPerHit, 0, 10000);
        addInt("pointsPerKill", "Points Per Kill", "Zombies", "Points", c.pointsPerKill, 0, 10000);
        addInt("pointsPerHeadshotKill", "Points Per Headshot Kill", "Zombies", "Points", c.pointsPerHeadshotKill, 0, 10000);
        addInt("pointsPerMeleeKill", "Points Per Melee Kill", "Zombies", "Points", c.pointsPerMeleeKill, 0, 10000);

        // The first "Perks" entry, making it the fifth category. The toggle and the limit are
        // separate entries.
        addBoolean("perkLimitEnabled", "Perk Limit Enabled", "Perks", "General", c.perkLimitEnabled);
        // The limit runs 1 to 64 regardless of whether the enabled toggle above is on.
        addInt("perkLimit", "Perk Limit", "Perks", "General", c.perkLimit, 1, 64);
        // A plain boolean toggle. The pricing numbers in the label are display text only and are
        // not read by any code here.
        addBoolean("increasingPerkPrices", "Increasing Perk Prices (2500 + 500 Each)", "Perks", "General", c.increasingPerkPrices);
        addInt("perkMachineCrouchBonusPoints", "Perk Machine Crouch Bonus Points", "Perks", "General", c.perkMachineCrouchBonusPoints, 0, 1000000);
        // This group, "Wunderfizz Availability", also receives the per-perk toggles from the loop
        // below. Those are appended after the two "Classic Wunderfizz" entries, so the group's
        // entries are not contiguous in ENTRIES.
        addInt("wunderfizzAvailableRound", "Wunderfizz Available Round", "Perks", "Wunderfizz Availability", c.wunderfizzAvailableRound, 1, 10000);
        addBoolean("classicWunderfizzDisableScaling", "Disable Scaling for Wunderfizz", "Perks", "Classic Wunderfizz", c.classicWunderfizzDisableScaling);
        addInt("classicWunderfizzBaseCost", "Classic Wunderfizz Base Price", "Perks", "Classic Wunderfizz", c.classicWunderfizzBaseCost, 0, 1000000);
        // Adds one availability toggle per perk type that has a matching BooleanValue. Keys use
        // dots, for example "wunderfizz.perk." followed by the enum constant name.
        for (ZombiePerkManager.PerkType type : ZombiePerkManager.PerkType.values()) {
            // Looks up by the enum constant's name(), so the config map must use the same
            // upper-case constant names.
            ModConfigSpec.BooleanValue available = c.wunderfizzPerkEnabled.get(type.name());
            // This null check is required. addBoolean would throw NullPointerException at once on
            // a null value because it creates bound method references, so perks without a
            // Wunderfizz setting are skipped rather than aborting class initialization.
            if (available != null) {
                // The label combines displayName with a fixed suffix, while the key keeps the
                // constant name.
                addBoolean("wunderfizz.perk." + type.name(), type.displayName() + " Available in Wunderfizz", "Perks", "Wunderfizz Availability", available);
            }
        }
        // Each perk's flat cost, 0 to 1,000,000, is followed by its own effect settings in a group
        // named after the perk.
        addInt("juggernogCost", "Juggernog Flat Cost", "Perks", "Juggernog", c.juggernogCost, 0, 1000000);
        addDouble("juggernogExtraHearts", "Juggernog Extra Hearts", "Perks", "Juggernog", c.juggernogExtraHearts, 0.0, 100.0);
        addInt("staminUpCost", "Stamin-Up Flat Cost", "Perks", "Stamin-Up", c.staminUpCost, 0, 1000000);
        // Multipliers with a floor of 1.0 cannot reduce run speed through apply.
        addDouble("staminUpSpeedMultiplier", "Stamin-Up Run Speed Multiplier", "Perks", "Stamin-Up", c.staminUpSpeedMultiplier, 1.0, 10.0);
        addInt("speedColaCost", "Speed Cola Flat Cost", "Perks", "Speed Cola", c.speedColaCost, 0, 1000000);
        // Speed Cola has two reload-related multipliers, one for reload and one for bow charge.
        // Both are bounded 1 to 10.
        addDouble("speedColaTaczReloadMultiplier", "Speed Cola Reload Speed Multiplier", "Perks", "Speed Cola", c.speedColaTaczReloadMultiplier, 1.0, 10.0);
        addDouble("speedColaBowChargeMultiplier", "Speed Cola Bow Charge Multiplier", "Perks", "Speed Cola", c.speedColaBowChargeMultiplier, 1.0, 10.0);
        addInt("quickReviveCost", "Quick Revive Flat Cost", "Perks", "Quick Revive", c.quickReviveCost, 0, 1000000);
        // Bounded 0.05 to 1.0. The ceiling of 1.0 means apply cannot set a multiplier above one.
        addDouble("quickReviveTeammateMultiplier", "Quick Revive Revive-Time Multiplier", "Perks", "Quick Revive", c.quickReviveTeammateMultiplier, 0.05, 1.0);
        // Solo self-revives run 1 to 99. A floor of 1 means at least one use is always configured.
        addInt("quickReviveSoloUses", "Quick Revive Solo Self-Revives", "Perks", "Quick Revive", c.quickReviveSoloUses, 1, 99);
        addInt("phdCost", "PHD Flopper Flat Cost", "Perks", "PHD Flopper", c.phdCost, 0, 1000000);
        // The minimum drop height may be 0, while the radius and damage that follow have their own
        // 0-based bounds.
        addDouble("phdFallExplosionMinimumBlocks", "PHD Flopper Minimum Drop Height", "Perks", "PHD Flopper", c.phdFallExplosionMinimumBlocks, 0.0, 100.0);
        addDouble("phdExplosionRadius", "PHD Flopper Explosion Radius", "Perks", "PHD Flopper", c.phdExplosionRadius, 0.0, 100.0);
        addDouble("phdExplosionDamage", "PHD Flopper Explosion Damage", "Perks", "PHD Flopper", c.phdExplosionDamage, 0.0, 1000.0);
        addInt("deadshotCost", "Deadshot Flat Cost", "Perks", "Deadshot", c.deadshotCost, 0, 1000000);
        addDouble("deadshotHeadshotMultiplier", "Deadshot Headshot Damage Multiplier", "Perks", "Deadshot", c.deadshotHeadshotMultiplier, 1.0, 100.0);
        addInt("elementalPopCost", "Elemental Pop Flat Cost", "Perks", "Elemental Pop", c.elementalPopCost, 0, 1000000);
        // A 0 to 100 percentage chance.
        addDouble("elementalPopProcChancePercent", "Elemental Pop Proc Chance (%)", "Perks", "Elemental Pop", c.elementalPopProcChancePercent, 0.0, 100.0);
        addInt("meleeMacchiatoCost", "Melee Macchiato Flat Cost", "Perks", "Melee Macchiato", c.meleeMacchiatoCost, 0, 1000000);
        addDouble("meleeMacchiatoDamageMultiplier", "Melee Macchiato Damage Multiplier", "Perks", "Melee Macchiato", c.meleeMacchiatoDamageMultiplier, 1.0, 100.0);
        // A 0 to 1 scale whose ends the label describes: 0 is the base cooldown and 1 is no
        // cooldown. Values between are passed through as decimals.
        addDouble("meleeMacchiatoAttackSpeedScale", "Melee Attack Speed (0 Base - 1 No Cooldown)", "Perks", "Melee Macchiato", c.meleeMacchiatoAttackSpeedScale, 0.0, 1.0);
        addDouble("meleeMacchiatoKnockbackMultiplier", "Melee Knockback Multiplier", "Perks", "Melee Macchiato", c.meleeMacchiatoKnockbackMultiplier, 0.0, 10.0);
        addDouble("meleeMacchiatoSweepDamageRatio", "Sweeping Damage Ratio", "Perks", "Melee Macchiato", c.meleeMacchiatoSweepDamageRatio, 0.0, 10.0);
        addInt("muleKickCost", "Mule Kick Flat Cost", "Perks", "Mule Kick", c.muleKickCost, 0, 1000000);
        // Extra gun slots, 0 to 8.
        addInt("muleKickExtraGunAmount", "Mule Kick Extra Gun Amount", "Perks", "Mule Kick", c.muleKickExtraGunAmount, 0, 8);
        addInt("widowsWineCost", "Widow's Wine Flat Cost", "Perks", "Widow's Wine", c.widowsWineCost, 0, 1000000);
        addDouble("widowsWineGrenadeDamage", "Widow's Wine Grenade Damage", "Perks", "Widow's Wine", c.widowsWineGrenadeDamage, 0.0, 1000.0);
        // Widow's Wine carries a grenade drop chance and a melee stun chance, both 0 to 100, plus
        // a stun duration and a grenade cap.
        addDouble("widowsWineGrenadeDropChancePercent", "Widow's Wine Grenade Drop Chance (%)", "Perks", "Widow's Wine", c.widowsWineGrenadeDropChancePercent, 0.0, 100.0);
        addDouble("widowsWineMeleeStunChancePercent", "Melee Stun Chance (%)", "Perks", "Widow's Wine", c.widowsWineMeleeStunChancePercent, 0.0, 100.0);
        addDouble("widowsWineMeleeStunDurationSeconds", "Melee Stun Duration (seconds)", "Perks", "Widow's Wine", c.widowsWineMeleeStunDurationSeconds, 0.0, 120.0);
        addInt("widowsWineMaxGrenades", "Widow's Wine Maximum Grenades", "Perks", "Widow's Wine", c.widowsWineMaxGrenades, 0, 64);
        addInt("bloodWolfBiteCost", "Blood Wolf Bite Flat Cost", "Perks", "Blood Wolf Bite", c.bloodWolfBiteCost, 0, 1000000);
        // Kills required (1 to 10000), then the summoned companion's points, lifetime, health,
        // damage and speed.
        addInt("bloodWolfKillsRequired", "Blood Wolf Bite Kills Required", "Perks", "Blood Wolf Bite", c.bloodWolfKillsRequired, 1, 10000);
        addInt("bloodWolfKillPoints", "Luna Points Per Kill", "Perks", "Blood Wolf Bite", c.bloodWolfKillPoints, 0, 1000000);
        addInt("bloodWolfLifetimeSeconds", "Luna Duration (seconds)", "Perks", "Blood Wolf Bite", c.bloodWolfLifetimeSeconds, 1, 600);
        addDouble("bloodWolfHealth", "Luna Health", "Perks", "Blood Wolf Bite", c.bloodWolfHealth, 1.0, 10000.0);
        addDouble("bloodWolfDamage", "Luna Damage", "Perks", "Blood Wolf Bite", c.bloodWolfDamage, 0.0, 10000.0);
        // Speed is bounded 0.05 to 2.0, much tighter than the health and damage bounds around it.
        addDouble("bloodWolfSpeed", "Luna Speed", "Perks", "Blood Wolf Bite", c.bloodWolfSpeed, 0.05, 2.0);
        addInt("vultureAidCost", "Vulture Aid Flat Cost", "Perks", "Vulture Aid", c.vultureAidCost, 0, 1000000);
        // Vulture Aid has three independent drop chances: points, ammo and cloud. Each is 0 to
        // 100, and nothing here requires them to sum to 100 or less.
        addDouble("vultureAidPointsDropChancePercent", "Points Pouch Drop Chance (%)", "Perks", "Vulture Aid", c.vultureAidPointsDropChancePercent, 0.0, 100.0);
        // The minimum and maximum points are separate 0 to 1,000,000 entries with no cross-check.
        addInt("vultureAidPointsMin", "Points Pouch Minimum Points", "Perks", "Vulture Aid", c.vultureAidPointsMin, 0, 1000000);
        addInt("vultureAidPointsMax", "Points Pouch Maximum Points", "Perks", "Vulture Aid", c.vultureAidPointsMax, 0, 1000000);
        addDouble("vultureAidAmmoDropChancePercent", "Small Ammo Pack Drop Chance (%)", "Perks", "Vulture Aid", c.vultureAidAmmoDropChancePercent, 0.0, 100.0);
        // The magazine percentage may go up to 1000, while the wonder-weapon percentage on the
        // next line stops at 100.
        addDouble("vultureAidAmmoMagazinePercent", "Small Ammo Pack Magazine %", "Perks", "Vulture Aid", c.vultureAidAmmoMagazinePercent, 0.0, 1000.0);
        addDouble("vultureAidWonderWeaponAmmoPercent", "Wonder Weapons Ammo %", "Perks", "Vulture Aid", c.vultureAidWonderWeaponAmmoPercent, 0.0, 100.0);
        addDouble("vultureAidCloudDropChancePercent", "Green Cloud Drop Chance (%)", "Perks", "Vulture Aid", c.vultureAidCloudDropChancePercent, 0.0, 100.0);
        addDouble("vultureAidCloudDurationSeconds", "Green Cloud Duration (seconds)", "Perks", "Vulture Aid", c.vultureAidCloudDurationSeconds, 0.1, 120.0);
        addDouble("vultureAidCloudRadius", "Green Cloud Radius", "Perks", "Vulture Aid", c.vultureAidCloudRadius, 0.5, 32.0);
        // A chance multiplier with a floor of 1.0.
        addDouble("vultureAidScrapChanceMultiplier", "Scrap Drop Chance Multiplier", "Perks", "Vulture Aid", c.vultureAidScrapChanceMultiplier, 1.0, 100.0);
        addInt("doubleTapCost", "Double Tap Flat Cost", "Perks", "Double Tap", c.doubleTapCost, 0, 1000000);
        // The fire rate multiplier is bounded 1 to 10, and the body damage multiplier after it 1
        // to 100.
        addDouble("doubleTapFireRateMultiplier", "Double Tap Fire Rate Multiplier", "Perks", "Double Tap", c.doubleTapFireRateMultiplier, 1.0, 10.0);
        addDouble("doubleTapBodyDamageMultiplier", "Double Tap Body Damage Multiplier", "Perks", "Double Tap", c.doubleTapBodyDamageMultiplier, 1.0, 100.0);
        addInt("electricCherryCost", "Electric Cherry Flat Cost", "Perks", "Electric Cherry", c.electricCherryCost, 0, 1000000);
        // Radius, maximum damage, maximum stun and cooldown for Electric Cherry. The stun and
        // cooldown both allow 0.
        addDouble("electricCherryRadius", "Electric Cherry Radius", "Perks", "Electric Cherry", c.electricCherryRadius, 0.5, 32.0);
        addDouble("electricCherryDamage", "Electric Cherry Max Damage", "Perks", "Electric Cherry", c.electricCherryDamage, 0.0, 1000.0);
        addDouble("electricCherryMaxStunSeconds", "Electric Cherry Max Stun (seconds)", "Perks", "Electric Cherry", c.electricCherryMaxStunSeconds, 0.0, 30.0);
        addDouble("electricCherryCooldownSeconds", "Electric Cherry Cooldown (seconds)", "Perks", "Electric Cherry", c.electricCherryCooldownSeconds, 0.0, 30.0);
        // The Wisp Tea group has no cost entry. It begins with a kill requirement of 1 to 10000.
        addInt("wispTeaKillsRequired", "Wisp Tea Kills Required", "Perks", "Wisp Tea", c.wispTeaKillsRequired, 1, 10000);
        // Flat damage and a max-health percentage are two separate damage entries for the same
        // perk.
        addDouble("wispTeaDamage", "Wisp Tea Flat Damage", "Perks", "Wisp Tea", c.wispTeaDamage, 0.0, 10000.0);
        addDouble("wispTeaMaxHealthDamagePercent", "Wisp Tea Damage (% Max Health)", "Perks", "Wisp Tea", c.wispTeaMaxHealthDamagePercent, 0.0, 1000.0);
        // A fire rate expressed as seconds per shot, so larger values mean slower firing. The
        // bounds are 0.05 to 30.
        addDouble("wispTeaFireRateSeconds", "Wisp Tea Fire Rate (seconds per shot)", "Perks", "Wisp Tea", c.wispTeaFireRateSeconds, 0.05, 30.0);
        addInt("wispTeaDurationSeconds", "Wisp Tea Duration (seconds)", "Perks", "Wisp Tea", c.wispTeaDurationSeconds, 1, 600);
        // The first "World Interactions" entry, making it the sixth category. The later
        // "Enable/Disable" entries use group "World Interaction" (singular), which is a different
        // string.
        addInt("electricTrapCost", "Electric Trap Cost", "World Interactions", "Electric Trap", c.electricTrapCost, 0, 1000000);
        addInt("electricTrapKillPoints", "Electric Trap Kill Points", "World Interactions", "Electric Trap", c.electricTrapKillPoints, 0, 10000);
        addDouble("electricTrapDurationSeconds", "Electric Trap Duration (seconds)", "World Interactions", "Electric Trap", c.electricTrapDurationSeconds, 0.05, 600.0);
        // The cooldown floor is 0.0 and the ceiling 3600 seconds, the largest cooldown bound in
        // the file.
        addDouble("electricTrapCooldownSeconds", "Electric Trap Cooldown (seconds)", "World Interactions", "Electric Trap", c.electricTrapCooldownSeconds, 0.0, 3600.0);
        // Returns to category "Field Upgrades". These entries sit in ENTRIES after the World
        // Interactions ones, so any reader that groups by category must gather them itself. They
        // read direct config fields rather than the augment maps.
        addDouble("fieldUpgradeApothiconSwordDashSpeed", "Apothicon Sword Jump Distance", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordDashSpeed, 0.0, 3.0);
        addDouble("fieldUpgradeApothiconSwordDurationSeconds", "Sword Duration (seconds)", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordDurationSeconds, 1.0, 180.0);
        addDouble("fieldUpgradeApothiconSwordSwingDamage", "Sweep Damage", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordSwingDamage, 1.0, 10000.0);
        addDouble("fieldUpgradeApothiconSwordSlamDamage", "Jump Slam Damage", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordSlamDamage, 1.0, 10000.0);
        // An integer tick interval, 1 to 100. The jump cooldown two entries later runs 1 to 600
        // ticks.
        addInt("fieldUpgradeApothiconSwordSwingIntervalTicks", "Sweep Interval (ticks)", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordSwingIntervalTicks, 1, 100);
        addDouble("fieldUpgradeApothiconSwordSweepRadius", "Sweep Radius", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordSweepRadius, 1.0, 16.0);
        addInt("fieldUpgradeApothiconSwordDashCooldownTicks", "Jump Cooldown (ticks)", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordDashCooldownTicks, 1, 600);
        addDouble("fieldUpgradeApothiconSwordReleasedDamage", "Released Sword Damage", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordReleasedDamage, 0.0, 10000.0);
        // The released sword's speed is bounded 0.05 to 4.0, and its swing interval on the next
        // line is in ticks.
        addDouble("fieldUpgradeApothiconSwordReleasedMoveSpeed", "Released Sword Speed", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordReleasedMoveSpeed, 0.05, 4.0);
        addInt("fieldUpgradeApothiconSwordReleasedAttackIntervalTicks", "Released Sword Swing Interval", "Field Upgrades", "Apothicon Sword", c.fieldUpgradeApothiconSwordReleasedAttackIntervalTicks, 1, 100);
        // The toggle reads fieldUpgradeAugmentEnabled by snake_case id, as the other augment
        // toggles do. The numeric settings beside it are plain config fields, not augment-map
        // lookups.
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_unlimited_blade_works", "Unlimited Blade Works Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_unlimited_blade_works"));
        addDouble("fieldUpgradeApothiconSwordUnlimitedBladeExtensionSeconds", "Unlimited Blade Kill Extension (sec)", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordUnlimitedBladeExtensionSeconds, 0.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_soul_reaper", "Soul Reaper Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_soul_reaper"));
        // Radius, pulse damage, duration and cooldown of the Soul Reaper effect, each clamped
        // independently.
        addDouble("fieldUpgradeApothiconSwordSoulReaperRadius", "Black Hole Radius", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulReaperRadius, 1.0, 30.0);
        addDouble("fieldUpgradeApothiconSwordSoulReaperDamage", "Black Hole Pulse Damage", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulReaperDamage, 0.0, 10000.0);
        addDouble("fieldUpgradeApothiconSwordSoulReaperDurationSeconds", "Black Hole Duration (sec)", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulReaperDurationSeconds, 0.1, 30.0);
        addDouble("fieldUpgradeApothiconSwordSoulReaperCooldownSeconds", "Black Hole Cooldown (sec)", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulReaperCooldownSeconds, 0.0, 120.0);
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_azure_blitz", "Azure Blitz Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_azure_blitz"));
        addDouble("fieldUpgradeApothiconSwordAzureFlightDistance", "Azure Blitz Flight Distance", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordAzureFlightDistance, 1.0, 64.0);
        addDouble("fieldUpgradeApothiconSwordAzureFlightSpeed", "Azure Blitz Flight Speed", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordAzureFlightSpeed, 0.1, 5.0);
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_shadowmans_blessing", "Shadowman's Blessing Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_shadowmans_blessing"));
        // A duration multiplier bounded 1 to 5.
        addDouble("fieldUpgradeApothiconSwordShadowmanDurationMultiplier", "Shadowman Duration Multiplier", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordShadowmanDurationMultiplier, 1.0, 5.0);
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_mugen_style", "Mugen Style Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_mugen_style"));
        addDouble("fieldUpgradeApothiconSwordMugenAttackMultiplier", "Mugen Swing Speed Multiplier", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordMugenAttackMultiplier, 1.0, 10.0);
        addBoolean("fieldUpgradeAugmentEnabled_apothicon_soul_globes", "Soul Globes Enabled", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeAugmentEnabled.get("apothicon_soul_globes"));
        // A percentage chance and a heal amount are two entries under one toggle.
        addDouble("fieldUpgradeApothiconSwordSoulGlobesChancePercent", "Soul Globe Drop Chance (%)", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulGlobesChancePercent, 0.0, 100.0);
        addDouble("fieldUpgradeApothiconSwordSoulGlobesHealing", "Soul Globe Heal Amount", "Field Upgrades", "Apothicon Sword - Augments", c.fieldUpgradeApothiconSwordSoulGlobesHealing, 0.0, 100.0);
        // Registered under "Perks" with group "Wisp Tea - Puppet", although its keys start with
        // "augment". The category comes from the argument, not the key prefix.
        addDouble("augmentWispTeaMajorDecoyDwellSeconds", "Puppet Distraction Time (sec)", "Perks", "Wisp Tea - Puppet", c.augmentWispTeaMajorDecoyDwellSeconds, 0.5, 30.0);
        addDouble("augmentWispTeaMajorDecoyHomeSeconds", "Puppet Time Beside Player (sec)", "Perks", "Wisp Tea - Puppet", c.augmentWispTeaMajorDecoyHomeSeconds, 0.5, 30.0);
        addDouble("augmentWispTeaMajorDecoyTravelSeconds", "Puppet Travel Time (sec)", "Perks", "Wisp Tea - Puppet", c.augmentWispTeaMajorDecoyTravelSeconds, 0.2, 10.0);
        // Hover height is bounded 0.25 to 3 blocks.
        addDouble("augmentWispTeaMajorDecoyHoverHeight", "Puppet Hover Height (blocks)", "Perks", "Wisp Tea - Puppet", c.augmentWispTeaMajorDecoyHoverHeight, 0.25, 3.0);

        // The first "Hellhounds" entry, making it the seventh category. The enabled toggle
        // precedes the first-round and interval settings.
        addBoolean("hellhoundRoundsEnabled", "Hellhound Rounds Enabled", "Hellhounds", "Rounds", c.hellhoundRoundsEnabled);
        addInt("hellhoundFirstRound", "Hellhound First Round", "Hellhounds", "Rounds", c.hellhoundFirstRound, 1, 1000);
        addInt("hellhoundRoundInterval", "Hellhound Round Interval", "Hellhounds", "Rounds", c.hellhoundRoundInterval, 1, 1000);
        // A population multiplier with a floor of 0.0.
        addDouble("hellhoundRoundPopulationMultiplier", "Hellhound Round Population Multiplier", "Hellhounds", "Rounds", c.hellhoundRoundPopulationMultiplier, 0.0, 10.0);
        // Hellhound stats are given directly: speed (0.05 to 1), damage, and health in hearts.
        addDouble("hellhoundSpeed", "Hellhound Speed", "Hellhounds", "Stats", c.hellhoundSpeed, 0.05, 1.0);
        addDouble("hellhoundDamage", "Hellhound Damage", "Hellhounds", "Stats", c.hellhoundDamage, 0.5, 100.0);
        addDouble("hellhoundHealthHearts", "Hellhound Health (hearts)", "Hellhounds", "Stats", c.hellhoundHealthHearts, 0.5, 200.0);
        addInt("hellhoundMaxConcurrent", "Hellhounds Alive At Once", "Hellhounds", "Spawning", c.hellhoundMaxConcurrent, 1, 200);
        // Labelled per player per pack, 1 to 32. The global concurrency cap is the entry above it.
        addInt("hellhoundPackSize", "Hellhounds Per Player Per Pack", "Hellhounds", "Spawning", c.hellhoundPackSize, 1, 32);
        addDouble("hellhoundTimeBetweenPackSpawnsSeconds", "Time Between Pack Spawns (seconds)", "Hellhounds", "Spawning", c.hellhoundTimeBetweenPackSpawnsSeconds, 0.05, 120.0);
        addInt("hellhoundPointsPerKill", "Hellhound Kill Points", "Hellhounds", "Points", c.hellhoundPointsPerKill, 0, 10000);
        addInt("hellhoundPointsPerMeleeKill", "Hellhound Melee Kill Points", "Hellhounds", "Points", c.hellhoundPointsPerMeleeKill, 0, 10000);
        // The first "Gobblegums" entry, making it the eighth category. Each of the three spin
        // costs is its own 0 to 1,000,000 entry.
        addInt("gobblegumFirstSpinCost", "1st Spin Cost", "Gobblegums", "Machine", c.gobblegumFirstSpinCost, 0, 1000000);
        addInt("gobblegumSecondSpinCost", "2nd Spin Cost", "Gobblegums", "Machine", c.gobblegumSecondSpinCost, 0, 1000000);
        addInt("gobblegumThirdSpinCost", "3rd Spin Cost", "Gobblegums", "Machine", c.gobblegumThirdSpinCost, 0, 1000000);
        // Four rarity weights, each 0 to 1,000,000 as decimals. A weight of 0 is allowed for any
        // rarity.
        addDouble("gobblegumClassicRarityWeight", "Classic Rarity Weight", "Gobblegums", "Rarity Weights", c.gobblegumClassicRarityWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumMegaRarityWeight", "Mega Rarity Weight", "Gobblegums", "Rarity Weights", c.gobblegumMegaRarityWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumRareMegaRarityWeight", "Rare Mega Rarity Weight", "Gobblegums", "Rarity Weights", c.gobblegumRareMegaRarityWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumUltraRareMegaRarityWeight", "Ultra-Rare Mega Rarity Weight", "Gobblegums", "Rarity Weights", c.gobblegumUltraRareMegaRarityWeight, 0.0, 1_000_000.0);
        // From here each gum has a "Weight" entry in a group named "<rarity> - <gum name>",
        // followed by that gum's own settings. The repeated label "Weight" is disambiguated only
        // by group.
        addDouble("gobblegumAlwaysInPlainSightWeight", "Weight", "Gobblegums", "Classic - In Plain Sight", c.gobblegumAlwaysInPlainSightWeight, 0.0, 1_000_000.0);
        // Adds an activation-count entry only if gobblegumActivationCounts holds this constant
        // name. The key becomes "gobblegumActivations.ALWAYS_IN_PLAIN_SIGHT" and the bounds are
        // fixed at 1 to 1000.
        addGumActivations(c, "ALWAYS_IN_PLAIN_SIGHT", "In Plain Sight Activations", "Classic - In Plain Sight");
        addDouble("gobblegumInPlainSightDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - In Plain Sight", c.gobblegumInPlainSightDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumArmsGraceWeight", "Weight", "Gobblegums", "Classic - Arms Grace", c.gobblegumArmsGraceWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumCoagulantWeight", "Weight", "Gobblegums", "Classic - Coagulant", c.gobblegumCoagulantWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumCoagulantDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - Coagulant", c.gobblegumCoagulantDurationSeconds, 0.05, 7200.0);
        // The bleedout multiplier is a whole number, 1 to 20.
        addInt("gobblegumCoagulantBleedoutMultiplier", "Bleedout Time Multiplier", "Gobblegums", "Classic - Coagulant", c.gobblegumCoagulantBleedoutMultiplier, 1, 20);
        addDouble("gobblegumSwordFlayWeight", "Weight", "Gobblegums", "Classic - Sword Flay", c.gobblegumSwordFlayWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumSwordFlayDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - Sword Flay", c.gobblegumSwordFlayDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumSwordFlayDamageMultiplier", "Melee Damage Multiplier", "Gobblegums", "Classic - Sword Flay", c.gobblegumSwordFlayDamageMultiplier, 1.0, 100.0);
        addDouble("gobblegumShieldsUpWeight", "Weight", "Gobblegums", "Classic - Shields Up", c.gobblegumShieldsUpWeight, 0.0, 1_000_000.0);
        // Activation counts for each gum go through the same helper, so every one of them is
        // optional and bounded 1 to 1000.
        addGumActivations(c, "SHIELDS_UP", "Activations", "Classic - Shields Up");
        addDouble("gobblegumShieldsUpDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - Shields Up", c.gobblegumShieldsUpDurationSeconds, 0.05, 3600.0);
        // The durability multiplier is an integer, 1 to 100.
        addInt("gobblegumShieldsUpDurabilityMultiplier", "Shield Durability Multiplier", "Gobblegums", "Classic - Shields Up", c.gobblegumShieldsUpDurabilityMultiplier, 1, 100);
        addDouble("gobblegumLuckyCritWeight", "Weight", "Gobblegums", "Classic - Lucky Crit", c.gobblegumLuckyCritWeight, 0.0, 1_000_000.0);
        // This gum is measured in rounds (1 to 100) rather than seconds, alongside a 0 to 100
        // percentage chance.
        addInt("gobblegumLuckyCritRounds", "Duration (rounds)", "Gobblegums", "Classic - Lucky Crit", c.gobblegumLuckyCritRounds, 1, 100);
        addDouble("gobblegumLuckyCritChancePercent", "AAT Activation Chance (%)", "Gobblegums", "Classic - Lucky Crit", c.gobblegumLuckyCritChancePercent, 0.0, 100.0);
        addDouble("gobblegumArsenalAcceleratorWeight", "Weight", "Gobblegums", "Classic - Arsenal Accelerator", c.gobblegumArsenalAcceleratorWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "ARSENAL_ACCELERATOR", "Activations", "Classic - Arsenal Accelerator");
        addDouble("gobblegumArsenalAcceleratorDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - Arsenal Accelerator", c.gobblegumArsenalAcceleratorDurationSeconds, 0.05, 7200.0);
        // A charge multiplier with a floor of 1.0.
        addDouble("gobblegumArsenalAcceleratorRechargeMultiplier", "Field Upgrade Charge Multiplier", "Gobblegums", "Classic - Arsenal Accelerator", c.gobblegumArsenalAcceleratorRechargeMultiplier, 1.0, 100.0);
        addDouble("gobblegumStockOptionWeight", "Weight", "Gobblegums", "Classic - Stock Option", c.gobblegumStockOptionWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "STOCK_OPTION", "Activations", "Classic - Stock Option");
        addDouble("gobblegumStockOptionDurationSeconds", "Duration (seconds)", "Gobblegums", "Classic - Stock Option", c.gobblegumStockOptionDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumTurncoatWeight", "Weight", "Gobblegums", "Classic - Turncoat", c.gobblegumTurncoatWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "TURNCOAT", "Activations", "Classic - Turncoat");
        addDouble("gobblegumTurncoatRadius", "Target Radius", "Gobblegums", "Classic - Turncoat", c.gobblegumTurncoatRadius, 1.0, 128.0);
        // A whole-number cap on friendly zombies, 1 to 100.
        addInt("gobblegumTurncoatMaxZombies", "Maximum Friendly Zombies", "Gobblegums", "Classic - Turncoat", c.gobblegumTurncoatMaxZombies, 1, 100);
        addDouble("gobblegumTurncoatDurationSeconds", "Friendly Duration (seconds)", "Gobblegums", "Classic - Turncoat", c.gobblegumTurncoatDurationSeconds, 0.05, 600.0);
        addDouble("gobblegumImpatientWeight", "Weight", "Gobblegums", "Classic - Impatient", c.gobblegumImpatientWeight, 0.0, 1_000_000.0);
        // The label "Automatic Respawns" is given to the shared activation helper, so the count
        // keeps the standard key form and 1 to 1000 bounds.
        addGumActivations(c, "IMPATIENT", "Automatic Respawns", "Classic - Impatient");
        // Remaining enemies may be 0, up to 100.
        addInt("gobblegumImpatientRemainingEnemies", "Remaining Enemies To Auto-Respawn", "Gobblegums", "Classic - Impatient", c.gobblegumImpatientRemainingEnemies, 0, 100);
        // The first "Mega" gum. Rarity appears only in the group prefix.
        addDouble("gobblegumNowYouSeeMeWeight", "Weight", "Gobblegums", "Mega - Now You See Me", c.gobblegumNowYouSeeMeWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "NOW_YOU_SEE_ME", "Activations", "Mega - Now You See Me");
        addDouble("gobblegumNowYouSeeMeDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Now You See Me", c.gobblegumNowYouSeeMeDurationSeconds, 0.05, 600.0);
        addDouble("gobblegumRespinCycleWeight", "Weight", "Gobblegums", "Mega - Respin Cycle", c.gobblegumRespinCycleWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "RESPIN_CYCLE", "Activations", "Mega - Respin Cycle");
        addDouble("gobblegumImmolationLiquidationWeight", "Weight", "Gobblegums", "Mega - Immolation Liquidation", c.gobblegumImmolationLiquidationWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "IMMOLATION_LIQUIDATION", "Activations", "Mega - Immolation Liquidation");
        addDouble("gobblegumImFeelingLuckyWeight", "Weight", "Gobblegums", "Mega - I'm Feeling Lucky", c.gobblegumImFeelingLuckyWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "IM_FEELING_LUCKY", "Activations", "Mega - I'm Feeling Lucky");
        addDouble("gobblegumDeadOfNuclearWinterWeight", "Weight", "Gobblegums", "Mega - Dead of Nuclear Winter", c.gobblegumDeadOfNuclearWinterWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "DEAD_OF_NUCLEAR_WINTER", "Activations", "Mega - Dead of Nuclear Winter");
        addDouble("gobblegumWhosKeepingScoreWeight", "Weight", "Gobblegums", "Mega - Who's Keeping Score?", c.gobblegumWhosKeepingScoreWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "WHOS_KEEPING_SCORE", "Activations", "Mega - Who's Keeping Score?");
        addDouble("gobblegumIdleEyesWeight", "Weight", "Gobblegums", "Mega - Idle Eyes", c.gobblegumIdleEyesWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "IDLE_EYES", "Activations", "Mega - Idle Eyes");
        // "Freeze Duration (seconds)" is bounded 0.05 to 600.
        addDouble("gobblegumIdleEyesDurationSeconds", "Freeze Duration (seconds)", "Gobblegums", "Mega - Idle Eyes", c.gobblegumIdleEyesDurationSeconds, 0.05, 600.0);
        addDouble("gobblegumFlavorHexedWeight", "Weight", "Gobblegums", "Mega - Flavor Hexed", c.gobblegumFlavorHexedWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "FLAVOR_HEXED", "Activations", "Mega - Flavor Hexed");
        addDouble("gobblegumTacticalDiffusionWeight", "Weight", "Gobblegums", "Mega - Tactical Diffusion", c.gobblegumTacticalDiffusionWeight, 0.0, 1_000_000.0);
        // This gum has no activation-count entry. Points are a single integer, 0 to 1,000,000.
        addInt("gobblegumTacticalDiffusionPoints", "Points Awarded", "Gobblegums", "Mega - Tactical Diffusion", c.gobblegumTacticalDiffusionPoints, 0, 1_000_000);
        addDouble("gobblegumPopShocksWeight", "Weight", "Gobblegums", "Mega - Pop Shocks", c.gobblegumPopShocksWeight, 0.0, 1_000_000.0);
        // Charges and maximum chain targets are integers. Damage may go as high as 10,000,000.
        addInt("gobblegumPopShocksUses", "Melee Charges", "Gobblegums", "Mega - Pop Shocks", c.gobblegumPopShocksUses, 1, 1000);
        addDouble("gobblegumPopShocksDamage", "Lightning Damage", "Gobblegums", "Mega - Pop Shocks", c.gobblegumPopShocksDamage, 0.0, 10_000_000.0);
        addDouble("gobblegumPopShocksRadius", "Chain Radius", "Gobblegums", "Mega - Pop Shocks", c.gobblegumPopShocksRadius, 0.5, 128.0);
        addInt("gobblegumPopShocksMaxChainTargets", "Maximum Chain Targets", "Gobblegums", "Mega - Pop Shocks", c.gobblegumPopShocksMaxChainTargets, 1, 500);
        addDouble("gobblegumUnbearableWeight", "Weight", "Gobblegums", "Mega - Unbearable", c.gobblegumUnbearableWeight, 0.0, 1_000_000.0);
        // The respin delay may be 0, up to 60 seconds.
        addDouble("gobblegumUnbearableRespinDelaySeconds", "Free Respin Delay (seconds)", "Gobblegums", "Mega - Unbearable", c.gobblegumUnbearableRespinDelaySeconds, 0.0, 60.0);
        addDouble("gobblegumUnquenchableWeight", "Weight", "Gobblegums", "Mega - Unquenchable", c.gobblegumUnquenchableWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumBurnedOutWeight", "Weight", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutWeight, 0.0, 1_000_000.0);
        // Burned Out has charges, cooldown, radius, damage and fire duration, each clamped on its
        // own.
        addInt("gobblegumBurnedOutCharges", "Charges", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutCharges, 1, 1000);
        addDouble("gobblegumBurnedOutCooldownSeconds", "Cooldown (seconds)", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutCooldownSeconds, 0.0, 300.0);
        addDouble("gobblegumBurnedOutRadius", "Explosion Radius", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutRadius, 0.5, 128.0);
        addDouble("gobblegumBurnedOutDamage", "Explosion Damage", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutDamage, 0.0, 10_000_000.0);
        addDouble("gobblegumBurnedOutFireSeconds", "Fire Duration (seconds)", "Gobblegums", "Mega - Burned Out", c.gobblegumBurnedOutFireSeconds, 0.0, 120.0);
        addDouble("gobblegumWallPowerWeight", "Weight", "Gobblegums", "Mega - Wall Power", c.gobblegumWallPowerWeight, 0.0, 1_000_000.0);
        // The granted level is limited to 1 through 3, the same span as the maximum Pack-a-Punch
        // level setting.
        addInt("gobblegumWallPowerPackLevel", "Granted Pack-a-Punch Level", "Gobblegums", "Mega - Wall Power", c.gobblegumWallPowerPackLevel, 1, 3);
        addDouble("gobblegumFatalContraptionWeight", "Weight", "Gobblegums", "Mega - Fatal Contraption", c.gobblegumFatalContraptionWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "FATAL_CONTRAPTION", "Activations", "Mega - Fatal Contraption");
        addDouble("gobblegumCratePowerWeight", "Weight", "Gobblegums", "Mega - Crate Power", c.gobblegumCratePowerWeight, 0.0, 1_000_000.0);
        addInt("gobblegumCratePowerPackLevel", "Granted Pack-a-Punch Level", "Gobblegums", "Mega - Crate Power", c.gobblegumCratePowerPackLevel, 1, 3);
        addDouble("gobblegumFreeFireWeight", "Weight", "Gobblegums", "Mega - Free Fire", c.gobblegumFreeFireWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "FREE_FIRE", "Activations", "Mega - Free Fire");
        addDouble("gobblegumFreeFireDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Free Fire", c.gobblegumFreeFireDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumPowerKegWeight", "Weight", "Gobblegums", "Mega - Power Keg", c.gobblegumPowerKegWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "POWER_KEG", "Activations", "Mega - Power Keg");
        addDouble("gobblegumExplosiveFlourishWeight", "Weight", "Gobblegums", "Mega - Explosive Flourish", c.gobblegumExplosiveFlourishWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "EXPLOSIVE_FLOURISH", "Activations", "Mega - Explosive Flourish");
        addDouble("gobblegumExplosiveFlourishDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Explosive Flourish", c.gobblegumExplosiveFlourishDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumExplosiveFlourishRadius", "Explosion Radius", "Gobblegums", "Mega - Explosive Flourish", c.gobblegumExplosiveFlourishRadius, 0.5, 64.0);
        addDouble("gobblegumExplosiveFlourishBaseDamage", "Base Explosion Damage", "Gobblegums", "Mega - Explosive Flourish", c.gobblegumExplosiveFlourishBaseDamage, 0.0, 1_000_000.0);
        // A damage multiplier for an empty magazine, with a floor of 1.0.
        addDouble("gobblegumExplosiveFlourishMaxDamageMultiplier", "Empty Magazine Damage Multiplier", "Gobblegums", "Mega - Explosive Flourish", c.gobblegumExplosiveFlourishMaxDamageMultiplier, 1.0, 100.0);
        addDouble("gobblegumModifiedChaosWeight", "Weight", "Gobblegums", "Mega - Modified Chaos", c.gobblegumModifiedChaosWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "MODIFIED_CHAOS", "Activations", "Mega - Modified Chaos");
        addDouble("gobblegumModifiedChaosDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Modified Chaos", c.gobblegumModifiedChaosDurationSeconds, 0.05, 3600.0);
        // Bounded 0.01 to 1.0, so the cooldown can only be scaled down or left unchanged.
        addDouble("gobblegumModifiedChaosCooldownMultiplier", "AAT Cooldown Multiplier", "Gobblegums", "Mega - Modified Chaos", c.gobblegumModifiedChaosCooldownMultiplier, 0.01, 1.0);
        addDouble("gobblegumEphemeralEnhancementWeight", "Weight", "Gobblegums", "Mega - Ephemeral Enhancement", c.gobblegumEphemeralEnhancementWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "EPHEMERAL_ENHANCEMENT", "Activations", "Mega - Ephemeral Enhancement");
        addDouble("gobblegumEphemeralEnhancementDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Ephemeral Enhancement", c.gobblegumEphemeralEnhancementDurationSeconds, 0.05, 3600.0);
        // The temporary level is also limited to 1 through 3.
        addInt("gobblegumEphemeralEnhancementPackLevel", "Temporary Pack-a-Punch Level", "Gobblegums", "Mega - Ephemeral Enhancement", c.gobblegumEphemeralEnhancementPackLevel, 1, 3);
        addDouble("gobblegumDisorderlyCombatWeight", "Weight", "Gobblegums", "Mega - Disorderly Combat", c.gobblegumDisorderlyCombatWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "DISORDERLY_COMBAT", "Activations", "Mega - Disorderly Combat");
        addDouble("gobblegumDisorderlyCombatDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Disorderly Combat", c.gobblegumDisorderlyCombatDurationSeconds, 0.05, 7200.0);
        // The swap interval floor is 0.25 seconds, higher than the usual 0.05.
        addDouble("gobblegumDisorderlyCombatSwapIntervalSeconds", "Weapon Change Interval (seconds)", "Gobblegums", "Mega - Disorderly Combat", c.gobblegumDisorderlyCombatSwapIntervalSeconds, 0.25, 300.0);
        addDouble("gobblegumDeadDropWeight", "Weight", "Gobblegums", "Mega - Dead Drop", c.gobblegumDeadDropWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "DEAD_DROP", "Activations", "Mega - Dead Drop");
        addDouble("gobblegumDeadDropDurationSeconds", "Duration (seconds)", "Gobblegums", "Mega - Dead Drop", c.gobblegumDeadDropDurationSeconds, 0.05, 7200.0);
        // A salvage chance multiplier with a floor of 1.0.
        addDouble("gobblegumDeadDropSalvageMultiplier", "Salvage Drop Chance Multiplier", "Gobblegums", "Mega - Dead Drop", c.gobblegumDeadDropSalvageMultiplier, 1.0, 100.0);
        // The first "Rare Mega" gum.
        addDouble("gobblegumKillJoyWeight", "Weight", "Gobblegums", "Rare Mega - Kill Joy", c.gobblegumKillJoyWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "KILL_JOY", "Activations", "Rare Mega - Kill Joy");
        addDouble("gobblegumTemporalGiftWeight", "Weight", "Gobblegums", "Rare Mega - Temporal Gift", c.gobblegumTemporalGiftWeight, 0.0, 1_000_000.0);
        addInt("gobblegumTemporalGiftRounds", "Active Rounds", "Gobblegums", "Rare Mega - Temporal Gift", c.gobblegumTemporalGiftRounds, 1, 100);
        // The duration multiplier is an integer, 1 to 100, unlike most multipliers here, which are
        // decimals.
        addInt("gobblegumTemporalGiftDurationMultiplier", "Powerup Duration Multiplier", "Gobblegums", "Rare Mega - Temporal Gift", c.gobblegumTemporalGiftDurationMultiplier, 1, 100);
        addDouble("gobblegumFearInHeadlightsWeight", "Weight", "Gobblegums", "Rare Mega - Fear in Headlights", c.gobblegumFearInHeadlightsWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "FEAR_IN_HEADLIGHTS", "Activations", "Rare Mega - Fear in Headlights");
        addDouble("gobblegumFearInHeadlightsDurationSeconds", "Duration (seconds)", "Gobblegums", "Rare Mega - Fear in Headlights", c.gobblegumFearInHeadlightsDurationSeconds, 0.05, 600.0);
        addDouble("gobblegumFearInHeadlightsDistance", "Maximum Distance", "Gobblegums", "Rare Mega - Fear in Headlights", c.gobblegumFearInHeadlightsDistance, 1.0, 256.0);
        // The only bound in the file that allows a negative value, -1 to 1, which matches the span
        // a cosine can take. Values stay decimal.
        addDouble("gobblegumFearInHeadlightsMinimumDot", "Cone Width / Minimum Dot", "Gobblegums", "Rare Mega - Fear in Headlights", c.gobblegumFearInHeadlightsMinimumDot, -1.0, 1.0);
        addDouble("gobblegumHelpingHoundWeight", "Weight", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "HELPING_HOUND", "Activations", "Rare Mega - Helping Hound");
        addDouble("gobblegumHelpingHoundDurationSeconds", "Duration (seconds)", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundDurationSeconds, 0.05, 3600.0);
        // Helping Hound health, speed, damage, search radius and kill points are each separate
        // entries.
        addDouble("gobblegumHelpingHoundHealth", "Health", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundHealth, 1.0, 10_000.0);
        addDouble("gobblegumHelpingHoundSpeed", "Movement Speed", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundSpeed, 0.01, 5.0);
        addDouble("gobblegumHelpingHoundDamage", "Attack Damage", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundDamage, 0.0, 10_000.0);
        addDouble("gobblegumHelpingHoundTargetRadius", "Target Search Radius", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundTargetRadius, 1.0, 256.0);
        addInt("gobblegumHelpingHoundKillPoints", "Points Per Hound Kill", "Gobblegums", "Rare Mega - Helping Hound", c.gobblegumHelpingHoundKillPoints, 0, 1_000_000);
        addDouble("gobblegumSodaFountainWeight", "Weight", "Gobblegums", "Rare Mega - Soda Fountain", c.gobblegumSodaFountainWeight, 0.0, 1_000_000.0);
        // The count of bonus perks is 1 to 64.
        addInt("gobblegumSodaFountainBonusPerks", "Bonus Perks Granted", "Gobblegums", "Rare Mega - Soda Fountain", c.gobblegumSodaFountainBonusPerks, 1, 64);
        addDouble("gobblegumNowhereButThereWeight", "Weight", "Gobblegums", "Rare Mega - Nowhere But There", c.gobblegumNowhereButThereWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "NOWHERE_BUT_THERE", "Activations", "Rare Mega - Nowhere But There");
        addDouble("gobblegumBulletBoostWeight", "Weight", "Gobblegums", "Rare Mega - Bullet Boost", c.gobblegumBulletBoostWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "BULLET_BOOST", "Activations", "Rare Mega - Bullet Boost");
        addDouble("gobblegumExtraCreditWeight", "Weight", "Gobblegums", "Rare Mega - Extra Credit", c.gobblegumExtraCreditWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "EXTRA_CREDIT", "Activations", "Rare Mega - Extra Credit");
        // Bonus points are an integer, 0 to 1,000,000.
        addInt("gobblegumExtraCreditPoints", "Bonus Points Value", "Gobblegums", "Rare Mega - Extra Credit", c.gobblegumExtraCreditPoints, 0, 1_000_000);
        addDouble("gobblegumCacheBackWeight", "Weight", "Gobblegums", "Rare Mega - Cache Back", c.gobblegumCacheBackWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "CACHE_BACK", "Activations", "Rare Mega - Cache Back");
        addDouble("gobblegumOnTheHouseWeight", "Weight", "Gobblegums", "Rare Mega - On the House", c.gobblegumOnTheHouseWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "ON_THE_HOUSE", "Activations", "Rare Mega - On the House");
        // The first "Ultra-Rare Mega" gum. Its duration is counted in rounds.
        addDouble("gobblegumPowerVacuumWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Power Vacuum", c.gobblegumPowerVacuumWeight, 0.0, 1_000_000.0);
        addInt("gobblegumPowerVacuumRounds", "Duration (rounds)", "Gobblegums", "Ultra-Rare Mega - Power Vacuum", c.gobblegumPowerVacuumRounds, 1, 100);
        // A drop chance multiplier with a floor of 0.0, so it may remove drops entirely.
        addDouble("gobblegumPowerVacuumDropChanceMultiplier", "Powerup Drop Chance Multiplier", "Gobblegums", "Ultra-Rare Mega - Power Vacuum", c.gobblegumPowerVacuumDropChanceMultiplier, 0.0, 100.0);
        addDouble("gobblegumHeadDramaWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Head Drama", c.gobblegumHeadDramaWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "HEAD_DRAMA", "Activations", "Ultra-Rare Mega - Head Drama");
        addDouble("gobblegumHeadDramaDurationSeconds", "Duration (seconds)", "Gobblegums", "Ultra-Rare Mega - Head Drama", c.gobblegumHeadDramaDurationSeconds, 0.05, 3600.0);
        addDouble("gobblegumProfitSharingWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Profit Sharing", c.gobblegumProfitSharingWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "PROFIT_SHARING", "Activations", "Ultra-Rare Mega - Profit Sharing");
        addDouble("gobblegumProfitSharingDurationSeconds", "Duration (seconds)", "Gobblegums", "Ultra-Rare Mega - Profit Sharing", c.gobblegumProfitSharingDurationSeconds, 0.05, 3600.0);
        // A sharing radius from 0.5 to 256.
        addDouble("gobblegumProfitSharingRadius", "Sharing Radius", "Gobblegums", "Ultra-Rare Mega - Profit Sharing", c.gobblegumProfitSharingRadius, 0.5, 256.0);
        addDouble("gobblegumReignDropsWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Reign Drops", c.gobblegumReignDropsWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "REIGN_DROPS", "Activations", "Ultra-Rare Mega - Reign Drops");
        // A spacing radius from 0.5 to 32.
        addDouble("gobblegumReignDropsSpacingRadius", "Drop Spacing Radius", "Gobblegums", "Ultra-Rare Mega - Reign Drops", c.gobblegumReignDropsSpacingRadius, 0.5, 32.0);
        addDouble("gobblegumPerkaholicWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Perkaholic", c.gobblegumPerkaholicWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "PERKAHOLIC", "Activations", "Ultra-Rare Mega - Perkaholic");
        addDouble("gobblegumPhoenixUpWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Phoenix Up", c.gobblegumPhoenixUpWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "PHOENIX_UP", "Activations", "Ultra-Rare Mega - Phoenix Up");
        addDouble("gobblegumAftertasteWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Aftertaste", c.gobblegumAftertasteWeight, 0.0, 1_000_000.0);
        addInt("gobblegumAftertasteRounds", "Duration (rounds)", "Gobblegums", "Ultra-Rare Mega - Aftertaste", c.gobblegumAftertasteRounds, 1, 100);
        addDouble("gobblegumGiftCardWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Gift Card", c.gobblegumGiftCardWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "GIFT_CARD", "Activations", "Ultra-Rare Mega - Gift Card");
        // Points awarded may reach 10,000,000, the highest integer bound among the gums.
        addInt("gobblegumGiftCardPoints", "Points Awarded", "Gobblegums", "Ultra-Rare Mega - Gift Card", c.gobblegumGiftCardPoints, 0, 10_000_000);
        addDouble("gobblegumWonderbarWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Wonderbar", c.gobblegumWonderbarWeight, 0.0, 1_000_000.0);
        addDouble("gobblegumNearDeathExperienceWeight", "Weight", "Gobblegums", "Ultra-Rare Mega - Near Death Experience", c.gobblegumNearDeathExperienceWeight, 0.0, 1_000_000.0);
        addGumActivations(c, "NEAR_DEATH_EXPERIENCE", "Activations", "Ultra-Rare Mega - Near Death Experience");
        addDouble("gobblegumNearDeathExperienceDurationSeconds", "Duration (seconds)", "Gobblegums", "Ultra-Rare Mega - Near Death Experience", c.gobblegumNearDeathExperienceDurationSeconds, 0.05, 3600.0);
        // The maximum revives run 1 to 100.
        addInt("gobblegumNearDeathExperienceMaxRevives", "Maximum Perk-Preserving Revives", "Gobblegums", "Ultra-Rare Mega - Near Death Experience", c.gobblegumNearDeathExperienceMaxRevives, 1, 100);
        // The first "AATs" entry, making it the ninth category. One cost serves both purchase and
        // reroll.
        addInt("alternateAmmoPurchaseCost", "AAT Purchase / Reroll Cost", "AATs", "General", c.alternateAmmoPurchaseCost, 0, 1_000_000);
        // Each AAT group opens with points per kill, then an activation chance (0 to 100) and a
        // cooldown (0 to 300 seconds).
        addInt("deadWireKillPoints", "Points Per Kill", "AATs", "Dead Wire", c.deadWireKillPoints, 0, 1_000_000);
        addDouble("deadWireChancePercent", "Activation Chance (%)", "AATs", "Dead Wire", c.deadWireChancePercent, 0.0, 100.0);
        addDouble("deadWireCooldownSeconds", "Cooldown (seconds)", "AATs", "Dead Wire", c.deadWireCooldownSeconds, 0.0, 300.0);
        addDouble("deadWireRadius", "Chain Radius", "AATs", "Dead Wire", c.deadWireRadius, 0.5, 128.0);
        addInt("deadWireMaxTargets", "Maximum Chained Targets", "AATs", "Dead Wire", c.deadWireMaxTargets, 1, 500);
        addDouble("deadWireDurationSeconds", "Shock Duration (seconds)", "AATs", "Dead Wire", c.deadWireDurationSeconds, 0.05, 120.0);
        // Damage per tick and the damage interval in ticks are separate. The interval has a floor
        // of 1, so it is never zero.
        addDouble("deadWireDamagePerTick", "Damage Per Tick", "AATs", "Dead Wire", c.deadWireDamagePerTick, 0.0, 10_000.0);
        addInt("deadWireDamageIntervalTicks", "Damage Interval (ticks)", "AATs", "Dead Wire", c.deadWireDamageIntervalTicks, 1, 1200);
        // The amplifier may be 0 to 255.
        addInt("deadWireSlownessAmplifier", "Slowness Amplifier", "AATs", "Dead Wire", c.deadWireSlownessAmplifier, 0, 255);
        addInt("blastFurnaceKillPoints", "Points Per Kill", "AATs", "Blast Furnace", c.blastFurnaceKillPoints, 0, 1_000_000);
        addDouble("blastFurnaceChancePercent", "Activation Chance (%)", "AATs", "Blast Furnace", c.blastFurnaceChancePercent, 0.0, 100.0);
        addDouble("blastFurnaceCooldownSeconds", "Cooldown (seconds)", "AATs", "Blast Furnace", c.blastFurnaceCooldownSeconds, 0.0, 300.0);
        addDouble("blastFurnaceInitialRadius", "Initial Radius", "AATs", "Blast Furnace", c.blastFurnaceInitialRadius, 0.5, 128.0);
        addDouble("blastFurnaceSpreadRadius", "Spread Radius", "AATs", "Blast Furnace", c.blastFurnaceSpreadRadius, 0.5, 128.0);
        // Spread generations may be 0. Initial targets and targets per spread are separate
        // integers, each 1 to 500.
        addInt("blastFurnaceSpreadGenerations", "Spread Generations", "AATs", "Blast Furnace", c.blastFurnaceSpreadGenerations, 0, 20);
        addInt("blastFurnaceInitialMaxTargets", "Initial Maximum Targets", "AATs", "Blast Furnace", c.blastFurnaceInitialMaxTargets, 1, 500);
        addInt("blastFurnaceSpreadMaxTargets", "Targets Per Spread", "AATs", "Blast Furnace", c.blastFurnaceSpreadMaxTargets, 1, 500);
        addDouble("blastFurnaceDurationSeconds", "Burn Duration (seconds)", "AATs", "Blast Furnace", c.blastFurnaceDurationSeconds, 0.05, 120.0);
        addDouble("blastFurnaceDamagePerTick", "Damage Per Tick", "AATs", "Blast Furnace", c.blastFurnaceDamagePerTick, 0.0, 10_000.0);
        addInt("blastFurnaceDamageIntervalTicks", "Damage Interval (ticks)", "AATs", "Blast Furnace", c.blastFurnaceDamageIntervalTicks, 1, 1200);
        addInt("fireworksKillPoints", "Points Per Kill", "AATs", "Fireworks", c.fireworksKillPoints, 0, 1_000_000);
        addDouble("fireworksChancePercent", "Activation Chance (%)", "AATs", "Fireworks", c.fireworksChancePercent, 0.0, 100.0);
        addDouble("fireworksCooldownSeconds", "Cooldown (seconds)", "AATs", "Fireworks", c.fireworksCooldownSeconds, 0.0, 300.0);
        addDouble("fireworksRadius", "Wave Radius", "AATs", "Fireworks", c.fireworksRadius, 0.5, 128.0);
        // The wave count (1 to 20) and the tick interval between waves (1 to 1200) are integers.
        addInt("fireworksWaves", "Number of Waves", "AATs", "Fireworks", c.fireworksWaves, 1, 20);
        addInt("fireworksWaveIntervalTicks", "Wave Interval (ticks)", "AATs", "Fireworks", c.fireworksWaveIntervalTicks, 1, 1200);
        addInt("fireworksMaxKillsPerWave", "Max Kills Per Wave", "AATs", "Fireworks", c.fireworksMaxKillsPerWave, 1, 500);
        // Turned has a damage multiplier and a separate minimum damage bonus, plus a target radius
        // and a navigation speed.
        addInt("turnedKillPoints", "Points Per Kill", "AATs", "Turned", c.turnedKillPoints, 0, 1_000_000);
        addDouble("turnedChancePercent", "Activation Chance (%)", "AATs", "Turned", c.turnedChancePercent, 0.0, 100.0);
        addDouble("turnedCooldownSeconds", "Cooldown (seconds)", "AATs", "Turned", c.turnedCooldownSeconds, 0.0, 300.0);
        addDouble("turnedDurationSeconds", "Duration (seconds)", "AATs", "Turned", c.turnedDurationSeconds, 0.05, 600.0);
        addDouble("turnedDamageMultiplier", "Damage Multiplier", "AATs", "Turned", c.turnedDamageMultiplier, 0.0, 100.0);
        addDouble("turnedMinimumDamageBonus", "Minimum Damage Bonus", "AATs", "Turned", c.turnedMinimumDamageBonus, 0.0, 10_000.0);
        addDouble("turnedTargetRadius", "Target Search Radius", "AATs", "Turned", c.turnedTargetRadius, 1.0, 256.0);
        // The navigation speed floor is 0.01.
        addDouble("turnedMoveSpeed", "Navigation Speed", "AATs", "Turned", c.turnedMoveSpeed, 0.01, 10.0);
        addInt("cryoFreezeKillPoints", "Points Per Kill", "AATs", "Cryo Freeze", c.cryoFreezeKillPoints, 0, 1_000_000);
        addDouble("cryoFreezeChancePercent", "Activation Chance (%)", "AATs", "Cryo Freeze", c.cryoFreezeChancePercent, 0.0, 100.0);
        addDouble("cryoFreezeCooldownSeconds", "Cooldown (seconds)", "AATs", "Cryo Freeze", c.cryoFreezeCooldownSeconds, 0.0, 300.0);
        // Field duration and radius, damage per tick, interval and slowness amplifier for Cryo
        // Freeze follow the Dead Wire pattern.
        addDouble("cryoFreezeDurationSeconds", "Field Duration (seconds)", "AATs", "Cryo Freeze", c.cryoFreezeDurationSeconds, 0.05, 120.0);
        addDouble("cryoFreezeRadius", "Field Radius", "AATs", "Cryo Freeze", c.cryoFreezeRadius, 0.5, 128.0);
        addDouble("cryoFreezeDamagePerTick", "Damage Per Tick", "AATs", "Cryo Freeze", c.cryoFreezeDamagePerTick, 0.0, 10_000.0);
        addInt("cryoFreezeDamageIntervalTicks", "Damage Interval (ticks)", "AATs", "Cryo Freeze", c.cryoFreezeDamageIntervalTicks, 1, 1200);
        addInt("cryoFreezeSlownessAmplifier", "Slowness Amplifier", "AATs", "Cryo Freeze", c.cryoFreezeSlownessAmplifier, 0, 255);
        // Light Mend has no points-per-kill entry. It opens with its chance and cooldown.
        addDouble("lightMendChancePercent", "Activation Chance (%)", "AATs", "Light Mend", c.lightMendChancePercent, 0.0, 100.0);
        addDouble("lightMendCooldownSeconds", "Cooldown (seconds)", "AATs", "Light Mend", c.lightMendCooldownSeconds, 0.0, 300.0);
        addDouble("lightMendHealAmount", "Healing (HP)", "AATs", "Light Mend", c.lightMendHealAmount, 0.0, 1000.0);
        addDouble("lightMendAbsorptionHearts", "Absorption Hearts", "AATs", "Light Mend", c.lightMendAbsorptionHearts, 0.0, 100.0);
        addDouble("lightMendAbsorptionDurationSeconds", "Absorption Duration (seconds)", "AATs", "Light Mend", c.lightMendAbsorptionDurationSeconds, 0.05, 600.0);
        // Recipients run 1 to 64.
        addInt("lightMendMaxRecipients", "Maximum Recipients", "AATs", "Light Mend", c.lightMendMaxRecipients, 1, 64);
        addDouble("lightMendOrbLifetimeSeconds", "Orb Lifetime (seconds)", "AATs", "Light Mend", c.lightMendOrbLifetimeSeconds, 0.05, 120.0);
        // The first "Other" entry, making it the tenth category. The maximum level is limited to 1
        // through 3.
        addInt("maxPackAPunchLevel", "Maximum Pack-a-Punch Level", "Other", "Pack-a-Punch", c.maxPackAPunchLevel, 1, 3);
        // One damage multiplier per Pack-a-Punch level, each 0 to 100. The three are independent,
        // so nothing here forces them to increase with level.
        addDouble("packAPunch1DamageMultiplier", "Pack-a-Punch I Damage Multiplier", "Other", "Pack-a-Punch", c.packAPunch1DamageMultiplier, 0.0, 100.0);
        addDouble("packAPunch2DamageMultiplier", "Pack-a-Punch II Damage Multiplier", "Other", "Pack-a-Punch", c.packAPunch2DamageMultiplier, 0.0, 100.0);
        addDouble("packAPunch3DamageMultiplier", "Pack-a-Punch III Damage Multiplier", "Other", "Pack-a-Punch", c.packAPunch3DamageMultiplier, 0.0, 100.0);

        // The first "Powerups" entry, making it the eleventh category. At least one point is
        // required between guaranteed drops.
        addInt("powerupBasePointsRequired", "Points Between Guaranteed Drops (Round 1)", "Powerups", "Drops", c.powerupBasePointsRequired, 1, 1000000);
        // The round multiplier floor is 1.0.
        addDouble("powerupRoundMultiplier", "Points Requirement Round Multiplier", "Powerups", "Drops", c.powerupRoundMultiplier, 1.0, 10.0);
        addDouble("powerupRandomDropChancePercent", "Random Drop Chance (%)", "Powerups", "Drops", c.powerupRandomDropChancePercent, 0.0, 100.0);
        // A drop cap of 0 is allowed, up to 100.
        addInt("powerupMaxDropsPerRound", "Max Drops Per Round", "Powerups", "Drops", c.powerupMaxDropsPerRound, 0, 100);

        // Natural drop weights, one per powerup, each 0 to 1,000,000. The label states that 0
        // means the powerup never drops naturally.
        addInt("powerupInstaKillNaturalDropWeight", "Insta-Kill Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupInstaKillNaturalDropWeight, 0, 1000000);
        addInt("powerupNukeNaturalDropWeight", "Nuke Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupNukeNaturalDropWeight, 0, 1000000);
        addInt("powerupFireSaleNaturalDropWeight", "Fire Sale Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupFireSaleNaturalDropWeight, 0, 1000000);
        addInt("powerupBonusPointsNaturalDropWeight", "Bonus Points Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupBonusPointsNaturalDropWeight, 0, 1000000);
        addInt("powerupDoublePointsNaturalDropWeight", "Double Points Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupDoublePointsNaturalDropWeight, 0, 1000000);
        addInt("powerupMaxAmmoNaturalDropWeight", "Max Ammo Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupMaxAmmoNaturalDropWeight, 0, 1000000);
        addInt("powerupDeathMachineNaturalDropWeight", "Death Machine Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupDeathMachineNaturalDropWeight, 0, 1000000);
        addInt("powerupFreePerkNaturalDropWeight", "Free Perk Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupFreePerkNaturalDropWeight, 0, 1000000);
        addInt("powerupFullPowerNaturalDropWeight", "Full Power Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupFullPowerNaturalDropWeight, 0, 1000000);
        addInt("powerupInfiniteAmmoNaturalDropWeight", "Infinite Ammo Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupInfiniteAmmoNaturalDropWeight, 0, 1000000);
        addInt("powerupPackAPunchNaturalDropWeight", "Pack-a-Punch Drop Weight (0 = Never)", "Powerups", "Rarity", c.powerupPackAPunchNaturalDropWeight, 0, 1000000);
        // Lifetimes and durations for powerups are whole seconds, 1 to 300.
        addInt("powerupDropLifetimeSeconds", "Drop Lifetime (seconds)", "Powerups", "Timing", c.powerupDropLifetimeSeconds, 1, 300);
        addInt("instaKillDurationSeconds", "Insta-Kill Duration (seconds)", "Powerups", "Timing", c.instaKillDurationSeconds, 1, 300);
        addInt("fireSaleDurationSeconds", "Fire Sale Duration (seconds)", "Powerups", "Timing", c.fireSaleDurationSeconds, 1, 300);
        // Fire Sale box cost may be 0.
        addInt("fireSaleBoxCost", "Fire Sale Box Cost", "Powerups", "Costs", c.fireSaleBoxCost, 0, 1000000);
        addInt("nukePointsPerPlayer", "Nuke Points Per Player", "Powerups", "Rewards", c.nukePointsPerPlayer, 0, 1000000);
        addInt("deathMachineKillPoints", "Death Machine Points Per Kill", "Powerups", "Rewards", c.deathMachineKillPoints, 0, 1000000);

        // The first "Equipment" entry, making it the twelfth category. The toggle is followed by
        // per-item throw-speed values.
        addBoolean("equipmentAnimationsEnabled", "Equipment Animations Enabled", "Equipment", "Animations", c.equipmentAnimationsEnabled);
        // Each throw speed is a decimal from 0.05 to 5.0. The keys say "WindupDurationMultiplier"
        // while the labels say "Throw Speed".
        addDouble("grenadeWindupDurationMultiplier", "Grenade Throw Speed", "Equipment", "Animations", c.grenadeWindupDurationMultiplier, 0.05, 5.0);
        addDouble("gershWindupDurationMultiplier", "Gersh Device Throw Speed", "Equipment", "Animations", c.gershWindupDurationMultiplier, 0.05, 5.0);
        addDouble("monkeyBombWindupDurationMultiplier", "Monkey Bomb Throw Speed", "Equipment", "Animations", c.monkeyBombWindupDurationMultiplier, 0.05, 5.0);
        addDouble("bouncingBettyWindupDurationMultiplier", "Bouncing Betty Throw Speed", "Equipment", "Animations", c.bouncingBettyWindupDurationMultiplier, 0.05, 5.0);
        addDouble("semtexWindupDurationMultiplier", "Semtex Throw Speed", "Equipment", "Animations", c.semtexWindupDurationMultiplier, 0.05, 5.0);
        addDouble("stunWindupDurationMultiplier", "Flashbang Throw Speed", "Equipment", "Animations", c.stunWindupDurationMultiplier, 0.05, 5.0);
        addDouble("tomahawkWindupDurationMultiplier", "Tomahawk Throw Speed", "Equipment", "Animations", c.tomahawkWindupDurationMultiplier, 0.05, 5.0);
        addDouble("decoyWindupDurationMultiplier", "Decoy Throw Speed", "Equipment", "Animations", c.decoyWindupDurationMultiplier, 0.05, 5.0);

        // The round refill toggle comes first. The amount added per round and the cap follow as
        // separate 0 to 64 entries.
        addBoolean("roundGrenadeRefillEnabled", "Round Grenade Refill Enabled", "Equipment", "Grenade", c.roundGrenadeRefillEnabled);
        addInt("roundGrenadeRefillAmount", "Grenades Added Per Round", "Equipment", "Grenade", c.roundGrenadeRefillAmount, 0, 64);
        addInt("roundGrenadeRefillMaxAmount", "Round Refill Maximum", "Equipment", "Grenade", c.roundGrenadeRefillMaxAmount, 0, 64);
        // The per-game craft limit may be 0, up to 99.
        addInt("selfReviveKitCraftLimit", "Self Revive Kits Per Game", "Equipment", "Self Revive", c.selfReviveKitCraftLimit, 0, 99);
        addBoolean("selfReviveDropsEnabled", "Self Revive Drops From Zombies", "Equipment", "Self Revive", c.selfReviveDropsEnabled);
        addDouble("selfReviveDropChancePercent", "Self Revive Drop Chance (%)", "Equipment", "Self Revive", c.selfReviveDropChancePercent, 0.0, 100.0);
        // The use time is bounded 0.25 to 30 seconds.
        addDouble("selfReviveKitUseSeconds", "Self Revive Kit Use Time (seconds)", "Equipment", "Self Revive", c.selfReviveKitUseSeconds, 0.25, 30.0);
        // Every item's carry limit shares the label "Max Carry During Games" and the bounds 0 to
        // 64. The group is the only thing that tells them apart in a display.
        addInt("selfReviveKitMaxCarry", "Max Carry During Games", "Equipment", "Self Revive", c.selfReviveKitMaxCarry, 0, 64);
        addInt("bouncingBettyMaxCarry", "Max Carry During Games", "Equipment", "Bouncing Betty", c.bouncingBettyMaxCarry, 0, 64);
        addInt("grenadeMaxCarry", "Max Carry During Games", "Equipment", "Grenade", c.grenadeMaxCarry, 0, 64);
        addInt("widowsWineGrenadeMaxCarry", "Max Carry During Games", "Equipment", "Widow's Wine Grenade", c.widowsWineGrenadeMaxCarry, 0, 64);
        addInt("monkeyBombMaxCarry", "Max Carry During Games", "Equipment", "Monkey Bomb", c.monkeyBombMaxCarry, 0, 64);
        addInt("claymoreMaxCarry", "Max Carry During Games", "Equipment", "Claymore", c.claymoreMaxCarry, 0, 64);
        addInt("gershDeviceMaxCarry", "Max Carry During Games", "Equipment", "Gersh Device", c.gershDeviceMaxCarry, 0, 64);
        addInt("stimMaxCarry", "Max Carry During Games", "Equipment", "Stim", c.stimMaxCarry, 0, 64);
        addInt("semtexMaxCarry", "Max Carry During Games", "Equipment", "Semtex", c.semtexMaxCarry, 0, 64);
        addInt("flashbangMaxCarry", "Max Carry During Games", "Equipment", "Flashbang", c.flashbangMaxCarry, 0, 64);
        addInt("tomahawkMaxCarry", "Max Carry During Games", "Equipment", "Tomahawk", c.tomahawkMaxCarry, 0, 64);
        addInt("decoyMaxCarry", "Max Carry During Games", "Equipment", "Decoy", c.decoyMaxCarry, 0, 64);
        // Heal amount in health points, 0 to 1000.
        addDouble("stimHealAmount", "Heal Amount (health points)", "Equipment", "Stim", c.stimHealAmount, 0.0, 1000.0);
        // Semtex damage, radius and fuse are separate entries.
        addDouble("semtexDamage", "Damage", "Equipment", "Semtex", c.semtexDamage, 0.0, 1_000_000.0);
        addDouble("semtexRadius", "Explosion Radius", "Equipment", "Semtex", c.semtexRadius, 0.1, 128.0);
        addDouble("semtexFuseSeconds", "Fuse Time (seconds)", "Equipment", "Semtex", c.semtexFuseSeconds, 0.05, 60.0);
        // The Flashbang group is built from keys starting with "stun".
        addDouble("stunRadius", "Effect Radius", "Equipment", "Flashbang", c.stunRadius, 0.1, 128.0);
        addDouble("stunFuseSeconds", "Fuse Time (seconds)", "Equipment", "Flashbang", c.stunFuseSeconds, 0.05, 60.0);
        addDouble("stunDurationSeconds", "Stun Duration (seconds)", "Equipment", "Flashbang", c.stunDurationSeconds, 0.05, 300.0);
        addDouble("decoyAttractRadius", "Radius of Effect", "Equipment", "Decoy", c.decoyAttractRadius, 0.1, 256.0);
        addDouble("decoyLifetimeSeconds", "Duration (seconds)", "Equipment", "Decoy", c.decoyLifetimeSeconds, 0.05, 300.0);
        // Tomahawk damage allows up to 100,000,000, the highest upper bound in the file.
        addDouble("tomahawkDamage", "Damage", "Equipment", "Tomahawk", c.tomahawkDamage, 0.0, 100_000_000.0);
        addDouble("tomahawkThrowSpeed", "Tomahawk Flight Speed", "Equipment", "Tomahawk", c.tomahawkThrowSpeed, 0.05, 10.0);
        // Gravity is bounded 0 to 1.
        addDouble("tomahawkGravity", "Gravity", "Equipment", "Tomahawk", c.tomahawkGravity, 0.0, 1.0);
        addDouble("tomahawkWallStickSeconds", "Wall Stick Time (seconds)", "Equipment", "Tomahawk", c.tomahawkWallStickSeconds, 0.0, 60.0);
        // Damage entries for the remaining throwables, with bounds of 10000 or 100000.
        addDouble("grenadeDamage", "Damage", "Equipment", "Grenade", c.grenadeDamage, 0.0, 10000.0);
        addDouble("monkeyBombDamage", "Damage", "Equipment", "Monkey Bomb", c.monkeyBombDamage, 0.0, 10000.0);
        addDouble("gershDamage", "Damage", "Equipment", "Gersh Device", c.gershDamage, 0.0, 100000.0);
        addDouble("bouncingBettyDamage", "Damage", "Equipment", "Bouncing Betty", c.bouncingBettyDamage, 0.0, 10000.0);
        addDouble("claymoreDamage", "Damage", "Equipment", "Claymore", c.claymoreDamage, 0.0, 10000.0);

        // The first "Weapons" entry, making it the thirteenth category. The claim time runs 1 to
        // 300 seconds.
        addInt("mysteryBoxRewardTimeoutSeconds", "Mystery Box Claim Time (seconds)", "Weapons", "Mystery Box", c.mysteryBoxRewardTimeoutSeconds, 1, 300);
        addBoolean("mysteryBoxCanAppearInSpawnRoom", "Mystery Box can appear in spawn room", "Weapons", "Mystery Box", c.mysteryBoxCanAppearInSpawnRoom);
        // The seven keys from here through the extended-mag chance start with "mysteryBoxTacz".
        // That prefix is all isTaczOnlyOption checks, so snapshot and apply skip exactly these
        // keys when TaCZ is absent. A new key with this prefix is skipped the same way.
        addBoolean("mysteryBoxTaczAttachmentsEnabled", "Random TaCZ Attachments Enabled", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczAttachmentsEnabled);
        // Each attachment chance is its own 0 to 100 percentage. The chances are not required to
        // sum to anything.
        addDouble("mysteryBoxTaczScopeChancePercent", "Scope / Sight Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczScopeChancePercent, 0.0, 100.0);
        addDouble("mysteryBoxTaczMuzzleChancePercent", "Muzzle Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczMuzzleChancePercent, 0.0, 100.0);
        addDouble("mysteryBoxTaczStockChancePercent", "Stock Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczStockChancePercent, 0.0, 100.0);
        addDouble("mysteryBoxTaczGripChancePercent", "Grip Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczGripChancePercent, 0.0, 100.0);
        addDouble("mysteryBoxTaczLaserChancePercent", "Laser Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczLaserChancePercent, 0.0, 100.0);
        addDouble("mysteryBoxTaczExtendedMagChancePercent", "Extended Mag Chance (%)", "Weapons", "Mystery Box - TaCZ Attachments", c.mysteryBoxTaczExtendedMagChancePercent, 0.0, 100.0);
        // One ammo crate cost per Pack-a-Punch tier plus one for wonder weapons, each 0 to
        // 1,000,000.
        addInt("ammoCrateUnpackedCost", "Ammo Crate Unpacked Cost", "Weapons", "Ammo", c.ammoCrateUnpackedCost, 0, 1000000);
        addInt("ammoCratePackAPunch1Cost", "Ammo Crate PaP I Cost", "Weapons", "Ammo", c.ammoCratePackAPunch1Cost, 0, 1000000);
        addInt("ammoCratePackAPunch2Cost", "Ammo Crate PaP II Cost", "Weapons", "Ammo", c.ammoCratePackAPunch2Cost, 0, 1000000);
        addInt("ammoCratePackAPunch3Cost", "Ammo Crate PaP III Cost", "Weapons", "Ammo", c.ammoCratePackAPunch3Cost, 0, 1000000);
        addInt("ammoCrateWonderWeaponCost", "Wonder Weapon Ammo Cost", "Weapons", "Ammo", c.ammoCrateWonderWeaponCost, 0, 1000000);
        // Wallbuy discounts per tier use the same 0 to 1,000,000 bounds.
        addInt("wallBuyPackAPunch1AmmoDiscount", "Wallbuy PaP I Ammo Discount", "Weapons", "Ammo", c.wallBuyPackAPunch1AmmoDiscount, 0, 1000000);
        addInt("wallBuyPackAPunch2AmmoDiscount", "Wallbuy PaP II Ammo Discount", "Weapons", "Ammo", c.wallBuyPackAPunch2AmmoDiscount, 0, 1000000);
        addInt("wallBuyPackAPunch3AmmoDiscount", "Wallbuy PaP III Ammo Discount", "Weapons", "Ammo", c.wallBuyPackAPunch3AmmoDiscount, 0, 1000000);
        // A single toggle in the "Inventory" group of "Weapons".
        addBoolean("weaponInventoryRulesEnabled", "Weapon Inventory Rules Enabled", "Weapons", "Inventory", c.weaponInventoryRulesEnabled);

        // The first "Augments" entry, making it the fourteenth category. Perk augment entries
        // follow, each toggle placed before its numeric settings.
        addBoolean("augmentsEnabled", "Augments Enabled", "Augments", "General", c.augmentsEnabled);
        // Major augments for each perk sit in group "<Perk> - Major", minor ones in "<Perk> -
        // Minor".
        addBoolean("augmentJuggernogMajorExtraHeartsEnabled", "Iron Heart Enabled", "Augments", "Juggernog - Major", c.augmentJuggernogMajorExtraHeartsEnabled);
        addDouble("augmentJuggernogMajorExtraHeartsAmount", "Iron Heart Amount", "Augments", "Juggernog - Major", c.augmentJuggernogMajorExtraHeartsAmount, 0.0, 100.0);
        addBoolean("augmentJuggernogMajorHeavyRegenEnabled", "Überleben Enabled", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenEnabled);
        // The damage threshold, time window, duration, level and cooldown form one augment's
        // settings and are clamped independently.
        addDouble("augmentJuggernogMajorHeavyRegenDamageHearts", "Heavy Damage Window Threshold (hearts)", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenDamageHearts, 0.0, 100.0);
        addDouble("augmentJuggernogMajorHeavyRegenWindowSeconds", "Heavy Damage Time Window (seconds)", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenWindowSeconds, 0.05, 30.0);
        addDouble("augmentJuggernogMajorHeavyRegenDurationSeconds", "Regeneration Duration (seconds)", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenDurationSeconds, 0.05, 300.0);
        addInt("augmentJuggernogMajorHeavyRegenLevel", "Regeneration Level", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenLevel, 1, 10);
        // The cooldown may be 0, up to 3600 seconds.
        addDouble("augmentJuggernogMajorHeavyRegenCooldownSeconds", "Regeneration Cooldown (seconds)", "Augments", "Juggernog - Major", c.augmentJuggernogMajorHeavyRegenCooldownSeconds, 0.0, 3600.0);
        addBoolean("augmentJuggernogMajorLastStandEnabled", "Determination Enabled", "Augments", "Juggernog - Major", c.augmentJuggernogMajorLastStandEnabled);
        // Survival health in hearts, 0.25 to 20.
        addDouble("augmentJuggernogMajorLastStandHealthHearts", "Determination Survival Health (hearts)", "Augments", "Juggernog - Major", c.augmentJuggernogMajorLastStandHealthHearts, 0.25, 20.0);
        addBoolean("augmentJuggernogMinorLowHealthDamageEnabled", "Hellbent Enabled", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthDamageEnabled);
        // The threshold floor is 1 percent, not 0.
        addDouble("augmentJuggernogMinorLowHealthDamageThresholdPercent", "Low-Health Damage Threshold (%)", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthDamageThresholdPercent, 1.0, 100.0);
        addDouble("augmentJuggernogMinorLowHealthDamageMultiplier", "Low-Health Damage Multiplier", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthDamageMultiplier, 0.0, 100.0);
        addBoolean("augmentJuggernogMinorDamageReductionEnabled", "Agility Enabled", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorDamageReductionEnabled);
        addDouble("augmentJuggernogMinorDamageReductionChancePercent", "Reduced-Damage Proc Chance (%)", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorDamageReductionChancePercent, 0.0, 100.0);
        // Bounded 0 to 1 as an incoming-damage multiplier, so it can only reduce or zero the
        // damage.
        addDouble("augmentJuggernogMinorDamageReductionMultiplier", "Reduced-Damage Incoming Multiplier", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorDamageReductionMultiplier, 0.0, 1.0);
        addBoolean("augmentJuggernogMinorLowHealthResistanceEnabled", "Endure Enabled", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthResistanceEnabled);
        addDouble("augmentJuggernogMinorLowHealthResistanceThresholdPercent", "Low-Health Resistance Threshold (%)", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthResistanceThresholdPercent, 1.0, 100.0);
        addInt("augmentJuggernogMinorLowHealthResistanceLevel", "Low-Health Resistance Level", "Augments", "Juggernog - Minor", c.augmentJuggernogMinorLowHealthResistanceLevel, 1, 10);
        addBoolean("augmentSpeedColaMajorReloadMoveEnabled", "Speedy Cola Enabled", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorReloadMoveEnabled);
        // Speed Cola augment multipliers start at 1.0.
        addDouble("augmentSpeedColaMajorReloadMoveMultiplier", "Reload Movement Multiplier", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorReloadMoveMultiplier, 1.0, 5.0);
        addDouble("augmentSpeedColaMajorReloadMoveDurationSeconds", "Reload Movement Duration (seconds)", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorReloadMoveDurationSeconds, 0.05, 60.0);
        addBoolean("augmentSpeedColaMajorFieldRechargeEnabled", "Speedy Research Enabled", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorFieldRechargeEnabled);
        addDouble("augmentSpeedColaMajorFieldRechargeMultiplier", "Field Upgrade Recharge Multiplier", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorFieldRechargeMultiplier, 1.0, 10.0);
        addBoolean("augmentSpeedColaMajorReloadSpeedEnabled", "Sleight of Hand Enabled", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorReloadSpeedEnabled);
        addDouble("augmentSpeedColaMajorReloadSpeedMultiplier", "Further Reload Speed Multiplier", "Augments", "Speed Cola - Major", c.augmentSpeedColaMajorReloadSpeedMultiplier, 1.0, 5.0);
        addBoolean("augmentSpeedColaMinorMysteryBoxSpeedEnabled", "Jackpot Enabled", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorMysteryBoxSpeedEnabled);
        addDouble("augmentSpeedColaMinorMysteryBoxSpeedMultiplier", "Mystery Box Roll Speed Multiplier", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorMysteryBoxSpeedMultiplier, 1.0, 5.0);
        addBoolean("augmentSpeedColaMinorWeaponSwapEnabled", "The Hitman Enabled", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorWeaponSwapEnabled);
        addDouble("augmentSpeedColaMinorWeaponSwapMultiplier", "Weapon Swap Speed Multiplier", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorWeaponSwapMultiplier, 1.0, 5.0);
        addBoolean("augmentSpeedColaMinorReloadRefundEnabled", "The Seer Enabled", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorReloadRefundEnabled);
        addDouble("augmentSpeedColaMinorReloadRefundChancePercent", "Reload Refund Chance (%)", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorReloadRefundChancePercent, 0.0, 100.0);
        // Both the refund chance and the refund magazine share are 0 to 100 percentages.
        addDouble("augmentSpeedColaMinorReloadRefundMagazinePercent", "Reload Refund Magazine (%)", "Augments", "Speed Cola - Minor", c.augmentSpeedColaMinorReloadRefundMagazinePercent, 0.0, 100.0);
        addBoolean("augmentVultureAidMajorEquipmentDropsEnabled", "Parting Gift Enabled", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentDropsEnabled);
        // One equipment drop chance, then a weight per item. Each weight is 0 to 100000, and 0 is
        // allowed.
        addDouble("augmentVultureAidMajorEquipmentDropChancePercent", "Equipment Drop Chance (%)", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentDropChancePercent, 0.0, 100.0);
        addInt("augmentVultureAidMajorEquipmentGrenadeWeight", "Grenade Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentGrenadeWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentBettyWeight", "Bouncing Betty Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentBettyWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentClaymoreWeight", "Claymore Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentClaymoreWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentMonkeyWeight", "Monkey Bomb Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentMonkeyWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentGershWeight", "Gersh Device Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentGershWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentStimWeight", "Stim Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentStimWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentSemtexWeight", "Semtex Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentSemtexWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentStunWeight", "Flashbang Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentStunWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentTomahawkWeight", "Tomahawk Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentTomahawkWeight, 0, 100000);
        addInt("augmentVultureAidMajorEquipmentDecoyWeight", "Decoy Drop Weight", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorEquipmentDecoyWeight, 0, 100000);
        addBoolean("augmentVultureAidMajorCloudFieldRechargeEnabled", "Smell of Death Enabled", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorCloudFieldRechargeEnabled);
        // Cloud recharge and wonder ammo multipliers have a floor of 1.0.
        addDouble("augmentVultureAidMajorCloudFieldRechargeMultiplier", "Cloud Field Recharge Multiplier", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorCloudFieldRechargeMultiplier, 1.0, 10.0);
        addBoolean("augmentVultureAidMajorWonderAmmoEnabled", "Leftovers Enabled", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorWonderAmmoEnabled);
        addDouble("augmentVultureAidMajorWonderAmmoMultiplier", "Wonder Weapon Ammo Multiplier", "Augments", "Vulture Aid - Major", c.augmentVultureAidMajorWonderAmmoMultiplier, 1.0, 10.0);
        addBoolean("augmentVultureAidMinorPickupReachEnabled", "Rostrum Enabled", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorPickupReachEnabled);
        addDouble("augmentVultureAidMinorPickupReachMultiplier", "Pickup Reach Multiplier", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorPickupReachMultiplier, 1.0, 10.0);
        addBoolean("augmentVultureAidMinorCriticalSalvageEnabled", "Prey's Luck Enabled", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorCriticalSalvageEnabled);
        // The chance multiplier may reach 20.
        addDouble("augmentVultureAidMinorCriticalSalvageMultiplier", "Prey's Luck Chance Multiplier", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorCriticalSalvageMultiplier, 1.0, 20.0);
        addBoolean("augmentVultureAidMinorLargePointsEnabled", "Bonus Cache Enabled", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorLargePointsEnabled);
        addDouble("augmentVultureAidMinorLargePointsChancePercent", "Large Point Drop Chance (%)", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorLargePointsChancePercent, 0.0, 100.0);
        // The large point drop value is an integer, 0 to 1,000,000.
        addInt("augmentVultureAidMinorLargePointsAmount", "Large Point Drop Value", "Augments", "Vulture Aid - Minor", c.augmentVultureAidMinorLargePointsAmount, 0, 1000000);
        addBoolean("augmentElectricCherryMajorArcEnabled", "Chaos Reach Enabled", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcEnabled);
        // Beam duration, range, pulse damage, tick interval and width for one augment.
        addDouble("augmentElectricCherryMajorArcDurationSeconds", "Chaos Reach Beam Duration (seconds)", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcDurationSeconds, 0.05, 60.0);
        addDouble("augmentElectricCherryMajorArcRange", "Chaos Reach Beam Target Range", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcRange, 0.5, 64.0);
        addDouble("augmentElectricCherryMajorArcDamage", "Chaos Reach Beam Pulse Damage", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcDamage, 0.0, 1000.0);
        addInt("augmentElectricCherryMajorArcDamageIntervalTicks", "Chaos Reach Beam Damage Interval (ticks)", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcDamageIntervalTicks, 1, 200);
        addDouble("augmentElectricCherryMajorArcWidth", "Chaos Reach Beam Damage Width", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorArcWidth, 0.05, 8.0);
        addBoolean("augmentElectricCherryMajorClipKillsEnabled", "Chidori Enabled", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorClipKillsEnabled);
        // The bonus per kill (0 to 10) and the cap in kills (0 to 1000) are separate entries.
        addDouble("augmentElectricCherryMajorClipKillDamageBonusPerKill", "Reload Damage Bonus Per Kill", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorClipKillDamageBonusPerKill, 0.0, 10.0);
        addInt("augmentElectricCherryMajorClipKillDamageCapKills", "Magazine Kill Damage Cap", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorClipKillDamageCapKills, 0, 1000);
        addBoolean("augmentElectricCherryMajorConductiveEnabled", "Conductive Enabled", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveEnabled);
        addDouble("augmentElectricCherryMajorConductiveDurationSeconds", "Conductive Duration (seconds)", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveDurationSeconds, 0.05, 60.0);
        // Activation and chain radii are separate, each 0.5 to 64.
        addDouble("augmentElectricCherryMajorConductiveActivationRadius", "Conductive Activation Radius", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveActivationRadius, 0.5, 64.0);
        addDouble("augmentElectricCherryMajorConductiveChainRadius", "Conductive Chain Radius", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveChainRadius, 0.5, 64.0);
        addDouble("augmentElectricCherryMajorConductiveChainDamage", "Conductive Chain Damage", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveChainDamage, 0.0, 1000.0);
        addInt("augmentElectricCherryMajorConductiveMaxTargets", "Conductive Max Chain Targets", "Augments", "Electric Cherry - Major", c.augmentElectricCherryMajorConductiveMaxTargets, 1, 64);
        addBoolean("augmentElectricCherryMinorStunDurationEnabled", "Zap! Enabled", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStunDurationEnabled);
        // The stun duration multiplier floor is 1.0.
        addDouble("augmentElectricCherryMinorStunDurationMultiplier", "Stun Duration Multiplier", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStunDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentElectricCherryMinorRetaliatoryStunEnabled", "Discharge Enabled", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorRetaliatoryStunEnabled);
        addDouble("augmentElectricCherryMinorRetaliatoryStunChancePercent", "Retaliatory Stun Chance (%)", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorRetaliatoryStunChancePercent, 0.0, 100.0);
        addDouble("augmentElectricCherryMinorRetaliatoryStunDurationSeconds", "Retaliatory Stun Duration (seconds)", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorRetaliatoryStunDurationSeconds, 0.05, 60.0);
        addBoolean("augmentElectricCherryMinorStaticFieldEnabled", "Gathering Storm Enabled", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStaticFieldEnabled);
        addDouble("augmentElectricCherryMinorStaticFieldDurationSeconds", "Electrical Field Duration (seconds)", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStaticFieldDurationSeconds, 0.05, 60.0);
        // The pool radius is 0.25 to 32, and the pulse interval is an integer count of ticks.
        addDouble("augmentElectricCherryMinorStaticFieldRadius", "Electric Pool Radius", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStaticFieldRadius, 0.25, 32.0);
        addDouble("augmentElectricCherryMinorStaticFieldDamage", "Electrical Field Pulse Damage", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStaticFieldDamage, 0.0, 1000.0);
        addInt("augmentElectricCherryMinorStaticFieldDamageIntervalTicks", "Electrical Field Damage Interval (ticks)", "Augments", "Electric Cherry - Minor", c.augmentElectricCherryMinorStaticFieldDamageIntervalTicks, 1, 200);
        // The key and label say "Fatality" while the config field says "Execute". Callers of
        // snapshot and apply see only the "augmentDoubleTapMajorFatality..." keys, so the field
        // can be renamed freely, but the keys must stay as callers expect.
        addBoolean("augmentDoubleTapMajorFatalityEnabled", "Fatality Enabled", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorExecuteEnabled);
        // The threshold floor is 0.1 percent.
        addDouble("augmentDoubleTapMajorFatalityHealthPercent", "Fatality Health Threshold (%)", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorExecuteHealthPercent, 0.1, 100.0);
        addDouble("augmentDoubleTapMajorFatalityChancePercent", "Fatality Chance (%)", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorExecuteChancePercent, 0.0, 100.0);
        addDouble("augmentDoubleTapMajorFatalityCheckCooldownSeconds", "Fatality Check Cooldown (seconds)", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorExecuteCheckCooldownSeconds, 0.0, 60.0);
        addBoolean("augmentDoubleTapMajorConsecutiveHitsEnabled", "Target Lock Enabled", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorConsecutiveHitsEnabled);
        // The bonus per hit is 0 to 10, and the maximum bonus 0 to 100. Both are clamped
        // independently.
        addDouble("augmentDoubleTapMajorConsecutiveHitBonus", "Damage Bonus Per Consecutive Hit", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorConsecutiveHitBonus, 0.0, 10.0);
        addDouble("augmentDoubleTapMajorConsecutiveHitMaxBonus", "Maximum Consecutive Hit Bonus", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorConsecutiveHitMaxBonus, 0.0, 100.0);
        addDouble("augmentDoubleTapMajorConsecutiveHitResetSeconds", "Consecutive Hit Reset Time (seconds)", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorConsecutiveHitResetSeconds, 0.05, 60.0);
        addBoolean("augmentDoubleTapMajorFourthBulletEnabled", "Fourth Time's the Charm Enabled", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorFourthBulletEnabled);
        // Every Nth bullet, with N from 1 to 1000.
        addInt("augmentDoubleTapMajorFourthBulletInterval", "Bonus Bullet Interval", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorFourthBulletInterval, 1, 1000);
        addDouble("augmentDoubleTapMajorFourthBulletDamageMultiplier", "Bonus Bullet Damage Multiplier", "Augments", "Double Tap - Major", c.augmentDoubleTapMajorFourthBulletDamageMultiplier, 1.0, 100.0);
        addBoolean("augmentDoubleTapMinorAmmoConserveEnabled", "Resourceful Enabled", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorAmmoConserveEnabled);
        addDouble("augmentDoubleTapMinorAmmoConserveChancePercent", "Resourceful Chance (%)", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorAmmoConserveChancePercent, 0.0, 100.0);
        // Refund rounds are 1 to 1000.
        addInt("augmentDoubleTapMinorAmmoConserveRefundRounds", "Resourceful Refund Rounds", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorAmmoConserveRefundRounds, 1, 1000);
        addBoolean("augmentDoubleTapMinorDoubleKillRefillEnabled", "Onslaught Enabled", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorDoubleKillRefillEnabled);
        addDouble("augmentDoubleTapMinorDoubleKillRefillWindowSeconds", "Double-Kill Time Window (seconds)", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorDoubleKillRefillWindowSeconds, 0.05, 60.0);
        addInt("augmentDoubleTapMinorDoubleKillRefillRounds", "Onslaught Rounds", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorDoubleKillRefillRounds, 1, 1000);
        addBoolean("augmentDoubleTapMinorFireRateEnabled", "Trigger Happy Enabled", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorFireRateEnabled);
        // The fire rate multiplier is 1 to 5.
        addDouble("augmentDoubleTapMinorFireRateMultiplier", "Additional Fire Rate Multiplier", "Augments", "Double Tap - Minor", c.augmentDoubleTapMinorFireRateMultiplier, 1.0, 5.0);
        addBoolean("augmentPhdMajorSlideExplosionEnabled", "PHD Slider Enabled", "Augments", "PHD Flopper - Major", c.augmentPhdMajorSlideExplosionEnabled);
        // The cooldown and contact immunity for the slide augment both allow 0.
        addDouble("augmentPhdMajorSlideExplosionCooldownSeconds", "Slide Explosion Cooldown (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorSlideExplosionCooldownSeconds, 0.0, 60.0);
        addDouble("augmentPhdMajorSlideDamageImmunitySeconds", "PHD Slider Contact Immunity (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorSlideDamageImmunitySeconds, 0.0, 10.0);
        addBoolean("augmentPhdMajorDiveBombEnabled", "Gravity MD Enabled", "Augments", "PHD Flopper - Major", c.augmentPhdMajorDiveBombEnabled);
        addDouble("augmentPhdMajorDiveBombCooldownSeconds", "Gravity MD Cooldown (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorDiveBombCooldownSeconds, 0.0, 60.0);
        // Damage growth per round, 0 to 10.
        addDouble("augmentPhdMajorDiveBombDamageGrowthPerRound", "Gravity MD Damage Growth Per Round", "Augments", "PHD Flopper - Major", c.augmentPhdMajorDiveBombDamageGrowthPerRound, 0.0, 10.0);
        addBoolean("augmentPhdMajorBullRushEnabled", "Dr. Ram Enabled", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushEnabled);
        // The Dr. Ram settings cover damage, push, slowness, immunity, per-zombie cooldown and
        // global cooldown, each with a 0 floor.
        addDouble("augmentPhdMajorBullRushDamage", "Dr. Ram Damage", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushDamage, 0.0, 1000.0);
        addDouble("augmentPhdMajorBullRushPushStrength", "Dr. Ram Push Strength", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushPushStrength, 0.0, 10.0);
        addDouble("augmentPhdMajorBullRushSlownessSeconds", "Dr. Ram Slowness Duration (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushSlownessSeconds, 0.0, 60.0);
        addDouble("augmentPhdMajorBullRushDamageImmunitySeconds", "Dr. Ram Damage Immunity (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushDamageImmunitySeconds, 0.0, 60.0);
        addDouble("augmentPhdMajorBullRushPerZombieCooldownSeconds", "Dr. Ram Per-Zombie Cooldown (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushPerZombieCooldownSeconds, 0.0, 60.0);
        addDouble("augmentPhdMajorBullRushCooldownSeconds", "Dr. Ram Global Cooldown (seconds)", "Augments", "PHD Flopper - Major", c.augmentPhdMajorBullRushCooldownSeconds, 0.0, 60.0);
        addBoolean("augmentPhdMinorExplosionPowerEnabled", "Explosive Temper Enabled", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorExplosionPowerEnabled);
        // The explosion damage multiplier floor is 1.0, and it may reach 20.
        addDouble("augmentPhdMinorExplosionDamageMultiplier", "Explosion Damage Multiplier", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorExplosionDamageMultiplier, 1.0, 20.0);
        addBoolean("augmentPhdMinorSlideBoostEnabled", "Tribologist Enabled", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorSlideBoostEnabled);
        addDouble("augmentPhdMinorSlideSpeedMultiplier", "Slide Speed Multiplier", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorSlideSpeedMultiplier, 1.0, 5.0);
        addDouble("augmentPhdMinorSlideDurationMultiplier", "Slide Duration Multiplier", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorSlideDurationMultiplier, 1.0, 5.0);
        addBoolean("augmentPhdMinorExplosionRadiusEnabled", "Volatile Enabled", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorExplosionRadiusEnabled);
        addDouble("augmentPhdMinorExplosionRadiusMultiplier", "Explosion Radius Multiplier", "Augments", "PHD Flopper - Minor", c.augmentPhdMinorExplosionRadiusMultiplier, 1.0, 10.0);
        addBoolean("augmentQuickReviveMajorPerkPreserveEnabled", "S\u014dten Kisshun Enabled", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorPerkPreserveEnabled);
        // Many Quick Revive and later augment integers use 0 to 1,000,000 bounds.
        addInt("augmentQuickReviveMajorPerkPreserveMaxPerks", "Perk Preserve Max Perks", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorPerkPreserveMaxPerks, 0, 1000000);
        addBoolean("augmentQuickReviveMajorDownedSupportEnabled", "Ballad of Fallen Angels Enabled", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorDownedSupportEnabled);
        // Radius bounds of 0 to 10000 are common from here on for augment decimals.
        addDouble("augmentQuickReviveMajorDownedSupportRadius", "Downed Support Radius", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorDownedSupportRadius, 0.0, 10000.0);
        addInt("augmentQuickReviveMajorDownedSupportSpeedLevel", "Downed Support Speed Level", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorDownedSupportSpeedLevel, 0, 1000000);
        addInt("augmentQuickReviveMajorDownedSupportResistanceLevel", "Downed Support Resistance Level", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorDownedSupportResistanceLevel, 0, 1000000);
        addBoolean("augmentQuickReviveMajorReviveSlowEnabled", "Duskfield Enabled", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorReviveSlowEnabled);
        addDouble("augmentQuickReviveMajorReviveSlowRadius", "Revive Slow Radius", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorReviveSlowRadius, 0.0, 10000.0);
        addInt("augmentQuickReviveMajorReviveSlowLevel", "Revive Slow Level", "Augments", "Quick Revive - Major", c.augmentQuickReviveMajorReviveSlowLevel, 0, 1000000);
        addBoolean("augmentQuickReviveMinorPostReviveSpeedEnabled", "Adrenaline Enabled", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorPostReviveSpeedEnabled);
        addDouble("augmentQuickReviveMinorPostReviveSpeedDurationSeconds", "Post Revive Speed Duration Seconds", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorPostReviveSpeedDurationSeconds, 0.0, 10000.0);
        addInt("augmentQuickReviveMinorPostReviveSpeedLevel", "Post Revive Speed Level", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorPostReviveSpeedLevel, 0, 1000000);
        addBoolean("augmentQuickReviveMinorExtraSelfReviveEnabled", "1-Up Enabled", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorExtraSelfReviveEnabled);
        addInt("augmentQuickReviveMinorExtraSelfReviveCrafts", "1-Up Crafts", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorExtraSelfReviveCrafts, 0, 1000000);
        // A toggle with no numeric settings.
        addBoolean("augmentQuickReviveMinorHealReviverEnabled", "Max Potion Enabled", "Augments", "Quick Revive - Minor", c.augmentQuickReviveMinorHealReviverEnabled);
        addBoolean("augmentElementalPopMajorRetaliationEnabled", "Counter Offensive Enabled", "Augments", "Elemental Pop - Major", c.augmentElementalPopMajorRetaliationEnabled);
        // The chance percentage is bounded 0 to 10000, wider than 100. apply clamps only to that
        // span.
        addDouble("augmentElementalPopMajorRetaliationChancePercent", "Retaliation Chance Percent", "Augments", "Elemental Pop - Major", c.augmentElementalPopMajorRetaliationChancePercent, 0.0, 10000.0);
        addBoolean("augmentElementalPopMajorMatchWeaponAatEnabled", "Focused Element Enabled", "Augments", "Elemental Pop - Major", c.augmentElementalPopMajorMatchWeaponAatEnabled);
        addBoolean("augmentElementalPopMajorDoubleAatEnabled", "Prismatic Enabled", "Augments", "Elemental Pop - Major", c.augmentElementalPopMajorDoubleAatEnabled);
        addDouble("augmentElementalPopMajorDoubleAatSecondChancePercent", "Double AAT Second Chance Percent", "Augments", "Elemental Pop - Major", c.augmentElementalPopMajorDoubleAatSecondChancePercent, 0.0, 10000.0);
        addBoolean("augmentElementalPopMinorCooldownsEnabled", "Overclock Enabled", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorCooldownsEnabled);
        // The cooldown multiplier floor is 0.0.
        addDouble("augmentElementalPopMinorCooldownMultiplier", "Cooldown Multiplier", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorCooldownMultiplier, 0.0, 10000.0);
        addBoolean("augmentElementalPopMinorEquipmentKillsEnabled", "Elemental Equipment Enabled", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorEquipmentKillsEnabled);
        addDouble("augmentElementalPopMinorEquipmentProcChancePercent", "Equipment Proc Chance Percent", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorEquipmentProcChancePercent, 0.0, 10000.0);
        addBoolean("augmentElementalPopMinorSlideCooldownEnabled", "Momentum Enabled", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorSlideCooldownEnabled);
        addDouble("augmentElementalPopMinorSlideCooldownReductionSeconds", "Slide Cooldown Reduction Seconds", "Augments", "Elemental Pop - Minor", c.augmentElementalPopMinorSlideCooldownReductionSeconds, 0.0, 10000.0);
        addBoolean("augmentWidowsWineMajorSpiderEnabled", "Broodmother Enabled", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSpiderEnabled);
        // The spider chance, duration, damage and speed each use 0 to 10000.
        addDouble("augmentWidowsWineMajorSpiderChancePercent", "Spider Chance Percent", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSpiderChancePercent, 0.0, 10000.0);
        addDouble("augmentWidowsWineMajorSpiderDurationSeconds", "Spider Duration Seconds", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSpiderDurationSeconds, 0.0, 10000.0);
        addDouble("augmentWidowsWineMajorSpiderDamage", "Spider Damage", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSpiderDamage, 0.0, 10000.0);
        addDouble("augmentWidowsWineMajorSpiderSpeed", "Spider Speed", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSpiderSpeed, 0.0, 10000.0);
        addBoolean("augmentWidowsWineMajorSlowFieldEnabled", "Winter's Wail Enabled", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSlowFieldEnabled);
        // Winter's Wail uses tighter bounds than its neighbours: duration 0.1 to 60, cooldown 1 to
        // 600, radius 0.5 to 32 and level 1 to 10.
        addDouble("augmentWidowsWineMajorSlowFieldDurationSeconds", "Winter's Wail Aura Duration Seconds", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSlowFieldDurationSeconds, 0.1, 60.0);
        addDouble("augmentWidowsWineMajorSlowFieldChargeCooldownSeconds", "Winter's Wail Charge Cooldown Seconds", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSlowFieldChargeCooldownSeconds, 1.0, 600.0);
        addDouble("augmentWidowsWineMajorSlowFieldRadius", "Winter's Wail Aura Radius", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSlowFieldRadius, 0.5, 32.0);
        addInt("augmentWidowsWineMajorSlowFieldLevel", "Winter's Wail Slow Level", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorSlowFieldLevel, 1, 10);
        addBoolean("augmentWidowsWineMajorEquipmentSlowEnabled", "Entangled Enabled", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorEquipmentSlowEnabled);
        addDouble("augmentWidowsWineMajorEquipmentSlowDurationSeconds", "Equipment Slow Duration Seconds", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorEquipmentSlowDurationSeconds, 0.0, 10000.0);
        addInt("augmentWidowsWineMajorEquipmentSlowLevel", "Equipment Slow Level", "Augments", "Widow's Wine - Major", c.augmentWidowsWineMajorEquipmentSlowLevel, 0, 1000000);
        addBoolean("augmentWidowsWineMinorStunDurationEnabled", "Stickier Webs Enabled", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorStunDurationEnabled);
        addDouble("augmentWidowsWineMinorStunDurationMultiplier", "Stun Duration Multiplier", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorStunDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentWidowsWineMinorDropChanceEnabled", "Infestation Enabled", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorDropChanceEnabled);
        addDouble("augmentWidowsWineMinorDropChanceMultiplier", "Drop Chance Multiplier", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorDropChanceMultiplier, 1.0, 10.0);
        // The label ties this minor setting to the Winter's Wail charge cooldown. The bounds are
        // 0.05 to 1.0.
        addDouble("augmentWidowsWineMinorChargeCooldownMultiplier", "Winter's Wail Infestation Cooldown Multiplier", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorChargeCooldownMultiplier, 0.05, 1.0);
        addBoolean("augmentWidowsWineMinorExtraGrenadeEnabled", "Extra Charge Enabled", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorExtraGrenadeEnabled);
        // Extra charges may range 0 to 1,000,000.
        addInt("augmentWidowsWineMinorExtraGrenades", "Extra Charges", "Augments", "Widow's Wine - Minor", c.augmentWidowsWineMinorExtraGrenades, 0, 1000000);
        addBoolean("augmentBloodWolfMajorBleedEnabled", "Scarlet Rot Enabled", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBleedEnabled);
        addDouble("augmentBloodWolfMajorBleedDurationSeconds", "Bleed Duration Seconds", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBleedDurationSeconds, 0.0, 10000.0);
        addDouble("augmentBloodWolfMajorBleedDamage", "Bleed Damage", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBleedDamage, 0.0, 10000.0);
        // The bleed interval in ticks may be 0 here, unlike most tick intervals in this file.
        addInt("augmentBloodWolfMajorBleedIntervalTicks", "Bleed Interval Ticks", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBleedIntervalTicks, 0, 1000000);
        addBoolean("augmentBloodWolfMajorBabyWolvesEnabled", "Pack of Friends Enabled", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBabyWolvesEnabled);
        // The baby wolf maximum is 1 to 5.
        addInt("augmentBloodWolfMajorBabyWolfCount", "Baby Wolf Max", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBabyWolfCount, 1, 5);
        addDouble("augmentBloodWolfMajorBabyWolfDurationSeconds", "Baby Wolf Duration Seconds", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBabyWolfDurationSeconds, 0.0, 10000.0);
        addDouble("augmentBloodWolfMajorBabyWolfDamage", "Baby Wolf Damage", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBabyWolfDamage, 0.0, 10000.0);
        addDouble("augmentBloodWolfMajorBabyWolfSpeed", "Baby Wolf Speed", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorBabyWolfSpeed, 0.0, 10000.0);
        addBoolean("augmentBloodWolfMajorLifeMendEnabled", "Holy Bones Enabled", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorLifeMendEnabled);
        addDouble("augmentBloodWolfMajorLifeMendChancePercent", "Holy Bones Chance Percent", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorLifeMendChancePercent, 0.0, 10000.0);
        addDouble("augmentBloodWolfMajorLifeMendHealMultiplier", "Holy Bones Heal Multiplier", "Augments", "Blood Wolf Bite - Major", c.augmentBloodWolfMajorLifeMendHealMultiplier, 0.0, 10000.0);
        addBoolean("augmentBloodWolfMinorEnragedEnabled", "Luna's Rage Enabled", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorEnragedEnabled);
        addDouble("augmentBloodWolfMinorEnragedSpeed", "Enraged Speed", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorEnragedSpeed, 0.0, 10000.0);
        addBoolean("augmentBloodWolfMinorFewerKillsEnabled", "Scent of the Hunt Enabled", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorFewerKillsEnabled);
        // The kill reduction is 0 to 1,000,000.
        addInt("augmentBloodWolfMinorKillsReduction", "Kills Reduction", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorKillsReduction, 0, 1000000);
        addBoolean("augmentBloodWolfMinorPickupsEnabled", "Scavenging Hound Enabled", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorPickupsEnabled);
        addDouble("augmentBloodWolfMinorPickupRadius", "Pickup Radius", "Augments", "Blood Wolf Bite - Minor", c.augmentBloodWolfMinorPickupRadius, 0.0, 10000.0);
        addBoolean("augmentDeadshotMajorHeadshotDamageEnabled", "Deadlier Daiquiri Enabled", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorHeadshotDamageEnabled);
        // The Deadshot augments use 0 to 10000 for multipliers and distances.
        addDouble("augmentDeadshotMajorHeadshotDamageMultiplier", "Headshot Damage Multiplier", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorHeadshotDamageMultiplier, 0.0, 10000.0);
        addBoolean("augmentDeadshotMajorFullHealthCritEnabled", "Truth Bullet Enabled", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorFullHealthCritEnabled);
        addDouble("augmentDeadshotMajorFullHealthCritMultiplier", "Full Health Crit Multiplier", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorFullHealthCritMultiplier, 0.0, 10000.0);
        addBoolean("augmentDeadshotMajorPointBlankEnabled", "Close Quarters Enabled", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorPointBlankEnabled);
        addDouble("augmentDeadshotMajorPointBlankRange", "Close Quarters Range", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorPointBlankRange, 0.0, 10000.0);
        addDouble("augmentDeadshotMajorPointBlankMultiplier", "Close Quarters Multiplier", "Augments", "Deadshot Daiquiri - Major", c.augmentDeadshotMajorPointBlankMultiplier, 0.0, 10000.0);
        addBoolean("augmentDeadshotMinorPointBlankSpeedEnabled", "Killing Wind Enabled", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorPointBlankSpeedEnabled);
        addDouble("augmentDeadshotMinorPointBlankSpeedDurationSeconds", "Point Blank Speed Duration Seconds", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorPointBlankSpeedDurationSeconds, 0.0, 10000.0);
        // The speed level is an integer, 0 to 1,000,000.
        addInt("augmentDeadshotMinorPointBlankSpeedLevel", "Point Blank Speed Level", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorPointBlankSpeedLevel, 0, 1000000);
        addBoolean("augmentDeadshotMinorLongRangeEnabled", "Dead Man's Tale Enabled", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorLongRangeEnabled);
        addDouble("augmentDeadshotMinorLongRangeDistance", "Long Range Distance", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorLongRangeDistance, 0.0, 10000.0);
        addDouble("augmentDeadshotMinorLongRangeMultiplier", "Long Range Multiplier", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorLongRangeMultiplier, 0.0, 10000.0);
        addBoolean("augmentDeadshotMinorRecoilEnabled", "Steady Hands Enabled", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorRecoilEnabled);
        addDouble("augmentDeadshotMinorRecoilMultiplier", "Recoil Multiplier", "Augments", "Deadshot Daiquiri - Minor", c.augmentDeadshotMinorRecoilMultiplier, 0.0, 10000.0);
        addBoolean("augmentMuleKickMajorEquipmentKeepEnabled", "Extra Serving Enabled", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorEquipmentKeepEnabled);
        addDouble("augmentMuleKickMajorEquipmentKeepChancePercent", "Equipment Keep Chance Percent", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorEquipmentKeepChancePercent, 0.0, 10000.0);
        addBoolean("augmentMuleKickMajorExtraMeleeEnabled", "Seven Strike Enabled", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorExtraMeleeEnabled);
        // Extra melee slots are 0 to 1,000,000.
        addInt("augmentMuleKickMajorExtraMeleeSlots", "Seven Strike Slots", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorExtraMeleeSlots, 0, 1000000);
        addBoolean("augmentMuleKickMajorPapChainEnabled", "Multi-Pack Enabled", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorPapChainEnabled);
        // The base chance and the pity increase are separate percentages, both up to 10000.
        addDouble("augmentMuleKickMajorPapChainBaseChancePercent", "PaP Chain Base Chance Percent", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorPapChainBaseChancePercent, 0.0, 10000.0);
        addDouble("augmentMuleKickMajorPapChainPityIncreasePercent", "PaP Chain Pity Increase Percent", "Augments", "Mule Kick - Major", c.augmentMuleKickMajorPapChainPityIncreasePercent, 0.0, 10000.0);
        addBoolean("augmentMuleKickMinorPerkRefundEnabled", "Kickback Enabled", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorPerkRefundEnabled);
        addInt("augmentMuleKickMinorPerkRefundPoints", "Kickback Points", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorPerkRefundPoints, 0, 1000000);
        addBoolean("augmentMuleKickMinorSwapSpeedEnabled", "Readied Arsenal Enabled", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorSwapSpeedEnabled);
        addDouble("augmentMuleKickMinorSwapSpeedMultiplier", "Swap Speed Multiplier", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorSwapSpeedMultiplier, 0.0, 10000.0);
        addBoolean("augmentMuleKickMinorReserveClipEnabled", "Pack Mule Enabled", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorReserveClipEnabled);
        addInt("augmentMuleKickMinorReserveExtraClips", "Reserve Extra Clips", "Augments", "Mule Kick - Minor", c.augmentMuleKickMinorReserveExtraClips, 0, 1000000);
        addBoolean("augmentMeleeMacchiatoMajorHealEnabled", "Vampiric Swings Enabled", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorHealEnabled);
        // Despite the key's "Hearts", the label calls it a flat heal amount. The bounds are 0 to
        // 10000.
        addDouble("augmentMeleeMacchiatoMajorHealHearts", "Flat Heal Amount", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorHealHearts, 0.0, 10000.0);
        addBoolean("augmentMeleeMacchiatoMajorSweepEnabled", "Galestorm Enabled", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorSweepEnabled);
        addDouble("augmentMeleeMacchiatoMajorSweepMultiplier", "Sweep Multiplier", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorSweepMultiplier, 0.0, 10000.0);
        addBoolean("augmentMeleeMacchiatoMajorBleedEnabled", "Decapitation Enabled", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorBleedEnabled);
        addDouble("augmentMeleeMacchiatoMajorBleedDurationSeconds", "Bleed Duration Seconds", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorBleedDurationSeconds, 0.0, 10000.0);
        addDouble("augmentMeleeMacchiatoMajorBleedDamage", "Bleed Damage", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorBleedDamage, 0.0, 10000.0);
        // The bleed interval is 1 to 200 ticks. The chance on the next line is a true 0 to 100
        // percentage.
        addInt("augmentMeleeMacchiatoMajorBleedIntervalTicks", "Bleed Interval Ticks", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorBleedIntervalTicks, 1, 200);
        addDouble("augmentMeleeMacchiatoMajorBleedChancePercent", "Headshot/Decapitation Chance Percent", "Augments", "Melee Macchiato - Major", c.augmentMeleeMacchiatoMajorBleedChancePercent, 0.0, 100.0);
        addBoolean("augmentMeleeMacchiatoMinorKillPointsEnabled", "Blood Money Enabled", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorKillPointsEnabled);
        // Bonus kill points are 0 to 1,000,000.
        addInt("augmentMeleeMacchiatoMinorKillBonusPoints", "Kill Bonus Points", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorKillBonusPoints, 0, 1000000);
        addBoolean("augmentMeleeMacchiatoMinorReloadEnabled", "Express Ammo Enabled", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorReloadEnabled);
        addDouble("augmentMeleeMacchiatoMinorReloadMagazinePercent", "Reload Magazine Percent", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorReloadMagazinePercent, 0.0, 10000.0);
        addBoolean("augmentMeleeMacchiatoMinorDamageEnabled", "Power Slash Enabled", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorDamageEnabled);
        addDouble("augmentMeleeMacchiatoMinorDamageMultiplier", "Damage Multiplier", "Augments", "Melee Macchiato - Minor", c.augmentMeleeMacchiatoMinorDamageMultiplier, 0.0, 10000.0);
        // Stamin-Up groups omit the dash ("Stamin-Up Major"). Readers must match these group
        // strings exactly.
        addBoolean("augmentStaminUpMajorSprintFireEnabled", "Gun's Up Enabled", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorSprintFireEnabled);
        addBoolean("augmentStaminUpMajorChargedSlideEnabled", "Trail Blazers Enabled", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideEnabled);
        addDouble("augmentStaminUpMajorChargedSlideChargeSeconds", "Trail Blazers Charge Seconds", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideChargeSeconds, 0.1, 30.0);
        // The start speed is 0.05 to 2.0, and the radius is 0.25 to 16.
        addDouble("augmentStaminUpMajorChargedSlideStartSpeed", "Trail Blazers Start Speed", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideStartSpeed, 0.05, 2.0);
        addDouble("augmentStaminUpMajorChargedSlideRadius", "Trail Blazers Radius", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideRadius, 0.25, 16.0);
        addDouble("augmentStaminUpMajorChargedSlideBurnSeconds", "Trail Blazers Burn Seconds", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideBurnSeconds, 0.1, 60.0);
        addDouble("augmentStaminUpMajorChargedSlideDamage", "Trail Blazers Damage", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorChargedSlideDamage, 0.0, 1000.0);
        addBoolean("augmentStaminUpMajorDamageSprintEnabled", "Achtung Enabled", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorDamageSprintEnabled);
        addDouble("augmentStaminUpMajorDamageSprintDurationSeconds", "Damage Sprint Duration Seconds", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorDamageSprintDurationSeconds, 0.1, 60.0);
        // The damage sprint multiplier is 1 to 5.
        addDouble("augmentStaminUpMajorDamageSprintMultiplier", "Damage Sprint Multiplier", "Augments", "Stamin-Up Major", c.augmentStaminUpMajorDamageSprintMultiplier, 1.0, 5.0);
        addBoolean("augmentStaminUpMinorEquipmentSpeedEnabled", "Hot Foot Enabled", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorEquipmentSpeedEnabled);
        addDouble("augmentStaminUpMinorEquipmentSpeedDurationSeconds", "Equipment Speed Duration Seconds", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorEquipmentSpeedDurationSeconds, 0.1, 60.0);
        // Speed levels are 1 to 10.
        addInt("augmentStaminUpMinorEquipmentSpeedLevel", "Equipment Speed Level", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorEquipmentSpeedLevel, 1, 10);
        addBoolean("augmentStaminUpMinorSlideSpeedEnabled", "Amplified Enabled", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSlideSpeedEnabled);
        addDouble("augmentStaminUpMinorSlideSpeedDurationSeconds", "Slide Speed Duration Seconds", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSlideSpeedDurationSeconds, 0.1, 60.0);
        addInt("augmentStaminUpMinorSlideSpeedLevel", "Slide Speed Level", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSlideSpeedLevel, 1, 10);
        addBoolean("augmentStaminUpMinorSprintResistanceEnabled", "Unmoving Momentum Enabled", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSprintResistanceEnabled);
        // Both sprint multipliers are bounded 0 to 1, so they can only reduce damage or knockback.
        addDouble("augmentStaminUpMinorSprintDamageMultiplier", "Sprint Damage Multiplier", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSprintDamageMultiplier, 0.0, 1.0);
        addDouble("augmentStaminUpMinorSprintKnockbackMultiplier", "Sprint Knockback Multiplier", "Augments", "Stamin-Up Minor", c.augmentStaminUpMinorSprintKnockbackMultiplier, 0.0, 1.0);
        addBoolean("augmentWispTeaMajorHealingOrbEnabled", "Diarahan Enabled", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorHealingOrbEnabled);
        // The heal interval is 1 to 1200 ticks, and the amount is 0 to 1000.
        addInt("augmentWispTeaMajorHealingIntervalTicks", "Diarahan Heal Interval Ticks", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorHealingIntervalTicks, 1, 1200);
        addDouble("augmentWispTeaMajorHealingAmount", "Diarahan Heal Amount", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorHealingAmount, 0.0, 1000.0);
        addBoolean("augmentWispTeaMajorDecoyOrbEnabled", "Puppet Enabled", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyOrbEnabled);
        // The Puppet distance and the attract and damage radii are each 0.1 to 128.
        addDouble("augmentWispTeaMajorDecoyDistance", "Puppet Decoy Distance", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyDistance, 0.1, 128.0);
        addDouble("augmentWispTeaMajorDecoyAttractRadius", "Puppet Attract Radius", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyAttractRadius, 0.1, 128.0);
        addDouble("augmentWispTeaMajorDecoyDamageRadius", "Puppet Damage Radius", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyDamageRadius, 0.1, 128.0);
        addDouble("augmentWispTeaMajorDecoyDamage", "Puppet Damage", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyDamage, 0.0, 10000.0);
        addDouble("augmentWispTeaMajorDecoyMaxHealthDamagePercent", "Puppet Max Health Damage Percent", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyMaxHealthDamagePercent, 0.0, 1000.0);
        // The damage delay is in ticks, 1 to 1200.
        addInt("augmentWispTeaMajorDecoyDamageIntervalTicks", "Puppet Damage Delay Ticks", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorDecoyDamageIntervalTicks, 1, 1200);
        addBoolean("augmentWispTeaMajorReviveOrbEnabled", "Guardian Angel Enabled", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorReviveOrbEnabled);
        // Revives per game are 0 to 100.
        addInt("augmentWispTeaMajorReviveLimitPerGame", "Guardian Angel Revives Per Game", "Augments", "Wisp Tea - Major", c.augmentWispTeaMajorReviveLimitPerGame, 0, 100);
        addBoolean("augmentWispTeaMinorDurationEnabled", "Echoes Enabled", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorDurationEnabled);
        // The duration multiplier is 1 to 10. The Transcendence multiplier that follows runs 0.05
        // to 1.0.
        addDouble("augmentWispTeaMinorDurationMultiplier", "Echoes Duration Multiplier", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentWispTeaMinorCooldownEnabled", "Transcendence Enabled", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorCooldownEnabled);
        addDouble("augmentWispTeaMinorCooldownMultiplier", "Transcendence Kill Requirement Multiplier", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorCooldownMultiplier, 0.05, 1.0);
        addBoolean("augmentWispTeaMinorPickupsEnabled", "Treasure Hunter Enabled", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorPickupsEnabled);
        addDouble("augmentWispTeaMinorPickupRadius", "Treasure Hunter Pickup Radius", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorPickupRadius, 0.1, 128.0);
        // The pickup interval is 1 to 1200 ticks.
        addInt("augmentWispTeaMinorPickupIntervalTicks", "Treasure Hunter Pickup Interval Ticks", "Augments", "Wisp Tea - Minor", c.augmentWispTeaMinorPickupIntervalTicks, 1, 1200);
        // AAT augment groups also drop the dash ("Fireworks Major"). The Starburst settings
        // follow.
        addBoolean("augmentFireworksMajorTurretEnabled", "Starburst Enabled", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretEnabled);
        addDouble("augmentFireworksMajorTurretDurationSeconds", "Turret Duration Seconds", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretDurationSeconds, 0.1, 60.0);
        addInt("augmentFireworksMajorTurretIntervalTicks", "Turret Interval Ticks", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretIntervalTicks, 1, 200);
        // Maximum targets per burst may be 0. Rays per burst start at 1.
        addInt("augmentFireworksMajorTurretMaxKillsPerBurst", "Turret Max Targets Per Burst", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretMaxKillsPerBurst, 0, 64);
        addInt("augmentFireworksMajorTurretRaysPerBurst", "Turret Rays Per Burst", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretRaysPerBurst, 1, 64);
        addDouble("augmentFireworksMajorTurretRayLength", "Turret Ray Length", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretRayLength, 0.5, 32.0);
        addDouble("augmentFireworksMajorTurretDamage", "Turret Damage", "Augments", "Fireworks Major", c.augmentFireworksMajorTurretDamage, 0.0, 10000.0);
        addBoolean("augmentFireworksMajorFlaresEnabled", "Flares Enabled", "Augments", "Fireworks Major", c.augmentFireworksMajorFlaresEnabled);
        // The flare count, delay, radius, damage and spawn radius are independent.
        addInt("augmentFireworksMajorFlareCount", "Flare Count", "Augments", "Fireworks Major", c.augmentFireworksMajorFlareCount, 1, 64);
        addDouble("augmentFireworksMajorFlareDelaySeconds", "Flare Delay Seconds", "Augments", "Fireworks Major", c.augmentFireworksMajorFlareDelaySeconds, 0.05, 10.0);
        addDouble("augmentFireworksMajorFlareRadius", "Flare Radius", "Augments", "Fireworks Major", c.augmentFireworksMajorFlareRadius, 0.25, 16.0);
        addDouble("augmentFireworksMajorFlareDamage", "Flare Damage", "Augments", "Fireworks Major", c.augmentFireworksMajorFlareDamage, 0.0, 10000.0);
        addDouble("augmentFireworksMajorFlareSpawnRadius", "Flare Spawn Radius", "Augments", "Fireworks Major", c.augmentFireworksMajorFlareSpawnRadius, 0.25, 32.0);
        addBoolean("augmentFireworksMajorWheelsEnabled", "Firework Wheels Enabled", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelsEnabled);
        // The wheel duration, triangle radius, damage, tick interval, rotation speed and edge hit
        // radius are independent.
        addDouble("augmentFireworksMajorWheelDurationSeconds", "Wheel Duration Seconds", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelDurationSeconds, 0.1, 60.0);
        addDouble("augmentFireworksMajorWheelRadius", "Triangle Radius", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelRadius, 0.5, 32.0);
        addDouble("augmentFireworksMajorWheelDamage", "Wheel Damage", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelDamage, 0.0, 10000.0);
        addInt("augmentFireworksMajorWheelDamageIntervalTicks", "Wheel Damage Interval Ticks", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelDamageIntervalTicks, 1, 200);
        addDouble("augmentFireworksMajorWheelAngularSpeed", "Wheel Rotation Speed", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelAngularSpeed, 0.01, 3.0);
        addDouble("augmentFireworksMajorWheelHitRadius", "Triangle Edge Hit Radius", "Augments", "Fireworks Major", c.augmentFireworksMajorWheelHitRadius, 0.1, 8.0);
        addBoolean("augmentFireworksMinorDurationEnabled", "Encore Enabled", "Augments", "Fireworks Minor", c.augmentFireworksMinorDurationEnabled);
        // Extra waves are 0 to 20 and are added alongside a separate duration multiplier.
        addInt("augmentFireworksMinorExtraWaves", "Extra Waves", "Augments", "Fireworks Minor", c.augmentFireworksMinorExtraWaves, 0, 20);
        addDouble("augmentFireworksMinorDurationMultiplier", "Duration Multiplier", "Augments", "Fireworks Minor", c.augmentFireworksMinorDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentFireworksMinorCooldownEnabled", "Shorter Fuse Enabled", "Augments", "Fireworks Minor", c.augmentFireworksMinorCooldownEnabled);
        // The cooldown reduction is 0 to 300 seconds.
        addDouble("augmentFireworksMinorCooldownReductionSeconds", "Shorter Fuse Cooldown Reduction (seconds)", "Augments", "Fireworks Minor", c.augmentFireworksMinorCooldownReductionSeconds, 0.0, 300.0);
        addBoolean("augmentFireworksMinorDamageEnabled", "Festival Show Enabled", "Augments", "Fireworks Minor", c.augmentFireworksMinorDamageEnabled);
        // Extra targets per burst are 0 to 64.
        addInt("augmentFireworksMinorExtraKillsPerWave", "Extra Targets Per Burst", "Augments", "Fireworks Minor", c.augmentFireworksMinorExtraKillsPerWave, 0, 64);
        addDouble("augmentFireworksMinorDamageMultiplier", "Custom Fireworks Damage Multiplier", "Augments", "Fireworks Minor", c.augmentFireworksMinorDamageMultiplier, 1.0, 10.0);
        // Turned Major begins. The explosive charge time is 0.1 to 30 seconds.
        addBoolean("augmentTurnedMajorExplosiveEnabled", "Memento Mori Enabled", "Augments", "Turned Major", c.augmentTurnedMajorExplosiveEnabled);
        addDouble("augmentTurnedMajorExplosiveChargeSeconds", "Explosive Charge Seconds", "Augments", "Turned Major", c.augmentTurnedMajorExplosiveChargeSeconds, 0.1, 30.0);
        addDouble("augmentTurnedMajorExplosiveMoveSpeedMultiplier", "Explosive Move Speed Multiplier", "Augments", "Turned Major", c.augmentTurnedMajorExplosiveMoveSpeedMultiplier, 1.0, 10.0);
        addDouble("augmentTurnedMajorExplosionRadius", "Explosion Radius", "Augments", "Turned Major", c.augmentTurnedMajorExplosionRadius, 0.5, 32.0);
        addDouble("augmentTurnedMajorExplosionDamage", "Explosion Damage", "Augments", "Turned Major", c.augmentTurnedMajorExplosionDamage, 0.0, 10000.0);
        addBoolean("augmentTurnedMajorToxicCloudEnabled", "Toxic Enabled", "Augments", "Turned Major", c.augmentTurnedMajorToxicCloudEnabled);
        // The toxic interval is 1 to 600 ticks.
        addInt("augmentTurnedMajorToxicCloudIntervalTicks", "Toxic Interval Ticks", "Augments", "Turned Major", c.augmentTurnedMajorToxicCloudIntervalTicks, 1, 600);
        addDouble("augmentTurnedMajorToxicCloudRadius", "Toxic Radius", "Augments", "Turned Major", c.augmentTurnedMajorToxicCloudRadius, 0.5, 32.0);
        addDouble("augmentTurnedMajorToxicCloudDamage", "Toxic Damage", "Augments", "Turned Major", c.augmentTurnedMajorToxicCloudDamage, 0.0, 10000.0);
        // The label "Infestation Enabled" is also used by a Widow's Wine minor augment. Keys and
        // groups stay distinct.
        addBoolean("augmentTurnedMajorSpreadEnabled", "Infestation Enabled", "Augments", "Turned Major", c.augmentTurnedMajorSpreadEnabled);
        addDouble("augmentTurnedMajorSpreadRadius", "Spread Radius", "Augments", "Turned Major", c.augmentTurnedMajorSpreadRadius, 0.5, 32.0);
        addDouble("augmentTurnedMajorSpreadChancePercent", "Spread Chance Percent", "Augments", "Turned Major", c.augmentTurnedMajorSpreadChancePercent, 0.0, 100.0);
        // Maximum children per base turned may be 0. The active cap per player is 1 to 32.
        addInt("augmentTurnedMajorSpreadMaxConversions", "Max Children Per Base Turned", "Augments", "Turned Major", c.augmentTurnedMajorSpreadMaxConversions, 0, 16);
        addInt("augmentTurnedMajorSpreadMaxActiveTurned", "Max Active Turned Per Player", "Augments", "Turned Major", c.augmentTurnedMajorSpreadMaxActiveTurned, 1, 32);
        addBoolean("augmentTurnedMinorRottenFleshEnabled", "Rotten Rewards Enabled", "Augments", "Turned Minor", c.augmentTurnedMinorRottenFleshEnabled);
        addDouble("augmentTurnedMinorRottenFleshChancePercent", "Rotten Rewards Chance Percent", "Augments", "Turned Minor", c.augmentTurnedMinorRottenFleshChancePercent, 0.0, 100.0);
        addDouble("augmentTurnedMinorRottenFleshHealHearts", "Rotten Rewards Heal Hearts", "Augments", "Turned Minor", c.augmentTurnedMinorRottenFleshHealHearts, 0.0, 100.0);
        // Points are 0 to 1,000,000, and heal hearts are 0 to 100.
        addInt("augmentTurnedMinorRottenFleshPoints", "Rotten Rewards Points", "Augments", "Turned Minor", c.augmentTurnedMinorRottenFleshPoints, 0, 1000000);
        addBoolean("augmentTurnedMinorDamageEnabled", "Undead Rage Enabled", "Augments", "Turned Minor", c.augmentTurnedMinorDamageEnabled);
        addDouble("augmentTurnedMinorDamageMultiplier", "Damage Multiplier", "Augments", "Turned Minor", c.augmentTurnedMinorDamageMultiplier, 1.0, 20.0);
        addBoolean("augmentTurnedMinorCooldownEnabled", "Evolving Disease Enabled", "Augments", "Turned Minor", c.augmentTurnedMinorCooldownEnabled);
        // The cooldown multiplier is 0.05 to 1.0, so it can only shorten the cooldown.
        addDouble("augmentTurnedMinorCooldownMultiplier", "Cooldown Multiplier", "Augments", "Turned Minor", c.augmentTurnedMinorCooldownMultiplier, 0.05, 1.0);
        addBoolean("augmentLightMendMajorDamageTrailEnabled", "Salvation Enabled", "Augments", "Light Mend Major", c.augmentLightMendMajorDamageTrailEnabled);
        // The damage trail radius is 0.1 to 8.
        addDouble("augmentLightMendMajorDamageTrailRadius", "Damage Trail Radius", "Augments", "Light Mend Major", c.augmentLightMendMajorDamageTrailRadius, 0.1, 8.0);
        addDouble("augmentLightMendMajorDamageTrailDamage", "Damage Trail Damage", "Augments", "Light Mend Major", c.augmentLightMendMajorDamageTrailDamage, 0.0, 10000.0);
        addBoolean("augmentLightMendMajorBuffEnabled", "Renewal Enabled", "Augments", "Light Mend Major", c.augmentLightMendMajorBuffEnabled);
        addDouble("augmentLightMendMajorBuffDurationSeconds", "Buff Duration Seconds", "Augments", "Light Mend Major", c.augmentLightMendMajorBuffDurationSeconds, 0.1, 60.0);
        // The speed and damage levels are 1 to 10, and the gun damage multiplier is 1 to 10.
        addInt("augmentLightMendMajorBuffSpeedLevel", "Buff Speed Level", "Augments", "Light Mend Major", c.augmentLightMendMajorBuffSpeedLevel, 1, 10);
        addInt("augmentLightMendMajorBuffDamageLevel", "Buff Damage Level", "Augments", "Light Mend Major", c.augmentLightMendMajorBuffDamageLevel, 1, 10);
        addDouble("augmentLightMendMajorBuffGunDamageMultiplier", "Buff Gun Damage Multiplier", "Augments", "Light Mend Major", c.augmentLightMendMajorBuffGunDamageMultiplier, 1.0, 10.0);
        addBoolean("augmentLightMendMajorEmergencyHealEnabled", "Emergency Resurgence Enabled", "Augments", "Light Mend Major", c.augmentLightMendMajorEmergencyHealEnabled);
        // The emergency health percentage floor is 1.
        addDouble("augmentLightMendMajorEmergencyHealthPercent", "Emergency Health Percent", "Augments", "Light Mend Major", c.augmentLightMendMajorEmergencyHealthPercent, 1.0, 100.0);
        addDouble("augmentLightMendMajorEmergencyHealMultiplier", "Emergency Heal Multiplier", "Augments", "Light Mend Major", c.augmentLightMendMajorEmergencyHealMultiplier, 1.0, 10.0);
        addBoolean("augmentLightMendMinorHealEnabled", "Increased Invigoration Enabled", "Augments", "Light Mend Minor", c.augmentLightMendMinorHealEnabled);
        addDouble("augmentLightMendMinorHealMultiplier", "Heal Multiplier", "Augments", "Light Mend Minor", c.augmentLightMendMinorHealMultiplier, 1.0, 10.0);
        addDouble("augmentLightMendMinorAbsorptionMultiplier", "Absorption Multiplier", "Augments", "Light Mend Minor", c.augmentLightMendMinorAbsorptionMultiplier, 1.0, 10.0);
        addBoolean("augmentLightMendMinorSpeedEnabled", "Rapid Life Enabled", "Augments", "Light Mend Minor", c.augmentLightMendMinorSpeedEnabled);
        addDouble("augmentLightMendMinorSpeedMultiplier", "Speed Multiplier", "Augments", "Light Mend Minor", c.augmentLightMendMinorSpeedMultiplier, 1.0, 10.0);
        // The label "Second Bloom Enabled" repeats a Toxic Growth augment label. The key and group
        // differ.
        addBoolean("augmentLightMendMinorDoubleOrbEnabled", "Second Bloom Enabled", "Augments", "Light Mend Minor", c.augmentLightMendMinorDoubleOrbEnabled);
        addDouble("augmentLightMendMinorDoubleOrbChancePercent", "Double Orb Chance Percent", "Augments", "Light Mend Minor", c.augmentLightMendMinorDoubleOrbChancePercent, 0.0, 100.0);
        addBoolean("augmentBlastFurnaceMajorDeathExplosionEnabled", "Flame Detonation Enabled", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorDeathExplosionEnabled);
        // Death explosion radius and damage, followed by the lava pool settings with an integer
        // tick interval.
        addDouble("augmentBlastFurnaceMajorDeathExplosionRadius", "Death Explosion Radius", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorDeathExplosionRadius, 0.5, 32.0);
        addDouble("augmentBlastFurnaceMajorDeathExplosionDamage", "Death Explosion Damage", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorDeathExplosionDamage, 0.0, 10000.0);
        addBoolean("augmentBlastFurnaceMajorFirePoolEnabled", "Lava Pools Enabled", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorFirePoolEnabled);
        addDouble("augmentBlastFurnaceMajorFirePoolDurationSeconds", "Lava Pools Duration Seconds", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorFirePoolDurationSeconds, 0.1, 60.0);
        addDouble("augmentBlastFurnaceMajorFirePoolRadius", "Lava Pools Radius", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorFirePoolRadius, 0.5, 32.0);
        addDouble("augmentBlastFurnaceMajorFirePoolDamage", "Lava Pools Damage", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorFirePoolDamage, 0.0, 10000.0);
        addInt("augmentBlastFurnaceMajorFirePoolIntervalTicks", "Lava Pools Interval Ticks", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorFirePoolIntervalTicks, 1, 200);
        addBoolean("augmentBlastFurnaceMajorBurnVulnerabilityEnabled", "Kindling the Bonfire Enabled", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorBurnVulnerabilityEnabled);
        // The vulnerability multiplier floor is 1.0.
        addDouble("augmentBlastFurnaceMajorBurnVulnerabilityMultiplier", "Burn Vulnerability Multiplier", "Augments", "Blast Furnace Major", c.augmentBlastFurnaceMajorBurnVulnerabilityMultiplier, 1.0, 10.0);
        addBoolean("augmentBlastFurnaceMinorDurationEnabled", "Endless Flame Enabled", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorDurationEnabled);
        addDouble("augmentBlastFurnaceMinorDurationMultiplier", "Duration Multiplier", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentBlastFurnaceMinorSpreadEnabled", "Falling Embers Enabled", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorSpreadEnabled);
        addDouble("augmentBlastFurnaceMinorSpreadRadiusMultiplier", "Spread Radius Multiplier", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorSpreadRadiusMultiplier, 1.0, 10.0);
        // Extra spread generations are an integer, 0 to 10.
        addInt("augmentBlastFurnaceMinorExtraSpreadGenerations", "Extra Spread Generations", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorExtraSpreadGenerations, 0, 10);
        addBoolean("augmentBlastFurnaceMinorDamageEnabled", "Profaned Flame Enabled", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorDamageEnabled);
        addDouble("augmentBlastFurnaceMinorDamageMultiplier", "Damage Multiplier", "Augments", "Blast Furnace Minor", c.augmentBlastFurnaceMinorDamageMultiplier, 1.0, 10.0);
        addBoolean("augmentCryoFreezeMajorVulnerabilityEnabled", "Brittle Ice Enabled", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorVulnerabilityEnabled);
        // The Cryo Freeze multipliers start at 1.0. The lingering slow has its own seconds and
        // level.
        addDouble("augmentCryoFreezeMajorVulnerabilityMultiplier", "Vulnerability Multiplier", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorVulnerabilityMultiplier, 1.0, 10.0);
        addBoolean("augmentCryoFreezeMajorLingeringSlowEnabled", "Deep Freeze Enabled", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorLingeringSlowEnabled);
        addDouble("augmentCryoFreezeMajorLingeringSlowSeconds", "Lingering Slow Seconds After Freeze", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorLingeringSlowSeconds, 0.1, 30.0);
        addInt("augmentCryoFreezeMajorLingeringSlowLevel", "Lingering Slow Level", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorLingeringSlowLevel, 1, 10);
        addBoolean("augmentCryoFreezeMajorShatterEnabled", "Shatter Enabled", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorShatterEnabled);
        // The shatter chance is 0 to 100.
        addDouble("augmentCryoFreezeMajorShatterChancePercent", "Shatter Chance Percent", "Augments", "Cryo Freeze Major", c.augmentCryoFreezeMajorShatterChancePercent, 0.0, 100.0);
        addBoolean("augmentCryoFreezeMinorThawDamageEnabled", "Thawing Enabled", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorThawDamageEnabled);
        // The label is just "Thawing". The bounds are 0 to 10000.
        addDouble("augmentCryoFreezeMinorThawDamage", "Thawing", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorThawDamage, 0.0, 10000.0);
        addBoolean("augmentCryoFreezeMinorDurationEnabled", "Long Freeze Enabled", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorDurationEnabled);
        addDouble("augmentCryoFreezeMinorDurationMultiplier", "Duration Multiplier", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentCryoFreezeMinorChanceEnabled", "Cold Snap Enabled", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorChanceEnabled);
        addDouble("augmentCryoFreezeMinorChanceMultiplier", "Chance Multiplier", "Augments", "Cryo Freeze Minor", c.augmentCryoFreezeMinorChanceMultiplier, 1.0, 10.0);
        // The label "Gathering Storm Enabled" is also used by an Electric Cherry minor augment.
        addBoolean("augmentDeadWireMajorLightningStrikeEnabled", "Gathering Storm Enabled", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStrikeEnabled);
        addDouble("augmentDeadWireMajorLightningStrikeRadius", "Gathering Storm Radius", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStrikeRadius, 0.5, 32.0);
        addDouble("augmentDeadWireMajorLightningStrikeDamage", "Gathering Storm Damage Per Strike", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStrikeDamage, 0.0, 10000.0);
        addDouble("augmentDeadWireMajorLightningStrikeStunSeconds", "Gathering Storm Stun Seconds", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStrikeStunSeconds, 0.1, 30.0);
        // The only entry whose floor is 2. The strike count is 2 to 32.
        addInt("augmentDeadWireMajorLightningStormStrikes", "Gathering Storm Strike Count", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStormStrikes, 2, 32);
        // The strike interval is 1 to 100 ticks.
        addInt("augmentDeadWireMajorLightningStormIntervalTicks", "Gathering Storm Interval Ticks", "Augments", "Dead Wire Major", c.augmentDeadWireMajorLightningStormIntervalTicks, 1, 100);
        addBoolean("augmentDeadWireMajorElectricOrbEnabled", "Ball Lightning Enabled", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbEnabled);
        addDouble("augmentDeadWireMajorElectricOrbDurationSeconds", "Ball Lightning Duration Seconds", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbDurationSeconds, 0.1, 60.0);
        // The orb move speed is 0.01 to 2.0. Radius, damage and tick interval follow.
        addDouble("augmentDeadWireMajorElectricOrbMoveSpeed", "Ball Lightning Move Speed", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbMoveSpeed, 0.01, 2.0);
        addDouble("augmentDeadWireMajorElectricOrbRadius", "Ball Lightning Radius", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbRadius, 0.25, 16.0);
        addDouble("augmentDeadWireMajorElectricOrbDamage", "Ball Lightning Damage", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbDamage, 0.0, 10000.0);
        addInt("augmentDeadWireMajorElectricOrbIntervalTicks", "Ball Lightning Interval Ticks", "Augments", "Dead Wire Major", c.augmentDeadWireMajorElectricOrbIntervalTicks, 1, 200);
        addBoolean("augmentDeadWireMajorFieldRechargeEnabled", "Static Charge Enabled", "Augments", "Dead Wire Major", c.augmentDeadWireMajorFieldRechargeEnabled);
        // The recharge amount is 0 to 100.
        addDouble("augmentDeadWireMajorFieldRechargeAmount", "Field Recharge Amount", "Augments", "Dead Wire Major", c.augmentDeadWireMajorFieldRechargeAmount, 0.0, 100.0);
        addBoolean("augmentDeadWireMinorStunDurationEnabled", "Higher Voltage Enabled", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorStunDurationEnabled);
        addDouble("augmentDeadWireMinorStunDurationMultiplier", "Stun Duration Multiplier", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorStunDurationMultiplier, 1.0, 10.0);
        addBoolean("augmentDeadWireMinorDamageEnabled", "Extreme Lightning Enabled", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorDamageEnabled);
        addDouble("augmentDeadWireMinorDamageMultiplier", "Damage Multiplier", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorDamageMultiplier, 1.0, 10.0);
        addBoolean("augmentDeadWireMinorCooldownEnabled", "Eye of the Storm Enabled", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorCooldownEnabled);
        // The cooldown multiplier is 0.05 to 1.0.
        addDouble("augmentDeadWireMinorCooldownMultiplier", "Cooldown Multiplier", "Augments", "Dead Wire Minor", c.augmentDeadWireMinorCooldownMultiplier, 0.05, 1.0);
        // Back in category "Other", after the Augments entries, because order follows the calls.
        addBoolean("scrapEnabled", "Scrap Enabled", "Other", "Scrap", c.scrapEnabled);
        addDouble("scrapDropChancePercent", "Base Scrap Drop Chance (%)", "Other", "Scrap", c.scrapDropChancePercent, 0.0, 100.0);
        // Revive time is 0.5 to 20 seconds, and invulnerability may be 0.
        addDouble("reviveTimeSeconds", "Revive Time (seconds)", "Other", "Downed", c.reviveTimeSeconds, 0.5, 20.0);
        addDouble("reviveInvulnerabilitySeconds", "Revive Invulnerability (seconds)", "Other", "Downed", c.reviveInvulnerabilitySeconds, 0.0, 10.0);
        // Bleedout is whole seconds, 5 to 300. The slowness level is 0 to 10.
        addInt("bleedoutTimeSeconds", "Bleedout Time (seconds)", "Other", "Downed", c.bleedoutTimeSeconds, 5, 300);
        addInt("downedSlownessLevel", "Downed Slowness Level", "Other", "Downed", c.downedSlownessLevel, 0, 10);
        addBoolean("keepInventoryBetweenRounds", "Keep Inventory Between Rounds", "Other", "Inventory", c.keepInventoryBetweenRounds);

        // Player regeneration in HP per second, 0 to 20.
        addDouble("regenHealthPerSecond", "Player Regen (HP/sec)", "Other", "Player", c.regenHealthPerSecond, 0.0, 20.0);
        // Jukebox volume is 0 to 10.
        addDouble("jukeboxVolume", "Jukebox Volume", "Other", "Jukebox", c.jukeboxVolume, 0.0, 10.0);
        // Two separate toggles decide sliding during games and outside them.
        addBoolean("slideDuringZombiesGamesEnabled", "Sliding During Zombies Games", "Other", "Sliding", c.slideDuringZombiesGamesEnabled);
        addBoolean("slideOutsideZombiesGamesEnabled", "Sliding Outside Zombies Games", "Other", "Sliding", c.slideOutsideZombiesGamesEnabled);

        // The first "Enable/Disable" entry, making it the fifteenth and last category drawn from
        // entries.
        addBoolean("allowBlockBreaking", "Break Blocks", "Enable/Disable", "World Interaction", c.allowBlockBreaking);
        addBoolean("allowChestInteraction", "Interact With Chests", "Enable/Disable", "World Interaction", c.allowChestInteraction);
        addBoolean("multiplayerDoorSplitPaymentEnabled", "Multiplayer Half Door Payments", "Enable/Disable", "World Interaction", c.multiplayerDoorSplitPaymentEnabled);
        // "HUD" here is a group, not a category. categories appends "HUD" as a category name on
        // its own.
        addBoolean("zombieHealthBarEnabled", "Zombie Health Bars", "Enable/Disable", "HUD", c.zombieHealthBarEnabled);
        addBoolean("damageIndicatorsEnabled", "Damage Indicators", "Enable/Disable", "HUD", c.damageIndicatorsEnabled);

        // One toggle per powerup type, with no null check because no config lookup is made. The
        // getter and setter call PowerupManager, so this state lives wherever PowerupManager keeps
        // it rather than in a ModConfigSpec value.
        for (PowerupManager.PowerupType type : PowerupManager.PowerupType.values()) {
            // Keys take the form "toggle.powerup." plus the enum constant name. The label adds "
            // Enabled" to displayName.
            addBooleanDynamic("toggle.powerup." + type.name(),
                    type.displayName() + " Enabled",
                    "Enable/Disable",
                    "Powerups",
                    () -> PowerupManager.isPowerupEnabled(type),
                    enabled -> PowerupManager.setPowerupEnabled(type, enabled));
        }

        // One toggle per gobblegum type that has a BooleanValue in gobblegumEnabled. The null
        // check is needed because addBoolean would otherwise throw while building its method
        // references.
        for (GobblegumManager.GobblegumType type : GobblegumManager.GobblegumType.values()) {
            // Looks up by name(), so map keys must match the enum constant names exactly.
            ModConfigSpec.BooleanValue enabled = c.gobblegumEnabled.get(type.name());
            if (enabled != null) {
                // Keys take the form "toggle.gobblegum." plus the constant name.
                addBoolean("toggle.gobblegum." + type.name(),
                        type.displayName() + " Enabled",
                        "Enable/Disable",
                        "Gobblegums",
                        enabled);
            }
        }

        // One toggle per perk type found in perkEnabled. It mirrors the Wunderfizz loop but reads
        // a different map, and its keys start with "toggle.perk.".
        for (ZombiePerkManager.PerkType type : ZombiePerkManager.PerkType.values()) {
            // Perks absent from perkEnabled get no toggle here, even if they have a Wunderfizz
            // entry.
            ModConfigSpec.BooleanValue enabled = c.perkEnabled.get(type.name());
            if (enabled != null) {
                addBoolean("toggle.perk." + type.name(),
                        type.displayName() + " Enabled",
                        "Enable/Disable",
                        "Perks",
                        enabled);
            }
        }
    }

    // ===== helpers =====

    private static void addInt(String key, String label, String category, String group,
                               ModConfigSpec.IntValue value, int min, int max) {
        // An anonymous Entry that captures the effectively final parameters. Each call appends
        // exactly one object to ENTRIES.
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            // Reads the IntValue at call time and widens it to double.
            @Override public double get() { return value.get(); }
            // Math.round rounds half up and returns a long, which is cast to int: 41.6 becomes 42,
            // 2.5 becomes 3, -2.5 becomes -2. apply clamps first, so values reaching here through
            // apply already lie within min and max.
            @Override public void set(double v) { value.set((int) Math.round(v)); }
            // Marks the entry as whole-number only, so editors can step by one.
            @Override public boolean isInteger() { return true; }
            @Override public boolean isBoolean() { return false; }
            // The bounds are the int arguments widened to double.
            @Override public double min() { return min; }
            @Override public double max() { return max; }
        });
    }

    /**
     * The decimal counterpart of addInt. It differs only in how set converts and in reporting
     * isInteger false.
     */
    private static void addDouble(String key, String label, String category, String group,
                                  ModConfigSpec.DoubleValue value, double min, double max) {
        // Appends one anonymous Entry per call, in call order.
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            @Override public double get() { return value.get(); }
            // Stores the double unchanged. No rounding happens, so apply's clamp is the only
            // adjustment.
            @Override public void set(double v) { value.set(v); }
            // Tells callers that fractional values are meaningful here.
            @Override public boolean isInteger() { return false; }
            @Override public boolean isBoolean() { return false; }
            @Override public double min() { return min; }
            @Override public double max() { return max; }
        });
    }

    /**
     * Adapts a BooleanValue to the dynamic form. Both method references bind to value when they
     * are created, so a null value throws NullPointerException right here rather than on first
     * use.
     */
    private static void addBoolean(String key, String label, String category, String group,
                                   ModConfigSpec.BooleanValue value) {
        // The getter unboxes the stored value for BooleanSupplier, and the setter receives the
        // Boolean that set derives.
        addBooleanDynamic(
                key,
                label,
                category,
                group,
                value::get,
                value::set
        );
    }

    /**
     * The common boolean builder, used directly by the powerup loop and through addBoolean. It
     * encodes on/off as 1.0 and 0.0 with fixed bounds of 0 to 1.
     */
    private static void addBooleanDynamic(String key, String label, String category, String group,
                                          BooleanSupplier getter, Consumer<Boolean> setter) {
        // Appends one anonymous Entry per call.
        ENTRIES.add(new Entry() {
            @Override public String key() { return key; }
            @Override public String label() { return label; }
            @Override public String category() { return category; }
            @Override public String group() { return group; }
            // Maps true to 1.0 and false to 0.0, so snapshot can hold booleans in the same Double
            // map.
            @Override public double get() { return getter.getAsBoolean() ? 1.0 : 0.0; }
            // Thresholds at 0.5: 0.7 turns the setting on and 0.49 turns it off. apply has already
            // clamped into 0 to 1.
            @Override public void set(double v) { setter.accept(v >= 0.5); }
            // Reports true so generic integer handling also covers booleans. Check isBoolean first
            // to tell them apart.
            @Override public boolean isInteger() { return true; }
            @Override public boolean isBoolean() { return true; }
            // Fixed bounds, so apply turns 5.0 into 1.0 (on) and -3.0 into 0.0 (off).
            @Override public double min() { return 0; }
            @Override public double max() { return 1; }
        });
    }

    /**
     * Registers an activation-count entry for one gobblegum constant, only if the config has one.
     * The category is always "Gobblegums" and the bounds are fixed at 1 to 1000.
     */
    private static void addGumActivations(ZombiesConfig config, String typeName, String label, String group) {
        // Looks up by the upper-case constant name passed in, such as "SHIELDS_UP".
        ModConfigSpec.IntValue value = config.gobblegumActivationCounts.get(typeName);
        // A gum without a count setting is silently skipped, so the caller can list every gum
        // without checking first.
        if (value != null) {
            // The key becomes "gobblegumActivations." plus the name, for example
            // "gobblegumActivations.FREE_FIRE".
            addInt("gobblegumActivations." + typeName, label, "Gobblegums", group, value, 1, 1000);
        }
    }

    // ===== Public queries =====

    public static List<String> categories() {
        // Collects each distinct category in first-seen order. With the current calls that is
        // Rounds, Zombies, Trials, Field Upgrades, Perks, World Interactions, Hellhounds,
        // Gobblegums, AATs, Other, Powerups, Equipment, Weapons, Augments, then Enable/Disable.
        // Duplicates collapse because the set keeps only the first occurrence.
        Set<String> set = new LinkedHashSet<>();
        for (Entry e : ENTRIES) set.add(e.category());
        // Adds "HUD" after all entry categories. No entry uses "HUD" as a category, only as a
        // group, so it lands last and the list has sixteen names. If an entry ever used it as a
        // category, it would stay at that earlier position.
        set.add("HUD");
        // Returns an unmodifiable copy, so callers cannot change the order or contents, and later
        // changes to ENTRIES do not alter a list already returned.
        return List.copyOf(set);
    }



    /**
     * A prefix test on the key. A null key returns false instead of throwing, and every key
     * starting with "mysteryBoxTacz" counts as TaCZ-only.
     */
    private static boolean isTaczOnlyOption(String key) {
        return key != null && key.startsWith("mysteryBoxTacz");
    }

    /**
     * Exports every entry's current value, keyed by entry key, in ENTRIES order. Booleans appear
     * as 1.0 or 0.0, and integers as whole-valued doubles.
     */
    public static Map<String, Double> snapshot() {
        // A LinkedHashMap keeps registration order. A key put twice would keep its first position
        // but the later value.
        Map<String, Double> map = new LinkedHashMap<>();
        // Reads TaCZ availability once, so every entry in this call sees the same answer.
        boolean taczAvailable = TaczCompatibility.isTaczAvailable();

        for (Entry e : ENTRIES) {
            // TaCZ-only entries are left out entirely when TaCZ is absent, rather than exported
            // with a placeholder, so the map has no such keys.
            if (isTaczOnlyOption(e.key()) && !taczAvailable) {
                continue;
            }

            // get reads the live config value, and autoboxing turns it into a Double for the map.
            map.put(e.key(), e.get());
        }

        // Returns a new map on each call. The caller may modify it without affecting any entry
        // until it is passed to apply.
        return map;
    }

    /**
     * Writes back every entry whose key appears in the map, in ENTRIES order. Keys that match no
     * entry are ignored. Each write goes straight to the entry's setter; apply does not batch or
     * roll back if a later set throws.
     */
    public static void apply(Map<String, Double> values) {
        // Read once per call, matching snapshot's behaviour, so a map taken by snapshot and
        // applied under the same conditions covers the same keys.
        boolean taczAvailable = TaczCompatibility.isTaczAvailable();

        for (Entry e : ENTRIES) {
            // When TaCZ is absent, values for TaCZ-only keys are ignored even if the map contains
            // them.
            if (isTaczOnlyOption(e.key()) && !taczAvailable) {
                continue;
            }

            // An absent key or a null value leaves that entry unchanged, so a partial map updates
            // only the keys it lists.
            Double v = values.get(e.key());
            if (v != null) {
                // Clamps to the entry's bounds before set. For maxLobbyPlayers (1 to 8), 12.0
                // becomes 8.0 and is stored as 8. For an integer entry, 3.6 passes the clamp and
                // set rounds it to 4. For a boolean, 0.6 stays 0.6 and set turns it on.
                e.set(Math.max(e.min(), Math.min(e.max(), v)));
            }
        }
    }
}
