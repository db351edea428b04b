/*
 * Shows the maps that exist among the configured ones as icons in a chest-style grid and acts on
 * clicks from the player who opened it. A plain left click on an icon closes the menu and starts
 * lobby selection for that map. A right click or shift-click marks the map as selected for
 * renaming, and a right click with an item on the cursor also makes that item the map's icon.
 * Page, selected map index and game mode live in three synced data slots. The screen reads them,
 * and every change ends in `rebuild` or `broadcastChanges` so the client sees it. Only a menu
 * built with a non-null owner fills `mapIds` and draws icons.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ZombieMapSelectMenu extends AbstractContainerMenu {
    private static final int SINGLE_CHEST_ROWS = 3;
    private static final int DOUBLE_CHEST_ROWS = 6;
    /**
     * Five rows of maps per page in the large menu, which keeps the sixth row free for the page
     * arrows at slots 45 and 53.
     */
    private static final int DOUBLE_CHEST_MAPS_PER_PAGE = 45;
    private static final int COLUMNS = 9;
    private static final int DATA_PAGE = 0;
    private static final int DATA_SELECTED = 1;
    private static final int DATA_MODE = 2;

    private final SimpleContainer icons;
    private final int chestRows;
    private final int chestSlots;
    private final int mapsPerPage;
    /**
     * Indexed by DATA_PAGE, DATA_SELECTED and DATA_MODE; added as data slots so the client screen
     * can read all three.
     */
    private final ContainerData data = new SimpleContainerData(3);
    private final ServerPlayer owner;
    /**
     * Stays empty when the owner is null, so every click and every rebuild on such a menu finds no
     * maps.
     */
    private final List<String> mapIds;

    public ZombieMapSelectMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, SINGLE_CHEST_ROWS);
    }

    public static ZombieMapSelectMenu large(int containerId, Inventory inventory) {
        return new ZombieMapSelectMenu(containerId, inventory, null, DOUBLE_CHEST_ROWS);
    }

    public ZombieMapSelectMenu(int containerId, Inventory inventory, ServerPlayer owner, int chestRows) {
        // Any row count other than the single-chest value gets the large menu type.
        super(chestRows == SINGLE_CHEST_ROWS ? (MenuType) ZombieModelRegistries.MAP_SELECT_MENU.get() : (MenuType) ZombieModelRegistries.MAP_SELECT_LARGE_MENU.get(), containerId);
        this.chestRows = chestRows;
        this.chestSlots = COLUMNS * chestRows;
        // Three rows give 27 maps per page, filling the whole grid; six rows give 45.
        this.mapsPerPage = chestRows == SINGLE_CHEST_ROWS ? COLUMNS * SINGLE_CHEST_ROWS : DOUBLE_CHEST_MAPS_PER_PAGE;
        this.icons = new SimpleContainer(chestSlots);
        this.owner = owner;
        this.mapIds = new ArrayList<>();
        if (owner != null) {
            for (String id : ZombieMapConfig.getKnownMapNames()) {
                if (ZombieMapManager.mapExists(id)) {
                    mapIds.add(id);
                }
            }
            // Sorting fixes the order, so page * mapsPerPage + slot always points to the same map
            // between rebuilds and clicks.
            mapIds.sort(Comparator.naturalOrder());
        }

        data.set(DATA_PAGE, 0);
        // A selected index of -1 means no map is selected; the screen hides its name editor when
        // it sees it.
        data.set(DATA_SELECTED, -1);
        // The mode starts as Grief (1) only when a Grief game is already active; otherwise it
        // starts as Standard (0).
        data.set(DATA_MODE, owner != null && ZombieLobbyManager.isGameActive()
                && ZombieLobbyManager.getGameMode() == ZombieLobbyManager.GameMode.GRIEF ? 1 : 0);
        addDataSlots(data);

        for (int slot = 0; slot < chestSlots; slot++) {
            // Slot n sits at column n % 9 and row n / 9, 18 pixels apart; slot 10 lands at (26,
            // 36). The items can be neither placed nor picked up, so icons stay display-only.
            addSlot(new Slot(icons, slot, 8 + (slot % COLUMNS) * 18, 18 + (slot / COLUMNS) * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
        }

        // The player inventory starts 32 pixels below the chest rows: y = 86 for three rows, and
        // the hotbar 58 pixels further down at 144.
        int inventoryY = 32 + chestRows * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                // Inventory indices 9 to 35 are the main rows; the loop below adds hotbar indices
                // 0 to 8.
                addSlot(new Slot(inventory, 9 + row * COLUMNS + column, 8 + column * 18, inventoryY + row * 18));
            }
        }
        for (int column = 0; column < COLUMNS; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, inventoryY + 58));
        }
        if (owner != null) {
            rebuild();
        }
    }

    public static boolean open(ServerPlayer player) {
        if (ZombieLobbyManager.isGameInProgress()) {
            player.sendSystemMessage(Component.literal("[Zombies] A game is already active.").withStyle(ChatFormatting.RED));
            return false;
        }
        if (ZombieMapConfig.getKnownMapNames().stream().noneMatch(ZombieMapManager::mapExists)) {
            player.sendSystemMessage(Component.literal("[Zombies] No configured maps found. Create one with /zombies map create <id>.").withStyle(ChatFormatting.RED));
            return false;
        }
        // Counts the same existing maps that the constructor will list, so the size chosen here
        // matches the menu's content.
        long existingMaps = ZombieMapConfig.getKnownMapNames().stream().filter(ZombieMapManager::mapExists).count();
        // More than 27 maps switch to the double chest: 28 maps give one page of 45, and 50 maps
        // give two pages.
        int chestRows = existingMaps > SINGLE_CHEST_ROWS * COLUMNS ? DOUBLE_CHEST_ROWS : SINGLE_CHEST_ROWS;
        // The factory ignores its own player argument and makes the captured player the owner.
        player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) -> new ZombieMapSelectMenu(id, inventory, player, chestRows), Component.literal("Select Zombies Map")));
        return true;
    }

    private static String label(MapData map) {
        // A null or blank display name falls back to the internal map name.
        return map.menuDisplayName != null && !map.menuDisplayName.isBlank() ? map.menuDisplayName : map.mapName;
    }

    private ItemStack iconFor(String mapId) {
        // Reads the map's config on every call, so each rebuild shows the saved icon and name.
        MapData map = ZombieMapConfig.loadMap(mapId);
        Item item = Items.GRASS_BLOCK;
        // Item ids that are missing, fail to parse or are not in the item registry leave the grass
        // block icon.
        if (map.menuIconItemId != null && !map.menuIconItemId.isBlank()) {
            ResourceLocation id = ResourceLocation.tryParse(map.menuIconItemId);
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                item = BuiltInRegistries.ITEM.get(id);
            }
        }
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(label(map)).withStyle(ChatFormatting.GOLD));
        return stack;
    }

    private void rebuild() {
        if (owner == null) return;
        // Clears every chest slot, including the arrow slots, so a stale arrow or icon from the
        // previous page never stays.
        for (int slot = 0; slot < chestSlots; slot++) icons.setItem(slot, ItemStack.EMPTY);
        int start = getPage() * mapsPerPage;
        // On page 1 with 45 per page, start is 45; with 50 maps only slots 0 to 4 get icons.
        for (int slot = 0; slot < mapsPerPage && (start + slot) < mapIds.size(); slot++) {
            icons.setItem(slot, iconFor(mapIds.get(start + slot)));
        }
        if (chestRows == DOUBLE_CHEST_ROWS && getPage() > 0) {
            ItemStack previous = new ItemStack(Items.ARROW);
            previous.set(DataComponents.CUSTOM_NAME, Component.literal("Previous page"));
            icons.setItem(45, previous);
        }
        // The next arrow shows only while maps remain past this page: with 50 maps, page 0 covers
        // up to index 44, so it shows.
        if (chestRows == DOUBLE_CHEST_ROWS && start + mapsPerPage < mapIds.size()) {
            ItemStack next = new ItemStack(Items.ARROW);
            next.set(DataComponents.CUSTOM_NAME, Component.literal("Next page"));
            icons.setItem(53, next);
        }
        broadcastChanges();
    }

    public ZombieLobbyManager.GameMode getSelectedGameMode() {
        return data.get(DATA_MODE) == 1 ? ZombieLobbyManager.GameMode.GRIEF : ZombieLobbyManager.GameMode.STANDARD;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids 100 and 101 come from the screen's mode panel as 100 + slot. Only the owner, at
        // permission level 2 and with no game in progress, may switch mode.
        if ((id != 100 && id != 101) || !(player instanceof ServerPlayer serverPlayer) || serverPlayer != owner || !serverPlayer.hasPermissions(2) || ZombieLobbyManager.isGameInProgress()) return false;
        data.set(DATA_MODE, id == 101 ? 1 : 0);
        broadcastChanges();
        return true;
    }

    public int getChestRows() { return chestRows; }

    public int getMapsPerPage() { return mapsPerPage; }

    public int getPage() { return data.get(DATA_PAGE); }

    public int getSelectedIndex() { return data.get(DATA_SELECTED); }

    public int getTotalPages() {
        // Ceiling division with a minimum of one: 46 maps at 45 per page give 2 pages, and 0 maps
        // still give 1.
        return Math.max(1, (mapIds.size() + mapsPerPage - 1) / mapsPerPage);
    }

    private String selectedMapId() {
        int selected = getSelectedIndex();
        // An index of -1 or an index past the list yields null, which every caller treats as
        // nothing selected.
        return selected >= 0 && selected < mapIds.size() ? mapIds.get(selected) : null;
    }

    public void renameSelected(ServerPlayer player, String value) {
        // The same owner, permission and no-game checks as the click handlers; a failed check
        // returns without a message.
        if (owner != player || !player.hasPermissions(2) || ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        String mapId = selectedMapId();
        if (mapId == null || value == null) {
            return;
        }
        String displayName = value.strip();
        // The length is checked after stripping, so padding doesn't count, and anything over 48
        // characters is dropped silently.
        if (displayName.length() > 48) {
            return;
        }

        MapData map = ZombieMapConfig.loadMap(mapId);
        // A blank name resets the display name to the internal id.
        map.menuDisplayName = displayName.isBlank() ? mapId : displayName;
        ZombieMapConfig.saveMap(map);
        rebuild();
        player.sendSystemMessage(Component.literal("[Zombies] Map display name updated. Internal ID: " + mapId)
                .withStyle(ChatFormatting.GREEN));
    }


    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks outside the chest grid, including those on the player inventory and negative ids,
        // go to the normal container handling.
        if (slotId < 0 || slotId >= chestSlots) { super.clicked(slotId, button, clickType, player); return; }
        // Clicks on the chest from anyone but the owner at permission level 2 are ignored.
        if (!(player instanceof ServerPlayer serverPlayer) || serverPlayer != owner || !serverPlayer.hasPermissions(2)) return;
        if (ZombieLobbyManager.isGameInProgress()) { serverPlayer.closeContainer(); return; }
        // Paging clears the selection so that an index on the old page can't stay selected for
        // renaming.
        if (chestRows == DOUBLE_CHEST_ROWS && slotId == 45 && getPage() > 0) {
            data.set(DATA_PAGE, getPage() - 1);
            data.set(DATA_SELECTED, -1);
            rebuild();
            return;
        }
        if (chestRows == DOUBLE_CHEST_ROWS && slotId == 53 && getPage() < getTotalPages() - 1) {
            data.set(DATA_PAGE, getPage() + 1);
            data.set(DATA_SELECTED, -1);
            rebuild();
            return;
        }
        // Only happens in the large menu: the bottom-row slots that are not usable arrows do
        // nothing.
        if (slotId >= mapsPerPage) return;
        // On page 1 with 45 per page, slot 3 maps to index 48; an index past the end of the list
        // is ignored.
        int mapIndex = getPage() * mapsPerPage + slotId;
        if (mapIndex >= mapIds.size()) return;
        String mapId = mapIds.get(mapIndex);
        // Right-click or shift-click selects the map. The synced index makes the screen open its
        // name editor.
        if (button == 1 || clickType == ClickType.QUICK_MOVE) {
            data.set(DATA_SELECTED, mapIndex);
            ItemStack carried = getCarried();
            // With an item on the cursor, a right click stores that item's registry id as the
            // icon. The carried stack is left as it is.
            if (button == 1 && !carried.isEmpty()) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(carried.getItem());
                if (itemId != null && carried.getItem() != Items.AIR) {
                    MapData map = ZombieMapConfig.loadMap(mapId);
                    map.menuIconItemId = itemId.toString();
                    ZombieMapConfig.saveMap(map);
                    rebuild();
                }
            } else {
                // Shift-clicks, and right clicks with an empty cursor, only explain how to edit.
                serverPlayer.sendSystemMessage(Component.literal("[Zombies] Editing '" + mapId + "'. Enter a display name below, or right-click its icon with an item on your cursor to change the icon.").withStyle(ChatFormatting.YELLOW));
            }
            broadcastChanges();
            return;
        }
        // Only a plain left click starts a map. Existence and game state are checked again after
        // closing, since either may have changed while the menu was open.
        if (button == 0 && clickType == ClickType.PICKUP) {
            serverPlayer.closeContainer();
            if (ZombieMapManager.mapExists(mapId) && !ZombieLobbyManager.isGameInProgress()) {
                ZombieLobbyManager.selectLobbyMap(serverPlayer.server.overworld(), mapId, getSelectedGameMode());
            }
        }
    }

    /**
     * Returning EMPTY means shift-clicking in the player inventory moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slotIndex) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
