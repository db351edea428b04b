/*
 * Declares every custom payload the Zombies mode sends in either direction, wires the server-side
 * receivers for client requests, and provides helpers to send a payload to one player or to every
 * player. registerPayloadTypes pairs each type with its STREAM_CODEC in the S2C or C2S registry.
 * The C2S receivers queue their work on the server through context.server().execute and hand the
 * sending player to a manager class. EquipmentQuickUseNetwork and GobblegumNetwork finish the
 * setup at the end. send and sendToAll first check that the target can receive the payload's type
 * and skip players who cannot.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FabricZombiesNetworking {
    private FabricZombiesNetworking() {}

    /**
     * Run this during common initialization. FabricZombiesClientNetworking.register binds its
     * client receivers to the S2C types registered here.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playS2C().register(EquipmentWindupPayload.TYPE, EquipmentWindupPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(FieldUpgradeSyncPayload.TYPE, FieldUpgradeSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(FreaktofenPayload.TYPE, FreaktofenPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(GobblegumSyncPayload.TYPE, GobblegumSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(MysteryBoxPayload.TYPE, MysteryBoxPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(PersonalDropVisibilityPayload.TYPE, PersonalDropVisibilityPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(PowerupTimerSyncPayload.TYPE, PowerupTimerSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieConfigSyncPayload.TYPE, ZombieConfigSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieDamageIndicatorPayload.TYPE, ZombieDamageIndicatorPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieDoorPayload.TYPE, ZombieDoorPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieDownedStatePayload.TYPE, ZombieDownedStatePayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieGameOverPayload.TYPE, ZombieGameOverPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieHudSyncPayload.TYPE, ZombieHudSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieScoreboardSyncPayload.TYPE, ZombieScoreboardSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieHudOpenPayload.TYPE, ZombieHudOpenPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieJukeboxAudioChunkPayload.TYPE, ZombieJukeboxAudioChunkPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieJukeboxAudioStopPayload.TYPE, ZombieJukeboxAudioStopPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieJukeboxPayload.TYPE, ZombieJukeboxPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombiePerkSyncPayload.TYPE, ZombiePerkSyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombiePointPopupPayload.TYPE, ZombiePointPopupPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieRoundEnemySyncPayload.TYPE, ZombieRoundEnemySyncPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieSoundPackCuePayload.TYPE, ZombieSoundPackCuePayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieSoundPackQueryPayload.TYPE, ZombieSoundPackQueryPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieWallBuyPayload.TYPE, ZombieWallBuyPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieSlideManager.SlideSettingsPayload.TYPE, ZombieSlideManager.SlideSettingsPayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieSlideManager.ForcedSlidePayload.TYPE, ZombieSlideManager.ForcedSlidePayload.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ZombieSlideManager.SlideStatePayload.TYPE, ZombieSlideManager.SlideStatePayload.STREAM_CODEC);

        // Registering a C2S type only makes it decodable. The receivers that act on it are
        // attached separately by registerGlobalReceiver.
        PayloadTypeRegistry.playC2S().register(EquipmentQuickUsePayload.TYPE, EquipmentQuickUsePayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(FieldUpgradeUsePayload.TYPE, FieldUpgradeUsePayload.STREAM_CODEC);
        // Only the sending player matters here. The payload's contents are never read.
        ServerPlayNetworking.registerGlobalReceiver(FieldUpgradeUsePayload.TYPE, (payload, context) ->
                context.server().execute(() -> FieldUpgradeManager.tryActivate(context.player())));
        PayloadTypeRegistry.playC2S().register(GobblegumUsePayload.TYPE, GobblegumUsePayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(SelfReviveUsePayload.TYPE, SelfReviveUsePayload.STREAM_CODEC);
        // The payload's holding flag is forwarded for the sender, so the handler receives both the
        // pressed state and the released state.
        ServerPlayNetworking.registerGlobalReceiver(SelfReviveUsePayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieSpectateHandler.setSelfReviveHolding(context.player(), payload.holding())));
        PayloadTypeRegistry.playC2S().register(ZombieConfigUpdatePayload.TYPE, ZombieConfigUpdatePayload.STREAM_CODEC);
        // Handles a config change from a client: it applies, saves and rebroadcasts the values,
        // then confirms to the sender.
        ServerPlayNetworking.registerGlobalReceiver(ZombieConfigUpdatePayload.TYPE, (payload, context) ->
                context.server().execute(() -> {
                    net.minecraft.class_3222 player = context.player();
                    // Returns before anything changes unless the sender passes the method_14569
                    // check against the server's method_3760() list. A rejected sender gets no
                    // reply.
                    if (!player.field_13995.method_3760().method_14569(player.method_7334())) {
                        return;
                    }
                    // The new values are applied before the save and before the broadcasts, so the
                    // saved file and the synced clients both get the updated settings.
                    ZombieConfigOptions.apply(payload.values());
                    ZombiesConfig.SPEC.save();
                    // Slide settings are pushed to all players because the applied values may have
                    // changed whether sliding is allowed.
                    ZombieSlideManager.broadcastSettings(player.field_13995);
                    String activeMap = ZombieMapManager.getActiveMap();
                    // A null or blank active map means there are no doors to resend, so the door
                    // broadcast is skipped.
                    if (activeMap != null && !activeMap.isBlank()) {
                        ZombieDoorManager.broadcastDoors(player.field_13995.method_30002(), activeMap);
                    }
                    // The HUD is resynced in every case so that clients pick up options such as
                    // scrap or health bars right away.
                    ZombieRoundManager.syncHud(player.field_13995.method_30002());
                    // The confirmation goes only to the player who sent the update, not to every
                    // player.
                    player.method_43496(net.minecraft.class_2561.method_43470("§a[Zombies] Config updated."));
                }));
        PayloadTypeRegistry.playC2S().register(ZombieDoorHoldPayload.TYPE, ZombieDoorHoldPayload.STREAM_CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ZombieDoorHoldPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieDoorInteractionHandler.setDoorHoldState(context.player(), payload)));
        PayloadTypeRegistry.playC2S().register(ZombieSoundPackStatusPayload.TYPE, ZombieSoundPackStatusPayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ZombieSlideManager.SlideStartPayload.TYPE, ZombieSlideManager.SlideStartPayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ZombieSlideManager.SlideStopPayload.TYPE, ZombieSlideManager.SlideStopPayload.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ZombieSlideManager.SlideSettingsRequestPayload.TYPE, ZombieSlideManager.SlideSettingsRequestPayload.STREAM_CODEC);
        // Only the slide start request carries data, its start speed. The stop and
        // settings-request payloads act purely as signals for their sender.
        ServerPlayNetworking.registerGlobalReceiver(ZombieSlideManager.SlideStartPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieSlideManager.startSlide(context.player(), payload.startSpeed())));
        ServerPlayNetworking.registerGlobalReceiver(ZombieSlideManager.SlideStopPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieSlideManager.stopSlide(context.player())));
        ServerPlayNetworking.registerGlobalReceiver(ZombieSlideManager.SlideSettingsRequestPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieSlideManager.sendSettings(context.player())));
        // The sound pack status is passed through whole along with the reporting player.
        ServerPlayNetworking.registerGlobalReceiver(ZombieSoundPackStatusPayload.TYPE, (payload, context) ->
                context.server().execute(() -> ZombieSoundPack.handleClientStatus(context.player(), payload)));

        // These calls come after the local registrations and add the remaining equipment and
        // gobblegum networking.
        EquipmentQuickUseNetwork.register();
        GobblegumNetwork.register();
    }

    /**
     * Sends a payload to one player. A null player, or a player whose connection cannot take this
     * payload type, is skipped without error.
     */
    public static void send(net.minecraft.class_3222 player, net.minecraft.class_8710 payload) {
        // canSend checks the type returned by method_56479() against what the player's client
        // registered, so clients without a receiver for it never get the packet.
        if (player != null && ServerPlayNetworking.canSend(player, payload.method_56479())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Broadcasts a payload by sending it to each player. A null server does nothing.
     */
    public static void sendToAll(net.minecraft.server.MinecraftServer server, net.minecraft.class_8710 payload) {
        if (server == null) {
            return;
        }
        // Each player goes through send, so the per-player canSend check still applies and one
        // unsupported client does not stop the others from receiving it.
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
            send(player, payload);
        }
    }
}
