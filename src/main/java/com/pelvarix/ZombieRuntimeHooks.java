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

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Holder of replaceable static hooks. Every setter maps null to a fallback handler, so no field is
 * ever null and callers never need a null check before invoking one. The public entry points
 * mostly filter out null arguments before the handler runs.
 */
public final class ZombieRuntimeHooks {
    private static Runnable spawnAccessInvalidator = () -> {};
    /**
     * Until a handler is set, every non-null id counts as joined. The in-game check below starts
     * out false instead.
     */
    private static Predicate<UUID> joinedPlayerCheck = ignored -> true;
    private static BooleanSupplier gameInProgressCheck = () -> false;
    private static Predicate<UUID> playerInGameCheck = ignored -> false;
    private static IntSupplier joinedPlayerCount = () -> 0;
    private static IntSupplier currentRoundSupplier = () -> 0;
    private static Consumer<class_3218> hudSync = ignored -> {};
    private static Consumer<class_3222> gobblegumMachineUse = ignored -> {};
    /**
     * Starts with the TACZ gun check. Passing null to the setter later installs a handler that
     * always returns false, not this one.
     */
    private static Predicate<class_1799> weaponReserveSupport = TaczCompatibility::isTaczGun;
    private static Predicate<class_1799> deathMachineWeaponCheck = ignored -> false;
    /**
     * Default cost of 500 applies to every player and stack until a handler is set. Passing null
     * restores it.
     */
    private static ToIntBiFunction<class_3222, class_1799> ammoCrateCost = (ignoredPlayer, ignoredStack) -> 500;
    /**
     * Starts by refilling only TACZ guns. Passing null to the setter installs a handler that
     * always returns false, not this one.
     */
    private static BiPredicate<class_3222, class_1799> refillWeaponReserve = (ignoredPlayer, stack) -> TaczCompatibility.isTaczGun(stack)
            && TaczCompatibility.refillMaxAmmoReserve(stack);
    private static Predicate<class_3222> combatEligibility = ignored -> true;
    private static Predicate<class_1309> phdSliderActive = ignored -> false;
    private static ToDoubleFunction<class_1309> phdSlideSpeedMultiplier = ignored -> 1.0D;
    private static ToDoubleFunction<class_1309> phdSlideDurationMultiplier = ignored -> 1.0D;
    private static Predicate<UUID> downedCheck = ignored -> false;
    private static BiConsumer<class_3222, class_1799> compactEquipmentQuickUse = (ignoredPlayer, ignoredStack) -> {};
    private static BiConsumer<class_3222, class_1799> explosiveEquipmentQuickUse = (ignoredPlayer, ignoredStack) -> {};
    private static ToDoubleFunction<class_1309> deadshotRecoilMultiplier = ignored -> 1.0D;
    private static Predicate<class_3222> freeFireActive = ignored -> false;
    private static Predicate<class_3222> stockOptionActive = ignored -> false;
    private static BiPredicate<class_3222, class_1799> definedWonderWeapon = (ignoredPlayer, ignoredStack) -> false;
    private static Predicate<class_3222> actionBlocked = ignored -> false;
    private static Predicate<class_3222> wonderbarReady = ignored -> false;
    private static Consumer<class_3222> consumeWonderbar = ignored -> {};
    /**
     * The default reports success without touching the stack. Null arguments still make the entry
     * point return false.
     */
    private static PrepareGrantedWeaponHandler prepareGrantedWeaponWithMaxAmmo = (ignoredPlayer, ignoredStack, ignoredFillMag) -> true;
    private static ToIntFunction<class_3222> maximumMeleeWeapons = ignored -> 1;
    private static ToIntFunction<class_3222> muleKickReserveExtraClips = ignored -> 0;
    private static Predicate<class_1799> matchEquipmentItem = ignored -> false;
    private static Predicate<UUID> disconnectedParticipant = ignored -> false;
    private static Supplier<Set<UUID>> joinedPlayerIds = Set::of;
    private static Predicate<class_3222> cratePowerReady = ignored -> false;
    private static Consumer<class_3222> consumeCratePower = ignored -> {};
    private static ToDoubleFunction<class_3222> mysteryBoxRollSpeedMultiplier = ignored -> 1.0D;
    private static Predicate<class_3222> wallPowerReady = ignored -> false;
    private static Consumer<class_3222> consumeWallPower = ignored -> {};
    private static Predicate<UUID> bledOutCheck = ignored -> false;
    private static BiConsumer<class_3222, class_3222> fieldUpgradeRevive = (ignoredOwner, ignoredTarget) -> {};
    private static Predicate<class_3222> hasSelectedFieldUpgrade = ignored -> false;
    private static Function<class_3222, FieldUpgradeManager.FieldUpgradeType> selectedFieldUpgrade = ignored -> null;
    private static ToDoubleFunction<class_3222> consumeFieldUpgradeChargeCredit = ignored -> 0.0D;
    private static ToDoubleFunction<class_3222> fieldUpgradeRechargeMultiplier = ignored -> 1.0D;
    private static ToDoubleFunction<class_3222> gobblegumFieldUpgradeRechargeMultiplier = ignored -> 1.0D;
    private static Predicate<class_1309> gunsUpActive = ignored -> false;
    private static Consumer<class_3222> gobblegumUseHeld = ignored -> {};
    private static BiPredicate<class_3218, class_1309> roundEnemyFrozen = (ignoredLevel, ignoredEnemy) -> false;
    private static Function<class_3218, class_3222> forcedRoundEnemyTarget = ignored -> null;
    /**
     * Same check as the null fallback in the setter, so passing null restores this starting
     * behaviour.
     */
    private static Predicate<class_3222> roundEnemyTargetEligible = player ->
            player != null && !player.method_7325() && player.method_5805();

