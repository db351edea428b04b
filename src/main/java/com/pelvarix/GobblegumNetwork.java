/*
 * Registers the mod's two payloads under protocol version "1.0": the server-to-client sync is
 * applied to GobblegumClientData, and the client-to-server use request runs
 * GobblegumManager.useHeld. Both handlers enqueue their work onto the main thread instead of
 * running on the network thread.
 */
package com.pelvarix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "pelvarix")
public final class GobblegumNetwork {
	private GobblegumNetwork() {
	}

	@SubscribeEvent
	public static void registerPayloads(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("1.0");
		registrar.playToClient(
				GobblegumSyncPayload.TYPE,
				GobblegumSyncPayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> GobblegumClientData.apply(payload))
		);
		registrar.playToServer(
				GobblegumUsePayload.TYPE,
				GobblegumUsePayload.STREAM_CODEC,
				(payload, context) -> context.enqueueWork(() -> {
					Player contextPlayer = context.player();
					if (!(contextPlayer instanceof ServerPlayer player)) {
						return;
					}
					// Requests from dead, spectating, downed or bled-out players are ignored, so a
					// use packet alone cannot trigger a gum in those states.
					if (!player.isAlive() || player.isSpectator()
							|| ZombieSpectateHandler.isDowned(player.getUUID())
							|| ZombieSpectateHandler.isBledOut(player.getUUID())) {
						return;
					}
					GobblegumManager.useHeld(player);
				})
		);
	}
}
