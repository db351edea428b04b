/*
 * Clears TaCZ's sprint-time state on a player so a gun can be fired while sprinting, reaching TaCZ
 * only through reflection. The two public bypass methods check isEnabled first. They then zero the
 * sprint counter on the player's data holder and reset the synchronized sprint-time entity-data
 * key, and on the client they also clear a static stop-sprint flag. Each group of reflective
 * handles is resolved lazily, once, by a synchronized resolver whose attempted flag prevents
 * repeated lookups; the synced and client resolvers require the common resolver to succeed first.
 * The read helpers return neutral defaults (zero sprint time, aiming true) whenever a hook cannot
 * be found or invoked.
 */
package com.pelvarix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

/**
 * Optional integration with Guns Up. The reflective calls keep PelvaRix free of a hard
 * compile-time dependency on TaCZ. The player's data holder is looked up through TaCZ's operator
 * API first, then through a TaCZ holder field embedded in the entity.
 */
public final class TaczGunsUpCompat {
    private static final String TACZ_MOD_ID = "tacz";

    /**
     * Set on the first resolveCommonApi call so the lookup runs only once; commonAvailable then
     * caches its outcome for every later call.
     */
    private static boolean commonLookupAttempted;
    private static boolean commonAvailable;
    /**
     * Lets logCommonFailure emit at most one warning for the whole process, however many ticks
     * fail.
     */
    private static boolean commonFailureLogged;
    private static Method fromLivingEntityMethod;
    private static Method getDataHolderMethod;
    /**
     * Cached sprint counter field, seeded by resolveCommonApi; clearSprintTime replaces it
     * whenever its declaring class does not match the holder being cleared.
     */
    private static Field knownSprintTimeField;

    /**
     * Once this is set, resolveSyncedSprintApi reports success only while both the key and its
     * setter are non-null; clearSyncedSprintTime nulls them after a failed invoke, which disables
     * the synced clear without a new lookup.
     */
    private static boolean syncedLookupAttempted;
    private static Object sprintTimeKey;
    private static Method sprintTimeKeySetValueMethod;

    private static boolean clientLookupAttempted;
    /**
     * Static boolean in TaCZ's local sprint class; clearClientStopSprint nulls it after a failed
     * write, and resolveClientSprintApi then keeps returning false.
     */
    private static Field stopSprintField;

    private TaczGunsUpCompat() {}

    /**
     * Returns true when the side-specific sprint-shooting check allows this player to fire while
     * sprinting. Callers use this as the shared gate for both server and client bypass writes.
     */
    public static boolean isEnabled(LivingEntity player) {
        // Null players are rejected here, so neither bypass method passes null into the reflective
        // calls.
        return player != null && ZombieAugmentManager.canFireWhileSprintingForCurrentSide(player);
    }

