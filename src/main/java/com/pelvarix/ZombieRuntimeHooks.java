/*
 * Holds replaceable static callbacks. Other parts of the program register answers to game-state
 * and perk questions here, or register actions, and callers reach them through fixed static
 * methods. Each hook has three parts: a private field with a built-in default, a setter that swaps
 * in a new callback, and a public method that invokes it. Setters turn a null argument back into a
 * default, so no field is ever null and callers never check the hook itself. Most invoking methods
 * reject null players, stacks, levels or ids before delegating, and most numeric getters clamp
 * results below zero up to zero. Registration order is not enforced: a method called before its
 * setter runs gets the default answer.
 */
package com.pelvarix;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Every member is static, so one registration is shared by all code that calls these methods.
 */
public final class ZombieRuntimeHooks {
    /**
     * The default is a no-op, so invalidateSpawnAccessCache does nothing until an invalidator is
     * registered.
     */
    private static Runnable spawnAccessInvalidator = () -> {};
    /**
     * Unlike most predicate hooks here, the default answers true, so before registration every
     * non-null id counts as joined.
     */
    private static Predicate<UUID> joinedPlayerCheck = ignored -> true;
    /**
     * The default reports that no game is running until a check is registered.
     */
    private static BooleanSupplier gameInProgressCheck = () -> false;
    private static Predicate<UUID> playerInGameCheck = ignored -> false;
    /**
     * The default reports zero players, and getJoinedPlayerCount clamps whatever is registered so
     * it never goes below zero.
     */
    private static IntSupplier joinedPlayerCount = () -> 0;
    /**
     * The default round is zero, and getCurrentRound clamps the supplier's value to at least zero.
     */
    private static IntSupplier currentRoundSupplier = () -> 0;
    private static Consumer<ServerLevel> hudSync = ignored -> {};
    private static Consumer<ServerPlayer> gobblegumMachineUse = ignored -> {};
    /**
     * This starts out delegating to the gun check in TaczCompatibility. Passing null to the setter
     * installs a predicate that rejects every stack instead, so the initial behaviour cannot be
     * restored through the setter.
     */
    private static Predicate<ItemStack> weaponReserveSupport = TaczCompatibility::isTaczGun;
    private static Predicate<ItemStack> deathMachineWeaponCheck = ignored -> false;
    /**
     * A flat cost of 500 applies for any player and stack. The setter reinstalls the same constant
     * when given null.
     */
    private static ToIntBiFunction<ServerPlayer, ItemStack> ammoCrateCost = (ignoredPlayer, ignoredStack) -> 500;
    /**
     * The default refills only stacks that pass the gun check. Because && short-circuits, the
     * refill call is never made for other stacks, and the result is true only when the refill call
     * itself returns true.
     */
    private static BiPredicate<ServerPlayer, ItemStack> refillWeaponReserve = (ignoredPlayer, stack) -> TaczCompatibility.isTaczGun(stack)
            && TaczCompatibility.refillMaxAmmoReserve(stack);
    /**
     * The default answers true, so any non-null player counts as eligible for combat until a rule
     * is registered.
     */
    private static Predicate<ServerPlayer> combatEligibility = ignored -> true;
    private static Predicate<LivingEntity> phdSliderActive = ignored -> false;
    /**
     * A multiplier of 1.0 leaves slide speed unchanged. The getter clamps registered values at
     * zero.
     */
    private static ToDoubleFunction<LivingEntity> phdSlideSpeedMultiplier = ignored -> 1.0D;
    private static ToDoubleFunction<LivingEntity> phdSlideDurationMultiplier = ignored -> 1.0D;
    /**
     * With the default, nobody counts as downed. The same holds for the bled-out, disconnected and
     * action-blocked defaults below.
     */
    private static Predicate<UUID> downedCheck = ignored -> false;
    private static BiConsumer<ServerPlayer, ItemStack> compactEquipmentQuickUse = (ignoredPlayer, ignoredStack) -> {};
    private static BiConsumer<ServerPlayer, ItemStack> explosiveEquipmentQuickUse = (ignoredPlayer, ignoredStack) -> {};
    private static ToDoubleFunction<LivingEntity> deadshotRecoilMultiplier = ignored -> 1.0D;
    private static Predicate<ServerPlayer> freeFireActive = ignored -> false;
    private static Predicate<ServerPlayer> stockOptionActive = ignored -> false;
    private static BiPredicate<ServerPlayer, ItemStack> definedWonderWeapon = (ignoredPlayer, ignoredStack) -> false;
    private static Predicate<ServerPlayer> actionBlocked = ignored -> false;
    private static Predicate<ServerPlayer> wonderbarReady = ignored -> false;
    private static Consumer<ServerPlayer> consumeWonderbar = ignored -> {};
    /**
     * The default reports success without inspecting or changing the stack or the magazine flag.
     */
    private static PrepareGrantedWeaponHandler prepareGrantedWeaponWithMaxAmmo = (ignoredPlayer, ignoredStack, ignoredFillMag) -> true;
    /**
     * The default allows one melee weapon per player. The getter also returns 1 for a null player
     * without calling the hook.
     */
    private static ToIntFunction<ServerPlayer> maximumMeleeWeapons = ignored -> 1;
    /**
     * The default grants no extra reserve clips.
     */
    private static ToIntFunction<ServerPlayer> muleKickReserveExtraClips = ignored -> 0;
    private static Predicate<ItemStack> matchEquipmentItem = ignored -> false;
    private static Predicate<UUID> disconnectedParticipant = ignored -> false;
    /**
     * The default supplies an empty immutable set. Used as a Supplier, Set::of binds to its
     * zero-argument overload.
     */
    private static Supplier<Set<UUID>> joinedPlayerIds = Set::of;
    private static Predicate<ServerPlayer> cratePowerReady = ignored -> false;
    private static Consumer<ServerPlayer> consumeCratePower = ignored -> {};
    private static ToDoubleFunction<ServerPlayer> mysteryBoxRollSpeedMultiplier = ignored -> 1.0D;
    private static Predicate<ServerPlayer> wallPowerReady = ignored -> false;
    private static Consumer<ServerPlayer> consumeWallPower = ignored -> {};
    private static Predicate<UUID> bledOutCheck = ignored -> false;
    private static BiConsumer<ServerPlayer, ServerPlayer> fieldUpgradeRevive = (ignoredOwner, ignoredTarget) -> {};
    private static Predicate<ServerPlayer> hasSelectedFieldUpgrade = ignored -> false;
    /**
     * The default returns null, so getSelectedFieldUpgrade can yield null even for a non-null
     * player.
     */
    private static Function<ServerPlayer, FieldUpgradeManager.FieldUpgradeType> selectedFieldUpgrade = ignored -> null;
    /**
     * The default hands out zero charge credit.
     */
    private static ToDoubleFunction<ServerPlayer> consumeFieldUpgradeChargeCredit = ignored -> 0.0D;
    private static ToDoubleFunction<ServerPlayer> fieldUpgradeRechargeMultiplier = ignored -> 1.0D;
    private static ToDoubleFunction<ServerPlayer> gobblegumFieldUpgradeRechargeMultiplier = ignored -> 1.0D;
    private static Predicate<LivingEntity> gunsUpActive = ignored -> false;
    private static Consumer<ServerPlayer> gobblegumUseHeld = ignored -> {};
    private static BiPredicate<ServerLevel, LivingEntity> roundEnemyFrozen = (ignoredLevel, ignoredEnemy) -> false;
    /**
     * The default returns null, meaning no forced target, for every level.
     */
    private static Function<ServerLevel, ServerPlayer> forcedRoundEnemyTarget = ignored -> null;
    /**
     * The default eligibility rule requires a non-null, living player who is not a spectator. The
     * setter reinstalls an identical lambda when given null.
     */
    private static Predicate<ServerPlayer> roundEnemyTargetEligible = player ->
            player != null && !player.isSpectator() && player.isAlive();

