/*
 * Lets a player edit a wall buy's weapon or ammo item list in a 27-slot chest screen. openEditor
 * finds the wall buy the player is looking at, fills a container with its current items, stores a
 * pending edit keyed by the player's UUID and opens the menu. When that player next closes a
 * container, onContainerClose removes the pending edit, copies the non-empty stacks, saves them
 * and rebroadcasts the map's wall-buy data. Each player has at most one pending edit.
 */
package com.pelvarix;

import com.pelvarix.config.WallBuyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieWallBuyEditorHandler {
    /**
     * The container is the same object the opened chest menu reads and writes, so the close
     * handler sees the player's final arrangement.
     */
    private record PendingEdit(String mapName, String frameUUID, String type, SimpleContainer container) {
    }

    /**
     * A second openEditor call by the same player replaces that player's earlier entry.
     */
    private static final Map<UUID, PendingEdit> PENDING_EDITS = new HashMap<>();

    private ZombieWallBuyEditorHandler() {
    }

    public static ZombieWallBuyManager.Result openEditor(ServerPlayer player, String mapName, String type) {
        WallBuyData wallBuy = ZombieWallBuyManager.findLookedAtWallBuy(player, mapName);
        if (wallBuy == null) {
            return new ZombieWallBuyManager.Result(false,
                "You must be looking directly at a registered wall buy item frame.");
        }

        SimpleContainer container = new SimpleContainer(27);
        // Any type other than "weapon", ignoring case, edits the ammo list; for example, both
        // "AMMO" and "x" select ammo.
        List<WallBuyData.ItemEntry> existing = type.equalsIgnoreCase("weapon")
                ? wallBuy.weaponItems
                : wallBuy.ammoItems;
        if (existing != null) {
            // At most 27 entries are loaded, and the save on close writes only what the container
            // holds at that point.
            for (int index = 0; index < existing.size() && index < container.getContainerSize(); index++) {
                ItemStack stack = existing.get(index).toStack(player.registryAccess());
                container.setItem(index, stack);
            }
        }

        // Close any open container first so its close event does not consume the new entry.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }

        PENDING_EDITS.put(player.getUUID(), new PendingEdit(mapName.toLowerCase(), wallBuy.itemFrameUUID, type, container));

        // The title and the chosen list follow the same case-insensitive "weapon" test.
        String title = (type.equalsIgnoreCase("weapon") ? "Weapon" : "Ammo") + " Wall Buy Contents";
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal(title);
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                return ChestMenu.threeRows(id, inventory, container);
            }
        });

        return new ZombieWallBuyManager.Result(true,
            "Opened " + type + " editor. Close it to save the exact stacks and modded weapon data.");
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Removing the entry means only the first close after opening saves; closes with no
        // pending edit are ignored.
        PendingEdit edit = PENDING_EDITS.remove(player.getUUID());
        if (edit == null) {
            return;
        }

        // Empty slots are skipped, so the saved list has no gaps; each stack is copied so the
        // saved list is separate from the container.
        List<ItemStack> items = new ArrayList<>();
        for (int index = 0; index < edit.container().getContainerSize(); index++) {
            ItemStack stack = edit.container().getItem(index);
            if (!stack.isEmpty()) {
                items.add(stack.copy());
            }
        }

        // Saving and rebroadcasting need a ServerLevel; the confirmation message is sent either
        // way.
        if (player.level() instanceof ServerLevel level) {
            ZombieWallBuyManager.saveWallBuyContents(level, edit.mapName(), edit.frameUUID(), edit.type(), items);
            ZombieWallBuyBroadcast.broadcast(level, edit.mapName());
        }
        player.sendSystemMessage(Component.literal("§a[Zombies] " + edit.type() + " wall buy contents saved."));
    }
}