    /**
     * Reads the synchronized sprint time from a TaCZ operator via getSynSprintTime().
     * Returns 0 when the method is missing or fails.
     */
    public static float readSyncedSprintTime(Object operator) {
        if (operator == null) {
            return 0.0F;
        }

        try {
            // findNoArgMethod searches declared methods up the class chain before public ones, so
            // a non-public implementation on the runtime class is still reached.
            Method getSyncedSprintTime = findNoArgMethod(operator.getClass(), "getSynSprintTime");
            if (getSyncedSprintTime == null) {
                return 0.0F;
            }
            Object synced = getSyncedSprintTime.invoke(operator);
            // A null or non-numeric result counts as zero sprint time, the same as a missing
            // method.
            return synced instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    /**
     * Reads TaCZ's synchronized aiming flag. Missing hooks report aiming.
     */
    public static boolean readSyncedAiming(Object operator) {
        if (operator == null) {
            return true;
        }

        try {
            Method getSyncedIsAiming = findNoArgMethod(operator.getClass(), "getSynIsAiming");
            if (getSyncedIsAiming == null) {
                return true;
            }
            Object isAiming = getSyncedIsAiming.invoke(operator);
            // Only an actual Boolean false reports not aiming; null or a value of any other type
            // is treated as aiming.
            return !(isAiming instanceof Boolean flag) || flag;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Reads the sprint-duration counter field from a TaCZ data holder. Returns 0 when no numeric
     * sprint field is found or reflection fails.
     */
    public static float readSprintTime(Object holder) {
        if (holder == null) {
            return 0.0F;
        }
        try {
            // The name-based lookup runs on every call here; the cached knownSprintTimeField is
            // not consulted.
            Field field = findSprintTimeField(holder.getClass());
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
     * Reads the isAiming field of a TaCZ data holder. Missing fields or failed reflection
     * report aiming.
     */
    public static boolean readAimingFlag(Object holder) {
        if (holder == null) {
            return true;
        }
        try {
            Field field = findField(holder.getClass(), "isAiming");
            // A field of any non-boolean type is ignored, so the default of aiming applies.
            if (field == null || (field.getType() != boolean.class && field.getType() != Boolean.class)) {
                return true;
            }
            makeAccessible(field);
            Object value = field.get(holder);
            return !(value instanceof Boolean flag) || flag;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }

    /**
     * Clears the sprint counter of the data holder stored in an aim controller's "data" field,
     * so the gun stays raised.
     */
    public static void keepGunRaised(Object livingEntityAimController) {
        if (livingEntityAimController == null) {
            return;
        }

        try {
            // findField walks superclasses, so a data field declared on a parent controller class
            // is found as well.
            Field dataField = findField(livingEntityAimController.getClass(), "data");
            if (dataField == null) {
                return;
            }
            makeAccessible(dataField);
            Object holder = dataField.get(livingEntityAimController);
            if (holder != null) {
                // The zero is written through setSprintTimeZero, which has explicit branches for
                // int and long in addition to float and double.
                setSprintTimeZero(holder);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * Server-side path: zeroes both the holder's counter and the synced entity-data value, with no
     * client flag involved.
     */
    public static void applyServerBypass(LivingEntity player) {
        if (!isEnabled(player)) {
            return;
        }

        clearSprintTime(player);
        clearSyncedSprintTime(player);
    }

    public static void applyClientBypass(LivingEntity player) {
        if (!isEnabled(player)) {
            return;
        }

        // The client-only stop-sprint flag is cleared first, then the same two writes as the
        // server bypass follow.
        clearClientStopSprint();
        clearSprintTime(player);
        clearSyncedSprintTime(player);
    }

    private static void clearSprintTime(LivingEntity player) {
        if (!resolveCommonApi()) {
            return;
        }

        try {
            // fromLivingEntity is a static interface method, so the receiver passed to invoke is
            // null.
            Object operator = fromLivingEntityMethod.invoke(null, player);
            if (operator == null) {
                return;
            }

            Object holder = null;
            // getDataHolder is optional and stays null when resolveCommonApi could not find it, in
            // which case only the embedded-field search is used.
            if (getDataHolderMethod != null) {
                holder = getDataHolderMethod.invoke(operator);
            }
            if (holder == null) {
                // Fall back to a TaCZ data holder field embedded in the entity.
                holder = findEmbeddedDataHolder(player);
            }
            if (holder == null) {
                return;
            }

            Field sprintTimeField = knownSprintTimeField;
            // The cached field is reused only if the holder is an instance of its declaring class;
            // otherwise the lookup is redone for this holder's class and stored as the new cache.
            if (sprintTimeField == null || !sprintTimeField.getDeclaringClass().isInstance(holder)) {
                sprintTimeField = findSprintTimeField(holder.getClass());
                knownSprintTimeField = sprintTimeField;
            }
            if (sprintTimeField == null) {
                return;
            }
            Class<?> type = sprintTimeField.getType();

            // Each branch boxes a zero whose type matches the field, so that Field.set accepts it
            // for both primitive and boxed float or double fields.
            if (type == float.class || type == Float.class) {
                sprintTimeField.set(holder, 0.0F);
            } else if (type == double.class || type == Double.class) {
                sprintTimeField.set(holder, 0.0D);
            } else if (Number.class.isAssignableFrom(type)) {
                // Other numeric fields receive an Integer zero, which Field.set accepts for
                // primitive fields that int widens to, such as long.
                sprintTimeField.set(holder, 0);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Failures are logged once through logCommonFailure and otherwise swallowed, so the
            // calling tick carries on.
            logCommonFailure(error);
        }
    }

    /**
     * Synchronized so that client and server threads calling at the same time share one lookup;
     * the attempted flag is set before the lookup starts, so a failed lookup is never retried.
     */
    private static synchronized boolean resolveCommonApi() {
        if (commonLookupAttempted) {
            return commonAvailable;
        }
        commonLookupAttempted = true;

        // When the TaCZ mod is not loaded, no Class.forName call is made at all.
        if (!ModList.get().isLoaded(TACZ_MOD_ID)) {
            commonAvailable = false;
            return false;
        }

        try {
            Class<?> gunOperator = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            // This is the only required hook; if it is missing, the whole common API is marked
            // unavailable.
            fromLivingEntityMethod = gunOperator.getMethod("fromLivingEntity", LivingEntity.class);
            try {
                getDataHolderMethod = gunOperator.getMethod("getDataHolder");
            } catch (NoSuchMethodException ignored) {
                getDataHolderMethod = null;
            }
            try {
                Class<?> shooterDataHolder = Class.forName("com.tacz.guns.entity.shooter.ShooterDataHolder");
                // Seeds the sprint-field cache from TaCZ's holder class; clearSprintTime still
                // checks it against the actual holder before writing.
                knownSprintTimeField = findSprintTimeField(shooterDataHolder);
            } catch (ClassNotFoundException ignored) {
                knownSprintTimeField = null;
            }
            commonAvailable = true;
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            commonAvailable = false;
            logCommonFailure(error);
            return false;
        }
    }

    /**
     * Walks the entity's class and its superclasses for a field whose lowercased type name
     * contains tacz and whose type or field name also matches a shooter-data pattern; the first
     * non-null value found is returned. For example, a field named tacz$data whose type lies under
     * com.tacz passes both tests.
     */
    private static Object findEmbeddedDataHolder(LivingEntity player) throws IllegalAccessException {
        Class<?> current = player.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                String name = field.getName().toLowerCase();
                String typeName = field.getType().getName().toLowerCase();
                boolean tacz = typeName.contains("tacz");
                boolean holder = typeName.contains("shooterdataholder")
                        || name.contains("tacz$data")
                        || name.contains("shooterdata");
                if (!tacz || !holder) {
                    continue;
                }
                makeAccessible(field);
                Object value = field.get(player);
                if (value != null) {
                    return value;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Declared methods are searched from type up through its superclasses, which reaches private
     * and protected ones; getMethod afterwards also covers public methods that come only from
     * interfaces. Returns null when neither search finds the method.
     */
    private static Method findNoArgMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                makeAccessible(method);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        try {
            Method method = type.getMethod(name);
            makeAccessible(method);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static void setSprintTimeZero(Object holder) throws IllegalAccessException {
        Field sprintTimeField = findSprintTimeField(holder.getClass());
        if (sprintTimeField == null) {
            return;
        }
        Class<?> type = sprintTimeField.getType();

        if (type == float.class || type == Float.class) {
            sprintTimeField.set(holder, 0.0F);
        } else if (type == double.class || type == Double.class) {
            sprintTimeField.set(holder, 0.0D);
        } else if (type == int.class || type == Integer.class) {
            sprintTimeField.set(holder, 0);
        } else if (type == long.class || type == Long.class) {
            sprintTimeField.set(holder, 0L);
        } else if (Number.class.isAssignableFrom(type)) {
            sprintTimeField.set(holder, 0);
        }
    }

    /**
     * Tries four exact names first, each up the class chain, and takes the first one that is
     * numeric. Failing that, it takes the first numeric declared field whose name contains sprint,
     * scanning the holder's own class before its superclasses. Within one class, the order follows
     * getDeclaredFields, which guarantees no order.
     */
    private static Field findSprintTimeField(Class<?> holderClass) {
        if (holderClass == null) {
            return null;
        }
        String[] commonNames = new String[] {"sprintTimeS", "sprintTime", "sprint_time", "sprintingTime"};
        for (String name : commonNames) {
            Field field = findField(holderClass, name);
            if (isNumericField(field)) {
                makeAccessible(field);
                return field;
            }
        }

        Class<?> current = holderClass;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                String lowercaseName = field.getName().toLowerCase();
                if (lowercaseName.contains("sprint") && isNumericField(field)) {
                    makeAccessible(field);
                    return field;
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Accepts primitive float and double, plus any field whose type is Number or a subclass of it.
     */
    private static boolean isNumericField(Field field) {
        if (field == null) {
            return false;
        }
        Class<?> type = field.getType();
        return type == float.class
                || type == Float.class
                || type == double.class
                || type == Double.class
                || Number.class.isAssignableFrom(type);
    }

    private static void clearSyncedSprintTime(LivingEntity player) {
        if (!resolveSyncedSprintApi()) {
            return;
        }

        try {
            // Passes the entity and a boxed float zero to the key's two-argument setValue; the
            // setter was chosen by name and parameter count only.
            sprintTimeKeySetValueMethod.invoke(sprintTimeKey, player, 0.0F);
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Clearing both handles makes resolveSyncedSprintApi report false from then on,
            // because its attempted flag stays set.
            sprintTimeKey = null;
            sprintTimeKeySetValueMethod = null;
        }
    }

    private static synchronized boolean resolveSyncedSprintApi() {
        if (syncedLookupAttempted) {
            return sprintTimeKey != null && sprintTimeKeySetValueMethod != null;
        }
        syncedLookupAttempted = true;

        // Depends on the common lookup, so a missing TaCZ mod also fails this lookup.
        if (!resolveCommonApi()) {
            return false;
        }

        try {
            Class<?> modSyncedEntityData = Class.forName("com.tacz.guns.entity.sync.ModSyncedEntityData");
            Field keyField;
            try {
                // getField finds only public fields; the fallback scans declared static fields of
                // any visibility and takes the first one whose name contains sprint.
                keyField = modSyncedEntityData.getField("SPRINT_TIME_KEY");
            } catch (NoSuchFieldException ignored) {
                // Fall back to the first static field whose name contains "sprint".
                Field discovered = null;
                for (Field field : modSyncedEntityData.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && field.getName().toLowerCase().contains("sprint")) {
                        discovered = field;
                        break;
                    }
                }
                keyField = discovered;
            }
            if (keyField == null) {
                return false;
            }

            makeAccessible(keyField);
            Object key = keyField.get(null);
            if (key == null) {
                return false;
            }

            Method setter = null;
            // Public methods, including inherited ones, are searched before declared ones, and the
            // first setValue with two parameters is taken whatever its parameter types.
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
            makeAccessible(setter);
            sprintTimeKey = key;
            sprintTimeKeySetValueMethod = setter;
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    private static void clearClientStopSprint() {
        if (!resolveClientSprintApi()) {
            return;
        }

        try {
            // The field is static, so the receiver is null; each client bypass call resets the
            // flag to false.
            stopSprintField.setBoolean(null, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            stopSprintField = null;
        }
    }

    private static synchronized boolean resolveClientSprintApi() {
        if (clientLookupAttempted) {
            return stopSprintField != null;
        }
        clientLookupAttempted = true;

        if (!resolveCommonApi()) {
            return false;
        }

        try {
            Class<?> localPlayerSprint = Class.forName("com.tacz.guns.client.gameplay.LocalPlayerSprint");
            Field field;
            try {
                field = localPlayerSprint.getDeclaredField("stopSprint");
            } catch (NoSuchFieldException ignored) {
                // Fall back to the first static boolean field whose name contains "sprint".
                Field discovered = null;
                for (Field candidate : localPlayerSprint.getDeclaredFields()) {
                    if (Modifier.isStatic(candidate.getModifiers())
                            && candidate.getType() == boolean.class
                            && candidate.getName().toLowerCase().contains("sprint")) {
                        discovered = candidate;
                        break;
                    }
                }
                field = discovered;
            }
            // Also rejects a found field that is not a primitive boolean, since setBoolean is used
            // to write it.
            if (field == null || field.getType() != boolean.class) {
                return false;
            }
            makeAccessible(field);
            stopSprintField = field;
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    /**
     * setAccessible failures are swallowed; a later get or set on a member that is still
     * inaccessible then throws into the caller's catch block.
     */
    private static void makeAccessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
    }

    private static void makeAccessible(Method method) {
        try {
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Called both from resolveCommonApi and on every failed clearSprintTime, but the flag limits
     * output to the first error.
     */
    private static void logCommonFailure(Exception error) {
        if (!commonFailureLogged) {
            commonFailureLogged = true;
            PelvaRix.LOGGER.warn("Guns Up could not connect to this TaCZ sprint API. TaCZ will remain usable and the compatibility hook will be disabled.", error);
        }
    }
}