    /**
     * The private constructor blocks instantiation, because only the static methods are meant to
     * be used.
     */
    private ZombieRuntimeHooks() {
    }

    /**
     * Each setter in the class follows this shape: the argument replaces the field outright, and
     * null reinstalls a default.
     */
    public static void setSpawnAccessInvalidator(Runnable invalidator) {
        spawnAccessInvalidator = invalidator == null ? () -> {} : invalidator;
    }

    public static void invalidateSpawnAccessCache() {
        // Runs the registered invalidator synchronously on the caller's thread.
        spawnAccessInvalidator.run();
    }

    public static void setJoinedPlayerCheck(Predicate<UUID> check) {
        joinedPlayerCheck = check == null ? ignored -> true : check;
    }

    public static boolean isJoinedPlayer(UUID playerId) {
        // A null id returns false without calling the check, so a registered handler never sees
        // null. Note that the default check itself would accept any id.
        return playerId != null && joinedPlayerCheck.test(playerId);
    }

    public static void setGameInProgressCheck(BooleanSupplier check) {
        gameInProgressCheck = check == null ? () -> false : check;
    }

    public static boolean isGameInProgress() {
        return gameInProgressCheck.getAsBoolean();
    }

    public static void setPlayerInGameCheck(Predicate<UUID> check) {
        playerInGameCheck = check == null ? ignored -> false : check;
    }

