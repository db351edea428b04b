package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private static Method setDummyAmmoAmountMethod;
    private static Method setMaxDummyAmmoAmountMethod;
    private static boolean registered;

    private static boolean gunsUpFailureLogged;
    private static boolean gunsUpSyncedLookupAttempted;
    private static Object gunsUpSprintTimeKey;
    private static Method gunsUpSprintTimeKeySetValueMethod;
    private static boolean gunsUpClientLookupAttempted;
    private static Field gunsUpStopSprintField;

    /**
     * This caches field lookups per class. Misses are stored as empty Optionals because
     * ConcurrentHashMap cannot hold null, so a missing name is looked up only once per class.
     */
    private static final ClassValue<ConcurrentMap<String, Optional<Field>>> GUNS_UP_FIELD_CACHE =
        new ClassValue<>() {
            @Override
            protected ConcurrentMap<String, Optional<Field>> computeValue(Class<?> type) {
                return new ConcurrentHashMap<>();
            }
        };

    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    private static final Map<AlternateAmmoCooldownKey, Long> ALTERNATE_AMMO_COOLDOWNS = new HashMap<>();
    /**
     * This is a nesting depth rather than a flag, so nested applications of alternate-ammo damage
     * keep it above zero until the outermost one finishes.
     */
    private static int ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    /**
     * Parent-to-children and child-to-parent links for enemies turned by spreading. An enemy with
     * no entry in TURNED_PARENT_BY_CHILD was turned directly.
     */
    private static final Map<UUID, Set<UUID>> TURNED_CHILDREN_BY_PARENT = new HashMap<>();
    private static final Map<UUID, UUID> TURNED_PARENT_BY_CHILD = new HashMap<>();

    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon, long firedAtTick) {}
    private record AlternateAmmoCooldownKey(UUID playerId, UUID weaponId) {}

    private static Field gunsUpResolveSprintTimeField(Class<?> holderClass) {
        String[] preferredNames = {"sprintTimeS", "sprintTime", "sprint_time", "sprintingTime"};
        for (String preferredName : preferredNames) {
            Field field = gunsUpFindField(holderClass, preferredName);
            if (gunsUpIsNumericField(field)) {
                gunsUpMakeAccessible(field);
                return field;
            }
        }

        // This fallback runs only if no preferred name matched. It returns the first numeric field
        // whose name contains "sprint", searching the class before its superclasses.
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

    private static Field gunsUpFindField(Class<?> type, String name) {
        if (type == null || name == null) {
            return null;
        }
        return GUNS_UP_FIELD_CACHE.get(type)
            .computeIfAbsent(name, key -> Optional.ofNullable(gunsUpResolveField(type, key)))
            .orElse(null);
    }

    private static Field gunsUpResolveField(Class<?> type, String name) {
        // The walk goes from subclass up, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static boolean gunsUpIsNumericField(Field field) {
        if (field == null) {
            return false;
        }
        Class<?> type = field.getType();
        // Boxed and other Number types pass through isAssignableFrom. Primitive short, byte and
        // char fields are not accepted.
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

    private static void gunsUpClearSyncedSprintTime(LivingEntity player) {
        if (!gunsUpResolveSyncedSprintApi()) {
            return;
        }
        try {
            gunsUpSprintTimeKeySetValueMethod.invoke(gunsUpSprintTimeKey, player, 0.0f);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Any failure when invoking clears the cached key and setter. The attempted flag stays
            // set, so the synced sprint hook stays off from then on.
            gunsUpSprintTimeKey = null;
            gunsUpSprintTimeKeySetValueMethod = null;
        }
    }

    private static synchronized boolean gunsUpResolveSyncedSprintApi() {
        if (gunsUpSyncedLookupAttempted) {
            return gunsUpSprintTimeKey != null && gunsUpSprintTimeKeySetValueMethod != null;
        }
        // The flag is set before the lookup, so a lookup that fails part way is never retried.
        // Later calls only report whether both cached pieces are present.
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
                // This fallback takes the first static field whose name contains "sprint", in
                // declaration order. Its type is not checked here.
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
            // This takes the first two-argument setValue from the public methods, inherited ones
            // included. Parameter types are not checked, so a wrong match throws on invoke and
            // disables the hook.
            for (Method method : key.getClass().getMethods()) {
                if (method.getName().equals("setValue") && method.getParameterCount() == 2) {
                    setter = method;
                    break;
                }
            }
            if (setter == null) {
                // If there is no public match, non-public methods declared on the key's own class
                // are tried.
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

    private static void gunsUpClearClientStopSprint() {
        if (!gunsUpResolveClientSprintApi()) {
            return;
        }
        try {
            // The field is static, so it is written with a null receiver.
            gunsUpStopSprintField.setBoolean(null, false);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            gunsUpStopSprintField = null;
        }
    }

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

            // Only the fallback required a boolean, so the type of a field found directly by name
            // is checked here.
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
     * setAccessible may throw at runtime. The error is swallowed, and a later get or invoke then
     * throws inside the caller's own catch.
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

    private static void gunsUpLogFailure(Exception exception) {
        // Only the first failure is logged, for the whole run.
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
     * Other handlers can use this to tell damage dealt by the alternate-ammo code apart from an
     * ordinary hit.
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
        // Outside a running game, the alternate-ammo runtime state is cleared on every tick and no
        // effects tick.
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
        // Entries older than 40 ticks are dropped, measured on overworld game time for every
        // dimension. A shot at tick 1000 is removed from tick 1041 on.
        LAST_FIRED_GUNS.entrySet().removeIf(entry -> gameTime - entry.getValue().firedAtTick() > 40L);
    }

    @SubscribeEvent
    public static void onTurnedFriendlyFire(LivingIncomingDamageEvent event) {
        // Damage to a turned enemy is cancelled only when it comes from a player who is in the
        // current game. Other sources still hurt it.
        if (!isAlternateAmmoTurned(event.getEntity())) {
            return;
        }
        ServerPlayer attacker = resolvePlayer(event.getSource());
        if (attacker != null && ZombieLobbyManager.isPlayerInGame(attacker.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * This runs at LOWEST priority, after the other damage listeners, so the amount checked is the
     * one about to apply.
     */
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
        // A state recorded in another dimension than the mob's current one is ignored.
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
        // Spread only starts from a base turned enemy and only targets a Mob. It also needs a hit
        // that leaves the victim alive. Health 10 taking 10 damage does not spread.
        if (!baseTurned
            || !ZombieAugmentManager.hasActiveAatAugment(owner,
                TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                ZombieAugmentManager.AugmentId.TURNED_MAJOR_SPREAD)
            || !(victim instanceof Mob)
            || victim.getHealth() <= event.getAmount()) {
            return;
        }
        // The set is created even when a later check returns early, so a parent's entry exists
        // after its first qualifying hit.
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.computeIfAbsent(turned.getUUID(), id -> new HashSet<>());
        // A negative setting is treated as 0, which blocks all conversions.
        int maxChildren = Math.max(0, ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadMaxConversions.get());
        if (children.size() >= maxChildren) {
            return;
        }
        // The owner's count always includes the turned parent itself, since its state was found
        // above. So with a limit of 1 a spread never happens, and a limit of 3 allows two more.
        int maxActive = Math.max(1, ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadMaxActiveTurned.get());
        long ownerActiveTurned = TURNED_ENEMIES.values().stream()
            .filter(active -> active.ownerId().equals(owner.getUUID()))
            .count();
        if (ownerActiveTurned >= maxActive) {
            return;
        }
        double chance = ZombiesConfig.INSTANCE.augmentTurnedMajorSpreadChancePercent.get();
        // The roll is in [0, 100). A chance of 25 passes on rolls below 25, 100 or more always
        // passes, and 0 or less never does.
        if (owner.getRandom().nextDouble() * 100.0 >= chance) {
            return;
        }
        // Children are linked in both maps only when the conversion succeeds.
        if (triggerTurned(owner, victim)) {
            children.add(victim.getUUID());
            TURNED_PARENT_BY_CHILD.put(victim.getUUID(), turned.getUUID());
        }
    }

    public static void ensureListenersRegistered() {
        registerListeners();
    }

    /**
     * This registers only once, whether triggered by server start or ensureListenersRegistered.
     * The flag is set first, so events that failed to register are not retried.
     */
    private static synchronized void registerListeners() {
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
        // This runs at LOWEST so it sees the hit after the NORMAL damage handler above has changed
        // it.
        registerSpecialListener("com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre",
            TaczCompatibility::rememberTestDummyGunAttacker, EventPriority.LOWEST);
        // This runs at HIGHEST so glass protection is decided before other listeners handle the
        // hit.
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
            // Listeners run at HIGHEST priority and also receive already-cancelled events, so
            // blocking applies before other handlers act.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, eventClass, listener);
            PelvaRix.LOGGER.info("Enabled downed/revive restriction for {}", eventClassName);
        } catch (ClassNotFoundException ignored) {
            // TaCZ is not installed or does not provide this event.
        } catch (Throwable error) {
            // Failures other than a missing class are logged, and the remaining registrations
            // still go ahead.
            PelvaRix.LOGGER.warn("Could not register TaCZ compatibility for {}", eventClassName, error);
        }
    }

    private static void registerSpecialListener(String eventClassName, Consumer<Object> handler) {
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
        try {
            Method accessor = event.getClass().getMethod(playerAccessor);
            Object entity = accessor.invoke(event);
            if (!(entity instanceof Player player)) {
                return;
            }
            boolean blocked;
            // These events can fire on either side. Server players are checked against server
            // state and others against client state.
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
            // Besides cancelling, the player's item use is stopped.
            player.stopUsingItem();
        } catch (ReflectiveOperationException error) {
            PelvaRix.LOGGER.debug("Unable to cancel TaCZ action event {}", event.getClass().getName(), error);
        }
    }

    public static boolean isTaczGun(ItemStack stack) {
        return getIGun(stack) != null;
    }

    public static boolean isAlternateAmmoTurned(Entity entity) {
        return entity != null && entity.getTags().contains("pelvarix_aat_turned");
    }

    public static void resetAlternateAmmoCooldown(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty()) {
            return;
        }
        // The cooldown is removed only when the weapon carries an alternate-ammo id.
        TwoByTwoModelBlock.getAlternateAmmoWeaponId(weapon)
            .ifPresent(weaponId -> ALTERNATE_AMMO_COOLDOWNS.remove(
                new AlternateAmmoCooldownKey(player.getUUID(), weaponId)));
    }

    public static int refillMaxAmmoReserves(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        int refilledWeapons = 0;
        // The count is of stacks actually refilled, scanning every inventory slot.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (refillMaxAmmoReserve(player, stack)) {
                refilledWeapons++;
            }
        }
        return refilledWeapons;
    }

    public static boolean refillMaxAmmoReserve(ServerPlayer player, ItemStack stack) {
        if (player == null) {
            return refillMaxAmmoReserve(stack);
        }
        // Death Machine weapons always take the fixed-amount path, whatever the player's perks.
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

    /**
     * Holds the turned mob's pre-conversion name, attack damage and max health alongside its
     * owner, dimension and expiry tick.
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
}