    private ZombieRuntimeHooks() {
    }

    public static void setSpawnAccessInvalidator(Runnable invalidator) {
        spawnAccessInvalidator = invalidator == null ? () -> {} : invalidator;
    }

    public static void invalidateSpawnAccessCache() {
        spawnAccessInvalidator.run();
    }

    public static void setJoinedPlayerCheck(Predicate<UUID> check) {
        joinedPlayerCheck = check == null ? ignored -> true : check;
    }

    public static boolean isJoinedPlayer(UUID playerId) {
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
        return playerId != null && playerInGameCheck.test(playerId);
    }

    public static void setJoinedPlayerCount(IntSupplier count) {
        joinedPlayerCount = count == null ? () -> 0 : count;
    }

    public static int getJoinedPlayerCount() {
        // Negative counts from the handler are clamped, for example -2 becomes 0.
        return Math.max(0, joinedPlayerCount.getAsInt());
    }

    public static void setCurrentRoundSupplier(IntSupplier supplier) {
        currentRoundSupplier = supplier == null ? () -> 0 : supplier;
    }

    public static int getCurrentRound() {
        // A negative round from the handler is reported as 0. With no handler set, the round is
        // always 0.
        return Math.max(0, currentRoundSupplier.getAsInt());
    }

    public static void setHudSync(Consumer<class_3218> sync) {
        hudSync = sync == null ? ignored -> {} : sync;
    }

    public static void syncHud(class_3218 level) {
        if (level != null) {
            hudSync.accept(level);
        }
    }

    public static void setGobblegumMachineUse(Consumer<class_3222> handler) {
        gobblegumMachineUse = handler == null ? ignored -> {} : handler;
    }

    public static void useGobblegumMachine(class_3222 player) {
        if (player != null) {
            gobblegumMachineUse.accept(player);
        }
    }

    public static void setWeaponReserveSupport(Predicate<class_1799> handler) {
        weaponReserveSupport = handler == null ? stack -> false : handler;
    }

