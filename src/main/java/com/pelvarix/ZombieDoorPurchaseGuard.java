/*
 * Runs at the highest priority on right-clicks so that a player who is not in the running game
 * cannot buy a closed door of the active map. The click is cancelled with FAIL and the player is
 * told to join first. Players who are in the game are left to the normal purchase handling.
 */
package com.pelvarix;

import com.pelvarix.config.DoorData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieDoorPurchaseGuard {
    private ZombieDoorPurchaseGuard() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDoorBlockClicked(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide() || !ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Acts only while a game runs and the clicker is outside it; in-game players pass through
        // untouched.
        if (!ZombieLobbyManager.isGameInProgress() || ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap == null || activeMap.isBlank()) {
            return;
        }

        DoorData door = ZombieDoorManager.findDoorAtPosition(activeMap, event.getPos());
        if (door == null || door.open) {
            return;
        }

        // FAIL rather than SUCCESS, so the click is reported as refused and the door block's own
        // interaction does not run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        player.displayClientMessage(Component.literal("§cJoin the Zombies game before buying a door."), true);
    }
}
