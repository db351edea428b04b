package com.pelvarix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Releases the attachment locks that Mystery Box guns get during a game (TaczCompatibility.lockAttachments)
 * when a player leaves the game or the game ends. Without TaCZ no stack carries the marker.
 */
public final class TaczAttachmentGameLockHandler {

    private TaczAttachmentGameLockHandler() {
    }

    public static void releasePlayerLocks(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            release(inventory.getItem(slot));
        }
        release(player.containerMenu.getCarried());
    }

    private static void release(ItemStack stack) {
        if (TaczCompatibility.hasGameAttachmentLockMarker(stack)) {
            TaczCompatibility.setGameAttachmentLock(stack, false);
        }
    }
}
