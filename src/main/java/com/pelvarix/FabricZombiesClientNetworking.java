/*
 * Registers a client-side handler for each server-to-client Zombies payload and routes it into a
 * client store, HUD overlay, screen, audio player or slide handler. Each receiver passes its work
 * to context.client().execute, which is the client's task executor, so the updates run as client
 * main-thread tasks rather than inside the networking callback. The payload types bound here are
 * the ones FabricZombiesNetworking.registerPayloadTypes adds to the S2C registry with their
 * codecs. The HUD sync payload is fanned out by applyHud into many ClientZombiesData setters in
 * one task.
 */
package com.pelvarix;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Marked client-only through Fabric's environment annotation, so this class is meant to load only
 * on the client side.
 */
@Environment(EnvType.CLIENT)
public final class FabricZombiesClientNetworking {
    private FabricZombiesClientNetworking() {}

    /**
     * Call this once during client initialization. Each lambda captures only its payload and
     * context, so no state is carried from one packet to the next.
     */
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EquipmentWindupPayload.TYPE,
                (payload, context) -> context.client().execute(() -> EquipmentQuickUseClientState.apply(payload)));
        ClientPlayNetworking.registerGlobalReceiver(FieldUpgradeSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> FieldUpgradeClientData.apply(payload)));
        // The Freaktofen payload's contents are not read here. Its arrival alone triggers the
        // overlay.
        ClientPlayNetworking.registerGlobalReceiver(FreaktofenPayload.TYPE,
                (payload, context) -> context.client().execute(ZombieHUDOverlay::showFreaktofenOverlay));
        ClientPlayNetworking.registerGlobalReceiver(ZombieConfigSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ZombieClientConfigHandler.openScreen(payload)));
        // Like the Freaktofen case, the payload only acts as a signal to open the HUD
        // customization screen.
        ClientPlayNetworking.registerGlobalReceiver(ZombieHudOpenPayload.TYPE,
                (payload, context) -> context.client().execute(ZombieClientConfigHandler::openHudCustomizationScreen));
        ClientPlayNetworking.registerGlobalReceiver(ZombiePointPopupPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ZombieHUDOverlay.showPointPopup(payload.text())));
        ClientPlayNetworking.registerGlobalReceiver(GobblegumSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> GobblegumClientData.apply(payload)));
        // The same payload feeds two client stores inside one task, so both see the new timers
        // before any other client task runs.
        ClientPlayNetworking.registerGlobalReceiver(PowerupTimerSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
            PowerupClientData.setTimers(payload);
            PowerupTimerClientData.apply(payload);
        }));
        // The doors and the split-purchase flag are set in a single call, so the door list and the
        // flag always come from the same packet.
        ClientPlayNetworking.registerGlobalReceiver(ZombieDoorPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setDoors(payload.doors(), payload.splitPurchaseEnabled())));
        ClientPlayNetworking.registerGlobalReceiver(ZombieWallBuyPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setWallBuys(payload.wallBuys())));
        ClientPlayNetworking.registerGlobalReceiver(ZombieJukeboxPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setJukeboxes(payload.jukeboxes())));
        ClientPlayNetworking.registerGlobalReceiver(ZombiePerkSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setPerkNames(payload.perkNames())));
        ClientPlayNetworking.registerGlobalReceiver(ZombieRoundEnemySyncPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setRoundEnemyIds(payload.enemyIds())));
        ClientPlayNetworking.registerGlobalReceiver(ZombieDamageIndicatorPayload.TYPE,
                (payload, context) -> context.client().execute(() -> ZombieDamageIndicatorRenderer.show(payload)));
        // Visibility is keyed by entity id, so a personal drop can be shown or hidden for this
        // client alone.
        ClientPlayNetworking.registerGlobalReceiver(PersonalDropVisibilityPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                PersonalDropClientVisuals.apply(payload.entityId(), payload.visible())));
        // The downed flag and the action-blocked flag are updated together from one packet.
        ClientPlayNetworking.registerGlobalReceiver(ZombieDownedStatePayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setActionState(payload.downed(), payload.actionBlocked())));
        ClientPlayNetworking.registerGlobalReceiver(ZombieGameOverPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setGameOver(payload.active(), payload.totalSeconds())));
        // One HUD snapshot covers many fields, and applyHud copies them all in a single client
        // task.
        ClientPlayNetworking.registerGlobalReceiver(ZombieHudSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() -> applyHud(payload)));
        // Player scores are also written by applyHud, so whichever of the two payloads is
        // processed last sets the displayed scores.
        ClientPlayNetworking.registerGlobalReceiver(ZombieScoreboardSyncPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ClientZombiesData.setPlayerScores(payload.scores())));
        // Chunks are handed over in the order the client executor runs them, which is the order
        // they were queued.
        ClientPlayNetworking.registerGlobalReceiver(ZombieJukeboxAudioChunkPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieJukeboxClientAudio.acceptChunk(payload)));
        // The stop payload carries nothing that is used here. Receiving it just calls stop.
        ClientPlayNetworking.registerGlobalReceiver(ZombieJukeboxAudioStopPayload.TYPE,
                (payload, context) -> context.client().execute(ZombieJukeboxClientAudio::stop));
        ClientPlayNetworking.registerGlobalReceiver(ZombieSoundPackCuePayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieSoundPackClientAudio.playCue(payload)));
        ClientPlayNetworking.registerGlobalReceiver(ZombieSoundPackQueryPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieSoundPackClientAudio.handleSoundPackQuery(payload)));
        // The two flags select whether sliding is allowed during Zombies games and outside them.
        ClientPlayNetworking.registerGlobalReceiver(ZombieSlideManager.SlideSettingsPayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieSlideClientHandler.applySettings(payload.duringZombiesGamesEnabled(), payload.outsideZombiesGamesEnabled())));
        // The server dictates the slide's start speed and its horizontal direction components.
        ClientPlayNetworking.registerGlobalReceiver(ZombieSlideManager.ForcedSlidePayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieSlideClientHandler.applyForcedSlide(payload.startSpeed(), payload.directionX(), payload.directionZ())));
        // Slide state is keyed by player id, so this client can track other players' slides as
        // well as its own.
        ClientPlayNetworking.registerGlobalReceiver(ZombieSlideManager.SlideStatePayload.TYPE,
                (payload, context) -> context.client().execute(() ->
                ZombieSlideClientHandler.applySlideState(payload.playerId(), payload.sliding())));
    }

    /**
     * Copies each field of the HUD snapshot into ClientZombiesData. It runs only from the
     * ZombieHudSyncPayload receiver, on the client thread.
     */
    private static void applyHud(ZombieHudSyncPayload payload) {
        ClientZombiesData.setZombiesRemaining(payload.zombiesRemaining());
        ClientZombiesData.setPlayerScores(payload.scores());
        ClientZombiesData.setMapName(payload.mapName());
        ClientZombiesData.setGameInProgress(payload.gameInProgress());
        ClientZombiesData.setCurrentRound(payload.currentRound());
        // Buildable parts, recipe availability, built and claimed flags and shield replacement are
        // all set in one call, so they change together.
        ClientZombiesData.setBuildableStatus(
                payload.buildableParts(),
                payload.zombieShieldRecipeAvailable(),
                payload.trampleSteamRecipeAvailable(),
                payload.zombieShieldBuilt(),
                payload.trampleSteamBuilt(),
                payload.trampleSteamClaimed(),
                payload.zombieShieldReplacementAvailable()
        );
        ClientZombiesData.setPackAPunchMaxLevel(payload.packAPunchMaxLevel());
        // Whether power is required and whether it is on are passed as a pair.
        ClientZombiesData.setPowerState(payload.powerRequired(), payload.powerOn());
        ClientZombiesData.setScrapEnabled(payload.scrapEnabled());
        ClientZombiesData.setZombieHealthBarEnabled(payload.zombieHealthBarEnabled());
        ClientZombiesData.setWunderfizzPosition(payload.wunderfizzPosition());
    }
}
