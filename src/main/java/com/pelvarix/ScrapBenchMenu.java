/*
 * Container menu for the Scrap Bench: 18 shop slots in a grid 3 wide and 6 tall above the player's
 * inventory, plus 20 synced data values holding each slot's cost, the selected slot and an editor
 * flag. The client constructor builds empty placeholders that the server fills through the data
 * slots; the server constructor receives the catalog and costs from ScrapBenchBlock. Buttons drive
 * everything through clickMenuButton: selecting a slot, buying it for Scrap in a running game, or
 * changing its cost in editor mode. Editors can place items into shop slots, and closing the menu
 * writes the catalog back through ScrapBenchBlock.saveCatalog.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ScrapBenchMenu extends AbstractContainerMenu {
    public static final int SHOP_SLOTS = 18;
    /**
     * Button ids 1000 to 1017 select shop slots 0 to 17; the other ids are single actions.
     */
    public static final int SELECT_SLOT_BUTTON_BASE = 1000;
    public static final int BUY_BUTTON = 2000;
    public static final int COST_MINUS_500 = 2100;
    public static final int COST_MINUS_100 = 2101;
    public static final int COST_MINUS_10 = 2102;
    public static final int COST_PLUS_10 = 2103;
    public static final int COST_PLUS_100 = 2104;
    public static final int COST_PLUS_500 = 2105;

    /**
     * Data layout: indices 0-17 hold the costs of shop slots 0-17, index 18 is the selected slot,
     * and index 19 is 1 in editor mode and 0 otherwise.
     */
    private static final int SELECTED_DATA = 18;
    private static final int EDITOR_DATA = 19;
    private static final int DATA_SIZE = 20;

    private final SimpleContainer shop;
    private final ContainerData data;
    private final String mapName;

    /**
     * Client-side constructor with an empty container and zeroed data, which the server's values
     * replace once they sync.
     */
    public ScrapBenchMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(SHOP_SLOTS), new SimpleContainerData(DATA_SIZE), "");
    }

    public ScrapBenchMenu(int containerId, Inventory inventory, SimpleContainer shop, int[] costs, boolean editor, String mapName) {
        this(containerId, inventory, shop, createData(costs, editor), mapName);
    }

    private ScrapBenchMenu(int containerId, Inventory inventory, SimpleContainer shop, ContainerData data, String mapName) {
        super((MenuType<?>) ZombieModelRegistries.SCRAP_BENCH_MENU.get(), containerId);
        this.shop = shop;
        this.data = data;
        this.mapName = mapName == null ? "" : mapName;
        // Throws if the shop container has fewer than 18 slots or the data fewer than 20 values.
        checkContainerSize(shop, SHOP_SLOTS);
        checkContainerDataCount(data, DATA_SIZE);
        shop.startOpen(inventory.player);

        // Shop grid: slot = column + row * 3, placed 18 pixels apart from (12, 20). For example,
        // shop slot 7 is row 2, column 1 at (30, 56). These become menu slots 0-17, which
        // quickMoveStack relies on.
        for (int row = 0; row < 6; ++row) {
            for (int column = 0; column < 3; ++column) {
                int slot = column + row * 3;
                addSlot(new ShopSlot(shop, slot, 12 + column * 18, 20 + row * 18));
            }
        }

        // Main inventory indices 9-35, then hotbar indices 0-8, become menu slots 18-44 and 45-53.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 12 + column * 18, 148 + row * 18));
            }
        }
        for (int column = 0; column < 9; ++column) {
            addSlot(new Slot(inventory, column, 12 + column * 18, 206));
        }
        // Registers the 20 values so changes made on the server reach the client.
        addDataSlots(data);
    }

    /**
     * Copies costs into indices 0-17 and uses 0 for a null array, missing entries or negative
     * costs. It starts with slot 0 selected and stores the editor flag as 1 or 0.
     */
    private static ContainerData createData(int[] costs, boolean editor) {
        SimpleContainerData data = new SimpleContainerData(DATA_SIZE);
        for (int slot = 0; slot < SHOP_SLOTS; ++slot) {
            int cost = costs != null && slot < costs.length ? costs[slot] : 0;
            data.set(slot, Math.max(0, cost));
        }
        data.set(SELECTED_DATA, 0);
        data.set(EDITOR_DATA, editor ? 1 : 0);
        return data;
    }

    public boolean isEditor() {
        return data.get(EDITOR_DATA) != 0;
    }

    /**
     * Clamps to 0-17 so a stray stored value cannot index outside the shop.
     */
    public int getSelectedShopSlot() {
        return Math.max(0, Math.min(SHOP_SLOTS - 1, data.get(SELECTED_DATA)));
    }

    public ItemStack getSelectedStack() {
        return shop.getItem(getSelectedShopSlot());
    }

    public int getSelectedCost() {
        return Math.max(0, data.get(getSelectedShopSlot()));
    }

    public int getCost(int slot) {
        if (slot < 0 || slot >= SHOP_SLOTS) {
            return 0;
        }
        return Math.max(0, data.get(slot));
    }

    /**
     * Slot selection is handled before the ServerPlayer check, so it runs on both sides. Every
     * other button is server-only and returns false on the client.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId >= SELECT_SLOT_BUTTON_BASE && buttonId < SELECT_SLOT_BUTTON_BASE + SHOP_SLOTS) {
            data.set(SELECTED_DATA, buttonId - SELECT_SLOT_BUTTON_BASE);
            broadcastChanges();
            return true;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // A purchase runs every check before taking Scrap: buying mode and game membership, a
        // non-empty selection, the per-game Self Revive Kit limit, carry limits, then weapon
        // validation or inventory room. Only then is the cost removed, and a weapon grant that
        // fails afterwards refunds it.
        if (buttonId == BUY_BUTTON) {
            if (isEditor() || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
                return false;
            }
            ItemStack configured = getSelectedStack();
            if (configured.isEmpty()) {
                serverPlayer.displayClientMessage(Component.literal("Select an item first."), true);
                return true;
            }
            // The configured stack stays in the shop; the player receives a copy.
            ItemStack reward = configured.copy();
            boolean selfReviveKit = reward.is((Item) ZombieModelRegistries.SELFRVIVE_ITEM.get());
            int purchasedCount = reward.getCount();
            if (selfReviveKit && !ZombiePlayerStats.canCraftSelfReviveKits(serverPlayer, purchasedCount)) {
                serverPlayer.displayClientMessage(Component.literal("You can only craft " + ZombiesConfig.INSTANCE.selfReviveKitCraftLimit.get() + " Self Revive Kits per game."), true);
                return true;
            }
            // A negative configured carry limit skips this check. A refusal returns here without a
            // message of its own.
            if (ZombieEquipmentManager.getConfiguredInGameCarryLimit(reward) >= 0
                    && !ZombieEquipmentManager.canReceiveEquipment(serverPlayer, reward)) {
                return true;
            }

            boolean rangedWeapon = ZombieWeaponAmmoManager.supportsWeaponReserve(reward);
            boolean meleeWeapon = ZombieWeaponAmmoManager.isMeleeWeapon(reward);
            if (rangedWeapon || meleeWeapon) {
                ZombieWeaponAmmoManager.WeaponGrantResult validation = rangedWeapon
                        ? ZombieWeaponAmmoManager.validateRangedWeaponGrant(serverPlayer, reward)
                        : ZombieWeaponAmmoManager.validateMeleeWeaponGrant(serverPlayer, reward);
                if (!validation.success()) {
                    serverPlayer.displayClientMessage(Component.literal(validation.message()), true);
                    return true;
                }
                if (rangedWeapon) {
                    // prepareGrantedWeapon is called only for ranged weapons, and only after
                    // validation passed.
                    ZombieWeaponAmmoManager.prepareGrantedWeapon(serverPlayer, reward, 0, true);
                }
            } else if (!canFitInInventory(serverPlayer, reward)) {
                serverPlayer.displayClientMessage(Component.literal("Your inventory does not have room for that item."), true);
                return true;
            }

            int cost = getSelectedCost();
            // A false result ends the purchase with nothing granted.
            if (!ZombiePlayerStats.removeScrap(serverPlayer, cost)) {
                return true;
            }
            if (rangedWeapon || meleeWeapon) {
                ZombieWeaponAmmoManager.WeaponGrantResult granted = rangedWeapon
                        ? ZombieWeaponAmmoManager.grantPreparedRangedWeapon(serverPlayer, reward)
                        : ZombieWeaponAmmoManager.grantPreparedMeleeWeapon(serverPlayer, reward);
                if (!granted.success()) {
                    ZombiePlayerStats.addScrap(serverPlayer, cost);
                    serverPlayer.displayClientMessage(Component.literal(granted.message()), true);
                    return true;
                }
            } else {
                // Non-weapons go straight into the inventory after canFitInInventory has confirmed
                // room.
                serverPlayer.getInventory().add(reward);
                serverPlayer.getInventory().setChanged();
                serverPlayer.inventoryMenu.broadcastChanges();
            }
            // The kit count is recorded only after the item was handed over, so refused purchases
            // don't use up the limit.
            if (selfReviveKit) {
                ZombiePlayerStats.recordSelfReviveKitsCrafted(serverPlayer, purchasedCount);
            }
            serverPlayer.displayClientMessage(Component.literal("Purchased "
                    + TaczCompatibility.getWeaponDisplayName(configured)
                    + " for " + cost + " Scrap"), true);
            return true;
        }

        if (!isEditor()) {
            return false;
        }
        // Editor cost buttons; any other id maps to 0 and is rejected.
        int delta = switch (buttonId) {
            case COST_MINUS_500 -> -500;
            case COST_MINUS_100 -> -100;
            case COST_MINUS_10 -> -10;
            case COST_PLUS_10 -> 10;
            case COST_PLUS_100 -> 100;
            case COST_PLUS_500 -> 500;
            default -> 0;
        };
        if (delta == 0) {
            return false;
        }
        int selected = getSelectedShopSlot();
        // Computed as a long and clamped to 0..1,000,000; for example, a cost of 300 with -500
        // becomes 0 instead of -200.
        long newCost = (long) getCost(selected) + delta;
        data.set(selected, (int) Math.max(0L, Math.min(1_000_000L, newCost)));
        broadcastChanges();
        return true;
    }

    /**
     * Counts room for the whole stack across the main inventory slots: an empty slot takes a full
     * stack, and a slot holding the same item with the same components takes whatever room it has
     * left. For example, 70 of an item with stack size 64: a matching slot holding 60 leaves 66,
     * and an empty slot then leaves 2. A second empty slot takes that below zero, so the check
     * returns true as soon as everything fits.
     */
    private static boolean canFitInInventory(ServerPlayer player, ItemStack stack) {
        int remaining = stack.getCount();
        int maxStackSize = stack.getMaxStackSize();
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; ++slot) {
            ItemStack existing = player.getInventory().getItem(slot);
            if (existing.isEmpty()) {
                remaining -= maxStackSize;
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                remaining -= Math.max(0, Math.min(maxStackSize, existing.getMaxStackSize()) - existing.getCount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return remaining <= 0;
    }

    /**
     * Shift-click works only for editors, and only from the player inventory into the first empty
     * shop slot; shift-clicking a shop slot does nothing. It returns the pre-move copy when
     * something moved, and EMPTY otherwise.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!isEditor() || index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = slot.getItem();
        ItemStack original = existing.copy();
        if (index < SHOP_SLOTS) {
            return ItemStack.EMPTY;
        }
        int target = -1;
        for (int shopIndex = 0; shopIndex < SHOP_SLOTS; ++shopIndex) {
            if (!this.slots.get(shopIndex).hasItem()) {
                target = shopIndex;
                break;
            }
        }
        // The target range is a single slot, and ShopSlot.mayPlace rejects occupied slots, so the
        // stack never merges with an existing shop item.
        if (target < 0 || !this.moveItemStackTo(existing, target, target + 1, false)) {
            return ItemStack.EMPTY;
        }
        if (existing.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * On close, the server saves the editor's container and all 18 costs for the menu's map. In
     * buying mode, or without a map name, nothing is written.
     */
    @Override
    public void removed(Player player) {
        super.removed(player);
        shop.stopOpen(player);
        if (player instanceof ServerPlayer serverPlayer && isEditor() && !mapName.isBlank()) {
            int[] costs = new int[SHOP_SLOTS];
            for (int slot = 0; slot < SHOP_SLOTS; ++slot) {
                costs[slot] = getCost(slot);
            }
            ScrapBenchBlock.saveCatalog(mapName, shop, costs, serverPlayer.registryAccess());
            serverPlayer.displayClientMessage(Component.literal("Scrap Bench shop saved."), true);
        }
    }

    /**
     * Shop slots accept items only in editor mode and only while empty, and can be taken from only
     * in editor mode, so buyers cannot remove configured items directly.
     */
    private final class ShopSlot extends Slot {
        private ShopSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return isEditor() && !this.hasItem();
        }

        @Override
        public boolean mayPickup(Player player) {
            return isEditor();
        }
    }
}
