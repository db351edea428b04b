/*
 * Registers the clientbound box-list payload under protocol version "1.0".
 */
package com.pelvarix;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class MysteryBoxNetwork {
    private MysteryBoxNetwork() {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1.0").playToClient(
                MysteryBoxPayload.TYPE,
                MysteryBoxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientMysteryBoxData.setBoxes(payload.boxes()))
        );
    }
}
