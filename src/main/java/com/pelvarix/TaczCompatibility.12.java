package com.pelvarix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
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
    private static boolean taczOperatorLookupAttempted;
    private static Class<?> iGunOperatorClass;
    private static Method gunOperatorFromLivingEntityMethod;
    private static Method gunOperatorDrawMethod;
    private static Method gunOperatorGetDataHolderMethod;
    private static Method gunOperatorGetCachePropertyMethod;
    private static Field shooterCurrentGunItemField;

    /**
     * Resolves the TaCZ gun API by reflection at most once, with later calls reusing the cached
     * outcome. It is synchronized so two threads cannot both run the lookup or see half-filled
     * fields. Any required class or method that cannot be found clears iGunClass and reports the
     * API as absent.
     */
    private static synchronized boolean resolveTaczApi() {
        if (taczLookupAttempted) {
            return iGunClass != null;
        }

        // The flag is set before the lookup runs, so a failed lookup is not retried on later
        // calls.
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
            // The attachment lock is optional; if it cannot be found, only this handle is null and
            // the rest of the API stays usable.
            try {
                setAttachmentLockMethod = iGunClass.getMethod("setAttachmentLock", ItemStack.class, boolean.class);
            } catch (ReflectiveOperationException ignored) {
                setAttachmentLockMethod = null;
            }
            // The fire-mode and heat methods are looked up as a group. If any one of them is
            // missing, all four handles are cleared together so callers never see a partial set.
            try {
                Class<?> fireModeClass = Class.forName("com.tacz.guns.api.item.gun.FireMode");
                setFireModeMethod = iGunClass.getMethod("setFireMode", ItemStack.class, fireModeClass);
                // The automatic mode is matched by enum constant name. It stays null if no
                // constant is named "AUTO".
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
            // The method is matched by name and parameter count instead of exact parameter types,
            // so its gun data parameter type never has to be loaded here. The first two-argument
            // overload found is used.
            for (Method method : attachmentDataUtils.getMethods()) {
                if (method.getName().equals("getAmmoCountWithAttachment") && method.getParameterCount() == 2) {
                    getAmmoCountWithAttachmentMethod = method;
                    break;
                }
            }

            // If the matching method was not found, this first call reports the API as
            // unavailable.
            return getAmmoCountWithAttachmentMethod != null;
        } catch (ReflectiveOperationException error) {
            iGunClass = null;
            return false;
        }
    }

    /**
     * Re-runs TaCZ's draw for the player's main-hand gun. Returns false for a missing, removed or
     * spectating player, a hand item that is not a TaCZ gun, an unavailable operator API, or a
     * failed call.
     */
    public static boolean refreshHeldGunState(ServerPlayer player) {
        if (player == null || player.isRemoved() || player.isSpectator() || !isTaczGun(player.getMainHandItem())
                || !resolveTaczOperatorApi()) {
            return false;
        }

        try {
            Object operator = gunOperatorFromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return false;
            }

            // A method reference is passed rather than the current stack, so the supplier reads
            // the main hand again each time it is called.
            Supplier<ItemStack> heldSupplier = player::getMainHandItem;
            gunOperatorDrawMethod.invoke(operator, heldSupplier);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Could not refresh TaCZ held-gun draw state for {}.",
                    player.getGameProfile().getName(), error);
            return false;
        }
    }

    /**
     * Redraws the held gun only when TaCZ's shooter state looks uninitialized. Returns true only
     * when a redraw was performed and succeeded.
     */
    public static boolean ensureHeldGunStateInitialized(ServerPlayer player) {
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
            // A null data holder, a value that is not a Supplier, or a supplied value that is not
            // an ItemStack all leave the gun treated as missing.
            Object currentGunSupplier = dataHolder == null ? null : shooterCurrentGunItemField.get(dataHolder);
            boolean missingCurrentGun = true;
            if (currentGunSupplier instanceof Supplier<?> supplier) {
                Object suppliedGun = supplier.get();
                if (suppliedGun instanceof ItemStack current) {
                    missingCurrentGun = current.isEmpty() || !isTaczGun(current);
                }
            }

            // Both a usable current gun and a cache property must be present to skip the redraw;
            // either one missing forces the refresh.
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

    /**
     * Same once-only, synchronized lookup as the gun API, for the operator interface and the
     * shooter data holder field.
     */
    private static synchronized boolean resolveTaczOperatorApi() {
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
            // getField only finds public fields, so a non-public field of this name ends the
            // lookup as a failure.
            shooterCurrentGunItemField = shooterDataHolderClass.getField("currentGunItem");
            return true;
        } catch (ReflectiveOperationException error) {
            // Every handle is cleared on failure so no caller can use a partly resolved operator
            // API.
            iGunOperatorClass = null;
            gunOperatorFromLivingEntityMethod = null;
            gunOperatorDrawMethod = null;
            gunOperatorGetDataHolderMethod = null;
            gunOperatorGetCachePropertyMethod = null;
            shooterCurrentGunItemField = null;
            return false;
        }
    }


    /**
     * Returns null for a null or empty stack, when the API is unavailable, or when the reflective
     * call fails.
     */
    private static Object getIGun(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !resolveTaczApi()) {
            return null;
        }

        try {
            return getIGunOrNullMethod.invoke(null, stack);
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }

    /**
     * Returns the magazine size including attachments, or 0 when the gun id has no common index
     * entry.
     */
    private static int resolveEffectiveMagazineSize(Object gun, ItemStack stack) throws ReflectiveOperationException {
        ResourceLocation gunId = (ResourceLocation) getGunIdMethod.invoke(gun, stack);


        Object lookupResult = getCommonGunIndexMethod.invoke(null, gunId);
        if (!(lookupResult instanceof Optional<?> optional) || optional.isEmpty()) {
            return 0;
        }

        Object gunIndex = optional.get();
        Object gunData;
        try {
            // Tries getGunData first and falls back to getData when that method does not exist on
            // the index class.
            gunData = gunIndex.getClass().getMethod("getGunData").invoke(gunIndex);
        } catch (NoSuchMethodException currentApiMissing) {
            gunData = gunIndex.getClass().getMethod("getData").invoke(gunIndex);
        }

        return ((Number) getAmmoCountWithAttachmentMethod.invoke(null, stack, gunData)).intValue();
    }

    /**
     * The reserve cap is the effective magazine times the configured reserve multiplier.
     */
    private static int resolveMaxAmmoReserveCapacity(Object gun, ItemStack stack) throws ReflectiveOperationException {
        int effectiveMagazine = resolveEffectiveMagazineSize(gun, stack);
        int packAPunchLevel = TwoByTwoModelBlock.getPackAPunchLevel(stack);
        // For a Pack-a-Punched gun with a stored base size, the stored base scaled by the
        // multiplier and rounded up replaces the attachment-based size. The result never drops
        // below the base: a base of 30 becomes 45 with a multiplier of 1.5, and stays 30 with 0.5.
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

        // The reserve multiplier is raised to at least 1. The product is computed in long and
        // capped at Integer.MAX_VALUE, so 45 times 4 gives 180 without risk of overflow.
        int reserveMultiplier = Math.max(1, ZombieWeaponAmmoManager.getConfiguredReserveMultiplier(stack));
        return (int) Math.min(Integer.MAX_VALUE, (long) effectiveMagazine * reserveMultiplier);
    }

    /**
     * Applies the current reserve cap to a gun that uses dummy ammo. Other guns, or a cap of 0 or
     * less, are left untouched.
     */
    private static void synchronizeExistingMaxAmmoReserveCap(Object gun, ItemStack stack)
            throws ReflectiveOperationException {
        boolean usesDummyAmmo = (boolean) useDummyAmmoMethod.invoke(gun, stack);
        if (!usesDummyAmmo) {
            return;
        }

        int newMaximum = resolveMaxAmmoReserveCapacity(gun, stack);
        if (newMaximum <= 0) {
            return;
        }

        // The reserve is read before the new maximum is written. It is only lowered to the cap,
        // never raised toward it.
        int currentReserve = ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue();
        setMaxDummyAmmoAmountMethod.invoke(gun, stack, newMaximum);
        if (currentReserve > newMaximum) {
            setDummyAmmoAmountMethod.invoke(gun, stack, newMaximum);
        }
    }

    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon,
            long firedAtTick) {
    }

    private record AlternateAmmoCooldownKey(UUID playerId, UUID weaponId) {
    }

    private record ElementalPopMeleeHitKey(UUID playerId, UUID targetId) {
    }

    /**
     * Per-entity damage-over-time state. Only nextDamageTick changes after construction.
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

    private static final class FireworkBarrageState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final net.minecraft.world.phys.Vec3 center;
        private int burstsRemaining;
        private long nextBurstTick;
        private int burstIndex;

        private FireworkBarrageState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 center,
                int burstsRemaining, long nextBurstTick, int burstIndex) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.burstsRemaining = burstsRemaining;
            this.nextBurstTick = nextBurstTick;
            this.burstIndex = burstIndex;
        }
    }

    private record BlastFurnaceSpreadState(net.minecraft.world.phys.Vec3 center, UUID ownerId, int spreadsRemaining) {
    }

    private record TurnedSpreadRequest(UUID ownerId, ResourceKey<Level> dimension,
            net.minecraft.world.phys.Vec3 center) {
    }

    private record TurnedCooldownState(AlternateAmmoCooldownKey weaponCooldownKey, UUID elementalPopPlayerId,
            int cooldownTicks) {
    }

    private record TurnedState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
            Component originalCustomName, boolean originalCustomNameVisible, double originalAttackDamage,
            double originalMaxHealth, boolean applyTurnedAugments) {
    }

    /**
     * shatterRolled holds each entity's id once, so that entity is only rolled for shattering once
     * per field.
     */
    private static final class CryoFreezeFieldState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final net.minecraft.world.phys.Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final Set<UUID> shatterRolled = new HashSet<>();

        private CryoFreezeFieldState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 center,
                long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }

    /**
     * damagedEnemies lets one orb record which enemies it has already hit.
     */
    private record HealingOrbState(UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension,
            long expiresAtTick, Set<UUID> damagedEnemies) {
    }

    private record FireworkFlareState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 position,
            long spawnAtTick, long explodeAtTick, org.joml.Vector3f color) {
    }

    private static final class FireworkWheelState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final net.minecraft.world.phys.Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private double angle;
        private final org.joml.Vector3f color;

        private FireworkWheelState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 center,
                long expiresAtTick, long nextDamageTick, double angle, org.joml.Vector3f color) {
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
        private final net.minecraft.world.phys.Vec3 center;
        private int strikesRemaining;
        private long nextStrikeTick;

        private LightningStormState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 center,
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
        private net.minecraft.world.phys.Vec3 position;
        private final long expiresAtTick;
        private long nextDamageTick;

        private ElectricOrbState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 position,
                long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }

    /**
     * nextDamageTick is a one-element-style array so the next damage tick can be advanced even
     * though the record itself is immutable.
     */
    private record FirePoolState(UUID ownerId, ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 center,
            long expiresAtTick, long[] nextDamageTick) {
    }

    /**
     * Fields are non-final so an existing entry can be updated in place when an entity is affected
     * again.
     */
    private static final class CryoAffectedState {
        private UUID ownerId;
        private ResourceKey<Level> dimension;
        private long freezeEndsAtTick;
        private long lingeringEndsAtTick;
        private boolean thawApplied;

        private CryoAffectedState(UUID ownerId, ResourceKey<Level> dimension, long freezeEndsAtTick,
                long lingeringEndsAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.freezeEndsAtTick = freezeEndsAtTick;
            this.lingeringEndsAtTick = lingeringEndsAtTick;
        }
    }
}