    public static boolean supportsWeaponReserve(class_1799 stack) {
        return stack != null && weaponReserveSupport.test(stack);
    }

    public static void setDeathMachineWeaponCheck(Predicate<class_1799> handler) {
        deathMachineWeaponCheck = handler == null ? stack -> false : handler;
    }

    public static boolean isDeathMachineWeapon(class_1799 stack) {
        return stack != null && deathMachineWeaponCheck.test(stack);
    }

    public static void setAmmoCrateCost(ToIntBiFunction<class_3222, class_1799> handler) {
        ammoCrateCost = handler == null ? (ignoredPlayer, ignoredStack) -> 500 : handler;
    }

    public static int getAmmoCrateCost(class_3222 player, class_1799 stack) {
        // Player and stack reach the handler unchecked, so a handler must accept nulls. Negative
        // costs become 0, for example -100 gives a free refill.
        return Math.max(0, ammoCrateCost.applyAsInt(player, stack));
    }

    public static void setRefillWeaponReserve(BiPredicate<class_3222, class_1799> handler) {
        refillWeaponReserve = handler == null ? (ignoredPlayer, ignoredStack) -> false : handler;
    }

    /**
     * Unlike most entry points, neither argument is checked here. The handler, including the
     * starting TACZ one, receives null player or stack as given.
     */
    public static boolean refillWeaponReserve(class_3222 player, class_1799 stack) {
        return refillWeaponReserve.test(player, stack);
    }

    public static void setCombatEligibility(Predicate<class_3222> handler) {
        combatEligibility = handler == null ? ignored -> true : handler;
    }

    public static boolean isCombatEligible(class_3222 player) {
        return player != null && combatEligibility.test(player);
    }