    public static boolean isPlayerInGame(UUID playerId) {
        // The same null guard applies here, so a null id is never in a game, whatever the handler
        // says.
        return playerId != null && playerInGameCheck.test(playerId);
    }

    public static void setJoinedPlayerCount(IntSupplier count) {
        joinedPlayerCount = count == null ? () -> 0 : count;
    }

    public static int getJoinedPlayerCount() {
        // A registered supplier returning -2 yields 0, and one returning 7 yields 7.
        return Math.max(0, joinedPlayerCount.getAsInt());
    }

    public static void setCurrentRoundSupplier(IntSupplier supplier) {
        currentRoundSupplier = supplier == null ? () -> 0 : supplier;
    }

    public static int getCurrentRound() {
        // The clamp means a supplier's negative value reads as round 0, the same as the
        // unregistered default.
        return Math.max(0, currentRoundSupplier.getAsInt());
    }

    public static void setHudSync(Consumer<ServerLevel> sync) {
        hudSync = sync == null ? ignored -> {} : sync;
    }

    public static void syncHud(ServerLevel level) {
        // A null level is skipped silently rather than passed to the sync handler.
        if (level != null) {
            hudSync.accept(level);
        }
    }

    public static void setGobblegumMachineUse(Consumer<ServerPlayer> handler) {
        gobblegumMachineUse = handler == null ? ignored -> {} : handler;
    }

    public static void useGobblegumMachine(ServerPlayer player) {
        // A null player is ignored, so a registered handler can assume a non-null player.
        if (player != null) {
            gobblegumMachineUse.accept(player);
        }
    }

    public static void setWeaponReserveSupport(Predicate<ItemStack> handler) {
        // The null fallback here differs from the field's initial value; see the field comment.
        weaponReserveSupport = handler == null ? stack -> false : handler;
    }

    public static boolean supportsWeaponReserve(ItemStack stack) {
        // A null stack returns false before the hook is consulted.
        return stack != null && weaponReserveSupport.test(stack);
    }

    public static void setDeathMachineWeaponCheck(Predicate<ItemStack> handler) {
        deathMachineWeaponCheck = handler == null ? stack -> false : handler;
    }

    public static boolean isDeathMachineWeapon(ItemStack stack) {
        return stack != null && deathMachineWeaponCheck.test(stack);
    }

    public static void setAmmoCrateCost(ToIntBiFunction<ServerPlayer, ItemStack> handler) {
        // Given null, this restores the flat 500 cost.
        ammoCrateCost = handler == null ? (ignoredPlayer, ignoredStack) -> 500 : handler;
    }

    public static int getAmmoCrateCost(ServerPlayer player, ItemStack stack) {
        // Player and stack are passed to the handler unchecked, so a handler may receive nulls. A
        // negative cost such as -100 becomes 0, while 750 stays 750.
        return Math.max(0, ammoCrateCost.applyAsInt(player, stack));
    }

