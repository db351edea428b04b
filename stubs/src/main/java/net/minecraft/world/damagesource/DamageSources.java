// Stand-in for Minecraft 1.21.1: DamageSources, the factory of common damage sources for a level.
package net.minecraft.world.damagesource;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;

public class DamageSources {
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> TYPES = new LinkedHashMap<>();
    private static final Map<DamageType, ResourceKey<DamageType>> KEYS = new IdentityHashMap<>();
    private static final Map<String, Set<ResourceKey<DamageType>>> TAGS = new HashMap<>();

    static {
        for (java.lang.reflect.Field f : DamageTypes.class.getFields()) {
            try {
                @SuppressWarnings("unchecked") ResourceKey<DamageType> key = (ResourceKey<DamageType>) f.get(null);
                String msg = switch (key.location().getPath()) {
                    case "player_attack" -> "player";
                    case "mob_attack", "mob_attack_no_aggro" -> "mob";
                    case "out_of_world" -> "outOfWorld";
                    case "player_explosion" -> "explosion.player";
                    case "in_fire" -> "inFire";
                    case "on_fire" -> "onFire";
                    case "in_wall" -> "inWall";
                    case "generic_kill" -> "genericKill";
                    default -> key.location().getPath();
                };
                float exhaustion = switch (key.location().getPath()) {
                    case "starve", "out_of_world", "generic_kill", "magic", "indirect_magic", "wither", "drown", "fall" -> 0f;
                    default -> 0.1f;
                };
                DamageType type = new DamageType(msg, exhaustion);
                TYPES.put(key, Holder.direct(type));
                KEYS.put(type, key);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        tag("is_explosion", DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION, DamageTypes.FIREWORKS, DamageTypes.BAD_RESPAWN_POINT, DamageTypes.WIND_CHARGE);
        tag("is_fall", DamageTypes.FALL, DamageTypes.STALAGMITE);
        tag("is_fire", DamageTypes.IN_FIRE, DamageTypes.CAMPFIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.FIREBALL);
        tag("is_projectile", DamageTypes.ARROW, DamageTypes.TRIDENT, DamageTypes.MOB_PROJECTILE, DamageTypes.UNATTRIBUTED_FIREBALL, DamageTypes.FIREBALL, DamageTypes.WITHER_SKULL, DamageTypes.THROWN, DamageTypes.WIND_CHARGE);
        tag("is_lightning", DamageTypes.LIGHTNING_BOLT);
        tag("is_drowning", DamageTypes.DROWN);
        tag("is_freezing", DamageTypes.FREEZE);
        tag("bypasses_invulnerability", DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
        tag("bypasses_armor", DamageTypes.ON_FIRE, DamageTypes.IN_WALL, DamageTypes.CRAMMING, DamageTypes.DROWN, DamageTypes.FLY_INTO_WALL,
                DamageTypes.GENERIC, DamageTypes.WITHER, DamageTypes.DRAGON_BREATH, DamageTypes.STARVE, DamageTypes.FALL, DamageTypes.FREEZE,
                DamageTypes.STALAGMITE, DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL,
                DamageTypes.SONIC_BOOM, DamageTypes.OUTSIDE_BORDER);
        tag("bypasses_effects", DamageTypes.STARVE);
        tag("bypasses_resistance", DamageTypes.FELL_OUT_OF_WORLD, DamageTypes.GENERIC_KILL);
        tag("no_knockback", DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION, DamageTypes.BAD_RESPAWN_POINT, DamageTypes.IN_FIRE,
                DamageTypes.LIGHTNING_BOLT, DamageTypes.ON_FIRE, DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.IN_WALL, DamageTypes.CRAMMING,
                DamageTypes.DROWN, DamageTypes.STARVE, DamageTypes.CACTUS, DamageTypes.FALL, DamageTypes.FLY_INTO_WALL, DamageTypes.FELL_OUT_OF_WORLD,
                DamageTypes.MAGIC, DamageTypes.WITHER, DamageTypes.DRAGON_BREATH, DamageTypes.FREEZE, DamageTypes.GENERIC_KILL, DamageTypes.OUTSIDE_BORDER);
        tag("is_player_attack", DamageTypes.PLAYER_ATTACK);
        tag("witch_resistant_to", DamageTypes.MAGIC, DamageTypes.INDIRECT_MAGIC, DamageTypes.SONIC_BOOM, DamageTypes.THORNS);
    }

    @SafeVarargs
    private static void tag(String path, ResourceKey<DamageType>... keys) { TAGS.put(path, new HashSet<>(Arrays.asList(keys))); }
    static Set<ResourceKey<DamageType>> tagMembers(TagKey<DamageType> tag) { return TAGS.get(tag.location().getPath()); }
    static ResourceKey<DamageType> keyOf(DamageType type) { return KEYS.get(type); }

    private final DamageSource generic = source(DamageTypes.GENERIC);

    /**
     * Ignores the registry access: every source draws on the static table built from the
     * DamageTypes fields, while Minecraft looks damage types up in the given registries.
     */
    public DamageSources(RegistryAccess registryAccess) { }
    public DamageSources() { }

    /**
     * A key missing from the table gives a source with a null type holder here, where Minecraft's
     * registry lookup throws.
     */
    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(TYPES.get(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(TYPES.get(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(TYPES.get(key), direct, causing); }

    public DamageSource generic() { return generic; }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL); }
    public DamageSource drown() { return source(DamageTypes.DROWN); }
    public DamageSource starve() { return source(DamageTypes.STARVE); }
    public DamageSource fall() { return source(DamageTypes.FALL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource freeze() { return source(DamageTypes.FREEZE); }
    public DamageSource cramming() { return source(DamageTypes.CRAMMING); }
    public DamageSource hotFloor() { return source(DamageTypes.HOT_FLOOR); }
    public DamageSource cactus() { return source(DamageTypes.CACTUS); }
    public DamageSource sting(LivingEntity mob) { return source(DamageTypes.STING, mob); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource noAggroMobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK_NO_AGGRO, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource thrown(Entity projectile, Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }
    public DamageSource sonicBoom(Entity entity) { return source(DamageTypes.SONIC_BOOM, entity); }
    /**
     * Picks player_explosion only when the cause is a Player; Minecraft picks it whenever both
     * entities are non-null.
     */
    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
    public DamageSource badRespawnPointExplosion(Vec3 pos) { return new DamageSource(TYPES.get(DamageTypes.BAD_RESPAWN_POINT), pos); }
}
