/*
 * Captures a server player's inventory into a snapshot that can later clear, restore, verify or
 * serialize it. The snapshot holds the vanilla slots, the selected hotbar index, backups of item
 * handlers found through slot-mod APIs and entity capabilities, and the whole player NBT.
 * Discovery runs fresh for each operation: mod APIs are probed by reflection first, then every
 * registered item-handler entity capability, and identity maps keep one entry per handler or
 * backing container. Plain Containers are wrapped in an adapter so every backed-up slot is read
 * and written through IItemHandler. clearForGame and restoreAndVerify check the live handlers
 * against the stored slot counts before writing, and restoreAndVerify first rebuilds mod slot
 * capacity from the stored NBT so the handler slots exist before they are filled. capture,
 * clearForGame, restoreAndVerify, the emergency restore and fromTag catch runtime failures and
 * return them as failed results.
 */
package com.pelvarix;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** Player inventory backup and restore, including modded slot handlers. */
public final class ZombieInventorySnapshot {
    /**
     * Highest format fromTag accepts; toTag always writes this value, so tags with version 1 or 2
     * load and anything else is rejected.
     */
    private static final int FORMAT_VERSION = 2;

    /**
     * Deep copies of each vanilla inventory slot in index order; its size is the slot count that
     * restore and verify require the live inventory to still have.
     */
    private final List<ItemStack> vanillaItems;
    /**
     * Hotbar index as read at capture; restore clamps it into 0..8 before writing it back.
     */
    private final int selectedHotbarSlot;
    /**
     * Per-handler backups in discovery order; clear, restore and verify walk them in this order
     * and stop at the first handler that fails.
     */
    private final List<HandlerSnapshot> externalHandlers;
    /**
     * Capture-time copy of the serialized player; the shown code only reads it, copying any part
     * it hands to the live player or to a tag.
     */
    private final CompoundTag fullPlayerNbt;
    /**
     * Semicolon-joined discovery errors from capture or from the loaded tag; empty when discovery
     * had none.
     */
    private final String discoveryWarnings;

    /**
     * Result of capture or fromTag; snapshot is null whenever success is false.
     */
    public record CaptureResult(boolean success, ZombieInventorySnapshot snapshot, String message) {}
    /**
     * Result of a clear, restore, verify or single slot write; the message describes the first
     * problem met, since each operation returns at that point.
     */
    public record OperationResult(boolean success, String message) {}

    /**
     * Copies every input so later changes to the caller's lists, stacks or NBT don't reach the
     * snapshot; handler items are copied again by the HandlerSnapshot constructor, and a null
     * warnings string is stored as "".
     */
    private ZombieInventorySnapshot(List<ItemStack> vanillaItems, int selectedHotbarSlot,
            List<HandlerSnapshot> externalHandlers, CompoundTag fullPlayerNbt, String discoveryWarnings) {
        this.vanillaItems = copyStacks(vanillaItems);
        this.selectedHotbarSlot = selectedHotbarSlot;
        this.externalHandlers = List.copyOf(externalHandlers);
        this.fullPlayerNbt = fullPlayerNbt.copy();
        this.discoveryWarnings = discoveryWarnings == null ? "" : discoveryWarnings;
    }

