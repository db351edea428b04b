/*
 * Bridges Speed Cola effects into the TACZ gun mod through reflection alone, so nothing here links
 * against TACZ at compile time. accelerateReload is the entry point. It resolves the API on its
 * first call through initialize, speeds up weapon draws, then turns the config and augment
 * multipliers into a bonus for each call. On the server it shifts the shooter data's reload
 * timestamp; on the client it only pushes animation progress forward, through a second set of
 * handles that is initialised separately. The handles and flags are shared static state, and a
 * reflective failure switches the matching path off for the rest of the run, logging one warning.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

final class TaczSpeedColaReflection {
    private static final String TACZ_MOD_ID = "tacz";
    /**
     * Caps the combined reload multiplier; at 4.0 the bonus is round(50 × 3) = 150 ms per call.
     */
    private static final double MAXIMUM_TACZ_RELOAD_MULTIPLIER = 4.0D;

    /**
     * initialised is set before the lookup runs, so a failed lookup is never retried and later
     * calls just return available.
     */
    private static boolean initialised;
    private static boolean available;
    private static boolean failureLogged;

    private static Method fromLivingEntityMethod;
    private static Method getDataHolderMethod;
    private static Method getSynReloadStateMethod;
    private static Method getSynDrawCoolDownMethod;
    private static Method getReloadStateTypeMethod;
    private static Field reloadTimestampField;
    private static Field drawTimestampField;
    private static Field reloadStateTypeField;
    private static Method isReloadingMethod;
    /**
     * These flags are kept apart from available, so an animation failure never turns off the
     * timestamp acceleration.
     */
    private static boolean clientAnimationInitialised;
    private static boolean clientAnimationAvailable;
    private static boolean clientAnimationFailureLogged;
    /**
     * Track indices 0 to 127 are probed on each animation call; higher indices are never adjusted.
     */
    private static final int MAXIMUM_ANIMATION_TRACKS = 128;
    /**
     * Only getGunDisplayMethod is resolved up front; the other animation handles are looked up
     * from the runtime class of the first object seen and then reused.
     */
    private static Method getGunDisplayMethod;
    private static Method getAnimationStateMachineMethod;
    private static Method getAnimationContextMethod;
    private static Method getAnimationControllerMethod;
    private static Method getAnimationMethod;
    private static Method contextAdjustAnimationProgressMethod;

    private TaczSpeedColaReflection() {
    }

    /**
     * Progresses the same timestamp TACZ itself uses to decide when reloading is complete.
     * On the client only the reload animation is advanced.
     */
    static void accelerateReload(LivingEntity player) {
        if (player == null || !initialize()) {
            return;
        }

        try {
            // fromLivingEntity is static, hence the null receiver; a null operator leaves
            // everything unchanged.
            Object operator = fromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return;
            }

            // Draw acceleration runs before the reload multiplier check, so it still applies when
            // that multiplier works out to 1.
            accelerateWeaponSwap(player, operator);

            // The config value is floored at 1 before the augment factor applies, then the product
            // is capped: config 1.5 × augment 2.0 gives 3.0, while 2.5 × 2.0 gives 5.0, capped to
            // 4.0.
            double multiplier = Math.max(1.0D, ZombiesConfig.INSTANCE.speedColaTaczReloadMultiplier.get());
            multiplier *= ZombieAugmentManager.getSpeedColaReloadSpeedMultiplierForCurrentSide(player);
            multiplier = Math.min(MAXIMUM_TACZ_RELOAD_MULTIPLIER, multiplier);
            if (multiplier <= 1.0D) {
                return;
            }

            // 50 ms is one tick at 20 ticks per second, so 2.0 gives 50 ms and 1.5 gives 25 ms; a
            // tiny multiplier such as 1.004 rounds to 0 and is raised to 1 ms.
            long bonusMilliseconds = Math.max(1L, Math.round(50.0D * (multiplier - 1.0D)));
            // The client reads the synchronised reload state instead of the data holder and
            // returns without writing the reload timestamp.
            if (player.level().isClientSide()) {
                Object synchronizedReloadState = getSynReloadStateMethod.invoke(operator);
                if (synchronizedReloadState == null) {
                    return;
                }
                Object synchronizedStateType = getReloadStateTypeMethod.invoke(synchronizedReloadState);
                if (synchronizedStateType != null && Boolean.TRUE.equals(isReloadingMethod.invoke(synchronizedStateType))) {
                    // Milliseconds become nanoseconds here: 50 ms is passed as 50,000,000 ns.
                    accelerateClientReloadAnimation(player.getMainHandItem(), bonusMilliseconds * 1_000_000L);
                }
                return;
            }

            Object dataHolder = getDataHolderMethod.invoke(operator);
            if (dataHolder == null) {
                return;
            }

            Object reloadStateType = reloadStateTypeField.get(dataHolder);
            if (reloadStateType == null || !Boolean.TRUE.equals(isReloadingMethod.invoke(reloadStateType))) {
                return;
            }

            long reloadTimestamp = reloadTimestampField.getLong(dataHolder);
            // Negative timestamps are left untouched, so the shift only ever applies to a
            // non-negative origin.
            if (reloadTimestamp < 0L) {
                return;
            }

            // The timestamp is an elapsed-time origin. Moving it into the past makes TACZ observe
            // that more reload time has already passed, exactly as if ordinary elapsed time advanced.
            reloadTimestampField.setLong(dataHolder, reloadTimestamp - bonusMilliseconds);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Sets available to false, so every later call stops at initialize without retrying.
            disableAfterFailure(exception);
        }
    }

    /**
     * Shifts the draw timestamp back by the same per-tick formula as reloads. On the client it
     * also advances the held gun's animation while a draw is still in progress.
     */
    private static void accelerateWeaponSwap(LivingEntity player, Object operator) throws ReflectiveOperationException {
        // Unlike reloads, this multiplier comes only from the augment manager, with no config
        // factor and no 4.0 cap.
        double multiplier = ZombieAugmentManager.getSpeedColaWeaponSwapMultiplierForCurrentSide(player);
        if (multiplier <= 1.0D) {
            return;
        }

        Object dataHolder = getDataHolderMethod.invoke(operator);
        if (dataHolder == null) {
            return;
        }
        long drawTimestamp = drawTimestampField.getLong(dataHolder);
        if (drawTimestamp < 0L) {
            return;
        }

        // Same formula as reloads: 3.0 gives round(50 × 2) = 100 ms. No side check comes before
        // this write, so the draw timestamp shifts on client and server alike.
        long bonusMilliseconds = Math.max(1L, Math.round(50.0D * (multiplier - 1.0D)));
        drawTimestampField.setLong(dataHolder, drawTimestamp - bonusMilliseconds);
        if (player.level().isClientSide()
                && getSynDrawCoolDownMethod.invoke(operator) instanceof Long drawCoolDown && drawCoolDown > 0L) {
            accelerateClientReloadAnimation(player.getMainHandItem(), bonusMilliseconds * 1_000_000L);
        }
    }

    /**
     * Advances the progress of every running animation track of the held gun's
     * client-side animation state machine.
     */
    private static void accelerateClientReloadAnimation(ItemStack gunStack, long bonusNanoseconds) {
        if (gunStack == null || gunStack.isEmpty() || bonusNanoseconds <= 0L || !initializeClientAnimation()) {
            return;
        }
        try {
            Object displayResult = getGunDisplayMethod.invoke(null, gunStack);
            if (!(displayResult instanceof Optional<?> optional) || optional.isEmpty()) {
                return;
            }
            Object display = optional.get();
            if (getAnimationStateMachineMethod == null) {
                getAnimationStateMachineMethod = display.getClass().getMethod("getAnimationStateMachine");
            }
            Object stateMachine = getAnimationStateMachineMethod.invoke(display);
            if (stateMachine == null) {
                return;
            }
            if (getAnimationContextMethod == null) {
                getAnimationContextMethod = stateMachine.getClass().getMethod("getContext");
            }
            Object context = getAnimationContextMethod.invoke(stateMachine);
            if (context == null) {
                return;
            }
            if (contextAdjustAnimationProgressMethod == null) {
                contextAdjustAnimationProgressMethod = context.getClass().getMethod(
                    "adjustAnimationProgress", int.class, float.class, boolean.class);
            }
            if (getAnimationControllerMethod == null) {
                getAnimationControllerMethod = stateMachine.getClass().getMethod("getAnimationController");
            }
            Object controller = getAnimationControllerMethod.invoke(stateMachine);
            if (controller == null) {
                return;
            }
            if (getAnimationMethod == null) {
                getAnimationMethod = controller.getClass().getMethod("getAnimation", int.class);
            }
            // 50,000,000 ns becomes 0.05 s for the animation API.
            float bonusSeconds = bonusNanoseconds / 1_000_000_000.0F;
            for (int track = 0; track < MAXIMUM_ANIMATION_TRACKS; track++) {
                // A non-null runner marks an occupied track, and only those tracks have their
                // progress shifted.
                Object runner = getAnimationMethod.invoke(controller, track);
                if (runner != null) {
                    contextAdjustAnimationProgressMethod.invoke(context, track, bonusSeconds, false);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableClientAnimationAfterFailure(exception);
        }
    }

    /**
     * Reached only after initialize has succeeded, so TACZ is already known to be loaded here.
     */
    private static boolean initializeClientAnimation() {
        if (clientAnimationInitialised) {
            return clientAnimationAvailable;
        }
        clientAnimationInitialised = true;
        try {
            Class<?> timelessApiClass = Class.forName("com.tacz.guns.api.TimelessAPI");
            getGunDisplayMethod = timelessApiClass.getMethod("getGunDisplay", ItemStack.class);
            clientAnimationAvailable = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableClientAnimationAfterFailure(exception);
            return false;
        }
    }

    private static void disableClientAnimationAfterFailure(Exception exception) {
        clientAnimationAvailable = false;
        if (!clientAnimationFailureLogged) {
            clientAnimationFailureLogged = true;
            PelvaRix.LOGGER.warn(
                "Speed Cola could not accelerate the installed TaCZ reload animation. "
                    + "Gameplay reload acceleration remains active.", exception);
        }
    }

    private static boolean initialize() {
        if (initialised) {
            return available;
        }
        initialised = true;

        // The mod list is checked before any Class.forName call, so an absent TACZ returns false
        // without a warning.
        if (!ModList.get().isLoaded(TACZ_MOD_ID)) {
            available = false;
            return false;
        }

        try {
            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            fromLivingEntityMethod = operatorClass.getMethod("fromLivingEntity", LivingEntity.class);
            getDataHolderMethod = operatorClass.getMethod("getDataHolder");
            getSynReloadStateMethod = operatorClass.getMethod("getSynReloadState");
            getSynDrawCoolDownMethod = operatorClass.getMethod("getSynDrawCoolDown");

            Class<?> reloadStateClass = Class.forName("com.tacz.guns.api.entity.ReloadState");
            getReloadStateTypeMethod = reloadStateClass.getMethod("getStateType");

            Class<?> dataHolderClass = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
            reloadTimestampField = dataHolderClass.getField("reloadTimestamp");
            drawTimestampField = dataHolderClass.getField("drawTimestamp");
            reloadStateTypeField = dataHolderClass.getField("reloadStateType");

            // The state type comes from the field's declared type, so isReloading is found without
            // naming that class.
            Class<?> stateTypeClass = reloadStateTypeField.getType();
            isReloadingMethod = stateTypeClass.getMethod("isReloading");
            available = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            disableAfterFailure(exception);
            return false;
        }
    }

    private static void disableAfterFailure(Exception exception) {
        available = false;
        if (!failureLogged) {
            failureLogged = true;
            PelvaRix.LOGGER.warn(
                    "Speed Cola could not connect to the installed TACZ reload API. "
                            + "Bow acceleration remains active.",
                    exception
            );
        }
    }
}
