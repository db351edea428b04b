// Stand-in for Minecraft 1.21.1: vanilla damage type tags (members listed by id in this host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile");
    public static final TagKey<DamageType> IS_FALL = create("is_fall");
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_LIGHTNING = create("is_lightning");
    public static final TagKey<DamageType> IS_DROWNING = create("is_drowning");
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<DamageType> IS_PLAYER_ATTACK = create("is_player_attack");
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield");
    public static final TagKey<DamageType> BYPASSES_ENCHANTMENTS = create("bypasses_enchantments");
    public static final TagKey<DamageType> NO_KNOCKBACK = create("no_knockback");
    public static final TagKey<DamageType> NO_IMPACT = create("no_impact");
    public static final TagKey<DamageType> NO_ANGER = create("no_anger");

    static {
        // The members are a fixed list of vanilla ids here, unlike the game, which loads each
        // damage type tag from data packs, so a mod or data pack that adds damage types to these
        // tags changes nothing in this stub.
        add(IS_EXPLOSION, "explosion", "player_explosion", "fireworks", "bad_respawn_point", "wind_charge");
        add(IS_FIRE, "in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
        add(IS_PROJECTILE, "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown", "wind_charge");
        add(IS_FALL, "fall", "stalagmite", "ender_pearl");
        add(BYPASSES_ARMOR, "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath",
                "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border");
        add(BYPASSES_INVULNERABILITY, "out_of_world", "generic_kill");
        add(IS_LIGHTNING, "lightning_bolt");
        add(IS_DROWNING, "drown");
        add(IS_FREEZING, "freeze");
        add(IS_PLAYER_ATTACK, "player_attack");
        add(BYPASSES_RESISTANCE, "out_of_world", "generic_kill");
        add(BYPASSES_EFFECTS, "starve");
        add(BYPASSES_SHIELD, "falling_anvil", "falling_stalactite", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic",
                "wither", "dragon_breath", "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                "generic_kill", "sonic_boom", "outside_border");
        add(BYPASSES_ENCHANTMENTS, "sonic_boom");
        add(NO_KNOCKBACK, "explosion", "player_explosion", "bad_respawn_point", "in_fire", "lightning_bolt", "on_fire", "lava", "hot_floor",
                "in_wall", "cramming", "drown", "starve", "cactus", "fall", "ender_pearl", "fly_into_wall", "out_of_world", "generic", "magic",
                "wither", "dragon_breath", "dry_out", "sweet_berry_bush", "freeze", "stalagmite", "outside_border", "generic_kill", "campfire");
        add(NO_IMPACT, "drown");
        add(NO_ANGER, "mace_smash");
    }

    private DamageTypeTags() {}

    private static void add(TagKey<DamageType> tag, String... ids) {
        for (String id : ids) TagKey.addMembers(tag, ResourceLocation.withDefaultNamespace(id));
    }

    private static TagKey<DamageType> create(String name) { return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name)); }
}
