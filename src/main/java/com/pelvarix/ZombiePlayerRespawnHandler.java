/*
 * Sends a player who respawns during a running game back to the active map's spawn. Nothing
 * happens for non-server players, for players outside the game, when no map is active, or when the
 * map has no spawn.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombiePlayerRespawnHandler {
	private ZombiePlayerRespawnHandler() {
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
			return;
		}
		String activeMap = ZombieMapManager.getActiveMap();
		if (activeMap.isEmpty()) {
			return;
		}
		BlockPos spawnPos = ZombieMapManager.getMapSpawn(activeMap);
		if (spawnPos == null) {
			return;
		}
		// The teleport is handed to the server executor. It targets the overworld at the centre of
		// the spawn block in X and Z and at the block's bottom in Y, and keeps the player's
		// facing.
		player.server.execute(() -> player.teleportTo(
			player.server.overworld(),
			spawnPos.getX() + 0.5,
			spawnPos.getY(),
			spawnPos.getZ() + 0.5,
			player.getYRot(),
			player.getXRot()
		));
	}
}
