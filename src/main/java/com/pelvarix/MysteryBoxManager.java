/*
 * Runs the Mystery Box for a Zombies game mode on the server: its per-map setup commands, paid
 * spins, relocation and the Fire Sale power-up. Most methods follow the same path: load a map's
 * MysteryBoxMapData through MysteryBoxConfig, change boxes, slots or spots, save it, then
 * broadcast the map. Spins turn a box's slots into a cached weighted roll table, pick a winner,
 * prepare copies of the rewards, charge points and then start the roll on MysteryBoxBlockEntity.
 * The Fire Sale keeps its state in static fields. activateFireSale starts it, beginFireSaleCleanup
 * and repeated tickFireSale calls end it, and resetPowerupState can end it at once. The Wonder
 * Weapon editor adds a pending entry when it opens, and the container-close event saves that
 * entry.
 */
package com.pelvarix;

import com.pelvarix.config.MysteryBoxConfig;
import com.pelvarix.config.MysteryBoxData;
import com.pelvarix.config.MysteryBoxItemData;
import com.pelvarix.config.MysteryBoxMapData;
import com.pelvarix.config.MysteryBoxSlotData;
import com.pelvarix.config.MysteryBoxSpotData;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class MysteryBoxManager {
    /**
     * Boolean key written into a stack's custom data by markWonderWeapon and read by
     * isMarkedWonderWeapon, so a granted reward counts as a Wonder Weapon without comparing it to
     * the map config again.
     */
    private static final String DEFINED_WONDER_WEAPON_TAG = "pelvarix_defined_wonder_weapon";

    /**
     * Matches the 27 slots of the three-row chest menu that shows this container. Closing the
     * editor rebuilds the saved list from the container alone, so only entries that fit in these
     * slots are kept after a save.
     */
    private static final int WONDER_WEAPON_EDITOR_SLOTS = 27;
    /**
     * Outcome of each command-style method: a success flag plus the text shown to the player,
     * built through success and failure.
     */
    public record Result(boolean success, String message) {}

    /**
     * Keeps the normalized map name, the loaded map data and the chosen box together, so callers
     * change the box and then save that same data object.
     */
    private record LookedBox(
            String mapName,
            MysteryBoxMapData data,
            MysteryBoxData box
    ) {}

    /**
     * Owner (left-half) position and facing resolved from the block a player looks at. activeBox
     * is true when the hit block is a Mystery Box rather than a Spot marker, and
     * canUseSpotPosition then accepts the box's own blocks as free.
     */
    private record SpotTarget(BlockPos pos, Direction facing, boolean activeBox) {}

    /**
     * The container here is the same object handed to ChestMenu, so whatever the player moves in
     * the menu is already in it when the close handler reads it.
     */
    private record PendingWonderWeaponEditor(
            String mapName,
            net.minecraft.world.SimpleContainer container
    ) {}

    /**
     * At most one pending editor per player UUID. An entry is added on open and removed by the
     * first container-close event for that player.
     */
    private static final Map<UUID, PendingWonderWeaponEditor> PENDING_WONDER_WEAPON_EDITORS =
            new HashMap<>();

    /**
     * Set when moveToRandomSpot relocates a box. It is cleared by chooseRandomStartingLocation and
     * resetPowerupState. On maps with more than one location, isFireSaleDropEligible needs it to
     * be true.
     */
    private static boolean normalBoxMovedByTeddy;
    /**
     * True from a successful activateFireSale until beginFireSaleCleanup or
     * clearFireSaleRuntimeState. While it is true, isFireSaleMap reports the sale and spins use
     * the sale price.
     */
    private static boolean fireSaleActive;
    /**
     * True while temporary boxes are being torn down. The shown code never sets this and
     * fireSaleActive to true together. While this is set, tickFireSale does work and useBox
     * refuses the temporary boxes.
     */
    private static boolean fireSaleEnding;
    /**
     * Blank when no sale is running. tickFireSale, restoreFireSalePrimaryImmediately and
     * forceEndFireSale use a blank value to mean there is nothing to restore or clean up.
     */
    private static String fireSaleMapName = "";
    /**
     * Owner position of data.boxes.get(0) when the sale began, used to find that box again for
     * restoring. It is set to null if that box is broken during the sale.
     */
    private static BlockPos fireSalePrimaryOwner;
    /**
     * Spin count of the primary box when the sale began, written back by restoreFireSalePrimary.
     * Fire-sale spins do not add to the count, so this is normally the value the box still has.
     */
    private static int fireSaleSavedSpinCount;
    /**
     * The primary box's cost from before the sale, written back when the primary is restored.
     */
    private static int fireSaleSavedCost;
    /**
     * Guards restoreFireSalePrimary so the saved cost and spin count are written back only once
     * per sale. removeBrokenLocation also sets it when the primary box is broken.
     */
    private static boolean fireSalePrimaryRestored;
    /**
     * Owner positions of the temporary boxes placed by activateFireSale. Insertion order is kept
     * and duplicates are dropped. Cleanup removes entries as each box is torn down, and the sale
     * finishes only once the set is empty.
     */
    private static final Set<BlockPos> FIRE_SALE_TEMPORARY_OWNERS = new LinkedHashSet<>();
    /**
     * Compiled odds per box data object. Any change to a box's slots, weights, items or ammo must
     * call invalidateCompiledRollTable, or the old table keeps being returned. Weak keys let an
     * entry go once its data object is no longer reachable.
     */
    private static final Map<MysteryBoxData, CompiledRollTable> COMPILED_ROLL_TABLES = new WeakHashMap<>();

    private MysteryBoxManager() {
    }

    /**
     * Loads the map's saved Wonder Weapons into a 27-slot container, opens a chest menu over it
     * and records a pending entry so that onWonderWeaponEditorClose saves the container. Refused
     * while a game runs or when the normalized map name is blank.
     */
    public static Result openWonderWeaponEditor(ServerPlayer player, String requestedMapName) {
        if (player == null) {
            return failure("This command must be used by a player.");
        }

        if (ZombieLobbyManager.isGameInProgress()) {
            return failure("Wonder Weapon configuration is locked while a game is in progress.");
        }

        String mapName = normalizeMapName(requestedMapName);

        if (mapName.isBlank()) {
            return failure("Select a map before opening the Wonder Weapon editor.");
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        net.minecraft.world.SimpleContainer container =
                new net.minecraft.world.SimpleContainer(WONDER_WEAPON_EDITOR_SLOTS);

        for (int index = 0; index < data.wonderWeapons.size()
                && index < container.getContainerSize(); index++) {
            // toStack returns EMPTY for an entry it cannot rebuild. Such a slot stays empty here,
            // so the next save of this editor leaves that entry out.
            ItemStack stack = toStack(data.wonderWeapons.get(index), player.registryAccess());

            if (!stack.isEmpty()) {
                container.setItem(index, stack);
            }
        }

        // Close any open container first so its close event does not consume the new entry.
        if (player.containerMenu != player.inventoryMenu) {
            // Closing the open menu makes its close event fire now, so any earlier pending editor
            // is saved and removed before the new entry is put in.
            player.closeContainer();
        }

        // One pending editor per player. An editor still open was closed, and so saved, above.
        PENDING_WONDER_WEAPON_EDITORS.put(
                player.getUUID(),
                new PendingWonderWeaponEditor(mapName, container)
        );
        // Captured by the anonymous MenuProvider below to build the menu title.
        final String editorMapName = mapName;

        player.openMenu(new net.minecraft.world.MenuProvider() {
            @Override
            public net.minecraft.network.chat.Component getDisplayName() {
                return net.minecraft.network.chat.Component.literal(
                        "Wonder Weapons: " + editorMapName
                );
            }

            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu createMenu(
                    int containerId,
                    net.minecraft.world.entity.player.Inventory playerInventory,
                    net.minecraft.world.entity.player.Player menuPlayer
            ) {
                // threeRows expects a 27-slot container, which is why the container is built with
                // WONDER_WEAPON_EDITOR_SLOTS.
                return ChestMenu.threeRows(
                        containerId,
                        playerInventory,
                        container
                );
            }
        });

        return success("Opened the Wonder Weapon editor for '" + mapName
                + "'. Close it to save exact stacks.");
    }

    /**
     * Runs for every container close but acts only when this player has a pending editor. The
     * entry is removed first, so each opening saves at most once. The map's wonderWeapons list is
     * cleared and rebuilt from the container in slot order, so taking an item out of the chest
     * also removes it from the config.
     */
    @SubscribeEvent
    public static void onWonderWeaponEditorClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PendingWonderWeaponEditor pending =
                PENDING_WONDER_WEAPON_EDITORS.remove(player.getUUID());

        if (pending == null) {
            return;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(pending.mapName());
        data.wonderWeapons.clear();

        for (int index = 0; index < pending.container().getContainerSize(); index++) {
            ItemStack stack = pending.container().getItem(index);

            if (stack.isEmpty()) {
                continue;
            }

            // Each entry stores the registry id and count as a fallback next to the full
            // serialized stack. toStack prefers the serialized form when it parses.
            ItemStack exactStack = stack.copy();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(exactStack.getItem());
            data.wonderWeapons.add(new MysteryBoxItemData(
                    id.toString(),
                    exactStack.getCount(),
                    serializeStack(exactStack, player.registryAccess())
            ));
        }

        MysteryBoxConfig.save(data);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "§a[Zombies] Saved "
                        + data.wonderWeapons.size()
                        + " Wonder Weapon"
                        + (data.wonderWeapons.size() == 1 ? "" : "s")
                        + " for '"
                        + pending.mapName()
                        + "'."
        ));
    }

    /**
     * True only when getWonderbarUnavailableReason returns an empty string: a player is given, a
     * map is active, and at least one saved Wonder Weapon matches an enabled main reward.
     */
    public static boolean hasConfiguredWonderWeapon(ServerPlayer player) {
        return getWonderbarUnavailableReason(player).isEmpty();
    }

    /**
     * Uses the active map if there is one, else the selected map. Answers whether more than one
     * distinct box location is configured for it.
     */
    public static boolean hasMultipleConfiguredMysteryBoxLocations(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isBlank()) {
            mapName = ZombieMapManager.getSelectedMap();
        }

        if (mapName.isBlank()) {
            return false;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        return countConfiguredMysteryBoxLocations(data) > 1;
    }

    /**
     * Counts distinct spot positions. Box owner positions are counted only when no spot has a
     * position. Example: spots at A, B, A and a box at C give 2. With no spots, boxes at C and D
     * give 2.
     */
    private static int countConfiguredMysteryBoxLocations(MysteryBoxMapData data) {
        if (data == null) {
            return 0;
        }

        Set<BlockPos> positions = new LinkedHashSet<>();

        if (data.spots != null) {
            for (MysteryBoxSpotData spot : data.spots) {
                if (spot != null && spot.pos != null) {
                    // Immutable copies keep set membership stable even if the stored position is a
                    // mutable BlockPos.
                    positions.add(spot.pos.immutable());
                }
            }
        }

        if (!positions.isEmpty()) {
            return positions.size();
        }

        if (data.boxes != null) {
            for (MysteryBoxData box : data.boxes) {
                if (box != null && box.ownerPos != null) {
                    positions.add(box.ownerPos.immutable());
                }
            }
        }

        return positions.size();
    }

    /**
     * Returns an empty string when the Wonderbar can be used, otherwise the reason to show. Unlike
     * the methods above, only the active map is checked, with no fallback to the selected map.
     */
    public static String getWonderbarUnavailableReason(ServerPlayer player) {
        if (player == null) {
            return "Wonderbar requires a player.";
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isBlank()) {
            return "Wonderbar is unavailable because no Zombies map is active.";
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.wonderWeapons == null || data.wonderWeapons.isEmpty()) {
            return "No weapons are placed in the Wonder Weapon inventory for this map. "
                    + "Use /zombies wonderweapon open to add at least one.";
        }

        // Every enabled slot's item1 across all boxes on the map, sorted by slot number within
        // each box, with count 1. Only whether the winner list below is empty is used here.
        List<ItemStack> mainItems = allConfiguredMainItems(data, player.registryAccess());
        List<Integer> winners = findWonderWeaponWinnerIndexes(data, mainItems, player.registryAccess());

        if (winners.isEmpty()) {
            return "Wonder Weapons are marked for this map, but none of them are configured "
                    + "as an enabled Mystery Box main reward.";
        }

        return "";
    }

    /**
     * A stack counts when it carries the custom-data mark, or when it matches a configured Wonder
     * Weapon of the active map (else the selected map) by TaCZ gun id or by item type. This is a
     * looser test than the exact component match used to choose Wonderbar winners.
     */
    public static boolean isDefinedWonderWeapon(ServerPlayer player, ItemStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }

        if (isMarkedWonderWeapon(candidate)) {
            return true;
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isBlank()) {
            mapName = ZombieMapManager.getSelectedMap();
        }

        if (mapName.isBlank() || player == null) {
            return false;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.wonderWeapons == null || data.wonderWeapons.isEmpty()) {
            return false;
        }

        for (MysteryBoxItemData configured : data.wonderWeapons) {
            ItemStack wonder = toStack(configured, player.registryAccess());

            if (isSameWonderWeaponDefinition(candidate, wonder)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isMarkedWonderWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);

        // A missing key reads as false, so stacks with unrelated custom data are not treated as
        // Wonder Weapons.
        return customData != null
                && customData.copyTag().getBoolean(DEFINED_WONDER_WEAPON_TAG);
    }

    private static void markWonderWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // CustomData.update edits the tag in place and keeps any keys already there.
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                tag -> tag.putBoolean(DEFINED_WONDER_WEAPON_TAG, true)
        );
    }

    /**
     * When either stack has a TaCZ gun definition id, both must have equal ids. Otherwise only the
     * item type is compared, and count and components are ignored. Example: a gun stack against a
     * plain item is false. Two plain swords with different enchantments are true.
     */
    private static boolean isSameWonderWeaponDefinition(
            ItemStack first,
            ItemStack second
    ) {
        if (first == null
                || second == null
                || first.isEmpty()
                || second.isEmpty()) {
            return false;
        }

        ResourceLocation firstGun = TaczCompatibility.getGunDefinitionId(first);
        ResourceLocation secondGun = TaczCompatibility.getGunDefinitionId(second);

        if (firstGun != null || secondGun != null) {
            return firstGun != null && firstGun.equals(secondGun);
        }

        return first.getItem() == second.getItem();
    }

    public static boolean isFireSaleActive() {
        return fireSaleActive;
    }

    /**
     * No drop while a sale runs or ends, outside a game, or on a map with no boxes. With one
     * configured location a sale is always allowed. With several, the box must first have moved by
     * teddy and there must be a spot, other than the primary's owner, that is free of boxes and
     * usable.
     */
    public static boolean isFireSaleDropEligible(net.minecraft.server.level.ServerLevel level) {
        if (fireSaleActive || fireSaleEnding || !ZombieLobbyManager.isGameInProgress()) {
            return false;
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isEmpty()) {
            return false;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.boxes.isEmpty()) {
            return false;
        }

        if (countConfiguredMysteryBoxLocations(data) <= 1) {
            return true;
        }

        if (!normalBoxMovedByTeddy) {
            return false;
        }

        // The first box in the list is treated as the primary, the same one activateFireSale
        // discounts and copies.
        MysteryBoxData primary = data.boxes.get(0);

        for (MysteryBoxSpotData spot : data.spots) {
            if (spot == null || spot.pos == null || spot.pos.equals(primary.ownerPos)) {
                continue;
            }

            if (!isOccupiedByAnyBox(data, spot.pos)
                    && canUseSpotPosition(level, spot.pos, spot.getFacing(), false)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Discounts the primary box (data.boxes.get(0)) to the sale cost and puts a discounted copy of
     * it on every free, usable spot. The primary's previous cost and spin count are saved in the
     * static fields for restoring later. Returns false without starting when a sale is already
     * running or ending, no game is running, or there is no primary box.
     */
    public static boolean activateFireSale(net.minecraft.server.level.ServerLevel level) {
        if (fireSaleActive || fireSaleEnding || !ZombieLobbyManager.isGameInProgress()) {
            return false;
        }

        String mapName = ZombieMapManager.getActiveMap();
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.boxes.isEmpty()) {
            return false;
        }

        MysteryBoxData primary = data.boxes.get(0);

        if (primary == null || primary.ownerPos == null) {
            return false;
        }

        // The same configured sale price goes to the primary and to every copy. useBox also reads
        // it again for each fire-sale spin.
        int saleCost = ZombiesConfig.INSTANCE.fireSaleBoxCost.get();

        fireSaleMapName = mapName;
        fireSalePrimaryOwner = primary.ownerPos.immutable();
        fireSaleSavedSpinCount = primary.spinsAtCurrentLocation;
        fireSaleSavedCost = primary.cost;
        fireSalePrimaryRestored = false;
        // Clears owners left over from an earlier sale so cleanup only touches boxes placed by
        // this call.
        FIRE_SALE_TEMPORARY_OWNERS.clear();

        primary.cost = saleCost;
        // Compiled once and shared with every copy. Cost is not part of the table, so changing the
        // primary's cost first does not affect it.
        CompiledRollTable primaryRollTable =
                getCompiledRollTable(primary, level.registryAccess());

        List<MysteryBoxData> temporaryBoxes =
                new ArrayList<>();

        for (MysteryBoxSpotData spot : data.spots) {
            if (spot == null || spot.pos == null || spot.pos.equals(fireSalePrimaryOwner)) {
                continue;
            }

            if (isOccupiedByAnyBox(data, spot.pos)) {
                continue;
            }

            Direction facing = spot.getFacing();

            if (!canUseSpotPosition(level, spot.pos, facing, false)) {
                continue;
            }

            // Blocks are placed before the copy is recorded. A spot whose right-hand cell is
            // blocked was already skipped by canUseSpotPosition, so both halves fit.
            placeBoxPair(level, spot.pos, facing, 35);
            MysteryBoxData copy = copyForFireSale(
                    primary,
                    spot.pos,
                    saleCost,
                    primaryRollTable
            );
            temporaryBoxes.add(copy);
            FIRE_SALE_TEMPORARY_OWNERS.add(spot.pos.immutable());
        }

        // With one configured location, a sale on the primary alone still goes ahead. With several
        // locations but no free spot, the primary's original cost is put back and the method returns
        // before anything is saved.
        if (FIRE_SALE_TEMPORARY_OWNERS.isEmpty()) {
            // Several locations with no free spot: only the primary's cost and the map name and
            // owner fields are put back. The saved values and the flags stay as they were, and
            // nothing is saved to disk.
            if (countConfiguredMysteryBoxLocations(data) > 1) {
                primary.cost = fireSaleSavedCost;
                fireSaleMapName = "";
                fireSalePrimaryOwner = null;
                return false;
            }
        }

        // Appended after the primary, so index 0 stays the primary for later lookups.
        data.boxes.addAll(temporaryBoxes);

        fireSaleActive = true;
        fireSaleEnding = false;

        MysteryBoxConfig.save(data);
        MysteryBoxBroadcast.broadcast(level, mapName);

        return true;
    }

    /**
     * Switches from active to ending and restores the primary's normal cost and spin count at
     * once. It then runs one cleanup pass now. Boxes still spinning are removed by later
     * tickFireSale calls.
     */
    public static void beginFireSaleCleanup(net.minecraft.server.level.ServerLevel level) {
        if (!fireSaleActive) {
            return;
        }

        fireSaleActive = false;
        fireSaleEnding = true;
        restoreFireSalePrimaryImmediately(level);
        tickFireSale(level);
    }

    /**
     * Does nothing unless the sale is ending. Each pass turns every idle temporary box back into a
     * Spot marker pair and drops its data. It saves and broadcasts only when a box was removed,
     * and finishes the sale once no temporary owners remain.
     */
    public static void tickFireSale(net.minecraft.server.level.ServerLevel level) {
        if (!fireSaleEnding || fireSaleMapName.isBlank()) {
            return;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(fireSaleMapName);
        boolean changed = false;

        Iterator<BlockPos> iterator =
                FIRE_SALE_TEMPORARY_OWNERS.iterator();

        while (iterator.hasNext()) {
            BlockPos ownerPos = iterator.next();
            // Forcing the chunk to load makes getBlockEntity and the later setBlock act on the
            // real blocks even when no player is nearby.
            level.getChunkAt(ownerPos);
            BlockEntity be = level.getBlockEntity(ownerPos);

            // Temporary boxes still spinning are removed on a later tick.
            if (be instanceof MysteryBoxBlockEntity box
                    && box.isBusy()) {
                continue;
            }

            // Read before the box blocks are replaced. getBoxFacing uses the live box block state
            // first, then the spot entry, then NORTH.
            Direction facing =
                    getBoxFacing(level, data, ownerPos);

            // Clears any roll state the idle box still holds before its blocks are replaced by the
            // marker pair.
            if (be instanceof MysteryBoxBlockEntity box) {
                box.cancelRoll();
            }

            placeSpotPair(
                    level,
                    ownerPos,
                    facing,
                    35
            );
            // Matches by owner position, so every box entry at this position is dropped, not just
            // one.
            data.boxes.removeIf(box -> box != null
                    && ownerPos.equals(box.ownerPos));
            iterator.remove();
            changed = true;
        }

        if (changed) {
            MysteryBoxConfig.save(data);
            MysteryBoxBroadcast.broadcast(level, fireSaleMapName);
        }

        // Boxes skipped because they were busy are still in the set, so this tick returns and the
        // sale stays in the ending state.
        if (!FIRE_SALE_TEMPORARY_OWNERS.isEmpty()) {
            return;
        }

        finishFireSale(level, data);
    }

    /**
     * Ends any sale that is still active, ending or has leftover temporary owners, then clears the
     * teddy-move flag so the next game starts with drops reset.
     */
    public static void resetPowerupState(
            net.minecraft.server.level.ServerLevel level
    ) {
        if (fireSaleActive
                || fireSaleEnding
                || !FIRE_SALE_TEMPORARY_OWNERS.isEmpty()) {
            forceEndFireSale(level);
        }

        normalBoxMovedByTeddy = false;
    }

    /**
     * Last step of every sale end. It restores the primary if that has not happened yet and puts
     * Spot markers back on free spots around it. It then saves, broadcasts, and resets all sale
     * fields to idle.
     */
    private static void finishFireSale(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data
    ) {
        if (!fireSalePrimaryRestored) {
            restoreFireSalePrimary(level, data);
        }

        if (fireSalePrimaryOwner != null) {
            // Skipped when the primary was broken during the sale, because its owner position was
            // set to null.
            ensureInactiveSpotBlocks(level, data, fireSalePrimaryOwner);
        }

        MysteryBoxConfig.save(data);
        MysteryBoxBroadcast.broadcast(level, fireSaleMapName);
        clearFireSaleRuntimeState();
    }

    /**
     * Loads, restores and saves on its own so that the primary's normal price is on disk before
     * the temporary boxes are gone.
     */
    private static void restoreFireSalePrimaryImmediately(
            net.minecraft.server.level.ServerLevel level
    ) {
        if (fireSaleMapName.isBlank() || fireSalePrimaryRestored) {
            return;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(fireSaleMapName);
        restoreFireSalePrimary(level, data);
        MysteryBoxConfig.save(data);
        MysteryBoxBroadcast.broadcast(level, fireSaleMapName);
    }

    /**
     * Writes back the primary box's cost and spin count saved when the sale began.
     * If the primary is no longer in the data, only the flag is set.
     */
    private static void restoreFireSalePrimary(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data
    ) {
        if (fireSalePrimaryRestored) {
            return;
        }

        // Looked up by the saved owner position. A null owner, after the primary was broken, finds
        // nothing, so only the flag is set.
        MysteryBoxData primary =
                findBox(data, fireSalePrimaryOwner);

        if (primary != null) {
            primary.cost = fireSaleSavedCost;
            primary.spinsAtCurrentLocation =
                    fireSaleSavedSpinCount;
        }

        fireSalePrimaryRestored = true;
    }

    /**
     * Unlike tickFireSale, this does not wait for busy boxes. Every temporary box has its roll
     * cancelled and is replaced by a Spot marker pair at once, then the sale is finished in the
     * same call.
     */
    private static void forceEndFireSale(
            net.minecraft.server.level.ServerLevel level
    ) {
        if (fireSaleMapName.isBlank()) {
            clearFireSaleRuntimeState();
            return;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(fireSaleMapName);
        restoreFireSalePrimary(level, data);

        for (BlockPos ownerPos
                : new ArrayList<>(FIRE_SALE_TEMPORARY_OWNERS)) {
            level.getChunkAt(ownerPos);
            BlockEntity be = level.getBlockEntity(ownerPos);

            if (be instanceof MysteryBoxBlockEntity box) {
                box.cancelRoll();
            }

            Direction facing =
                    getBoxFacing(level, data, ownerPos);
            placeSpotPair(
                    level,
                    ownerPos,
                    facing,
                    35
            );
            data.boxes.removeIf(box -> box != null
                    && ownerPos.equals(box.ownerPos));
        }

        FIRE_SALE_TEMPORARY_OWNERS.clear();
        finishFireSale(level, data);
    }

    /**
     * Restores the idle values that tickFireSale, isFireSaleMap and
     * restoreFireSalePrimaryImmediately read as "no sale".
     */
    private static void clearFireSaleRuntimeState() {
        fireSaleActive = false;
        fireSaleEnding = false;
        fireSaleMapName = "";
        fireSalePrimaryOwner = null;
        fireSaleSavedSpinCount = 0;
        fireSaleSavedCost = 0;
        fireSalePrimaryRestored = false;
        FIRE_SALE_TEMPORARY_OWNERS.clear();
    }

    /**
     * Builds a new box at ownerPos with the sale cost and zero spins. Slot and item entries are
     * copied into new objects, so removing the copy later does not touch the primary's lists. Null
     * slots and items are skipped and negative ammo is raised to 0.
     */
    private static MysteryBoxData copyForFireSale(
            MysteryBoxData source,
            BlockPos ownerPos,
            int saleCost,
            CompiledRollTable sourceRollTable
    ) {
        MysteryBoxData copy =
                new MysteryBoxData(ownerPos.immutable());
        copy.cost = saleCost;
        copy.spinsAtCurrentLocation = 0;

        for (MysteryBoxSlotData sourceSlot : source.slots) {
            if (sourceSlot == null) {
                continue;
            }

            MysteryBoxSlotData slotCopy =
                    new MysteryBoxSlotData(sourceSlot.slotNumber);
            slotCopy.weight = sourceSlot.weight;
            slotCopy.ammoAmount = Math.max(0, sourceSlot.ammoAmount);

            // A source slot with no item list still gets a copy, with the new slot's own empty
            // list.
            if (sourceSlot.items == null) {
                copy.slots.add(slotCopy);
                continue;
            }

            for (MysteryBoxItemData sourceItem : sourceSlot.items) {
                if (sourceItem == null) {
                    continue;
                }

                slotCopy.items.add(new MysteryBoxItemData(
                        sourceItem.itemId,
                        sourceItem.count,
                        sourceItem.stackSnbt
                ));
            }

            copy.slots.add(slotCopy);
        }

        // The copy shares the source box's compiled odds instead of recompiling them.
        if (sourceRollTable != null) {
            // The copy is a new cache key, so without this line its first spin would compile the
            // same slots again.
            COMPILED_ROLL_TABLES.put(copy, sourceRollTable);
        }

        return copy;
    }

    /**
     * False while the sale is only ending. Temporary boxes are then handled by the fireSaleEnding
     * checks in useBox instead.
     */
    private static boolean isFireSaleMap(String mapName) {
        return fireSaleActive
                && mapName != null
                && mapName.equals(fireSaleMapName);
    }

    /**
     * Describes the primary box: position, cost, spins, and each slot's items, weight, share of
     * the odds and reserve ammo. getOrCreatePrimaryBox may first create and save a box at the
     * first spot. Shares count only eligible slots. Example: weights 10, 30 and a disabled 0 show
     * 25.00%, 75.00% and no percentage.
     */
    public static Result listConfiguration(ServerPlayer player, String requestedMapName) {
        LookedBox looked = getOrCreatePrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        MysteryBoxData box = looked.box();
        MysteryBoxBroadcast.broadcast(player.serverLevel(), looked.mapName());
        StringBuilder message = new StringBuilder();
        message.append("Mystery Box at ").append(box.ownerPos.toShortString())
                .append(" — Cost: ").append(box.cost)
                .append(" points")
                .append(" — Spins at this location: ").append(box.spinsAtCurrentLocation);

        // Sorted copy, so the box's stored slot order is left untouched.
        List<MysteryBoxSlotData> slots = new ArrayList<>(box.slots);
        slots.sort(Comparator.comparingInt(slot -> slot.slotNumber));

        long totalWeight = 0L;

        for (MysteryBoxSlotData slot : slots) {
            if (isEligible(slot)) {
                totalWeight += slot.weight;
            }
        }

        if (slots.isEmpty()) {
            message.append("\nNo slots configured.");
        }

        for (MysteryBoxSlotData slot : slots) {
            message.append("\nSlot #").append(slot.slotNumber).append(" (");

            if (slot.items == null || slot.items.isEmpty()) {
                message.append("empty");
            } else {
                for (int index = 0; index < slot.items.size(); index++) {
                    if (index > 0) {
                        message.append(", ");
                    }

                    MysteryBoxItemData item = slot.items.get(index);
                    message.append(displayName(item, player.serverLevel().registryAccess()));

                    if (item.count > 1) {
                        message.append(" x").append(item.count);
                    }
                }
            }

            message.append(") [weight ").append(slot.weight);

            if (isEligible(slot) && totalWeight > 0L) {
                double percent =
                        slot.weight * 100.0 / totalWeight;
                message.append(", ")
                        .append(String.format(Locale.ROOT, "%.2f%%", percent));
            }

            message.append("]");

            if (slot.ammoAmount > 0) {
                message.append(" [reserve ammo ").append(slot.ammoAmount).append("]");
            }
        }

        return success(message.toString());
    }

    /**
     * Adds an exact copy of the main-hand stack to the slot, creating the slot when missing. The
     * first item in a slot is its item1: the roulette item, and the primary reward that gets
     * attachments and ammo. Clears the cached odds because the slot contents changed.
     */
    public static Result addHeldItem(ServerPlayer player, String requestedMapName, int slotNumber) {
        ItemStack held = player.getMainHandItem();

        if (held.isEmpty()) {
            return failure("Hold the item stack you want to add in your main hand.");
        }

        LookedBox looked = getOrCreatePrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        MysteryBoxSlotData slot = findSlot(looked.box(), slotNumber);

        if (slot == null) {
            slot = new MysteryBoxSlotData(slotNumber);
            looked.box().slots.add(slot);
        }

        ItemStack exactStack = held.copy();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(exactStack.getItem());
        slot.items.add(new MysteryBoxItemData(
                id.toString(),
                exactStack.getCount(),
                serializeStack(exactStack, player.serverLevel().registryAccess())
        ));
        // Keeps the stored slots ordered by slot number, the same order the roll table and listing
        // use.
        looked.box().slots.sort(Comparator.comparingInt(entry -> entry.slotNumber));
        invalidateCompiledRollTable(looked.box());
        MysteryBoxConfig.save(looked.data());
        MysteryBoxBroadcast.broadcast(player.serverLevel(), looked.mapName());

        int itemNumber = slot.items.size();
        String role = itemNumber == 1 ? " (roulette item1)" : "";

        return success("Added item" + itemNumber + role + " to Slot #" + slotNumber + ": "
                + TaczCompatibility.getWeaponDisplayName(exactStack)
                + " x" + exactStack.getCount() + ".");
    }

    /**
     * Requires item1 of the slot to be a weapon with reserve ammo support. Negative amounts become
     * 0. No broadcast is sent.
     */
    public static Result setSlotAmmoAmount(ServerPlayer player, String requestedMapName, int slotNumber, int amount) {
        LookedBox looked = getRegisteredPrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        MysteryBoxSlotData slot = findSlot(looked.box(), slotNumber);

        if (slot == null || slot.items == null || slot.items.isEmpty()) {
            return failure("Slot #" + slotNumber + " has no weapon configured. Add the weapon first with /zombies mysterybox add "
                    + slotNumber + ".");
        }

        ItemStack weapon = toStack(slot.items.get(0), player.registryAccess());

        if (weapon.isEmpty()) {
            return failure("Slot #" + slotNumber + " has an invalid main weapon.");
        }

        if (!ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) {
            return failure("Slot #" + slotNumber + " item1 is not a compatible ranged weapon. "
                    + "The weapon must be item1 before reserve ammo can be configured.");
        }

        slot.ammoAmount = Math.max(0, amount);
        // ammoAmount is copied into the compiled slot, so the cached table must be rebuilt.
        invalidateCompiledRollTable(looked.box());
        MysteryBoxConfig.save(looked.data());

        return success("Slot #" + slotNumber + " reserve ammo set to " + slot.ammoAmount
                + ". Its loaded first clip is separate.");
    }

    /**
     * removeIf drops every slot with that number, together with all its items, and then clears the
     * cached odds.
     */
    public static Result removeSlot(ServerPlayer player, String requestedMapName, int slotNumber) {
        LookedBox looked = getRegisteredPrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        boolean removed = looked.box().slots.removeIf(slot -> slot.slotNumber == slotNumber);

        if (!removed) {
            return failure("Slot #" + slotNumber + " does not exist.");
        }

        invalidateCompiledRollTable(looked.box());
        MysteryBoxConfig.save(looked.data());
        MysteryBoxBroadcast.broadcast(player.serverLevel(), looked.mapName());

        return success("Removed Slot #" + slotNumber + " and every item included in that slot.");
    }

    /**
     * Negative costs are stored as 0. The cache is left alone because cost is not part of the
     * compiled table.
     */
    public static Result setCost(ServerPlayer player, String requestedMapName, int cost) {
        LookedBox looked = getOrCreatePrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        looked.box().cost = Math.max(0, cost);
        MysteryBoxConfig.save(looked.data());
        MysteryBoxBroadcast.broadcast(player.serverLevel(), looked.mapName());

        return success("Mystery Box cost set to " + looked.box().cost + " points.");
    }

    /**
     * A weight of 0 disables the slot through isEligible. The cached table is cleared because the
     * cumulative weights change.
     */
    public static Result setWeight(ServerPlayer player, String requestedMapName, int slotNumber, int weight) {
        LookedBox looked = getRegisteredPrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        MysteryBoxSlotData slot = findSlot(looked.box(), slotNumber);

        if (slot == null) {
            return failure("Slot #" + slotNumber + " does not exist.");
        }

        slot.weight = Math.max(0, weight);
        invalidateCompiledRollTable(looked.box());
        MysteryBoxConfig.save(looked.data());
        MysteryBoxBroadcast.broadcast(player.serverLevel(), looked.mapName());

        return success("Slot #" + slotNumber + " weight set to " + slot.weight + ".");
    }

    /**
     * The share is computed over eligible slots only. Example: eligible weights 1 and 3 show
     * 75.00% for the slot with weight 3. A slot with weight above 0 but no items gets only a full
     * stop.
     */
    public static Result getWeight(ServerPlayer player, String requestedMapName, int slotNumber) {
        LookedBox looked = getRegisteredPrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        MysteryBoxSlotData slot = findSlot(looked.box(), slotNumber);

        if (slot == null) {
            return failure("Slot #" + slotNumber + " does not exist.");
        }

        long totalWeight = 0L;

        for (MysteryBoxSlotData entry : looked.box().slots) {
            if (isEligible(entry)) {
                totalWeight += entry.weight;
            }
        }

        StringBuilder message = new StringBuilder();

        message.append("Slot #")
                .append(slotNumber)
                .append(" currently has weight ")
                .append(slot.weight);

        if (isEligible(slot) && totalWeight > 0L) {
            double percent =
                    slot.weight * 100.0 / totalWeight;

            message.append(" (")
                    .append(String.format(Locale.ROOT, "%.2f%%", percent))
                    .append(" of enabled Mystery Box odds)");
        } else if (slot.weight <= 0) {
            message.append(" and is disabled.");
        } else {
            message.append(".");
        }

        return success(message.toString());
    }

    /**
     * Called for a box block that has just been placed. It adds box data at the position unless it
     * already exists, and also records that position as a relocation spot (or updates its facing),
     * so every placed box can be a relocation target.
     */
    public static Result registerPlacedBox(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            Direction facing
    ) {
        if (level == null || ownerPos == null || facing == null) {
            return failure("Could not register that Mystery Box.");
        }

        if (ZombieLobbyManager.isGameInProgress()) {
            return failure("Mystery Boxes cannot be configured while a game is running.");
        }

        String mapName = ZombieMapManager.getSelectedMap();

        if (mapName == null || mapName.isBlank()) {
            return failure("No map selected. Use /zombies map select <mapName> first.");
        }

        String key = normalizeMapName(mapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(key);

        MysteryBoxData box =
                findBox(data, ownerPos);

        if (box == null) {
            data.boxes.add(new MysteryBoxData(ownerPos));
        }

        MysteryBoxSpotData spot =
                findSpot(data, ownerPos);

        if (spot == null) {
            data.spots.add(new MysteryBoxSpotData(ownerPos, facing));
        } else {
            spot.setFacing(facing);
        }

        MysteryBoxConfig.save(data);
        MysteryBoxBroadcast.broadcast(level, key);

        return success(
                "Registered Mystery Box and relocation spot at "
                        + ownerPos.toShortString()
                        + "."
        );
    }

    /**
     * Records or updates only the spot entry. Box data is not touched and no broadcast is sent.
     */
    public static Result registerPlacedSpot(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            Direction facing
    ) {
        if (level == null || ownerPos == null || facing == null) {
            return failure("Could not register that Mystery Box Spot.");
        }

        if (ZombieLobbyManager.isGameInProgress()) {
            return failure("Mystery Box Spots cannot be configured while a game is running.");
        }

        String mapName = ZombieMapManager.getSelectedMap();

        if (mapName == null || mapName.isBlank()) {
            return failure("No map selected. Use /zombies map select <mapName> first.");
        }

        String key = normalizeMapName(mapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(key);

        MysteryBoxSpotData existing = findSpot(data, ownerPos);

        if (existing != null) {
            existing.setFacing(facing);
        } else {
            data.spots.add(new MysteryBoxSpotData(ownerPos, facing));
        }

        MysteryBoxConfig.save(data);

        return success(
                (existing == null ? "Added" : "Updated")
                        + " Mystery Box Spot at "
                        + ownerPos.toShortString()
                        + " facing "
                        + facing.getSerializedName()
                        + "."
        );
    }

    /**
     * A spot that already exists only has its facing updated, with no obstruction check. A new
     * spot must have both cells usable. When the target is a Mystery Box with no data yet, box
     * data is also added.
     */
    public static Result addSpot(ServerPlayer player, String requestedMapName) {
        SpotTarget target = findLookedAtSpotTarget(player);

        if (target == null) {
            return failure("Look directly at a Mystery Box or Mystery Box Spot block.");
        }

        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        MysteryBoxSpotData existing = findSpot(data, target.pos());

        if (existing != null) {
            existing.setFacing(target.facing());
            MysteryBoxConfig.save(data);
            return success("Updated Mystery Box Spot at "
                    + target.pos().toShortString()
                    + " facing "
                    + target.facing().getSerializedName()
                    + ".");
        }

        // For a looked-at box, activeBox lets its own two halves count as usable.
        if (!canUseSpotPosition(player.serverLevel(), target.pos(), target.facing(), target.activeBox())) {
            return failure("The block to the right of that spot is obstructed. The Mystery Box needs two open block spaces.");
        }

        data.spots.add(new MysteryBoxSpotData(target.pos(), target.facing()));

        if (target.activeBox() && findBox(data, target.pos()) == null) {
            data.boxes.add(new MysteryBoxData(target.pos()));
        }

        MysteryBoxConfig.save(data);

        return success("Added Mystery Box Spot at "
                + target.pos().toShortString()
                + " facing "
                + target.facing().getSerializedName()
                + ".");
    }

    public static Result removeSpot(ServerPlayer player, String requestedMapName) {
        SpotTarget target = findLookedAtSpotTarget(player);

        if (target == null) {
            return failure("Look directly at a Mystery Box or Mystery Box Spot block.");
        }

        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        int spotIndex = findSpotIndex(data, target.pos());

        if (spotIndex < 0) {
            return failure("That location is not a registered Mystery Box Spot.");
        }

        return removeSpotAtIndex(player.serverLevel(), data, spotIndex);
    }

    /**
     * Numbers are 1-based and match the order shown by listSpots. Example: spot #1 is index 0.
     */
    public static Result removeSpotByNumber(ServerPlayer player, String requestedMapName, int spotNumber) {
        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.spots == null || data.spots.isEmpty()) {
            return failure("No Mystery Box Spots are configured for map '" + mapName + "'.");
        }

        int spotIndex = spotNumber - 1;

        if (spotIndex < 0 || spotIndex >= data.spots.size()) {
            return failure("Mystery Box Spot #" + spotNumber + " does not exist. Use /zombies mysterybox spotlist.");
        }

        return removeSpotAtIndex(player.serverLevel(), data, spotIndex);
    }

    /**
     * Clears every spot entry. Marker blocks are removed only for spots with no box. A spot
     * holding a box keeps its blocks and its box data, and is counted in the kept total.
     */
    public static Result removeAllSpots(ServerPlayer player, String requestedMapName) {
        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.spots == null || data.spots.isEmpty()) {
            return failure("No Mystery Box Spots are configured for map '" + mapName + "'.");
        }

        int totalRemoved = data.spots.size();
        int physicalMarkersRemoved = 0;
        int activeLocationsKept = 0;
        List<MysteryBoxSpotData> spots = new ArrayList<>(data.spots);

        for (MysteryBoxSpotData spot : spots) {
            if (spot == null || spot.pos == null) {
                continue;
            }

            if (findBox(data, spot.pos) != null) {
                activeLocationsKept++;
                continue;
            }

            if (removePhysicalSpotPair(player.serverLevel(), spot)) {
                physicalMarkersRemoved++;
            }
        }

        data.spots.clear();
        MysteryBoxConfig.save(data);

        return success("Removed all " + totalRemoved + " Mystery Box Spots from map '" + mapName
                + "'. Removed " + physicalMarkersRemoved + " physical marker"
                + (physicalMarkersRemoved == 1 ? "" : "s") + "."
                + (activeLocationsKept > 0 ? " The active Mystery Box was left in place." : ""));
    }

    /**
     * Removes the entry at the index. For a spot that holds a box, the blocks stay. Otherwise only
     * marker halves matching the saved facing are set to air, and the message reports whether any
     * were found.
     */
    private static Result removeSpotAtIndex(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data,
            int spotIndex
    ) {
        MysteryBoxSpotData removed = data.spots.get(spotIndex);
        boolean active = removed != null
                && removed.pos != null
                && findBox(data, removed.pos) != null;

        data.spots.remove(spotIndex);
        // Short-circuits, so no block is touched for a spot that holds a box.
        boolean physicalRemoved = !active && removePhysicalSpotPair(level, removed);
        MysteryBoxConfig.save(data);

        String coordinates = removed != null && removed.pos != null
                ? removed.pos.toShortString()
                : "unknown coordinates";

        return success("Removed Mystery Box Spot #" + (spotIndex + 1)
                + " at " + coordinates
                + "."
                + (active
                ? " The active Mystery Box was left in place."
                : physicalRemoved
                ? " Its physical marker blocks were removed."
                : " No matching physical marker blocks were found."));
    }

    /**
     * Numbering matches removeSpotByNumber. ACTIVE marks a spot whose position equals some box's
     * owner position.
     */
    public static Result listSpots(String requestedMapName) {
        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data.spots.isEmpty()) {
            return success("No Mystery Box Spots are configured for map '" + mapName + "'.");
        }

        StringBuilder message = new StringBuilder("Mystery Box Spots for '" + mapName + "':");

        for (int i = 0; i < data.spots.size(); i++) {
            MysteryBoxSpotData spot = data.spots.get(i);
            boolean active = findBox(data, spot.pos) != null;
            message.append("\n#").append(i + 1).append(": ")
                    .append(spot.pos.toShortString())
                    .append(" facing ")
                    .append(spot.getFacing().getSerializedName());
            if (active) {
                message.append(" [ACTIVE]");
            }
        }

        return success(message.toString());
    }

    /**
     * Checks game state, player state, Fire Sale ownership, registration, the block entity and the
     * roll table before any points are taken. It then builds the roulette list, perhaps adds the
     * teddy, picks the winner and prepares the rewards. Only after that does it charge points,
     * count the spin and start the roll. If the roll fails to start, the spin count is put back
     * and the points are refunded.
     */
    public static Result useBox(ServerPlayer player, BlockPos ownerPos) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            return failure("A Zombies game must be in progress to use the Mystery Box.");
        }

        if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return failure("You must join the active Zombies game before using the Mystery Box.");
        }

        if (!player.isAlive()
                || player.isSpectator()
                || ZombieSpectateHandler.isActionBlocked(player)) {
            return failure("You cannot use the Mystery Box while downed or reviving.");
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isEmpty()) {
            return failure("No active Zombies map was found.");
        }

        net.minecraft.server.level.ServerLevel level =
                player.serverLevel();

        MysteryBoxMapData mapData = MysteryBoxConfig.load(mapName);
        // Outside Grief, any sale on this map makes every box spin at the sale price. In Grief,
        // only players for whom PowerupManager reports the sale get that price.
        boolean fireSaleSpin = isFireSaleMap(mapName)
                && (!ZombieLobbyManager.isGrief()
                || PowerupManager.isFireSaleActiveFor(player));

        // In Grief, a player without the sale cannot use a temporary box at all.
        if (ZombieLobbyManager.isGrief()
                && isFireSaleMap(mapName)
                && !fireSaleSpin
                && FIRE_SALE_TEMPORARY_OWNERS.contains(ownerPos)) {
            return failure("This Fire Sale belongs to the other team.");
        }

        // Temporary boxes waiting to be torn down refuse new spins so they can become idle and be
        // removed.
        if (fireSaleEnding
                && mapName.equals(fireSaleMapName)
                && FIRE_SALE_TEMPORARY_OWNERS.contains(ownerPos)) {
            return failure("The Fire Sale has ended. This temporary Mystery Box is closing.");
        }

        MysteryBoxData boxData = findBox(mapData, ownerPos);

        if (boxData == null) {
            return failure("This Mystery Box is not registered on the active map.");
        }

        BlockEntity blockEntity = level.getBlockEntity(ownerPos);

        if (!(blockEntity instanceof MysteryBoxBlockEntity box)) {
            return failure("The Mystery Box block entity could not be found.");
        }

        if (box.isBusy()) {
            return failure("The Mystery Box is already spinning.");
        }

        CompiledRollTable rollTable =
                getCompiledRollTable(boxData, level.registryAccess());

        if (!rollTable.isValid()) {
            return failure(rollTable.errorMessage());
        }

        // A new list over the cached templates, so adding the teddy never changes the cached list.
        // The stacks themselves are the same objects.
        List<ItemStack> mainItems =
                rollTable.createMainItemList();

        int spinNumber =
                boxData.spinsAtCurrentLocation + 1;

        boolean wonderbarReady =
                GobblegumManager.isWonderbarReady(player);

        // With the Wonderbar ready, only roulette positions whose item matches a saved Wonder
        // Weapon exactly can win. The teddy is never shown in that case.
        List<Integer> wonderWeaponWinnerIndexes =
                wonderbarReady
                        ? findWonderWeaponWinnerIndexes(
                        mapData,
                        mainItems,
                        level.registryAccess()
                )
                        : List.of();

        // The Wonderbar fails before any points are taken when no main reward matches.
        if (wonderbarReady && wonderWeaponWinnerIndexes.isEmpty()) {
            return failure(getWonderbarUnavailableReason(player));
        }

        boolean canMove = hasAlternativeValidSpot(
                level,
                mapData,
                boxData
        );

        // The teddy bear only appears after the third spin at a location and when the box has somewhere to move.
        boolean teddyVisible =
                !wonderbarReady
                        && !fireSaleSpin
                        && canMove
                        && spinNumber > 3;

        // Only a visible teddy can win. Example: on spin 5 a random double below 0.15 selects it,
        // and from spin 8 the threshold is 0.30.
        boolean teddySelected =
                teddyVisible
                        && level.random.nextDouble()
                        < getTeddyChance(spinNumber);

        int teddyMainIndex = -1;

        // Appended whenever visible, even if not selected, so it shows in the roulette animation.
        // Its index is past every slot index.
        if (teddyVisible) {
            ItemStack teddy =
                    new ItemStack(ModRegistries.TEDDY_BEAR_ITEM.get());
            mainItems.add(teddy);
            teddyMainIndex = mainItems.size() - 1;
        }

        List<ItemStack> rewards = new ArrayList<>();
        int winnerIndex;
        int winningSlotNumber;

        // A teddy win has no rewards and slot number 0. startTeddyRoll handles the move.
        if (teddySelected) {
            winnerIndex = teddyMainIndex;
            winningSlotNumber = 0;
        } else {
            // Winner indexes match slot indexes in the compiled table because main items are built
            // in slot order. The Wonderbar picks uniformly among matching indexes and ignores
            // weights.
            winnerIndex = wonderbarReady
                    ? wonderWeaponWinnerIndexes.get(
                            level.random.nextInt(wonderWeaponWinnerIndexes.size()))
                    : rollTable.chooseWinner(level.random);

            if (winnerIndex < 0) {
                return failure("The Mystery Box odds are invalid.");
            }

            CompiledSlot winningSlot =
                    rollTable.slot(winnerIndex);
            // The list may be empty when the slot has no parseable rewards or weapon ammo setup
            // fails. That is checked before any charge.
            rewards.addAll(prepareConfiguredRewards(
                    player,
                    winningSlot
            ));

            if (rewards.isEmpty()) {
                return failure("The selected Mystery Box slot contains no valid rewards.");
            }

            winningSlotNumber = winningSlot.slotNumber();
        }

        // The sale price is read from config at spin time. A normal spin uses the box cost, and a
        // negative cost is treated as 0.
        int cost = fireSaleSpin
                ? ZombiesConfig.INSTANCE.fireSaleBoxCost.get()
                : Math.max(0, boxData.cost);

        if (!ZombiePlayerStats.removePoints(player, cost)) {
            return failure("You need " + cost + " points to use the Mystery Box.");
        }

        int previousSpinCount =
                boxData.spinsAtCurrentLocation;

        // Fire-sale spins do not raise the spin count, so they do not raise teddy odds at the
        // primary box.
        if (!fireSaleSpin) {
            boxData.spinsAtCurrentLocation =
                    spinNumber;
            MysteryBoxConfig.save(mapData);
        }

        boolean started;

        if (teddySelected) {
            started = box.startTeddyRoll(
                    player,
                    mainItems,
                    winnerIndex,
                    mapName
            );
        } else {
            started = box.startRoll(
                    player,
                    mainItems,
                    rewards,
                    winnerIndex,
                    winningSlotNumber
            );
        }

        // A failed start undoes the saved spin count and refunds the exact amount taken.
        if (!started) {
            if (!fireSaleSpin) {
                boxData.spinsAtCurrentLocation =
                        previousSpinCount;
                MysteryBoxConfig.save(mapData);
            }

            ZombiePlayerStats.refundPoints(player, cost);
            return failure("The Mystery Box could not start its roll.");
        }

        // The Wonderbar is used up only after the roll has really started.
        if (wonderbarReady) {
            GobblegumManager.consumeWonderbar(player);
        }

        if (cost > 0) {
            PacketDistributor.sendToPlayer(
                    player,
                    new ZombiePointPopupPayload("-" + cost)
            );
        }

        return success("Mystery Box spinning...");
    }

    /**
     * Finds the first loaded box whose block entity lets this player respin, meaning their reward
     * is waiting. It rolls that box's normal weighted table again at no cost, with no teddy or
     * Wonderbar, and returns after that box whether the respin started or not.
     */
    public static Result respinSelectedReward(ServerPlayer player) {
        if (player == null
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return failure("Respin Cycle can only be used during an active Zombies game.");
        }

        if (ZombieSpectateHandler.isActionBlocked(player)) {
            return failure("You cannot use Respin Cycle while downed or reviving.");
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isEmpty()) {
            return failure("No active Zombies map was found.");
        }

        net.minecraft.server.level.ServerLevel level =
                player.serverLevel();
        MysteryBoxMapData data =
                MysteryBoxConfig.load(mapName);

        for (MysteryBoxData boxData : data.boxes) {
            if (boxData == null
                    || boxData.ownerPos == null
                    || !level.isLoaded(boxData.ownerPos)) {
                continue;
            }

            BlockEntity blockEntity =
                    level.getBlockEntity(boxData.ownerPos);
            if (!(blockEntity instanceof MysteryBoxBlockEntity box)
                    || !box.canPlayerRespin(player.getUUID())) {
                continue;
            }

            CompiledRollTable rollTable =
                    getCompiledRollTable(boxData, level.registryAccess());
            if (!rollTable.isValid()) {
                return failure(rollTable.errorMessage());
            }

            List<ItemStack> mainItems =
                    rollTable.createMainItemList();
            int winnerIndex = rollTable.chooseWinner(level.random);
            if (winnerIndex < 0) {
                return failure("The Mystery Box odds are invalid.");
            }

            CompiledSlot winningSlot =
                    rollTable.slot(winnerIndex);
            List<ItemStack> rewards =
                    prepareConfiguredRewards(player, winningSlot);
            if (rewards.isEmpty()) {
                return failure("The selected Mystery Box slot contains no valid rewards.");
            }

            boolean started = box.beginFreeRespin(
                    player,
                    mainItems,
                    rewards,
                    winnerIndex,
                    winningSlot.slotNumber()
            );
            return started
                    ? success("The Mystery Box is respinning for free.")
                    : failure("The selected Mystery Box reward could not be respun.");
        }

        return failure("Respin Cycle can only be used while your selected Mystery Box weapon is waiting to be taken.");
    }

    /**
     * Up to 32 tries. Each try picks a random box, makes a weighted roll, and prepares the slot's
     * rewards without rolling TaCZ attachments. It returns a copy of the first reward that has
     * reserve ammo and is not a Wonder Weapon. Example: if every enabled slot holds only Wonder
     * Weapons, all tries fail and EMPTY is returned.
     */
    public static ItemStack createRandomConfiguredWeaponForGobblegum(ServerPlayer player) {
        if (player == null) {
            return ItemStack.EMPTY;
        }

        String mapName = ZombieMapManager.getActiveMap();

        if (mapName.isEmpty()) {
            return ItemStack.EMPTY;
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        if (data == null || data.boxes == null || data.boxes.isEmpty()) {
            return ItemStack.EMPTY;
        }

        List<MysteryBoxData> boxes = new ArrayList<>();

        for (MysteryBoxData boxData : data.boxes) {
            if (boxData != null) {
                boxes.add(boxData);
            }
        }

        if (boxes.isEmpty()) {
            return ItemStack.EMPTY;
        }

        for (int attempt = 0; attempt < 32; attempt++) {
            MysteryBoxData boxData =
                    boxes.get(player.serverLevel().random.nextInt(boxes.size()));
            CompiledRollTable rollTable =
                    getCompiledRollTable(boxData, player.serverLevel().registryAccess());
            if (!rollTable.isValid()) {
                continue;
            }

            int winnerIndex =
                    rollTable.chooseWinner(player.serverLevel().random);
            if (winnerIndex < 0) {
                continue;
            }

            List<ItemStack> rewards =
                    prepareConfiguredRewards(player, rollTable.slot(winnerIndex), false);
            // Every reward of the slot is checked, not only item1, so a later item can be returned
            // when item1 does not qualify.
            for (ItemStack reward : rewards) {
                if (reward == null
                        || reward.isEmpty()
                        || !ZombieWeaponAmmoManager.supportsWeaponReserve(reward)
                        || isDefinedWonderWeapon(player, reward)) {
                    continue;
                }

                return reward.copy();
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Runs a weighted roll on the primary box through startTestRoll. No points are charged, the
     * spin count is not changed, and there is no teddy or Wonderbar. Refused while a lobby or game
     * is active.
     */
    public static Result testBox(ServerPlayer player, String requestedMapName) {
        if (ZombieLobbyManager.isGameActive()) {
            return failure("Stop the current lobby/game before testing the Mystery Box.");
        }

        LookedBox looked = getRegisteredPrimaryBox(player, requestedMapName);

        if (looked == null) {
            return failure("No Mystery Box is registered for this map. Place a Mystery Box first.");
        }

        BlockEntity blockEntity = player.serverLevel().getBlockEntity(looked.box().ownerPos);

        if (!(blockEntity instanceof MysteryBoxBlockEntity box)) {
            return failure("The Mystery Box block entity could not be found.");
        }

        if (box.isBusy()) {
            return failure("The Mystery Box is already spinning.");
        }

        CompiledRollTable rollTable = getCompiledRollTable(looked.box(), player.serverLevel().registryAccess());

        if (!rollTable.isValid()) {
            return failure(rollTable.errorMessage());
        }

        List<ItemStack> mainItems = rollTable.createMainItemList();

        int winnerIndex =
                rollTable.chooseWinner(player.serverLevel().random);
        if (winnerIndex < 0) {
            return failure("The Mystery Box odds are invalid.");
        }

        CompiledSlot winningSlot = rollTable.slot(winnerIndex);
        List<ItemStack> rewards = prepareConfiguredRewards(player, winningSlot);

        if (rewards.isEmpty()) {
            return failure("The selected Mystery Box slot contains no valid rewards.");
        }

        boolean started = box.startTestRoll(player, mainItems, rewards, winnerIndex, winningSlot.slotNumber());

        return started
                ? success("Mystery Box test spinning...")
                : failure("The Mystery Box test could not start.");
    }

    /**
     * Places the primary box on a random usable spot at the start of a game, possibly where it
     * already is. First the box's current position is recorded as a spot with its real facing, so
     * that position stays in the spot list after the box leaves it. The teddy flag is reset even
     * when no map is given.
     */
    public static void chooseRandomStartingLocation(
            net.minecraft.server.level.ServerLevel level,
            String mapName
    ) {
        normalBoxMovedByTeddy = false;

        if (mapName == null || mapName.isBlank()) {
            return;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(mapName);

        if (data.boxes.isEmpty() || data.spots.isEmpty()) {
            return;
        }

        MysteryBoxData box = data.boxes.get(0);
        Direction currentFacing =
                getBoxFacing(level, data, box.ownerPos);
        MysteryBoxSpotData currentSpot =
                findSpot(data, box.ownerPos);

        if (currentSpot == null) {
            data.spots.add(new MysteryBoxSpotData(box.ownerPos, currentFacing));
        } else {
            currentSpot.setFacing(currentFacing);
        }

        // includeCurrent lets the box stay where it is. Spots used by another box are excluded.
        List<MysteryBoxSpotData> valid =
                validSpotsForBox(level, data, box, true);

        // Drop the spot closest to the map spawn when the box may not start in the spawn room.
        if (!(Boolean) ZombiesConfig.INSTANCE.mysteryBoxCanAppearInSpawnRoom.get()
                && valid.size() > 1
                && countConfiguredMysteryBoxLocations(data) > 1) {
            // Only removed when at least two valid spots remain, so the box always has somewhere
            // to start.
            BlockPos mapSpawn = ZombieMapManager.getMapSpawn(mapName);

            if (mapSpawn != null) {
                MysteryBoxSpotData closestToSpawn = null;
                long closestDistanceSquared = Long.MAX_VALUE;

                for (MysteryBoxSpotData spot : valid) {
                    if (spot == null || spot.pos == null) {
                        continue;
                    }

                    // Differences and squares use long so that large coordinates cannot overflow.
                    // Example: a difference of 50000 squares to 2.5 billion, more than an int
                    // holds.
                    long dx = (long) spot.pos.getX() - mapSpawn.getX();
                    long dy = (long) spot.pos.getY() - mapSpawn.getY();
                    long dz = (long) spot.pos.getZ() - mapSpawn.getZ();
                    long distanceSquared = dx * dx + dy * dy + dz * dz;

                    if (distanceSquared < closestDistanceSquared) {
                        closestDistanceSquared = distanceSquared;
                        closestToSpawn = spot;
                    }
                }

                if (closestToSpawn != null && valid.size() > 1) {
                    valid.remove(closestToSpawn);
                }
            }
        }

        // Even with nothing to choose, the spot entry recorded above is saved.
        if (valid.isEmpty()) {
            MysteryBoxConfig.save(data);
            return;
        }

        MysteryBoxSpotData chosen =
                valid.get(level.random.nextInt(valid.size()));

        // Staying put still places the box pair again with the spot's facing and resets the spin
        // count. Markers are then restored on the other free spots.
        if (chosen.pos.equals(box.ownerPos)) {
            placeBoxPair(
                    level,
                    chosen.pos,
                    chosen.getFacing(),
                    35
            );
            box.ownerPos = chosen.pos;
            box.spinsAtCurrentLocation = 0;
            ensureInactiveSpotBlocks(level, data, chosen.pos);
            MysteryBoxConfig.save(data);
            MysteryBoxBroadcast.broadcast(level, mapName);
            return;
        }

        // moveBox returns false without placing blocks when the destination cannot be used, and
        // the box then stays where it was.
        moveBox(level, mapName, data, box, chosen);
    }

    /**
     * Moves the box whose teddy roll just ended to a random other spot. It does nothing during an
     * active sale on this map, and returns whether the box moved.
     */
    public static boolean onTeddyRollFinished(
            net.minecraft.server.level.ServerLevel level,
            String mapName,
            BlockPos oldOwnerPos
    ) {
        if (mapName == null
                || mapName.isBlank()
                || isFireSaleMap(mapName)) {
            return false;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(mapName);
        MysteryBoxData box =
                findBox(data, oldOwnerPos);

        return box != null
                && moveToRandomSpot(level, mapName, data, box);
    }

    public static boolean isBusy(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos
    ) {
        return level.getBlockEntity(ownerPos)
                instanceof MysteryBoxBlockEntity box
                && box.isBusy();
    }

    /**
     * Cancels any roll first so the block entity does not finish a spin for a box whose data is
     * about to be removed.
     */
    public static void onBoxBroken(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos
    ) {
        if (level.getBlockEntity(ownerPos)
                instanceof MysteryBoxBlockEntity box) {
            box.cancelRoll();
        }
        removeBrokenLocation(level, ownerPos);
    }

    public static void onSpotBroken(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos
    ) {
        onSpotBroken(level, ownerPos, ownerPos);
    }

    /**
     * Removes the location by owner position, then any spot covering the block that was really
     * broken, such as a right half. It then broadcasts the map being shown, or clears the display
     * when none is.
     */
    public static void onSpotBroken(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            BlockPos physicallyBrokenPos
    ) {
        removeBrokenLocation(level, ownerPos);
        MysteryBoxConfig.removeSpotContainingPositionFromAllMaps(physicallyBrokenPos);
        String shownMap = getPresentationMap();

        if (shownMap.isEmpty()) {
            MysteryBoxBroadcast.clear(level);
        } else {
            MysteryBoxBroadcast.broadcast(level, shownMap);
        }
    }

    /**
     * Drops the position from the temporary sale owners. If it was the sale's primary, the owner
     * is set to null and the box marked as restored, so no later restore looks for it. The
     * position is then removed from every map's config.
     */
    private static void removeBrokenLocation(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos
    ) {
        if (ownerPos == null) {
            return;
        }

        BlockPos immutableOwner = ownerPos.immutable();
        FIRE_SALE_TEMPORARY_OWNERS.remove(immutableOwner);

        if (immutableOwner.equals(fireSalePrimaryOwner)) {
            fireSalePrimaryOwner = null;
            fireSalePrimaryRestored = true;
        }

        MysteryBoxConfig.removePositionFromAllMaps(immutableOwner);

        String shownMap = getPresentationMap();

        if (shownMap.isEmpty()) {
            MysteryBoxBroadcast.clear(level);
        } else {
            MysteryBoxBroadcast.broadcast(level, shownMap);
        }
    }

    /**
     * Only boxes in loaded chunks are checked, so unloaded boxes keep their roll state.
     */
    public static void cancelAllRolls(
            net.minecraft.server.level.ServerLevel level,
            String mapName
    ) {
        if (mapName == null || mapName.isBlank()) {
            return;
        }

        MysteryBoxMapData data =
                MysteryBoxConfig.load(mapName);

        for (MysteryBoxData boxData : data.boxes) {
            if (boxData == null
                    || boxData.ownerPos == null
                    || !level.isLoaded(boxData.ownerPos)) {
                continue;
            }

            if (level.getBlockEntity(boxData.ownerPos)
                    instanceof MysteryBoxBlockEntity box) {
                box.cancelRoll();
            }
        }
    }

    /**
     * The active map while a game is in progress, otherwise the selected map.
     */
    public static String getPresentationMap() {
        String active = ZombieMapManager.getActiveMap();

        if (ZombieLobbyManager.isGameInProgress() && !active.isEmpty()) {
            return active;
        }

        return ZombieMapManager.getSelectedMap();
    }

    /**
     * Ray-picks up to 6 blocks without hitting fluids, then resolves either half of a Mystery Box
     * to its owner. Returns null for a miss or any other block.
     */
    public static BlockPos findLookedAtOwner(ServerPlayer player) {
        HitResult hit = player.pick(6.0D, 1.0F, false);

        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos hitPos = blockHit.getBlockPos();
        BlockState state = player.level().getBlockState(hitPos);
        return resolveOwnerPos(player.level(), hitPos, state);
    }

    /**
     * A left half is its own owner. For a right half, the four horizontal neighbours are searched
     * and the first left half with the same facing is returned. Returns null for anything else.
     */
    public static BlockPos resolveOwnerPos(
            Level level,
            BlockPos hitPos,
            BlockState state
    ) {
        if (!(state.getBlock() instanceof MysteryBoxBlock)
                || !state.hasProperty(MysteryBoxBlock.HALF)
                || !state.hasProperty(MysteryBoxBlock.FACING)) {
            return null;
        }

        if (state.getValue(MysteryBoxBlock.HALF)
                == MysteryBoxHalf.LEFT) {
            return hitPos;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate =
                    hitPos.relative(direction);
            BlockState candidateState =
                    level.getBlockState(candidate);

            if (candidateState.getBlock() instanceof MysteryBoxBlock
                    && candidateState.hasProperty(MysteryBoxBlock.HALF)
                    && candidateState.hasProperty(MysteryBoxBlock.FACING)
                    && candidateState.getValue(MysteryBoxBlock.HALF)
                    == MysteryBoxHalf.LEFT
                    && candidateState.getValue(MysteryBoxBlock.FACING)
                    == state.getValue(MysteryBoxBlock.FACING)) {
                return candidate;
            }
        }

        return null;
    }

    public static ItemStack toStack(
            MysteryBoxItemData data,
            HolderLookup.Provider registries
    ) {
        if (data == null) {
            return ItemStack.EMPTY;
        }

        // Prefer the exact saved stack; fall back to the plain item id and count.
        if (data.stackSnbt != null && !data.stackSnbt.isBlank()) {
            // Malformed SNBT, a non-compound tag or a failed parse is caught, and the code falls
            // through to the id-and-count path.
            try {
                Tag tag = TagParser.parseTag(data.stackSnbt);
                ItemStack complete = ItemStack.parseOptional(
                        registries,
                        (CompoundTag) tag
                );

                if (!complete.isEmpty()) {
                    return complete;
                }
            } catch (Exception ignored) {
            }
        }

        if (data.itemId == null || data.itemId.isBlank()) {
            return ItemStack.EMPTY;
        }

        try {
            ResourceLocation id = ResourceLocation.parse(data.itemId);
            Item item = BuiltInRegistries.ITEM.get(id);

            // The item registry returns air for unknown ids, so an air result counts as a real
            // item only when the id itself names air.
            if (item == Items.AIR
                    && !id.equals(BuiltInRegistries.ITEM.getKey(Items.AIR))) {
                return ItemStack.EMPTY;
            }

            // Counts of 0 or below become 1, so a fallback entry always gives at least one item.
            return new ItemStack(item, Math.max(1, data.count));
        } catch (Exception exception) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Spins 1 to 3 give 0, spins 4 to 7 give 0.15, and spin 8 and later give 0.30.
     */
    private static double getTeddyChance(int spinNumber) {
        if (spinNumber <= 3) {
            return 0.00D;
        }

        if (spinNumber <= 7) {
            return 0.15D;
        }

        return 0.30D;
    }

    private static boolean hasAlternativeValidSpot(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data,
            MysteryBoxData box
    ) {
        // Leaves out the box's own position, so this is true only if the box could move somewhere
        // else.
        return !validSpotsForBox(level, data, box, false).isEmpty();
    }

    /**
     * Keeps spots with a position that no other box holds and whose two cells can take the box.
     * The box's own spot counts its own halves as free.
     */
    private static List<MysteryBoxSpotData> validSpotsForBox(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data,
            MysteryBoxData box,
            boolean includeCurrent
    ) {
        List<MysteryBoxSpotData> valid = new ArrayList<>();

        for (MysteryBoxSpotData spot : data.spots) {
            if (spot == null || spot.pos == null) {
                continue;
            }

            if (!includeCurrent && spot.pos.equals(box.ownerPos)) {
                continue;
            }

            if (isOccupiedByOtherBox(data, box, spot.pos)) {
                continue;
            }

            if (canUseSpotPosition(level, spot.pos, spot.getFacing(), spot.pos.equals(box.ownerPos))) {
                valid.add(spot);
            }
        }

        return valid;
    }

    private static boolean moveToRandomSpot(
            net.minecraft.server.level.ServerLevel level,
            String mapName,
            MysteryBoxMapData data,
            MysteryBoxData box
    ) {
        List<MysteryBoxSpotData> valid =
                validSpotsForBox(level, data, box, false);

        if (valid.isEmpty()) {
            return false;
        }

        // Shuffled with a Random seeded from the level's random source, then each destination is
        // tried in turn until one move works.
        Collections.shuffle(valid, new Random(level.random.nextLong()));

        for (MysteryBoxSpotData destination : valid) {
            if (moveBox(level, mapName, data, box, destination)) {
                normalBoxMovedByTeddy = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Records the old location as a spot with its real facing, and stops without changing any
     * block if the destination cannot take the box. Otherwise the old location gets a Spot marker
     * pair and the destination gets both box halves. Spins reset to 0, markers are refreshed, and
     * the data is saved and broadcast.
     */
    private static boolean moveBox(
            net.minecraft.server.level.ServerLevel level,
            String mapName,
            MysteryBoxMapData data,
            MysteryBoxData box,
            MysteryBoxSpotData destination
    ) {
        if (destination == null || destination.pos == null || destination.pos.equals(box.ownerPos)) {
            return false;
        }

        BlockPos oldOwner =
                box.ownerPos;
        Direction oldFacing =
                getBoxFacing(level, data, oldOwner);

        MysteryBoxSpotData oldSpot =
                findSpot(data, oldOwner);

        if (oldSpot == null) {
            data.spots.add(new MysteryBoxSpotData(oldOwner, oldFacing));
        } else {
            oldSpot.setFacing(oldFacing);
        }

        Direction newFacing =
                destination.getFacing();

        if (!canUseSpotPosition(level, destination.pos, newFacing, false)) {
            return false;
        }

        level.getChunkAt(oldOwner);
        level.getChunkAt(destination.pos);
        placeSpotPair(
                level,
                oldOwner,
                oldFacing,
                35
        );

        BlockState ownerState =
                ModRegistries.MYSTERY_BOX.get().defaultBlockState()
                        .setValue(MysteryBoxBlock.FACING, newFacing)
                        .setValue(MysteryBoxBlock.HALF, MysteryBoxHalf.LEFT);

        // The right half sits one block in the direction getRightDirection gives for the facing,
        // the same offset placeBoxPair and canUseSpotPosition use.
        BlockPos newRight =
                destination.pos.relative(
                        MysteryBoxBlock.getRightDirection(newFacing)
                );

        level.setBlock(destination.pos, ownerState, 35);
        level.setBlock(
                newRight,
                ownerState.setValue(MysteryBoxBlock.HALF, MysteryBoxHalf.RIGHT),
                35
        );

        box.ownerPos = destination.pos;
        box.spinsAtCurrentLocation = 0;
        ensureInactiveSpotBlocks(level, data, destination.pos);
        MysteryBoxConfig.save(data);
        MysteryBoxBroadcast.broadcast(level, mapName);

        return true;
    }

    /**
     * Puts Spot marker pairs on every registered spot except activePos that no box holds and whose
     * cells are free or already hold matching markers. Spots with other blocks in the way are left
     * as they are.
     */
    private static void ensureInactiveSpotBlocks(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data,
            BlockPos activePos
    ) {
        for (MysteryBoxSpotData spot : data.spots) {
            if (spot == null || spot.pos == null || spot.pos.equals(activePos)) {
                continue;
            }

            if (isOccupiedByAnyBox(data, spot.pos)) {
                continue;
            }

            Direction facing =
                    spot.getFacing();

            if (!canUseSpotPosition(level, spot.pos, facing, false)) {
                continue;
            }

            placeSpotPair(
                    level,
                    spot.pos,
                    facing,
                    Block.UPDATE_ALL
            );
        }
    }

    /**
     * The owner cell gets the LEFT half and its right-hand neighbour the RIGHT half. Both chunks
     * are loaded first, and whatever was in those cells is replaced.
     */
    private static void placeBoxPair(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            Direction facing,
            int updateFlags
    ) {
        BlockPos rightPos =
                ownerPos.relative(
                        MysteryBoxBlock.getRightDirection(facing)
                );

        level.getChunkAt(ownerPos);
        level.getChunkAt(rightPos);

        BlockState leftState =
                ModRegistries.MYSTERY_BOX.get().defaultBlockState()
                        .setValue(MysteryBoxBlock.FACING, facing)
                        .setValue(
                                MysteryBoxBlock.HALF,
                                MysteryBoxHalf.LEFT
                        );

        level.setBlock(ownerPos, leftState, updateFlags);
        level.setBlock(
                rightPos,
                leftState.setValue(
                        MysteryBoxBlock.HALF,
                        MysteryBoxHalf.RIGHT
                ),
                updateFlags
        );
    }

    /**
     * Same layout as placeBoxPair but with Spot marker blocks, used when a box leaves a location.
     */
    private static void placeSpotPair(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            Direction facing,
            int updateFlags
    ) {
        BlockPos rightPos =
                ownerPos.relative(
                        MysteryBoxBlock.getRightDirection(facing)
                );

        level.getChunkAt(ownerPos);
        level.getChunkAt(rightPos);

        BlockState leftState =
                ModRegistries.MYSTERY_BOX_SPOT.get().defaultBlockState()
                        .setValue(MysteryBoxSpotBlock.FACING, facing)
                        .setValue(
                                MysteryBoxSpotBlock.HALF,
                                MysteryBoxHalf.LEFT
                        );

        level.setBlock(ownerPos, leftState, updateFlags);
        level.setBlock(
                rightPos,
                leftState.setValue(
                        MysteryBoxSpotBlock.HALF,
                        MysteryBoxHalf.RIGHT
                ),
                updateFlags
        );
    }

    /**
     * Both cells must be air or the matching Spot half with the same facing. With
     * currentActiveBox, the box's own halves with the same facing are also accepted. Example: a
     * stone block in the right-hand cell makes this false.
     */
    private static boolean canUseSpotPosition(
            net.minecraft.server.level.ServerLevel level,
            BlockPos ownerPos,
            Direction facing,
            boolean currentActiveBox
    ) {
        level.getChunkAt(ownerPos);
        BlockPos rightPos =
                ownerPos.relative(
                        MysteryBoxBlock.getRightDirection(facing)
                );
        level.getChunkAt(rightPos);

        BlockState ownerState =
                level.getBlockState(ownerPos);
        BlockState rightState =
                level.getBlockState(rightPos);

        boolean ownerAllowed =
                ownerState.isAir()
                        || isMatchingSpotHalf(ownerState, facing, MysteryBoxHalf.LEFT)
                        || (currentActiveBox
                        && ownerState.is(ModRegistries.MYSTERY_BOX.get())
                        && ownerState.hasProperty(MysteryBoxBlock.HALF)
                        && ownerState.hasProperty(MysteryBoxBlock.FACING)
                        && ownerState.getValue(MysteryBoxBlock.HALF)
                        == MysteryBoxHalf.LEFT
                        && ownerState.getValue(MysteryBoxBlock.FACING) == facing);

        boolean rightAllowed =
                rightState.isAir()
                        || isMatchingSpotHalf(rightState, facing, MysteryBoxHalf.RIGHT)
                        || (currentActiveBox && isMatchingRightHalf(rightState, facing));

        return ownerAllowed && rightAllowed;
    }

    private static boolean isMatchingSpotHalf(
            BlockState state,
            Direction facing,
            MysteryBoxHalf half
    ) {
        return state.is(ModRegistries.MYSTERY_BOX_SPOT.get())
                && state.hasProperty(MysteryBoxSpotBlock.HALF)
                && state.hasProperty(MysteryBoxSpotBlock.FACING)
                && state.getValue(MysteryBoxSpotBlock.HALF) == half
                && state.getValue(MysteryBoxSpotBlock.FACING) == facing;
    }

    private static boolean isMatchingRightHalf(BlockState state, Direction facing) {
        return state.is(ModRegistries.MYSTERY_BOX.get())
                && state.hasProperty(MysteryBoxBlock.HALF)
                && state.hasProperty(MysteryBoxBlock.FACING)
                && state.getValue(MysteryBoxBlock.HALF) == MysteryBoxHalf.RIGHT
                && state.getValue(MysteryBoxBlock.FACING) == facing;
    }

    /**
     * A null position, or one that is neither a live box nor a recorded spot, gives NORTH.
     */
    private static Direction getBoxFacing(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxMapData data,
            BlockPos ownerPos
    ) {
        if (ownerPos != null) {
            BlockState state = level.getBlockState(ownerPos);

            if (state.is(ModRegistries.MYSTERY_BOX.get())
                    && state.hasProperty(MysteryBoxBlock.FACING)) {
                return state.getValue(MysteryBoxBlock.FACING);
            }
        }

        MysteryBoxSpotData spot =
                findSpot(data, ownerPos);

        return spot == null ? Direction.NORTH : spot.getFacing();
    }

    private static boolean isOccupiedByOtherBox(
            MysteryBoxMapData data,
            MysteryBoxData current,
            BlockPos pos
    ) {
        for (MysteryBoxData box : data.boxes) {
            // Compared by reference, so the box being moved never blocks its own position.
            if (box == null || box == current) {
                continue;
            }

            if (pos.equals(box.ownerPos)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isOccupiedByAnyBox(MysteryBoxMapData data, BlockPos pos) {
        return findBox(data, pos) != null;
    }

    /**
     * For a box, the owner comes from resolveOwnerPos and activeBox is true. For a Spot marker,
     * the owner comes from MysteryBoxSpotBlock.getOwnerPos and must be a left marker half with the
     * same facing. Otherwise null.
     */
    private static SpotTarget findLookedAtSpotTarget(ServerPlayer player) {
        HitResult hit = player.pick(6.0D, 1.0F, false);

        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos hitPos = blockHit.getBlockPos();
        BlockState state = player.level().getBlockState(hitPos);

        if (state.getBlock() instanceof MysteryBoxBlock) {
            BlockPos owner = resolveOwnerPos(player.level(), hitPos, state);

            if (owner == null) {
                return null;
            }

            BlockState ownerState = player.level().getBlockState(owner);
            return new SpotTarget(owner, ownerState.getValue(MysteryBoxBlock.FACING), true);
        }

        if (state.is(ModRegistries.MYSTERY_BOX_SPOT.get())
                && state.hasProperty(MysteryBoxSpotBlock.FACING)
                && state.hasProperty(MysteryBoxSpotBlock.HALF)) {
            BlockPos ownerPos = MysteryBoxSpotBlock.getOwnerPos(hitPos, state);
            BlockState ownerState = player.level().getBlockState(ownerPos);

            if (!isMatchingSpotHalf(ownerState, state.getValue(MysteryBoxSpotBlock.FACING), MysteryBoxHalf.LEFT)) {
                return null;
            }

            return new SpotTarget(ownerPos, ownerState.getValue(MysteryBoxSpotBlock.FACING), false);
        }

        return null;
    }

    /**
     * Returns the first box that has an owner position. If there is none, a box is created at the
     * first spot and saved, even when the caller only wanted to read the configuration.
     */
    private static LookedBox getOrCreatePrimaryBox(ServerPlayer player, String requestedMapName) {
        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);

        MysteryBoxData box =
                firstConfiguredBox(data);

        if (box == null
                && data.spots != null
                && !data.spots.isEmpty()
                && data.spots.get(0) != null
                && data.spots.get(0).pos != null) {
            box = new MysteryBoxData(data.spots.get(0).pos);
            data.boxes.add(box);
            MysteryBoxConfig.save(data);
            MysteryBoxBroadcast.broadcast(player.serverLevel(), mapName);
        }

        return box == null ? null : new LookedBox(mapName, data, box);
    }

    /**
     * Like getOrCreatePrimaryBox but never creates a box. Used by commands that need an existing
     * primary.
     */
    private static LookedBox getRegisteredPrimaryBox(ServerPlayer player, String requestedMapName) {
        String mapName = normalizeMapName(requestedMapName);
        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        MysteryBoxData box = firstConfiguredBox(data);

        return box == null ? null : new LookedBox(mapName, data, box);
    }

    private static MysteryBoxData firstConfiguredBox(MysteryBoxMapData data) {
        if (data == null || data.boxes == null) {
            return null;
        }

        for (MysteryBoxData box : data.boxes) {
            if (box != null && box.ownerPos != null) {
                return box;
            }
        }

        return null;
    }

    private static MysteryBoxData findBox(MysteryBoxMapData data, BlockPos ownerPos) {
        if (data == null || data.boxes == null || ownerPos == null) {
            return null;
        }

        for (MysteryBoxData box : data.boxes) {
            if (box != null && ownerPos.equals(box.ownerPos)) {
                return box;
            }
        }

        return null;
    }

    private static int findSpotIndex(MysteryBoxMapData data, BlockPos pos) {
        if (data == null || data.spots == null || pos == null) {
            return -1;
        }

        for (int index = 0; index < data.spots.size(); index++) {
            MysteryBoxSpotData spot = data.spots.get(index);

            if (spot != null && pos.equals(spot.pos)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Sets a cell to air only when it holds the Spot half expected for the saved facing, so box
     * blocks and other blocks are never removed. Returns whether either cell was cleared.
     */
    private static boolean removePhysicalSpotPair(
            net.minecraft.server.level.ServerLevel level,
            MysteryBoxSpotData spot
    ) {
        if (level == null || spot == null || spot.pos == null) {
            return false;
        }

        Direction facing = spot.getFacing();
        BlockPos ownerPos = spot.pos;
        BlockPos rightPos = ownerPos.relative(MysteryBoxBlock.getRightDirection(facing));
        boolean removedAny = false;

        level.getChunkAt(ownerPos);
        level.getChunkAt(rightPos);

        BlockState ownerState = level.getBlockState(ownerPos);
        if (isMatchingSpotHalf(ownerState, facing, MysteryBoxHalf.LEFT)) {
            level.setBlock(ownerPos, Blocks.AIR.defaultBlockState(), 35);
            removedAny = true;
        }

        BlockState rightState = level.getBlockState(rightPos);
        if (isMatchingSpotHalf(rightState, facing, MysteryBoxHalf.RIGHT)) {
            level.setBlock(rightPos, Blocks.AIR.defaultBlockState(), 35);
            removedAny = true;
        }

        return removedAny;
    }

    private static MysteryBoxSpotData findSpot(MysteryBoxMapData data, BlockPos pos) {
        if (data == null || data.spots == null || pos == null) {
            return null;
        }

        for (MysteryBoxSpotData spot : data.spots) {
            if (spot != null && pos.equals(spot.pos)) {
                return spot;
            }
        }

        return null;
    }

    /**
     * Includes every box in the data, including Fire Sale copies while they exist, which only
     * repeats entries. Slots with an item1 that cannot be parsed are skipped.
     */
    private static List<ItemStack> allConfiguredMainItems(MysteryBoxMapData data, HolderLookup.Provider registries) {
        List<ItemStack> mainItems = new ArrayList<>();

        if (data == null || data.boxes == null) {
            return mainItems;
        }

        for (MysteryBoxData box : data.boxes) {
            if (box == null || box.slots == null) {
                continue;
            }

            List<MysteryBoxSlotData> slots =
                    new ArrayList<>(box.slots);
            slots.sort(Comparator.comparingInt(slot -> slot.slotNumber));

            for (MysteryBoxSlotData slot : slots) {
                if (!isEligible(slot)) {
                    continue;
                }

                ItemStack stack =
                        toStack(slot.items.get(0), registries);

                if (stack.isEmpty()) {
                    continue;
                }

                stack.setCount(1);
                mainItems.add(stack);
            }
        }

        return mainItems;
    }

    /**
     * Returns positions in mainItems whose stack matches some saved Wonder Weapon in item and
     * components, with counts set to 1 on both sides. Example: if only the roulette item at
     * position 2 matches, the result is [2].
     */
    private static List<Integer> findWonderWeaponWinnerIndexes(
            MysteryBoxMapData data,
            List<ItemStack> mainItems,
            HolderLookup.Provider registries
    ) {
        List<Integer> indexes = new ArrayList<>();

        if (data == null
                || data.wonderWeapons == null
                || data.wonderWeapons.isEmpty()
                || mainItems == null
                || mainItems.isEmpty()) {
            return indexes;
        }

        List<ItemStack> wonderWeapons = new ArrayList<>();

        for (MysteryBoxItemData configured : data.wonderWeapons) {
            ItemStack stack = toStack(configured, registries);

            if (!stack.isEmpty()) {
                stack.setCount(1);
                wonderWeapons.add(stack);
            }
        }

        for (int index = 0; index < mainItems.size(); index++) {
            ItemStack candidate = mainItems.get(index);

            for (ItemStack wonderWeapon : wonderWeapons) {
                if (ItemStack.isSameItemSameComponents(candidate, wonderWeapon)) {
                    indexes.add(index);
                    break;
                }
            }
        }

        return indexes;
    }

    private static MysteryBoxSlotData findSlot(MysteryBoxData box, int slotNumber) {
        for (MysteryBoxSlotData slot : box.slots) {
            if (slot.slotNumber == slotNumber) {
                return slot;
            }
        }

        return null;
    }

    /**
     * A slot can win only with positive weight and at least one item entry. Slots failing this are
     * left out of shares and the roll table.
     */
    private static boolean isEligible(MysteryBoxSlotData slot) {
        return slot != null
                && slot.weight > 0
                && slot.items != null
                && !slot.items.isEmpty();
    }

    private static void invalidateCompiledRollTable(MysteryBoxData box) {
        if (box != null) {
            COMPILED_ROLL_TABLES.remove(box);
        }
    }

    /**
     * Invalid tables are cached as well, so a box stays invalid until its entry is cleared by a
     * slot edit.
     */
    private static CompiledRollTable getCompiledRollTable(
            MysteryBoxData box,
            HolderLookup.Provider registries
    ) {
        CompiledRollTable cached = COMPILED_ROLL_TABLES.get(box);
        if (cached != null) {
            return cached;
        }

        CompiledRollTable compiled =
                compileRollTable(box, registries);
        COMPILED_ROLL_TABLES.put(box, compiled);
        return compiled;
    }

    /**
     * Keeps eligible slots sorted by number and builds, for each, a count-1 item1 template, its
     * parseable rewards and a running weight total. Example: slots #1 weight 10, #2 weight 0 and
     * #3 weight 30 give cumulative weights [10, 40] and a total of 40.
     */
    private static CompiledRollTable compileRollTable(
            MysteryBoxData box,
            HolderLookup.Provider registries
    ) {
        if (box == null || box.slots == null || box.slots.isEmpty()) {
            return CompiledRollTable.invalid(
                    "This Mystery Box has no enabled item slots."
            );
        }

        List<MysteryBoxSlotData> eligible =
                new ArrayList<>();
        for (MysteryBoxSlotData slot : box.slots) {
            if (isEligible(slot)) {
                eligible.add(slot);
            }
        }
        eligible.sort(Comparator.comparingInt(slot -> slot.slotNumber));
        if (eligible.isEmpty()) {
            return CompiledRollTable.invalid(
                    "This Mystery Box has no enabled item slots."
            );
        }

        List<ItemStack> mainItemTemplates =
                new ArrayList<>(eligible.size());
        List<CompiledSlot> compiledSlots =
                new ArrayList<>(eligible.size());
        long[] cumulativeWeights =
                new long[eligible.size()];
        long totalWeight = 0L;

        for (int slotIndex = 0; slotIndex < eligible.size(); slotIndex++) {
            MysteryBoxSlotData slot =
                    eligible.get(slotIndex);
            ItemStack mainItem =
                    toStack(slot.items.get(0), registries);
            // One eligible slot with an item1 that cannot be parsed makes the whole box invalid
            // rather than just skipping that slot.
            if (mainItem.isEmpty()) {
                return CompiledRollTable.invalid(
                        "One or more Mystery Box slots have an invalid item1."
                );
            }

            mainItem.setCount(1);
            mainItemTemplates.add(mainItem);
            List<ItemStack> rewardTemplates =
                    new ArrayList<>(slot.items.size());
            for (MysteryBoxItemData item : slot.items) {
                ItemStack reward = toStack(item, registries);
                // Other items that cannot be parsed are dropped from the rewards without failing
                // the table.
                if (!reward.isEmpty()) {
                    rewardTemplates.add(reward);
                }
            }
            compiledSlots.add(new CompiledSlot(
                    slot.slotNumber,
                    Math.max(0, slot.ammoAmount),
                    List.copyOf(rewardTemplates)
            ));
            totalWeight += slot.weight;
            cumulativeWeights[slotIndex] = totalWeight;
        }

        if (totalWeight <= 0L) {
            return CompiledRollTable.invalid("The Mystery Box odds are invalid.");
        }

        return CompiledRollTable.valid(
                List.copyOf(mainItemTemplates),
                List.copyOf(compiledSlots),
                cumulativeWeights,
                totalWeight
        );
    }

    /**
     * Reward templates are shared between spins, so prepareConfiguredRewards always works on
     * copies.
     */
    private record CompiledSlot(
            int slotNumber,
            int ammoAmount,
            List<ItemStack> rewardTemplates
    ) {}

    private static List<ItemStack> prepareConfiguredRewards(
            ServerPlayer player,
            CompiledSlot slot
    ) {
        return prepareConfiguredRewards(player, slot, true);
    }

    /**
     * Copies every template, then adjusts only the first reward. It may roll and lock TaCZ
     * attachments, adds the Wonder Weapon mark when it matches, and fills its ammo. When a weapon
     * that supports reserve ammo cannot be given max ammo, the whole list is cleared and callers
     * treat that as no valid rewards.
     */
    private static List<ItemStack> prepareConfiguredRewards(
            ServerPlayer player,
            CompiledSlot slot,
            boolean rollTaczAttachments
    ) {
        List<ItemStack> rewards = new ArrayList<>(slot.rewardTemplates().size());

        for (ItemStack template : slot.rewardTemplates()) {
            rewards.add(template.copy());
        }

        if (!rewards.isEmpty()) {
            ItemStack primaryReward = rewards.get(0);
            if (rollTaczAttachments
                    && TaczCompatibility.isTaczGun(primaryReward)) {
                TaczCompatibility.applyRandomMysteryBoxAttachments(player, primaryReward);
                TaczCompatibility.lockAttachments(primaryReward);
            }

            if (isDefinedWonderWeapon(player, primaryReward)) {
                markWonderWeapon(primaryReward);
            }

            if (ZombieWeaponAmmoManager.supportsWeaponReserve(primaryReward)
                    && !ZombieWeaponAmmoManager.prepareGrantedWeaponWithMaxAmmo(
                            player,
                            primaryReward,
                            true
                    )) {
                rewards.clear();
            }
        }

        return rewards;
    }

    /**
     * Fixed snapshot of one box's odds. The invalid form carries only an error message and empty
     * data, which chooseWinner turns into -1.
     */
    private static final class CompiledRollTable {
        private final List<ItemStack> mainItemTemplates;
        private final List<CompiledSlot> slots;
        private final long[] cumulativeWeights;
        private final long totalWeight;
        private final String errorMessage;

        private CompiledRollTable(
                List<ItemStack> mainItemTemplates,
                List<CompiledSlot> slots,
                long[] cumulativeWeights,
                long totalWeight,
                String errorMessage
        ) {
            this.mainItemTemplates = mainItemTemplates;
            this.slots = slots;
            this.cumulativeWeights = cumulativeWeights;
            this.totalWeight = totalWeight;
            this.errorMessage = errorMessage;
        }

        private static CompiledRollTable valid(
                List<ItemStack> mainItemTemplates,
                List<CompiledSlot> slots,
                long[] cumulativeWeights,
                long totalWeight
        ) {
            return new CompiledRollTable(
                    mainItemTemplates,
                    slots,
                    cumulativeWeights,
                    totalWeight,
                    ""
            );
        }

        private static CompiledRollTable invalid(String errorMessage) {
            return new CompiledRollTable(
                    List.of(),
                    List.of(),
                    new long[0],
                    0L,
                    errorMessage
            );
        }

        private boolean isValid() {
            return errorMessage.isEmpty();
        }

        private String errorMessage() {
            return errorMessage;
        }

        /**
         * A new list on every call so callers can append to it. The stacks inside are the cached
         * templates themselves.
         */
        private List<ItemStack> createMainItemList() {
            return new ArrayList<>(mainItemTemplates);
        }

        /**
         * Finds the first slot whose cumulative weight is above a roll in [0, total). Example with
         * [10, 40]: a roll of 9.9 gives 0, and rolls of 10 or 39.9 give 1, so the slots win 25%
         * and 75% of the time.
         */
        private int chooseWinner(RandomSource random) {
            if (!isValid() || slots.isEmpty() || totalWeight <= 0L) {
                return -1;
            }

            // Binary search for the first slot whose cumulative weight exceeds the roll.
            double roll = random.nextDouble() * totalWeight;
            int low = 0;
            int high = cumulativeWeights.length - 1;

            while (low < high) {
                int middle = (low + high) >>> 1;
                if (roll < cumulativeWeights[middle]) {
                    high = middle;
                } else {
                    low = middle + 1;
                }
            }

            return low;
        }

        private CompiledSlot slot(int index) {
            return slots.get(index);
        }
    }

    /**
     * Saves the full stack, components included. An empty string on failure makes toStack fall
     * back to the stored id and count.
     */
    private static String serializeStack(ItemStack stack, HolderLookup.Provider registries) {
        try {
            Tag tag = stack.save(registries);
            return tag.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Shows the raw saved id when the entry cannot be rebuilt, or "invalid item" when there is no
     * id.
     */
    private static String displayName(MysteryBoxItemData data, HolderLookup.Provider registries) {
        ItemStack stack = toStack(data, registries);

        if (stack.isEmpty()) {
            return data.itemId == null ? "invalid item" : data.itemId;
        }

        return TaczCompatibility.getWeaponDisplayName(stack);
    }

    /**
     * Locale.ROOT gives the same lowercase map key on any server locale, so names in any case
     * refer to the same config.
     */
    private static String normalizeMapName(String requestedMapName) {
        return requestedMapName.toLowerCase(Locale.ROOT);
    }

    private static Result success(String message) {
        return new Result(true, message);
    }

    private static Result failure(String message) {
        return new Result(false, message);
    }
}
