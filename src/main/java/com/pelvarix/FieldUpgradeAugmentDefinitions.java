/*
 * Static catalogue of augments for each field upgrade type, each with a stable id, a MAJOR or
 * MINOR tier, a display name and a description. The static initializer fills an EnumMap through
 * add, then gives every enum constant an entry and freezes each list, so all and forTier always
 * return a list that callers cannot alter. Lookups work by type, by type and tier, or by id across
 * all types. Whether an augment counts as active is a separate check against ZombiesConfig. Order
 * within each list follows the order of the add calls.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class FieldUpgradeAugmentDefinitions {
    /**
     * forTier compares against these constants with ==, which is exact for enum values.
     */
    public enum Tier {
        MAJOR,
        MINOR
    }

    /**
     * fieldUpgrade repeats the map key the entry is filed under, so a definition found by id still
     * carries its type.
     */
    public record Definition(
            String id,
            FieldUpgradeManager.FieldUpgradeType fieldUpgrade,
            Tier tier,
            String name,
            String description
    ) {
    }

    /**
     * Keyed by enum, so values() iteration follows the declaration order of FieldUpgradeType; the
     * lists are mutable only during static initialization and are replaced by unmodifiable views
     * at its end.
     */
    private static final Map<FieldUpgradeManager.FieldUpgradeType, List<Definition>> DEFINITIONS =
            new EnumMap<>(FieldUpgradeManager.FieldUpgradeType.class);

    static {
        // Each type below gets three MAJOR entries followed by three MINOR ones; a repeated id
        // anywhere would only ever resolve to the first match in findById.
        add("apothicon_unlimited_blade_works",  FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MAJOR, "Unlimited Blade Works",   "Killing enemies very slightly extends Apothicon Sword's duration.");
        add("apothicon_soul_reaper",            FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MAJOR, "Soul Reaper",             "Replaces right-click jump with a black hole that draws in and damages enemies.");
        add("apothicon_azure_blitz",            FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MAJOR, "Azure Blitz",             "Releasing the sword sends it straight forward and then back before roaming.");
        add("apothicon_shadowmans_blessing",    FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MINOR, "Shadowman's Blessing",   "Slightly increases Apothicon Sword duration.");
        add("apothicon_mugen_style",            FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MINOR, "Mugen Style",            "The released Apothicon Sword swings faster.");
        add("apothicon_soul_globes",            FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD,  Tier.MINOR, "Soul Globes",            "Enemies killed by the sword may drop healing Soul Globes.");
        // The id, not the display name, is what findById matches and what isImplemented checks in
        // config, so a name such as Shadow Assassin for aether_silent_reaper does not take part in
        // lookups.
        add("aether_silent_reaper",             FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MAJOR, "Shadow Assassin",         "Melee kills while Aether Shroud is active extend its invisibility duration.");
        add("aether_shared_veil",               FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MAJOR, "Phantom Thieves",         "Activating Aether Shroud also grants invisibility to nearby teammates.");
        add("aether_phantom_decoy",             FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MAJOR, "Shadow Clone",            "Activating Aether Shroud sends out a clone that draws nearby enemies toward it.");
        add("aether_double_veil",               FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MINOR, "Double Veil",             "Increases Aether Shroud's maximum charges by 1.");
        add("aether_lingering_shroud",          FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MINOR, "Lingering Shroud",        "Aether Shroud's invisibility lasts longer.");
        add("aether_phase_burst",               FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD,    Tier.MINOR, "Phase Rush",              "Activation heavily damages nearby enemies and grants a movement-speed boost while invisible.");
        add("healing_second_wind",              FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MAJOR, "Necromancy",              "Healing Aura revives dead teammates with their weapons restored, but does not restore lost perks.");
        add("healing_rapid_recovery",           FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MAJOR, "Mediarahan",              "Targets healed by Healing Aura regenerate health faster for a short time.");
        add("healing_perk_preservation",        FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MAJOR, "Healing Hand",            "Teammates revived by Healing Aura retain some of the perks they lost when they went down.");
        add("healing_overflow",                 FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MINOR, "Overflowing Light",       "Healing beyond maximum health grants temporary overhealth.");
        add("healing_battle_remedy",            FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MINOR, "Gold Dust",               "Healed players gain a small damage boost for a short time.");
        add("healing_fortified_recovery",       FieldUpgradeManager.FieldUpgradeType.HEALING_AURA,     Tier.MINOR, "Protective Light",        "Healed players gain increased damage resistance for a short time.");
        add("dark_event_horizon",               FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MAJOR, "Hollow Purple",           "Replaces the beams with a large purple orb that travels forward, damages enemies it passes through, and explodes at the end of its path.");
        add("dark_endless_night",               FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MAJOR, "Endless Night",           "Greatly increases Dark Flare's duration.");
        add("dark_umbral_rescue",               FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MAJOR, "Umbral Rescue",           "Dark Flare beams heal teammates they touch and can revive downed teammates.");
        add("dark_deep_reserve",                FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MINOR, "Reserved Darkness",       "Increases Dark Flare's maximum charges by 1.");
        add("dark_gravitic_drag",               FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MINOR, "Almighty Push",           "Enemies hit by Dark Flare are slowed.");
        add("dark_wide_beam",                   FieldUpgradeManager.FieldUpgradeType.DARK_FLARE,       Tier.MINOR, "Wider Beam",              "Greatly increases the size of Dark Flare's beams.");
        add("toxic_volatile_spores",            FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MAJOR, "Hollownest",              "Enemies killed inside Toxic Growth explode, damaging and slowing nearby enemies.");
        add("toxic_thornbound",                 FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MAJOR, "Charming Thorns",         "The first enemy tangled by each Toxic Growth becomes charmed and fights other enemies.");
        add("toxic_deep_roots",                 FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MAJOR, "Deep Roots",              "Increases Toxic Growth's radius and briefly slows enemies after they leave the growth.");
        add("toxic_vital_harvest",              FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MINOR, "Life Fruit",              "Enemies killed by Toxic Growth have a chance to drop fruit that grants overhealth.");
        add("toxic_second_bloom",               FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MINOR, "Second Bloom",            "Increases Toxic Growth's maximum charges by 1.");
        add("toxic_entangling_vines",           FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH,     Tier.MINOR, "Entangling Vines",        "Enemies moving through Toxic Growth are slowed even further.");
        // Id prefixes follow the type, but no lookup parses them; each entry's type comes only
        // from the second argument.
        add("mine_cluster_burst",               FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MAJOR, "Cluster Bombs",           "After its first detonation, Energy Mine splits into 3 smaller mines that scatter and detonate once each.");
        add("mine_sentry_core",                 FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MAJOR, "Energy Turret",           "Energy Mine becomes a turret that repeatedly fires at one target at a time instead of detonating normally.");
        add("mine_orbital_mines",               FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MAJOR, "Orbital Mines",           "Three Energy Mines orbit the player and detonate individually when an enemy comes close.");
        add("mine_magnetic_lure",               FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MINOR, "Spirit Lure",             "Energy Mine attracts nearby normal enemies for a short time.");
        add("mine_extra_payload",               FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MINOR, "Extra Mines",             "Increases Energy Mine's maximum charges by 1.");
        add("mine_overclocked_fuse",            FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE,      Tier.MINOR, "Overclocked",             "Increases Energy Mine's detonation count and active duration.");
        add("ring_ember_rounds",                FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MAJOR, "Ashen One",               "While firing from inside Ring of Fire, your weapon occasionally launches a fireball.");
        add("ring_scorched_earth",              FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MAJOR, "Firekeeper",              "Weapon hits made inside Ring of Fire can create temporary pools of fire beneath enemies.");
        add("ring_inferno_core",                FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MAJOR, "Ember",                   "Greatly increases Ring of Fire's contact damage against enemies inside the ring.");
        add("ring_sustained_burn",              FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MINOR, "Longer Flame",            "Increases Ring of Fire's duration.");
        add("ring_heat_gradient",               FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MINOR, "Burning Soul",            "Enemies inside Ring of Fire take more damage the closer they are to you.");
        add("ring_backdraft",                   FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE,     Tier.MINOR, "Heatwave",                "Activating Ring of Fire knocks back all nearby enemies.");
        add("tesla_chain_pulse",                FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MAJOR, "Chain Pulse",             "While Tesla Storm is active, it periodically releases electric charges that stun and damage nearby enemies.");
        add("tesla_thunderclap",                FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MAJOR, "Thunderclap",             "Activating Tesla Storm releases an electric explosion that damages and stuns nearby enemies.");
        add("tesla_conductive_network",         FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MAJOR, "Conductive Network",      "Tesla Storm deals more damage for each allied player connected to the field.");
        add("tesla_extended_circuit",           FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MINOR, "Longer Storm",            "Increases Tesla Storm's duration.");
        add("tesla_live_wire",                  FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MINOR, "Amped Up",                "The user and all connected teammates gain increased movement speed while Tesla Storm is active.");
        add("tesla_long_reach",                 FieldUpgradeManager.FieldUpgradeType.TESLA_STORM,      Tier.MINOR, "Longer Signal",           "Increases the distance at which Tesla Storm can connect to teammates.");

        // Types with no add calls get an empty list here, so after this loop every enum constant
        // has an entry.
        for (FieldUpgradeManager.FieldUpgradeType type : FieldUpgradeManager.FieldUpgradeType.values()) {
            DEFINITIONS.computeIfAbsent(type, ignored -> new ArrayList<>());
            // Each list becomes an unmodifiable view; an add after this point would reach the
            // wrapped list through computeIfAbsent and throw UnsupportedOperationException.
            DEFINITIONS.put(type, Collections.unmodifiableList(DEFINITIONS.get(type)));
        }
    }

    private FieldUpgradeAugmentDefinitions() {
    }

    /**
     * Creates the type's list on first use and appends to it, so order within a type is call
     * order; this is valid only during static initialization, before the lists are frozen.
     */
    private static void add(String id, FieldUpgradeManager.FieldUpgradeType type, Tier tier, String name, String description) {
        DEFINITIONS.computeIfAbsent(type, ignored -> new ArrayList<>())
                .add(new Definition(id, type, tier, name, description));
    }

    /**
     * A null type gives an empty immutable list instead of failing; otherwise this returns the
     * frozen list for the type, for example the six DARK_FLARE entries in add order.
     */
    public static List<Definition> all(FieldUpgradeManager.FieldUpgradeType type) {
        return type == null ? List.of() : DEFINITIONS.getOrDefault(type, List.of());
    }

    /**
     * Null arguments give an empty list rather than an exception.
     */
    public static List<Definition> forTier(FieldUpgradeManager.FieldUpgradeType type, Tier tier) {
        if (type == null || tier == null) {
            return List.of();
        }

        // Stream.toList builds a new unmodifiable list on each call; for each type filled above
        // and either tier it has three entries, e.g. RING_OF_FIRE with MINOR gives Longer Flame,
        // Burning Soul and Heatwave.
        return all(type).stream()
                .filter(definition -> definition.tier() == tier)
                .toList();
    }

    /**
     * A definition counts only when its id is enabled in ZombiesConfig; a null definition, such as
     * findById returns for an unknown id, is never implemented.
     */
    public static boolean isImplemented(Definition definition) {
        return definition != null && ZombiesConfig.INSTANCE.isFieldUpgradeAugmentEnabled(definition.id());
    }

    /**
     * Linear scan over every list, by enum order of type and then by add order; null, blank or
     * unknown ids give null, so callers must handle a null result.
     */
    public static Definition findById(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }

        for (List<Definition> definitions : DEFINITIONS.values()) {
            for (Definition definition : definitions) {
                // Matching is exact and case-sensitive, so Mine_Cluster_Burst would not find
                // mine_cluster_burst.
                if (id.equals(definition.id())) {
                    return definition;
                }
            }
        }
        return null;
    }
}