    public static void setRefillWeaponReserve(BiPredicate<ServerPlayer, ItemStack> handler) {
        // A null handler installs one that always returns false, not the initial
        // gun-check-and-refill default.
        refillWeaponReserve = handler == null ? (ignoredPlayer, ignoredStack) -> false : handler;
    }

    public static boolean refillWeaponReserve(ServerPlayer player, ItemStack stack) {
        // There is no null guard here: the handler receives player and stack exactly as given, and
        // its boolean result is returned directly.
        return refillWeaponReserve.test(player, stack);
    }

    public static void setCombatEligibility(Predicate<ServerPlayer> handler) {
        combatEligibility = handler == null ? ignored -> true : handler;
    }

    public static boolean isCombatEligible(ServerPlayer player) {
        // A null player is never eligible. Otherwise the registered rule decides, and the default
        // answers true.
        return player != null && combatEligibility.test(player);
    }

    public static void setPhdSliderActive(Predicate<LivingEntity> handler) {
        phdSliderActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isPhdSliderActive(LivingEntity entity) {
        // A null entity returns false before the hook runs.
        return entity != null && phdSliderActive.test(entity);
    }

    public static void setPhdSlideSpeedMultiplier(ToDoubleFunction<LivingEntity> handler) {
        phdSlideSpeedMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getPhdSlideSpeedMultiplier(LivingEntity entity) {
        // The entity is passed even when null, unlike isPhdSliderActive. The result is clamped, so
        // -0.5 becomes 0.0 and 1.25 stays 1.25. Math.max returns NaN unchanged if the handler
        // yields NaN.
        return Math.max(0.0D, phdSlideSpeedMultiplier.applyAsDouble(entity));
    }

    public static void setPhdSlideDurationMultiplier(ToDoubleFunction<LivingEntity> handler) {
        phdSlideDurationMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getPhdSlideDurationMultiplier(LivingEntity entity) {
        // This follows the same rules as the speed multiplier: no null guard on the entity, and a
        // floor of zero.
        return Math.max(0.0D, phdSlideDurationMultiplier.applyAsDouble(entity));
    }

    public static void setDownedCheck(Predicate<UUID> handler) {
        downedCheck = handler == null ? ignored -> false : handler;
    }

    public static boolean isDowned(UUID playerId) {
        // A null id is reported as not downed without calling the handler.
        return playerId != null && downedCheck.test(playerId);
    }

    public static void setCompactEquipmentQuickUse(BiConsumer<ServerPlayer, ItemStack> handler) {
        compactEquipmentQuickUse = handler == null ? (ignoredPlayer, ignoredStack) -> {} : handler;
    }

    public static void quickUseCompactEquipment(ServerPlayer player, ItemStack stack) {
        // The quick-use handler runs only when both player and stack are non-null.
        if (player != null && stack != null) {
            compactEquipmentQuickUse.accept(player, stack);
        }
    }

    public static void setExplosiveEquipmentQuickUse(BiConsumer<ServerPlayer, ItemStack> handler) {
        explosiveEquipmentQuickUse = handler == null ? (ignoredPlayer, ignoredStack) -> {} : handler;
    }

    public static void quickUseExplosiveEquipment(ServerPlayer player, ItemStack stack) {
        // This uses the same double null guard as compact equipment, but through its own
        // independently registered handler.
        if (player != null && stack != null) {
            explosiveEquipmentQuickUse.accept(player, stack);
        }
    }

    public static void setDeadshotRecoilMultiplier(ToDoubleFunction<LivingEntity> handler) {
        deadshotRecoilMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getDeadshotRecoilMultiplier(LivingEntity entity) {
        // A null entity returns 1.0, the neutral multiplier, without calling the handler.
        // Otherwise negative results are raised to 0.0.
        return entity == null ? 1.0D : Math.max(0.0D, deadshotRecoilMultiplier.applyAsDouble(entity));
    }

    public static void setFreeFireActive(Predicate<ServerPlayer> handler) {
        freeFireActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isFreeFireActive(ServerPlayer player) {
        // A null player returns false. Otherwise the registered predicate decides, and the default
        // answers false.
        return player != null && freeFireActive.test(player);
    }

    public static void setStockOptionActive(Predicate<ServerPlayer> handler) {
        stockOptionActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isStockOptionActive(ServerPlayer player) {
        return player != null && stockOptionActive.test(player);
    }

    public static void setDefinedWonderWeapon(BiPredicate<ServerPlayer, ItemStack> handler) {
        definedWonderWeapon = handler == null ? (ignoredPlayer, ignoredStack) -> false : handler;
    }

    public static boolean isDefinedWonderWeapon(ServerPlayer player, ItemStack stack) {
        // Both player and stack must be non-null before the registered predicate is asked.
        return player != null && stack != null && definedWonderWeapon.test(player, stack);
    }

    public static void setActionBlocked(Predicate<ServerPlayer> handler) {
        actionBlocked = handler == null ? ignored -> false : handler;
    }

    public static boolean isActionBlocked(ServerPlayer player) {
        // With no handler registered, no player is blocked.
        return player != null && actionBlocked.test(player);
    }

    public static void setWonderbarReady(Predicate<ServerPlayer> handler) {
        wonderbarReady = handler == null ? ignored -> false : handler;
    }

    public static boolean isWonderbarReady(ServerPlayer player) {
        // Ready-checks and consumes are separate hooks. Callers are expected to test readiness
        // first and then call consumeWonderbar, and nothing here links the two.
        return player != null && wonderbarReady.test(player);
    }

    public static void setConsumeWonderbar(Consumer<ServerPlayer> handler) {
        consumeWonderbar = handler == null ? ignored -> {} : handler;
    }

    public static void consumeWonderbar(ServerPlayer player) {
        // A null player is skipped, so the consume handler never receives null.
        if (player != null) {
            consumeWonderbar.accept(player);
        }
    }

    public static void setPrepareGrantedWeaponWithMaxAmmo(PrepareGrantedWeaponHandler handler) {
        // A null handler restores the default that reports success without doing anything.
        prepareGrantedWeaponWithMaxAmmo = handler == null
                ? (ignoredPlayer, ignoredStack, ignoredFillMag) -> true : handler;
    }

    public static boolean prepareGrantedWeaponWithMaxAmmo(ServerPlayer player, ItemStack stack, boolean fillLoadedMagazine) {
        // A null player or stack gives false without calling the handler. Otherwise the handler's
        // result is returned, with fillLoadedMagazine passed through as-is.
        return player != null && stack != null
                && prepareGrantedWeaponWithMaxAmmo.test(player, stack, fillLoadedMagazine);
    }

    public static void setMaximumMeleeWeapons(ToIntFunction<ServerPlayer> handler) {
        maximumMeleeWeapons = handler == null ? ignored -> 1 : handler;
    }

    public static int getMaximumMeleeWeapons(ServerPlayer player) {
        // A null player yields 1, which matches the default handler. Otherwise a handler returning
        // -1 gives 0.
        return player == null ? 1 : Math.max(0, maximumMeleeWeapons.applyAsInt(player));
    }

    public static void setMuleKickReserveExtraClips(ToIntFunction<ServerPlayer> handler) {
        muleKickReserveExtraClips = handler == null ? ignored -> 0 : handler;
    }

    public static int getMuleKickReserveExtraClips(ServerPlayer player) {
        // A null player yields 0 extra clips. A negative count from the handler is raised to 0.
        return player == null ? 0 : Math.max(0, muleKickReserveExtraClips.applyAsInt(player));
    }

    public static void setMatchEquipmentItem(Predicate<ItemStack> handler) {
        matchEquipmentItem = handler == null ? ignored -> false : handler;
    }

    public static boolean isMatchEquipmentItem(ItemStack stack) {
        // A null stack is never treated as match equipment.
        return stack != null && matchEquipmentItem.test(stack);
    }

    public static void setDisconnectedParticipant(Predicate<UUID> handler) {
        disconnectedParticipant = handler == null ? ignored -> false : handler;
    }

    public static boolean isDisconnectedParticipant(UUID playerId) {
        // A null id is never reported as a disconnected participant.
        return playerId != null && disconnectedParticipant.test(playerId);
    }

    public static void setJoinedPlayerIds(Supplier<Set<UUID>> supplier) {
        joinedPlayerIds = supplier == null ? Set::of : supplier;
    }

    public static Set<UUID> getJoinedPlayerIds() {
        // The supplier may return null, which is mapped to an empty set below.
        Set<UUID> ids = joinedPlayerIds.get();
        // Set.copyOf returns an unmodifiable snapshot, so callers cannot alter the supplier's set
        // and later changes to it are not seen here. It throws NullPointerException if the
        // supplied set contains a null element.
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    public static void setCratePowerReady(Predicate<ServerPlayer> handler) {
        cratePowerReady = handler == null ? ignored -> false : handler;
    }

    public static boolean hasCratePowerReady(ServerPlayer player) {
        // Readiness and consumption are split into two hooks, the same pairing as the wonderbar
        // hooks.
        return player != null && cratePowerReady.test(player);
    }

    public static void setConsumeCratePower(Consumer<ServerPlayer> handler) {
        consumeCratePower = handler == null ? ignored -> {} : handler;
    }

    public static void consumeCratePower(ServerPlayer player) {
        if (player != null) {
            consumeCratePower.accept(player);
        }
    }

    public static void setMysteryBoxRollSpeedMultiplier(ToDoubleFunction<ServerPlayer> handler) {
        mysteryBoxRollSpeedMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getMysteryBoxRollSpeedMultiplier(ServerPlayer player) {
        // A null player yields 1.0, leaving roll speed unchanged. Otherwise the result is clamped,
        // so -2.0 becomes 0.0.
        return player == null ? 1.0D : Math.max(0.0D, mysteryBoxRollSpeedMultiplier.applyAsDouble(player));
    }

    public static void setWallPowerReady(Predicate<ServerPlayer> handler) {
        wallPowerReady = handler == null ? ignored -> false : handler;
    }

    public static boolean hasWallPowerReady(ServerPlayer player) {
        // A null player never has wall power ready.
        return player != null && wallPowerReady.test(player);
    }

    public static void setConsumeWallPower(Consumer<ServerPlayer> handler) {
        consumeWallPower = handler == null ? ignored -> {} : handler;
    }

    public static void consumeWallPower(ServerPlayer player) {
        // A null player is skipped, so the consume handler never receives null.
        if (player != null) {
            consumeWallPower.accept(player);
        }
    }

    public static void setBledOutCheck(Predicate<UUID> handler) {
        bledOutCheck = handler == null ? ignored -> false : handler;
    }

    public static boolean isBledOut(UUID playerId) {
        // A null id is reported as not bled out without calling the handler.
        return playerId != null && bledOutCheck.test(playerId);
    }

    public static void setFieldUpgradeRevive(BiConsumer<ServerPlayer, ServerPlayer> handler) {
        fieldUpgradeRevive = handler == null ? (ignoredOwner, ignoredTarget) -> {} : handler;
    }

    public static void reviveFromFieldUpgrade(ServerPlayer owner, ServerPlayer target) {
        // The revive runs only when both owner and target are non-null.
        if (owner != null && target != null) {
            fieldUpgradeRevive.accept(owner, target);
        }
    }

    public static void setHasSelectedFieldUpgrade(Predicate<ServerPlayer> handler) {
        hasSelectedFieldUpgrade = handler == null ? ignored -> false : handler;
    }

    public static boolean hasSelectedFieldUpgrade(ServerPlayer player) {
        // A null player never has a field upgrade selected.
        return player != null && hasSelectedFieldUpgrade.test(player);
    }

    public static void setSelectedFieldUpgrade(Function<ServerPlayer, FieldUpgradeManager.FieldUpgradeType> handler) {
        selectedFieldUpgrade = handler == null ? ignored -> null : handler;
    }

    public static FieldUpgradeManager.FieldUpgradeType getSelectedFieldUpgrade(ServerPlayer player) {
        // This returns null in two cases: a null player, or a handler that returns null, which is
        // what the default does. Callers must handle null either way.
        return player == null ? null : selectedFieldUpgrade.apply(player);
    }

    public static void setConsumeFieldUpgradeChargeCredit(ToDoubleFunction<ServerPlayer> handler) {
        consumeFieldUpgradeChargeCredit = handler == null ? ignored -> 0.0D : handler;
    }

    public static double consumeFieldUpgradeChargeCredit(ServerPlayer player) {
        // Unlike the multiplier getters, this result is not clamped, so a negative credit from the
        // handler comes through unchanged. A null player yields 0.0.
        return player == null ? 0.0D : consumeFieldUpgradeChargeCredit.applyAsDouble(player);
    }

    public static void setFieldUpgradeRechargeMultiplier(ToDoubleFunction<ServerPlayer> handler) {
        fieldUpgradeRechargeMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getFieldUpgradeRechargeMultiplier(ServerPlayer player) {
        // A null player yields 1.0. A negative multiplier from the handler becomes 0.0, and 1.5
        // stays 1.5.
        return player == null ? 1.0D : Math.max(0.0D, fieldUpgradeRechargeMultiplier.applyAsDouble(player));
    }

    public static void setGobblegumFieldUpgradeRechargeMultiplier(ToDoubleFunction<ServerPlayer> handler) {
        gobblegumFieldUpgradeRechargeMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getGobblegumFieldUpgradeRechargeMultiplier(ServerPlayer player) {
        // This is kept separate from the general recharge multiplier, with its own handler but the
        // same null and clamp rules.
        return player == null ? 1.0D : Math.max(0.0D, gobblegumFieldUpgradeRechargeMultiplier.applyAsDouble(player));
    }

    public static void setGunsUpActive(Predicate<LivingEntity> handler) {
        gunsUpActive = handler == null ? ignored -> false : handler;
    }

    public static boolean canFireWhileSprinting(LivingEntity entity) {
        // The method is named for firing while sprinting, but it reads the gunsUpActive hook. A
        // null entity gives false.
        return entity != null && gunsUpActive.test(entity);
    }

    public static void setGobblegumUseHeld(Consumer<ServerPlayer> handler) {
        gobblegumUseHeld = handler == null ? ignored -> {} : handler;
    }

    public static void useHeldGobblegum(ServerPlayer player) {
        // A null player is skipped, so the handler never receives null.
        if (player != null) {
            gobblegumUseHeld.accept(player);
        }
    }

    public static void setRoundEnemyFrozen(BiPredicate<ServerLevel, LivingEntity> handler) {
        roundEnemyFrozen = handler == null ? (ignoredLevel, ignoredEnemy) -> false : handler;
    }

    public static boolean shouldFreezeRoundEnemy(ServerLevel level, LivingEntity enemy) {
        // Level and enemy must both be non-null before the registered predicate is asked. With the
        // default, nothing is frozen.
        return level != null && enemy != null && roundEnemyFrozen.test(level, enemy);
    }

    public static void setForcedRoundEnemyTarget(Function<ServerLevel, ServerPlayer> handler) {
        forcedRoundEnemyTarget = handler == null ? ignored -> null : handler;
    }

    public static ServerPlayer getForcedRoundEnemyTarget(ServerLevel level) {
        // A null level returns null without calling the handler. A non-null level can also yield
        // null, which the default always returns.
        return level == null ? null : forcedRoundEnemyTarget.apply(level);
    }

    public static void setRoundEnemyTargetEligible(Predicate<ServerPlayer> handler) {
        roundEnemyTargetEligible = handler == null
                ? player -> player != null && !player.isSpectator() && player.isAlive() : handler;
    }

    public static boolean canRoundEnemyTarget(ServerPlayer player) {
        // The null check runs before the handler, so a registered replacement need not guard
        // against a null player, even though the default does.
        return player != null && roundEnemyTargetEligible.test(player);
    }

    /**
     * Declared because java.util.function has no three-argument boolean function. Any lambda of
     * the form (player, stack, fillLoadedMagazine) -> boolean fits.
     */
    @FunctionalInterface
    public interface PrepareGrantedWeaponHandler {
        /**
         * The boolean returned here is passed straight back by prepareGrantedWeaponWithMaxAmmo.
         */
        boolean test(ServerPlayer player, ItemStack stack, boolean fillLoadedMagazine);
    }
}
