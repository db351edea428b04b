/*
 * Registers the two custom packets used by quick-use equipment: a server-to-client windup packet
 * that is applied to client state, and a client-to-server request carrying a holster tick count.
 * Both handlers defer their work through enqueueWork, so it runs on the game thread rather than
 * the network thread. The server handler then routes each request by its holsterTicks value,
 * either to releasing a held tomahawk or to starting the first equipment use.
 */
package com.pelvarix;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "pelvarix")
public final class EquipmentQuickUseNetwork {
    private EquipmentQuickUseNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads below are registered under this network version string.
        PayloadRegistrar registrar = event.registrar("1.0");
        registrar.playToClient(
                EquipmentWindupPayload.TYPE,
                EquipmentWindupPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> EquipmentQuickUseClientState.apply(payload))
        );
        registrar.playToServer(
                EquipmentQuickUsePayload.TYPE,
                EquipmentQuickUsePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The request is acted on only when the sender resolves to a server-side
                    // player; otherwise the packet is dropped without effect.
                    if (context.player() instanceof ServerPlayer player) {
                        // -1 signals releasing a held tomahawk; other negative values are ignored
                        if (payload.holsterTicks() == -1) {
                            EquipmentQuickUseManager.releaseHeldTomahawk(player);
                            return;
                        }
                        if (payload.holsterTicks() < 0) {
                            return;
                        }
                        // Zero and positive counts both reach this call unchanged.
                        EquipmentQuickUseManager.tryUseFirstEquipment(player, payload.holsterTicks());
                    }
                })
        );
    }
}