    /**
     * Copies every vanilla slot, then runs discovery and copies each found handler's slots from
     * startSlot up to its current getSlots(), recording that count as slotCount. Discovery
     * problems don't fail the capture; they come back as warnings in the snapshot and in the
     * message. A runtime failure anywhere yields success false with no snapshot.
     */
    public static CaptureResult capture(ServerPlayer player) {
        if (player == null) return new CaptureResult(false, null, "No player was supplied.");
        try {
            List<ItemStack> vanillaItems = new ArrayList<>();
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                vanillaItems.add(player.getInventory().getItem(slot).copy());
            }

            DiscoveryResult discovery = discoverHandlers(player, vanillaItems);
            List<HandlerSnapshot> handlerSnapshots = new ArrayList<>();
            for (DiscoveredHandler discovered : discovery.handlers()) {
                List<ItemStack> contents = new ArrayList<>();
                // Discovery gives every handler startSlot 0, so a handler reporting 9 slots yields
                // 9 copied stacks and slotCount 9; items index i maps to handler slot startSlot +
                // i everywhere in this class.
                for (int slot = discovered.startSlot(); slot < discovered.handler().getSlots(); slot++) {
                    contents.add(discovered.handler().getStackInSlot(slot).copy());
                }
                handlerSnapshots.add(new HandlerSnapshot(discovered.capabilityName(), discovered.handlerClassName(),
                        discovered.startSlot(), discovered.handler().getSlots(), contents));
            }

            // The whole-player NBT is taken after the item copies; restore reads mod native data
            // from it, and the emergency restore replays it.
            CompoundTag fullPlayerNbt = player.serializeNBT(player.registryAccess());
            return new CaptureResult(true, new ZombieInventorySnapshot(vanillaItems,
                    player.getInventory().selected, handlerSnapshots, fullPlayerNbt, discovery.warnings()),
                    discovery.warnings().isBlank() ? "Inventory snapshot captured."
                            : "Inventory snapshot captured with compatibility warnings: " + discovery.warnings());
        } catch (RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not capture inventory snapshot for {}.", player.getGameProfile().getName(), exception);
            return new CaptureResult(false, null, "Inventory snapshot failed: " + safeMessage(exception));
        }
    }

    /**
     * Empties every backed-up handler and then the vanilla inventory, then rediscovers the
     * handlers and checks that they read empty. The preflight with clearingForGame true checks
     * handler presence and slot counts and, for non-modifiable handlers, that each current stack
     * extracts whole; it skips the insert simulation. A failure partway returns at once, so
     * handlers processed before it stay cleared while the vanilla items stay in place.
     */
    public OperationResult clearForGame(ServerPlayer player) {
        if (player == null) return new OperationResult(false, "No player was supplied.");
        OperationResult preflight = preflightExternalHandlers(player, true);
        if (!preflight.success()) return preflight;

        try {
            // The snapshot keeps only names, class names and counts, no live handler objects, so
            // each step matches against a fresh discovery by name and then by class name.
            Map<String, DiscoveredHandler> discovered = discoverHandlerMap(player, vanillaItems);
            for (HandlerSnapshot snapshot : externalHandlers) {
                DiscoveredHandler handler = findCurrentHandler(snapshot, discovered);
                if (handler == null) {
                    return new OperationResult(false, "The modded inventory handler '" + snapshot.capabilityName()
                            + "' disappeared before inventory clearing.");
                }
                // Clears from the highest backed-up slot down to startSlot; with slotCount 5 and
                // startSlot 0 the order is 4, 3, 2, 1, 0.
                for (int slot = snapshot.slotCount() - 1; slot >= snapshot.startSlot(); slot--) {
                    if (slot >= handler.handler().getSlots()) {
                        // A handler with fewer slots than its backup fails the clear, unless its
                        // capability name or class name marks it as a known dynamic provider.
                        if (!isKnownDynamicProvider(snapshot)) {
                            return new OperationResult(false, "Modded inventory capability '" + snapshot.capabilityName()
                                    + "' shrank unexpectedly while being cleared.");
                        }
                        // Slots a known dynamic provider no longer has are treated as already empty.
                        continue;
                    }
                    // Writing EMPTY through setHandlerSlotExact also checks that the slot reads
                    // empty afterwards, so a slot that refuses extraction fails the clear here.
                    OperationResult cleared = setHandlerSlotExact(handler.handler(), slot, ItemStack.EMPTY);
                    if (!cleared.success()) {
                        return new OperationResult(false, "Could not clear modded inventory capability '"
                                + snapshot.capabilityName() + "' slot " + slot + ": " + cleared.message());
                    }
                }
            }

            // The vanilla inventory is cleared only after every modded handler succeeded.
            player.getInventory().clearContent();
            syncInventory(player);

            if (!isVanillaInventoryEmpty(player)) {
                return new OperationResult(false, "Vanilla inventory did not remain empty after clearing.");
            }
            // A second discovery checks the result on fresh handler objects; a known dynamic
            // provider whose handler is now absent counts as cleared.
            Map<String, DiscoveredHandler> afterClear = discoverHandlerMap(player, vanillaItems);
            for (HandlerSnapshot snapshot : externalHandlers) {
                DiscoveredHandler handler = findCurrentHandler(snapshot, afterClear);
                if (handler == null) {
                    if (isKnownDynamicProvider(snapshot)) continue;
                    return new OperationResult(false, "A modded inventory handler disappeared during verification.");
                }
                // Only slots that are both backed up and still present are checked; a backup of 6
                // slots against a handler now at 4 checks slots 0..3, which is allowed only for
                // known dynamic providers.
                int verifySlots = Math.min(snapshot.slotCount(), handler.handler().getSlots());
                if (verifySlots < snapshot.slotCount() && !isKnownDynamicProvider(snapshot)) {
                    return new OperationResult(false, "Modded inventory capability '" + snapshot.capabilityName()
                            + "' shrank unexpectedly during clear verification.");
                }
                for (int slot = snapshot.startSlot(); slot < verifySlots; slot++) {
                    if (!handler.handler().getStackInSlot(slot).isEmpty()) {
                        return new OperationResult(false, "Modded inventory capability '" + snapshot.capabilityName()
                                + "' slot " + slot + " was not cleared.");
                    }
                }
            }
            return new OperationResult(true, "Inventory cleared after verified backup.");
        } catch (RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not clear inventory for {}.", player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Inventory clearing failed: " + safeMessage(exception));
        }
    }

    /**
     * Restore runs in stages: vanilla items, then mod native data and slot rebuild, then preflight
     * against the rebuilt handlers, then checked handler writes, a second vanilla pass and a full
     * verify. Each stage returns its own failure and stops the sequence, so a failed restore can
     * leave earlier stages applied.
     */
    public OperationResult restoreAndVerify(ServerPlayer player) {
        if (player == null) return new OperationResult(false, "No player was supplied.");

        // Restore the vanilla inventory first, then rebuild optional mod slots before
        // checking and filling them.
        OperationResult vanillaBootstrap = restoreVanillaInventoryExact(player);
        // A changed vanilla slot count stops the restore before any mod data is touched. Otherwise
        // the vanilla slots are set before the mod steps, whose serialize and deserialize round
        // trips reload the player's current inventory, so those reloads carry the backed-up items.
        if (!vanillaBootstrap.success()) return vanillaBootstrap;

        // Stored mod data is applied here so that the preflight below sees handlers with at least
        // the backed-up slot counts.
        OperationResult capacityRestore = restoreDynamicSlotProvidersFirst(player);
        if (!capacityRestore.success()) return capacityRestore;

        // With clearingForGame false the preflight also simulates inserting each backed-up item
        // into empty non-modifiable slots.
        OperationResult preflight = preflightExternalHandlers(player, false);
        if (!preflight.success()) return preflight;

        try {
            Map<String, DiscoveredHandler> discovered = discoverHandlerMap(player, vanillaItems);
            for (HandlerSnapshot snapshot : externalHandlers) {
                DiscoveredHandler handler = findCurrentHandler(snapshot, discovered);
                if (handler == null) {
                    return new OperationResult(false, "Required modded inventory capability '"
                            + snapshot.capabilityName() + "' is unavailable. Reinstall or re-enable the owning mod before restoring.");
                }
                // Writes each backed-up stack with an exact set; startSlot 0 and slotCount 3 write
                // items 0, 1 and 2 into slots 0, 1 and 2, and an empty backup entry clears its
                // slot.
                for (int slot = snapshot.startSlot(); slot < snapshot.slotCount(); slot++) {
                    int itemIndex = slot - snapshot.startSlot();
                    OperationResult restored = setHandlerSlotExact(handler.handler(), slot, snapshot.items().get(itemIndex).copy());
                    if (!restored.success()) {
                        return new OperationResult(false, "Could not restore modded inventory capability '"
                                + snapshot.capabilityName() + "' slot " + slot + ": " + restored.message());
                    }
                }
            }

            // The second vanilla pass means the vanilla slots hold the backup when verify compares
            // them, whatever the handler writes and the round trips above left there.
            OperationResult vanillaRestore = restoreVanillaInventoryExact(player);
            if (!vanillaRestore.success()) return vanillaRestore;

            // Success is reported only when verify, working on another fresh discovery, matches
            // every vanilla and handler slot.
            OperationResult verification = verify(player);
            if (!verification.success()) return verification;
            return new OperationResult(true, "Inventory restored and verified.");
        } catch (RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not restore inventory for {}.", player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Inventory restoration failed: " + safeMessage(exception));
        }
    }

    /**
     * Compares without changing anything, using ItemStack.matches, which requires the same item,
     * count and components. It fails on a changed vanilla slot count, a missing handler or the
     * first differing slot. The selected hotbar slot is not compared.
     */
    public OperationResult verify(ServerPlayer player) {
        if (player.getInventory().getContainerSize() != vanillaItems.size()) {
            return new OperationResult(false, "Vanilla inventory slot count changed from " + vanillaItems.size()
                    + " to " + player.getInventory().getContainerSize() + ".");
        }
        for (int slot = 0; slot < vanillaItems.size(); slot++) {
            if (!ItemStack.matches(vanillaItems.get(slot), player.getInventory().getItem(slot))) {
                return new OperationResult(false, "Vanilla inventory verification failed at slot " + slot + ".");
            }
        }

        // Handlers are found by name or by the class-and-size fallback, the same way the writes
        // found them.
        Map<String, DiscoveredHandler> discovered = discoverHandlerMap(player, vanillaItems);
        for (HandlerSnapshot snapshot : externalHandlers) {
            DiscoveredHandler handler = findCurrentHandler(snapshot, discovered);
            if (handler == null) {
                return new OperationResult(false, "Modded inventory capability '"
                        + snapshot.capabilityName() + "' is missing during verification.");
            }
            for (int slot = snapshot.startSlot(); slot < snapshot.slotCount(); slot++) {
                int itemIndex = slot - snapshot.startSlot();
                if (!ItemStack.matches(snapshot.items().get(itemIndex), handler.handler().getStackInSlot(slot))) {
                    return new OperationResult(false, "Modded inventory verification failed for capability '"
                            + snapshot.capabilityName() + "' at slot " + slot + ".");
                }
            }
        }
        return new OperationResult(true, "Inventory matches the stored snapshot.");
    }

    /** Last-resort recovery: replaces the whole player NBT with the stored copy, keeping the current UUID. */
    public OperationResult emergencyRestoreFullPlayerNbt(ServerPlayer player) {
        if (player == null) return new OperationResult(false, "No player was supplied.");
        try {
            // The live UUID overwrites the stored one so the player keeps its current identity;
            // when the live tag has no int-array UUID the stored value stays.
            CompoundTag currentIdentity = player.serializeNBT(player.registryAccess());
            CompoundTag emergency = fullPlayerNbt.copy();
            if (currentIdentity.contains("UUID", Tag.TAG_INT_ARRAY)) {
                emergency.put("UUID", currentIdentity.get("UUID"));
            }
            // Every other field in the stored tag replaces the live state in this one deserialize,
            // not just the inventory.
            player.deserializeNBT(player.registryAccess(), emergency);
            syncInventory(player);
            return new OperationResult(true, "Emergency full-player NBT snapshot restored.");
        } catch (RuntimeException exception) {
            PelvaRix.LOGGER.error("Emergency full-player recovery failed for {}.", player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Emergency full-player recovery failed: " + safeMessage(exception));
        }
    }

    /**
     * Writes FormatVersion, SelectedHotbarSlot, a VanillaInventory list of Slot and Stack pairs,
     * an ExternalHandlers list with Capability, HandlerClass, StartSlot, SlotCount and Contents
     * for each handler, a copy of FullPlayerNbt, and DiscoveryWarnings. Slot numbers are written
     * explicitly so fromTag places entries by index rather than by list position.
     */
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        root.putInt("FormatVersion", FORMAT_VERSION);
        root.putInt("SelectedHotbarSlot", selectedHotbarSlot);

        ListTag vanilla = new ListTag();
        for (int slot = 0; slot < vanillaItems.size(); slot++) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.putInt("Slot", slot);
            // saveOptional also encodes empty stacks, so every vanilla slot gets an entry.
            slotTag.put("Stack", vanillaItems.get(slot).saveOptional(registries));
            vanilla.add(slotTag);
        }
        root.put("VanillaInventory", vanilla);

        ListTag handlers = new ListTag();
        for (HandlerSnapshot handler : externalHandlers) {
            CompoundTag handlerTag = new CompoundTag();
            handlerTag.putString("Capability", handler.capabilityName());
            handlerTag.putString("HandlerClass", handler.handlerClassName());
            handlerTag.putInt("StartSlot", handler.startSlot());
            handlerTag.putInt("SlotCount", handler.slotCount());
            ListTag contents = new ListTag();
            for (int index = 0; index < handler.items().size(); index++) {
                CompoundTag slotTag = new CompoundTag();
                // Slot holds the absolute handler slot, startSlot + index; fromTag subtracts
                // StartSlot to get the list index back.
                slotTag.putInt("Slot", handler.startSlot() + index);
                slotTag.put("Stack", handler.items().get(index).saveOptional(registries));
                contents.add(slotTag);
            }
            handlerTag.put("Contents", contents);
            handlers.add(handlerTag);
        }
        root.put("ExternalHandlers", handlers);
        root.put("FullPlayerNbt", fullPlayerNbt.copy());
        root.putString("DiscoveryWarnings", discoveryWarnings);
        return root;
    }

    /**
     * Rebuilds a snapshot from toTag output without touching any player. Missing keys read as 0,
     * "" or empty lists, and entries whose Slot falls outside the rebuilt lists are dropped.
     */
    public static CaptureResult fromTag(HolderLookup.Provider registries, CompoundTag root) {
        if (root == null) return new CaptureResult(false, null, "Inventory snapshot tag is missing.");
        try {
            // A tag without FormatVersion reads 0 and is rejected like a negative or future
            // version.
            int formatVersion = root.getInt("FormatVersion");
            if (formatVersion <= 0 || formatVersion > FORMAT_VERSION) {
                return new CaptureResult(false, null, "Unsupported inventory snapshot version: " + formatVersion);
            }

            List<ItemStack> vanillaItems = new ArrayList<>();
            ListTag vanilla = root.getList("VanillaInventory", Tag.TAG_COMPOUND);
            // The vanilla list length comes from the highest Slot seen, not from the entry count;
            // entries for slots 0 and 40 give 41 stacks with 1..39 empty, and an empty list gives
            // size 0.
            int maximumVanillaSlot = -1;
            for (int index = 0; index < vanilla.size(); index++) {
                maximumVanillaSlot = Math.max(maximumVanillaSlot, vanilla.getCompound(index).getInt("Slot"));
            }
            for (int slot = 0; slot <= maximumVanillaSlot; slot++) vanillaItems.add(ItemStack.EMPTY);
            for (int index = 0; index < vanilla.size(); index++) {
                CompoundTag slotTag = vanilla.getCompound(index);
                int slot = slotTag.getInt("Slot");
                // Negative slot numbers are skipped, so their stacks are lost rather than
                // misplaced.
                if (slot >= 0 && slot < vanillaItems.size()) vanillaItems.set(slot, readStack(registries, slotTag));
            }

            List<HandlerSnapshot> handlers = new ArrayList<>();
            ListTag handlerList = root.getList("ExternalHandlers", Tag.TAG_COMPOUND);
            for (int handlerIndex = 0; handlerIndex < handlerList.size(); handlerIndex++) {
                CompoundTag handlerTag = handlerList.getCompound(handlerIndex);
                int startSlot = handlerTag.getInt("StartSlot");
                int slotCount = handlerTag.getInt("SlotCount");
                // Mirrors capture: slotCount - startSlot placeholders, never negative. StartSlot 0
                // and SlotCount 4 give four EMPTY stacks, filled by Contents entries whose Slot
                // lands in 0..3; an entry with Slot 9 is dropped.
                int storedCount = Math.max(0, slotCount - startSlot);
                List<ItemStack> contents = new ArrayList<>();
                for (int index = 0; index < storedCount; index++) contents.add(ItemStack.EMPTY);
                ListTag contentList = handlerTag.getList("Contents", Tag.TAG_COMPOUND);
                for (int contentIndex = 0; contentIndex < contentList.size(); contentIndex++) {
                    CompoundTag slotTag = contentList.getCompound(contentIndex);
                    int slot = slotTag.getInt("Slot");
                    int localIndex = slot - startSlot;
                    if (localIndex >= 0 && localIndex < contents.size()) {
                        contents.set(localIndex, readStack(registries, slotTag));
                    }
                }
                handlers.add(new HandlerSnapshot(handlerTag.getString("Capability"), handlerTag.getString("HandlerClass"),
                        startSlot, slotCount, contents));
            }

            // Without FullPlayerNbt an empty tag is used; the native mod restores then find
            // nothing, and an emergency restore would deserialize that empty tag plus the live
            // UUID.
            CompoundTag fullPlayerNbt = root.contains("FullPlayerNbt", Tag.TAG_COMPOUND)
                    ? root.getCompound("FullPlayerNbt").copy() : new CompoundTag();
            // SelectedHotbarSlot is kept as stored; restoreVanillaInventoryExact clamps it when
            // applying.
            return new CaptureResult(true, new ZombieInventorySnapshot(vanillaItems, root.getInt("SelectedHotbarSlot"),
                    handlers, fullPlayerNbt, root.getString("DiscoveryWarnings")), "Inventory snapshot loaded.");
        } catch (RuntimeException exception) {
            // Decode failures come back as a failed result without logging, unlike the player
            // operations.
            return new CaptureResult(false, null, "Inventory snapshot could not be decoded: " + safeMessage(exception));
        }
    }

    public String discoveryWarnings() { return discoveryWarnings; }

    private OperationResult restoreDynamicSlotProvidersFirst(ServerPlayer player) {
        // Mods that provide extra slots get their native data restored first, then the
        // backed-up handler contents are primed a few times while their containers rebuild.
        OperationResult curios = restoreCuriosNativeData(player);
        // The three mod steps run in order and the first failure stops the rebuild; a mod that
        // isn't installed reports success.
        if (!curios.success()) return curios;
        OperationResult accessories = restoreAccessoriesNativeData(player);
        if (!accessories.success()) return accessories;
        OperationResult inventorio = restoreInventorioNativeData(player);
        if (!inventorio.success()) return inventorio;

        // Three rounds of prime, refresh and prime: the backed-up Accessories stacks go into
        // whatever slots exist, the Accessories containers are refreshed without reset, then the
        // Inventorio stacks are written, so slots that appear after a refresh are filled on a
        // later round. Write results are not checked here; the checked writes follow in
        // restoreAndVerify, and Curios handlers are not primed in this loop.
        for (int pass = 0; pass < 3; pass++) {
            primeBackedUpHandlersByPrefix(player, "accessories:");
            try {
                refreshAccessoriesContainers(player, false);
            } catch (ClassNotFoundException ignored) {
                // Accessories is absent; required handlers are checked by the preflight.
            } catch (ReflectiveOperationException | RuntimeException exception) {
                PelvaRix.LOGGER.warn("Could not refresh Accessories containers while rebuilding dynamic inventory slots: {}",
                        safeMessage(exception));
            }
            primeBackedUpHandlersByPrefix(player, "inventorio:");
        }
        syncInventory(player);
        return new OperationResult(true, "Known dynamic inventory slot providers were rebuilt before verification.");
    }

    /**
     * Reads the stored "curios:inventory" attachment into the live Curios inventory with readTag,
     * then calls reset and touches each stacks handler. It succeeds without changes when no
     * attachment was stored or Curios is absent, and fails when Curios gives no inventory for the
     * player or a reflective call throws.
     */
    private OperationResult restoreCuriosNativeData(ServerPlayer player) {
        if (!fullPlayerNbt.contains("neoforge:attachments", Tag.TAG_COMPOUND)) {
            return new OperationResult(true, "No Curios attachment was stored.");
        }
        CompoundTag attachments = fullPlayerNbt.getCompound("neoforge:attachments");
        Tag curiosInventoryTag = attachments.get("curios:inventory");
        if (curiosInventoryTag == null) return new OperationResult(true, "No Curios inventory attachment was stored.");
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object optionalValue = getCuriosInventory.invoke(null, player);
            // The reflective result is unwrapped whether it is a java.util.Optional or another
            // type offering orElse or resolve.
            Object curiosInventory = unwrapOptionalValue(optionalValue);
            if (curiosInventory == null) {
                return new OperationResult(false, "The backup contains a Curios inventory, but Curios did not expose an inventory handler for this player.");
            }
            Method readTag = curiosInventory.getClass().getMethod("readTag", Tag.class);
            readTag.invoke(curiosInventory, curiosInventoryTag.copy());
            curiosInventory.getClass().getMethod("reset").invoke(curiosInventory);
            Object rawCurios = curiosInventory.getClass().getMethod("getCurios").invoke(curiosInventory);
            if (rawCurios instanceof Map<?, ?> curiosMap) {
                for (Object stacksHandler : curiosMap.values()) {
                    if (stacksHandler == null) continue;
                    try {
                        // Each stacks handler's getSlots is called and its value discarded; a
                        // handler without that method is skipped.
                        stacksHandler.getClass().getMethod("getSlots").invoke(stacksHandler);
                    } catch (NoSuchMethodException ignored) {
                        // This stacks handler has no getSlots method.
                    }
                }
            }
            return new OperationResult(true, "Curios native inventory data was restored first.");
        } catch (ClassNotFoundException ignored) {
            return new OperationResult(true, "Curios is not installed; continuing inventory preflight.");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not rebuild Curios slot capacity before restoring inventory for {}.",
                    player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Could not restore Curios slot-providing data before inventory recovery: "
                    + safeMessage(exception));
        }
    }

    private OperationResult restoreAccessoriesNativeData(ServerPlayer player) {
        // Runs when any backed-up handler name or any stored attachment key starts with
        // "accessories:".
        if (!hasExternalHandlerPrefix("accessories:") && !hasStoredAttachmentNamespace("accessories:")) {
            return new OperationResult(true, "No Accessories inventory was stored.");
        }
        try {
            // Write the stored Accessories attachments back, then rebuild the slot containers,
            // resetting the capability first only when attachments were restored.
            boolean restoredNativeAttachment = hasStoredAttachmentNamespace("accessories:");
            // Stored attachments are written back and reset(true) is requested only when such
            // attachments exist; handler-only backups get a plain container refresh.
            if (restoredNativeAttachment) {
                restoreAttachmentNamespace(player, "accessories:");
            }
            refreshAccessoriesContainers(player, restoredNativeAttachment);
            return new OperationResult(true, "Accessories native inventory data and slot containers were restored first.");
        } catch (ClassNotFoundException ignored) {
            return new OperationResult(true, "Accessories is not installed; strict preflight will report any required missing slots.");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not rebuild Accessories slot capacity before restoring inventory for {}.",
                    player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Could not restore Accessories slot-providing data before inventory recovery: "
                    + safeMessage(exception));
        }
    }

    private OperationResult restoreInventorioNativeData(ServerPlayer player) {
        // Nothing to do when the snapshot has neither Inventorio handlers nor a native Inventorio tag.
        boolean hasInventorioTag = fullPlayerNbt.contains("Inventorio", Tag.TAG_COMPOUND);
        if (!hasExternalHandlerPrefix("inventorio:") && !hasInventorioTag) {
            return new OperationResult(true, "No Inventorio inventory was stored.");
        }
        if (!hasInventorioTag) {
            // The handler-backed Inventorio slots are still restored through the regular handler path.
            return new OperationResult(true, "Inventorio is present in the snapshot without a native Inventorio NBT tag; continuing with handler bootstrap.");
        }
        // The API class is probed first, so an absent mod returns success before any NBT is
        // touched. Then the stored "Inventorio" root tag replaces the live one by a round trip,
        // and the addon lookup runs once with its result discarded; a failing lookup still fails
        // the step.
        try {
            Class.forName("de.rubixdev.inventorio.api.InventorioAPI");
            restoreRootTagFromSnapshot(player, "Inventorio");
            getInventorioAddon(player);
            return new OperationResult(true, "Inventorio native addon data was restored first.");
        } catch (ClassNotFoundException ignored) {
            return new OperationResult(true, "Inventorio is not installed; strict preflight will report any required missing slots.");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not rebuild Inventorio slot capacity before restoring inventory for {}.",
                    player.getGameProfile().getName(), exception);
            return new OperationResult(false, "Could not restore Inventorio data before inventory recovery: "
                    + safeMessage(exception));
        }
    }

    /**
     * True when any backed-up handler name starts with the prefix; the native-data steps use it to
     * decide whether to run.
     */
    private boolean hasExternalHandlerPrefix(String prefix) {
        for (HandlerSnapshot snapshot : externalHandlers) {
            if (snapshot.capabilityName().startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Matches by capability-name prefix or by the lowercased handler class name containing the mod
     * word, so a handler whose class contains "Curios" counts even under another capability name.
     * A null class name is treated as "".
     */
    private static boolean isKnownDynamicProvider(HandlerSnapshot snapshot) {
        String name = snapshot.capabilityName();
        String handlerClass = snapshot.handlerClassName() == null ? "" : snapshot.handlerClassName().toLowerCase(Locale.ROOT);
        return name.startsWith("curios:") || name.startsWith("accessories:") || name.startsWith("inventorio:")
                || handlerClass.contains("curios") || handlerClass.contains("accessories") || handlerClass.contains("inventorio");
    }

    /**
     * Scans only the top-level keys of the stored "neoforge:attachments" compound; false when that
     * compound is absent.
     */
    private boolean hasStoredAttachmentNamespace(String namespacePrefix) {
        if (!fullPlayerNbt.contains("neoforge:attachments", Tag.TAG_COMPOUND)) return false;
        CompoundTag attachments = fullPlayerNbt.getCompound("neoforge:attachments");
        for (String key : attachments.getAllKeys()) if (key.startsWith(namespacePrefix)) return true;
        return false;
    }

    /**
     * Replaces one top-level key of the live player NBT with the stored value through a serialize,
     * put and deserialize round trip; every other key is reloaded from the live tag, and a key
     * missing from the snapshot leaves the player untouched.
     */
    private void restoreRootTagFromSnapshot(ServerPlayer player, String key) {
        Tag stored = fullPlayerNbt.get(key);
        if (stored == null) return;
        CompoundTag live = player.serializeNBT(player.registryAccess());
        live.put(key, stored.copy());
        player.deserializeNBT(player.registryAccess(), live);
    }

    /**
     * Swaps only the attachments whose keys start with the prefix: live keys with it are removed
     * and stored ones copied in, while other attachments keep their live values. The live keys are
     * copied into a list first, so removal does not run against the key set being iterated.
     */
    private void restoreAttachmentNamespace(ServerPlayer player, String namespacePrefix) {
        if (!fullPlayerNbt.contains("neoforge:attachments", Tag.TAG_COMPOUND)) return;
        CompoundTag storedAttachments = fullPlayerNbt.getCompound("neoforge:attachments");
        boolean hasStoredNamespace = storedAttachments.getAllKeys().stream().anyMatch(key -> key.startsWith(namespacePrefix));
        if (!hasStoredNamespace) return;

        CompoundTag live = player.serializeNBT(player.registryAccess());
        CompoundTag liveAttachments = live.contains("neoforge:attachments", Tag.TAG_COMPOUND)
                ? live.getCompound("neoforge:attachments") : new CompoundTag();
        List<String> currentKeys = new ArrayList<>(liveAttachments.getAllKeys());
        for (String key : currentKeys) if (key.startsWith(namespacePrefix)) liveAttachments.remove(key);
        for (String key : storedAttachments.getAllKeys()) {
            if (key.startsWith(namespacePrefix)) {
                Tag value = storedAttachments.get(key);
                if (value != null) liveAttachments.put(key, value.copy());
            }
        }
        live.put("neoforge:attachments", liveAttachments);
        player.deserializeNBT(player.registryAccess(), live);
    }

    /**
     * Best-effort fill of the handlers under one name prefix, matched by exact name only, up to
     * the smaller of the backed-up and current slot counts; a 5-slot backup against a handler now
     * at 3 writes slots 0..2. Missing handlers are skipped and write results are discarded.
     */
    private void primeBackedUpHandlersByPrefix(ServerPlayer player, String prefix) {
        Map<String, DiscoveredHandler> discovered = discoverHandlerMap(player, vanillaItems);
        for (HandlerSnapshot snapshot : externalHandlers) {
            if (!snapshot.capabilityName().startsWith(prefix)) continue;
            DiscoveredHandler current = discovered.get(snapshot.capabilityName());
            if (current == null) continue;
            int upper = Math.min(snapshot.slotCount(), current.handler().getSlots());
            for (int slot = snapshot.startSlot(); slot < upper; slot++) {
                int index = slot - snapshot.startSlot();
                if (index >= 0 && index < snapshot.items().size()) {
                    setHandlerSlotExact(current.handler(), slot, snapshot.items().get(index));
                }
            }
        }
    }

    /**
     * Gets the player's Accessories capability and does nothing when it is null. It optionally
     * calls reset(true), then updateContainers, and falls back to markChanged and update on each
     * container when updateContainers is missing. ClassNotFoundException propagates so callers can
     * treat the mod as absent.
     */
    private static void refreshAccessoriesContainers(ServerPlayer player, boolean resetFirst)
            throws ReflectiveOperationException, ClassNotFoundException {
        Class<?> capabilityClass = Class.forName("io.wispforest.accessories.api.AccessoriesCapability");
        Method get = capabilityClass.getMethod("get", LivingEntity.class);
        Object capability = get.invoke(null, player);
        if (capability == null) return;

        // Optionally reset the capability before its containers are rebuilt.
        if (resetFirst) {
            try {
                capabilityClass.getMethod("reset", boolean.class).invoke(capability, true);
            } catch (NoSuchMethodException ignored) {
                // reset(boolean) is not available; continue with the container update.
            }
        }

        try {
            capabilityClass.getMethod("updateContainers").invoke(capability);
        } catch (NoSuchMethodException ignored) {
            Object raw = capabilityClass.getMethod("getContainers").invoke(capability);
            if (raw instanceof Map<?, ?> map) {
                for (Object container : map.values()) {
                    if (container == null) continue;
                    try {
                        container.getClass().getMethod("markChanged").invoke(container);
                        container.getClass().getMethod("update").invoke(container);
                    } catch (NoSuchMethodException ignoredUpdate) {
                        // Containers without these methods are left as they are.
                    }
                }
            }
        }
    }

    /**
     * Picks the first public getInventoryAddon taking one parameter that the runtime player class
     * can be passed as, in getMethods order. No match throws NoSuchMethodException, which callers
     * handle as a reflective failure rather than as an absent mod.
     */
    private static Object getInventorioAddon(ServerPlayer player) throws ReflectiveOperationException, ClassNotFoundException {
        Class<?> api = Class.forName("de.rubixdev.inventorio.api.InventorioAPI");
        Method getter = null;
        // Pick the getInventoryAddon overload whose single parameter accepts this player.
        for (Method method : api.getMethods()) {
            if (method.getName().equals("getInventoryAddon") && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isAssignableFrom(player.getClass())) {
                getter = method;
                break;
            }
        }
        if (getter == null) throw new NoSuchMethodException("InventorioAPI#getInventoryAddon(Player)");
        return getter.invoke(null, player);
    }

    /**
     * Fails without writing anything when the live slot count differs from the backup. Each slot
     * receives a copy, so the snapshot's own stacks never become live items.
     */
    private OperationResult restoreVanillaInventoryExact(ServerPlayer player) {
        if (player.getInventory().getContainerSize() != vanillaItems.size()) {
            return new OperationResult(false, "Vanilla inventory slot count changed from "
                    + vanillaItems.size() + " to " + player.getInventory().getContainerSize() + ".");
        }
        for (int slot = 0; slot < vanillaItems.size(); slot++) {
            player.getInventory().setItem(slot, vanillaItems.get(slot).copy());
        }
        // A stored 12 becomes 8 and -3 becomes 0, keeping the index on one of the nine hotbar
        // slots.
        player.getInventory().selected = Math.max(0, Math.min(8, selectedHotbarSlot));
        syncInventory(player);
        return new OperationResult(true, "Vanilla inventory restored.");
    }

    /**
     * Null gives null; a java.util.Optional gives its value or null; otherwise a public
     * orElse(Object) is called with null, and failing that resolve() is called and its result
     * unwrapped if it is an Optional. When neither method exists, NoSuchMethodException
     * propagates.
     */
    private static Object unwrapOptionalValue(Object optionalValue) throws ReflectiveOperationException {
        if (optionalValue == null) return null;
        if (optionalValue instanceof Optional<?> optional) return optional.orElse(null);
        try {
            // The explicit array passes one null argument; a bare null would be taken as an empty
            // argument list.
            return optionalValue.getClass().getMethod("orElse", Object.class).invoke(optionalValue, new Object[] {null});
        } catch (NoSuchMethodException ignored) {
            Object resolved = optionalValue.getClass().getMethod("resolve").invoke(optionalValue);
            if (resolved instanceof Optional<?> resolvedOptional) return resolvedOptional.orElse(null);
            return resolved;
        }
    }

    /**
     * Checks without writing: every backed-up handler must be found and must have at least
     * slotCount slots. Non-modifiable handlers get further per-slot checks using simulate=true, so
     * the live contents stay unchanged.
     */
    private OperationResult preflightExternalHandlers(ServerPlayer player, boolean clearingForGame) {
        Map<String, DiscoveredHandler> discovered = discoverHandlerMap(player, vanillaItems);
        for (HandlerSnapshot snapshot : externalHandlers) {
            DiscoveredHandler current = findCurrentHandler(snapshot, discovered);
            if (current == null) {
                return new OperationResult(false, "Required modded inventory capability '"
                        + snapshot.capabilityName() + "' is unavailable.");
            }
            if (current.handler().getSlots() < snapshot.slotCount()) {
                return new OperationResult(false, "Modded inventory capability '" + snapshot.capabilityName()
                        + "' now has fewer slots than the backup.");
            }
            for (int slot = snapshot.startSlot(); slot < snapshot.slotCount(); slot++) {
                ItemStack currentStack = current.handler().getStackInSlot(slot).copy();
                // Modifiable handlers skip the per-slot simulations, because setHandlerSlotExact
                // replaces their contents directly.
                if (current.handler() instanceof IItemHandlerModifiable) continue;
                // Non-modifiable handlers are checked by simulation: the current stack must extract
                // whole and, when restoring, the backed-up stack must insert whole.
                if (!currentStack.isEmpty()) {
                    // The simulated extraction must return exactly the current stack; a slot
                    // holding 16 that would give only 8 fails.
                    ItemStack simulatedExtraction = current.handler().extractItem(slot, currentStack.getCount(), true);
                    if (!ItemStack.matches(currentStack, simulatedExtraction)) {
                        return new OperationResult(false, "Modded inventory capability '"
                                + snapshot.capabilityName() + "' slot " + slot + " cannot be safely extracted.");
                    }
                }
                if (!clearingForGame) {
                    ItemStack desired = snapshot.items().get(slot - snapshot.startSlot());
                    // Inserts are simulated only into currently empty slots; an occupied slot
                    // relies on the extraction check above.
                    if (!desired.isEmpty() && currentStack.isEmpty()) {
                        ItemStack remainder = current.handler().insertItem(slot, desired.copy(), true);
                        if (!remainder.isEmpty()) {
                            return new OperationResult(false, "Modded inventory capability '"
                                    + snapshot.capabilityName() + "' slot " + slot + " cannot accept its backed-up item.");
                        }
                    }
                }
            }
        }
        return new OperationResult(true, "All inventory handlers passed preflight.");
    }

    /**
     * Modifiable handlers receive a copy of desired directly. Others are emptied by repeated
     * extraction, each asking for the whole current count and at least 1, and then receive a copy
     * of desired, which must be accepted with no remainder. Both paths end with a matches check,
     * so success means the slot holds exactly desired; runtime failures become a failed result.
     */
    private static OperationResult setHandlerSlotExact(IItemHandler handler, int slot, ItemStack desired) {
        try {
            if (handler instanceof IItemHandlerModifiable modifiable) {
                modifiable.setStackInSlot(slot, desired.copy());
            } else {
                int guard = 0;
                while (!handler.getStackInSlot(slot).isEmpty()) {
                    ItemStack current = handler.getStackInSlot(slot).copy();
                    ItemStack extracted = handler.extractItem(slot, Math.max(1, current.getCount()), false);
                    if (extracted.isEmpty()) return new OperationResult(false, "The current item could not be extracted.");
                    // Stops the drain loop once the extraction count passes 256 while the slot
                    // still reports items.
                    if (++guard > 256) {
                        return new OperationResult(false, "Extraction exceeded the safety limit.");
                    }
                }
                if (!desired.isEmpty()) {
                    ItemStack remainder = handler.insertItem(slot, desired.copy(), false);
                    if (!remainder.isEmpty()) return new OperationResult(false, "The backed-up item was rejected by the slot.");
                }
            }
            if (!ItemStack.matches(desired, handler.getStackInSlot(slot))) {
                return new OperationResult(false, "The slot contents did not match after modification.");
            }
            return new OperationResult(true, "Slot updated.");
        } catch (RuntimeException exception) {
            return new OperationResult(false, safeMessage(exception));
        }
    }

    /**
     * The discovery order decides which name a handler shared between sources is recorded under:
     * Curios, Accessories, Inventorio and Cosmetic Armor, then each registered entity capability
     * whose type is an IItemHandler. seenHandlers removes repeats of the same handler object, and
     * seenBackingInventories removes repeats of a wrapped Container. Failures become warnings, and
     * discovery continues past them.
     */
    private static DiscoveryResult discoverHandlers(ServerPlayer player, List<ItemStack> vanillaItems) {
        List<DiscoveredHandler> handlers = new ArrayList<>();
        IdentityHashMap<IItemHandler, Boolean> seenHandlers = new IdentityHashMap<>();
        IdentityHashMap<Object, Boolean> seenBackingInventories = new IdentityHashMap<>();
        StringBuilder warnings = new StringBuilder();

        discoverCuriosHandlers(player, handlers, seenHandlers, warnings);

        // Accessories slot containers are read through AccessoriesCapability.
        discoverAccessoriesHandlers(player, handlers, seenHandlers, seenBackingInventories, warnings);

        // The Inventorio addon is read through InventorioAPI.
        discoverInventorioHandler(player, handlers, seenHandlers, seenBackingInventories, warnings);

        // Cosmetic Armor Reworked stacks are read through CosArmorAPI.
        discoverCosmeticArmorHandler(player, handlers, seenHandlers, seenBackingInventories, warnings);

        // Each capability is queried with a null context; a failure becomes a warning and the loop
        // moves on.
        for (EntityCapability<?, ?> capability : EntityCapability.getAll()) {
            if (!IItemHandler.class.isAssignableFrom(capability.typeClass())) continue;
            try {
                IItemHandler handler = queryItemHandler(capability, player);
                addDiscoveredInventory(capability.name().toString(), handler, handlers, seenHandlers,
                        seenBackingInventories);
            } catch (RuntimeException exception) {
                appendDiscoveryWarning(warnings, capability.name().toString(), exception);
            }
        }
        return new DiscoveryResult(handlers, warnings.toString());
    }

    /**
     * For each Curios slot id, records the main and cosmetic stacks handlers under names built
     * from the id. A failure at the inventory level adds one warning; failures for single slots
     * are dropped inside discoverCuriosStackHandler.
     */
    private static void discoverCuriosHandlers(ServerPlayer player, List<DiscoveredHandler> handlers,
            IdentityHashMap<IItemHandler, Boolean> seenHandlers, StringBuilder warnings) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod("getCuriosInventory", LivingEntity.class);
            Object curiosInventory = unwrapOptionalValue(getCuriosInventory.invoke(null, player));
            if (curiosInventory == null) return;
            Object rawCurios = curiosInventory.getClass().getMethod("getCurios").invoke(curiosInventory);
            if (!(rawCurios instanceof Map<?, ?> curios)) return;
            for (Map.Entry<?, ?> entry : curios.entrySet()) {
                String slotId = String.valueOf(entry.getKey());
                Object slotHandler = entry.getValue();
                discoverCuriosStackHandler(slotHandler, "getStacks", "curios:item_handler/" + slotId, handlers, seenHandlers);
                discoverCuriosStackHandler(slotHandler, "getCosmeticStacks", "curios:item_handler/" + slotId + "/cosmetic",
                        handlers, seenHandlers);
            }
        } catch (ClassNotFoundException ignored) {
            // Curios is an optional runtime dependency.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            appendDiscoveryWarning(warnings, "curios:item_handler", exception);
        }
    }

    private static void discoverCuriosStackHandler(Object slotHandler, String getterName, String capabilityName,
            List<DiscoveredHandler> handlers, IdentityHashMap<IItemHandler, Boolean> seenHandlers) {
        if (slotHandler == null) return;
        try {
            Object rawHandler = slotHandler.getClass().getMethod(getterName).invoke(slotHandler);
            // put returns the previous value, so a non-null result means this handler object was
            // already recorded; results that are not IItemHandlers are ignored.
            if (!(rawHandler instanceof IItemHandler handler) || seenHandlers.put(handler, Boolean.TRUE) != null) return;
            handlers.add(new DiscoveredHandler(capabilityName, handler, 0, handler.getClass().getName()));
        } catch (NoSuchMethodException ignored) {
            // This slot handler has no such getter.
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // One malformed slot must not invalidate the full-player backup.
        }
    }

    /**
     * Each Accessories slot container gives a main and a cosmetic inventory, passed through
     * addDiscoveredInventory so that either IItemHandler or Container results are accepted.
     */
    private static void discoverAccessoriesHandlers(ServerPlayer player, List<DiscoveredHandler> handlers,
            IdentityHashMap<IItemHandler, Boolean> seenHandlers,
            IdentityHashMap<Object, Boolean> seenBackingInventories, StringBuilder warnings) {
        try {
            Class<?> capabilityClass = Class.forName("io.wispforest.accessories.api.AccessoriesCapability");
            Method get = capabilityClass.getMethod("get", LivingEntity.class);
            Object capability = get.invoke(null, player);
            if (capability == null) return;
            Object rawContainers = capabilityClass.getMethod("getContainers").invoke(capability);
            if (!(rawContainers instanceof Map<?, ?> containers)) return;
            for (Map.Entry<?, ?> entry : containers.entrySet()) {
                String slotId = String.valueOf(entry.getKey());
                Object slotContainer = entry.getValue();
                if (slotContainer == null) continue;
                discoverReflectedInventoryGetter(slotContainer, "getAccessories",
                        "accessories:item_handler/" + slotId, handlers, seenHandlers, seenBackingInventories);
                discoverReflectedInventoryGetter(slotContainer, "getCosmeticAccessories",
                        "accessories:item_handler/" + slotId + "/cosmetic", handlers, seenHandlers, seenBackingInventories);
            }
        } catch (ClassNotFoundException ignored) {
            // Accessories is optional.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            appendDiscoveryWarning(warnings, "accessories:item_handler", exception);
        }
    }

    private static void discoverInventorioHandler(ServerPlayer player, List<DiscoveredHandler> handlers,
            IdentityHashMap<IItemHandler, Boolean> seenHandlers,
            IdentityHashMap<Object, Boolean> seenBackingInventories, StringBuilder warnings) {
        try {
            // The addon is recorded under one fixed name if it is an IItemHandler or a Container.
            Object addon = getInventorioAddon(player);
            addDiscoveredInventory("inventorio:player_inventory_addon", addon, handlers,
                    seenHandlers, seenBackingInventories);
        } catch (ClassNotFoundException ignored) {
            // Inventorio is optional.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            appendDiscoveryWarning(warnings, "inventorio:player_inventory_addon", exception);
        }
    }

    private static void discoverCosmeticArmorHandler(ServerPlayer player, List<DiscoveredHandler> handlers,
            IdentityHashMap<IItemHandler, Boolean> seenHandlers,
            IdentityHashMap<Object, Boolean> seenBackingInventories, StringBuilder warnings) {
        try {
            Class<?> api = Class.forName("lain.mods.cos.api.CosArmorAPI");
            // The cosmetic stacks are looked up by the player's UUID.
            Object inventory = api.getMethod("getCAStacks", UUID.class).invoke(null, player.getUUID());
            addDiscoveredInventory("cosmeticarmorreworked:cosmetic_armor", inventory, handlers,
                    seenHandlers, seenBackingInventories);
        } catch (ClassNotFoundException ignored) {
            // Cosmetic Armor Reworked is optional.
        } catch (ReflectiveOperationException | RuntimeException exception) {
            appendDiscoveryWarning(warnings, "cosmeticarmorreworked:cosmetic_armor", exception);
        }
    }

    /**
     * A getter that is missing or that throws only skips that one inventory, without any warning.
     */
    private static void discoverReflectedInventoryGetter(Object owner, String getterName, String capabilityName,
            List<DiscoveredHandler> handlers, IdentityHashMap<IItemHandler, Boolean> seenHandlers,
            IdentityHashMap<Object, Boolean> seenBackingInventories) {
        try {
            Object inventory = owner.getClass().getMethod(getterName).invoke(owner);
            addDiscoveredInventory(capabilityName, inventory, handlers, seenHandlers, seenBackingInventories);
        } catch (NoSuchMethodException ignored) {
            // This container has no such getter.
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A failing getter only skips this inventory.
        }
    }

    /**
     * IItemHandlers are kept as they are; Containers are wrapped in a new adapter and deduplicated
     * on the container object, because each adapter is a new object that seenHandlers would never
     * match twice. Other types and null are ignored. The stored class name is that of the
     * underlying object, and findCurrentHandler's fallback compares against it.
     */
    private static void addDiscoveredInventory(String capabilityName, Object inventory,
            List<DiscoveredHandler> handlers, IdentityHashMap<IItemHandler, Boolean> seenHandlers,
            IdentityHashMap<Object, Boolean> seenBackingInventories) {
        if (inventory == null) return;
        if (inventory instanceof IItemHandler handler) {
            if (seenHandlers.put(handler, Boolean.TRUE) != null) return;
            handlers.add(new DiscoveredHandler(capabilityName, handler, 0, inventory.getClass().getName()));
        } else if (inventory instanceof Container container) {
            // Plain Containers are adapted once, keeping the real inventory class name.
            if (seenBackingInventories.put(inventory, Boolean.TRUE) != null) return;
            IItemHandler adapter = new ContainerItemHandlerAdapter(container);
            handlers.add(new DiscoveredHandler(capabilityName, adapter, 0, inventory.getClass().getName()));
        }
    }

    /**
     * Entries are joined with "; ", so two failures read "a: first; b: second".
     */
    private static void appendDiscoveryWarning(StringBuilder warnings, String source, Throwable exception) {
        if (!warnings.isEmpty()) warnings.append("; ");
        warnings.append(source).append(": ").append(safeMessage(exception));
    }

    /**
     * Drops the warnings and keys handlers by capability name; when a name repeats, the first
     * handler in discovery order is kept.
     */
    private static Map<String, DiscoveredHandler> discoverHandlerMap(ServerPlayer player, List<ItemStack> vanillaItems) {
        DiscoveryResult result = discoverHandlers(player, vanillaItems);
        Map<String, DiscoveredHandler> byName = new LinkedHashMap<>();
        for (DiscoveredHandler handler : result.handlers()) byName.putIfAbsent(handler.capabilityName(), handler);
        return byName;
    }

    /**
     * Values that are not IItemHandlers come back as null, which addDiscoveredInventory ignores.
     */
    private static IItemHandler queryItemHandler(EntityCapability<?, ?> capability, ServerPlayer player) {
        Object value = capability.getCapability(player, null);
        return value instanceof IItemHandler handler ? handler : null;
    }

    /**
     * Exact name first; otherwise the first handler in discovery order with the same class name
     * and at least as many slots. A backup of class C with 8 slots can thus resolve to another C
     * handler with 8 or more slots.
     */
    private static DiscoveredHandler findCurrentHandler(HandlerSnapshot snapshot,
            Map<String, DiscoveredHandler> discovered) {
        DiscoveredHandler exact = discovered.get(snapshot.capabilityName());
        if (exact != null) return exact;
        // Fall back to a handler of the same class that has at least as many slots as the backup.
        for (DiscoveredHandler candidate : discovered.values()) {
            if (candidate.handlerClassName().equals(snapshot.handlerClassName())
                    && candidate.handler().getSlots() >= snapshot.slotCount()) {
                return candidate;
            }
        }
        return null;
    }

    private static ItemStack readStack(HolderLookup.Provider registries, CompoundTag slotTag) {
        // A missing Stack entry reads as EMPTY, as does an empty stack written by saveOptional.
        if (!slotTag.contains("Stack", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
        return ItemStack.parseOptional(registries, slotTag.getCompound("Stack"));
    }

    /**
     * Checks every vanilla slot after clearContent and syncInventory.
     */
    private static boolean isVanillaInventoryEmpty(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (!player.getInventory().getItem(slot).isEmpty()) return false;
        }
        return true;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>();
        for (ItemStack stack : stacks) copies.add(stack.copy());
        return copies;
    }

    /**
     * Marks the inventory changed and broadcasts both the player's inventory menu and the current
     * container menu so that the client sees the new contents.
     */
    private static void syncInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Uses the simple class name when the message is null or blank, so result strings always name
     * something.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * For captured handlers, items holds slotCount - startSlot stacks, with index i standing for
     * slot startSlot + i.
     */
    private record HandlerSnapshot(String capabilityName, String handlerClassName, int startSlot,
            int slotCount, List<ItemStack> items) {
        /**
         * Copies the stacks and stores them as an unmodifiable list.
         */
        private HandlerSnapshot {
            items = List.copyOf(copyStacks(items));
        }
    }

    /**
     * startSlot is 0 for every handler the shown discovery creates; handlerClassName drives the
     * fallback lookup.
     */
    private record DiscoveredHandler(String capabilityName, IItemHandler handler, int startSlot,
            String handlerClassName) {}

    /**
     * Maps IItemHandler slots one to one onto a Container. Being modifiable, it sends
     * setHandlerSlotExact and the preflight down their direct-set paths.
     */
    private static final class ContainerItemHandlerAdapter implements IItemHandlerModifiable {
        private final Container container;

        private ContainerItemHandlerAdapter(Container container) {
            this.container = container;
        }

        @Override
        public int getSlots() {
            return container.getContainerSize();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return container.getItem(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Inserts only into an empty slot, with no merging. The accepted count is the smallest
            // of the stack count, the container limit and the item's own maximum; 64 items into a
            // container limited to 1 places 1 and returns 63.
            if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
            ItemStack current = container.getItem(slot);
            if (!current.isEmpty()) return stack;
            int accepted = Math.min(stack.getCount(), Math.min(getSlotLimit(slot), stack.getMaxStackSize()));
            if (accepted <= 0) return stack;
            if (!simulate) {
                ItemStack placed = stack.copy();
                placed.setCount(accepted);
                container.setItem(slot, placed);
                container.setChanged();
            }
            if (accepted >= stack.getCount()) return ItemStack.EMPTY;
            ItemStack remainder = stack.copy();
            remainder.shrink(accepted);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Non-positive amounts and empty slots extract nothing; a simulation returns a sized
            // copy and leaves the container alone.
            if (amount <= 0) return ItemStack.EMPTY;
            ItemStack current = container.getItem(slot);
            if (current.isEmpty()) return ItemStack.EMPTY;
            int extractedCount = Math.min(amount, current.getCount());
            if (simulate) {
                ItemStack extracted = current.copy();
                extracted.setCount(extractedCount);
                return extracted;
            }
            // Real extraction goes through removeItem with the count capped at what the slot
            // holds.
            ItemStack extracted = container.removeItem(slot, extractedCount);
            container.setChanged();
            return extracted;
        }

        @Override
        public int getSlotLimit(int slot) {
            // The container-wide maximum applies to every slot.
            return container.getMaxStackSize();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return container.canPlaceItem(slot, stack);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // Stores a copy, so the caller's stack never becomes the container's stack.
            container.setItem(slot, stack.copy());
            container.setChanged();
        }
    }

    /**
     * Handlers in discovery order plus the joined warning text.
     */
    private record DiscoveryResult(List<DiscoveredHandler> handlers, String warnings) {}
}
