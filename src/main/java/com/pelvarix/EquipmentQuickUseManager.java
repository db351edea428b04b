/*
 * Runs the server side of equipment quick use: picks an equipment stack, schedules its use on the
 * game-tick clock, blocks weapon use meanwhile and tells every client how to animate it.
 * tryUseFirstEquipment and tryUseHeldEquipment either execute at once or call beginWindup, which
 * records a PendingUse and a weapon-block deadline and broadcasts the phase lengths. onServerTick
 * later executes each due use, or cancels it if the player or stack changed. A held tomahawk
 * instead charges without a deadline until releaseHeldTomahawk schedules the throw.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class EquipmentQuickUseManager {
    /**
     * Slots 0–8 are the hotbar and 9–35 the main inventory; the hotbar is searched first.
     */
    private static final int HOTBAR_START = 0;
    private static final int HOTBAR_END_EXCLUSIVE = 9;
    private static final int INVENTORY_END_EXCLUSIVE = 36;

    /**
     * Phase lengths in ticks, sent to clients in the payload so both sides lay out the same
     * timeline.
     */
    private static final int EQUIPMENT_RAISE_TICKS = 3;
    private static final int THROW_RELEASE_TICKS = 3;
    private static final int NON_THROW_RELEASE_TICKS = 2;
    private static final int REDRAW_TICKS = 3;

    /**
     * At most one pending use per player; canBeginUse refuses a new one while an entry exists.
     */
    private static final Map<UUID, PendingUse> PENDING_USES = new HashMap<>();
    /**
     * Game tick until which weapon use stays blocked, Long.MAX_VALUE while a held tomahawk
     * charges; it outlives the pending use through the redraw.
     */
    private static final Map<UUID, Long> WEAPON_BLOCK_UNTIL = new HashMap<>();

    private EquipmentQuickUseManager() {
    }

    public static void tryUseFirstEquipment(ServerPlayer player, int requestedHolsterTicks) {
        if (!canBeginUse(player)) return;
        PendingCandidate candidate = null;

        // The selected slot wins only for throwable equipment, so a held stim goes through the
        // ordered slot search like any other item.
        int selectedSlot = player.getInventory().selected;
        ItemStack selectedStack = player.getInventory().getItem(selectedSlot);
        QuickEquipmentType selectedType = QuickEquipmentType.fromStack(selectedStack);
        if (selectedType != null && selectedType.throwable) {
            candidate = new PendingCandidate(selectedSlot, selectedStack.getItem(), selectedType);
        }

        if (candidate == null) {
            candidate = findFirst(player, HOTBAR_START, HOTBAR_END_EXCLUSIVE);
        }
        if (candidate == null) {
            candidate = findFirst(player, HOTBAR_END_EXCLUSIVE, INVENTORY_END_EXCLUSIVE);
        }
        if (candidate == null) return;

        // Equipment without a windup animation, or with animations disabled, is used at once.
        if (!candidate.type().usesWindupAnimation() || !ZombiesConfig.INSTANCE.equipmentAnimationsEnabled.get()) {
            executeImmediately(player, candidate);
            return;
        }
        beginWindup(player, candidate, requestedHolsterTicks);
    }

    public static boolean isThrowableEquipment(ItemStack stack) {
        QuickEquipmentType type = QuickEquipmentType.fromStack(stack);
        return type != null && type.throwable;
    }

    public static boolean isWindupEquipment(ItemStack stack) {
        QuickEquipmentType type = QuickEquipmentType.fromStack(stack);
        return type != null && type.usesWindupAnimation();
    }

    /**
     * Uses the held windup equipment through the same animation / block flow as the equipment hotkey when enabled.
     * Returns false if the stack has no windup animation.
     */
    public static boolean tryUseHeldEquipment(ServerPlayer player, ItemStack held) {
        QuickEquipmentType type = QuickEquipmentType.fromStack(held);
        if (type == null || !type.usesWindupAnimation()) {
            return false;
        }
        // True is returned whenever the stack has a windup animation, whether or not a use starts:
        // a refused start, or a selected slot no longer holding that item, still returns true.
        if (!canBeginUse(player)) {
            return true;
        }
        int selectedSlot = player.getInventory().selected;
        ItemStack selectedStack = player.getInventory().getItem(selectedSlot);
        if (selectedStack.isEmpty() || selectedStack.getItem() != held.getItem()) {
            return true;
        }
        if (!ZombiesConfig.INSTANCE.equipmentAnimationsEnabled.get()) {
            execute(player, selectedStack, type);
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return true;
        }
        // Holster 0 is passed, and beginWindup would give 0 anyway because the candidate is the
        // selected slot; a tomahawk used here becomes a charge.
        beginWindup(player, new PendingCandidate(selectedSlot, selectedStack.getItem(), type), 0);
        return true;
    }

    private static void executeImmediately(ServerPlayer player, PendingCandidate candidate) {
        ItemStack stack = player.getInventory().getItem(candidate.slot());
        // Re-reads the slot so that a stack emptied or swapped since it was chosen is not used.
        if (stack.isEmpty() || stack.getItem() != candidate.item()) return;
        execute(player, stack, candidate.type());
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Downed players and players with a pending use cannot start another.
     */
    private static boolean canBeginUse(ServerPlayer player) {
        return player != null && player.isAlive() && !player.isSpectator()
                && !ZombieSpectateHandler.isDowned(player.getUUID())
                && !PENDING_USES.containsKey(player.getUUID());
    }

    private static PendingCandidate findFirst(ServerPlayer player, int startInclusive, int endExclusive) {
        for (int slot = startInclusive; slot < endExclusive; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            QuickEquipmentType type = QuickEquipmentType.fromStack(stack);
            if (type != null && type.hotkeyEligible) return new PendingCandidate(slot, stack.getItem(), type);
        }
        return null;
    }

    private static void beginWindup(ServerPlayer player, PendingCandidate candidate, int requestedHolsterTicks) {
        int windupTicks = candidate.type().windupTicks();
        // A held tomahawk gets at least two windup ticks, so the client's charge hold, which needs
        // windupTicks above 1, applies.
        if (candidate.type() == QuickEquipmentType.TOMAHAWK && candidate.slot() == player.getInventory().selected) {
            windupTicks = Math.max(2, windupTicks);
        }
        int releaseTicks = candidate.type().throwable ? THROW_RELEASE_TICKS : NON_THROW_RELEASE_TICKS;
        // A put-away pass only happens when switching away from a non-empty main hand.
        boolean equipmentAlreadyHeld = candidate.slot() == player.getInventory().selected;
        // Holster length is the requested value clamped to 1–20, or 4 when none is requested: a
        // request of 30 gives 20, and 0 gives 4.
        int holsterTicks = equipmentAlreadyHeld || player.getMainHandItem().isEmpty()
                ? 0
                : Math.max(1, Math.min(20, requestedHolsterTicks > 0 ? requestedHolsterTicks : 4));

        // If something is currently in the main hand, bring the display item back in after the throw.
        boolean hadPreviousHeldItem = !equipmentAlreadyHeld && !player.getMainHandItem().isEmpty();
        // Worked timeline: a tomahawk taken from slot 3 while holding an item in slot 0, with
        // multiplier 1 at tick 100, gives holster 4, equip 3 and windup 10, so readyAt is 117, the
        // throw executes at 120 and weapons stay blocked until 123.
        int equipTicks = equipmentAlreadyHeld ? 0 : EQUIPMENT_RAISE_TICKS;
        int redrawTicks = hadPreviousHeldItem ? REDRAW_TICKS : 0;
        long now = player.serverLevel().getGameTime();
        // Charging applies only to a tomahawk already in the selected slot.
        boolean chargeHeldTomahawk = candidate.type() == QuickEquipmentType.TOMAHAWK && equipmentAlreadyHeld;
        long readyAt = now + holsterTicks + equipTicks + windupTicks;

        // For a charge the deadline is Long.MAX_VALUE and releaseRequested is false, so
        // onServerTick waits for releaseHeldTomahawk; any other use executes at the end of its
        // release phase and counts as already released.
        PENDING_USES.put(player.getUUID(), new PendingUse(player.getUUID(), candidate.slot(), candidate.item(), candidate.type(),
                chargeHeldTomahawk ? Long.MAX_VALUE : readyAt + releaseTicks, readyAt,
                chargeHeldTomahawk, !chargeHeldTomahawk, false));
        WEAPON_BLOCK_UNTIL.put(player.getUUID(), chargeHeldTomahawk
                ? Long.MAX_VALUE
                : readyAt + releaseTicks + redrawTicks);
        broadcastVisual(player, candidate.item(), holsterTicks, equipTicks, windupTicks, releaseTicks, redrawTicks, candidate.type().throwable);
    }

    public static boolean isWeaponUseBlocked(ServerPlayer player) {
        // With animations disabled nothing is blocked, even if entries remain.
        if (player == null || !ZombiesConfig.INSTANCE.equipmentAnimationsEnabled.get()) return false;
        PendingUse waiting = PENDING_USES.get(player.getUUID());
        // A charging tomahawk blocks regardless of the deadline map.
        if (waiting != null && waiting.holdForRelease()) return true;
        Long until = WEAPON_BLOCK_UNTIL.get(player.getUUID());
        if (until == null) return false;
        // Expired deadlines are removed here on read as well as in onServerTick.
        if (player.serverLevel().getGameTime() >= until) {
            WEAPON_BLOCK_UNTIL.remove(player.getUUID());
            return false;
        }
        return true;
    }

    public static void releaseHeldTomahawk(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.getUUID();
        PendingUse pending = PENDING_USES.get(id);
        if (pending == null || !pending.holdForRelease() || pending.releaseRequested()) return;
        // Release counts only while the tomahawk's slot is still selected; otherwise onServerTick
        // cancels the charge.
        if (player.getInventory().selected != pending.slot()) return;
        long now = player.serverLevel().getGameTime();
        // Releasing before the windup is done still waits for it: with readyAt 117, a release at
        // tick 110 launches at 117 and the throw executes at 120.
        long launchAt = Math.max(now, pending.readyAtTick());
        // The new entry keeps holdForRelease so that switching slots still cancels, and sets
        // releaseRequested so it cannot be released twice.
        PENDING_USES.put(id, new PendingUse(pending.playerId(), pending.slot(), pending.item(), pending.type(),
                launchAt + THROW_RELEASE_TICKS, pending.readyAtTick(), true, true, false));
        // Replaces the Long.MAX_VALUE block with the throw's end; no redraw time is added because
        // the tomahawk was already held.
        WEAPON_BLOCK_UNTIL.put(id, launchAt + THROW_RELEASE_TICKS);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Deadlines are compared against the overworld's game time.
        long now = server.overworld().getGameTime();
        // Expired blocks are pruned every tick, including those whose pending use has already
        // executed.
        WEAPON_BLOCK_UNTIL.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (PENDING_USES.isEmpty()) return;
        var iterator = PENDING_USES.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PendingUse pending = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            // A missing, dead, spectating or downed player cancels the use; the cancel visual can
            // only be sent while the player is still online.
            if (player == null || !player.isAlive() || player.isSpectator() || ZombieSpectateHandler.isDowned(pending.playerId())) {
                if (player != null) cancelVisual(player);
                WEAPON_BLOCK_UNTIL.remove(pending.playerId());
                iterator.remove();
                continue;
            }
            if (pending.holdForRelease()) {
                // Switching away from the charging tomahawk's slot cancels the charge.
                if (player.getInventory().selected != pending.slot()) {
                    cancelVisual(player);
                    WEAPON_BLOCK_UNTIL.remove(pending.playerId());
                    iterator.remove();
                    continue;
                }
                if (!pending.releaseRequested()) {
                    continue;
                }
                // Sent once, three ticks before execution, which is the launch tick chosen by
                // releaseHeldTomahawk; releaseVisualSent is set in a replacement record because
                // records are immutable.
                if (!pending.releaseVisualSent() && now >= pending.executeAtTick() - THROW_RELEASE_TICKS) {
                    // Send the release-only visual shortly before the throw executes.
                    broadcastVisual(player, pending.item(), 0, 0, 0, THROW_RELEASE_TICKS, 0, true);
                    pending = new PendingUse(pending.playerId(), pending.slot(), pending.item(), pending.type(),
                            pending.executeAtTick(), pending.readyAtTick(), true, true, true);
                    entry.setValue(pending);
                }
            }
            // Uses that are not charges skip the block above and wait here until executeAtTick.
            if (now < pending.executeAtTick()) continue;
            ItemStack stack = player.getInventory().getItem(pending.slot());
            // The stack is checked again at execution, so an item moved, used up or dropped during
            // the windup cancels the use instead of using something else.
            if (stack.isEmpty() || stack.getItem() != pending.item()) {
                cancelVisual(player);
                WEAPON_BLOCK_UNTIL.remove(pending.playerId());
                iterator.remove();
                continue;
            }
            execute(player, stack, pending.type());
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            // WEAPON_BLOCK_UNTIL is kept after execution so the redraw phase stays blocked.
            iterator.remove();
        }
    }

    private static void execute(ServerPlayer player, ItemStack stack, QuickEquipmentType type) {
        // STIM, SEMTEX, STUN, TOMAHAWK and DECOY go to ZombieEquipmentManager; all other types go
        // to ZombieExplosiveManager.
        if (type.compactManager) {
            ZombieEquipmentManager.tryQuickUseEquipment(player, stack);
        } else {
            ZombieExplosiveManager.tryQuickUseEquipment(player, stack);
        }
    }

    private static void broadcastVisual(ServerPlayer player, Item item, int holsterTicks, int equipTicks,
                                        int windupTicks, int releaseTicks, int redrawTicks, boolean throwable) {
        // Sent to all players, not only the user, so every client can animate this player; the
        // client keys the visual by the UUID string and the item registry id.
        PacketDistributor.sendToAllPlayers(new EquipmentWindupPayload(player.getUUID().toString(),
                BuiltInRegistries.ITEM.getKey(item).toString(), holsterTicks, equipTicks,
                windupTicks, releaseTicks, redrawTicks, throwable));
    }

    private static void cancelVisual(ServerPlayer player) {
        // The client treats all-zero lengths as a cancel before it reads the item, so the air id
        // is never looked up.
        PacketDistributor.sendToAllPlayers(new EquipmentWindupPayload(player.getUUID().toString(),
                "minecraft:air", 0, 0, 0, 0, 0, false));
    }

    private record PendingCandidate(int slot, Item item, QuickEquipmentType type) {
    }

    /**
     * The booleans are positional: holdForRelease marks a tomahawk charge, releaseRequested means
     * executeAtTick is a real deadline, and releaseVisualSent means the release-only payload went
     * out.
     */
    private record PendingUse(UUID playerId, int slot, Item item, QuickEquipmentType type, long executeAtTick,
                              long readyAtTick, boolean holdForRelease, boolean releaseRequested, boolean releaseVisualSent) {
    }

    /**
     * Constructor arguments are throwable, compactManager, baseWindupTicks and hotkeyEligible, in
     * that order.
     */
    private enum QuickEquipmentType {
        STIM(false, true, 5, true),
        SEMTEX(true, true, 7, true),
        STUN(true, true, 6, true),
        TOMAHAWK(true, true, 10, true),
        DECOY(true, true, 8, true),
        GRENADE(true, false, 8, true),
        GERSH(true, false, 12, true),
        BOUNCING_BETTY(true, false, 9, true),
        MONKEY_BOMB(true, false, 14, true),
        // Not picked by the equipment hotkey.
        CLAYMORE(false, false, 7, false),
        TRAMPLE_STEAM(false, false, 8, false);

        private final boolean throwable;
        private final boolean compactManager;
        private final int baseWindupTicks;
        private final boolean hotkeyEligible;

        QuickEquipmentType(boolean throwable, boolean compactManager, int baseWindupTicks, boolean hotkeyEligible) {
            this.throwable = throwable;
            this.compactManager = compactManager;
            this.baseWindupTicks = baseWindupTicks;
            this.hotkeyEligible = hotkeyEligible;
        }

        private boolean usesWindupAnimation() {
            // Stim uses the windup animation although it is not thrown.
            return throwable || this == STIM;
        }

        private int windupTicks() {
            double multiplier = switch (this) {
                case SEMTEX -> ZombiesConfig.INSTANCE.semtexWindupDurationMultiplier.get();
                case STUN -> ZombiesConfig.INSTANCE.stunWindupDurationMultiplier.get();
                case TOMAHAWK -> ZombiesConfig.INSTANCE.tomahawkWindupDurationMultiplier.get();
                case DECOY -> ZombiesConfig.INSTANCE.decoyWindupDurationMultiplier.get();
                case GRENADE -> ZombiesConfig.INSTANCE.grenadeWindupDurationMultiplier.get();
                case GERSH -> ZombiesConfig.INSTANCE.gershWindupDurationMultiplier.get();
                case BOUNCING_BETTY -> ZombiesConfig.INSTANCE.bouncingBettyWindupDurationMultiplier.get();
                case MONKEY_BOMB -> ZombiesConfig.INSTANCE.monkeyBombWindupDurationMultiplier.get();
                // STIM, CLAYMORE and TRAMPLE_STEAM have no configurable multiplier and keep their
                // base length.
                default -> 1.0D;
            };
            // The multiplier is floored at 0.05 and the result at one tick: SEMTEX base 7 with 1.5
            // gives round(10.5) = 11, and with 0.01 gives round(0.35) = 0, raised to 1.
            return Math.max(1, (int) Math.round(baseWindupTicks * Math.max(0.05D, multiplier)));
        }

        private static QuickEquipmentType fromStack(ItemStack stack) {
            // Returns null for empty or unrecognised stacks; both grenade items map to GRENADE.
            if (stack == null || stack.isEmpty()) return null;
            if (stack.is(ModRegistries.STIM_ITEM.get())) return STIM;
            if (stack.is(ModRegistries.SEMTEX_ITEM.get())) return SEMTEX;
            if (stack.is(ModRegistries.STUNS_ITEM.get())) return STUN;
            if (stack.is(ModRegistries.TOMAHAWK_ITEM.get())) return TOMAHAWK;
            if (stack.is(ModRegistries.DECOY_ITEM.get())) return DECOY;
            if (stack.is(ModRegistries.GRENADE_ITEM.get()) || stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) return GRENADE;
            if (stack.is(ModRegistries.GERSH_DEVICE_ITEM.get())) return GERSH;
            if (stack.is(ModRegistries.BOUNCING_BETTY_ITEM.get())) return BOUNCING_BETTY;
            if (stack.is(ModRegistries.MONKEY_BOMB_ITEM.get())) return MONKEY_BOMB;
            if (stack.is(ModRegistries.CLAYMORE_ITEM.get())) return CLAYMORE;
            if (stack.is(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get())) return TRAMPLE_STEAM;
            return null;
        }
    }
}
