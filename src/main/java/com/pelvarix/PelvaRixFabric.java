/*
 * Sets up the whole zombies game mode when Fabric starts the mod: it loads the config, registers
 * content, interaction handlers and commands, then attaches game managers to Fabric's server tick,
 * entity-damage, entity-death and connection events. Last, it passes method references into
 * ZombieRuntimeHooks, so code that only sees that hook class can query the lobby, round,
 * gobblegum, augment, ammo and spectate state. None of these listeners or hooks fire while this
 * method runs; they only take effect once the server starts. Listeners on the same event run in
 * the order they are registered here.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;

/**
 * Fabric instantiates this class and calls onInitialize once at startup because it implements
 * ModInitializer; nothing else here is instance state.
 */
public final class PelvaRixFabric implements ModInitializer {
    /**
     * MODID and MOD_ID hold the same id string.
     */
    public static final String MODID = "pelvarix";
    public static final String MOD_ID = "pelvarix";

    @Override
    public void onInitialize() {
        PelvaRix.LOGGER.info("Initializing Zombies Mod (Fabric)...");
        // Config loading is the first step after the log line, so every registration below runs
        // after ZombiesConfig.INSTANCE has been loaded.
        ZombiesConfig.INSTANCE.load();
        ZombieAugmentManager.initialize();

        // Payload types are registered before the content, handlers and tick listeners that
        // follow.
        FabricZombiesNetworking.registerPayloadTypes();
        ModRegistries.register();
        ZombieModelRegistries.registerFabricHooks();
        ModBlockEntities.register();
        TwoByTwoModelBlock.registerFabricInteractionHook();
        TeddyBearInteractionHandler.register();
        MysteryBoxInteractionHandler.register();
        GobblegumMachineInteractionHandler.register();
        ZombieJukeboxInteractionHandler.register();
        ZombieDoorPurchaseGuard.register();
        ZombieDoorInteractionHandler.register();
        ZombieWallBuyInteractionHandler.register();
        ZombieGameRestrictionHandler.register();
        ZombieSpectateHandler.register();
        ZombiePointHandler.register();
        ZombiePerkManager.register();
        // Returns class_1269.field_5814 when
        // HellhoundTrackingHandler.shouldBlockInteraction(entity) is true and
        // class_1269.field_5811 otherwise. The player, level, hand and hit result are ignored, so
        // only the target entity decides.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) ->
                HellhoundTrackingHandler.shouldBlockInteraction(entity) ? class_1269.field_5814 : class_1269.field_5811);
        ZombiePlayerRespawnHandler.register();
        // Every entity loaded into any server level is passed to the round manager. The level
        // argument is dropped.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> ZombieRoundManager.onEntityJoinedLevel(entity));
        ElectricTrapManager.register();
        ZombieMeteorManager.register();
        BuildablePartSpawnManager.register();
        BuildableBenchBackboardBlock.register();
        HeldEquipmentWindupHandler.register();
        ZombieEquipmentManager.register();
        ZombieWeaponAmmoManager.register();
        ZombieExplosiveManager.register();
        ModSounds.register();
        ZombieJukeboxAudioLibrary.ensureFolder();
        ZombieSoundPack.ensureSoundPackFolder();
        JukeboxCommand.register();
        // Fabric can fire this callback more than once, each time with a new dispatcher, so both
        // command trees are rebuilt on every call. They are not registered once and kept.
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> {
            MysteryBoxCommand.register(dispatcher);
            ZombieCommand.register(dispatcher);
        });

        TaczSpeedColaServerIntegration.register();

        // Each END_SERVER_TICK listener runs once per server tick, after the tick's work, in this
        // order. MysteryBoxLifecycleHandler.serverTick is added further down, so it runs after all
        // of these.
        ServerTickEvents.END_SERVER_TICK.register(ServerTickHandler::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(TaczCompatibility::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(EquipmentQuickUseManager::serverTick);
        ServerTickEvents.END_SERVER_TICK.register(ZombieEquipmentManager::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ZombieExplosiveManager::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(FieldUpgradeManager::serverTick);
        ServerTickEvents.END_SERVER_TICK.register(ZombieAugmentManager::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(WispTeaManager::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(GobblegumManager::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ZombieDamageIndicatorManager::onServerTickEnd);
        ServerTickEvents.END_SERVER_TICK.register(ZombieGameRestrictionHandler::serverTick);
        // AFTER_DEATH listeners run in registration order for every living entity that dies. Each
        // handler gets every death, not only zombie ones, and must filter for itself.
        ServerLivingEntityEvents.AFTER_DEATH.register(FieldUpgradeManager::onRoundEnemyDeath);
        // Only the damage actually taken goes to the hellhound handler. baseDamageTaken and
        // blocked are discarded, so a fully blocked hit arrives with whatever damageTaken Fabric
        // reports.
        ServerLivingEntityEvents.AFTER_DAMAGE.register(
                (entity, source, baseDamageTaken, damageTaken, blocked) -> HellhoundPointHandler.onHellhoundHurt(entity, source, damageTaken)
        );
        ServerLivingEntityEvents.AFTER_DEATH.register(HellhoundPointHandler::onHellhoundDeath);
        ServerLivingEntityEvents.AFTER_DEATH.register(GobblegumManager::onHelpingHoundKill);
        ServerLivingEntityEvents.AFTER_DEATH.register(ZombiePointHandler::onZombieDeath);
        ServerLivingEntityEvents.AFTER_DEATH.register(TaczCompatibility::onLivingDeath);
        // Fabric's ALLOW_DAMAGE stops at the first listener that returns false and cancels the
        // damage. The order here therefore matters: if FieldUpgradeManager rejects a hit, the
        // gobblegum, perk, round, point, TaCZ and spectate checks never see it.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(FieldUpgradeManager::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(GobblegumManager::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ZombiePerkManager::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ZombieRoundManager::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ZombiePointHandler::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(TaczCompatibility::allowIncomingDamage);
        ServerLivingEntityEvents.ALLOW_DAMAGE.register(ZombieSpectateHandler::allowIncomingDamage);
        // Only the spectate handler can veto a death. If it returns false, Fabric cancels the
        // death.
        ServerLivingEntityEvents.ALLOW_DEATH.register(ZombieSpectateHandler::allowDeath);
        ServerTickEvents.END_SERVER_TICK.register(MysteryBoxLifecycleHandler::serverTick);
        // On join, each manager receives handler.field_14140 in this order, with the inventory
        // backup first. The sender and server arguments are unused.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ZombieInventoryBackup.onPlayerLoggedIn(handler.field_14140);
            ZombieRoundManager.onPlayerLoggedIn(handler.field_14140);
            GobblegumManager.onPlayerLoggedIn(handler.field_14140);
            ZombieWeaponAmmoManager.onPlayerLoggedIn(handler.field_14140);
            FieldUpgradeManager.onPlayerLogin(handler.field_14140);
            MysteryBoxLifecycleHandler.onPlayerLogin(handler.field_14140);
        });
        // Disconnect cleanup goes to five managers. This list differs from the join list: the
        // lobby manager and game restriction handler only get a logout call, while the inventory
        // backup, gobblegum and mystery box handlers only get a login call.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            ZombieRoundManager.onPlayerLoggedOut(handler.field_14140);
            ZombieLobbyManager.handleDisconnect(handler.field_14140);
            ZombieWeaponAmmoManager.onPlayerLoggedOut(handler.field_14140);
            FieldUpgradeManager.onPlayerLogout(handler.field_14140);
            ZombieGameRestrictionHandler.onPlayerLogout(handler.field_14140);
        });

        // All hook setters run during initialization, before any server tick, so the hooks are
        // filled before the game logic can call them. Method references pass no state; each call
        // reaches the static manager at the moment it is invoked.
        ZombieRuntimeHooks.setSpawnAccessInvalidator(ZombieRoundManager::invalidateSpawnAccessCache);
        // The joined-player set is fetched again on every check, so a player who joins or leaves
        // is seen at once. For example, a UUID added to the lobby makes the next check return
        // true.
        ZombieRuntimeHooks.setJoinedPlayerCheck(uuid -> ZombieLobbyManager.getJoinedPlayerIds().contains(uuid));
        ZombieRuntimeHooks.setGameInProgressCheck(ZombieLobbyManager::isGameInProgress);
        ZombieRuntimeHooks.setPlayerInGameCheck(ZombieLobbyManager::isPlayerInGame);
        // The count is the current size of that same set, also read on each call.
        ZombieRuntimeHooks.setJoinedPlayerCount(() -> ZombieLobbyManager.getJoinedPlayerIds().size());
        ZombieRuntimeHooks.setCurrentRoundSupplier(ZombieRoundManager::getCurrentRound);
        ZombieRuntimeHooks.setHudSync(ZombieRoundManager::syncHud);
        ZombieRuntimeHooks.setGobblegumMachineUse(GobblegumManager::useMachine);
        ZombieRuntimeHooks.setDefinedWonderWeapon(MysteryBoxManager::isDefinedWonderWeapon);
        ZombieRuntimeHooks.setDisconnectedParticipant(ZombieLobbyManager::isDisconnectedParticipant);
        ZombieRuntimeHooks.setJoinedPlayerIds(ZombieLobbyManager::getJoinedPlayerIds);
        ZombieRuntimeHooks.setWonderbarReady(GobblegumManager::isWonderbarReady);
        ZombieRuntimeHooks.setConsumeWonderbar(GobblegumManager::consumeWonderbar);
        ZombieRuntimeHooks.setCratePowerReady(GobblegumManager::hasCratePowerReady);
        ZombieRuntimeHooks.setConsumeCratePower(GobblegumManager::consumeCratePower);
        ZombieRuntimeHooks.setMysteryBoxRollSpeedMultiplier(ZombieAugmentManager::getMysteryBoxRollSpeedMultiplier);
        ZombieRuntimeHooks.setWallPowerReady(GobblegumManager::hasWallPowerReady);
        ZombieRuntimeHooks.setConsumeWallPower(GobblegumManager::consumeWallPower);
        ZombieRuntimeHooks.setFieldUpgradeRevive(ZombieSpectateHandler::reviveFromFieldUpgrade);
        ZombieRuntimeHooks.setGobblegumUseHeld(GobblegumManager::useHeld);
        ZombieRuntimeHooks.setWeaponReserveSupport(ZombieWeaponAmmoManager::supportsWeaponReserve);
        ZombieRuntimeHooks.setDeathMachineWeaponCheck(ZombieWeaponAmmoManager::isDeathMachineWeapon);
        ZombieRuntimeHooks.setAmmoCrateCost(ZombieWeaponAmmoManager::getAmmoCrateCost);
        ZombieRuntimeHooks.setRefillWeaponReserve(ZombieWeaponAmmoManager::refillWeaponReserve);
        ZombieRuntimeHooks.setPrepareGrantedWeaponWithMaxAmmo(ZombieWeaponAmmoManager::prepareGrantedWeaponWithMaxAmmo);
        // The four "ForCurrentSide" augment lookups are passed straight through, so which side's
        // state they read is decided inside ZombieAugmentManager.
        ZombieRuntimeHooks.setDeadshotRecoilMultiplier(ZombieAugmentManager::getDeadshotRecoilMultiplierForCurrentSide);
        ZombieRuntimeHooks.setPhdSliderActive(ZombieAugmentManager::isPhdSliderActiveForCurrentSide);
        ZombieRuntimeHooks.setPhdSlideSpeedMultiplier(ZombieAugmentManager::getPhdSlideSpeedMultiplierForCurrentSide);
        ZombieRuntimeHooks.setPhdSlideDurationMultiplier(ZombieAugmentManager::getPhdSlideDurationMultiplierForCurrentSide);
        ZombieRuntimeHooks.setHasSelectedFieldUpgrade(ZombieAugmentManager::hasSelectedFieldUpgrade);
        ZombieRuntimeHooks.setSelectedFieldUpgrade(ZombieAugmentManager::getSelectedFieldUpgrade);
        ZombieRuntimeHooks.setConsumeFieldUpgradeChargeCredit(ZombieAugmentManager::consumeFieldUpgradeChargeCredit);
        ZombieRuntimeHooks.setFieldUpgradeRechargeMultiplier(ZombieAugmentManager::getFieldUpgradeRechargeMultiplier);
        ZombieRuntimeHooks.setGunsUpActive(ZombieAugmentManager::canFireWhileSprintingForCurrentSide);
        ZombieRuntimeHooks.setMaximumMeleeWeapons(ZombieAugmentManager::getMaximumMeleeWeapons);
        ZombieRuntimeHooks.setMuleKickReserveExtraClips(ZombieAugmentManager::getMuleKickReserveExtraClips);
        // The action, combat, downed and bled-out checks all come from the spectate handler, the
        // same class that can veto damage and death above.
        ZombieRuntimeHooks.setActionBlocked(ZombieSpectateHandler::isActionBlocked);
        ZombieRuntimeHooks.setCombatEligibility(ZombieSpectateHandler::isCombatEligible);
        ZombieRuntimeHooks.setDownedCheck(ZombieSpectateHandler::isDowned);
        ZombieRuntimeHooks.setBledOutCheck(ZombieSpectateHandler::isBledOut);
        ZombieRuntimeHooks.setMatchEquipmentItem(ZombieEquipmentManager::isEquipmentItem);
        ZombieRuntimeHooks.setCompactEquipmentQuickUse(ZombieEquipmentManager::tryQuickUseEquipment);
        ZombieRuntimeHooks.setExplosiveEquipmentQuickUse(ZombieExplosiveManager::tryQuickUseEquipment);
        ZombieRuntimeHooks.setFreeFireActive(GobblegumManager::isFreeFireActive);
        ZombieRuntimeHooks.setStockOptionActive(GobblegumManager::isStockOptionActive);
        ZombieRuntimeHooks.setGobblegumFieldUpgradeRechargeMultiplier(GobblegumManager::getFieldUpgradeRechargeMultiplier);
        // The freeze, forced-target and target-eligibility hooks let code outside GobblegumManager
        // change how round enemies behave, through three separate gobblegum queries.
        ZombieRuntimeHooks.setRoundEnemyFrozen(GobblegumManager::shouldFreezeRoundEnemy);
        ZombieRuntimeHooks.setForcedRoundEnemyTarget(GobblegumManager::getForcedRoundEnemyTarget);
        ZombieRuntimeHooks.setRoundEnemyTargetEligible(GobblegumManager::canRoundEnemyTarget);
    }
}
