package com.pelvarix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon, long firedAtTick) {}
    private record AlternateAmmoCooldownKey(UUID playerId, UUID weaponId) {}
    private record ElementalPopMeleeHitKey(UUID playerId, UUID targetId) {}
    /**
     * A class rather than a record, because the burst count, the next tick and the index are
     * updated in place.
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

    private record TurnedCooldownState(AlternateAmmoCooldownKey weaponCooldownKey, UUID elementalPopPlayerId, int cooldownTicks) {}
    private record TurnedState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
                               Component originalCustomName, boolean originalCustomNameVisible,
                               double originalAttackDamage, double originalMaxHealth,
                               boolean applyTurnedAugments) {}
    /**
     * shatterRolled records which entities have already rolled within this field.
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
     * damagedEnemies is a mutable set inside an otherwise immutable record.
     */
    private record HealingOrbState(UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension,
                                   long expiresAtTick, Set<UUID> damagedEnemies) {}
    private record FireworkFlareState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, long spawnAtTick,
                                      long explodeAtTick, Vector3f color) {}
    private static final class FireworkWheelState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private double angle;
        private final Vector3f color;

        private FireworkWheelState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                   long expiresAtTick, long nextDamageTick, double angle, Vector3f color) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.angle = angle;
            this.color = color;
        }
    }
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
     * The record holds a long[], so its contents can change even though the reference is final.
     * equals and hashCode compare the array by identity.
     */
    private record FirePoolState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                 long expiresAtTick, long[] nextDamageTick) {}
    /**
     * Every field is non-final, so one entry per entity can be updated in place.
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
    private static final String TURNED_TAG = "pelvarix_aat_turned";
    private static final String MULE_EXTRA_STOCK_CLIPS_TAG = "pelvarix_mule_extra_stock_clips";
    private static final String GAME_ATTACHMENT_LOCK_TAG = "pelvarix_game_attachment_lock";
    /**
     * At 20 ticks per second, 40 ticks is 2 seconds.
     */
    private static final int LAST_FIRED_GUN_VALID_TICKS = 40;
    /**
     * 60 ticks is 3 seconds.
     */
    private static final int DEAD_WIRE_DURATION_TICKS = 60;
    private static final int DEAD_WIRE_MAX_TARGETS = 20;
    /**
     * 600 ticks is 30 seconds.
     */
    private static final int TURNED_DURATION_TICKS = 600;
    /**
     * 100 ticks is 5 seconds, the same as the cryo freeze.
     */
    private static final int BLAST_FURNACE_DURATION_TICKS = 100;
    private static final int CRYO_FREEZE_DURATION_TICKS = 100;
    /**
     * 200 ticks is 10 seconds.
     */
    private static final int LIGHT_MEND_ORB_LIFETIME_TICKS = 200;
    private static final double BLAST_FURNACE_INITIAL_RADIUS = 9.0D;
    private static final double BLAST_FURNACE_SPREAD_RADIUS = 6.0D;
    private static final int BLAST_FURNACE_SPREAD_GENERATIONS = 1;
    private static final int BLAST_FURNACE_INITIAL_MAX_TARGETS = 4;
    private static final int BLAST_FURNACE_SPREAD_MAX_TARGETS = 1;
    private static final int FIREWORK_BARRAGE_BURSTS = 3;
    /**
     * With 3 bursts spaced 20 ticks apart, the last burst comes 40 ticks after the first.
     */
    private static final int FIREWORK_BARRAGE_INTERVAL_TICKS = 20;
    private static final double FIREWORK_BARRAGE_RADIUS = 6.0D;
    private static final int FIREWORK_MAX_KILLS_PER_WAVE = 15;
    private static final float LIGHT_MEND_HEAL_AMOUNT = 6.0F;

    private static boolean registered;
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
    private static Object automaticFireMode;
    private static Method getCommonGunIndexMethod;
    private static Method getAmmoCountWithAttachmentMethod;
    private static Method setAttachmentLockMethod;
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
    private static final Map<String, Object> ATTACHMENT_TYPES = new HashMap<>();
    private static boolean taczOperatorLookupAttempted;
    private static Class<?> iGunOperatorClass;
    private static Method gunOperatorFromLivingEntityMethod;
    private static Method gunOperatorDrawMethod;
    private static Method gunOperatorGetDataHolderMethod;
    private static Method gunOperatorGetCachePropertyMethod;
    private static Field shooterCurrentGunItemField;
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
     * Keyed by Class through ClassValue, so each runtime type gets its own name-to-method map,
     * built on first use.
     */
    private static final ClassValue<ConcurrentMap<String, Optional<Method>>> GUNS_UP_METHOD_CACHE =
            new ClassValue<>() {
                @Override
                protected ConcurrentMap<String, Optional<Method>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ClassValue<ConcurrentMap<String, Optional<Field>>> GUNS_UP_FIELD_CACHE =
            new ClassValue<>() {
                @Override
                protected ConcurrentMap<String, Optional<Field>> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ClassValue<Optional<Field>> GUNS_UP_SPRINT_FIELD_CACHE =
            new ClassValue<>() {
                @Override
                protected Optional<Field> computeValue(Class<?> type) {
                    // Resolved once per holder class, and a class without a sprint-time field is
                    // cached as empty.
                    return Optional.ofNullable(gunsUpResolveSprintTimeField(type));
                }
            };
    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<AlternateAmmoCooldownKey, Long> ALTERNATE_AMMO_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> ELEMENTAL_POP_COOLDOWNS = new HashMap<>();
    private static final Map<ElementalPopMeleeHitKey, Long> ELEMENTAL_POP_MELEE_ROLL_TICKS = new HashMap<>();
    private static int ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    private static final Map<UUID, Set<UUID>> TURNED_CHILDREN_BY_PARENT = new HashMap<>();
    private static final Map<UUID, UUID> TURNED_PARENT_BY_CHILD = new HashMap<>();
    private static final Map<UUID, TurnedCooldownState> TURNED_PENDING_COOLDOWNS = new HashMap<>();
    private static final List<FireworkBarrageState> FIREWORK_BARRAGES = new ArrayList<>();
    private static final List<CryoFreezeFieldState> CRYO_FREEZE_FIELDS = new ArrayList<>();
    private static final Map<UUID, HealingOrbState> HEALING_ORBS = new HashMap<>();
    private static final List<FireworkFlareState> FIREWORK_FLARES = new ArrayList<>();
    private static final List<FireworkWheelState> FIREWORK_WHEELS = new ArrayList<>();
    private static final List<ElectricOrbState> DEAD_WIRE_ORBS = new ArrayList<>();
    private static final List<LightningStormState> DEAD_WIRE_LIGHTNING_STORMS = new ArrayList<>();
    private static final List<FirePoolState> BLAST_FIRE_POOLS = new ArrayList<>();
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();
    private static final Set<UUID> CRYO_SHATTER_GUARD = new HashSet<>();

    /**
     * True only for players, and only when ZombieAugmentManager allows firing while sprinting on
     * the current side.
     */
    public static boolean gunsUpIsEnabled(net.minecraft.world.entity.LivingEntity entity) {
        return entity instanceof net.minecraft.world.entity.player.Player
                && ZombieAugmentManager.canFireWhileSprintingForCurrentSide(entity);
    }

    /**
     * Failure, a null operator or a non-numeric result all read as zero sprint time.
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
     * Any failure or unknown shape reads as aiming (true). A missing or changed API therefore
     * never reports "not aiming".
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

    public static boolean gunsUpReadAimingFlag(Object holder) {
        if (holder == null) {
            return true;
        }
        try {
            Field field = gunsUpFindField(holder.getClass(), "isAiming");
            // A field named isAiming is accepted only if it is boolean or Boolean. Any other type
            // falls back to true.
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
     * Zeros the sprint time of the controller's "data" holder. Failures here are swallowed without
     * being logged, unlike in gunsUpClearSprintTime.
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
     * Does nothing unless the entity is a player allowed to fire while sprinting. Both the
     * holder's sprint time and the synced copy are reset.
     */
    public static void gunsUpApplyServerBypass(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpIsEnabled(player)) {
            return;
        }
        gunsUpClearSprintTime(player);
        gunsUpClearSyncedSprintTime(player);
    }

    /**
     * The client path clears the stop-sprint state first, then clears the same sprint values as
     * the server path.
     */
    public static void gunsUpApplyClientBypass(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpIsEnabled(player)) {
            return;
        }
        gunsUpClearClientStopSprint();
        gunsUpClearSprintTime(player);
        gunsUpClearSyncedSprintTime(player);
    }

    private static void gunsUpClearSprintTime(net.minecraft.world.entity.LivingEntity player) {
        if (!gunsUpResolveCommonApi()) {
            return;
        }
        try {
            // fromLivingEntity is invoked with a null receiver, so it must be a static method.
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
            // The cached field is reused only when the holder is an instance of its declaring
            // class. Otherwise the field is resolved for this holder's class and overwrites the
            // cache, possibly with null.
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
     * Resolves the TaCZ operator API at most once per run. The method is synchronized so that
     * client and server threads cannot race the lookup flags. Callers must treat a false result as
     * "do nothing", because the reflective fields stay null in that case.
     */
    private static synchronized boolean gunsUpResolveCommonApi() {
        if (gunsUpCommonLookupAttempted) {
            return gunsUpCommonAvailable;
        }
        // The flag is set before any lookup, so a missing mod or a failed lookup is never retried.
        // gunsUpCommonAvailable then stays false for the rest of the run.
        gunsUpCommonLookupAttempted = true;
        // Without TaCZ loaded, the Class.forName lookups below would only throw, so this returns
        // early. Because the attempt flag is already set, a later load is never noticed.
        if (!net.neoforged.fml.ModList.get().isLoaded("tacz")) {
            return false;
        }
        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            gunsUpFromLivingEntityMethod = operatorClass.getMethod("fromLivingEntity", net.minecraft.world.entity.LivingEntity.class);
            // The data holder accessor is optional. A null value here sends gunsUpClearSprintTime
            // to the field scan in gunsUpFindEmbeddedDataHolder.
            try {
                gunsUpGetDataHolderMethod = operatorClass.getMethod("getDataHolder");
            } catch (NoSuchMethodException ignored) {
                gunsUpGetDataHolderMethod = null;
            }
            try {
                Class<?> holderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
                // This only warms the shared cache for the known holder class. A missing class
                // leaves it null, and the field is then resolved from whatever holder object is
                // found.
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
                // A field qualifies only if its type name contains "tacz" and either the type or
                // the field name hints at shooter data. All names are compared lowercased.
                // Subclass fields are checked before superclass fields, and a null value does not
                // stop the scan.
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

    private static Method gunsUpFindNoArgMethod(Class<?> type, String name) {
        if (type == null || name == null) {
            return null;
        }
        // Misses are stored as Optional.empty(), because computeIfAbsent records nothing for a
        // null result. Without the wrapper, a method that does not exist would be searched for on
        // every call.
        return GUNS_UP_METHOD_CACHE.get(type)
                .computeIfAbsent(name, key -> Optional.ofNullable(gunsUpResolveNoArgMethod(type, key)))
                .orElse(null);
    }

    private static Method gunsUpResolveNoArgMethod(Class<?> type, String name) {
        // Public methods, including inherited and interface ones, are checked first. The
        // declared-method walk then finds non-public ones up the superclass chain. The first name
        // match with no parameters wins.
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
     * IllegalAccessException is passed up. The public caller catches it along with all runtime
     * errors.
     */
    private static void gunsUpSetSprintTimeZero(Object holder) throws IllegalAccessException {
        Field sprintField = gunsUpFindSprintTimeField(holder.getClass());
        if (sprintField != null) {
            gunsUpSetNumericZero(sprintField, holder);
        }
    }

    /**
     * The zero is boxed to match the field's own type, because Field.set cannot convert between
     * wrapper types, for example an Integer into a Float field. Field types that are not numbers
     * are left unchanged.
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
     * A null class yields null rather than touching the cache.
     */
    private static Field gunsUpFindSprintTimeField(Class<?> holderClass) {
        return holderClass == null ? null : GUNS_UP_SPRINT_FIELD_CACHE.get(holderClass).orElse(null);
    }

}