    public static void setPhdSliderActive(Predicate<class_1309> handler) {
        phdSliderActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isPhdSliderActive(class_1309 entity) {
        return entity != null && phdSliderActive.test(entity);
    }

    public static void setPhdSlideSpeedMultiplier(ToDoubleFunction<class_1309> handler) {
        phdSlideSpeedMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    /**
     * The entity is passed to the handler even when null. Only a negative result is corrected, for
     * example -0.5 becomes 0.0, which stops the slide.
     */
    public static double getPhdSlideSpeedMultiplier(class_1309 entity) {
        return Math.max(0.0D, phdSlideSpeedMultiplier.applyAsDouble(entity));
    }

    public static void setPhdSlideDurationMultiplier(ToDoubleFunction<class_1309> handler) {
        phdSlideDurationMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    /**
     * Same handling as the speed multiplier: the handler may see a null entity, and negative
     * results become 0.0.
     */
    public static double getPhdSlideDurationMultiplier(class_1309 entity) {
        return Math.max(0.0D, phdSlideDurationMultiplier.applyAsDouble(entity));
    }

    public static void setDownedCheck(Predicate<UUID> handler) {
        downedCheck = handler == null ? ignored -> false : handler;
    }

    public static boolean isDowned(UUID playerId) {
        return playerId != null && downedCheck.test(playerId);
    }

    public static void setCompactEquipmentQuickUse(BiConsumer<class_3222, class_1799> handler) {
        compactEquipmentQuickUse = handler == null ? (ignoredPlayer, ignoredStack) -> {} : handler;
    }

    public static void quickUseCompactEquipment(class_3222 player, class_1799 stack) {
        if (player != null && stack != null) {
            compactEquipmentQuickUse.accept(player, stack);
        }
    }

    public static void setExplosiveEquipmentQuickUse(BiConsumer<class_3222, class_1799> handler) {
        explosiveEquipmentQuickUse = handler == null ? (ignoredPlayer, ignoredStack) -> {} : handler;
    }

    public static void quickUseExplosiveEquipment(class_3222 player, class_1799 stack) {
        if (player != null && stack != null) {
            explosiveEquipmentQuickUse.accept(player, stack);
        }
    }

    public static void setDeadshotRecoilMultiplier(ToDoubleFunction<class_1309> handler) {
        deadshotRecoilMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getDeadshotRecoilMultiplier(class_1309 entity) {
        // A null entity gets the neutral 1.0 without calling the handler. Negative results become
        // 0.0, for example -0.2 gives no recoil.
        return entity == null ? 1.0D : Math.max(0.0D, deadshotRecoilMultiplier.applyAsDouble(entity));
    }

    public static void setFreeFireActive(Predicate<class_3222> handler) {
        freeFireActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isFreeFireActive(class_3222 player) {
        return player != null && freeFireActive.test(player);
    }

    public static void setStockOptionActive(Predicate<class_3222> handler) {
        stockOptionActive = handler == null ? ignored -> false : handler;
    }

    public static boolean isStockOptionActive(class_3222 player) {
        return player != null && stockOptionActive.test(player);
    }

    public static void setDefinedWonderWeapon(BiPredicate<class_3222, class_1799> handler) {
        definedWonderWeapon = handler == null ? (ignoredPlayer, ignoredStack) -> false : handler;
    }

    public static boolean isDefinedWonderWeapon(class_3222 player, class_1799 stack) {
        return player != null && stack != null && definedWonderWeapon.test(player, stack);
    }

    public static void setActionBlocked(Predicate<class_3222> handler) {
        actionBlocked = handler == null ? ignored -> false : handler;
    }

    public static boolean isActionBlocked(class_3222 player) {
        return player != null && actionBlocked.test(player);
    }

    public static void setWonderbarReady(Predicate<class_3222> handler) {
        wonderbarReady = handler == null ? ignored -> false : handler;
    }

    public static boolean isWonderbarReady(class_3222 player) {
        return player != null && wonderbarReady.test(player);
    }

    public static void setConsumeWonderbar(Consumer<class_3222> handler) {
        consumeWonderbar = handler == null ? ignored -> {} : handler;
    }

    public static void consumeWonderbar(class_3222 player) {
        if (player != null) {
            consumeWonderbar.accept(player);
        }
    }

    public static void setPrepareGrantedWeaponWithMaxAmmo(PrepareGrantedWeaponHandler handler) {
        prepareGrantedWeaponWithMaxAmmo = handler == null
                ? (ignoredPlayer, ignoredStack, ignoredFillMag) -> true : handler;
    }

    /**
     * Returns false for a null player or stack without calling the handler. The magazine flag is
     * passed through unchanged.
     */
    public static boolean prepareGrantedWeaponWithMaxAmmo(class_3222 player, class_1799 stack, boolean fillLoadedMagazine) {
        return player != null && stack != null
                && prepareGrantedWeaponWithMaxAmmo.test(player, stack, fillLoadedMagazine);
    }

    public static void setMaximumMeleeWeapons(ToIntFunction<class_3222> handler) {
        maximumMeleeWeapons = handler == null ? ignored -> 1 : handler;
    }

    public static int getMaximumMeleeWeapons(class_3222 player) {
        // A null player gets the fallback of 1 without calling the handler. A handler result of -1
        // becomes 0, allowing no melee weapons.
        return player == null ? 1 : Math.max(0, maximumMeleeWeapons.applyAsInt(player));
    }

    public static void setMuleKickReserveExtraClips(ToIntFunction<class_3222> handler) {
        muleKickReserveExtraClips = handler == null ? ignored -> 0 : handler;
    }

    public static int getMuleKickReserveExtraClips(class_3222 player) {
        // A null player gets 0 extra clips. Negative handler results are clamped to 0.
        return player == null ? 0 : Math.max(0, muleKickReserveExtraClips.applyAsInt(player));
    }

    public static void setMatchEquipmentItem(Predicate<class_1799> handler) {
        matchEquipmentItem = handler == null ? ignored -> false : handler;
    }

    public static boolean isMatchEquipmentItem(class_1799 stack) {
        return stack != null && matchEquipmentItem.test(stack);
    }

    public static void setDisconnectedParticipant(Predicate<UUID> handler) {
        disconnectedParticipant = handler == null ? ignored -> false : handler;
    }

    public static boolean isDisconnectedParticipant(UUID playerId) {
        return playerId != null && disconnectedParticipant.test(playerId);
    }

    public static void setJoinedPlayerIds(Supplier<Set<UUID>> supplier) {
        joinedPlayerIds = supplier == null ? Set::of : supplier;
    }

    public static Set<UUID> getJoinedPlayerIds() {
        Set<UUID> ids = joinedPlayerIds.get();
        // Returns an unmodifiable copy, so callers cannot change the handler's set and later
        // changes to it are not seen. Set.copyOf throws if the set holds a null id. A null set
        // becomes empty.
        return ids == null ? Set.of() : Set.copyOf(ids);
    }

    public static void setCratePowerReady(Predicate<class_3222> handler) {
        cratePowerReady = handler == null ? ignored -> false : handler;
    }

    public static boolean hasCratePowerReady(class_3222 player) {
        return player != null && cratePowerReady.test(player);
    }

    public static void setConsumeCratePower(Consumer<class_3222> handler) {
        consumeCratePower = handler == null ? ignored -> {} : handler;
    }

    public static void consumeCratePower(class_3222 player) {
        if (player != null) {
            consumeCratePower.accept(player);
        }
    }

    public static void setMysteryBoxRollSpeedMultiplier(ToDoubleFunction<class_3222> handler) {
        mysteryBoxRollSpeedMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getMysteryBoxRollSpeedMultiplier(class_3222 player) {
        // A null player gets the neutral 1.0. Negative results become 0.0, and values above 1.0
        // pass through unchanged.
        return player == null ? 1.0D : Math.max(0.0D, mysteryBoxRollSpeedMultiplier.applyAsDouble(player));
    }

    public static void setWallPowerReady(Predicate<class_3222> handler) {
        wallPowerReady = handler == null ? ignored -> false : handler;
    }

    public static boolean hasWallPowerReady(class_3222 player) {
        return player != null && wallPowerReady.test(player);
    }

    public static void setConsumeWallPower(Consumer<class_3222> handler) {
        consumeWallPower = handler == null ? ignored -> {} : handler;
    }

    public static void consumeWallPower(class_3222 player) {
        if (player != null) {
            consumeWallPower.accept(player);
        }
    }

    public static void setBledOutCheck(Predicate<UUID> handler) {
        bledOutCheck = handler == null ? ignored -> false : handler;
    }

    public static boolean isBledOut(UUID playerId) {
        return playerId != null && bledOutCheck.test(playerId);
    }

    public static void setFieldUpgradeRevive(BiConsumer<class_3222, class_3222> handler) {
        fieldUpgradeRevive = handler == null ? (ignoredOwner, ignoredTarget) -> {} : handler;
    }

    /**
     * Runs only when both owner and target are present. Otherwise the revive is silently skipped.
     */
    public static void reviveFromFieldUpgrade(class_3222 owner, class_3222 target) {
        if (owner != null && target != null) {
            fieldUpgradeRevive.accept(owner, target);
        }
    }

    public static void setHasSelectedFieldUpgrade(Predicate<class_3222> handler) {
        hasSelectedFieldUpgrade = handler == null ? ignored -> false : handler;
    }

    public static boolean hasSelectedFieldUpgrade(class_3222 player) {
        return player != null && hasSelectedFieldUpgrade.test(player);
    }

    public static void setSelectedFieldUpgrade(Function<class_3222, FieldUpgradeManager.FieldUpgradeType> handler) {
        selectedFieldUpgrade = handler == null ? ignored -> null : handler;
    }

    public static FieldUpgradeManager.FieldUpgradeType getSelectedFieldUpgrade(class_3222 player) {
        // May return null, either for a null player or because the handler reports no selection.
        // Callers must handle both cases.
        return player == null ? null : selectedFieldUpgrade.apply(player);
    }

    public static void setConsumeFieldUpgradeChargeCredit(ToDoubleFunction<class_3222> handler) {
        consumeFieldUpgradeChargeCredit = handler == null ? ignored -> 0.0D : handler;
    }

    public static double consumeFieldUpgradeChargeCredit(class_3222 player) {
        // Not clamped like the multipliers: whatever the handler returns is passed back, including
        // negative values. A null player gets 0.0.
        return player == null ? 0.0D : consumeFieldUpgradeChargeCredit.applyAsDouble(player);
    }

    public static void setFieldUpgradeRechargeMultiplier(ToDoubleFunction<class_3222> handler) {
        fieldUpgradeRechargeMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getFieldUpgradeRechargeMultiplier(class_3222 player) {
        // A null player gets the neutral 1.0. For example, a handler result of -1.5 becomes 0.0.
        return player == null ? 1.0D : Math.max(0.0D, fieldUpgradeRechargeMultiplier.applyAsDouble(player));
    }

    public static void setGobblegumFieldUpgradeRechargeMultiplier(ToDoubleFunction<class_3222> handler) {
        gobblegumFieldUpgradeRechargeMultiplier = handler == null ? ignored -> 1.0D : handler;
    }

    public static double getGobblegumFieldUpgradeRechargeMultiplier(class_3222 player) {
        // Kept separate from the general recharge multiplier and clamped the same way, so a
        // negative value never reaches the caller.
        return player == null ? 1.0D : Math.max(0.0D, gobblegumFieldUpgradeRechargeMultiplier.applyAsDouble(player));
    }

    public static void setGunsUpActive(Predicate<class_1309> handler) {
        gunsUpActive = handler == null ? ignored -> false : handler;
    }

    /**
     * Backed by the guns-up hook. Only a non-null entity reaches the handler.
     */
    public static boolean canFireWhileSprinting(class_1309 entity) {
        return entity != null && gunsUpActive.test(entity);
    }

    public static void setGobblegumUseHeld(Consumer<class_3222> handler) {
        gobblegumUseHeld = handler == null ? ignored -> {} : handler;
    }

    public static void useHeldGobblegum(class_3222 player) {
        if (player != null) {
            gobblegumUseHeld.accept(player);
        }
    }

    public static void setRoundEnemyFrozen(BiPredicate<class_3218, class_1309> handler) {
        roundEnemyFrozen = handler == null ? (ignoredLevel, ignoredEnemy) -> false : handler;
    }

    public static boolean shouldFreezeRoundEnemy(class_3218 level, class_1309 enemy) {
        // Both the level and the enemy must be present. Otherwise the enemy is never frozen.
        return level != null && enemy != null && roundEnemyFrozen.test(level, enemy);
    }

    public static void setForcedRoundEnemyTarget(Function<class_3218, class_3222> handler) {
        forcedRoundEnemyTarget = handler == null ? ignored -> null : handler;
    }

    public static class_3222 getForcedRoundEnemyTarget(class_3218 level) {
        // Null means no forced target, whether the level is null or the handler has none.
        return level == null ? null : forcedRoundEnemyTarget.apply(level);
    }

    public static void setRoundEnemyTargetEligible(Predicate<class_3222> handler) {
        roundEnemyTargetEligible = handler == null
                ? player -> player != null && !player.method_7325() && player.method_5805() : handler;
    }

    public static boolean canRoundEnemyTarget(class_3222 player) {
        // The null check runs before any handler, so a custom handler never sees a null player.
        return player != null && roundEnemyTargetEligible.test(player);
    }

    /**
     * Three-argument predicate, because the standard functional interfaces stop at two arguments.
     */
    @FunctionalInterface
    public interface PrepareGrantedWeaponHandler {
        boolean test(class_3222 player, class_1799 stack, boolean fillLoadedMagazine);
    }
}
