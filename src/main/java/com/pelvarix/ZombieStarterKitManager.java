/*
 * Stores one spawn weapon kit per map as a pretty-printed JSON file, lets a player edit it in a
 * three-row chest menu, and replaces a player's inventory with it. openEditor loads the kit into a
 * 27-slot container and records it in PENDING_EDITORS under the player's UUID. The close event
 * removes that entry and writes the container back to disk, keeping reserve ammo when a slot still
 * holds the same weapon type. replaceInventoryWithStarterKit clears the inventory, then places
 * each stored stack either at its configured slot or by the weapon layout rules that
 * ZombieWeaponAmmoManager reports. load and save both trim and lowercase the map name before any
 * file lookup.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

/**
 * Keeps one spawn weapon kit per map as JSON under config/pelvarix/starter_kits, edits it
 * through a chest menu and hands it out by replacing a player's inventory.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieStarterKitManager {
    /**
     * Matches the 9 by 3 chest built by ChestMenu.threeRows. Entries with slots outside 0 to 26
     * are skipped when read, and out-of-range slots are rejected as command arguments.
     */
    private static final int STARTER_KIT_SLOTS = 27;
    /**
     * Outcome of a command-style call: whether it worked, and the text to show the player.
     */
    public record Result(boolean success, String message) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Links an open editor container to the normalized map name it will be saved under.
     */
    private record PendingEditor(String mapName, SimpleContainer container) {}

    /**
     * Holds at most one entry per player. A new openEditor call overwrites it, and the close
     * handler removes it.
     */
    private static final Map<UUID, PendingEditor> PENDING_EDITORS = new HashMap<>();

    private ZombieStarterKitManager() {
    }

    /**
     * Copies the valid stacks of the normalized map's kit into a fresh container and opens it as a
     * chest titled with that key. A missing file opens an empty chest. An empty name also opens
     * one, but save later skips it.
     */
    public static void openEditor(ServerPlayer player, String mapName) {
        String key = normalizeMapName(mapName);
        StarterKitData data = load(key);
        SimpleContainer container = new SimpleContainer(STARTER_KIT_SLOTS);

        for (StarterKitStackData entry : data.items) {
            if (entry == null || entry.slot < 0 || entry.slot >= STARTER_KIT_SLOTS) {
                continue;
            }

            ItemStack stack = entry.toStack(player.registryAccess());
            if (!stack.isEmpty()) {
                container.setItem(entry.slot, stack);
            }
        }

        // Close any open container first so its close event does not consume the new entry.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }

        // This is the same container object the menu wraps, so edits made in the chest are read
        // directly by onContainerClose without copying.
        PENDING_EDITORS.put(player.getUUID(), new PendingEditor(key, container));

        player.openMenu(new net.minecraft.world.MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Spawn Weapons: " + key);
            }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player menuPlayer) {
                // Wraps the shared container directly, and threeRows needs 27 slots, which is why
                // STARTER_KIT_SLOTS is 27.
                return ChestMenu.threeRows(id, inventory, container);
            }
        });
    }

    /**
     * Runs for every container close, but saves only when a pending editor entry exists. Because
     * the entry is removed first, a second close by the same player does nothing.
     */
    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PendingEditor pending = PENDING_EDITORS.remove(player.getUUID());
        if (pending == null) {
            return;
        }

        // The old kit is read before it is overwritten, so reserve ammo can carry over. The new
        // kit is rebuilt from the chest, so slots emptied there vanish from the file.
        StarterKitData previous = load(pending.mapName());
        StarterKitData data = new StarterKitData(pending.mapName());
        for (int slot = 0; slot < pending.container().getContainerSize(); slot++) {
            ItemStack stack = pending.container().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            // reserveAmmo starts at 0. Example: slot 0 had reserve 120 and still holds the same
            // weapon type, so 120 is kept. Putting a different weapon there leaves it at 0.
            StarterKitStackData saved = StarterKitStackData.fromStack(slot, stack, player.registryAccess());
            // Keep the configured reserve ammo if the slot still holds the same weapon type
            StarterKitStackData old = findEntry(previous, slot);
            if (old != null) {
                ItemStack oldStack = old.toStack(player.registryAccess());
                if (ZombieWeaponAmmoManager.isSameWeaponType(oldStack, stack)) {
                    saved.reserveAmmo = Math.max(0, old.reserveAmmo);
                }
            }

            data.items.add(saved);
        }

        // The kit is saved even when nothing is in the chest, which writes an empty items list.
        save(data);
        player.sendSystemMessage(Component.literal(
                "§a[Zombies] Spawn weapons for '" + pending.mapName() + "' saved with "
                        + data.items.size() + " occupied slot" + (data.items.size() == 1 ? "." : "s.")
        ));
    }

    /**
     * The inventory is cleared before the name is checked, so an empty name or a missing kit
     * leaves the player with nothing.
     */
    public static void replaceInventoryWithStarterKit(ServerPlayer player, String mapName) {
        clearInventory(player);

        String key = normalizeMapName(mapName);
        if (key.isEmpty()) {
            return;
        }

        StarterKitData data = load(key);
        List<PreparedStarterStack> prepared = new ArrayList<>();
        for (StarterKitStackData entry : data.items) {
            if (entry == null || entry.slot < 0 || entry.slot >= STARTER_KIT_SLOTS) {
                continue;
            }
            ItemStack stack = entry.toStack(player.registryAccess());
            if (stack.isEmpty()) {
                continue;
            }

            // Copies the decoded stack before prepareGrantedWeapon adjusts it, passing the stored
            // reserve clamped to at least 0.
            ItemStack reward = stack.copy();
            ZombieWeaponAmmoManager.prepareGrantedWeapon(player, reward, Math.max(0, entry.reserveAmmo), true);
            prepared.add(new PreparedStarterStack(entry.slot, reward));
        }

        // With the rules off, each stack goes to the inventory index equal to its chest slot. For
        // example, chest slot 9 becomes inventory index 9. Indexes at or beyond the inventory size
        // are dropped.
        if (!ZombieWeaponAmmoManager.areWeaponInventoryRulesEnabled()) {
            for (PreparedStarterStack entry : prepared) {
                int slot = entry.configuredSlot();
                if (slot >= 0 && slot < player.getInventory().getContainerSize()) {
                    player.getInventory().setItem(slot, entry.stack());
                }
            }
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
            return;
        }

        // Tracks placed entries by reference, so later passes skip exactly the objects already
        // given out.
        java.util.Set<PreparedStarterStack> placed = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        List<ItemStack> placedRanged = new ArrayList<>();
        // Example: with a limit of 2 and three different ranged weapons, the first two in kit
        // order go to slots 0 and 1. The third is not given at all, because the last pass skips
        // every stack that supports a reserve.
        int maximumRanged = ZombieWeaponAmmoManager.getMaximumRangedWeaponCount(player);
        int rangedCount = 0;

        // Ranged weapons go to slots 0 and 1, a melee weapon to slot 2, everything else from slot 3 on
        for (PreparedStarterStack entry : prepared) {
            ItemStack stack = entry.stack();
            if (!ZombieWeaponAmmoManager.supportsWeaponReserve(stack)) {
                continue;
            }

            // A second copy of a weapon type that is already placed is skipped here. The last pass
            // also ignores it, so it is dropped rather than moved.
            boolean duplicate = false;
            for (ItemStack existing : placedRanged) {
                if (ZombieWeaponAmmoManager.isSameWeaponType(existing, stack)) {
                    duplicate = true;
                    break;
                }
            }
            if (duplicate || rangedCount >= maximumRanged) {
                continue;
            }

            int slot = rangedCount == 0 ? 0 : 1;
            player.getInventory().setItem(slot, stack);
            placed.add(entry);
            placedRanged.add(stack);
            rangedCount++;
        }

        // Only the first unplaced melee weapon in kit order takes slot 2. Any other melee weapons
        // fall through to the last pass.
        for (PreparedStarterStack entry : prepared) {
            if (placed.contains(entry) || !ZombieWeaponAmmoManager.isMeleeWeapon(entry.stack())) {
                continue;
            }

            player.getInventory().setItem(2, entry.stack());
            placed.add(entry);
            break;
        }

        for (PreparedStarterStack entry : prepared) {
            if (placed.contains(entry)) {
                continue;
            }

            ItemStack stack = entry.stack();
            if (ZombieWeaponAmmoManager.supportsWeaponReserve(stack)) {
                continue;
            }

            // The configured slot is used only when it is 3 or higher and still empty. Otherwise
            // the first empty slot from 3 upward is used, and the stack is silently dropped when
            // none is free.
            int preferred = entry.configuredSlot();
            if (preferred >= 3
                    && preferred < player.getInventory().getContainerSize()
                    && player.getInventory().getItem(preferred).isEmpty()) {
                player.getInventory().setItem(preferred, stack);
                continue;
            }

            int free = findStarterInventorySlot(player);
            if (free >= 0) {
                player.getInventory().setItem(free, stack);
            }
        }

        // Marks the inventory changed and syncs the open menu, then schedules the held-gun refresh
        // once all slots are filled.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
    }

    /**
     * Returns the lowest empty inventory index at or above 3, leaving 0 to 2 for the weapon
     * layout, or -1 when all are taken.
     */
    private static int findStarterInventorySlot(ServerPlayer player) {
        for (int slot = 3; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Pairs the chest slot from the file with the stack prepared for the player.
     */
    private record PreparedStarterStack(int configuredSlot, ItemStack stack) {}
    /**
     * requestedSlot is 1-based. For example, 5 looks up stored slot 4, and the reply shows
     * target.slot + 1, which is 5 again. When requestedSlot is null, the kit must hold exactly one
     * ranged weapon. Negative amounts are stored as 0.
     */
    public static Result setAmmoAmount(ServerPlayer player, String mapName, int amount, Integer requestedSlot) {
        if (player == null) {
            return new Result(false, "A player is required.");
        }

        // A missing file or an empty name gives an empty kit, so these cases end with the
        // no-ranged-weapon reply.
        StarterKitData data = load(mapName);
        List<StarterKitStackData> ranged = new ArrayList<>();
        for (StarterKitStackData entry : data.items) {
            if (entry == null) {
                continue;
            }
            ItemStack stack = entry.toStack(player.registryAccess());
            if (ZombieWeaponAmmoManager.supportsWeaponReserve(stack)) {
                ranged.add(entry);
            }
        }

        StarterKitStackData target;
        if (requestedSlot != null) {
            int zeroBased = requestedSlot - 1;
            if (zeroBased < 0 || zeroBased >= STARTER_KIT_SLOTS) {
                return new Result(false, "Spawn Weapons slot must be between 1 and " + STARTER_KIT_SLOTS + ".");
            }
            target = findEntry(data, zeroBased);
            if (target == null) {
                return new Result(false, "Spawn Weapons slot " + requestedSlot + " is empty.");
            }
            ItemStack stack = target.toStack(player.registryAccess());
            if (!ZombieWeaponAmmoManager.supportsWeaponReserve(stack)) {
                return new Result(false, "Spawn Weapons slot " + requestedSlot + " is not a supported ranged weapon.");
            }
        } else {
            if (ranged.isEmpty()) {
                return new Result(false, "This map has no ranged spawn weapon configured.");
            }
            if (ranged.size() > 1) {
                return new Result(false, "This map has multiple ranged spawn weapons. Use /zombies spawnweapons ammo <amount> <slot>.");
            }
            target = ranged.get(0);
        }

        target.reserveAmmo = Math.max(0, amount);
        save(data);
        return new Result(true, "Spawn Weapons slot " + (target.slot + 1) + " reserve ammo set to "
                + target.reserveAmmo + ". The weapon's loaded first clip is separate.");
    }

    /**
     * Returns the first entry with this 0-based slot, or null. Any later entries with the same
     * slot are never seen here.
     */
    private static StarterKitStackData findEntry(StarterKitData data, int slot) {
        if (data == null || data.items == null) {
            return null;
        }
        for (StarterKitStackData entry : data.items) {
            if (entry != null && entry.slot == slot) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Stops any item use in progress before removing the stacks, then marks the inventory changed
     * and syncs the open menu.
     */
    public static void clearInventory(ServerPlayer player) {
        player.stopUsingItem();
        player.getInventory().clearContent();
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Never returns null. An empty name, a missing file, empty JSON, or a read or parse error each
     * give an empty kit, and errors are logged. mapName is replaced with the normalized key, and
     * null items become an empty list.
     */
    private static StarterKitData load(String mapName) {
        String key = normalizeMapName(mapName);
        if (key.isEmpty()) {
            return new StarterKitData("");
        }

        File file = getFile(key);
        if (!file.exists()) {
            return new StarterKitData(key);
        }

        try (FileReader reader = new FileReader(file)) {
            StarterKitData data = GSON.fromJson(reader, StarterKitData.class);
            if (data == null) {
                return new StarterKitData(key);
            }

            data.mapName = key;
            if (data.items == null) {
                data.items = new ArrayList<>();
            }
            return data;
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Failed to load spawn weapons for map '{}'.", key, exception);
            return new StarterKitData(key);
        }
    }

    /**
     * Skips kits whose normalized name is empty. Write failures are only logged, so callers,
     * including setAmmoAmount's success reply, are not told.
     */
    private static void save(StarterKitData data) {
        String key = normalizeMapName(data.mapName);
        if (key.isEmpty()) {
            return;
        }

        data.mapName = key;
        if (data.items == null) {
            data.items = new ArrayList<>();
        }

        File file = getFile(key);
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(data, writer);
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Failed to save spawn weapons for map '{}'.", key, exception);
        }
    }

    private static File getFile(String mapName) {
        return new File(getConfigDirectory(), mapName + ".json");
    }

    /**
     * Resolves config/pelvarix/starter_kits and creates it if absent on every call. A failed
     * mkdirs is only logged, so the following read or write fails and is logged there.
     */
    private static File getConfigDirectory() {
        java.nio.file.Path path = FMLPaths.CONFIGDIR.get()
                .resolve("pelvarix")
                .resolve("starter_kits");
        File directory = path.toFile();
        if (!directory.exists() && !directory.mkdirs()) {
            PelvaRix.LOGGER.warn("Could not create spawn weapons config directory: {}", directory);
        }
        return directory;
    }

    /**
     * Null becomes "". " Lobby " and "lobby" therefore share lobby.json.
     */
    private static String normalizeMapName(String mapName) {
        return mapName == null ? "" : mapName.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Gson target for one map's file. Gson uses the no-arg constructor, so items defaults to an
     * empty list when the JSON omits it.
     */
    private static final class StarterKitData {
        private String mapName;
        private List<StarterKitStackData> items = new ArrayList<>();

        private StarterKitData() {
        }

        private StarterKitData(String mapName) {
            this.mapName = normalizeMapName(mapName);
        }
    }

    /**
     * One kit slot. stackSnbt holds the full serialized stack. itemId and count are the fallback
     * when the SNBT is blank, fails to parse, or decodes to empty.
     */
    private static final class StarterKitStackData {
        private int slot;
        private String itemId;
        private int count = 1;
        private int reserveAmmo = 0;
        private String stackSnbt = "";

        /**
         * Serializes a copy of the stack, with count at least 1. If saving throws, the SNBT is
         * left empty and only the id and count are kept.
         */
        private static StarterKitStackData fromStack(int slot, ItemStack original, HolderLookup.Provider registries) {
            ItemStack stack = original.copy();
            StarterKitStackData data = new StarterKitStackData();
            data.slot = slot;
            data.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            data.count = Math.max(1, stack.getCount());

            try {
                Tag saved = stack.save(registries);
                data.stackSnbt = saved.toString();
            } catch (Exception exception) {
                data.stackSnbt = "";
            }

            return data;
        }

        /**
         * Tries the SNBT first, then the id. A blank id, a parse error, or an id that resolves to
         * air each give ItemStack.EMPTY, never null.
         */
        private ItemStack toStack(HolderLookup.Provider registries) {
            if (stackSnbt != null && !stackSnbt.isBlank()) {
                try {
                    CompoundTag tag = TagParser.parseTag(stackSnbt);
                    ItemStack decoded = ItemStack.parseOptional(registries, tag);
                    if (!decoded.isEmpty()) {
                        return decoded;
                    }
                } catch (Exception ignored) {
                }
            }

            if (itemId == null || itemId.isBlank()) {
                return ItemStack.EMPTY;
            }

            try {
                ResourceLocation id = ResourceLocation.parse(itemId);
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == Items.AIR) {
                    return ItemStack.EMPTY;
                }
                return new ItemStack(item, Math.max(1, count));
            } catch (Exception ignored) {
                return ItemStack.EMPTY;
            }
        }
    }
}
