/*
 * Connects the Zombies game mode to the TaCZ gun mod entirely through reflection, so the mod loads
 * and runs whether or not TaCZ is present. Lazy, synchronized resolver methods look up TaCZ
 * classes, methods and fields once and cache them in static fields, and the public helpers for
 * reserve ammo, magazines, attachments, held-gun state and sprint-firing all go through getIGun
 * and those cached handles. TaCZ events are hooked when the server starts; their handlers,
 * together with NeoForge damage and death listeners, roll alternate-ammo (AAT) effects, apply
 * Elemental Pop and Pack-a-Punch damage, and fill the cooldown maps. onServerTick advances every
 * timed effect in the static lists and maps for each level. When no game is in progress it clears
 * all of that state, restoring turned mobs and discarding orb displays.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    /**
     * Snapshot of a player's most recent TaCZ shot: the per-item alternate-ammo weapon UUID, TaCZ
     * gun id, Pack-a-Punch level, wonder-weapon flag and the server game tick it was fired on.
     * Every reader accepts a snapshot only while it is at most 40 ticks old.
     */
    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon,
            long firedAtTick) {
    }
    /**
     * Cooldowns are keyed by the pair of player and weapon UUID, so two copies of the same gun
     * type keep separate AAT cooldowns. Record equality and hashing make the pair usable directly
     * as a map key.
     */
    private record AlternateAmmoCooldownKey(UUID playerId, UUID weaponId) {}
    /**
     * Player and target pair that limits Elemental Pop to one melee roll per pair per game tick,
     * even when several damage events fire for the same swing.
     */
    private record ElementalPopMeleeHitKey(UUID playerId, UUID targetId) {}
    /**
     * Mutable schedule for a series of firework bursts around a fixed center. tickFireworkBarrages
     * fires a burst once nextBurstTick is reached, then decrements burstsRemaining and increments
     * burstIndex. burstIndex rotates the standard burst pattern and shapes the turret shot.
     */
    private static final class FireworkBarrageState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private int burstsRemaining;
        private long nextBurstTick;
        private int burstIndex;

        private FireworkBarrageState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                     int burstsRemaining, long nextBurstTick, int burstIndex) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.burstsRemaining = burstsRemaining;
            this.nextBurstTick = nextBurstTick;
            this.burstIndex = burstIndex;
        }
    }

    /**
     * A cooldown held back until a turned mob ends. The callers set either weaponCooldownKey
     * (weapon trigger) or elementalPopPlayerId (Elemental Pop), and cooldownTicks is counted from
     * the tick the mob leaves TURNED_ENEMIES, not from the moment it was turned.
     */
    private record TurnedCooldownState(AlternateAmmoCooldownKey weaponCooldownKey, UUID elementalPopPlayerId, int cooldownTicks) {}
    /**
     * Everything needed to run and undo a turned mob: the expiry tick, the original custom name
     * and its visibility, and the original attack-damage and max-health base values. Those two are
     * NaN when the mob lacks the attribute, which tells restoreTurnedIdentity to leave that
     * attribute alone. applyTurnedAugments is false for Turncoat.
     */
    private record TurnedState(
        UUID entityId,
        UUID ownerId,
        ResourceKey<Level> dimension,
        long expiresAtTick,
        Component originalCustomName,
        boolean originalCustomNameVisible,
        double originalAttackDamage,
        double originalMaxHealth,
        boolean applyTurnedAugments
    ) {}
    /**
     * Cryo Freeze area that slows and damages round enemies inside it until expiresAtTick.
     * nextDamageTick paces the damage so it lands only every configured interval, not every tick.
     */
    private static final class CryoFreezeFieldState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final Set<UUID> shatterRolled = new HashSet<>();

        private CryoFreezeFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }
    /**
     * A Light Mend orb, tracked by the UUID of its item display entity. damagedEnemies collects
     * the enemies the damage-trail augment has already hit, so each enemy takes trail damage at
     * most once per orb.
     */
    private record HealingOrbState(UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension,
                                   long expiresAtTick, Set<UUID> damagedEnemies) {}
    /**
     * A single flare from the Fireworks flare augment. It shows sparkle particles from
     * spawnAtTick, explodes once at explodeAtTick and is then removed.
     */
    private record FireworkFlareState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, long spawnAtTick,
                                      long explodeAtTick, Vector3f color) {}
    /**
     * A rotating triangle of damage around a fixed center. angle grows every tick in
     * tickAatAugmentEffects and determines where the three vertices lie; damage is paced by
     * nextDamageTick.
     */
    private static final class FireworkWheelState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private double angle;
        private final Vector3f color;

        private FireworkWheelState(
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 center,
                long expiresAtTick,
                long nextDamageTick,
                double angle,
                Vector3f color) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.angle = angle;
            this.color = color;
        }
    }
    /**
     * A Dead Wire lightning storm: a countdown of strikes around center, each spaced by the
     * configured storm interval after nextStrikeTick is reached.
     */
    private static final class LightningStormState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private int strikesRemaining;
        private long nextStrikeTick;

        private LightningStormState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                    int strikesRemaining, long nextStrikeTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.strikesRemaining = strikesRemaining;
            this.nextStrikeTick = nextStrikeTick;
        }
    }
    /**
     * A Dead Wire electric orb. position is mutable because the orb drifts toward the nearest
     * enemy on every tick until expiresAtTick.
     */
    private static final class ElectricOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final long expiresAtTick;
        private long nextDamageTick;

        private ElectricOrbState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position,
                                 long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }
    /**
     * A Blast Furnace fire pool. The record holds a one-element long array so the tick code can
     * move the next damage tick forward in place without rebuilding the record.
     */
    private record FirePoolState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                 long expiresAtTick, long[] nextDamageTick) {}
    /**
     * Per-enemy freeze bookkeeping, merged from every Cryo field that touches the enemy.
     * freezeEndsAtTick and lingeringEndsAtTick are only ever raised with max, and thawApplied
     * makes the thaw-damage augment fire once per entry.
     */
    private static final class CryoAffectedState {
        private UUID ownerId;
        private ResourceKey<Level> dimension;
        private long freezeEndsAtTick;
        private long lingeringEndsAtTick;
        private boolean thawApplied;

        private CryoAffectedState(UUID ownerId, ResourceKey<Level> dimension,
                                  long freezeEndsAtTick, long lingeringEndsAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.freezeEndsAtTick = freezeEndsAtTick;
            this.lingeringEndsAtTick = lingeringEndsAtTick;
        }
    }
    /**
     * Entity-tag and custom-data keys; the code below writes the same literals inline when it tags
     * turned mobs, records Mule Kick extra clips and marks game-managed attachment locks.
     */
    private static final String TURNED_TAG = "pelvarix_aat_turned";
    private static final String MULE_EXTRA_STOCK_CLIPS_TAG = "pelvarix_mule_extra_stock_clips";
    private static final String GAME_ATTACHMENT_LOCK_TAG = "pelvarix_game_attachment_lock";
    /**
     * Forty-tick window that matches the age checks in onServerTick, isWonderWeaponDamage,
     * getRecentFiredPackLevel and resolveFiredWeapon.
     */
    private static final int LAST_FIRED_GUN_VALID_TICKS = 40;
    private static final int DEAD_WIRE_DURATION_TICKS = 60;
    private static final int DEAD_WIRE_MAX_TARGETS = 20;
    private static final int TURNED_DURATION_TICKS = 600;
    private static final int BLAST_FURNACE_DURATION_TICKS = 100;
    private static final int CRYO_FREEZE_DURATION_TICKS = 100;
    private static final int LIGHT_MEND_ORB_LIFETIME_TICKS = 200;
    private static final double BLAST_FURNACE_INITIAL_RADIUS = 9.0D;
    private static final double BLAST_FURNACE_SPREAD_RADIUS = 6.0D;
    private static final int BLAST_FURNACE_SPREAD_GENERATIONS = 1;
    private static final int BLAST_FURNACE_INITIAL_MAX_TARGETS = 4;
    private static final int BLAST_FURNACE_SPREAD_MAX_TARGETS = 1;
    private static final int FIREWORK_BARRAGE_BURSTS = 3;
    private static final int FIREWORK_BARRAGE_INTERVAL_TICKS = 20;
    private static final double FIREWORK_BARRAGE_RADIUS = 6.0D;
    private static final int FIREWORK_MAX_KILLS_PER_WAVE = 15;
    private static final float LIGHT_MEND_HEAL_AMOUNT = 6.0F;

    /**
     * Set on the first registerListeners call, so the TaCZ listeners are added only once even
     * though both onServerStarted and ensureListenersRegistered call it.
     */
    private static boolean registered;
    /**
     * Cached handles for TaCZ's IGun and TimelessAPI methods, filled by resolveTaczApi on first
     * use. The attempted flag means a failed lookup is never retried.
     */
    private static boolean taczLookupAttempted;
    private static Class<?> iGunClass;
    private static Method getIGunOrNullMethod;
    private static Method getGunIdMethod;
    private static Method setGunIdMethod;
    private static Method setCurrentAmmoCountMethod;
    private static Method getCurrentAmmoCountMethod;
    private static Method getFireModeMethod;
    private static Method useDummyAmmoMethod;
    private static Method getDummyAmmoAmountMethod;
    private static Method setDummyAmmoAmountMethod;
    private static Method setMaxDummyAmmoAmountMethod;
    private static Method setFireModeMethod;
    private static Method setHeatAmountMethod;
    private static Method setOverheatLockedMethod;
    /**
     * The FireMode enum constant named AUTO, stored so Death Machine guns can be switched to
     * full-auto without referring to the TaCZ type at compile time.
     */
    private static Object automaticFireMode;
    private static Method getCommonGunIndexMethod;
    private static Method getAmmoCountWithAttachmentMethod;
    private static Method setAttachmentLockMethod;
    /**
     * Handles for the attachment API, filled by resolveTaczAttachmentApi and reset to null
     * together if any step of that lookup throws.
     */
    private static boolean taczAttachmentLookupAttempted;
    private static Class<?> attachmentTypeClass;
    private static Method getAllCommonAttachmentIndexMethod;
    private static Method commonAttachmentIndexGetTypeMethod;
    private static Method attachmentBuilderCreateMethod;
    private static Method attachmentBuilderSetIdMethod;
    private static Method attachmentBuilderBuildMethod;
    private static Method allowAttachmentTypeMethod;
    private static Method allowAttachmentMethod;
    private static Method installAttachmentMethod;
    private static Method getAttachmentMethod;
    /**
     * Maps AttachmentType enum names, with NONE excluded, to their constants, so Mystery Box slot
     * names such as SCOPE can be turned into the object TaCZ expects.
     */
    private static final Map<String, Object> ATTACHMENT_TYPES = new HashMap<>();
    /**
     * Handles for IGunOperator and ShooterDataHolder, used only to re-draw a player's held gun;
     * filled by resolveTaczOperatorApi.
     */
    private static boolean taczOperatorLookupAttempted;
    private static Class<?> iGunOperatorClass;
    private static Method gunOperatorFromLivingEntityMethod;
    private static Method gunOperatorDrawMethod;
    private static Method gunOperatorGetDataHolderMethod;
    private static Method gunOperatorGetCachePropertyMethod;
    private static Field shooterCurrentGunItemField;
    /**
     * State for the Gun's Up sprint-firing hooks. Each lookup group has its own attempted flag,
     * and gunsUpFailureLogged limits the connection warning to one log line.
     */
    private static boolean gunsUpCommonLookupAttempted;
    private static boolean gunsUpCommonAvailable;
    private static boolean gunsUpFailureLogged;
    private static Method gunsUpFromLivingEntityMethod;
    private static Method gunsUpGetDataHolderMethod;
    private static Field gunsUpKnownSprintTimeField;
    private static boolean gunsUpSyncedLookupAttempted;
    private static Object gunsUpSprintTimeKey;
    private static Method gunsUpSprintTimeKeySetValueMethod;
    private static boolean gunsUpClientLookupAttempted;
    private static Field gunsUpStopSprintField;
    /**
     * Per-class cache of no-argument method lookups by name. Optional.empty records a miss so
     * failing lookups are not repeated, and ClassValue ties each cache to its class.
     */
    private static final ClassValue<ConcurrentMap<String, Optional<Method>>> GUNS_UP_METHOD_CACHE =
            new ClassValue<>() {
                @Override
                protected ConcurrentMap<String, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    /**
     * Per-class cache of field lookups by exact name, with Optional.empty recording misses in the
     * same way as the method cache.
     */
    private static final ClassValue<ConcurrentMap<String, Optional<Field>>> GUNS_UP_FIELD_CACHE =
        new ClassValue<>() {
            @Override
            protected ConcurrentMap<String, Optional<Field>> computeValue(Class<?> type) {
                return new ConcurrentHashMap<>();
            }
        };
    /**
     * Per-holder-class cache of the resolved sprint-time field, computed once by
     * gunsUpResolveSprintTimeField.
     */
    private static final ClassValue<Optional<Field>> GUNS_UP_SPRINT_FIELD_CACHE =
            new ClassValue<>() {
                @Override
                protected Optional<Field> computeValue(Class<?> type) {
                    return Optional.ofNullable(gunsUpResolveSprintTimeField(type));
                }
            };
    /**
     * Last TaCZ shot per player UUID. Fire handlers refresh it, hit and kill handlers read it, and
     * onServerTick prunes entries older than 40 ticks.
     */
    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    /**
     * The shoot timestamp this code last wrote into TaCZ for each shooter, kept separately for the
     * server holder and the client holder. applyDoubleTapFireRate compares against it before
     * shortening again.
     */
    private static final Map<UUID, Long> DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS = new HashMap<>();
    /**
     * Game tick until which a player and weapon pair cannot trigger its alternate ammo again. A
     * missing key counts as tick 0, meaning ready.
     */
    private static final Map<AlternateAmmoCooldownKey, Long> ALTERNATE_AMMO_COOLDOWNS = new HashMap<>();
    /**
     * Game tick until which a player's Elemental Pop cannot proc again.
     */
    private static final Map<UUID, Long> ELEMENTAL_POP_COOLDOWNS = new HashMap<>();
    /**
     * Last game tick on which a player and target pair rolled Elemental Pop from melee; entries
     * are pruned on every melee roll.
     */
    private static final Map<ElementalPopMeleeHitKey, Long> ELEMENTAL_POP_MELEE_ROLL_TICKS = new HashMap<>();
    /**
     * Number of hurt calls currently running inside hurtWithAlternateAmmoCredit. While it is above
     * zero the melee listeners ignore damage, so damage from an AAT effect cannot roll further AAT
     * or Elemental Pop effects.
     */
    private static int ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    /**
     * Per-enemy ticking damage from Dead Wire and Blast Furnace, advanced in tickTimedDamage.
     */
    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    /**
     * Active turned mobs keyed by entity UUID.
     */
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    /**
     * Spread links between turned mobs, parent to children and child to parent. onTurnedAugmentHit
     * adds them, and unlinkTurnedChild and terminateTurnedChildren keep both directions in step.
     */
    private static final Map<UUID, Set<UUID>> TURNED_CHILDREN_BY_PARENT = new HashMap<>();
    private static final Map<UUID, UUID> TURNED_PARENT_BY_CHILD = new HashMap<>();
    /**
     * Deferred cooldowns keyed by the UUID of the turned mob; startTurnedCooldown moves them into
     * the live cooldown maps when that mob ends.
     */
    private static final Map<UUID, TurnedCooldownState> TURNED_PENDING_COOLDOWNS = new HashMap<>();
    /**
     * Active area effects. Each list is ticked once per level and filters by dimension, so an
     * effect is advanced only by the level it was created in.
     */
    private static final List<FireworkBarrageState> FIREWORK_BARRAGES = new ArrayList<>();
    private static final List<CryoFreezeFieldState> CRYO_FREEZE_FIELDS = new ArrayList<>();
    private static final Map<UUID, HealingOrbState> HEALING_ORBS = new HashMap<>();
    private static final List<FireworkFlareState> FIREWORK_FLARES = new ArrayList<>();
    private static final List<FireworkWheelState> FIREWORK_WHEELS = new ArrayList<>();
    private static final List<ElectricOrbState> DEAD_WIRE_ORBS = new ArrayList<>();
    private static final List<LightningStormState> DEAD_WIRE_LIGHTNING_STORMS = new ArrayList<>();
    private static final List<FirePoolState> BLAST_FIRE_POOLS = new ArrayList<>();
    /**
     * Frozen or lingering-slow state per enemy UUID, read by applyAatVulnerability and
     * tryShatterCryoFromDirectWeaponHit.
     */
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();
    /**
     * Target UUIDs currently being shattered; the entry lets a nested direct-hit check inside the
     * lethal hurt call return false immediately.
     */
    private static final Set<UUID> CRYO_SHATTER_GUARD = new HashSet<>();

    /**
     * The sprint-firing bypass applies only to players, and only when the augment manager allows
     * firing while sprinting on the calling side.
     */
    public static boolean gunsUpIsEnabled(net.minecraft.world.entity.LivingEntity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player
                && ZombieAugmentManager.canFireWhileSprintingForCurrentSide(entity);
    }

    /**
     * Reads the synced sprint time from a TaCZ operator by calling a no-argument getSynSprintTime
     * through the method cache. Returns 0 when the operator or method is missing, the value is not
     * a Number, or the call throws.
     */
    public static float gunsUpReadSyncedSprintTime(Object operator) {
        if (operator == null) {
            return 0.0F;
        }
        try {
            Method method = gunsUpFindNoArgMethod(operator.getClass(), "getSynSprintTime");
            if (method == null) {
                return 0.0F;
            }
            Object value = method.invoke(operator);
            return value instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    /**
     * Reads the synced aiming flag through getSynIsAiming. Any missing method, non-Boolean value
     * or failure yields true, so callers treat an unknown state as aiming.
     */
    public static boolean gunsUpReadSyncedAiming(Object operator) {
        if (operator == null) {
            return true;
        }
        try {
            Method method = gunsUpFindNoArgMethod(operator.getClass(), "getSynIsAiming");
            if (method == null) {
                return true;
            }
            Object value = method.invoke(operator);
            return value instanceof Boolean bool ? bool : true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Reads the sprint-time field of a shooter data holder, falling back to 0 when the field
     * cannot be found or read.
     */
    public static float gunsUpReadSprintTime(Object holder) {
        if (holder == null) {
            return 0.0F;
        }
        try {
            Field field = gunsUpFindSprintTimeField(holder.getClass());
            if (field == null) {
                return 0.0F;
            }
            Object value = field.get(holder);
            return value instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    /**
     * Reads the holder's isAiming field. It returns true when the field is absent, is not a
     * boolean or Boolean, or cannot be read.
     */
    public static boolean gunsUpReadAimingFlag(Object holder) {
        if (holder == null) {
            return true;
        }
        try {
            Field field = gunsUpFindField(holder.getClass(), "isAiming");
            if (field == null || (field.getType() != boolean.class && field.getType() != Boolean.class)) {
                return true;
            }
            gunsUpMakeAccessible(field);
            Object value = field.get(holder);
            return value instanceof Boolean bool ? bool : true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Takes the aim controller's data field as the shooter data holder and zeroes its sprint time,
     * so the gun is not lowered for sprinting. Every failure is ignored, so the caller's own logic
     * continues unchanged.
     */
    public static void gunsUpKeepGunRaised(Object livingEntityAimController) {
        if (livingEntityAimController == null) {
            return;
        }
        try {
            Field dataField = gunsUpFindField(livingEntityAimController.getClass(), "data");
            if (dataField == null) {
                return;
            }
            gunsUpMakeAccessible(dataField);
            Object holder = dataField.get(livingEntityAimController);
            if (holder != null) {
                gunsUpSetSprintTimeZero(holder);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * On the server, clears both the holder's sprint time and the synced sprint-time value when
     * the player is allowed to fire while sprinting.
     */
    public static void gunsUpApplyServerBypass(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpIsEnabled(player)) {
            return;
        }
        gunsUpClearSprintTime(player);
        gunsUpClearSyncedSprintTime(player);
    }

    /**
     * The client path also clears TaCZ's local stopSprint flag before zeroing the same two sprint
     * values as the server path.
     */
    public static void gunsUpApplyClientBypass(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpIsEnabled(player)) {
            return;
        }
        gunsUpClearClientStopSprint();
        gunsUpClearSprintTime(player);
        gunsUpClearSyncedSprintTime(player);
    }

    /**
     * Resolves the operator for the player and takes its data holder, falling back to scanning the
     * entity's own fields. The cached sprint field is reused only when its declaring class accepts
     * this holder; otherwise the field is resolved for the holder's class and cached in its place.
     * Failures are logged once.
     */
    private static void gunsUpClearSprintTime(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpResolveCommonApi()) {
            return;
        }
        try {
            Object operator = gunsUpFromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return;
            }
            Object holder = gunsUpGetDataHolderMethod != null ? gunsUpGetDataHolderMethod.invoke(operator) : null;
            if (holder == null) {
                holder = gunsUpFindEmbeddedDataHolder(player);
            }
            if (holder == null) {
                return;
            }
            Field sprintField = gunsUpKnownSprintTimeField;
            if (sprintField == null || !sprintField.getDeclaringClass().isInstance(holder)) {
                sprintField = gunsUpFindSprintTimeField(holder.getClass());
                gunsUpKnownSprintTimeField = sprintField;
            }
            if (sprintField != null) {
                gunsUpSetNumericZero(sprintField, holder);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            gunsUpLogFailure(error);
        }
    }

    /**
     * One-time, synchronized lookup; it returns false without touching reflection when TaCZ is not
     * loaded. getDataHolder and ShooterDataHolder are optional here, because the caller falls back
     * to scanning the entity and resolving the field per class. The API is marked available only
     * after fromLivingEntity resolves.
     */
    private static synchronized boolean gunsUpResolveCommonApi() {
        if (gunsUpCommonLookupAttempted) {
            return gunsUpCommonAvailable;
        }
        gunsUpCommonLookupAttempted = true;
        if (!net.neoforged.fml.ModList.get().isLoaded("tacz")) {
            return false;
        }
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            gunsUpFromLivingEntityMethod = operatorClass.getMethod("fromLivingEntity", net.minecraft.world.entity.LivingEntity.class);
            try {
                gunsUpGetDataHolderMethod = operatorClass.getMethod("getDataHolder");
            } catch (NoSuchMethodException ignored) {
                gunsUpGetDataHolderMethod = null;
            }
            try {
                Class<?> holderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
                gunsUpKnownSprintTimeField = gunsUpFindSprintTimeField(holderClass);
            } catch (ClassNotFoundException ignored) {
                gunsUpKnownSprintTimeField = null;
            }
            gunsUpCommonAvailable = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            gunsUpLogFailure(error);
            return false;
        }
    }

    // Fallback: scan the entity's own fields for a TaCZ shooter data holder.
    private static Object gunsUpFindEmbeddedDataHolder(net.minecraft.world.entity.LivingEntity player) throws IllegalAccessException {
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String fieldName = field.getName().toLowerCase();
                String typeName = field.getType().getName().toLowerCase();
                // A field qualifies only if its type name mentions tacz and either its type looks
                // like a shooter data holder or its name contains tacz$data or shooterdata; the
                // first match with a non-null value wins.
                if (typeName.contains("tacz") && (typeName.contains("shooterdataholder") || fieldName.contains("tacz$data") || fieldName.contains("shooterdata"))) {
                    gunsUpMakeAccessible(field);
                    Object value = field.get(player);
                    if (value != null) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a cached no-argument method by name, resolving it on the first request for this
     * class and name pair.
     */
    private static Method gunsUpFindNoArgMethod(Class<?> type, String name) {
        if (type == null || name == null) {
            return null;
        }
        return GUNS_UP_METHOD_CACHE.get(type)
                .computeIfAbsent(name, key -> Optional.ofNullable(gunsUpResolveNoArgMethod(type, key)))
                .orElse(null);
    }

    /**
     * Public methods, including inherited ones, are checked first; then declared methods are
     * searched up the superclass chain so non-public methods are found too. The first match is
     * made accessible and returned.
     */
    private static Method gunsUpResolveNoArgMethod(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                gunsUpMakeAccessible(method);
                return method;
            }
        }
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    gunsUpMakeAccessible(method);
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Zeroes the sprint field resolved for the holder's own class, doing nothing when that class
     * has no numeric sprint field.
     */
    private static void gunsUpSetSprintTimeZero(Object holder) throws IllegalAccessException {
        Field sprintField = gunsUpFindSprintTimeField(holder.getClass());
        if (sprintField != null) {
            gunsUpSetNumericZero(sprintField, holder);
        }
    }

    /**
     * Writes a zero of the field's own type, because a boxed Float, Double or Long field rejects
     * an Integer argument. Other Number subtypes get an Integer 0; if that is rejected, the
     * exception reaches the callers, which catch RuntimeException.
     */
    private static void gunsUpSetNumericZero(Field field, Object target) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == float.class || type == Float.class) {
            field.set(target, 0.0F);
        } else if (type == double.class || type == Double.class) {
            field.set(target, 0.0D);
        } else if (type == int.class || type == Integer.class) {
            field.set(target, 0);
        } else if (type == long.class || type == Long.class) {
            field.set(target, 0L);
        } else if (Number.class.isAssignableFrom(type)) {
            field.set(target, 0);
        }
    }

    /**
     * Cached lookup; a null class yields null instead of a ClassValue lookup.
     */
    private static Field gunsUpFindSprintTimeField(Class<?> holderClass) {
        return holderClass == null ? null : GUNS_UP_SPRINT_FIELD_CACHE.get(holderClass).orElse(null);
    }

    /**
     * Tries the known names in order and accepts the first that is numeric. Failing that, it walks
     * the class hierarchy and takes the first numeric field whose lowercase name contains sprint.
     * Returns null when neither search finds one.
     */
    private static Field gunsUpResolveSprintTimeField(Class<?> holderClass) {
        String[] preferredNames = {"sprintTimeS", "sprintTime", "sprint_time", "sprintingTime"};
        for (String preferredName : preferredNames) {
            Field field = gunsUpFindField(holderClass, preferredName);
            if (gunsUpIsNumericField(field)) {
                gunsUpMakeAccessible(field);
                return field;
            }
        }

        for (Class<?> type = holderClass; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().toLowerCase().contains("sprint") && gunsUpIsNumericField(field)) {
                    gunsUpMakeAccessible(field);
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Cached exact-name field lookup; a null class or name yields null.
     */
    private static Field gunsUpFindField(Class<?> type, String name) {
        if (type == null || name == null) {
            return null;
        }
        return GUNS_UP_FIELD_CACHE.get(type)
            .computeIfAbsent(name, key -> Optional.ofNullable(gunsUpResolveField(type, key)))
            .orElse(null);
    }

    /**
     * Returns the first declared field with this exact name, searching from the class up through
     * its superclasses. It does not make the field accessible; callers do that before reading.
     */
    private static Field gunsUpResolveField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * True for primitive or boxed float, double, int and long, and for any other Number subtype. A
     * null field counts as non-numeric.
     */
    private static boolean gunsUpIsNumericField(Field field) {
        if (field == null) {
            return false;
        }
        Class<?> type = field.getType();
        return type == float.class
            || type == Float.class
            || type == double.class
            || type == Double.class
            || type == int.class
            || type == Integer.class
            || type == long.class
            || type == Long.class
            || Number.class.isAssignableFrom(type);
    }

    /**
     * Sets the synced sprint-time value to 0 for the player. After one failure the key and setter
     * are dropped, and because the lookup flag stays set, later calls stop trying.
     */
    private static void gunsUpClearSyncedSprintTime(LivingEntity player) {
        if (!gunsUpResolveSyncedSprintApi()) {
            return;
        }
        try {
            gunsUpSprintTimeKeySetValueMethod.invoke(gunsUpSprintTimeKey, player, 0.0f);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            gunsUpSprintTimeKey = null;
            gunsUpSprintTimeKeySetValueMethod = null;
        }
    }

    /**
     * One-time lookup of TaCZ's synced sprint-time key. It prefers the public SPRINT_TIME_KEY and
     * otherwise takes the first static field whose name contains sprint. It then finds a
     * two-argument setValue on the key's class, public methods first and then declared ones.
     */
    private static synchronized boolean gunsUpResolveSyncedSprintApi() {
        if (gunsUpSyncedLookupAttempted) {
            return gunsUpSprintTimeKey != null && gunsUpSprintTimeKeySetValueMethod != null;
        }
        gunsUpSyncedLookupAttempted = true;

        if (!gunsUpResolveCommonApi()) {
            return false;
        }

        try {
            Class<?> syncedDataClass = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData");
            Field keyField = null;
            try {
                keyField = syncedDataClass.getField("SPRINT_TIME_KEY");
            } catch (NoSuchFieldException ignored) {
                for (Field field : syncedDataClass.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getName().toLowerCase().contains("sprint")) {
                        keyField = field;
                        break;
                    }
                }
            }
            if (keyField == null) {
                return false;
            }

            gunsUpMakeAccessible(keyField);
            Object key = keyField.get(null);
            if (key == null) {
                return false;
            }

            Method setter = null;
            for (Method method : key.getClass().getMethods()) {
                if (method.getName().equals("setValue") && method.getParameterCount() == 2) {
                    setter = method;
                    break;
                }
            }
            if (setter == null) {
                for (Method method : key.getClass().getDeclaredMethods()) {
                    if (method.getName().equals("setValue") && method.getParameterCount() == 2) {
                        setter = method;
                        break;
                    }
                }
            }
            if (setter == null) {
                return false;
            }

            gunsUpMakeAccessible(setter);
            gunsUpSprintTimeKey = key;
            gunsUpSprintTimeKeySetValueMethod = setter;
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Resets TaCZ's client stopSprint flag. As with the synced key, a failure clears the field
     * handle, so the hook stays off for the rest of the session.
     */
    private static void gunsUpClearClientStopSprint() {
        if (!gunsUpResolveClientSprintApi()) {
            return;
        }
        try {
            gunsUpStopSprintField.setBoolean(null, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            gunsUpStopSprintField = null;
        }
    }

    /**
     * LocalPlayerSprint exists only in the client code, so on a dedicated server Class.forName
     * throws, the catch returns false, and the attempted flag keeps it from being tried again. The
     * fallback is the first static boolean field whose name contains sprint.
     */
    private static synchronized boolean gunsUpResolveClientSprintApi() {
        if (gunsUpClientLookupAttempted) {
            return gunsUpStopSprintField != null;
        }
        gunsUpClientLookupAttempted = true;

        if (!gunsUpResolveCommonApi()) {
            return false;
        }

        try {
            Class<?> sprintClass = Class.forName("com.tacz.guns.client.gameplay.LocalPlayerSprint");
            Field field = null;
            try {
                field = sprintClass.getDeclaredField("stopSprint");
            } catch (NoSuchFieldException ignored) {
                for (Field candidate : sprintClass.getDeclaredFields()) {
                    if (Modifier.isStatic(candidate.getModifiers())
                        && candidate.getType() == boolean.class
                        && candidate.getName().toLowerCase().contains("sprint")) {
                        field = candidate;
                        break;
                    }
                }
            }

            if (field == null || field.getType() != boolean.class) {
                return false;
            }

            gunsUpMakeAccessible(field);
            gunsUpStopSprintField = field;
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * setAccessible can throw at runtime under module access rules. The exception is swallowed
     * here, so the later get, set or invoke fails instead and lands in the caller's catch.
     */
    private static void gunsUpMakeAccessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
    }

    private static void gunsUpMakeAccessible(Method method) {
        try {
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Logs only the first failure from the Gun's Up hooks, so a broken lookup does not flood the
     * log every tick.
     */
    private static void gunsUpLogFailure(Exception exception) {
        if (gunsUpFailureLogged) {
            return;
        }
        gunsUpFailureLogged = true;
        PelvaRix.LOGGER.warn(
            "Gun's Up could not connect to this TaCZ sprint API. TaCZ remains usable; only this compatibility hook is disabled.",
            exception
        );
    }

    private TaczCompatibility() {
    }

    /**
     * True only while hurtWithAlternateAmmoCredit is inside its hurt call; other managers can use
     * it to ignore AAT-caused damage.
     */
    public static boolean isApplyingAlternateAmmoDamage() {
        return ALTERNATE_AMMO_DAMAGE_DEPTH > 0;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        registerListeners();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!ZombieLobbyManager.isGameInProgress()) {
            clearAlternateAmmoRuntime(server);
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            tickTimedDamage(level);
            tickTurnedEnemies(level);
            tickFireworkBarrages(level);
            tickCryoFreezeFields(level);
            tickHealingOrbs(level);
            tickAatAugmentEffects(level);
        }
        long gameTime = server.overworld().getGameTime();
        LAST_FIRED_GUNS.entrySet().removeIf(entry -> gameTime - entry.getValue().firedAtTick() > 40L);
    }

    @SubscribeEvent
    public static void onTurnedFriendlyFire(LivingIncomingDamageEvent event) {
        if (!isAlternateAmmoTurned(event.getEntity())) {
            return;
        }
        ServerPlayer attacker = resolvePlayer(event.getSource());
        if (attacker != null && ZombieLobbyManager.isPlayerInGame(attacker.getUUID())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTurnedAugmentHit(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.getAmount() <= 0.0F || victim == null
            || !isZombiesDamageTarget(victim) || isAlternateAmmoTurned(victim)) {
            return;
        }
        // Prefer the owning entity, fall back to the direct one (e.g. a projectile's shooter vs. the projectile).
        Entity sourceEntity = event.getSource().getEntity();
        if (!isAlternateAmmoTurned(sourceEntity)) {
            sourceEntity = event.getSource().getDirectEntity();
        }
        if (!(sourceEntity instanceof Mob turned) || !isAlternateAmmoTurned(turned)) {
            return;
        }
        TurnedState state = TURNED_ENEMIES.get(turned.getUUID());
        if (state == null || !state.dimension().equals(turned.level().dimension())) {
            return;
        }
        ServerPlayer owner = turned.level() instanceof ServerLevel level
            ? level.getServer().getPlayerList().getPlayer(state.ownerId())
            : null;
        if (owner == null) {
            return;
        }
        // Enemies turned by spreading do not trigger further augment effects.
        boolean baseTurned = !TURNED_PARENT_BY_CHILD.containsKey(turned.getUUID());
        if (baseTurned && ZombieAugmentManager.hasActiveAatAugment(owner,
            TwoByTwoModelBlock.AlternateAmmoType.TURNED,
            ZombieAugmentManager.AugmentId.TURNED_MINOR_ROTTEN_FLESH)) {
            ZombieAugmentManager.spawnTurnedRottenFlesh(owner, victim.position().add(0.0, 0.35, 0.0));
        }
        // Spread requires the major augment and a Mob victim, and only a non-lethal hit qualifies:
        // for example, a 20-health victim hit for 20 is skipped, while one hit for 19 may convert.
        if (!baseTurned
            || !ZombieAugmentManager.hasActiveAatAugment(owner,
                TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                ZombieAugmentManager.AugmentId.TURNED_MAJOR_SPREAD)
            || !(victim instanceof Mob)
            || victim.getHealth() <= event.getAmount()) {
            return;
        }
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.computeIfAbsent(turned.getUUID(), id -> new HashSet<>());
        // The config value is clamped at zero, and zero disables spreading entirely.
        int maxChildren = Math.max(0, ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadMaxConversions.get());
        if (children.size() >= maxChildren) {
            return;
        }
        // At least one turned mob per owner is always allowed. The count covers all of the owner's
        // active turned mobs, children included.
        int maxActive = Math.max(1, ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadMaxActiveTurned.get());
        long ownerActiveTurned = TURNED_ENEMIES.values().stream()
            .filter(active -> active.ownerId().equals(owner.getUUID()))
            .count();
        if (ownerActiveTurned >= maxActive) {
            return;
        }
        double chance = ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadChancePercent.get();
        // The chance is a percentage: with 25, nextDouble() times 100 must be below 25, which
        // passes about one roll in four.
        if (owner.getRandom().nextDouble() * 100.0 >= chance) {
            return;
        }
        // The parent and child link is recorded only when conversion succeeded, so a rejected
        // victim does not use up a child slot.
        if (triggerTurned(owner, victim)) {
            children.add(victim.getUUID());
            TURNED_PARENT_BY_CHILD.put(victim.getUUID(), turned.getUUID());
        }
    }

    public static void ensureListenersRegistered() {
        // Public entry point so other code can make sure the TaCZ listeners exist before the
        // server-started event.
        registerListeners();
    }

    private static synchronized void registerListeners() {
        // Synchronized and guarded by registered, so the listeners are added at most once. The
        // four restricted-action listeners cancel shooting, firing, reloading and melee for
        // blocked players. GunFireEvent gets three gameplay handlers, the test-dummy capture runs
        // at LOWEST to see the final hit, and glass protection runs at HIGHEST.
        if (registered) {
            return;
        }
        registered = true;
        registerRestrictedAction("com.tacz.guns.api.event.common.GunShootEvent", "getShooter");
        registerRestrictedAction("com.tacz.guns.api.event.common.GunFireEvent", "getShooter");
        registerRestrictedAction("com.tacz.guns.api.event.common.GunReloadEvent", "getEntity");
        registerRestrictedAction("com.tacz.guns.api.event.common.GunMeleeEvent", "getShooter");
        registerSpecialListener("com.tacz.guns.api.event.common.GunFireEvent",
            TaczCompatibility::recordFiredAlternateAmmoGun);
        registerSpecialListener("com.tacz.guns.api.event.common.GunFireEvent",
            TaczCompatibility::applyDoubleTapFireRate);
        registerSpecialListener("com.tacz.guns.api.event.common.GunFireEvent",
            TaczCompatibility::handleAugmentGunFire);
        registerSpecialListener("com.tacz.guns.api.event.common.GunReloadEvent",
            TaczCompatibility::handleElectricCherryReload);
        registerSpecialListener("com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre",
            TaczCompatibility::applyPackAPunchDamageAndAlternateAmmo);
        registerSpecialListener("com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre",
            TaczCompatibility::rememberTestDummyGunAttacker, EventPriority.LOWEST);
        registerSpecialListener("com.tacz.guns.api.event.server.AmmoHitBlockEvent",
            TaczCompatibility::preventZombiesMatchGlassDamage, EventPriority.HIGHEST);
        registerSpecialListener("com.tacz.guns.api.event.common.EntityKillByGunEvent",
            TaczCompatibility::handleAlternateAmmoKill);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerRestrictedAction(String eventClassName, String playerAccessor) {
        try {
            Class eventClass = Class.forName(eventClassName);
            Consumer listener = event -> cancelWhenBlocked(event, playerAccessor);
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, eventClass, listener);
            PelvaRix.LOGGER.info("Enabled downed/revive restriction for {}", eventClassName);
        } catch (ClassNotFoundException ignored) {
            // TaCZ is not installed or does not provide this event.
        } catch (Throwable error) {
            PelvaRix.LOGGER.warn("Could not register TaCZ compatibility for {}", eventClassName, error);
        }
    }

    private static void registerSpecialListener(String eventClassName, Consumer<Object> handler) {
        // Registers a gameplay handler at normal priority.
        registerSpecialListener(eventClassName, handler, EventPriority.NORMAL);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerSpecialListener(String eventClassName, Consumer<Object> handler, EventPriority priority) {
        try {
            Class eventClass = Class.forName(eventClassName);
            Consumer listener = handler::accept;
            NeoForge.EVENT_BUS.addListener(priority, true, eventClass, listener);
            PelvaRix.LOGGER.info("Enabled Zombies TaCZ compatibility for {}", eventClassName);
        } catch (ClassNotFoundException ignored) {
            // TaCZ is not installed or does not provide this event.
        } catch (Throwable error) {
            PelvaRix.LOGGER.warn("Could not register Zombies TaCZ event {}", eventClassName, error);
        }
    }

    private static void cancelWhenBlocked(Object event, String playerAccessor) {
        // Reads the acting entity through the named accessor. Server players are blocked by
        // spectate or equipment state; other players, which appear on the client, use the
        // client-side mirrors of the same checks. Blocked actions are canceled through
        // setCanceled, and the player's item use is stopped.
        try {
            Method accessor = event.getClass().getMethod(playerAccessor);
            Object entity = accessor.invoke(event);
            if (!(entity instanceof Player player)) {
                return;
            }
            boolean blocked;
            if (player instanceof ServerPlayer serverPlayer) {
                blocked = ZombieSpectateHandler.isActionBlocked(serverPlayer)
                    || EquipmentQuickUseManager.isWeaponUseBlocked(serverPlayer);
            } else {
                blocked = ClientZombiesData.isActionBlocked()
                    || EquipmentQuickUseClientState.isWeaponUseBlocked(player.getUUID());
            }
            if (!blocked) {
                return;
            }
            Method cancel = event.getClass().getMethod("setCanceled", boolean.class);
            cancel.invoke(event, true);
            player.stopUsingItem();
        } catch (ReflectiveOperationException error) {
            PelvaRix.LOGGER.debug("Unable to cancel TaCZ action event {}", event.getClass().getName(), error);
        }
    }

    public static boolean isTaczGun(ItemStack stack) {
        // A stack counts as a TaCZ gun whenever TaCZ exposes an IGun for it; with TaCZ missing
        // this is always false.
        return getIGun(stack) != null;
    }

    public static boolean isAlternateAmmoTurned(Entity entity) {
        // Turned status lives in an entity tag, so it can be checked on any entity, null included,
        // without a map lookup.
        return entity != null && entity.getTags().contains("pelvarix_aat_turned");
    }

    public static void resetAlternateAmmoCooldown(ServerPlayer player, ItemStack weapon) {
        // Clears this player's cooldown for this exact weapon. A weapon without an alternate-ammo
        // id has no cooldown entry, so nothing happens.
        if (player == null || weapon == null || weapon.isEmpty()) {
            return;
        }
        TwoByTwoModelBlock.getAlternateAmmoWeaponId(weapon)
            .ifPresent(weaponId -> ALTERNATE_AMMO_COOLDOWNS.remove(
                new AlternateAmmoCooldownKey(player.getUUID(), weaponId)));
    }

    public static int refillMaxAmmoReserves(ServerPlayer player) {
        // Walks every inventory slot and returns how many stacks were refilled; a null player
        // refills nothing and returns 0.
        if (player == null) {
            return 0;
        }
        int refilledWeapons = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (refillMaxAmmoReserve(player, stack)) {
                refilledWeapons++;
            }
        }
        return refilledWeapons;
    }

    public static boolean refillMaxAmmoReserve(ServerPlayer player, ItemStack stack) {
        // A null player or a Death Machine takes the stack-only path. Otherwise the cap is the
        // base reserve plus one magazine per Mule Kick extra clip. For example, a 30-round
        // magazine with a reserve multiplier of 4 gives 120, and two extra clips raise it to 180;
        // both the maximum and the current reserve are set to that value.
        if (player == null) {
            return refillMaxAmmoReserve(stack);
        }
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
            return refillMaxAmmoReserve(stack);
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }
        try {
            int maxReserve = resolveMaxAmmoReserveCapacity(gun, stack);
            // Mule Kick adds whole extra magazines to the reserve.
            int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
            if (extraClips > 0) {
                maxReserve += Math.max(0, resolveEffectiveMagazineSize(gun, stack)) * extraClips;
            }
            if (maxReserve <= 0) {
                return false;
            }
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maxReserve);
            setDummyAmmoAmountMethod.invoke(gun, stack, maxReserve);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static boolean refillMaxAmmoReserve(ItemStack stack) {
        // Death Machine gets a fixed 9999 reserve without a magazine fill. Other guns are filled
        // to their computed capacity, and a failure is logged with the item's name.
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
            return configureFixedDummyAmmo(stack, 9999, false);
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }
        try {
            int maxReserve = resolveMaxAmmoReserveCapacity(gun, stack);
            if (maxReserve <= 0) {
                return false;
            }
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maxReserve);
            setDummyAmmoAmountMethod.invoke(gun, stack, maxReserve);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn("Could not refill TaCZ Max Ammo reserve for {}.", stack.getHoverName().getString(),
                error);
            return false;
        }
    }

    public static int getMaxAmmoReserveCapacity(ItemStack stack) {
        // Death Machine always reports 9999. Non-guns and failed lookups report 0, so callers can
        // treat 0 as no reserve.
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
            return 9999;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return resolveMaxAmmoReserveCapacity(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static int getMagazineCapacity(ItemStack stack) {
        // Effective magazine size including attachments, as TaCZ computes it; 0 for non-guns or on
        // failure.
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return resolveEffectiveMagazineSize(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int getLoadedAmmoCount(ItemStack stack) {
        // Rounds currently in the magazine, or 0 when the stack is not a gun or the getter is
        // unavailable.
        Object gun = getIGun(stack);
        if (gun == null || getCurrentAmmoCountMethod == null) {
            return 0;
        }
        try {
            return ((Number) getCurrentAmmoCountMethod.invoke(gun, stack)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int addLoadedAmmo(ItemStack stack, int rounds) {
        // Returns only the rounds actually added. For example, with 25 loaded, a capacity of 30
        // and 10 requested, the magazine is set to 30 and 5 is returned; with the magazine already
        // full, nothing is written and 0 is returned.
        if (stack == null || stack.isEmpty() || rounds <= 0) {
            return 0;
        }
        Object gun = getIGun(stack);
        if (gun == null || setCurrentAmmoCountMethod == null) {
            return 0;
        }
        try {
            int current = getLoadedAmmoCount(stack);
            int maximum = Math.max(0, getMagazineCapacity(stack));
            if (maximum <= current) {
                return 0;
            }
            int updated = Math.min(maximum, current + rounds);
            setCurrentAmmoCountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static boolean configureWeaponReserve(ItemStack stack, int reserveAmount, boolean fillMagazine) {
        // Clamps the requested reserve to the range 0 to capacity, then writes the maximum and the
        // reserve. For example, a capacity of 120 turns a request of 200 into 120 and a request of
        // -5 into 0. The magazine is filled only when asked and only when TaCZ reports a positive
        // size.
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            if (maximum <= 0) {
                return false;
            }
            int reserve = Math.max(0, Math.min(maximum, reserveAmount));
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            if (fillMagazine) {
                int magazine = resolveEffectiveMagazineSize(gun, stack);
                if (magazine > 0) {
                    setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not configure TaCZ weapon-bound reserve for {}.",
                    stack == null ? "empty stack" : stack.getHoverName().getString(),
                    error);
            return false;
        }
    }

    public static int addWeaponReserve(ServerPlayer player, ItemStack stack, int amount) {
        // A null player falls back to the stack-only overload. Otherwise the cap includes Mule
        // Kick extra clips and is written back as the new maximum before the reserve. The return
        // value is the amount actually added, which can be less than requested once the cap is
        // reached.
        if (player == null) {
            return addWeaponReserve(stack, amount);
        }
        if (amount <= 0) {
            return 0;
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }
        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
            maximum += Math.max(0, resolveEffectiveMagazineSize(gun, stack)) * extraClips;
            if (maximum <= 0) {
                return 0;
            }
            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            int updated = Math.min(maximum, current + amount);
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static void refreshMuleKickReserveCaps(ServerPlayer player) {
        // The stack's marker remembers how many extra clips were already granted, so repeated
        // calls add only the difference. For example, with a 30-round magazine, a base cap of 120,
        // two extra clips, marker 0 and a current reserve of 50, the cap becomes 180, the reserve
        // 110 and the marker 2. Dropping to zero clips later sets the cap back to 120, trims any
        // reserve above it and removes the marker.
        if (player == null) {
            return;
        }
        int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            Object gun = getIGun(stack);
            if (gun == null || ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
                continue;
            }
            try {
                int baseMaximum = resolveMaxAmmoReserveCapacity(gun, stack);
                int magazine = Math.max(0, resolveEffectiveMagazineSize(gun, stack));
                int maximum = baseMaximum + magazine * extraClips;
                if (maximum <= 0) {
                    continue;
                }
                int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
                CustomData marker = stack.get(DataComponents.CUSTOM_DATA);
                int previousExtra = marker == null
                        ? 0
                        : Math.max(0, marker.copyTag().getInt("pelvarix_mule_extra_stock_clips"));
                setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
                if (extraClips > previousExtra && magazine > 0) {
                    current = Math.min(maximum, current + magazine * (extraClips - previousExtra));
                    setDummyAmmoAmountMethod.invoke(gun, stack, current);
                } else if (current > maximum) {
                    setDummyAmmoAmountMethod.invoke(gun, stack, maximum);
                }
                int appliedExtra = extraClips;
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    if (appliedExtra > 0) {
                        tag.putInt("pelvarix_mule_extra_stock_clips", appliedExtra);
                    } else {
                        tag.remove("pelvarix_mule_extra_stock_clips");
                    }
                });
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Non-TaCZ items and weapons without reserve APIs are ignored.
            }
        }
    }

    /**
     * Fills TaCZ's existing dummy-ammo stock as a reserve for the weapon itself.
     * This never creates magazine ammunition and never touches player inventory.
     */
    public static int addWeaponReserve(ItemStack stack, int amount) {
        // Returns the amount actually added; for example, a reserve of 100 with a cap of 120 and
        // 50 requested ends at 120 and returns 20.
        if (amount <= 0) {
            return 0;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            if (maximum <= 0) {
                return 0;
            }

            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            int updated = Math.min(maximum, current + amount);
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static int getCurrentWeaponReserve(ItemStack stack) {
        // Negative values from TaCZ are reported as 0.
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    /**
     * Consumes TaCZ's existing dummy-ammo stock as a reserve for the weapon itself.
     */
    public static boolean consumeWeaponReserve(ItemStack stack, int amount) {
        // All or nothing: when fewer rounds remain than requested, for example 2 left with 3
        // needed, the reserve stays untouched and false is returned.
        if (stack == null || stack.isEmpty() || amount <= 0) {
            return false;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            if (current < amount) {
                return false;
            }
            setDummyAmmoAmountMethod.invoke(gun, stack, current - amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static boolean fillCurrentMagazine(ItemStack stack) {
        // Sets the loaded count to the full effective magazine size; it fails when TaCZ reports a
        // size of 0 or less.
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int magazine = resolveEffectiveMagazineSize(gun, stack);
            if (magazine <= 0) {
                return false;
            }
            setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static boolean isTaczAvailable() {
        // True only when the core IGun API and getAmmoCountWithAttachment both resolved.
        return resolveTaczApi();
    }

    /**
     * Creates the TaCZ Minigun used by Death Machine.
     */
    public static ItemStack createM134Minigun() {
        // Builds TaCZ's generic gun item, confirms that a minigun definition is registered, then
        // stamps the minigun id onto the stack. An unknown item id comes back as air from the
        // defaulted item registry, which is treated the same as a missing item.
        if (!resolveTaczApi()) {
            return ItemStack.EMPTY;
        }

        try {
            ResourceLocation baseItemId = ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun");
            Item baseItem = BuiltInRegistries.ITEM.get(baseItemId);
            if (baseItem == null || baseItem == Items.AIR) {
                return ItemStack.EMPTY;
            }

            ItemStack stack = new ItemStack(baseItem);
            Object gun = getIGun(stack);
            if (gun == null) {
                return ItemStack.EMPTY;
            }

            ResourceLocation minigunId = ResourceLocation.fromNamespaceAndPath("tacz", "minigun");
            Object lookupResult = getCommonGunIndexMethod.invoke(null, minigunId);
            if (!(lookupResult instanceof Optional<?> optional) || optional.isEmpty()) {
                return ItemStack.EMPTY;
            }

            setGunIdMethod.invoke(gun, stack, minigunId);
            return stack;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn("Could not create the TaCZ M134 Minigun for Death Machine.", error);
            return ItemStack.EMPTY;
        }
    }

    /**
     * Gives the gun a fixed item-bound reserve, optionally filling its magazine.
     */
    public static boolean configureFixedDummyAmmo(ItemStack stack, int reserveAmount, boolean fillMagazine) {
        // Unlike configureWeaponReserve, both the maximum and the current reserve are set to the
        // requested amount, clamped at 0, without consulting the computed capacity.
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int reserve = Math.max(0, reserveAmount);
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            setDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            if (fillMagazine) {
                int magazine = resolveEffectiveMagazineSize(gun, stack);
                if (magazine > 0) {
                    setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not configure fixed TaCZ dummy ammo for {}.",
                    stack == null ? "empty stack" : stack.getHoverName().getString(),
                    error);
            return false;
        }
    }

    public static boolean configureDeathMachineFiringState(ItemStack stack) {
        // Each setting is optional: auto fire mode, zero heat, overheat unlocked. The method
        // returns true if at least one of them was applied.
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }
        boolean changed = false;
        try {
            if (setFireModeMethod != null && automaticFireMode != null) {
                setFireModeMethod.invoke(gun, stack, automaticFireMode);
                changed = true;
            }
            if (setHeatAmountMethod != null) {
                setHeatAmountMethod.invoke(gun, stack, 0.0F);
                changed = true;
            }
            if (setOverheatLockedMethod != null) {
                setOverheatLockedMethod.invoke(gun, stack, false);
                changed = true;
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static ResourceLocation getGunDefinitionId(ItemStack stack) {
        // Public alias for the stack's TaCZ gun id, or null when the stack is not a TaCZ gun.
        return getTaczGunId(stack);
    }

    public static String getWeaponDisplayName(ItemStack stack) {
        // Falls back in order: the translated name from TaCZ's gun index, the raw name when it
        // does not look like a translation key, and finally a name built from the gun id. Stacks
        // that are not TaCZ guns use their hover name.
        if (stack == null || stack.isEmpty()) {
            return "";
        }

        ResourceLocation gunId = getTaczGunId(stack);
        if (gunId == null || !resolveTaczApi()) {
            return stack.getHoverName().getString();
        }

        try {
            Object lookupResult = getCommonGunIndexMethod.invoke(null, gunId);
            if (lookupResult instanceof Optional<?> optional && optional.isPresent()) {
                Object gunIndex = optional.get();
                Object pojo = gunIndex.getClass().getMethod("getPojo").invoke(gunIndex);
                if (pojo != null) {
                    Object rawName = pojo.getClass().getMethod("getName").invoke(pojo);
                    if (rawName instanceof String name && !name.isBlank()) {
                        String translated = Component.translatable(name).getString();
                        // A missing translation returns the key itself, so a result equal to the
                        // input means no translation exists.
                        if (!translated.isBlank() && !translated.equals(name)) {
                            return translated;
                        }
                        if (!looksLikeTranslationKey(name)) {
                            return name;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back below if the TaCZ metadata shape changes.
        }

        return humanizeGunId(gunId);
    }

    private static boolean looksLikeTranslationKey(String value) {
        // Heuristic for untranslated keys: prefixes item., gun. or tacz., or an embedded .gun.
        // segment, compared in lowercase.
        if (value == null || value.isBlank()) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.startsWith("item.")
                || lower.startsWith("gun.")
                || lower.startsWith("tacz.")
                || lower.contains(".gun.");
    }

    private static String humanizeGunId(ResourceLocation gunId) {
        // Splits the id path on runs of underscores and hyphens. Short words containing a digit
        // are upper-cased and other words are capitalized, so ak47_tactical becomes AK47 Tactical
        // and m4a1-custom becomes M4A1 Custom. An all-separator path falls back to the full id.
        if (gunId == null) {
            return "Unknown Weapon";
        }
        String[] words = gunId.getPath().replace('-', '_').split("_+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            if (word.length() <= 4 && word.chars().anyMatch(Character::isDigit)) {
                result.append(word.toUpperCase(Locale.ROOT));
            } else {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
            }
        }
        return result.isEmpty() ? gunId.toString() : result.toString();
    }

    public static boolean isSameGunType(ItemStack first, ItemStack second) {
        // Same type means both stacks are TaCZ guns with equal, non-null gun ids; attachments and
        // upgrade levels are ignored.
        Object firstGun = getIGun(first);
        Object secondGun = getIGun(second);
        if (firstGun == null || secondGun == null) {
            return false;
        }
        try {
            ResourceLocation firstId = (ResourceLocation) getGunIdMethod.invoke(firstGun, first);
            ResourceLocation secondId = (ResourceLocation) getGunIdMethod.invoke(secondGun, second);
            return firstId != null && firstId.equals(secondId);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static void applyPackAPunchMagazineUpgrade(ItemStack stack) {
        // Only upgraded guns qualify. The magazine is filled to the upgraded effective size, and
        // the reserve maximum is then recomputed from that size.
        if (stack == null || stack.isEmpty() || TwoByTwoModelBlock.getPackAPunchLevel(stack) <= 0) {
            return;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return;
        }

        try {
            int effectiveMagazine = resolveEffectiveMagazineSize(gun, stack);
            if (effectiveMagazine <= 0) {
                return;
            }
            setCurrentAmmoCountMethod.invoke(gun, stack, effectiveMagazine);
            synchronizeExistingMaxAmmoReserveCap(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not apply the Pack-a-Punch TaCZ magazine upgrade. The gun will keep its normal clip size.",
                    error);
        }
    }

    public static int getPackAPunchMagazineCapacity(ItemStack stack, int normalCapacity) {
        // Returns the larger of the normal capacity and the upgraded one, rounded up. For example,
        // 30 with a multiplier of 1.5 gives 45, while a multiplier below 1 leaves 30. As a side
        // effect, the stack records the normal capacity, which resolveMaxAmmoReserveCapacity later
        // uses as the base.
        if (stack == null || stack.isEmpty() || normalCapacity <= 0 || TwoByTwoModelBlock.getPackAPunchLevel(stack) <= 0) {
            return Math.max(0, normalCapacity);
        }
        // Keep the stored base magazine size in sync with the normal capacity.
        if (TwoByTwoModelBlock.getStoredBaseMagazineSize(stack) != normalCapacity) {
            TwoByTwoModelBlock.setStoredBaseMagazineSize(stack, normalCapacity);
        }
        return Math.max(normalCapacity, (int) Math.ceil(normalCapacity * TwoByTwoModelBlock.getMagazineMultiplier(stack)));
    }

    /**
     * Clamps the loaded magazine to the current effective capacity without refilling it,
     * then re-synchronizes the reserve cap.
     */
    public static void refreshPackAPunchMagazineForCurrentLevel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return;
        }
        try {
            int effectiveMagazine = Math.max(0, resolveEffectiveMagazineSize(gun, stack));
            int loaded = Math.max(0, getLoadedAmmoCount(stack));
            // Only an over-full magazine is trimmed; a partially loaded one keeps its rounds.
            if (effectiveMagazine > 0 && loaded > effectiveMagazine) {
                setCurrentAmmoCountMethod.invoke(gun, stack, effectiveMagazine);
            }
            synchronizeExistingMaxAmmoReserveCap(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Could not refresh temporary Pack-a-Punch magazine state.", error);
        }
    }

    /**
     * Re-applies the Pack-a-Punch magazine upgrade to every upgraded TaCZ gun in the player's inventory.
     */
    public static void restorePackAPunchInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && TwoByTwoModelBlock.getPackAPunchLevel(stack) > 0 && isTaczGun(stack)) {
                applyPackAPunchMagazineUpgrade(stack);
            }
        }
        // Marks the inventory changed and broadcasts both open menus so the client sees the new
        // magazine counts.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    private static void handleElectricCherryReload(Object event) {
        // Reads the loaded count and capacity when TaCZ's reload event fires and passes the same
        // pair to the Electric Cherry, augment and gobblegum reload hooks, but only for players in
        // a running game.
        try {
            Object entity = event.getClass().getMethod("getEntity").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            if (!(entity instanceof ServerPlayer player) || !(rawStack instanceof ItemStack weapon)) {
                return;
            }
            if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }
            int loadedAmmo = getLoadedAmmoCount(weapon);
            int magazineCapacity = getMagazineCapacity(weapon);
            ZombiePerkManager.onElectricCherryReload(player, loadedAmmo, magazineCapacity);
            ZombieAugmentManager.onGunReload(player, weapon, loadedAmmo, magazineCapacity);
            GobblegumManager.onWeaponReload(player, weapon, loadedAmmo, magazineCapacity);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Unable to apply Electric Cherry reload effect.", error);
        }
    }

    private static void handleAugmentGunFire(Object event) {
        // Skips canceled events. For in-game players it records a last-shot snapshot for any TaCZ
        // gun, whether or not the gun has alternate ammo, then notifies the augment manager and
        // counts the shot for trials.
        try {
            if (isEventCanceled(event)) {
                return;
            }
            Object shooter = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            if (shooter instanceof ServerPlayer player && rawStack instanceof ItemStack weapon
                    && (ZombieLobbyManager.isGameInProgress() && ZombieLobbyManager.isPlayerInGame(player.getUUID()))) {
                ResourceLocation gunId = getTaczGunId(weapon);
                if (gunId != null) {
                    // Remember the last gun each player fired, keyed by player UUID.
                    UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
                    LAST_FIRED_GUNS.put(player.getUUID(),
                            new LastFiredGun(weaponId, gunId, TwoByTwoModelBlock.getPackAPunchLevel(weapon),
                                    MysteryBoxManager.isDefinedWonderWeapon(player, weapon),
                                    player.serverLevel().getGameTime()));
                }
                ZombieAugmentManager.onGunFired(player, weapon);
                TrialManager.recordShotFired(player);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Unable to process TaCZ augment gun-fire event.", error);
        }
    }

    private static void applyDoubleTapFireRate(Object event) {

        try {
            // Shorten TaCZ's fire cooldown by moving the shooter's last shot timestamp back.
            // The adjusted value is remembered per shooter so the same shot is not shortened twice.
            if (isEventCanceled(event)) {
                return;
            }

            Object shooter = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);

            if (!(shooter instanceof LivingEntity livingShooter) || !(rawStack instanceof ItemStack gunItem)) {
                return;
            }

            double multiplier = 1.0;
            // Server players must be in the match, and their multiplier comes from the perk
            // manager.
            if (livingShooter instanceof ServerPlayer player) {
                if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                    return;
                }
                multiplier = ZombiePerkManager.getDoubleTapFireRateMultiplier(player);
            } else if (livingShooter instanceof Player) {
                // Client side: derive the multiplier from the Double Tap attack-speed modifier,
                // falling back to the configured multiplier.
                boolean hasDoubleTapPerk = ClientZombiesData.getPerkNames().stream()
                        .anyMatch(perkId -> perkId != null && perkId.toLowerCase(Locale.ROOT)
                                .replaceAll("[^a-z0-9]", "").startsWith("doubletap"));
                if (hasDoubleTapPerk) {
                    AttributeInstance attackSpeed = livingShooter.getAttribute(Attributes.ATTACK_SPEED);
                    AttributeModifier modifier = attackSpeed == null ? null
                            : attackSpeed.getModifier(PelvaRix.loc("perk_double_tap_attack_speed"));
                    multiplier = modifier == null
                            ? ZombiesConfig.INSTANCE.doubleTapFireRateMultiplier.get()
                            : Math.max(1.0, 1.0 + modifier.amount());
                }
            }
            // A multiplier of 1 or less means no Double Tap, so the timestamps stay untouched.
            if (multiplier <= 1.0) {
                return;
            }

            Object gun = getIGun(gunItem);
            if (gun == null) {
                return;
            }

            ResourceLocation gunId = (ResourceLocation) getGunIdMethod.invoke(gun, gunItem);
            Object indexOptional = getCommonGunIndexMethod.invoke(null, gunId);
            if (!(indexOptional instanceof Optional<?> optional) || optional.isEmpty()) {
                return;
            }

            Object gunIndex = optional.get();
            Object gunData;
            // Current TaCZ exposes getGunData; getData serves as the fallback.
            try {
                gunData = gunIndex.getClass().getMethod("getGunData").invoke(gunIndex);
            } catch (NoSuchMethodException ignored) {
                gunData = gunIndex.getClass().getMethod("getData").invoke(gunIndex);
            }

            Object fireMode = getFireModeMethod.invoke(gun, gunItem);
            long shootInterval = 0L;
            // The three-argument getShootInterval is found by scanning methods, since its
            // parameter types are not referenced at compile time.
            for (Method method : gunData.getClass().getMethods()) {
                if (method.getName().equals("getShootInterval") && method.getParameterCount() == 3) {
                    shootInterval = ((Number) method.invoke(gunData, livingShooter, fireMode, gunItem)).longValue();
                    break;
                }
            }
            if (shootInterval <= 0L) {
                return;
            }

            long timestampOffset = Math.max(0L, Math.round(shootInterval * (1.0 - 1.0 / multiplier)));
            if (timestampOffset <= 0L) {
                return;
            }

            UUID shooterId = livingShooter.getUUID();
            // The client adjusts only the local player's clientShootTimestamp, through TaCZ's
            // client operator. The server path adjusts the shared holder's shootTimestamp.
            if (livingShooter.level().isClientSide()) {
                Class<?> localPlayerClass = Class.forName("net.minecraft.client.player.LocalPlayer");
                if (!localPlayerClass.isInstance(livingShooter)) {
                    return;
                }

                Class<?> clientOperatorClass = Class
                        .forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
                Object clientOperator = clientOperatorClass.getMethod("fromLocalPlayer", localPlayerClass)
                        .invoke(null, livingShooter);
                Object clientHolder = clientOperatorClass.getMethod("getDataHolder").invoke(clientOperator);
                Field timestampField = clientHolder.getClass().getField("clientShootTimestamp");
                long currentTimestamp = timestampField.getLong(clientHolder);
                Long previousTimestamp = DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.get(shooterId);
                // A new shot writes a fresh timestamp that differs from the stored one and is
                // therefore adjusted; only an unchanged value is skipped.
                if (previousTimestamp != null && currentTimestamp == previousTimestamp) {
                    return;
                }

                long adjusted = currentTimestamp - timestampOffset;
                timestampField.setLong(clientHolder, adjusted);
                DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.put(shooterId, adjusted);
                return;
            }

            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            Object operator = operatorClass.getMethod("fromLivingEntity", LivingEntity.class).invoke(null,
                    livingShooter);
            Object holder = operatorClass.getMethod("getDataHolder").invoke(operator);
            Field timestampField = holder.getClass().getField("shootTimestamp");
            long currentTimestamp = timestampField.getLong(holder);
            Long previousTimestamp = DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.get(shooterId);
            if (previousTimestamp != null && currentTimestamp == previousTimestamp) {
                return;
            }

            long adjusted = currentTimestamp - timestampOffset;
            timestampField.setLong(holder, adjusted);
            DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.put(shooterId, adjusted);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PelvaRix.LOGGER.debug("Unable to apply Double Tap TaCZ fire-rate multiplier.", exception);
        }
    }

    private static void recordFiredAlternateAmmoGun(Object event) {
        // Records the same kind of snapshot as handleAugmentGunFire, limited to weapons that carry
        // an alternate ammo type. The weapon receives its alternate-ammo id here if it had none
        // yet.
        try {
            if (isEventCanceled(event)) {
                return;
            }

            Object shooterObject = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            if (!(shooterObject instanceof ServerPlayer shooter) || !(rawStack instanceof ItemStack fired)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(shooter.getUUID())
                    || TwoByTwoModelBlock.getAlternateAmmoType(fired) == null) {
                return;
            }

            UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(fired);
            ResourceLocation gunId = getTaczGunId(fired);
            if (gunId == null) {
                return;
            }

            // Remember which weapon the player fired last, with its Pack-a-Punch level and wonder-weapon status.
            LAST_FIRED_GUNS.put(shooter.getUUID(), new LastFiredGun(weaponId, gunId,
                    TwoByTwoModelBlock.getPackAPunchLevel(fired),
                    MysteryBoxManager.isDefinedWonderWeapon(shooter, fired),
                    shooter.serverLevel().getGameTime()));
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not record the TaCZ gun used for an AAT shot.", exception);
        }
    }

    private static void preventZombiesMatchGlassDamage(Object event) {
        // During a match, a bullet from an in-game player that hits a block whose id path contains
        // glass is canceled and the bullet entity is discarded, so the block is not affected by
        // that hit.
        try {
            Object ammoObject = event.getClass().getMethod("getAmmo").invoke(event);
            if (!(ammoObject instanceof Projectile bullet)
                    || !(bullet.getOwner() instanceof ServerPlayer shooter)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(shooter.getUUID())) {
                return;
            }
            Object stateObject = event.getClass().getMethod("getState").invoke(event);
            if (!(stateObject instanceof BlockState state) || !isGlassBlock(state)) {
                return;
            }

            setEventCanceled(event, true);
            bullet.discard();
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not protect glass from a TaCZ bullet hit.", exception);
        }
    }

    private static boolean isGlassBlock(BlockState state) {
        // Matches any block whose registry path contains glass, for example glass_pane or
        // tinted_glass.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && id.getPath().contains("glass");
    }

    private static void rememberTestDummyGunAttacker(Object event) {
        // Runs at the lowest priority. A player's gun hit on a tagged test dummy is forwarded to
        // the damage indicator manager as the explicit attacker.
        try {
            Object hurtEntity = event.getClass().getMethod("getHurtEntity").invoke(event);
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            if (hurtEntity instanceof LivingEntity target
                    && target.getTags().contains("zombies_test_dummy")
                    && attacker instanceof ServerPlayer player) {
                ZombieDamageIndicatorManager.rememberExplicitAttacker(target, player);
            }
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not capture TaCZ Test Dummy shooter.", exception);
        }
    }

    private static void applyPackAPunchDamageAndAlternateAmmo(Object event) {
        // Wall-buy frames are protected from every shooter, in game or not. For in-game attackers,
        // hits on other match players, paintings and turned mobs are canceled. Remaining hits are
        // scaled by the resolved weapon's Pack-a-Punch multiplier, with Death Machine treated as
        // level 3. If the event is still not canceled, HIT-type alternate ammo and Elemental Pop
        // are rolled against valid targets.
        try {
            Object hurtEntity = event.getClass().getMethod("getHurtEntity").invoke(event);
            if (hurtEntity instanceof ItemFrame frame
                    && ZombieWallBuyInteractionHandler.isWallBuyFrame(frame)) {
                setEventCanceled(event, true);
                return;
            }
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            if (!(attacker instanceof ServerPlayer player)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }
            if (hurtEntity instanceof ServerPlayer hurtPlayer
                    && !hurtPlayer.getUUID().equals(player.getUUID())
                    && ZombieLobbyManager.isPlayerInGame(hurtPlayer.getUUID())) {
                // No friendly fire between players in the match.
                setEventCanceled(event, true);
                return;
            }
            if (hurtEntity instanceof Painting) {
                // Bullets never affect paintings.
                setEventCanceled(event, true);
                return;
            }
            if (hurtEntity instanceof Entity turnedEntity && isAlternateAmmoTurned(turnedEntity)) {
                setEventCanceled(event, true);
                return;
            }

            ResourceLocation eventGunId = getEventGunId(event);
            ItemStack weapon = resolveFiredWeapon(player, eventGunId);
            int packLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
            if (ZombieWeaponAmmoManager.isDeathMachineWeapon(weapon)) {
                packLevel = 3;
            }
            if (packLevel > 0) {
                // The base amount is multiplied in place: if getDamageMultiplier returned 2.0, a
                // base of 10 would become 20.
                float actual = ((Number) event.getClass().getMethod("getBaseAmount").invoke(event)).floatValue();
                event.getClass().getMethod("setBaseAmount", float.class).invoke(event,
                        actual * TwoByTwoModelBlock.getDamageMultiplier(packLevel));
            }
            // Canceled events are delivered to this listener too, so a cancel from another
            // listener stops the AAT roll here.
            if (isEventCanceled(event)) {
                return;
            }

            if (hurtEntity instanceof LivingEntity target && isZombiesDamageTarget(target)) {
                tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.HIT);
                tryTriggerElementalPop(player, target);
            }
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not apply Pack-a-Punch/AAT TaCZ hit behavior.", exception);
        }
    }

    private static void handleAlternateAmmoKill(Object event) {
        // For gun kills of valid targets by in-game players, resolves the weapon that fired,
        // notifies the augment manager and rolls KILL-type alternate ammo.
        try {
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            Object killedEntity = event.getClass().getMethod("getKilledEntity").invoke(event);
            if (!(attacker instanceof ServerPlayer player) || !(killedEntity instanceof LivingEntity target)
                    || !isZombiesDamageTarget(target) || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }

            ResourceLocation eventGunId = getEventGunId(event);
            ItemStack weapon = resolveFiredWeapon(player, eventGunId);
            ZombieAugmentManager.onGunKill(player, weapon, target);
            tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.KILL);
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not apply a TaCZ AAT kill effect.", exception);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMeleeAlternateAmmoHit(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target) || !isZombiesDamageTarget(target)
                || isApplyingAlternateAmmoDamage()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        // Only valid melee weapons can trigger alternate ammo.
        ItemStack weapon = player.getMainHandItem();
        if (!TwoByTwoModelBlock.isValidAlternateAmmoMeleeWeapon(weapon)) {
            return;
        }
        tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.HIT);
        tryTriggerElementalPopFromMelee(player, target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMeleeAlternateAmmoKill(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || isApplyingAlternateAmmoDamage()
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        // Only valid melee weapons can trigger alternate ammo.
        ItemStack weapon = player.getMainHandItem();
        if (!TwoByTwoModelBlock.isValidAlternateAmmoMeleeWeapon(weapon)) {
            return;
        }
        tryTriggerAlternateAmmo(player, weapon, victim, TwoByTwoModelBlock.AlternateAmmoTrigger.KILL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTurnedAlternateAmmoKill(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || isAlternateAmmoTurned(victim)) {
            return;
        }
        Entity source = event.getSource().getEntity();
        if (source == null || !isAlternateAmmoTurned(source)) {
            return;
        }
        TurnedState state = TURNED_ENEMIES.get(source.getUUID());
        if (state != null && victim.level() instanceof ServerLevel turnedUserLevel) {
            awardAlternateAmmoKillPoints(turnedUserLevel, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.TURNED);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlastFurnaceBurnKill(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || isAlternateAmmoTurned(victim) || !event.getSource().is(DamageTypes.ON_FIRE)
                || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            if (!state.keepBurning || !state.entityId.equals(victim.getUUID())
                    || !state.dimension.equals(level.dimension())) {
                continue;
            }
            awardAlternateAmmoKillPoints(level, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeadWireStunnedEnemyDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || !(victim.level() instanceof ServerLevel level) || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        long now = level.getGameTime();
        Set<UUID> rewardedOwners = new HashSet<>();
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            // Credit each owner at most once, and only while the Dead Wire state is still active.
            if (state.type != TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE
                    || !state.entityId.equals(victim.getUUID())
                    || !state.dimension.equals(level.dimension()) || state.expiresAtTick < now
                    || !rewardedOwners.add(state.ownerId)) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner != null && ZombieLobbyManager.isPlayerInGame(owner.getUUID())
                    && ZombieAugmentManager.hasActiveAatAugment(owner,
                            TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE,
                            ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_FIELD_RECHARGE)) {
                ZombieAugmentManager.addFieldUpgradeChargeCredit(owner,
                        Math.max(0.0,
                                ZombiesConfig.INSTANCE.augmentDeadWireMajorFieldRechargeAmount
                                        .get()));
            }
        }
    }

    private static void tryTriggerAlternateAmmo(ServerPlayer player, ItemStack weapon, LivingEntity target, TwoByTwoModelBlock.AlternateAmmoTrigger trigger) {
        // The flow is: matching trigger kind, then the per-weapon cooldown, then one active Turned
        // per weapon, then the chance roll, then the effect. The chance starts at the type's base
        // value, is adjusted by gobblegums and then by augments, and passes when nextFloat() is
        // below it, so 0.2 passes about one roll in five. A failed effect sets no cooldown.
        if (player == null || weapon == null || weapon.isEmpty() || target == null || isAlternateAmmoTurned(target)) {
            return;
        }

        TwoByTwoModelBlock.AlternateAmmoType type = TwoByTwoModelBlock.getAlternateAmmoType(weapon);
        if (type == null || type.trigger() != trigger) {
            return;
        }

        UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
        AlternateAmmoCooldownKey cooldownKey = new AlternateAmmoCooldownKey(player.getUUID(), weaponId);
        long gameTime = player.serverLevel().getGameTime();

        // The cooldown map stores an end tick; a missing entry reads as 0, which is always in the
        // past.
        if (gameTime < ALTERNATE_AMMO_COOLDOWNS.getOrDefault(cooldownKey, 0L)) {
            return;
        }

        if (type == TwoByTwoModelBlock.AlternateAmmoType.TURNED && hasActiveTurnedForWeapon(cooldownKey)) {
            return;
        }

        if (player.serverLevel().random.nextFloat() >= ZombieAugmentManager.getAatTriggerChance(player, type, GobblegumManager.getAlternateAmmoTriggerChance(player, type.triggerChance()))) {
            return;
        }

        boolean applied = applyAlternateAmmoEffect(player, target, type);
        if (!applied) {
            return;
        }

        // Turned defers its cooldown until the mob ends; other types start immediately, for
        // example at tick 1000 with 300 adjusted ticks the weapon is ready again at 1300.
        if (type == TwoByTwoModelBlock.AlternateAmmoType.TURNED) {
            TURNED_PENDING_COOLDOWNS.put(target.getUUID(), new TurnedCooldownState(
                cooldownKey,
                null,
                adjustAatCooldownTicks(player, type, type.cooldownTicks())
            ));
        } else {
            ALTERNATE_AMMO_COOLDOWNS.put(cooldownKey, gameTime + adjustAatCooldownTicks(player, type, type.cooldownTicks()));
        }
    }

    public static void tryTriggerElementalPopFromMelee(ServerPlayer player, LivingEntity target) {
        // Drops entries older than the previous tick, then allows one roll per player and target
        // pair per tick, so several damage events from one swing roll only once.
        if (player == null || target == null) {
            return;
        }

        long gameTime = player.serverLevel().getGameTime();
        ELEMENTAL_POP_MELEE_ROLL_TICKS.entrySet().removeIf(entry -> entry.getValue() < gameTime - 1L);

        ElementalPopMeleeHitKey key = new ElementalPopMeleeHitKey(player.getUUID(), target.getUUID());
        long lastRollTick = ELEMENTAL_POP_MELEE_ROLL_TICKS.getOrDefault(key, Long.MIN_VALUE);
        if (lastRollTick == gameTime) {
            return;
        }

        ELEMENTAL_POP_MELEE_ROLL_TICKS.put(key, gameTime);
        tryTriggerElementalPop(player, target);
    }

    private static void tryTriggerElementalPop(ServerPlayer player, LivingEntity target) {
        tryTriggerElementalPop(player, target, -1.0D);
    }

    private static void tryTriggerElementalPop(ServerPlayer player, LivingEntity target, double forcedChancePercent) {
        // Needs the Elemental Pop perk, a target that is not turned and an expired per-player
        // cooldown. The chosen type is the main-hand weapon's AAT when the matching augment is
        // active, otherwise a uniform pick among all types. Only the primary type sets the
        // cooldown, deferred for Turned like the weapon path.
        if (player == null || target == null || isAlternateAmmoTurned(target) || !ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.ELEMENTAL_POP)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();
        UUID playerId = player.getUUID();
        if (gameTime < ELEMENTAL_POP_COOLDOWNS.getOrDefault(playerId, 0L)) {
            return;
        }

        // A forced chance is a percentage, clamped to 0 to 100 and converted to a fraction: 150
        // becomes 1.0 and 25 becomes 0.25. A negative value means the configured proc chance is
        // used instead.
        float baseChance = forcedChancePercent >= 0.0D
            ? (float) (Math.max(0.0D, Math.min(100.0D, forcedChancePercent)) / 100.0D)
            : Math.max(0.0F, Math.min(1.0F, ZombiesConfig.INSTANCE.elementalPopProcChancePercent.get().floatValue() / 100.0F));
        if (level.random.nextFloat() >= GobblegumManager.getAlternateAmmoTriggerChance(player, baseChance)) {
            return;
        }

        TwoByTwoModelBlock.AlternateAmmoType[] types = TwoByTwoModelBlock.AlternateAmmoType.values();
        TwoByTwoModelBlock.AlternateAmmoType selectedType = null;
        if (ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_MATCH_WEAPON_AAT)) {
            selectedType = TwoByTwoModelBlock.getAlternateAmmoType(player.getMainHandItem());
        }
        if (selectedType == null) {
            selectedType = types[level.random.nextInt(types.length)];
        }

        if (selectedType == TwoByTwoModelBlock.AlternateAmmoType.TURNED && hasActiveTurnedForElementalPop(playerId)) {
            return;
        }

        if (!applyAlternateAmmoEffect(player, target, selectedType)) {
            return;
        }

        if (ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_DOUBLE_AAT)
            && level.random.nextDouble() * 100.0D < ZombiesConfig.INSTANCE.augmentElementalPopMajorDoubleAatSecondChancePercent.get()) {
            TwoByTwoModelBlock.AlternateAmmoType secondType = selectedType;
            if (types.length > 1) {
                // Up to eight rerolls look for a second type that differs from the first; if every
                // roll repeats the first type, no second effect is applied.
                for (int attempts = 0; attempts < 8 && secondType == selectedType; attempts++) {
                    secondType = types[level.random.nextInt(types.length)];
                }
            }
            if (secondType != selectedType
                && (secondType != TwoByTwoModelBlock.AlternateAmmoType.TURNED || !hasActiveTurnedForElementalPop(playerId))) {
                applyAlternateAmmoEffect(player, target, secondType);
            }
        }

        int elementalCooldownTicks = adjustAatCooldownTicks(player, selectedType, selectedType.cooldownTicks());
        if (selectedType == TwoByTwoModelBlock.AlternateAmmoType.TURNED) {
            TURNED_PENDING_COOLDOWNS.put(target.getUUID(), new TurnedCooldownState(null, playerId, elementalCooldownTicks));
        } else {
            ELEMENTAL_POP_COOLDOWNS.put(playerId, gameTime + elementalCooldownTicks);
        }
    }

    public static void tryTriggerElementalPopFromRetaliation(ServerPlayer player, LivingEntity attacker) {
        // Retaliation procs use their own configured chance and require the retaliation augment;
        // the regular cooldown still applies.
        if (player == null || attacker == null || !ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_RETALIATION_AAT)) {
            return;
        }
        tryTriggerElementalPop(player, attacker, ZombiesConfig.INSTANCE.augmentElementalPopMajorRetaliationChancePercent.get().doubleValue());
    }

    public static void tryTriggerElementalPopFromEquipmentKill(ServerPlayer player, LivingEntity target) {
        // Equipment kills proc at their own configured chance when the minor augment is active.
        if (player == null || target == null || !ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS)) {
            return;
        }
        tryTriggerElementalPop(player, target, ZombiesConfig.INSTANCE.augmentElementalPopMinorEquipmentProcChancePercent.get().doubleValue());
    }

    public static float applyAatVulnerability(LivingEntity target, float amount) {
        // Multiplies incoming damage by the Blast Furnace vulnerability (first matching burn state
        // only) and by the Cryo vulnerability while the target is still frozen, each only if that
        // effect's owner has the augment. For example, 10 damage with multipliers of 1.25 and 1.5
        // becomes 18.75.
        if (target == null || amount <= 0.0F || !(target.level() instanceof ServerLevel level)) {
            return amount;
        }

        float result = amount;
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            if (state.type != TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE
                || !state.entityId.equals(target.getUUID())
                || !state.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_BURN_VULNERABILITY)) {
                result *= ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorBurnVulnerabilityMultiplier.get().floatValue();
            }
            break;
        }

        CryoAffectedState cryo = CRYO_AFFECTED.get(target.getUUID());
        if (cryo != null && cryo.dimension.equals(level.dimension()) && cryo.freezeEndsAtTick >= level.getGameTime()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(cryo.ownerId);
            if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_VULNERABILITY)) {
                result *= ZombiesConfig.INSTANCE.augmentCryoFreezeMajorVulnerabilityMultiplier.get().floatValue();
            }
        }
        return result;
    }

    public static void reduceAatCooldowns(ServerPlayer player, long reductionTicks) {
        // Subtracts ticks from this player's cooldowns but never sets them earlier than now. For
        // example, at tick 1000 a cooldown ending at 1100 reduced by 300 ends at 1000, which means
        // ready. Pending Turned cooldowns are not changed.
        if (player == null || reductionTicks <= 0L) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        ELEMENTAL_POP_COOLDOWNS.computeIfPresent(playerId, (id, until) -> Math.max(now, until - reductionTicks));
        ALTERNATE_AMMO_COOLDOWNS.replaceAll((id, until) -> id.playerId().equals(playerId) ? Math.max(now, until - reductionTicks) : until);
    }

    public static void scaleAatCooldowns(ServerPlayer player, double multiplier) {
        // Scales only the remaining time, with the factor clamped to 0.01 to 1. For example, at
        // tick 1000 a cooldown ending at 1200 with factor 0.5 ends at 1100. Pending Turned
        // cooldowns owned by the player have their stored length scaled too.
        if (player == null) {
            return;
        }

        double factor = Math.max(0.01D, Math.min(1.0D, multiplier));
        long now = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        ELEMENTAL_POP_COOLDOWNS.computeIfPresent(playerId, (id, until) -> now + Math.max(0L, Math.round(Math.max(0L, until - now) * factor)));
        ALTERNATE_AMMO_COOLDOWNS.replaceAll((id, until) -> id.playerId().equals(playerId)
            ? now + Math.max(0L, Math.round(Math.max(0L, until - now) * factor))
            : until);
        TURNED_PENDING_COOLDOWNS.replaceAll((entityId, state) -> {
            boolean owned = (state.weaponCooldownKey() != null && state.weaponCooldownKey().playerId().equals(playerId))
                || playerId.equals(state.elementalPopPlayerId());
            if (!owned) {
                return state;
            }
            return new TurnedCooldownState(state.weaponCooldownKey(), state.elementalPopPlayerId(), Math.max(0, (int) Math.round(state.cooldownTicks() * factor)));
        });
    }

    private static int adjustAatCooldownTicks(ServerPlayer player, TwoByTwoModelBlock.AlternateAmmoType type, int ticks) {
        // Applies a flat reduction first and multipliers afterwards. For example, 400 ticks minus
        // 100 gives 300; an augment multiplier of 0.8 gives 240; the Elemental Pop minor
        // multiplier of 0.5 gives 120; a gobblegum multiplier of 1.0 leaves 120. The Elemental
        // multiplier is floored at 0.05 and the gobblegum one at 0.01.
        int adjustedTicks = Math.max(0, ticks);
        adjustedTicks = Math.max(0, adjustedTicks - ZombieAugmentManager.getAatCooldownReductionTicks(player, type));
        adjustedTicks = Math.max(0, (int) Math.round(adjustedTicks * ZombieAugmentManager.getAatCooldownMultiplier(player, type)));
        double elementalMultiplier = ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MINOR_COOLDOWNS)
            ? ZombiesConfig.INSTANCE.augmentElementalPopMinorCooldownMultiplier.get()
            : 1.0D;
        double gobblegumMultiplier = GobblegumManager.getAatCooldownMultiplier(player);
        return Math.max(0, (int) Math.round(adjustedTicks * Math.max(0.05D, elementalMultiplier) * Math.max(0.01D, gobblegumMultiplier)));
    }

    private static boolean applyAlternateAmmoEffect(ServerPlayer player, LivingEntity target, TwoByTwoModelBlock.AlternateAmmoType type) {
        // Dispatches to the effect for this type; the return value tells callers whether to start
        // a cooldown.
        if (player == null || target == null || type == null) {
            return false;
        }

        boolean applied = switch (type) {
            case DEAD_WIRE -> triggerDeadWire(player, target);
            case BLAST_FURNACE -> triggerBlastFurnace(player, target);
            case FIREWORKS -> triggerFireworks(player, target);
            case TURNED -> triggerTurned(player, target);
            case CRYO_FREEZE -> triggerCryoFreeze(player, target);
            case LIGHT_MEND -> triggerLightMend(player, target);
        };
        return applied;
    }

    private static boolean hasActiveTurnedForWeapon(AlternateAmmoCooldownKey cooldownKey) {
        // True while a weapon-triggered Turned mob from this player and weapon is still active,
        // which blocks a second Turned from that weapon.
        if (cooldownKey == null) {
            return false;
        }
        for (TurnedCooldownState state : TURNED_PENDING_COOLDOWNS.values()) {
            if (cooldownKey.equals(state.weaponCooldownKey)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveTurnedForElementalPop(UUID playerId) {
        // True while an Elemental Pop Turned mob from this player is still active.
        if (playerId == null) {
            return false;
        }
        for (TurnedCooldownState state : TURNED_PENDING_COOLDOWNS.values()) {
            if (playerId.equals(state.elementalPopPlayerId)) {
                return true;
            }
        }
        return false;
    }

    private static void startTurnedCooldown(long gameTime, UUID turnedEntityId) {
        // Moves a deferred cooldown into the live maps, counted from the tick the turned mob
        // ended. For example, ending at 5000 with 600 ticks gives a cooldown until 5600.
        TurnedCooldownState pending = TURNED_PENDING_COOLDOWNS.remove(turnedEntityId);
        if (pending == null) {
            return;
        }

        long cooldownEndsAt = gameTime + Math.max(0, pending.cooldownTicks);
        if (pending.weaponCooldownKey != null) {
            ALTERNATE_AMMO_COOLDOWNS.put(pending.weaponCooldownKey, cooldownEndsAt);
        }
        if (pending.elementalPopPlayerId != null) {
            ELEMENTAL_POP_COOLDOWNS.put(pending.elementalPopPlayerId, cooldownEndsAt);
        }
    }

    private static void hurtWithAlternateAmmoCredit(ServerLevel level, LivingEntity enemy, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type, DamageSource source, float damage) {
        // Raises the depth counter around the hurt call, so melee listeners ignore this damage,
        // and lowers it in finally even if hurt throws. Cryo damage suppresses the next knockback.
        // When this call killed the enemy, the effect's owner gets the type's kill points.
        if (level == null || enemy == null || !enemy.isAlive() || damage <= 0.0F) {
            return;
        }

        boolean wasAlive = enemy.isAlive();
        boolean suppressKnockback = type == TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE;
        if (suppressKnockback) {
            ZombiePointHandler.suppressNextEnemyKnockback(enemy);
        }
        ALTERNATE_AMMO_DAMAGE_DEPTH++;
        try {
            enemy.hurt(source, damage);
        } finally {
            ALTERNATE_AMMO_DAMAGE_DEPTH = Math.max(0, ALTERNATE_AMMO_DAMAGE_DEPTH - 1);
            if (suppressKnockback) {
                ZombiePointHandler.clearEnemyKnockbackSuppression(enemy);
            }
        }
        if (wasAlive && !enemy.isAlive()) {
            awardAlternateAmmoKillPoints(level, ownerId, type);
        }
    }

    private static void awardAlternateAmmoKillPoints(ServerLevel level, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type) {
        // Points go to the owner's stats and to the team total, and only while the owner is in a
        // running match and online.
        if (level == null || ownerId == null || type == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(ownerId)) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }

        int points = Math.max(0, getAlternateAmmoKillPoints(type));
        if (points <= 0) {
            return;
        }

        ZombiePlayerStats.addPoints(owner, points);
        PowerupManager.addTeamPoints(points);
    }

    private static int getAlternateAmmoKillPoints(TwoByTwoModelBlock.AlternateAmmoType type) {
        // Configured kill reward per type; Light Mend yields 0, so its kills award nothing.
        return switch (type) {
            case DEAD_WIRE -> ZombiesConfig.INSTANCE.deadWireKillPoints.get();
            case BLAST_FURNACE -> ZombiesConfig.INSTANCE.blastFurnaceKillPoints.get();
            case FIREWORKS -> ZombiesConfig.INSTANCE.fireworksKillPoints.get();
            case TURNED -> ZombiesConfig.INSTANCE.turnedKillPoints.get();
            case CRYO_FREEZE -> ZombiesConfig.INSTANCE.cryoFreezeKillPoints.get();
            case LIGHT_MEND -> 0;
        };
    }

    private static boolean triggerDeadWire(ServerPlayer player, LivingEntity firstTarget) {
        // Builds a chain that starts at the hit target, followed by nearby round enemies in order
        // of distance from it, capped at the configured maximum. Each linked enemy is slowed, has
        // its navigation stopped and receives Dead Wire ticking damage, and spark lines join
        // consecutive links. The storm and orb augments add their follow-up effects at the hit
        // target.
        ServerLevel level = player.serverLevel();
        double durationMultiplier = ZombieAugmentManager.getDeadWireDurationMultiplier(player);
        double damageMultiplier = ZombieAugmentManager.getDeadWireDamageMultiplier(player);
        int durationTicks = Math.max(1, (int) Math.round(secondsToTicks(ZombiesConfig.INSTANCE.deadWireDurationSeconds.get()) * durationMultiplier));
        float tickDamage = (float) (ZombiesConfig.INSTANCE.deadWireDamagePerTick.get() * damageMultiplier);
        List<LivingEntity> chain = findNearbyRoundEnemies(level, firstTarget.position(), ZombiesConfig.INSTANCE.deadWireRadius.get());
        chain.remove(firstTarget);
        chain.sort(Comparator.comparingDouble(firstTarget::distanceToSqr));
        chain.add(0, firstTarget);

        int maximumTargets = Math.max(1, ZombiesConfig.INSTANCE.deadWireMaxTargets.get());
        if (chain.size() > maximumTargets) {
            // Takes the first maximumTargets entries; the hit target is always kept because it
            // sits at index 0.
            chain = new ArrayList<>(chain.subList(0, maximumTargets));
        }

        Vec3 previous = firstTarget.position().add(0.0, firstTarget.getBbHeight() * 0.5, 0.0);
        for (LivingEntity enemy : chain) {
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, durationTicks, ZombiesConfig.INSTANCE.deadWireSlownessAmplifier.get(), false, true));
            if (enemy instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            addTimedDamage(level, enemy, player.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, durationTicks, Math.max(1, ZombiesConfig.INSTANCE.deadWireDamageIntervalTicks.get()), tickDamage, ParticleTypes.ELECTRIC_SPARK, false);

            Vec3 current = enemy.position().add(0.0, enemy.getBbHeight() * 0.5, 0.0);
            spawnParticleLine(level, ParticleTypes.ELECTRIC_SPARK, previous, current, 12);
            previous = current;
        }
        if (ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_LIGHTNING_STRIKE)) {
            // A storm always has at least two strikes, whatever the config says.
            int strikes = Math.max(2, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStormStrikes.get());
            DEAD_WIRE_LIGHTNING_STORMS.add(new LightningStormState(player.getUUID(), level.dimension(), firstTarget.position(), strikes, level.getGameTime()));
        }
        if (ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_ELECTRIC_ORB)) {
            long now = level.getGameTime();
            DEAD_WIRE_ORBS.add(new ElectricOrbState(player.getUUID(), level.dimension(), firstTarget.position().add(0.0, 1.0, 0.0), now + secondsToTicks(ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbDurationSeconds.get()), now));
        }

        level.playSound(null, firstTarget.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.16F, 1.75F);
        return true;
    }

    private static boolean triggerBlastFurnace(ServerPlayer player, LivingEntity killedTarget) {
        // The initial radius is scaled by the owner's augment multiplier, and the spread
        // generations are the configured base plus augment extras; both are passed to the first
        // burst.
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0, 0.8, 0.0);
        double radius = ZombiesConfig.INSTANCE.blastFurnaceInitialRadius.get() * ZombieAugmentManager.getBlastFurnaceSpreadRadiusMultiplier(player);
        int generations = ZombiesConfig.INSTANCE.blastFurnaceSpreadGenerations.get() + ZombieAugmentManager.getBlastFurnaceExtraSpreadGenerations(player);
        spreadBlastFurnace(level, center, player.getUUID(), radius, generations, true);
        return true;
    }

    private static void spreadBlastFurnace(ServerLevel level, Vec3 center, UUID ownerId, double radius, int spreadsRemaining, boolean initialBurst) {
        // Shows a larger effect for the initial burst, then ignites up to the configured number of
        // nearest enemies. Each gets Blast Furnace ticking damage carrying spreadsRemaining. When
        // such an enemy dies, tickTimedDamage spreads again with one generation fewer, so with 1
        // generation the first victims spread once and their victims stop.
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, initialBurst ? 110 : 65, radius * 0.32, initialBurst ? 1.8 : 1.2, radius * 0.32, 0.09);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, initialBurst ? 1.2F : 0.85F, initialBurst ? 0.72F : 0.9F);

        List<LivingEntity> nearby = findNearbyRoundEnemies(level, center, radius);
        int maximumTargets = initialBurst ? ZombiesConfig.INSTANCE.blastFurnaceInitialMaxTargets.get() : ZombiesConfig.INSTANCE.blastFurnaceSpreadMaxTargets.get();
        int affected = 0;
        for (LivingEntity enemy : nearby) {
            if (affected >= maximumTargets) {
                break;
            }
            enemy.igniteForTicks(secondsToTicks(ZombiesConfig.INSTANCE.blastFurnaceDurationSeconds.get()));
            addBlastFurnaceTimedDamage(level, enemy, ownerId, spreadsRemaining);
            affected++;
        }
    }

    private static boolean triggerFireworks(ServerPlayer player, LivingEntity killedTarget) {
        // The major augments exclude each other in this order: turret, flares, wheels, and the
        // standard barrage only when none is active. The wave count is never below one.
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0, 1.0, 0.0);
        long now = level.getGameTime();
        int baseWaves = Math.max(1, ZombiesConfig.INSTANCE.fireworksWaves.get() + ZombieAugmentManager.getFireworksExtraWaves(player));
        double durationMultiplier = ZombieAugmentManager.getFireworksDurationMultiplier(player);

        boolean turret = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_TURRET);
        boolean flares = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_FLARES);
        boolean wheels = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_WHEELS);

        if (turret) {
            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretIntervalTicks.get());
            // The number of bursts is duration in ticks divided by interval, rounded up: 5 seconds
            // at multiplier 1 with a 10-tick interval gives 10 bursts.
            int bursts = Math.max(1, (int) Math.ceil((ZombiesConfig.INSTANCE.augmentFireworksMajorTurretDurationSeconds.get() * 20.0 * durationMultiplier) / interval));
            FIREWORK_BARRAGES.add(new FireworkBarrageState(player.getUUID(), level.dimension(), center, bursts, now, 0));
            return true;
        }

        if (flares) {
            int waveInterval = Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get());
            // The number of waves is the base wave count times the duration multiplier, rounded
            // up.
            int waves = Math.max(1, (int) Math.ceil(baseWaves * durationMultiplier));
            int countPerWave = Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorFlareCount.get());
            long delay = secondsToTicks(ZombiesConfig.INSTANCE.augmentFireworksMajorFlareDelaySeconds.get());
            double spawnRadius = Math.max(0.0, ZombiesConfig.INSTANCE.augmentFireworksMajorFlareSpawnRadius.get());

            for (int wave = 0; wave < waves; wave++) {
                long spawnAt = now + (long) wave * waveInterval;
                for (int i = 0; i < countPerWave; i++) {
                    double angle = level.random.nextDouble() * Math.PI * 2.0;
                    // Taking the square root of the random value spreads flares evenly over the
                    // disc's area instead of bunching them at the center.
                    double distance = Math.sqrt(level.random.nextDouble()) * spawnRadius;
                    Vec3 pos = center.add(Math.cos(angle) * distance, -0.75, Math.sin(angle) * distance);
                    // The colour cycles through six presets by the flare's overall index, so
                    // consecutive flares differ.
                    Vector3f baseColor = switch ((wave * countPerWave + i) % 6) {
                        case 0 -> new Vector3f(1.0F, 0.15F, 0.15F);
                        case 1 -> new Vector3f(0.15F, 0.65F, 1.0F);
                        case 2 -> new Vector3f(0.20F, 1.0F, 0.35F);
                        case 3 -> new Vector3f(1.0F, 0.80F, 0.15F);
                        case 4 -> new Vector3f(0.90F, 0.20F, 1.0F);
                        default -> new Vector3f(1.0F, 0.45F, 0.10F);
                    };
                    Vector3f color = baseColor;
                    // A stagger of 4 ticks per index plus up to 3 random ticks makes the flares of
                    // one wave pop in sequence.
                    long stagger = i * 4L + level.random.nextInt(4);
                    FIREWORK_FLARES.add(new FireworkFlareState(player.getUUID(), level.dimension(), pos, spawnAt, spawnAt + Math.max(1L, delay) + stagger, color));
                }
            }
            return true;
        }

        if (wheels) {
            long expires = now + secondsToTicks(ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDurationSeconds.get() * durationMultiplier);
            Vector3f baseColor = switch (level.random.nextInt(6)) {
                case 0 -> new Vector3f(1.0F, 0.15F, 0.15F);
                case 1 -> new Vector3f(0.15F, 0.65F, 1.0F);
                case 2 -> new Vector3f(0.20F, 1.0F, 0.35F);
                case 3 -> new Vector3f(1.0F, 0.80F, 0.15F);
                case 4 -> new Vector3f(0.90F, 0.20F, 1.0F);
                default -> new Vector3f(1.0F, 0.45F, 0.10F);
            };
            Vector3f wheelColor = baseColor;
            FIREWORK_WHEELS.add(new FireworkWheelState(player.getUUID(), level.dimension(), center, expires, now, 0.0, wheelColor));
            return true;
        }

        // The standard barrage fires burst 0 immediately and queues the remaining waves starting
        // at index 1, one wave interval later.
        int killBudget = Math.max(0, ZombiesConfig.INSTANCE.fireworksMaxKillsPerWave.get() + ZombieAugmentManager.getFireworksExtraKillsPerWave(player));
        fireFireworkBurst(level, player, center, 0, killBudget);
        if (baseWaves > 1) {
            FIREWORK_BARRAGES.add(new FireworkBarrageState(player.getUUID(), level.dimension(), center, baseWaves - 1, now + Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get()), 1));
        }
        return true;
    }

    private static void tickFireworkBarrages(ServerLevel level) {
        // States whose owner is offline or dead are dropped. The turret augment is checked anew
        // each tick, so the burst type follows the owner's current augments. Turret mode also
        // shows idle particles at the center every tick.
        long gameTime = level.getGameTime();
        Iterator<FireworkBarrageState> iterator = FIREWORK_BARRAGES.iterator();
        while (iterator.hasNext()) {
            FireworkBarrageState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null || !owner.isAlive()) {
                iterator.remove();
                continue;
            }

            boolean turret = ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_TURRET);
            if (turret) {
                level.sendParticles(ParticleTypes.END_ROD, state.center.x, state.center.y, state.center.z, 4, 0.18, 0.18, 0.18, 0.01);
                level.sendParticles(ParticleTypes.FIREWORK, state.center.x, state.center.y, state.center.z, 2, 0.12, 0.12, 0.12, 0.01);
            }

            if (gameTime < state.nextBurstTick) {
                continue;
            }
            if (turret) {
                fireHorizontalTurretBurst(level, owner, state.center, state.burstIndex);
            } else {
                int budget = Math.max(0, ZombiesConfig.INSTANCE.fireworksMaxKillsPerWave.get() + ZombieAugmentManager.getFireworksExtraKillsPerWave(owner));
                fireFireworkBurst(level, owner, state.center, state.burstIndex, budget);
            }
            state.burstsRemaining--;
            state.burstIndex++;
            if (state.burstsRemaining <= 0) {
                iterator.remove();
            } else {
                state.nextBurstTick = gameTime + (turret
                        ? Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretIntervalTicks.get())
                        : Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get()));
            }
        }
    }

    private static void fireHorizontalTurretBurst(ServerLevel level, ServerPlayer owner, Vec3 center, int shotIndex) {
        // The shot path is fixed by the shot index: the launch angle advances 0.52 radians per
        // shot plus a sine wobble. Along 22 points the angle curves quadratically, the radius
        // grows linearly to the shot length and the height arcs up to 0.65. An enemy is hit when a
        // point 0.8 above its feet lies within 0.9 blocks of any segment; damage is not lethal and
        // stops at the kill budget.
        double length = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretRayLength.get());
        double shot = Math.max(0, shotIndex);
        double baseAngle = shot * 0.52D;
        double wobble = Math.sin(shot * 1.37D) * 0.28D;
        double launchAngle = baseAngle + wobble;
        double curve = 0.45D + Math.sin(shot * 0.91D) * 0.18D;
        double radialScale = 0.88D + Math.sin(shot * 1.11D) * 0.08D;
        double shotLength = length * radialScale;

        Vector3f color = new Vector3f(
            0.25F + level.random.nextFloat() * 0.75F,
            0.25F + level.random.nextFloat() * 0.75F,
            0.25F + level.random.nextFloat() * 0.75F);
        DustParticleOptions particle = new DustParticleOptions(color, 1.05F);

        int points = 22;
        Vec3 previous = center;
        for (int i = 1; i <= points; i++) {
            double t = i / (double) points;
            double angle = launchAngle + curve * t * t;
            double radius = shotLength * t;
            double y = Math.sin(t * Math.PI) * 0.65D;
            Vec3 current = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            spawnParticleLine(level, particle, previous, current, 2);
            previous = current;
        }

        level.sendParticles(ParticleTypes.FIREWORK, previous.x, previous.y, previous.z, 3, 0.08D, 0.08D, 0.08D, 0.01D);
        level.sendParticles(ParticleTypes.END_ROD, previous.x, previous.y, previous.z, 2, 0.04D, 0.04D, 0.04D, 0.01D);

        int budget = Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretMaxKillsPerBurst.get()
                + ZombieAugmentManager.getFireworksExtraKillsPerWave(owner));
        float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorTurretDamage.get()
                * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
        int affected = 0;
        double hitRadius = 0.9D;
        double searchRadius = shotLength + 1.5D;
        for (LivingEntity enemy : findNearbyRoundEnemies(level, center, searchRadius)) {
            if (affected >= budget) {
                break;
            }
            Vec3 enemyPos = enemy.position().add(0.0D, 0.8D, 0.0D);
            boolean hit = false;
            Vec3 segmentStart = center;
            for (int i = 1; i <= points && !hit; i++) {
                double t = i / (double) points;
                double angle = launchAngle + curve * t * t;
                double radius = shotLength * t;
                double y = Math.sin(t * Math.PI) * 0.65D;
                Vec3 segmentEnd = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                Vec3 segment = segmentEnd.subtract(segmentStart);
                double segmentLengthSq = segment.lengthSqr();
                // Projects the enemy onto the segment with the parameter clamped to 0 to 1. A
                // near-zero segment uses its start point, which avoids dividing by zero.
                double along = segmentLengthSq <= 1.0E-6D
                        ? 0.0D
                        : Math.max(0.0D, Math.min(1.0D, enemyPos.subtract(segmentStart).dot(segment) / segmentLengthSq));
                Vec3 closest = segmentStart.add(segment.scale(along));
                if (enemyPos.distanceToSqr(closest) <= hitRadius * hitRadius) {
                    hit = true;
                }
                segmentStart = segmentEnd;
            }
            if (!hit) {
                continue;
            }
            hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS,
                    level.damageSources().playerAttack(owner), damage);
            affected++;
        }
    }

    private static int fireFireworkBurst(ServerLevel level, ServerPlayer owner, Vec3 center, int burstIndex, int killBudget) {
        // Draws 12 rays of 5.5 blocks, rotated by π/8 more each burst. The nearest enemies up to
        // the kill budget take max health plus absorption plus 100, which kills them outright. The
        // number affected is returned, and the sound pitch rises by 0.08 per burst.
        double angleOffset = burstIndex * Math.PI / 8.0D;
        for (int index = 0; index < 12; index++) {
            double angle = Math.PI * 2.0D * index / 12.0D + angleOffset;
            // ((index + burstIndex) % 3 − 1) cycles through −1, 0 and 1, so ray heights alternate
            // between 1.2 below, level and 1.2 above the center.
            Vec3 end = center.add(Math.cos(angle) * 5.5D, ((index + burstIndex) % 3 - 1) * 1.2D, Math.sin(angle) * 5.5D);
            DustParticleOptions color = new DustParticleOptions(new Vector3f(
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F), 1.25F);
            spawnParticleLine(level, color, center, end, 16);
        }
        for (int colorBurst = 0; colorBurst < 6; colorBurst++) {
            DustParticleOptions color = new DustParticleOptions(new Vector3f(
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F), 1.4F);
            level.sendParticles(color, center.x, center.y, center.z, 15, 2.2D, 1.6D, 2.2D, 0.08D);
        }
        level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 90, 2.2D, 1.6D, 2.2D, 0.18D);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z),
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.1F, 0.92F + 0.08F * burstIndex);

        int affected = 0;
        for (LivingEntity enemy : findNearbyRoundEnemies(level, center, ZombiesConfig.INSTANCE.fireworksRadius.get())) {
            if (affected >= Math.max(0, killBudget)) {
                break;
            }
            float lethalDamage = enemy.getMaxHealth() + enemy.getAbsorptionAmount() + 100.0F;
            hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS,
                    level.damageSources().playerAttack(owner), lethalDamage);
            affected++;
        }
        return affected;
    }

    private static boolean triggerTurned(ServerPlayer player, LivingEntity target) {
        // Weapon and Elemental Pop Turned uses the configured duration with Turned augments
        // enabled.
        return triggerTurned(player, target, secondsToTicks(ZombiesConfig.INSTANCE.turnedDurationSeconds.get()), true);
    }

    public static boolean triggerTurncoat(ServerPlayer player, LivingEntity target, int durationTicks) {
        // Turncoat is the public entry for other features: at least one tick long, with Turned
        // augments off and a different name.
        return triggerTurned(player, target, Math.max(1, durationTicks), false);
    }

    private static boolean triggerTurned(ServerPlayer player, LivingEntity target, int durationTicks, boolean applyTurnedAugments) {
        // Fails for non-Mob targets and for mobs that are already turned. The new attack base is
        // the larger of original × multiplier and original + bonus, times the augment multiplier;
        // for example, 3 with ×2 and +4 gives 7. Zombies get four times their max health and a
        // full heal. Targeting is cleared, wolves lose their anger, the round manager is told, and
        // the state keeps the originals for restoring.
        if (!(target instanceof Mob) || isAlternateAmmoTurned(target)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        Mob mob = (Mob) target;

        Component originalCustomName = target.getCustomName();
        boolean originalCustomNameVisible = target.isCustomNameVisible();
        AttributeInstance attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        double originalAttackDamage = attackDamage == null ? Double.NaN : attackDamage.getBaseValue();
        if (attackDamage != null) {
            double base = Math.max(
                    originalAttackDamage * ZombiesConfig.INSTANCE.turnedDamageMultiplier.get(),
                    originalAttackDamage + ZombiesConfig.INSTANCE.turnedMinimumDamageBonus.get());
            attackDamage.setBaseValue(base * (applyTurnedAugments ? ZombieAugmentManager.getTurnedDamageMultiplier(player) : 1.0D));
        }

        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        double originalMaxHealth = maxHealth == null ? Double.NaN : maxHealth.getBaseValue();
        if (target instanceof Zombie zombie && maxHealth != null) {
            maxHealth.setBaseValue(Math.max(1.0D, originalMaxHealth * 4.0D));
            zombie.setHealth(zombie.getMaxHealth());
        }

        target.addTag("pelvarix_aat_turned");
        target.setCustomName(Component.literal(applyTurnedAugments
            ? (target instanceof Wolf ? "Turned Hellhound" : "Turned Zombie")
            : (target instanceof Wolf ? "Turncoat Hellhound" : "Turncoat Zombie")));
        target.setCustomNameVisible(true);

        mob.setTarget(null);
        mob.getNavigation().stop();
        if (mob instanceof Wolf wolf) {
            wolf.setPersistentAngerTarget(null);
            wolf.setRemainingPersistentAngerTime(0);
            wolf.setOrderedToSit(false);
        }

        ZombieRoundManager.markEnemyTurnedFriendly(target);
        TURNED_ENEMIES.put(target.getUUID(), new TurnedState(
            target.getUUID(),
            player.getUUID(),
            level.dimension(),
            level.getGameTime() + Math.max(1, durationTicks),
            originalCustomName,
            originalCustomNameVisible,
            originalAttackDamage,
            originalMaxHealth,
            applyTurnedAugments));

        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() * 0.65D, target.getZ(),
                35, target.getBbWidth() * 0.55D, target.getBbHeight() * 0.45D, target.getBbWidth() * 0.55D, 0.05D);
        level.playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.35F);
        return true;
    }

    private static boolean triggerCryoFreeze(ServerPlayer player, LivingEntity killedTarget) {
        // Places a field at the killed target's position. Its duration is the configured time
        // scaled by the augment multiplier, and nextDamageTick starts at now, so the first damage
        // lands on the next field tick.
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0D, 0.8D, 0.0D);
        long gameTime = level.getGameTime();
        long duration = Math.max(1L, Math.round(secondsToTicks(ZombiesConfig.INSTANCE.cryoFreezeDurationSeconds.get())
                * ZombieAugmentManager.getCryoDurationMultiplier(player)));
        CRYO_FREEZE_FIELDS.add(new CryoFreezeFieldState(player.getUUID(), level.dimension(), center, gameTime + duration, gameTime));
        level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z, 100, 3.8D, 1.5D, 3.8D, 0.04D);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 0.65F);
        return true;
    }

    private static void tickCryoFreezeFields(ServerLevel level) {
        // Each tick, enemies in the field get 12 ticks of slowness, so the slow wears off soon
        // after they leave. Their freeze record is merged, and damage lands on the configured
        // interval. With the owner offline, generic damage is used.
        if (CRYO_FREEZE_FIELDS.isEmpty()) {
            return;
        }
        long gameTime = level.getGameTime();
        Iterator<CryoFreezeFieldState> iterator = CRYO_FREEZE_FIELDS.iterator();
        while (iterator.hasNext()) {
            CryoFreezeFieldState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            if (gameTime >= state.expiresAtTick) {
                iterator.remove();
                continue;
            }

            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            List<LivingEntity> enemies = findNearbyRoundEnemies(level, state.center, ZombiesConfig.INSTANCE.cryoFreezeRadius.get());
            for (LivingEntity enemy : enemies) {
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, ZombiesConfig.INSTANCE.cryoFreezeSlownessAmplifier.get(), false, true));
                if (enemy instanceof Mob mob) {
                    mob.getNavigation().stop();
                }

                long configuredLingerTicks = 0L;
                if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                        TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                        ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_LINGERING_SLOW)) {
                    configuredLingerTicks = Math.max(0L, secondsToTicks(
                            ZombiesConfig.INSTANCE.augmentCryoFreezeMajorLingeringSlowSeconds.get()));
                }
                final long lingerTicks = configuredLingerTicks;

                // Created on first contact and afterwards only extended with max, so overlapping
                // fields never shorten an enemy's freeze or lingering slow.
                CryoAffectedState affected = CRYO_AFFECTED.computeIfAbsent(enemy.getUUID(),
                        id -> new CryoAffectedState(state.ownerId, level.dimension(), state.expiresAtTick,
                                state.expiresAtTick + lingerTicks));
                affected.ownerId = state.ownerId;
                affected.dimension = level.dimension();
                affected.freezeEndsAtTick = Math.max(affected.freezeEndsAtTick, state.expiresAtTick);
                affected.lingeringEndsAtTick = Math.max(affected.lingeringEndsAtTick, state.expiresAtTick + lingerTicks);
            }

            if (gameTime >= state.nextDamageTick) {
                for (LivingEntity enemy : enemies) {
                    hurtWithAlternateAmmoCredit(level, enemy, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                            owner == null ? level.damageSources().generic() : level.damageSources().playerAttack(owner),
                            ZombiesConfig.INSTANCE.cryoFreezeDamagePerTick.get().floatValue());
                }
                state.nextDamageTick = gameTime + Math.max(1, ZombiesConfig.INSTANCE.cryoFreezeDamageIntervalTicks.get());
            }

            if (gameTime % 4L == 0L) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, state.center.x, state.center.y, state.center.z, 24, 3.8D, 1.4D, 3.8D, 0.02D);
            }
        }
    }

    public static boolean tryShatterCryoFromDirectWeaponHit(ServerPlayer shooter, LivingEntity target) {
        // Requires the target to be frozen right now in the shooter's dimension, and the Cryo
        // owner, not necessarily the shooter, to be online with the shatter augment. After a
        // successful roll the target takes health plus absorption plus 1000, credited to the Cryo
        // owner.
        if (shooter == null || target == null || !target.isAlive()) {
            return false;
        }
        if (CRYO_SHATTER_GUARD.contains(target.getUUID())) {
            return false;
        }

        CryoAffectedState state = CRYO_AFFECTED.get(target.getUUID());
        if (state == null || !state.dimension.equals(shooter.serverLevel().dimension())) {
            return false;
        }
        if (shooter.serverLevel().getGameTime() >= state.freezeEndsAtTick) {
            return false;
        }

        ServerPlayer cryoOwner = shooter.serverLevel().getServer().getPlayerList().getPlayer(state.ownerId);
        if (cryoOwner == null || !ZombieAugmentManager.hasActiveAatAugment(cryoOwner,
                TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_SHATTER)) {
            return false;
        }

        double chance = ZombiesConfig.INSTANCE.augmentCryoFreezeMajorShatterChancePercent.get();
        if (shooter.getRandom().nextDouble() * 100.0D >= chance) {
            return false;
        }

        // Guards against re-entering the shatter while the lethal hit is being applied.
        CRYO_SHATTER_GUARD.add(target.getUUID());
        try {
            shooter.serverLevel().sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                    50, target.getBbWidth() * 0.6D, target.getBbHeight() * 0.5D, target.getBbWidth() * 0.6D, 0.12D);
            hurtWithAlternateAmmoCredit(shooter.serverLevel(), target, cryoOwner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                    shooter.serverLevel().damageSources().playerAttack(cryoOwner),
                    target.getHealth() + target.getAbsorptionAmount() + 1000.0F);
            return true;
        } finally {
            CRYO_SHATTER_GUARD.remove(target.getUUID());
        }
    }

    private static boolean triggerLightMend(ServerPlayer player, LivingEntity hitTarget) {
        // Recipients are ordered injured first; each gets an orb, plus sometimes a second offset
        // orb from the minor augment. Only first orbs count toward the recipient cap. With no
        // eligible player, false is returned and no cooldown starts.
        ServerLevel level = player.serverLevel();
        List<ServerPlayer> recipients = findLightMendRecipients(level, hitTarget.position());
        if (recipients.isEmpty()) {
            return false;
        }

        int spawned = 0;
        for (ServerPlayer recipient : recipients) {
            Vec3 start = hitTarget.position().add(0.0D, hitTarget.getBbHeight() * 0.65D, 0.0D);
            if (spawnHealingOrb(level, start, recipient, player)) {
                spawned++;
            }

            if (ZombieAugmentManager.hasActiveAatAugment(player,
                    TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                    ZombieAugmentManager.AugmentId.LIGHT_MEND_MINOR_DOUBLE_ORB)
                    && level.random.nextDouble() * 100.0D < ZombiesConfig.INSTANCE.augmentLightMendMinorDoubleOrbChancePercent.get()) {
                spawnHealingOrb(level, start.add(0.25D, 0.1D, 0.0D), recipient, player);
            }
            if (spawned >= Math.max(1, ZombiesConfig.INSTANCE.lightMendMaxRecipients.get())) {
                break;
            }
        }
        return spawned > 0;
    }

    private static List<LivingEntity> findNearbyRoundEnemies(ServerLevel level, Vec3 center, double radius) {
        // The search area is a cube of half-size radius, so corners reach up to radius × √3. Only
        // living valid targets that are not turned are kept, sorted nearest first to the center.
        AABB area = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<LivingEntity> result = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && isZombiesDamageTarget(entity) && !isAlternateAmmoTurned(entity));
        result.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(center)));
        return result;
    }

    /**
     * Spreads are queued here while TIMED_DAMAGE_STATES is being iterated and run only after the
     * loop, because spreading appends to that same list.
     */
    private record BlastFurnaceSpreadState(Vec3 center, UUID ownerId, int spreadsRemaining) {}

    private record TurnedSpreadRequest(UUID ownerId, ResourceKey<Level> dimension, Vec3 center) {}

    private static List<ServerPlayer> findLightMendRecipients(ServerLevel level, Vec3 sourcePosition) {
        // Only online, living, non-spectator match players in this level who are neither downed
        // nor bled out qualify.
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer candidate = level.getServer().getPlayerList().getPlayer(playerId);
            if (candidate == null || candidate.level() != level || !candidate.isAlive() || candidate.isSpectator()
                    || ZombieSpectateHandler.isDowned(playerId) || ZombieSpectateHandler.isBledOut(playerId)) {
                continue;
            }
            players.add(candidate);
        }
        // Injured players first, then nearest to the source.
        players.sort(Comparator.comparing((ServerPlayer recipient) -> recipient.getHealth() >= recipient.getMaxHealth())
                .thenComparingDouble(recipient -> recipient.distanceToSqr(sourcePosition)));
        return players;
    }

    private static void addTimedDamage(
            ServerLevel level, LivingEntity enemy, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type,
            int durationTicks, int intervalTicks, float damage, ParticleOptions particle, boolean keepBurning) {
        // The first damage lands one interval after creation. Spreads are recorded as -1, so these
        // states never spread.
        TIMED_DAMAGE_STATES.add(new TimedDamageState(enemy.getUUID(), ownerId, type, level.dimension(),
                level.getGameTime() + durationTicks, level.getGameTime() + intervalTicks, intervalTicks, damage,
                particle, keepBurning, -1));
    }

    private static void addBlastFurnaceTimedDamage(
            ServerLevel level, LivingEntity enemy, UUID ownerId, int spreadsRemaining) {
        // With the owner offline, the duration and damage multipliers fall back to 1.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        double durationMultiplier = owner == null ? 1.0D : ZombieAugmentManager.getBlastFurnaceDurationMultiplier(owner);
        double damageMultiplier = owner == null ? 1.0D : ZombieAugmentManager.getBlastFurnaceDamageMultiplier(owner);
        int durationTicks = Math.max(1, (int) Math.round(secondsToTicks(ZombiesConfig.INSTANCE.blastFurnaceDurationSeconds.get())
                * durationMultiplier));
        TIMED_DAMAGE_STATES.add(new TimedDamageState(enemy.getUUID(), ownerId, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                level.dimension(), level.getGameTime() + durationTicks,
                level.getGameTime() + Math.max(1, ZombiesConfig.INSTANCE.blastFurnaceDamageIntervalTicks.get()),
                Math.max(1, ZombiesConfig.INSTANCE.blastFurnaceDamageIntervalTicks.get()),
                (float) (ZombiesConfig.INSTANCE.blastFurnaceDamagePerTick.get() * damageMultiplier), ParticleTypes.FLAME, true,
                Math.max(0, spreadsRemaining)));
    }

    private static void tickTimedDamage(ServerLevel level) {
        // Dead or removed entities end their state. A Blast Furnace death can trigger the
        // explosion and fire-pool augments and queue a spread. Living entities keep burning, show
        // particles every 5 ticks and take damage on their interval until expiry.
        long gameTime = level.getGameTime();
        List<BlastFurnaceSpreadState> pendingSpreads = new ArrayList<>();
        Iterator<TimedDamageState> iterator = TIMED_DAMAGE_STATES.iterator();
        while (iterator.hasNext()) {
            TimedDamageState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) continue;
            Entity rawEntity = level.getEntity(state.entityId);
            // A missing entity, for example one in an unloaded chunk, drops the state without any
            // death effects.
            if (!(rawEntity instanceof LivingEntity enemy) || rawEntity.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (!enemy.isAlive()) {
                // Death of a burning enemy may trigger Blast Furnace augments and further spreads.
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
                if (state.type == TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE && owner != null) {
                    Vec3 deathCenter = enemy.position().add(0.0D, 0.7D, 0.0D);
                    if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                            ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_DEATH_EXPLOSION)) {
                        double radius = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorDeathExplosionRadius.get();
                        float damage = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorDeathExplosionDamage.get().floatValue();
                        level.sendParticles(ParticleTypes.FLAME, deathCenter.x, deathCenter.y, deathCenter.z, 35,
                                radius * 0.4D, 0.6D, radius * 0.4D, 0.08D);
                        for (LivingEntity nearby : findNearbyRoundEnemies(level, deathCenter, radius)) {
                            hurtWithAlternateAmmoCredit(level, nearby, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                                    level.damageSources().playerAttack(owner), damage);
                        }
                    }
                    if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                            ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_FIRE_POOL)) {
                        // Only one live fire pool per owner per dimension, so deaths during a
                        // chain do not stack pools.
                        boolean alreadyHasPool = BLAST_FIRE_POOLS.stream().anyMatch(pool ->
                                pool.ownerId().equals(owner.getUUID())
                                        && pool.dimension().equals(level.dimension())
                                        && pool.expiresAtTick() > gameTime);
                        if (!alreadyHasPool) {
                            long expires = gameTime + secondsToTicks(ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolDurationSeconds.get());
                            BLAST_FIRE_POOLS.add(new FirePoolState(owner.getUUID(), level.dimension(), deathCenter,
                                    expires, new long[]{gameTime}));
                        }
                    }
                }
                if (state.blastFurnaceSpreadsRemaining > 0) {
                    pendingSpreads.add(new BlastFurnaceSpreadState(enemy.position().add(0.0D, 0.8D, 0.0D),
                            state.ownerId, state.blastFurnaceSpreadsRemaining - 1));
                }
                iterator.remove();
                continue;
            }
            if (gameTime >= state.expiresAtTick) {
                iterator.remove();
                continue;
            }
            if (state.keepBurning) {
                // Refreshes 40 ticks of fire each tick, so Blast Furnace victims burn for the
                // whole duration.
                enemy.igniteForTicks(40);
            }
            if (gameTime % 5L == 0L) {
                level.sendParticles(state.particle, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55D,
                        enemy.getZ(), 3, enemy.getBbWidth() * 0.35D, enemy.getBbHeight() * 0.3D,
                        enemy.getBbWidth() * 0.35D, 0.015D);
            }
            if (gameTime < state.nextDamageTick) continue;
            state.nextDamageTick = gameTime + state.intervalTicks;
            hurtWithAlternateAmmoCredit(level, enemy, state.ownerId, state.type, level.damageSources().generic(), state.damage);
        }
        for (BlastFurnaceSpreadState spread : pendingSpreads) {
            // The spread radius is the configured spread radius scaled by the owner's multiplier
            // when the owner is online, otherwise by 1.
            spreadBlastFurnace(level, spread.center, spread.ownerId,
                    ZombiesConfig.INSTANCE.blastFurnaceSpreadRadius.get() * (level.getServer().getPlayerList().getPlayer(spread.ownerId) == null
                            ? 1.0D : ZombieAugmentManager.getBlastFurnaceSpreadRadiusMultiplier(level.getServer().getPlayerList().getPlayer(spread.ownerId))),
                    spread.spreadsRemaining, false);
        }
    }

    private static void tickTurnedEnemies(ServerLevel level) {
        // Each turned mob that ends, by removal, death or expiry, kills its spread children,
        // unlinks itself and starts its deferred cooldown. Living mobs retarget to the nearest
        // valid enemy every tick. The toxic-cloud and explosive augments apply only to base turned
        // mobs with augments enabled.
        long gameTime = level.getGameTime();
        List<TurnedSpreadRequest> unusedSpreads = new ArrayList<>();
        Iterator<TurnedState> iterator = TURNED_ENEMIES.values().iterator();
        while (iterator.hasNext()) {
            TurnedState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) continue;
            Entity rawEntity = level.getEntity(state.entityId);
            // Removed or unloaded mobs end without augments but still release their children and
            // cooldown.
            if (!(rawEntity instanceof Mob mob) || rawEntity.isRemoved()) {
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (!mob.isAlive()) {
                finishTurnedAugments(level, owner, mob, state, unusedSpreads);
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            boolean child = TURNED_PARENT_BY_CHILD.containsKey(state.entityId);
            // The toxic cloud pulses on ticks that are multiples of its interval.
            if (!child && state.applyTurnedAugments && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                    TwoByTwoModelBlock.AlternateAmmoType.TURNED, ZombieAugmentManager.AugmentId.TURNED_MAJOR_TOXIC_CLOUD)
                    && gameTime % Math.max(1, ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudIntervalTicks.get()) == 0L) {
                double radius = ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudDamage.get().floatValue();
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, mob.getX(), mob.getY() + 0.6D, mob.getZ(), 24,
                        radius * 0.45D, 0.6D, radius * 0.45D, 0.01D);
                for (LivingEntity enemy : findNearbyRoundEnemies(level, mob.position(), radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                            level.damageSources().playerAttack(owner), damage);
                }
            }
            LivingEntity currentTarget = findNearestTurnedTarget(level, mob);
            mob.setTarget(currentTarget);
            double moveSpeed = ZombiesConfig.INSTANCE.turnedMoveSpeed.get();
            if (!child && state.applyTurnedAugments && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                    TwoByTwoModelBlock.AlternateAmmoType.TURNED, ZombieAugmentManager.AugmentId.TURNED_MAJOR_EXPLOSIVE)) {
                long chargeTicks = secondsToTicks(ZombiesConfig.INSTANCE.augmentTurnedMajorExplosiveChargeSeconds.get());
                // In the last chargeTicks of its life the mob moves faster; for example, with
                // expiry at 6000 and 60 charge ticks the boost starts at tick 5940.
                if (state.expiresAtTick - gameTime <= chargeTicks) {
                    moveSpeed *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMajorExplosiveMoveSpeedMultiplier.get());
                    if (gameTime % 3L == 0L) {
                        level.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getY() + 0.5D, mob.getZ(), 4, 0.2D, 0.3D, 0.2D, 0.02D);
                    }
                }
            }
            if (currentTarget != null) {
                mob.getNavigation().moveTo(currentTarget, moveSpeed);
            } else {
                mob.getNavigation().stop();
            }
            if (mob instanceof Wolf wolf) {
                wolf.setPersistentAngerTarget(null);
                wolf.setRemainingPersistentAngerTime(0);
                wolf.setOrderedToSit(false);
            }
            // Round tags are removed before kill, so the death listeners no longer see the mob as
            // a valid target when its death event fires.
            if (gameTime >= state.expiresAtTick) {
                finishTurnedAugments(level, owner, mob, state, unusedSpreads);
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                mob.removeTag("round_zombie");
                mob.removeTag("round_hellhound");
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.kill();
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            if (gameTime % 8L == 0L) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, mob.getX(), mob.getY() + mob.getBbHeight() * 0.65D,
                        mob.getZ(), 2, mob.getBbWidth() * 0.3D, mob.getBbHeight() * 0.25D,
                        mob.getBbWidth() * 0.3D, 0.01D);
            }
        }
    }

    private static void terminateTurnedChildren(ServerLevel level, UUID parentId) {
        // Iterates over a copy of the set. Children that are still alive lose their round tags and
        // are killed; their own entries are cleaned up when the ticker finds them dead.
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.remove(parentId);
        if (children == null || children.isEmpty()) return;
        for (UUID childId : new HashSet<>(children)) {
            Entity raw = level.getEntity(childId);
            if (raw instanceof Mob child && child.isAlive() && !child.isRemoved()) {
                child.removeTag("round_zombie");
                child.removeTag("round_hellhound");
                child.setTarget(null);
                child.getNavigation().stop();
                child.kill();
            }
        }
    }

    private static void unlinkTurnedChild(UUID childId) {
        // Removes the child-to-parent link and the child from its parent's set, dropping that set
        // once it is empty.
        UUID parent = TURNED_PARENT_BY_CHILD.remove(childId);
        if (parent == null) return;
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.get(parent);
        if (children != null) {
            children.remove(childId);
            if (children.isEmpty()) TURNED_CHILDREN_BY_PARENT.remove(parent);
        }
    }

    private static void finishTurnedAugments(
            ServerLevel level, ServerPlayer owner, Mob mob, TurnedState state, List<TurnedSpreadRequest> spreads) {
        // The explosion runs only for base turned mobs with augments and an online owner, hurting
        // round enemies around the mob's final position.
        if (!state.applyTurnedAugments || owner == null || TURNED_PARENT_BY_CHILD.containsKey(state.entityId)) return;
        Vec3 center = mob.position().add(0.0D, 0.6D, 0.0D);
        if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                ZombieAugmentManager.AugmentId.TURNED_MAJOR_EXPLOSIVE)) {
            double radius = ZombiesConfig.INSTANCE.augmentTurnedMajorExplosionRadius.get();
            float damage = ZombiesConfig.INSTANCE.augmentTurnedMajorExplosionDamage.get().floatValue();
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 8, radius * 0.25D, 0.5D, radius * 0.25D, 0.02D);
            for (LivingEntity enemy : findNearbyRoundEnemies(level, center, radius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                        level.damageSources().playerAttack(owner), damage);
            }
        }
    }

    private static void restoreTurnedIdentity(Entity entity, TurnedState state) {
        // Used when the game ends: removes the turned tag, restores name and visibility, and
        // restores the attack-damage and max-health bases when the original values are known.
        // Health is then clamped to the restored maximum.
        entity.removeTag("pelvarix_aat_turned");
        entity.setCustomName(state.originalCustomName);
        entity.setCustomNameVisible(state.originalCustomNameVisible);
        if (!(entity instanceof LivingEntity living)) return;
        if (!Double.isNaN(state.originalAttackDamage)) {
            AttributeInstance attackDamage = living.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackDamage != null) attackDamage.setBaseValue(state.originalAttackDamage);
        }
        if (!Double.isNaN(state.originalMaxHealth)) {
            AttributeInstance maxHealth = living.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(state.originalMaxHealth);
                living.setHealth(Math.min(living.getHealth(), living.getMaxHealth()));
            }
        }
    }

    private static LivingEntity findNearestTurnedTarget(ServerLevel level, Mob turned) {
        // Searches a box around the mob's bounding box, inflated by the configured radius. The
        // nearest living valid target wins; the mob itself and other turned mobs are excluded.
        double radius = ZombiesConfig.INSTANCE.turnedTargetRadius.get();
        AABB area = turned.getBoundingBox().inflate(radius);
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, entity ->
                entity != turned && entity.isAlive()
                        && isZombiesDamageTarget(entity)
                        && !isAlternateAmmoTurned(entity))) {
            double distance = turned.distanceToSqr(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    private static boolean spawnHealingOrb(ServerLevel level, Vec3 position, ServerPlayer target, ServerPlayer owner) {
        // Configures the display by saving its NBT, setting fixed display mode, full brightness,
        // 0.55 scale and identity rotations, and loading it back. It then shows a glowing ghast
        // tear and is tracked only if the level accepted the entity.
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) return false;
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        tag.putString("item_display", "fixed");
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, 0.0F, 0.0F));
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("scale", floatList(0.55F, 0.55F, 0.55F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        display.load(tag);
        display.getSlot(0).set(new ItemStack(Items.GHAST_TEAR));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(true);
        display.addTag("pelvarix_light_mend_orb");
        display.setPos(position.x, position.y, position.z);
        if (!level.addFreshEntity(display)) return false;
        HEALING_ORBS.put(display.getUUID(), new HealingOrbState(display.getUUID(), target.getUUID(), owner.getUUID(),
                level.dimension(), level.getGameTime() + secondsToTicks(ZombiesConfig.INSTANCE.lightMendOrbLifetimeSeconds.get()), new HashSet<>()));
        return true;
    }

    private static void spawnVisualLightning(ServerLevel level, Vec3 position) {
        // Particles only, with no damage: a spark line from 8 blocks above down to the point and a
        // flash at its base.
        if (level == null || position == null) {
            return;
        }
        Vec3 top = position.add(0.0, 8.0, 0.0);
        spawnParticleLine(level, ParticleTypes.ELECTRIC_SPARK, top, position.add(0.0, 0.35, 0.0), 22);
        level.sendParticles(ParticleTypes.FLASH, position.x, position.y + 0.55, position.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private static void tickAatAugmentEffects(ServerLevel level) {
        // Processes, in order, lightning storms, flares, wheels, electric orbs, fire pools and
        // frozen enemies, each filtered to this level's dimension.
        long now = level.getGameTime();
        Iterator<LightningStormState> stormIt = DEAD_WIRE_LIGHTNING_STORMS.iterator();
        while (stormIt.hasNext()) {
            LightningStormState state = stormIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            // Storms with no strikes left are removed before anything else.
            if (state.strikesRemaining <= 0) {
                stormIt.remove();
                continue;
            }
            if (now < state.nextStrikeTick) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null || !owner.isAlive()) {
                stormIt.remove();
                continue;
            }
            double stormRadius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeRadius.get());
            List<LivingEntity> targets = findNearbyRoundEnemies(level, state.center, stormRadius);
            Vec3 strikeCenter;
            if (!targets.isEmpty()) {
                // Strikes a random enemy within the storm radius when one exists.
                LivingEntity target = targets.get(level.random.nextInt(targets.size()));
                strikeCenter = target.position();
            } else {
                // No target in range: strike a random point spread evenly over the storm disc
                double angle = level.random.nextDouble() * (Math.PI * 2.0D);
                double distance = Math.sqrt(level.random.nextDouble()) * stormRadius;
                strikeCenter = state.center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            }
            spawnVisualLightning(level, strikeCenter);
            float damage = ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeDamage.get().floatValue();
            int stunTicks = secondsToTicks(ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeStunSeconds.get());
            // Each strike hits within at least 1.25 blocks, or 45% of the storm radius when that
            // is larger: a storm radius of 6 gives 2.7.
            double strikeRadius = Math.max(1.25D, stormRadius * 0.45D);
            for (LivingEntity enemy : findNearbyRoundEnemies(level, strikeCenter, strikeRadius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, level.damageSources().playerAttack(owner), damage);
                // Strike slowness uses an amplifier of at least 2, whatever the Dead Wire setting.
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.max(1, stunTicks), Math.max(2, ZombiesConfig.INSTANCE.deadWireSlownessAmplifier.get()), false, true));
            }
            state.strikesRemaining--;
            state.nextStrikeTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStormIntervalTicks.get());
            if (state.strikesRemaining <= 0) {
                stormIt.remove();
            }
        }
        Iterator<FireworkFlareState> flareIt = FIREWORK_FLARES.iterator();
        while (flareIt.hasNext()) {
            FireworkFlareState state = flareIt.next();
            // Flares are skipped until they spawn and sparkle until they explode. At the explosion
            // they hurt enemies only when the owner is online, and they are removed either way.
            if (!state.dimension().equals(level.dimension()) || now < state.spawnAtTick()) {
                continue;
            }
            if (now < state.explodeAtTick()) {
                DustParticleOptions flareDust = new DustParticleOptions(state.color(), 0.9F);
                level.sendParticles(flareDust, state.position().x, state.position().y + 0.06, state.position().z, 3, 0.08, 0.03, 0.08, 0.01);
                level.sendParticles(ParticleTypes.FIREWORK, state.position().x, state.position().y + 0.08, state.position().z, 1, 0.03, 0.02, 0.03, 0.005);
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId());
            if (owner != null) {
                double radius = ZombiesConfig.INSTANCE.augmentFireworksMajorFlareRadius.get();
                float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorFlareDamage.get() * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
                Vector3f burstColor = state.color();
                level.sendParticles(new DustParticleOptions(burstColor, 1.25F), state.position().x, state.position().y + 0.25, state.position().z, 42, radius * 0.35, 0.5, radius * 0.35, 0.10);
                level.sendParticles(ParticleTypes.FIREWORK, state.position().x, state.position().y + 0.25, state.position().z, 16, radius * 0.25, 0.4, radius * 0.25, 0.10);
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.position(), radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, level.damageSources().playerAttack(owner), damage);
                }
            }
            flareIt.remove();
        }
        Iterator<FireworkWheelState> wheelIt = FIREWORK_WHEELS.iterator();
        while (wheelIt.hasNext()) {
            FireworkWheelState state = wheelIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            if (now >= state.expiresAtTick) {
                wheelIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null) {
                wheelIt.remove();
                continue;
            }
            // The wheel turns by at least 0.01 radians per tick.
            state.angle += Math.max(0.01D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelAngularSpeed.get());
            double triangleRadius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelRadius.get());
            Vec3[] vertices = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                double angle = state.angle + (Math.PI * 2.0D * i) / 3.0D;
                vertices[i] = state.center.add(Math.cos(angle) * triangleRadius, 0.16, Math.sin(angle) * triangleRadius);
            }
            DustParticleOptions wheelParticle = new DustParticleOptions(state.color, 0.95F);
            for (int edge = 0; edge < 3; edge++) {
                spawnParticleLine(level, wheelParticle, vertices[edge], vertices[(edge + 1) % 3], 26);
                level.sendParticles(wheelParticle, vertices[edge].x, vertices[edge].y, vertices[edge].z, 2, 0.06, 0.04, 0.06, 0.01);
            }
            if (now >= state.nextDamageTick) {
                state.nextDamageTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDamageIntervalTicks.get());
                float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDamage.get() * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
                double hitRadius = Math.max(0.1D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelHitRadius.get());
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.center, triangleRadius + hitRadius)) {
                    Vec3 point = enemy.position();
                    // An enemy is hit if, on the XZ plane, it stands inside the triangle or within
                    // the hit radius of any of its edges.
                    boolean inside = isPointInsideTriangleXZ(point, vertices[0], vertices[1], vertices[2]);
                    boolean nearEdge = distanceToSegmentSqrXZ(point, vertices[0], vertices[1]) <= hitRadius * hitRadius
                            || distanceToSegmentSqrXZ(point, vertices[1], vertices[2]) <= hitRadius * hitRadius
                            || distanceToSegmentSqrXZ(point, vertices[2], vertices[0]) <= hitRadius * hitRadius;
                    if (!inside && !nearEdge) {
                        continue;
                    }
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, level.damageSources().playerAttack(owner), damage);
                }
            }
        }
        Iterator<ElectricOrbState> orbIt = DEAD_WIRE_ORBS.iterator();
        while (orbIt.hasNext()) {
            ElectricOrbState state = orbIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            if (now >= state.expiresAtTick) {
                orbIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null) {
                orbIt.remove();
                continue;
            }
            // Searches at least 12 blocks, or six times the orb's damage radius. The orb steps
            // toward the nearest enemy by the configured speed each tick.
            double search = Math.max(12.0D, ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbRadius.get() * 6.0D);
            List<LivingEntity> enemies = findNearbyRoundEnemies(level, state.position, search);
            if (!enemies.isEmpty()) {
                enemies.sort(new Comparator<LivingEntity>() {
                    @Override
                    public int compare(LivingEntity first, LivingEntity second) {
                        return Double.compare(first.position().distanceToSqr(state.position), second.position().distanceToSqr(state.position));
                    }
                });
                Vec3 delta = enemies.get(0).position().add(0.0, 0.8, 0.0).subtract(state.position);
                if (delta.lengthSqr() > 0.001D) {
                    // Moving only when the distance is above a tiny threshold avoids normalizing a
                    // near-zero vector.
                    state.position = state.position.add(delta.normalize().scale(ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbMoveSpeed.get()));
                }
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, state.position.x, state.position.y, state.position.z, 14, 0.24, 0.24, 0.24, 0.06);
            level.sendParticles(ParticleTypes.END_ROD, state.position.x, state.position.y, state.position.z, 2, 0.08, 0.08, 0.08, 0.01);
            if (now >= state.nextDamageTick) {
                state.nextDamageTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbIntervalTicks.get());
                double radius = ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbDamage.get().floatValue();
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.position, radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, level.damageSources().playerAttack(owner), damage);
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 3, false, true));
                }
            }
        }
        Iterator<FirePoolState> poolIt = BLAST_FIRE_POOLS.iterator();
        while (poolIt.hasNext()) {
            FirePoolState state = poolIt.next();
            if (!state.dimension().equals(level.dimension())) {
                continue;
            }
            if (now >= state.expiresAtTick()) {
                poolIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId());
            double radius = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolRadius.get();
            level.sendParticles(ParticleTypes.FLAME, state.center().x, state.center().y + 0.10, state.center().z, 5, radius * 0.40, 0.05, radius * 0.40, 0.02);
            // Pools keep burning visually while the owner is offline, but damage waits until the
            // owner is online.
            if (owner == null || now < state.nextDamageTick()[0]) {
                continue;
            }
            state.nextDamageTick()[0] = now + Math.max(1, ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolIntervalTicks.get());
            float damage = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolDamage.get().floatValue();
            for (LivingEntity enemy : findNearbyRoundEnemies(level, state.center(), radius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, level.damageSources().playerAttack(owner), damage);
            }
        }
        Iterator<Map.Entry<UUID, CryoAffectedState>> cryoIt = CRYO_AFFECTED.entrySet().iterator();
        // Dead or missing enemies are dropped. Thaw damage fires once when the freeze ends,
        // lingering slow applies between freeze end and lingering end, and the entry is removed
        // once both have passed.
        while (cryoIt.hasNext()) {
            Map.Entry<UUID, CryoAffectedState> entry = cryoIt.next();
            CryoAffectedState state = entry.getValue();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            Entity raw = level.getEntity(entry.getKey());
            if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive() || enemy.isRemoved()) {
                cryoIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (now >= state.freezeEndsAtTick && !state.thawApplied) {
                state.thawApplied = true;
                if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MINOR_THAW_DAMAGE)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, level.damageSources().playerAttack(owner), ZombiesConfig.INSTANCE.augmentCryoFreezeMinorThawDamage.get().floatValue());
                }
            }
            if (now >= state.freezeEndsAtTick && now < state.lingeringEndsAtTick && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_LINGERING_SLOW)) {
                // A configured level of 1 maps to amplifier 0, that is Slowness I.
                int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentCryoFreezeMajorLingeringSlowLevel.get()) - 1;
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, amplifier, false, true));
                if (now % 4L == 0L) {
                    level.sendParticles(ParticleTypes.SNOWFLAKE, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.50, enemy.getZ(), 4, enemy.getBbWidth() * 0.35, enemy.getBbHeight() * 0.30, enemy.getBbWidth() * 0.35, 0.01);
                }
            }
            if (now >= Math.max(state.freezeEndsAtTick, state.lingeringEndsAtTick)) {
                cryoIt.remove();
            }
        }
    }

    private static void tickHealingOrbs(ServerLevel level) {
        // An orb is discarded when it expires or its target or owner cannot be found, is in
        // another level, is dead, a spectator, downed or bled out. Within 0.7 blocks of the
        // target's chest it heals, applies absorption and the optional buff, then disappears;
        // otherwise it moves a step toward the target.
        long now = level.getGameTime();
        Iterator<HealingOrbState> iterator = HEALING_ORBS.values().iterator();
        while (iterator.hasNext()) {
            HealingOrbState orb = iterator.next();
            if (!orb.dimension().equals(level.dimension())) {
                continue;
            }

            var entity = level.getEntity(orb.displayId());
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }

            ServerPlayer target = level.getServer().getPlayerList().getPlayer(orb.targetPlayerId());
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(orb.ownerId());
            if (now >= orb.expiresAtTick() || target == null || owner == null || target.level() != level
                    || !target.isAlive() || target.isSpectator()
                    || ZombieSpectateHandler.isDowned(target.getUUID())
                    || ZombieSpectateHandler.isBledOut(target.getUUID())) {
                display.discard();
                iterator.remove();
                continue;
            }

            Vec3 targetPos = target.position().add(0.0D, 1.0D, 0.0D);
            Vec3 orbPos = display.position();
            Vec3 toTarget = targetPos.subtract(orbPos);
            double distance = toTarget.length();
            if (distance <= 0.70D) {
                float heal = (float) (ZombiesConfig.INSTANCE.lightMendHealAmount.get().doubleValue()
                        * ZombieAugmentManager.getLightMendHealMultiplier(owner, target));
                target.heal(Math.max(0.0F, heal));
                double absorptionHearts = Math.max(0.0,
                        ZombiesConfig.INSTANCE.lightMendAbsorptionHearts.get().doubleValue()
                                * ZombieAugmentManager.getLightMendAbsorptionMultiplier(owner));
                if (absorptionHearts > 0.0) {
                    // Each Absorption level gives two hearts, so the amplifier is ceil(hearts / 2)
                    // − 1: 4 hearts give amplifier 1 (Absorption II) and 3 hearts round up to the
                    // same.
                    int amplifier = Math.max(0, (int) Math.ceil(absorptionHearts / 2.0) - 1);
                    target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                            secondsToTicks(
                                    ZombiesConfig.INSTANCE.lightMendAbsorptionDurationSeconds.get().doubleValue()),
                            amplifier,
                            false, true));
                }
                if (ZombieAugmentManager.hasActiveAatAugment(owner,
                        TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                        ZombieAugmentManager.AugmentId.LIGHT_MEND_MAJOR_BUFF)) {
                    int duration = secondsToTicks(ZombiesConfig.INSTANCE.augmentLightMendMajorBuffDurationSeconds.get());
                    int speedAmplifier = Math.max(1,
                            ZombiesConfig.INSTANCE.augmentLightMendMajorBuffSpeedLevel.get()) - 1;
                    int damageAmplifier = Math.max(1,
                            ZombiesConfig.INSTANCE.augmentLightMendMajorBuffDamageLevel.get()) - 1;
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, speedAmplifier, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, damageAmplifier, false, true));
                    ZombieAugmentManager.markLightMendRecipientBuff(target, duration);
                }
                level.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + 1.0D, target.getZ(), 8,
                        0.35D, 0.45D, 0.35D, 0.02D);
                level.playSound(null, target.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.8F, 1.5F);
                display.discard();
                iterator.remove();
                continue;
            }

            // Speed grows with distance up to a cap: min(0.35, 0.13 + 0.025 × distance) × the
            // augment multiplier, so 4 blocks gives 0.23 and about 8.8 blocks or more gives 0.35.
            double speed = Math.min(0.35D, 0.13D + distance * 0.025D)
                    * ZombieAugmentManager.getLightMendTravelSpeedMultiplier(owner);
            Vec3 next = orbPos.add(toTarget.normalize().scale(speed));
            if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                    ZombieAugmentManager.AugmentId.LIGHT_MEND_MAJOR_DAMAGE_TRAIL)) {
                double radius = ZombiesConfig.INSTANCE.augmentLightMendMajorDamageTrailRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentLightMendMajorDamageTrailDamage.get().floatValue();
                AABB damageArea = new AABB(next, next).inflate(radius);
                for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, damageArea,
                        TaczCompatibility::isZombiesDamageTarget)) {
                    // The set's add returns false for an enemy already hit by this orb, so each
                    // enemy takes trail damage at most once.
                    if (orb.damagedEnemies().add(enemy.getUUID())) {
                        hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(),
                                TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                                level.damageSources().playerAttack(owner), damage);
                    }
                }
            }
            display.setPos(next.x, next.y, next.z);
            display.setYRot(display.getYRot() + 12.0F);
            level.sendParticles(ParticleTypes.END_ROD, next.x, next.y, next.z, 2, 0.05D, 0.05D, 0.05D, 0.005D);
        }
    }

    private static boolean isPointInsideTriangleXZ(Vec3 point, Vec3 a, Vec3 b, Vec3 c) {
        // Sign test: a point is inside or on the triangle when the three edge signs never
        // disagree, which works for either vertex winding.
        double d1 = triangleSignXZ(point, a, b);
        double d2 = triangleSignXZ(point, b, c);
        double d3 = triangleSignXZ(point, c, a);

        boolean hasNegative = d1 < 0.0D || d2 < 0.0D || d3 < 0.0D;
        boolean hasPositive = d1 > 0.0D || d2 > 0.0D || d3 > 0.0D;
        return !(hasNegative && hasPositive);
    }

    private static double triangleSignXZ(Vec3 point, Vec3 a, Vec3 b) {
        // Two-dimensional cross product on X and Z; its sign tells which side of the line through
        // a and b the point is on.
        return (point.x - b.x) * (a.z - b.z) - (a.x - b.x) * (point.z - b.z);
    }

    private static double distanceToSegmentSqrXZ(Vec3 point, Vec3 a, Vec3 b) {
        // Squared XZ distance from the point to segment ab, with the projection clamped to the
        // segment. A zero-length segment measures to a.
        double abX = b.x - a.x;
        double abZ = b.z - a.z;
        double lengthSqr = abX * abX + abZ * abZ;
        if (lengthSqr <= 1.0E-9D) {
            double dx = point.x - a.x;
            double dz = point.z - a.z;
            return dx * dx + dz * dz;
        }
        double t = ((point.x - a.x) * abX + (point.z - a.z) * abZ) / lengthSqr;
        t = Math.max(0.0D, Math.min(1.0D, t));
        double closestX = a.x + abX * t;
        double closestZ = a.z + abZ * t;
        double dx = point.x - closestX;
        double dz = point.z - closestZ;
        return dx * dx + dz * dz;
    }

    private static void spawnParticleLine(ServerLevel level, ParticleOptions particle,
            Vec3 start, Vec3 end,
            int points) {
        // Sends count + 1 evenly spaced particles, both endpoints included, with at least two
        // segments.
        int count = Math.max(2, points);
        Vec3 delta = end.subtract(start);
        for (int i = 0; i <= count; i++) {
            double t = i / (double) count;
            Vec3 point = start.add(delta.scale(t));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    public static boolean isHumanoidTarget(Entity entity) {
        // Tries three signals: a tacz-namespaced entity type whose path names a humanoid target, a
        // description id containing tacz, humanoid and target, and finally the entity's class
        // name.
        if (entity == null) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (type != null && "tacz".equals(type.getNamespace())) {
            String path = type.getPath().toLowerCase(Locale.ROOT);
            if (path.equals("humanoid_target")
                    || path.equals("humanoidtarget")
                    || path.contains("humanoid_target")
                    || path.contains("humanoid-target")
                    || (path.contains("humanoid") && path.contains("target"))) {
                return true;
            }
        }

        String descriptionId = entity.getType().getDescriptionId().toLowerCase(Locale.ROOT);
        if (descriptionId.contains("tacz") && descriptionId.contains("humanoid") && descriptionId.contains("target")) {
            return true;
        }

        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("tacz") && className.contains("humanoid") && className.contains("target");
    }

    public static boolean isZombiesDamageTarget(Entity entity) {
        // Valid Zombies targets are round enemies, TaCZ humanoid targets and entities tagged as
        // test dummies.
        return isRoundEnemy(entity) || isHumanoidTarget(entity)
                || (entity != null && entity.getTags().contains("zombies_test_dummy"));
    }

    private static boolean isRoundEnemy(Entity entity) {
        // Zombies and wolves count only with their round tags, while trial enemies are decided by
        // the trial manager.
        return (entity instanceof Zombie zombie && zombie.getTags().contains("round_zombie"))
                || TrialManager.isTrialEnemy(entity)
                || (entity instanceof Wolf wolf && wolf.getTags().contains("round_hellhound"));
    }

    private static int secondsToTicks(double seconds) {
        // Converts at 20 ticks per second with a floor of 0.05 seconds, so 2.5 gives 50 and 0
        // gives 1 tick.
        return Math.max(1, (int) Math.round(Math.max(0.05D, seconds) * 20.0D));
    }

    public static boolean isWonderWeaponDamage(ServerPlayer player, DamageSource source) {
        // True when the held item is a wonder weapon, or when the player's last recorded shot, 0
        // to 40 ticks ago, came from one.
        if (player == null) {
            return false;
        }

        ItemStack held = player.getMainHandItem();
        if (MysteryBoxManager.isDefinedWonderWeapon(player, held)) {
            return true;
        }

        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        if (fired == null) {
            return false;
        }
        long age = player.serverLevel().getGameTime() - fired.firedAtTick;
        return age >= 0L && age <= 40L && fired.wonderWeapon;
    }

    public static int getPackAPunchLevelForWeaponExplosion(ServerPlayer player, DamageSource source) {
        // Matches the gun id of the damage's direct entity against the main hand, offhand and
        // inventory, and takes the highest Pack-a-Punch level among matches. Without a direct
        // entity, readable gun id or match, it uses the recent shot's level, or the held item's
        // level.
        if (player == null || source == null) {
            return 0;
        }

        int heldLevel = TwoByTwoModelBlock.getPackAPunchLevel(player.getMainHandItem());
        Entity directEntity = source.getDirectEntity();
        if (directEntity == null) {
            return getRecentFiredPackLevel(player, heldLevel);
        }

        ResourceLocation sourceGunId = null;
        try {
            Object rawGunId = directEntity.getClass().getMethod("getGunId").invoke(directEntity);
            if (rawGunId instanceof ResourceLocation id) {
                sourceGunId = id;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        if (sourceGunId == null) {
            return getRecentFiredPackLevel(player, heldLevel);
        }

        boolean foundMatchingGun = false;
        int bestMatchingLevel = 0;
        ItemStack mainHand = player.getMainHandItem();
        if (matchesGunId(mainHand, sourceGunId)) {
            foundMatchingGun = true;
            bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(mainHand));
        }

        ItemStack offhand = player.getOffhandItem();
        if (matchesGunId(offhand, sourceGunId)) {
            foundMatchingGun = true;
            bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(offhand));
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (matchesGunId(candidate, sourceGunId)) {
                foundMatchingGun = true;
                bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(candidate));
            }
        }

        return foundMatchingGun ? bestMatchingLevel : getRecentFiredPackLevel(player, heldLevel);
    }

    private static int getRecentFiredPackLevel(ServerPlayer player, int fallback) {
        // Uses the recorded level only for a shot 0 to 40 ticks old; otherwise returns the
        // caller's fallback.
        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        if (fired == null) {
            return fallback;
        }
        long age = player.serverLevel().getGameTime() - fired.firedAtTick;
        if (age < 0L || age > 40L) {
            return fallback;
        }
        return Math.max(0, fired.packLevel);
    }

    private static ItemStack resolveFiredWeapon(ServerPlayer player, ResourceLocation eventGunId) {
        // Search order: the exact weapon from the last shot when it is recent and matches the
        // event's gun; then the main hand or offhand by gun id; then an inventory gun that carries
        // alternate ammo. If nothing matches, the main hand is returned anyway.
        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        long gameTime = player.serverLevel().getGameTime();
        // Prefer the exact weapon recorded by the last shot when it matches the event's gun.
        if (fired != null && gameTime - fired.firedAtTick <= 40L && (eventGunId == null || eventGunId.equals(fired.gunId))) {
            ItemStack exact = findWeaponByAlternateAmmoId(player, fired.weaponId);
            if (!exact.isEmpty()) {
                return exact;
            }
        }

        ItemStack mainHand = player.getMainHandItem();
        if (matchesGunId(mainHand, eventGunId)) {
            return mainHand;
        }

        ItemStack offhand = player.getOffhandItem();
        if (matchesGunId(offhand, eventGunId)) {
            return offhand;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (TwoByTwoModelBlock.getAlternateAmmoType(candidate) != null && matchesGunId(candidate, eventGunId)) {
                return candidate;
            }
        }

        return mainHand;
    }

    private static ItemStack findWeaponByAlternateAmmoId(ServerPlayer player, UUID weaponId) {
        // Finds the stack carrying this alternate-ammo id, checking the main hand, the offhand and
        // then the inventory; returns an empty stack when none does.
        if (weaponId == null) {
            return ItemStack.EMPTY;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(mainHand).filter(weaponId::equals).isPresent()) {
            return mainHand;
        }

        ItemStack offhand = player.getOffhandItem();
        if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(offhand).filter(weaponId::equals).isPresent()) {
            return offhand;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(candidate).filter(weaponId::equals).isPresent()) {
                return candidate;
            }
        }

        return ItemStack.EMPTY;
    }

    private static boolean matchesGunId(ItemStack stack, ResourceLocation expectedGunId) {
        // A null expected id matches any TaCZ gun.
        if (stack == null || stack.isEmpty() || !isTaczGun(stack)) {
            return false;
        }
        if (expectedGunId == null) {
            return true;
        }
        return expectedGunId.equals(getTaczGunId(stack));
    }

    private static ResourceLocation getEventGunId(Object event) throws ReflectiveOperationException {
        // Returns the event's gun id, or null when the value is not a ResourceLocation.
        Object raw = event.getClass().getMethod("getGunId").invoke(event);
        return raw instanceof ResourceLocation id ? id : null;
    }

    private static ResourceLocation getTaczGunId(ItemStack stack) {
        // The stack's TaCZ gun id, or null for stacks that are not guns or when the call fails.
        Object gun = getIGun(stack);
        if (gun == null) {
            return null;
        }
        try {
            return (ResourceLocation) getGunIdMethod.invoke(gun, stack);
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }

    private static boolean isEventCanceled(Object event) {
        // Events without an isCanceled method count as not canceled.
        try {
            return (Boolean) event.getClass().getMethod("isCanceled").invoke(event);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void setEventCanceled(Object event, boolean canceled) throws ReflectiveOperationException {
        // Unlike the read above, a missing setCanceled method is passed on to the caller as an
        // exception.
        event.getClass().getMethod("setCanceled", boolean.class).invoke(event, canceled);
    }

    private static void clearAlternateAmmoRuntime(MinecraftServer server) {
        // Returns early when all the listed collections are empty. Otherwise it restores every
        // turned mob's identity without killing it, discards the orb displays, and clears every
        // runtime map, list and the damage depth.
        if (LAST_FIRED_GUNS.isEmpty()
                && ALTERNATE_AMMO_COOLDOWNS.isEmpty()
                && ELEMENTAL_POP_COOLDOWNS.isEmpty()
                && TIMED_DAMAGE_STATES.isEmpty()
                && TURNED_ENEMIES.isEmpty()
                && TURNED_PENDING_COOLDOWNS.isEmpty()
                && FIREWORK_BARRAGES.isEmpty()
                && FIREWORK_FLARES.isEmpty()
                && FIREWORK_WHEELS.isEmpty()
                && DEAD_WIRE_ORBS.isEmpty()
                && DEAD_WIRE_LIGHTNING_STORMS.isEmpty()
                && BLAST_FIRE_POOLS.isEmpty()
                && CRYO_FREEZE_FIELDS.isEmpty()
                && CRYO_AFFECTED.isEmpty()
                && HEALING_ORBS.isEmpty()) {
            return;
        }
        for (TurnedState state : TURNED_ENEMIES.values()) {
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }
            Entity entity = level.getEntity(state.entityId());
            if (entity != null) {
                restoreTurnedIdentity(entity, state);
            }
        }
        for (HealingOrbState state : HEALING_ORBS.values()) {
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }
            Entity display = level.getEntity(state.displayId());
            if (display != null) {
                display.discard();
            }
        }
        LAST_FIRED_GUNS.clear();
        DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.clear();
        DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.clear();
        ALTERNATE_AMMO_COOLDOWNS.clear();
        ELEMENTAL_POP_COOLDOWNS.clear();
        ELEMENTAL_POP_MELEE_ROLL_TICKS.clear();
        TIMED_DAMAGE_STATES.clear();
        TURNED_ENEMIES.clear();
        TURNED_CHILDREN_BY_PARENT.clear();
        TURNED_PARENT_BY_CHILD.clear();
        TURNED_PENDING_COOLDOWNS.clear();
        FIREWORK_BARRAGES.clear();
        FIREWORK_FLARES.clear();
        FIREWORK_WHEELS.clear();
        DEAD_WIRE_ORBS.clear();
        DEAD_WIRE_LIGHTNING_STORMS.clear();
        BLAST_FIRE_POOLS.clear();
        CRYO_FREEZE_FIELDS.clear();
        CRYO_AFFECTED.clear();
        CRYO_SHATTER_GUARD.clear();
        HEALING_ORBS.clear();
        ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    }

    private static ServerPlayer resolvePlayer(DamageSource source) {
        // Resolves the responsible player: the source entity, then the direct entity, then the
        // owner of a projectile.
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }
        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    private static ListTag floatList(float... values) {
        // Builds an NBT list of float tags, the form the display transformation fields use.
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    public static boolean lockAttachments(ItemStack gunStack) {
        // Applies the game-managed lock with its marker.
        return setGameAttachmentLock(gunStack, true);
    }

    public static boolean setGameAttachmentLock(ItemStack gunStack, boolean locked) {
        // Locking is always allowed; unlocking is allowed only when the stack carries the game's
        // marker. The marker is written or removed to match the new lock state.
        if (gunStack == null || gunStack.isEmpty() || !resolveTaczApi() || setAttachmentLockMethod == null) {
            return false;
        }
        Object gun = getIGun(gunStack);
        if (gun == null) {
            return false;
        }
        // Only locks that carry the game's marker tag may be lifted again here.
        CustomData marker = gunStack.get(DataComponents.CUSTOM_DATA);
        boolean managed = marker != null && marker.copyTag().getBoolean("pelvarix_game_attachment_lock");
        if (!locked && !managed) {
            return false;
        }
        try {
            setAttachmentLockMethod.invoke(gun, gunStack, locked);
            CustomData.update(DataComponents.CUSTOM_DATA, gunStack, tag -> {
                if (locked) {
                    tag.putBoolean("pelvarix_game_attachment_lock", true);
                } else {
                    tag.remove("pelvarix_game_attachment_lock");
                }
            });
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug(
                    "Could not {} TaCZ attachment editing for a Zombies weapon.",
                    locked ? "lock" : "unlock",
                    error);
            return false;
        }
    }

    public static boolean hasGameAttachmentLockMarker(ItemStack gunStack) {
        // True when the stack carries the game's lock marker in its custom data.
        if (gunStack == null || gunStack.isEmpty()) {
            return false;
        }
        CustomData marker = gunStack.get(DataComponents.CUSTOM_DATA);
        return marker != null && marker.copyTag().getBoolean("pelvarix_game_attachment_lock");
    }

    public static int applyRandomMysteryBoxAttachments(ServerPlayer player, ItemStack gunStack) {
        // Each slot rolls independently; for example, a 30 chance fills a slot about three times
        // in ten. Slots the gun cannot take or already fills are skipped. From all compatible,
        // non-hidden attachments of that type one is chosen uniformly and installed, and the
        // number installed is returned.
        if (player == null || gunStack == null || gunStack.isEmpty()
                || !ZombiesConfig.INSTANCE.mysteryBoxTaczAttachmentsEnabled.get()
                || !isTaczGun(gunStack)
                || !resolveTaczAttachmentApi()) {
            return 0;
        }
        Object gun = getIGun(gunStack);
        if (gun == null) {
            return 0;
        }
        int installed = 0;
        String[] slotNames = new String[] {"SCOPE", "MUZZLE", "STOCK", "GRIP", "LASER", "EXTENDED_MAG"};
        for (String slotName : slotNames) {
            double chance = mysteryBoxAttachmentChancePercent(slotName);
            if (chance <= 0.0 || player.serverLevel().random.nextDouble() * 100.0 >= chance) {
                continue;
            }
            Object attachmentType = ATTACHMENT_TYPES.get(slotName);
            if (attachmentType == null) {
                continue;
            }
            try {
                boolean typeAllowed = (boolean) allowAttachmentTypeMethod.invoke(gun, gunStack, attachmentType);
                if (!typeAllowed) {
                    continue;
                }
                Object provider = player.serverLevel().registryAccess();
                Object current = getAttachmentMethod.invoke(gun, provider, gunStack, attachmentType);
                if (current instanceof ItemStack currentStack && !currentStack.isEmpty()) {
                    continue;
                }
                List<ItemStack> compatible = new ArrayList<>();
                for (ResourceLocation attachmentId : getAttachmentIdsForType(attachmentType)) {
                    ItemStack attachmentStack = buildTaczAttachment(attachmentId);
                    if (attachmentStack.isEmpty()) {
                        continue;
                    }
                    boolean allowed = (boolean) allowAttachmentMethod.invoke(gun, gunStack, attachmentStack);
                    if (allowed) {
                        compatible.add(attachmentStack);
                    }
                }
                if (compatible.isEmpty()) {
                    continue;
                }
                ItemStack selected = compatible.get(player.serverLevel().random.nextInt(compatible.size()));
                installAttachmentMethod.invoke(gun, provider, gunStack, selected);
                installed++;
            } catch (ReflectiveOperationException | RuntimeException error) {
                PelvaRix.LOGGER.debug("Could not roll TaCZ Mystery Box attachment slot {}.", slotName, error);
            }
        }
        return installed;
    }

    private static double mysteryBoxAttachmentChancePercent(String slotName) {
        // Configured percent chance per slot name; unknown names get 0, so those slots are never
        // rolled.
        return switch (slotName) {
            case "SCOPE" -> ZombiesConfig.INSTANCE.mysteryBoxTaczScopeChancePercent.get();
            case "MUZZLE" -> ZombiesConfig.INSTANCE.mysteryBoxTaczMuzzleChancePercent.get();
            case "STOCK" -> ZombiesConfig.INSTANCE.mysteryBoxTaczStockChancePercent.get();
            case "GRIP" -> ZombiesConfig.INSTANCE.mysteryBoxTaczGripChancePercent.get();
            case "LASER" -> ZombiesConfig.INSTANCE.mysteryBoxTaczLaserChancePercent.get();
            case "EXTENDED_MAG" -> ZombiesConfig.INSTANCE.mysteryBoxTaczExtendedMagChancePercent.get();
            default -> 0.0;
        };
    }

    private static List<ResourceLocation> getAttachmentIdsForType(Object wantedType) throws ReflectiveOperationException {
        // Enum constants are compared by identity, and hidden attachments are skipped. If isHidden
        // cannot be read, the attachment is kept.
        List<ResourceLocation> ids = new ArrayList<>();
        Object rawEntries = getAllCommonAttachmentIndexMethod.invoke(null);
        if (!(rawEntries instanceof Iterable<?> entries)) {
            return ids;
        }
        for (Object rawEntry : entries) {
            if (!(rawEntry instanceof Map.Entry<?, ?> entry)
                    || !(entry.getKey() instanceof ResourceLocation attachmentId)
                    || entry.getValue() == null) {
                continue;
            }
            Object index = entry.getValue();
            Object type = commonAttachmentIndexGetTypeMethod.invoke(index);
            if (type != wantedType) {
                continue;
            }
            try {
                Object pojo = index.getClass().getMethod("getPojo").invoke(index);
                if (pojo != null) {
                    Object hidden = pojo.getClass().getMethod("isHidden").invoke(pojo);
                    if (hidden instanceof Boolean hiddenBoolean && hiddenBoolean) {
                        continue;
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }
            ids.add(attachmentId);
        }
        return ids;
    }

    private static ItemStack buildTaczAttachment(ResourceLocation attachmentId) {
        // Builds an attachment item through TaCZ's builder, returning an empty stack on any
        // failure.
        if (attachmentId == null || !resolveTaczAttachmentApi()) {
            return ItemStack.EMPTY;
        }
        try {
            Object builder = attachmentBuilderCreateMethod.invoke(null);
            builder = attachmentBuilderSetIdMethod.invoke(builder, attachmentId);
            Object built = attachmentBuilderBuildMethod.invoke(builder);
            return built instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return ItemStack.EMPTY;
        }
    }

    private static synchronized boolean resolveTaczAttachmentApi() {
        // One-time lookup that needs the core API first. The gun methods are matched by name and
        // parameter count, since their parameter types are not referenced at compile time. The
        // first call succeeds only if SCOPE exists and every handle resolved; any exception resets
        // them all to null.
        if (taczAttachmentLookupAttempted) {
            return attachmentTypeClass != null
                    && getAllCommonAttachmentIndexMethod != null
                    && commonAttachmentIndexGetTypeMethod != null
                    && attachmentBuilderCreateMethod != null
                    && attachmentBuilderSetIdMethod != null
                    && attachmentBuilderBuildMethod != null
                    && allowAttachmentTypeMethod != null
                    && allowAttachmentMethod != null
                    && installAttachmentMethod != null
                    && getAttachmentMethod != null;
        }
        taczAttachmentLookupAttempted = true;
        if (!resolveTaczApi()) {
            return false;
        }
        try {
            attachmentTypeClass = Class.forName("com.tacz.guns.api.item.attachment.AttachmentType");
            ATTACHMENT_TYPES.clear();
            for (Object constant : attachmentTypeClass.getEnumConstants()) {
                if (constant instanceof Enum<?> enumConstant && !"NONE".equals(enumConstant.name())) {
                    ATTACHMENT_TYPES.put(enumConstant.name(), constant);
                }
            }
            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            getAllCommonAttachmentIndexMethod = timelessApi.getMethod("getAllCommonAttachmentIndex");
            Class<?> commonAttachmentIndex = Class.forName("com.tacz.guns.resource.index.CommonAttachmentIndex");
            commonAttachmentIndexGetTypeMethod = commonAttachmentIndex.getMethod("getType");
            Class<?> attachmentBuilder = Class.forName("com.tacz.guns.api.item.builder.AttachmentItemBuilder");
            attachmentBuilderCreateMethod = attachmentBuilder.getMethod("create");
            attachmentBuilderSetIdMethod = attachmentBuilder.getMethod("setId", ResourceLocation.class);
            attachmentBuilderBuildMethod = attachmentBuilder.getMethod("build");
            for (Method method : iGunClass.getMethods()) {
                if (method.getName().equals("allowAttachmentType") && method.getParameterCount() == 2) {
                    allowAttachmentTypeMethod = method;
                } else if (method.getName().equals("allowAttachment") && method.getParameterCount() == 2) {
                    allowAttachmentMethod = method;
                } else if (method.getName().equals("installAttachment") && method.getParameterCount() == 3) {
                    installAttachmentMethod = method;
                } else if (method.getName().equals("getAttachment") && method.getParameterCount() == 3) {
                    getAttachmentMethod = method;
                }
            }
            return attachmentTypeClass != null
                    && ATTACHMENT_TYPES.containsKey("SCOPE")
                    && getAllCommonAttachmentIndexMethod != null
                    && commonAttachmentIndexGetTypeMethod != null
                    && attachmentBuilderCreateMethod != null
                    && attachmentBuilderSetIdMethod != null
                    && attachmentBuilderBuildMethod != null
                    && allowAttachmentTypeMethod != null
                    && allowAttachmentMethod != null
                    && installAttachmentMethod != null
                    && getAttachmentMethod != null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            attachmentTypeClass = null;
            ATTACHMENT_TYPES.clear();
            getAllCommonAttachmentIndexMethod = null;
            commonAttachmentIndexGetTypeMethod = null;
            attachmentBuilderCreateMethod = null;
            attachmentBuilderSetIdMethod = null;
            attachmentBuilderBuildMethod = null;
            allowAttachmentTypeMethod = null;
            allowAttachmentMethod = null;
            installAttachmentMethod = null;
            getAttachmentMethod = null;
            return false;
        }
    }

    private static synchronized boolean resolveTaczApi() {
        // One-time lookup. The IGun methods are required, the attachment lock is optional, and
        // fire mode, heat and overheat form a group that is cleared together when any part is
        // missing. Success also requires getAmmoCountWithAttachment; after a failure iGunClass is
        // null, so later calls return false.
        if (taczLookupAttempted) {
            return iGunClass != null && getAmmoCountWithAttachmentMethod != null;
        }

        taczLookupAttempted = true;
        try {
            iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            getIGunOrNullMethod = iGunClass.getMethod("getIGunOrNull", ItemStack.class);
            getGunIdMethod = iGunClass.getMethod("getGunId", ItemStack.class);
            setGunIdMethod = iGunClass.getMethod("setGunId", ItemStack.class, ResourceLocation.class);
            setCurrentAmmoCountMethod = iGunClass.getMethod("setCurrentAmmoCount", ItemStack.class, int.class);
            getCurrentAmmoCountMethod = iGunClass.getMethod("getCurrentAmmoCount", ItemStack.class);
            getFireModeMethod = iGunClass.getMethod("getFireMode", ItemStack.class);
            useDummyAmmoMethod = iGunClass.getMethod("useDummyAmmo", ItemStack.class);
            getDummyAmmoAmountMethod = iGunClass.getMethod("getDummyAmmoAmount", ItemStack.class);
            setDummyAmmoAmountMethod = iGunClass.getMethod("setDummyAmmoAmount", ItemStack.class, int.class);
            setMaxDummyAmmoAmountMethod = iGunClass.getMethod("setMaxDummyAmmoAmount", ItemStack.class, int.class);
            try {
                setAttachmentLockMethod = iGunClass.getMethod("setAttachmentLock", ItemStack.class, boolean.class);
            } catch (ReflectiveOperationException ignored) {
                setAttachmentLockMethod = null;
            }
            try {
                Class<?> fireModeClass = Class.forName("com.tacz.guns.api.item.gun.FireMode");
                setFireModeMethod = iGunClass.getMethod("setFireMode", ItemStack.class, fireModeClass);
                for (Object constant : fireModeClass.getEnumConstants()) {
                    if (constant instanceof Enum<?> enumConstant && "AUTO".equals(enumConstant.name())) {
                        automaticFireMode = constant;
                        break;
                    }
                }
                setHeatAmountMethod = iGunClass.getMethod("setHeatAmount", ItemStack.class, float.class);
                setOverheatLockedMethod = iGunClass.getMethod("setOverheatLocked", ItemStack.class, boolean.class);
            } catch (ReflectiveOperationException ignored) {
                setFireModeMethod = null;
                setHeatAmountMethod = null;
                setOverheatLockedMethod = null;
                automaticFireMode = null;
            }

            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            getCommonGunIndexMethod = timelessApi.getMethod("getCommonGunIndex", ResourceLocation.class);

            Class<?> attachmentDataUtils = Class.forName("com.tacz.guns.util.AttachmentDataUtils");
            for (Method method : attachmentDataUtils.getMethods()) {
                if (method.getName().equals("getAmmoCountWithAttachment") && method.getParameterCount() == 2) {
                    getAmmoCountWithAttachmentMethod = method;
                    break;
                }
            }

            return getAmmoCountWithAttachmentMethod != null;
        } catch (ReflectiveOperationException error) {
            iGunClass = null;
            return false;
        }
    }

    public static boolean refreshHeldGunState(ServerPlayer player) {
        // Has TaCZ's operator draw the item currently in the main hand, using a supplier that
        // reads the hand at call time.
        if (player == null || player.isRemoved() || player.isSpectator() || !isTaczGun(player.getMainHandItem())
                || !resolveTaczOperatorApi()) {
            return false;
        }

        try {
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return false;
            }

            Supplier<ItemStack> heldSupplier = player::getMainHandItem;
            gunOperatorDrawMethod.invoke(operator, heldSupplier);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Could not refresh TaCZ held-gun draw state for {}.",
                    player.getGameProfile().getName(), error);
            return false;
        }
    }

    public static boolean ensureHeldGunStateInitialized(ServerPlayer player) {
        // Draws again only when the holder's current-gun supplier is missing, yields an empty
        // stack or a non-gun, or when the cache property is null. It returns false when the state
        // already looks initialized.
        if (player == null || player.isRemoved() || player.isSpectator() || !isTaczGun(player.getMainHandItem())
                || !resolveTaczOperatorApi()) {
            return false;
        }

        try {
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return false;
            }

            Object dataHolder = gunOperatorGetDataHolderMethod.invoke(operator);
            Object cacheProperty = gunOperatorGetCachePropertyMethod.invoke(operator);
            Object currentGunSupplier = dataHolder == null ? null : shooterCurrentGunItemField.get(dataHolder);
            boolean missingCurrentGun = true;
            if (currentGunSupplier instanceof Supplier<?> supplier) {
                Object suppliedGun = supplier.get();
                if (suppliedGun instanceof ItemStack current) {
                    missingCurrentGun = current.isEmpty() || !isTaczGun(current);
                }
            }

            if (!missingCurrentGun && cacheProperty != null) {
                return false;
            }

            return refreshHeldGunState(player);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Could not inspect TaCZ held-gun state for {}.",
                    player.getGameProfile().getName(), error);
            return false;
        }
    }

    private static synchronized boolean resolveTaczOperatorApi() {
        // One-time lookup of the operator methods and the public currentGunItem field; any failure
        // leaves all of them null.
        if (taczOperatorLookupAttempted) {
            return iGunOperatorClass != null;
        }

        taczOperatorLookupAttempted = true;
        try {
            iGunOperatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            gunOperatorFromLivingEntityMethod = iGunOperatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            gunOperatorDrawMethod = iGunOperatorClass.getMethod("draw", Supplier.class);
            gunOperatorGetDataHolderMethod = iGunOperatorClass.getMethod("getDataHolder");
            gunOperatorGetCachePropertyMethod = iGunOperatorClass.getMethod("getCacheProperty");

            Class<?> shooterDataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            shooterCurrentGunItemField = shooterDataHolderClass.getField("currentGunItem");
            return true;
        } catch (ReflectiveOperationException error) {
            iGunOperatorClass = null;
            gunOperatorFromLivingEntityMethod = null;
            gunOperatorDrawMethod = null;
            gunOperatorGetDataHolderMethod = null;
            gunOperatorGetCachePropertyMethod = null;
            shooterCurrentGunItemField = null;
            return false;
        }
    }


    private static Object getIGun(ItemStack stack) {
        // Returns TaCZ's IGun for the stack, or null for null or empty stacks, when TaCZ is
        // unavailable, or on failure.
        if (stack == null || stack.isEmpty() || !resolveTaczApi()) {
            return null;
        }

        try {
            return getIGunOrNullMethod.invoke(null, stack);
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }

    private static int resolveEffectiveMagazineSize(Object gun, ItemStack stack) throws ReflectiveOperationException {
        // Goes from gun id to common gun index to gun data (getGunData, or getData as fallback),
        // then asks TaCZ for the magazine size with attachments. A missing index gives 0.
        ResourceLocation gunId = (ResourceLocation) getGunIdMethod.invoke(gun, stack);


        Object lookupResult = getCommonGunIndexMethod.invoke(null, gunId);
        if (!(lookupResult instanceof Optional<?> optional) || optional.isEmpty()) {
            return 0;
        }

        Object gunIndex = optional.get();
        Object gunData;
        try {
            gunData = gunIndex.getClass().getMethod("getGunData").invoke(gunIndex);
        } catch (NoSuchMethodException currentApiMissing) {
            gunData = gunIndex.getClass().getMethod("getData").invoke(gunIndex);
        }

        return ((Number) getAmmoCountWithAttachmentMethod.invoke(null, stack, gunData)).intValue();
    }

    private static int resolveMaxAmmoReserveCapacity(Object gun, ItemStack stack) throws ReflectiveOperationException {
        // Pack-a-Punched guns with a stored base use max(base, ceil(base × multiplier)) in place
        // of TaCZ's value. The reserve is that magazine times the configured multiplier, at least
        // 1: a base of 30 with 1.5 gives 45, and ×4 gives 180. The product is computed as a long
        // and capped at Integer.MAX_VALUE.
        int effectiveMagazine = resolveEffectiveMagazineSize(gun, stack);
        int packAPunchLevel = TwoByTwoModelBlock.getPackAPunchLevel(stack);
        if (packAPunchLevel > 0) {
            int storedBaseMagazine = TwoByTwoModelBlock.getStoredBaseMagazineSize(stack);
            if (storedBaseMagazine > 0) {
                effectiveMagazine = Math.max(storedBaseMagazine, (int) Math.ceil(storedBaseMagazine
                        * TwoByTwoModelBlock.getMagazineMultiplier(stack)));
            }
        }
        if (effectiveMagazine <= 0) {
            return 0;
        }

        int reserveMultiplier = Math.max(1, ZombieWeaponAmmoManager.getConfiguredReserveMultiplier(stack));
        return (int) Math.min(Integer.MAX_VALUE, (long) effectiveMagazine * reserveMultiplier);
    }

    private static void synchronizeExistingMaxAmmoReserveCap(Object gun, ItemStack stack)
            throws ReflectiveOperationException {
        // Only guns that use dummy ammo are touched. The maximum is always rewritten, while the
        // current reserve is only lowered to fit under it, never raised.
        boolean usesDummyAmmo = (boolean) useDummyAmmoMethod.invoke(gun, stack);
        if (!usesDummyAmmo) {
            return;
        }

        int newMaximum = resolveMaxAmmoReserveCapacity(gun, stack);
        if (newMaximum <= 0) {
            return;
        }

        int currentReserve = ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue();
        setMaxDummyAmmoAmountMethod.invoke(gun, stack, newMaximum);
        if (currentReserve > newMaximum) {
            setDummyAmmoAmountMethod.invoke(gun, stack, newMaximum);
        }
    }

    /**
     * One enemy's ticking damage. nextDamageTick advances by intervalTicks after each hit,
     * keepBurning refreshes fire, and blastFurnaceSpreadsRemaining is -1 for states that never
     * spread.
     */
    private static final class TimedDamageState {
        private final UUID entityId;
        private final UUID ownerId;
        private final TwoByTwoModelBlock.AlternateAmmoType type;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final int intervalTicks;
        private final float damage;
        private final ParticleOptions particle;
        private final boolean keepBurning;
        private final int blastFurnaceSpreadsRemaining;

        private TimedDamageState(UUID entityId, UUID ownerId,
                TwoByTwoModelBlock.AlternateAmmoType type, ResourceKey<Level> dimension,
                long expiresAtTick, long nextDamageTick, int intervalTicks, float damage, ParticleOptions particle,
                boolean keepBurning, int blastFurnaceSpreadsRemaining) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.type = type;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.intervalTicks = intervalTicks;
            this.damage = damage;
            this.particle = particle;
            this.keepBurning = keepBurning;
            this.blastFurnaceSpreadsRemaining = blastFurnaceSpreadsRemaining;
        }
    }
}
