/*
 * Registers both field upgrade packets under protocol version 1.0 when NeoForge collects payload
 * handlers. The server-to-client sync payload is passed to FieldUpgradeClientData.apply, and the
 * client-to-server use payload calls FieldUpgradeManager.tryActivate for the sender. Both handlers
 * enqueue their work on the main thread, not the network thread.
 */
package com.pelvarix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "pelvarix")
public final class FieldUpgradeNetwork {
    private FieldUpgradeNetwork() {}

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1.0");
        registrar.playToClient(
                FieldUpgradeSyncPayload.TYPE,
                FieldUpgradeSyncPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> FieldUpgradeClientData.apply(payload))
        );
        registrar.playToServer(
                FieldUpgradeUsePayload.TYPE,
                FieldUpgradeUsePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    // Only a server-side player can activate an upgrade; any other context player
                    // is ignored.
                    if (contextPlayer instanceof ServerPlayer serverPlayer) {
                        FieldUpgradeManager.tryActivate(serverPlayer);
                    }
                })
        );
    }
}
