/*
 * Bootstraps the mod when the loader constructs it: registers game content, creates audio folders,
 * loads the common config, and attaches listeners to both the mod event bus and the game event
 * bus. Client-only work, such as the config screen, renderers, GUI layers, menu screens and render
 * layers, sits behind a dist check inside a nested class. registerPayloads declares the mod's
 * network messages in one place, pairing each payload type with its codec and a handler that
 * defers its work to the main thread. Server-bound handlers act only for a ServerPlayer sender,
 * and the spawn and config updates also require operator permission. Client-bound handlers mostly
 * copy payload fields into client-side holders that the HUD and renderers read.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(PelvaRix.MODID)
public class PelvaRix {

    /**
     * Single source of the namespace; MOD_ID holds the same string and is what loc uses, so both
     * always agree.
     */
    public static final String MODID = "pelvarix";
    public static final String MOD_ID = MODID;
    public static final Logger LOGGER = LogManager.getLogger(MODID);

    /**
     * The loader calls this constructor once, passing the mod's own event bus and container;
     * listeners must be attached here, before the loader fires the registration and payload events
     * they wait for.
     */
    public PelvaRix(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Initializing Zombies Mod...");

        // Client-only classes such as Minecraft and the screens do not exist on a dedicated
        // server, so this check keeps ClientModEvents and the config screen factory from being
        // referenced there.
        if (FMLEnvironment.dist.isClient()) {
            // Lets the mods list open NeoForge's generic configuration screen for this mod's
            // registered configs.
            modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                    ConfigurationScreen::new);
            ClientModEvents.register(modEventBus);
        }

        // The registration helpers get the mod bus here; later client code such as
        // registerMenuScreens and onClientSetup calls get() on ZombieModelRegistries entries,
        // which depends on these registrations having run.
        ModRegistries.register(modEventBus);
        ZombieModelRegistries.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModSounds.register(modEventBus);
        // This call and the next run on both physical sides, because they sit outside the dist
        // check.
        ZombieJukeboxAudioLibrary.ensureFolder();
        ZombieSoundPack.ensureClientFolder();
        // A COMMON config is loaded on both sides; the same ZombiesConfig.SPEC is saved again
        // after an operator update in registerPayloads.
        modContainer.registerConfig(net.neoforged.fml.config.ModConfig.Type.COMMON, ZombiesConfig.SPEC);

        // Payload registration is a mod-bus event fired during loading, so the handler is attached
        // now and invoked later.
        modEventBus.addListener(this::registerPayloads);

        // Server ticks and command registration are game events, so they go on NeoForge.EVENT_BUS
        // rather than the mod bus.
        NeoForge.EVENT_BUS.addListener(ServerTickHandler::onServerTick);
        NeoForge.EVENT_BUS.addListener(ZombieCommand::onRegisterCommands);
        LOGGER.info("Zombies registries, networking, tick handler, and commands registered.");
    }

    /**
     * Each registration pairs a payload type with its stream codec and a handler; playToClient
     * handlers run only on the receiving client and playToServer handlers only on the server.
     * Handlers are called off the main thread, so each one wraps its work in enqueueWork so that
     * game and client state is touched on the main thread where it is read.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // All payloads registered below belong to version "1.0", which NeoForge compares between
        // client and server when a connection negotiates them.
        var registrar = event.registrar("1.0");

        // The payload's content is not read; its arrival alone shows the overlay.
        registrar.playToClient(
                FreaktofenPayload.TYPE,
                FreaktofenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(ZombieHUDOverlay::showFreaktofenOverlay));

        registrar.playToServer(
                ZombieMapRenamePayload.TYPE,
                ZombieMapRenamePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // The rename applies only if the sender still has a ZombieMapSelectMenu open
                    // when the queued work runs; if the menu closed in between, the request is
                    // dropped with no reply.
                    if (ctx.player() instanceof ServerPlayer sp
                            && sp.containerMenu instanceof ZombieMapSelectMenu menu) {
                        menu.renameSelected(sp, payload.name());
                    }
                }));

        registrar.playToClient(
                TrialSyncPayload.TYPE,
                TrialSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> TrialClientData.apply(payload)));

        // One packet carries a full HUD snapshot and each setter overwrites its field with the
        // payload value, so afterwards the client's count, scores, map, round, buildable, power,
        // scrap and health bar flags all reflect the same server moment.
        registrar.playToClient(
                ZombieHudSyncPayload.TYPE,
                ZombieHudSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    ClientZombiesData.setZombiesRemaining(payload.zombiesRemaining());
                    ClientZombiesData.setPlayerScores(payload.scores());
                    ClientZombiesData.setMapName(payload.mapName());
                    ClientZombiesData.setGameInProgress(payload.gameInProgress());
                    ClientZombiesData.setCurrentRound(payload.currentRound());
                    ClientZombiesData.setBuildableStatus(payload.buildableParts(),
                            payload.zombieShieldRecipeAvailable(), payload.trampleSteamRecipeAvailable(),
                            payload.zombieShieldBuilt(), payload.trampleSteamBuilt(),
                            payload.trampleSteamClaimed(), payload.zombieShieldReplacementAvailable());
                    ClientZombiesData.setPackAPunchMaxLevel(payload.packAPunchMaxLevel());
                    ClientZombiesData.setPowerState(payload.powerRequired(), payload.powerOn());
                    ClientZombiesData.setScrapEnabled(payload.scrapEnabled());
                    ClientZombiesData.setZombieHealthBarEnabled(payload.zombieHealthBarEnabled());
                }));

        // Updates only the scores, leaving the other HUD fields from the last full snapshot in
        // place.
        registrar.playToClient(
                ZombieScoreboardSyncPayload.TYPE,
                ZombieScoreboardSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setPlayerScores(payload.scores())));

        registrar.playToClient(
                ZombieRoundEnemySyncPayload.TYPE,
                ZombieRoundEnemySyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setRoundEnemyIds(payload.enemyIds())));

        registrar.playToClient(
                ZombiePerkSyncPayload.TYPE,
                ZombiePerkSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setPerkNames(payload.perkNames())));

        registrar.playToClient(
                PowerupTimerSyncPayload.TYPE,
                PowerupTimerSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> PowerupTimerClientData.apply(payload)));

        // Only a powerup id is read here to play its instant effect, unlike the timer payload
        // above, which is handed over whole.
        registrar.playToClient(
                PowerupInstantActivationPayload.TYPE,
                PowerupInstantActivationPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> PowerupTimerClientData.playInstantPowerup(payload.powerupId())));

        registrar.playToClient(
                ZombiePointPopupPayload.TYPE,
                ZombiePointPopupPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieHUDOverlay.showPointPopup(payload.text())));

        registrar.playToClient(
                ZombieDamageIndicatorPayload.TYPE,
                ZombieDamageIndicatorPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieDamageIndicatorRenderer.show(payload)));

        // Keyed by entity id, so visibility is tracked per drop entity rather than as one global
        // flag.
        registrar.playToClient(
                PersonalDropVisibilityPayload.TYPE,
                PersonalDropVisibilityPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setPersonalDropVisibility(payload.entityId(), payload.visible())));

        // The door list and the split purchase flag are replaced together in one call.
        registrar.playToClient(
                ZombieDoorPayload.TYPE,
                ZombieDoorPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setDoors(payload.doors(), payload.splitPurchaseEnabled())));

        registrar.playToClient(
                ZombieWallBuyPayload.TYPE,
                ZombieWallBuyPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setWallBuys(payload.wallBuys())));

        registrar.playToClient(
                ZombieDownedStatePayload.TYPE,
                ZombieDownedStatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setActionState(payload.downed(), payload.actionBlocked())));

        // The active flag and the total seconds are stored together in one call.
        registrar.playToClient(
                ZombieGameOverPayload.TYPE,
                ZombieGameOverPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setGameOver(payload.active(), payload.totalSeconds())));

        registrar.playToClient(
                ZombieJukeboxPayload.TYPE,
                ZombieJukeboxPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientZombiesData.setJukeboxes(payload.jukeboxes())));

        registrar.playToClient(
                ZombieSoundPackCuePayload.TYPE,
                ZombieSoundPackCuePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieSoundPackClientAudio.playCue(payload)));

        registrar.playToClient(
                ZombieSoundPackQueryPayload.TYPE,
                ZombieSoundPackQueryPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieSoundPackClientAudio.handleSoundPackQuery(payload)));

        // The status is handed to ZombieSoundPack together with the sending player; a sender that
        // is not a ServerPlayer is ignored.
        registrar.playToServer(
                ZombieSoundPackStatusPayload.TYPE,
                ZombieSoundPackStatusPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ZombieSoundPack.handleClientStatus(sp, payload);
                    }
                }));

        // Jukebox audio arrives in chunks, each passed on as it is processed on the main thread;
        // the stop payload below reads no data and just calls stop.
        registrar.playToClient(
                ZombieJukeboxAudioChunkPayload.TYPE,
                ZombieJukeboxAudioChunkPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieJukeboxClientAudio.acceptChunk(payload)));

        registrar.playToClient(
                ZombieJukeboxAudioStopPayload.TYPE,
                ZombieJukeboxAudioStopPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(ZombieJukeboxClientAudio::stop));

        registrar.playToClient(
                ZombieConfigSyncPayload.TYPE,
                ZombieConfigSyncPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieClientConfigHandler.openScreen(payload)));

        registrar.playToClient(
                ZombieHudOpenPayload.TYPE,
                ZombieHudOpenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(ZombieClientConfigHandler::openHudCustomizationScreen));

        registrar.playToClient(
                SpawnMenuOpenPayload.TYPE,
                SpawnMenuOpenPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieClientConfigHandler.openSpawnMenu(payload)));

        registrar.playToServer(
                SpawnMenuUpdatePayload.TYPE,
                SpawnMenuUpdatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // A sender that is not a ServerPlayer ends handling before the permission
                    // check is reached.
                    if (!(ctx.player() instanceof ServerPlayer sp)) return;
                    // Only operators may change a map's spawn entries
                    if (!sp.createCommandSourceStack().hasPermission(2)) return;
                    // A null or blank map name, or a name the map manager does not know, is
                    // dropped silently; for example, a payload with mapName "" saves nothing and
                    // sends nothing back.
                    if (payload.mapName() != null && !payload.mapName().isBlank()
                            && ZombieMapManager.mapExists(payload.mapName())) {
                        RoundEnemySpawnManager.saveEntries(payload.mapName(), payload.entries());
                    }
                }));

        registrar.playToServer(
                ZombieSlideManager.SlideStartPayload.TYPE,
                ZombieSlideManager.SlideStartPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // The start speed is taken from the client payload as sent.
                        ZombieSlideManager.startSlide(sp, payload.startSpeed());
                    }
                }));

        registrar.playToServer(
                ZombieSlideManager.SlideStopPayload.TYPE,
                ZombieSlideManager.SlideStopPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ZombieSlideManager.stopSlide(sp);
                    }
                }));

        // The request's content is not read; the server reacts by calling sendSettings for the
        // sending player.
        registrar.playToServer(
                ZombieSlideManager.SlideSettingsRequestPayload.TYPE,
                ZombieSlideManager.SlideSettingsRequestPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ZombieSlideManager.sendSettings(sp);
                    }
                }));

        // Two flags, whether sliding is allowed during games and outside them, are applied to the
        // client's slide settings.
        registrar.playToClient(
                ZombieSlideManager.SlideSettingsPayload.TYPE,
                ZombieSlideManager.SlideSettingsPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieSlideClientHandler.applySettings(
                        payload.duringZombiesGamesEnabled(),
                        payload.outsideZombiesGamesEnabled())));

        // The server starts a slide on the client with a speed and a horizontal direction given as
        // separate x and z components.
        registrar.playToClient(
                ZombieSlideManager.ForcedSlidePayload.TYPE,
                ZombieSlideManager.ForcedSlidePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieSlideClientHandler.applyForcedSlide(
                        payload.startSpeed(), payload.directionX(), payload.directionZ())));

        // A player id travels with the flag, so the client can hold sliding state for players
        // other than itself.
        registrar.playToClient(
                ZombieSlideManager.SlideStatePayload.TYPE,
                ZombieSlideManager.SlideStatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ZombieSlideClientHandler.applySlideState(
                        payload.playerId(), payload.sliding())));

        registrar.playToServer(
                ZombieDoorHoldPayload.TYPE,
                ZombieDoorHoldPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ZombieDoorInteractionHandler.setDoorHoldState(sp, payload);
                    }
                }));

        // Sets the sender's self-revive holding flag to the payload's value, true or false.
        registrar.playToServer(
                SelfReviveUsePayload.TYPE,
                SelfReviveUsePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        ZombieSpectateHandler.setSelfReviveHolding(sp, payload.holding());
                    }
                }));

        registrar.playToServer(
                ZombieConfigUpdatePayload.TYPE,
                ZombieConfigUpdatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (!(ctx.player() instanceof ServerPlayer player)) return;
                    // Only operators may change the server's configuration
                    if (!player.createCommandSourceStack().hasPermission(2)) return;
                    // Values are applied to the live config first, then save writes the spec so
                    // they persist past a restart.
                    ZombieConfigOptions.apply(payload.values());
                    ZombiesConfig.SPEC.save();
                    if (ctx.player() instanceof ServerPlayer sp) {
                        // After saving, connected clients are resynced with slide settings, doors
                        // for the active map and the HUD snapshot, so the new values show without
                        // further action.
                        ZombieSlideManager.broadcastSettings(sp.server);
                        String map = ZombieMapManager.getActiveMap();
                        // With no active map, null or blank, the door broadcast is skipped while
                        // the slide and HUD syncs still run.
                        if (map != null && !map.isBlank()) {
                            // Doors and HUD are both synced against the overworld level.
                            ZombieDoorManager.broadcastDoors(sp.server.overworld(), map);
                        }
                        ZombieRoundManager.syncHud(sp.server.overworld());
                        // Only the operator who sent the update receives the confirmation message.
                        sp.sendSystemMessage(Component.literal("§a[Zombies] Config updated."));
                    }
                }));
    }

    /**
     * Builds an id in this mod's namespace, so loc("door") gives pelvarix:door. The path must
     * contain only characters that ResourceLocation accepts, such as lowercase letters, digits,
     * '_', '-', '.' and '/', or the call throws.
     */
    public static net.minecraft.resources.ResourceLocation loc(String path) {
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Nested class whose body references client-only types; it is reached only through the
     * dist-checked call in the constructor, so it is never loaded on a dedicated server.
     */
    private static final class ClientModEvents {
        private static void register(IEventBus modEventBus) {
            modEventBus.addListener(ClientModEvents::onClientSetup);
            // Tick, player render, level render and name tag listeners are game events on
            // NeoForge.EVENT_BUS; the renderer, model, GUI layer and menu screen registrations
            // below are loading events on the mod bus.
            NeoForge.EVENT_BUS.addListener(ZombieSlideClientHandler::onClientTick);
            NeoForge.EVENT_BUS.addListener(ZombieSlideClientHandler::onRenderPlayerPre);
            NeoForge.EVENT_BUS.addListener(ZombieEnemyHealthBarRenderer::onRenderLevel);
            NeoForge.EVENT_BUS.addListener(ZombieEnemyHealthBarRenderer::onRenderNameTag);
            NeoForge.EVENT_BUS.addListener(ZombieDamageIndicatorRenderer::onRenderLevel);
            modEventBus.addListener(ModClientEvents::registerRenderers);
            modEventBus.addListener(ModClientEvents::registerAdditionalModels);
            modEventBus.addListener(ZombieHUDOverlay::registerGuiLayers);
            modEventBus.addListener(TrialHudOverlay::registerGuiLayers);
            modEventBus.addListener(ClientModEvents::registerMenuScreens);
        }

        /**
         * Each menu type is bound to the screen class shown when the server opens that menu; both
         * map select menu types share ZombieMapSelectScreen.
         */
        private static void registerMenuScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
            event.register(ZombieModelRegistries.MAP_SELECT_MENU.get(), ZombieMapSelectScreen::new);
            event.register(ZombieModelRegistries.MAP_SELECT_LARGE_MENU.get(), ZombieMapSelectScreen::new);
            event.register(ZombieModelRegistries.SCRAP_BENCH_MENU.get(), ScrapBenchScreen::new);
            event.register(ZombieModelRegistries.WUNDERFIZZ_MENU.get(), WunderfizzScreen::new);
            event.register(ZombieModelRegistries.AUGMENT_LOADOUT_MENU.get(), ZombieAugmentScreen::new);
        }

        /**
         * Fires once during client loading, after registries are filled, so the get() calls below
         * resolve.
         */
        private static void onClientSetup(final FMLClientSetupEvent event) {
            LOGGER.info("HELLO FROM CLIENT SETUP");
            LOGGER.info("MINECRAFT NAME >> {}", Minecraft.getInstance().getUser().getName());
            // Render layer assignment is deferred with enqueueWork because setup events run in
            // parallel across mods, and ItemBlockRenderTypes should be changed from the main
            // thread.
            event.enqueueWork(() -> {
                // Cutout suits textures whose pixels are either fully opaque or fully clear, so
                // those pixels are drawn or discarded with no blending.
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.QUICK_REVIVE_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.JUGGERNOG_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.DOUBLE_TAP_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.STAMIN_UP_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.VULTURE_AID_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.SPEED_COLA_MACHINE.get(), RenderType.cutout());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.PHD_FLOPPER_MACHINE.get(), RenderType.cutout());
                // From here on the blocks use translucent, which blends partly transparent pixels
                // with what lies behind them instead of cutting them off.
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.DEADSHOT_DAIQUIRI_MACHINE.get(), RenderType.translucent());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.ELEMPTOP.get(), RenderType.translucent());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.BLOOD_WOLF_BITE_MACHINE.get(), RenderType.translucent());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.WIDOWS_WINE_MACHINE.get(), RenderType.translucent());
                ItemBlockRenderTypes.setRenderLayer(ZombieModelRegistries.MULE_KICK_MACHINE.get(), RenderType.translucent());
            });
        }
    }
}
