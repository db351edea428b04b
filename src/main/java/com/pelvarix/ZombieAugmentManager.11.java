package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvarix.config.ZombiesConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ResourceLocation SPEED_COLA_RELOAD_MOVE_MODIFIER_ID = PelvaRix.loc("augment_speed_cola_reload_move");
    private static final Map<UUID, Long> SPEED_RELOAD_MOVE_UNTIL = new HashMap<>();
    private static final Set<UUID> AUGMENT_DAMAGE_GUARD = new HashSet<>();
    private static final Map<UUID, Long> WIDOW_SLOW_FIELD_UNTIL = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> FRIENDLY_SPIDERS = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> BABY_WOLVES = new HashMap<>();
    private static final List<BloodMendOrbState> BLOOD_MEND_ORBS = new ArrayList<>();
    private static final Map<UUID, BleedState> BLEEDS = new HashMap<>();
    private static final Map<UUID, Long> LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL = new HashMap<>();
    private static AugmentStore store;

    private static void spawnBabyWolf(ServerPlayer owner, Vec3 position) {
        ServerLevel level = owner.serverLevel();
        Wolf wolf = EntityType.WOLF.create(level);
        if (wolf == null) {
            return;
        }

        wolf.setBaby(true);
        wolf.moveTo(position.x, position.y, position.z, owner.getYRot(), 0F);
        wolf.addTag("zombies_friendly_blood_wolf_baby");
        wolf.setInvulnerable(true);
        wolf.setOrderedToSit(false);
        setAttributeBase(wolf, Attributes.ATTACK_DAMAGE, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfDamage.get());
        setAttributeBase(wolf, Attributes.MOVEMENT_SPEED, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfSpeed.get());
        // A wolf the level refused to add is never tracked.
        if (!level.addFreshEntity(wolf)) {
            return;
        }

        long lunaExpires = ZombiePerkManager.getActiveLunaExpiresAtTick(owner);
        // A running Luna outlasts the configured lifetime and is used instead. Otherwise seconds
        // are turned into ticks, at least one, e.g. 7.5 s gives 150 ticks.
        long expires = lunaExpires > level.getGameTime()
            ? lunaExpires
            : level.getGameTime() + Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfDurationSeconds.get() * 20.0D));
        BABY_WOLVES.put(wolf.getUUID(), new FriendlyCompanionState(wolf.getUUID(), owner.getUUID(), level.dimension(), expires));
    }

    private static void tickFriendlyCompanions(MinecraftServer server, long now) {
        tickCompanionMap(server, now, FRIENDLY_SPIDERS);
        tickCompanionMap(server, now, BABY_WOLVES);
    }

    private static void tickCompanionMap(MinecraftServer server, long now, Map<UUID, FriendlyCompanionState> companions) {
        Iterator<Map.Entry<UUID, FriendlyCompanionState>> iterator = companions.entrySet().iterator();
        while (iterator.hasNext()) {
            FriendlyCompanionState state = iterator.next().getValue();
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }

            Entity raw = level.getEntity(state.entityId());
            // Companions that are not currently loaded are kept until they can be found again
            if (raw == null) {
                continue;
            }
            // Anything no longer a living Mob is dropped from tracking without discarding.
            if (!(raw instanceof Mob mob) || mob.isRemoved() || !mob.isAlive()) {
                iterator.remove();
                continue;
            }

            // Expired companions are removed from the world, not just forgotten.
            if (now >= state.expiresAtTick()) {
                mob.discard();
                iterator.remove();
                continue;
            }

            // Re-applied every tick, and any round enemy aiming at the companion is retargeted, so
            // zombies never fight companions.
            mob.setInvulnerable(true);
            for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
                if (enemy instanceof Mob enemyMob && enemyMob.getTarget() == mob) {
                    enemyMob.setTarget(null);
                }
            }

            LivingEntity target = findNearestAugmentEnemy(mob, level, 24.0D);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            if (target != null) {
                mob.setTarget(target);
                mob.getNavigation().moveTo(target, 1.2D);
                // Melee reach is 2 blocks (squared 4). Hits land at most once a second, on game
                // ticks divisible by 20, so all companions strike on the same tick.
                if (mob.distanceToSqr(target) <= 4.0D && now % 20L == 0L) {
                    mob.doHurtTarget(target);
                    if (target instanceof Mob enemyMob && enemyMob.getTarget() == mob) {
                        enemyMob.setTarget(null);
                    }
                }
            } else if (owner != null && owner.level() == level && mob.distanceToSqr(owner) > 12.0D) {
                mob.getNavigation().moveTo(owner, 1.15D);
            }
        }
    }

    private static LivingEntity findNearestAugmentEnemy(Mob mob, ServerLevel level, double radius) {
        LivingEntity nearest = null;
        // Starting at radius squared limits the result to the sphere, not the whole inflated box.
        // Returns null when nothing qualifies.
        double best = radius * radius;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
            double d = mob.distanceToSqr(enemy);
            if (d < best) {
                best = d;
                nearest = enemy;
            }
        }
        return nearest;
    }

    private static void tickWidowsSlowField(ServerPlayer player, long now) {
        Long until = WIDOW_SLOW_FIELD_UNTIL.get(player.getUUID());
        if (until == null) {
            return;
        }
        // Uses > so the field still works on the until tick itself. It also ends early as soon as
        // the player loses Winter's Wail.
        if (now > until || !hasWintersWail(player)) {
            WIDOW_SLOW_FIELD_UNTIL.remove(player.getUUID());
            return;
        }

        double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldRadius.get());
        int maximumLevel = Math.max(1, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldLevel.get());
        double radiusSqr = radius * radius;
        for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
            double distanceSqr = player.distanceToSqr(enemy);
            // The inflated box is a cube, so this skips its corners and keeps the field circular.
            if (distanceSqr > radiusSqr) {
                continue;
            }
            // 1.0 at the player's position, falling to 0.0 at the radius.
            double closeness = 1.0D - Math.min(1.0D, Math.sqrt(distanceSqr) / radius);
            // Scales slowness with closeness. With maximumLevel 3 an enemy at the centre gets
            // ceil(1 + 1*2) = 3, at half radius ceil(1 + 0.5*2) = 2, and at the edge 1. The result
            // is always clamped to 1..maximumLevel.
            int effectiveLevel = Math.max(1, Math.min(maximumLevel, (int) Math.ceil(1.0D + closeness * Math.max(0, maximumLevel - 1))));
            // Amplifier is level minus one. The 12-tick duration is refreshed every tick the enemy
            // stays inside, so slowness fades shortly after it leaves.
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, effectiveLevel - 1, false, false));
            ZombiePerkManager.markWidowsAuraVictim(player, enemy, until);
        }

        // Outlines the field radius with 24 puffs, 15 degrees apart.
        int ringPoints = 24;
        for (int i = 0; i < ringPoints; i++) {
            double angle = (Math.PI * 2.0D) * i / ringPoints;
            player.serverLevel().sendParticles(
                ParticleTypes.POOF,
                player.getX() + Math.cos(angle) * radius,
                player.getY() + 0.12D,
                player.getZ() + Math.sin(angle) * radius,
                1,
                0.02D,
                0.03D,
                0.02D,
                0.0D
            );
        }
    }

    private static void applyBleed(ServerPlayer owner, LivingEntity target, double durationSeconds, int intervalTicks, float damage) {
        if (owner == null || target == null || damage <= 0F) {
            return;
        }
        long now = owner.serverLevel().getGameTime();
        // Duration is floored at 0.1 s, so at least 2 ticks, e.g. 3 s gives 60 ticks. The first
        // hit comes one interval after applying.
        long expires = now + Math.max(1L, Math.round(Math.max(0.1D, durationSeconds) * 20.0D));
        // One bleed per target: a new bleed replaces the old one, including its owner and timer.
        BLEEDS.put(target.getUUID(), new BleedState(
            target.getUUID(),
            owner.getUUID(),
            owner.serverLevel().dimension(),
            expires,
            now + Math.max(1, intervalTicks),
            Math.max(1, intervalTicks),
            damage
        ));
    }

    private static void tickBleeds(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, BleedState>> iterator = BLEEDS.entrySet().iterator();
        while (iterator.hasNext()) {
            BleedState state = iterator.next().getValue();
            ServerLevel level = server.getLevel(state.dimension);
            if (level == null) {
                continue;
            }

            Entity raw = level.getEntity(state.targetId);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId);
            // Unlike companions, a bleed ends when its target is unloaded or its owner goes
            // offline.
            if (!(raw instanceof LivingEntity target) || !target.isAlive() || owner == null || now > state.expiresAtTick) {
                iterator.remove();
                continue;
            }
            if (now < state.nextDamageTick) {
                continue;
            }
            // Scheduled from now, not from the previous due tick, so a late tick never triggers
            // catch-up hits.
            state.nextDamageTick = now + state.intervalTicks;
            // Bleed ticks should not knock the target back
            Vec3 previousVelocity = target.getDeltaMovement();
            hurtAsAugment(owner, target, state.damage);
            target.setDeltaMovement(previousVelocity);
            // Marks the restored velocity for sending to clients, so the cancelled knockback is
            // not shown.
            target.hurtMarked = true;
            level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(), target.getY() + target.getBbHeight() * 0.6D, target.getZ(), 3, 0.18D, 0.25D, 0.18D, 0.01D);
        }
    }

    private static void setAttributeBase(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    public static void markLightMendRecipientBuff(ServerPlayer player, int durationTicks) {
        if (player == null || durationTicks <= 0) {
            return;
        }
        // Overwrites rather than extends: a shorter new buff cuts the current one short.
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + durationTicks);
    }

    private static void tickBloodMendOrbs(MinecraftServer server, long now) {
        Iterator<BloodMendOrbState> iterator = BLOOD_MEND_ORBS.iterator();
        var red = new DustParticleOptions(new Vector3f(0.95F, 0.05F, 0.05F), 1.2F);
        while (iterator.hasNext()) {
            BloodMendOrbState state = iterator.next();
            ServerLevel level = server.getLevel(state.dimension());
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            // An orb whose owner is offline, dead, in another dimension or past expiry disappears
            // without healing.
            if (level == null || owner == null || owner.level() != level || !owner.isAlive() || now >= state.expiresAtTick()) {
                iterator.remove();
                continue;
            }

            Vec3 target = owner.position().add(0.0D, 1.0D, 0.0D);
            Vec3 delta = target.subtract(state.position);
            // Pickup point is one block above the owner's feet. Within 0.65 blocks the orb heals
            // once and is removed.
            if (delta.length() <= 0.65D) {
                owner.heal(state.healAmount());
                level.sendParticles(red, owner.getX(), owner.getY() + 1.0D, owner.getZ(), 16, 0.25D, 0.35D, 0.25D, 0.02D);
                iterator.remove();
                continue;
            }

            // Step grows with distance, minimum 0.12 per tick. At 4 blocks it is 0.26, and from
            // about 8.6 blocks on it is capped at 0.42. The cap is below the 0.65 pickup range, so
            // the orb cannot skip past the owner.
            state.position = state.position.add(delta.normalize().scale(Math.min(0.42D, 0.12D + delta.length() * 0.035D)));
            level.sendParticles(red, state.position.x, state.position.y, state.position.z, 4, 0.05D, 0.05D, 0.05D, 0.005D);
        }
    }

    private static boolean isDirectMeleeHeadshot(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return false;
        }
        Vec3 start = player.getEyePosition();
        // The ray reaches at least 8 blocks and always 4 beyond the target.
        Vec3 end = start.add(player.getViewVector(1.0F).scale(Math.max(8.0D, player.distanceTo(target) + 4.0D)));
        Optional<Vec3> hit = target.getBoundingBox().clip(start, end);
        if (hit.isEmpty()) {
            return false;
        }
        AABB box = target.getBoundingBox();
        // The top quarter of the box counts as the head. A 2-block-tall box starting at y 64 needs
        // a hit at y 65.5 or higher.
        return hit.get().y >= box.minY + (box.maxY - box.minY) * 0.75D;
    }

    private static void applyReloadMoveBonus(ServerPlayer player) {
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) {
            return;
        }
        // Removed first so every reload replaces the bonus instead of stacking a second modifier
        // with the same id.
        movement.removeModifier(SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
        // A multiplier of 1.25 adds 0.25 of total speed, i.e. x1.25. At 1.0 or below no modifier
        // is added, but the timer below is still set.
        double amount = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadMoveMultiplier.get() - 1.0D);
        if (amount > 0.0D) {
            movement.addTransientModifier(new AttributeModifier(
                SPEED_COLA_RELOAD_MOVE_MODIFIER_ID,
                amount,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
            ));
        }
        long duration = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadMoveDurationSeconds.get() * 20.0D));
        SPEED_RELOAD_MOVE_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + duration);
    }

    private static void updateReloadMoveModifier(ServerPlayer player, long now) {
        long until = SPEED_RELOAD_MOVE_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        // A missing entry defaults to Long.MIN_VALUE and always expires. The bonus lasts through
        // the until tick and ends at once if the augment is lost.
        if (until >= now && hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_MOVE)) {
            return;
        }
        SPEED_RELOAD_MOVE_UNTIL.remove(player.getUUID());
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
    }

    private static void hurtAsAugment(ServerPlayer owner, LivingEntity target, float damage) {
        if (owner == null || target == null || damage <= 0F || !target.isAlive()) {
            return;
        }
        // The owner sits in the guard set only while this hurt call runs. The finally clears it
        // even if hurt throws, so the mark never outlives the hit.
        AUGMENT_DAMAGE_GUARD.add(owner.getUUID());
        try {
            target.hurt(owner.serverLevel().damageSources().playerAttack(owner), damage);
        } finally {
            AUGMENT_DAMAGE_GUARD.remove(owner.getUUID());
        }
    }

    // A zero-value luck modifier that only marks the player as having the given state
    private static void updateMarkerModifier(ServerPlayer player, ResourceLocation id, boolean enabled) {
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        if (luck == null) {
            return;
        }
        AttributeModifier existing = luck.getModifier(id);
        if (!enabled) {
            if (existing != null) {
                luck.removeModifier(id);
            }
            return;
        }
        // Only added when absent, so calling this every tick never re-adds the same id.
        if (existing == null) {
            luck.addTransientModifier(new AttributeModifier(id, 0.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null && instance.getModifier(id) != null) {
            instance.removeModifier(id);
        }
    }

    private static boolean isAtOrBelowHealthPercent(ServerPlayer player, double percent) {
        if (player == null || player.getMaxHealth() <= 0F) {
            return false;
        }
        // Percent is clamped to 0..100. Example: 6 of 20 health is 0.3, which counts as at or
        // below 35 percent.
        return player.getHealth() / player.getMaxHealth() <= Math.max(0.0D, Math.min(100.0D, percent)) / 100.0D;
    }

    /**
     * The player behind the damage is looked up in order: the source entity, then a direct player,
     * then the owner of a projectile.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }
        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer direct) {
            return direct;
        }
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer owner) {
            return owner;
        }
        return null;
    }

    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.getEntity() instanceof LivingEntity living) {
            return living;
        }
        if (source.getDirectEntity() instanceof LivingEntity directLiving) {
            return directLiving;
        }
        return null;
    }

    private static double clampPercent(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    /**
     * Returns squared distance from the point to the closest spot on the segment. A near-zero
     * segment is treated as a single point, and t is clamped so the ends act as caps.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr <= 1.0E-8D) {
            return point.distanceToSqr(start);
        }
        double t = point.subtract(start).dot(segment) / lengthSqr;
        t = Math.max(0.0D, Math.min(1.0D, t));
        return point.distanceToSqr(start.add(segment.scale(t)));
    }

    /**
     * Read once and cached. A missing file yields an empty store that is not written back. A read
     * or parse error is logged and also falls back to empty. An empty file makes Gson return null,
     * and a null players map is replaced, so callers always get a non-null store and map.
     */
    private static AugmentStore loadStore() {
        if (store != null) {
            return store;
        }
        File file = getStoreFile();
        if (!file.isFile()) {
            store = new AugmentStore();
            return store;
        }

        try {
            try (FileReader reader = new FileReader(file)) {
                store = GSON.fromJson(reader, AugmentStore.class);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Unable to load augment loadouts from {}.", file, exception);
            store = new AugmentStore();
        }

        if (store == null) {
            store = new AugmentStore();
        }
        if (store.players == null) {
            store.players = new LinkedHashMap<>();
        }
        return store;
    }

    /**
     * Writes the cached store, loading it first if needed, and creates the config folder. The file
     * is rewritten in full. Failures are only logged and the in-memory store remains.
     */
    private static void saveStore() {
        AugmentStore currentStore = loadStore();
        File file = getStoreFile();
        try {
            Path parent = file.toPath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(currentStore, writer);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Unable to save augment loadouts to {}.", file, exception);
        }
    }

    private static File getStoreFile() {
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("augment_loadouts.json").toFile();
    }

    private record FriendlyCompanionState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick) {
    }

    private static final class BleedState {
        private final UUID targetId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final int intervalTicks;
        private final float damage;

        private BleedState(UUID targetId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick, long nextDamageTick, int intervalTicks, float damage) {
            this.targetId = targetId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.intervalTicks = intervalTicks;
            this.damage = damage;
        }
    }

    /**
     * Serialized by Gson as-is; players is keyed by string and keeps insertion order.
     */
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

    private static final class PerkSelection {
        /**
         * Empty strings are the defaults for these selections.
         */
        private String major = "";
        private String minor = "";
    }

    private static final class GunShotState {
        private ItemStack weaponReference;
        private int shotsSinceReload;
        private boolean bonusShotArmed;
        private long bonusShotExpiresAtTick;
    }

    private static final class PhdPlayerState {
        private boolean wasOnGround = true;
        private boolean jumpEligible;
        private boolean airCrouchArmed;
        private long nextDiveBombTick;
        private long nextSlideExplosionTick;
    }

    private record DamageWindowState(long windowStartTick, double totalDamage) {
    }

    private record ArcState(UUID ownerId, ResourceKey<Level> dimension, Vec3 start, Vec3 end, long expiresAtTick, double emptyScale) {
    }

    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    private record StaticFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, double emptyScale) {
    }

    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {
    }

    private record PendingAmmoRefund(UUID playerId, ItemStack weapon, int rounds, long dueTick) {
    }

    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {
    }

    private record TurnedFleshDrop(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick) {
    }

    private static final class BloodMendOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final float healAmount;
        private final long expiresAtTick;

        private BloodMendOrbState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, float healAmount, long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.healAmount = healAmount;
            this.expiresAtTick = expiresAtTick;
        }

        UUID ownerId() {
            return ownerId;
        }

        ResourceKey<Level> dimension() {
            return dimension;
        }

        float healAmount() {
            return healAmount;
        }

        long expiresAtTick() {
            return expiresAtTick;
        }
    }
}
