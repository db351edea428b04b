/*
 * Keeps each player's perks and the world state their effects leave behind: friendly wolves,
 * webbed and stunned enemies, sticky-grenade and personal point/ammo drops, protective clouds and
 * PHD fall tracking. All of it lives in static maps keyed by UUID on the server. Every purchase
 * surface (machines, the Wunderfizz menu, Classic Wunderfizz, commands) checks and charges first,
 * then calls grant, which updates PlayerPerkState, rebuilds attribute modifiers and sends the
 * client its perk-name list. Event handlers adjust damage, falls, sweeps and bow charge, and
 * onServerTick advances the per-level timers; whenever no game is in progress, clearAll empties
 * every map. Going down removes perks but records a snapshot that the restore methods read back.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.entity.animal.WolfVariants;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-side perk state and perk effects. */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombiePerkManager {
    /**
     * Name of the map whose Wunderfizz chest was last managed during a game. It stays blank until
     * a game runs with an active map. After that it lets the tick put that map's chest back when
     * the game switches maps or ends.
     */
    private static String lastWunderfizzActiveMap = "";
    /**
     * Packed block positions (BlockPos.asLong) of machines whose crouch bonus has already been
     * paid in the current game. The set is shared by all players, so each machine pays once per
     * game, to the first player who crouches in front of it. It is emptied whenever the
     * game-in-progress flag flips.
     */
    private static final java.util.Set<Long> CLAIMED_PERK_MACHINE_CROUCH_BONUSES = new java.util.HashSet<>();
    /**
     * Each player's crouch flag from the previous server tick. Only a fresh press (not crouching
     * last tick, crouching now) can earn a bonus, so holding crouch never repeats it.
     */
    private static final Map<UUID, Boolean> LAST_CROUCH_STATES = new HashMap<>();
    /**
     * Largest fallDistance seen for each PHD owner during the current airborne stretch. The entry
     * is taken out on touchdown and compared with the configured explosion threshold.
     */
    private static final Map<UUID, Float> PHD_AIRBORNE_FALL_DISTANCE = new HashMap<>();
    /**
     * Game tick of each player's last PHD landing explosion. triggerTrackedPhdLandingExplosion
     * reads it so the fall event and the landing tracker produce only one blast between them.
     */
    private static final Map<UUID, Long> PHD_LAST_EXPLOSION_TICK = new HashMap<>();
    /**
     * The isGameInProgress value seen on the previous crouch-bonus tick. A change in either
     * direction resets the claimed machines and the crouch history.
     */
    private static boolean crouchBonusGameActive = false;

    /**
     * Round on which Wunderfizz unlocks. A config value of 0 or below is raised to 1, which makes
     * it open from the first round.
     */
    public static int getWunderfizzAvailableRound() {
        return Math.max(1, ZombiesConfig.INSTANCE.wunderfizzAvailableRound.get());
    }

    private ZombiePerkManager() {
    }

    /**
     * Display names in enum declaration order, used in the "Valid perks" error text. List.copyOf
     * returns an unmodifiable list.
     */
    public static List<String> getDisplayNames() {
        List<String> names = new ArrayList<>();
        for (PerkType type : PerkType.values()) {
            names.add(type.displayName());
        }
        return List.copyOf(names);
    }

    /** Config visibility gate shared by commands and machines. */
    public static boolean isPerkEnabled(PerkType type) {
        // A null type counts as disabled, so callers can pass the result of PerkType.fromName
        // without checking it for null first.
        return type != null && ZombiesConfig.INSTANCE.isPerkEnabled(type.name());
    }

    /**
     * Command path. It resolves the typed name and calls grant directly, so it skips the points,
     * game-state, availability and perk-limit checks that purchase performs. grant's own enable
     * check and solo Quick Revive check still apply.
     */
    public static Result grantForCommand(ServerPlayer player, String requestedName) {
        if (player == null) return failure("This command must be used by a player.");
        // fromName ignores case and every non-alphanumeric character. For example, "speed-cola",
        // "Speed Cola" and "SPEED_COLA" all resolve to SPEED_COLA.
        PerkType type = PerkType.fromName(requestedName);
        if (type == null) {
            return failure("Unknown perk '" + requestedName + "'. Valid perks: "
                    + String.join(", ", getDisplayNames()));
        }
        return grant(player, type);
    }

    /** True when a perk can be claimed from the optional Wunderfizz reward pool. */
    public static boolean isWunderfizzPerkAvailable(ServerPlayer player, PerkType type) {
        // A null player skips the Quick Revive test. Otherwise, in a solo game Quick Revive is
        // offered only while quickReviveSoloUses is not 0. The starting value -1 (never granted
        // yet) and any positive count pass; 0 (all solo uses spent) hides it. With two or more
        // connected players the use count is ignored.
        return type != null
                && isPerkEnabled(type)
                && ZombiesConfig.INSTANCE.isPerkAvailableInWunderfizz(type.name())
                && (player == null
                || type != PerkType.QUICK_REVIVE
                || !isSoloGame(player)
                || stateFor(player).quickReviveSoloUses != 0);
    }

    /** Checks Wunderfizz availability, then purchases the perk. */
    public static Result purchaseFromWunderfizz(ServerPlayer player, PerkType type) {
        if (!isWunderfizzPerkAvailable(player, type)) {
            // The null check keeps displayName from being called on a null type.
            return failure(type == null
                    ? "That perk is unavailable in Wunderfizz."
                    : type.displayName() + " is unavailable in Wunderfizz.");
        }
        // purchase repeats the enable check and charges the normal machine price, so a Wunderfizz
        // pick costs what the perk's machine would.
        return purchase(player, type);
    }

    /** Opens the Wunderfizz menu instead of the normal chest GUI for the configured chest. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onWunderfizzChestClicked(PlayerInteractEvent.RightClickBlock event) {
        // Only the hand that counts is handled, so the two per-hand clicks open the menu at most once.
        if (event.getLevel().isClientSide() || !ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) return;
        // Spectators, and clicks made while no game is running, fall through to normal block
        // handling.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator() ||
                !ZombieLobbyManager.isGameInProgress()) return;

        String map = ZombieMapManager.getActiveMap();
        if (map == null || map.isBlank()) return;
        var data = ZombieMapConfig.loadMap(map);
        // The clicked position must equal the active map's configured Wunderfizz chest position.
        if (data.wunderfizzChest == null || !data.wunderfizzChest.equals(event.getPos())) return;
        // The block there must still be a chest. Any block extending ChestBlock is accepted, not
        // only the vanilla chest.
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof net.minecraft.world.level.block.ChestBlock)) return;

        // The click is cancelled with SUCCESS before the player, round and power checks below. As
        // a result, a refused click still never opens the chest's own inventory.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // Rejections are shown on the action bar (overlay flag true), not in chat.
        if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            player.displayClientMessage(Component.literal("§cJoin the Zombies game before using Wunderfizz."), true);
            return;
        }
        int availableRound = getWunderfizzAvailableRound();
        // Example: with the unlock round at 5, a click on round 3 only shows the message.
        if (ZombieRoundManager.getCurrentRound() < availableRound) {
            player.displayClientMessage(Component.literal(
                    "§cWunderfizz becomes available on Round " + availableRound + "."), true);
            return;
        }
        // Power is demanded only when PowerSwitchOffBlock reports that this map requires it.
        // Otherwise the gate is skipped.
        if (PowerSwitchOffBlock.isPowerRequired() && !PowerSwitchOffBlock.isPowerOn()) {
            player.displayClientMessage(Component.literal("You must turn on the power first"), true);
            return;
        }

        // The factory hands WunderfizzMenu the captured ServerPlayer rather than the menuPlayer
        // argument it receives.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new WunderfizzMenu(containerId, inventory, player),
                Component.literal("Wunderfizz")));
    }

    /** Spends Zombies Points for a perk, enforcing access and the perk limit. */
    public static Result purchase(ServerPlayer player, PerkType type) {
        // Cheap argument and state checks come first. Points are taken only after every
        // eligibility check has passed.
        if (player == null || type == null) return failure("Invalid perk purchase.");
        if (!isPerkEnabled(type)) return failure(type.displayName() + " is disabled in Zombies settings.");
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return failure("Perks can only be purchased during an active Zombies game.");
        }
        // isPlayerAvailable rejects dead, spectating, downed and bled-out players.
        if (!isPlayerAvailable(player)) return failure("You cannot purchase a perk while downed or dead.");
        // quickReviveSoloUses reaches 0 only after solo self-revives have used up the count. The
        // unset value -1 still allows the purchase.
        if (type == PerkType.QUICK_REVIVE && isSoloGame(player) && stateFor(player).quickReviveSoloUses == 0) {
            return failure("Quick Revive has no solo uses remaining.");
        }
        if (hasPerk(player, type)) return failure("You already have " + type.displayName() + ".");
        // overLimit is true when the limit is on and the player already holds at least that many
        // perks, for example limit 4 with 4 owned. Such a purchase goes ahead only when
        // GobblegumManager allows one perk over the limit.
        boolean overLimit = isPerkLimitEnabled() && getPerkCount(player) >= getPerkLimit();
        if (overLimit && !GobblegumManager.canBuyPerkOverLimit(player)) {
            return failure("You are at the perk limit of " + getPerkLimit()
                    + ". Unquenchable allows one additional purchase.");
        }
        // The cost is read before grant adds the perk, so it reflects the perks owned beforehand.
        // With increasing prices and 2 perks owned it is 2500 + 2 × 500 = 3500.
        int cost = getCost(player, type);
        // When removePoints returns false the player could not pay. Nothing was taken, so no
        // refund is needed.
        if (!ZombiePlayerStats.removePoints(player, cost)) {
            return failure("You need " + cost + " points to purchase " + type.displayName() + ".");
        }
        // grant repeats its own checks and may still refuse. In that case the points already taken
        // are handed back and grant's message is returned.
        Result granted = grant(player, type);
        if (!granted.success()) {
            ZombiePlayerStats.refundPoints(player, cost);
            return granted;
        }
        // Unquenchable is spent only after a grant that actually succeeded while the player was
        // over the limit.
        if (overLimit) GobblegumManager.consumeUnquenchable(player);
        // These follow-up hooks run here and in claimClassicWunderfizzReward. They do not run when
        // grant is reached from the command or from the free-grant helpers.
        GobblegumManager.onPerkPurchased(player, type);
        ZombieAugmentManager.onPerkPurchased(player);
        return success(type.displayName() + " purchased for " + cost + " points.");
    }

    /**
     * Shared by every path that hands out a perk. It checks only enablement, solo Quick Revive
     * uses and duplicates; points, game state and the perk limit are left to the callers. On
     * success it runs the perk's one-off side effects, rebuilds attribute modifiers and syncs the
     * client list.
     */
    private static Result grant(ServerPlayer player, PerkType type) {
        if (!isPerkEnabled(type)) {
            return failure(type == null
                    ? "That perk is disabled in Zombies settings."
                    : type.displayName() + " is disabled in Zombies settings.");
        }
        PlayerPerkState state = stateFor(player);
        if (type == PerkType.QUICK_REVIVE && isSoloGame(player) && state.quickReviveSoloUses == 0) {
            return failure("Quick Revive has no solo uses remaining.");
        }
        // EnumSet.add returns false for a perk already owned. This doubles as the duplicate check,
        // and nothing has been changed by the time it refuses.
        if (!state.perks.add(type)) return failure("You already have " + type.displayName() + ".");
        if (type == PerkType.WISP_TEA) WispTeaManager.onPerkGranted(player);
        // quickReviveSoloUses starts at -1. The first solo grant sets it to the configured count
        // (at least 1), and later grants keep whatever remains. Example: with a config of 3, the
        // first purchase gives 3; after one self-revive it is 2, and buying Quick Revive again
        // still leaves 2. In a group game the count is left untouched.
        if (type == PerkType.QUICK_REVIVE && isSoloGame(player) && state.quickReviveSoloUses < 0) {
            state.quickReviveSoloUses = Math.max(1,
                    ZombiesConfig.INSTANCE.quickReviveSoloUses.get());
        }
        // Existing normal grenades become Widow's Wine grenades at once, instead of waiting for
        // the five-tick sweep in onServerTick.
        if (type == PerkType.WIDOWS_WINE) convertGrenadesToSticky(player);
        // Weapons stored when Mule Kick was lost are handed back. Any that restoreMuleKickWeapon
        // cannot place stay stored for a later regrant or restore.
        if (type == PerkType.MULE_KICK && !state.storedMuleKickWeapons.isEmpty()) {
            List<ItemStack> remaining = new ArrayList<>();
            for (ItemStack storedWeapon : state.storedMuleKickWeapons) {
                if (!ZombieWeaponAmmoManager.restoreMuleKickWeapon(player, storedWeapon)) {
                    remaining.add(storedWeapon);
                }
            }
            state.storedMuleKickWeapons.clear();
            state.storedMuleKickWeapons.addAll(remaining);
        }
        // applyAttributes rebuilds every perk modifier from the full perk set, so adding one perk
        // never stacks a second copy of another perk's modifier.
        applyAttributes(player, state);
        syncPlayer(player);
        return success(type.displayName() + " granted.");
    }

    /** Admin clear: removes every perk and every active perk effect. */
    public static Result clear(ServerPlayer player) {
        if (player == null) return failure("This command must be used by a player.");
        // Mule Kick weapons are taken out through ZombieWeaponAmmoManager before the state goes.
        // The list it returns is not kept.
        ZombieWeaponAmmoManager.removeAndReturnMuleKickWeapons(player);
        // The whole state entry is removed rather than emptied. The next grant therefore starts
        // from fresh defaults, including Quick Revive's unset solo count of -1.
        PLAYER_STATES.remove(player.getUUID());
        // The downed snapshot is dropped too, so restoreLastDownedPerks cannot bring these perks
        // back.
        LAST_DOWNED_PERK_SNAPSHOTS.remove(player.getUUID());
        // removeAttributes also clamps health to the lowered maximum, so Juggernog's extra health
        // disappears immediately.
        removeAttributes(player);
        // Despawns every tracked Luna owned by this player, in whichever dimension each one is.
        removeOwnedFriendlyWolves(player.serverLevel(), player.getUUID());
        WispTeaManager.clearPlayer(player);
        syncPlayer(player);
        return success("All perks and perk effects were cleared.");
    }

    /** Admin clear: removes one perk and only that perk's active effects. */
    public static Result clear(ServerPlayer player, String requestedName) {
        if (player == null) return failure("This command must be used by a player.");
        PerkType type = PerkType.fromName(requestedName);
        if (type == null) {
            return failure("Unknown perk '" + requestedName + "'. Valid perks: "
                    + String.join(", ", getDisplayNames()));
        }

        // Uses get rather than stateFor, so a player without perks is refused without being given
        // an empty state.
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        if (state == null || !state.perks.contains(type)) {
            return failure("You do not currently own " + type.displayName() + ".");
        }

        // With weapon inventory rules on, the extra weapon slots are emptied now and the weapons
        // are stored, so a later Mule Kick grant or restore can return them. Any previously stored
        // weapons are replaced by this list.
        if (type == PerkType.MULE_KICK && ZombieWeaponAmmoManager.areWeaponInventoryRulesEnabled()) {
            state.storedMuleKickWeapons.clear();
            state.storedMuleKickWeapons.addAll(
                    ZombieWeaponAmmoManager.removeAndReturnMuleKickWeapons(player));
        }
        state.perks.remove(type);
        // Losing Blood Wolf Bite resets kill progress and the active-Luna timer and despawns any
        // current Luna.
        if (type == PerkType.BLOOD_WOLF_BITE) {
            state.bloodWolfKills = 0;
            state.bloodWolfActiveUntilTick = 0;
            removeOwnedFriendlyWolves(player.serverLevel(), player.getUUID());
        }
        if (type == PerkType.WISP_TEA) WispTeaManager.clearPlayer(player);
        // Modifiers are rebuilt from the remaining perks, so only the cleared perk's modifier
        // disappears.
        applyAttributes(player, state);
        syncPlayer(player);
        return success(type.displayName() + " and its perk effects were cleared.");
    }

    /** Removes random perks when a player goes down, keeping a snapshot for later restores. */
    public static void onPlayerDowned(ServerPlayer player) {
        if (player == null) return;
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        // With no perks nothing is recorded. Any earlier snapshot therefore stays the one the
        // restore methods read.
        if (state == null || state.perks.isEmpty()) return;
        ZombieAugmentManager.onPlayerDowned(player);
        // The snapshot is taken before any perk is removed, including Quick Revive's use count and
        // Blood Wolf kill progress. A later restore therefore sees the full pre-down state.
        LAST_DOWNED_PERK_SNAPSHOTS.put(player.getUUID(), DownedPerkSnapshot.capture(state));

        // When a gobblegum preserves perks, nothing is removed. This solo test counts joined
        // players, not connected ones. If the player is solo and owns Quick Revive, it is marked
        // to be dropped once the self-revive finishes.
        if (GobblegumManager.shouldPreservePerksOnDown(player)) {
            if (ZombieLobbyManager.getJoinedPlayerIds().size() <= 1
                    && state.perks.contains(PerkType.QUICK_REVIVE)) {
                state.removeQuickReviveAfterSelfRevive = true;
            }
            applyAttributes(player, state);
            syncPlayer(player);
            return;
        }

        // Number of perks that survive. With 3 or fewer, exactly one is lost (3 → 2, 1 → 0). With
        // more than 3, the player keeps 3 (6 owned → 3 lost).
        int targetCount = state.perks.size() <= 3 ? state.perks.size() - 1 : 3;
        List<PerkType> removable = new ArrayList<>(state.perks);
        // During a solo self-revive, Quick Revive is kept out of the random picks and instead
        // marked for removal in finishSoloSelfRevive. If Quick Revive is the only perk, the pool
        // is empty and the loop ends at once.
        if (state.soloSelfReviveActive) {
            removable.remove(PerkType.QUICK_REVIVE);
            state.removeQuickReviveAfterSelfRevive = true;
        }
        List<String> lostNames = new ArrayList<>();
        // The removable.isEmpty check ends the loop when the protected Quick Revive keeps the set
        // above targetCount.
        while (state.perks.size() > targetCount && !removable.isEmpty()) {
            // Each pick is taken out of removable, so every iteration loses a different perk.
            PerkType removed = removable.remove(player.getRandom().nextInt(removable.size()));
            if (!state.perks.remove(removed)) continue;
            lostNames.add(removed.displayName());
            if (removed == PerkType.BLOOD_WOLF_BITE) {
                state.bloodWolfKills = 0;
                // An enraged Luna stays in the world even though the perk that summoned it is
                // lost.
                if (!ZombieAugmentManager.isLunaEnraged(player.getUUID())) {
                    removeOwnedFriendlyWolves(player.serverLevel(), player.getUUID());
                }
            }
            if (removed == PerkType.WISP_TEA) WispTeaManager.onPerkLost(player);
            // Same weapon stashing as the single-perk clear, so a later restore can hand the
            // weapons back.
            if (removed == PerkType.MULE_KICK && ZombieWeaponAmmoManager.areWeaponInventoryRulesEnabled()) {
                state.storedMuleKickWeapons.clear();
                state.storedMuleKickWeapons.addAll(
                        ZombieWeaponAmmoManager.removeAndReturnMuleKickWeapons(player));
            }
        }
        // Attributes and the client list are updated once, after all removals.
        applyAttributes(player, state);
        syncPlayer(player);
        if (!lostNames.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "§cYou lost " + String.join(", ", lostNames) + " when you went down."));
        }
    }

    /** Clears all perk state after a full death. */
    public static void onPlayerFullDeath(ServerPlayer player) {
        // Same teardown as the full admin clear, without a Result. The snapshot is dropped, so
        // nothing can be restored after a full death.
        if (player == null) return;
        ZombieWeaponAmmoManager.removeAndReturnMuleKickWeapons(player);
        PLAYER_STATES.remove(player.getUUID());
        LAST_DOWNED_PERK_SNAPSHOTS.remove(player.getUUID());
        removeAttributes(player);
        removeOwnedFriendlyWolves(player.serverLevel(), player.getUUID());
        WispTeaManager.clearPlayer(player);
        syncPlayer(player);
    }

    /**
     * Null-safe ownership check used by most effects. A player with no state entry owns nothing.
     */
    public static boolean hasPerk(ServerPlayer player, PerkType type) {
        if (player == null || type == null) return false;
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        return state != null && state.perks.contains(type);
    }

    /**
     * UUID overload for callers that hold no ServerPlayer. A missing state reads as not owned.
     */
    public static boolean hasPerk(UUID playerId, PerkType type) {
        PlayerPerkState state = PLAYER_STATES.get(playerId);
        return state != null && state.perks.contains(type);
    }

    /**
    * Returns the configured Speed Cola action multiplier, clamped between 1x and 2x.
    */
    public static double getSpeedColaActionMultiplier() {
        // Example: a config value of 3.0 gives 2.0, and 0.5 gives 1.0.
        return Math.min(MAXIMUM_SPEED_COLA_ACTION_MULTIPLIER,
                Math.max(1.0, ZombiesConfig.INSTANCE.speedColaTaczReloadMultiplier.get()));
    }

    @SubscribeEvent
    public static void onSpeedColaChargedWeaponUse(net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick event) {
        // This handler fires on both logical sides. A client player is not a ServerPlayer, so the
        // side-aware helpers below read its perks from the synced name list instead of
        // PLAYER_STATES.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isSpeedColaChargedWeapon(event.getItem())) return;

        // The two perk factors multiply. Speed Cola at 1.5 with Double Tap at 2.0 gives 3.0.
        double multiplier = 1.0;
        if (hasSpeedColaForCurrentSide(player)) {
            multiplier *= getSpeedColaActionMultiplier();
        }
        if (hasDoubleTapForCurrentSide(player)) {
            multiplier *= getDoubleTapFireRateMultiplierForCurrentSide(player);
        }
        if (multiplier <= 1.0) return;

        // Shortening the remaining use duration makes the draw complete earlier;
        // at least one tick is removed whenever a perk applies.
        int additionalTicks = Math.max(1, (int) Math.round(multiplier - 1.0));
        // This runs on every use tick, so removing extra ticks each time speeds up the countdown.
        // A multiplier of 3.0 removes round(2.0) = 2 extra ticks per tick, tripling the rate.
        // Speed Cola at 1.5 alone rounds 0.5 up to 1 extra tick, doubling it. The remaining
        // duration never drops below 1.
        event.setDuration(Math.max(1, event.getDuration() - additionalTicks));
    }

    /**
     * Bows, crossbows and tridents qualify; a null or empty stack does not.
     */
    private static boolean isSpeedColaChargedWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        return stack.getItem() instanceof net.minecraft.world.item.BowItem
                || stack.getItem() instanceof net.minecraft.world.item.CrossbowItem
                || stack.getItem() instanceof net.minecraft.world.item.TridentItem;
    }

    private static double getDoubleTapFireRateMultiplierForCurrentSide(Player player) {
        // On the server the multiplier comes from perk state, including the minor fire-rate
        // augment.
        if (player instanceof ServerPlayer serverPlayer) {
            return getDoubleTapFireRateMultiplier(serverPlayer);
        }

        // On the client, recover the multiplier from the synced Double Tap
        // attack-speed modifier.
        var attackSpeed = player.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED);
        // A missing attribute and a missing modifier both fall through to the config value below.
        var modifier = attackSpeed == null ? null
                : attackSpeed.getModifier(DOUBLE_TAP_ATTACK_SPEED_MODIFIER_ID);
        if (modifier != null) {
            // applyAttributes stores the modifier amount as multiplier − 1, so adding 1 back
            // recovers the multiplier. For example, 0.5 gives 1.5.
            return Math.max(1.0, 1.0 + modifier.amount());
        }

        // Fall back to the configured multiplier when the modifier is not present.
        return Math.max(1.0, ZombiesConfig.INSTANCE.doubleTapFireRateMultiplier.get());
    }

    private static boolean hasDoubleTapForCurrentSide(Player player) {
        // On the server the perk set is checked directly.
        if (player instanceof ServerPlayer serverPlayer) {
            return hasPerk(serverPlayer, PerkType.DOUBLE_TAP);
        }

        // Client side: compare normalized forms of the synced perk names.
        for (String perkName : ClientZombiesData.getPerkNames()) {
            if (perkName == null) continue;
            // Lower-casing and stripping punctuation turn "Double Tap" into "doubletap".
            // syncPlayer never appends a suffix to this name.
            String normalized = perkName.toLowerCase(java.util.Locale.ROOT)
                    .replaceAll("[^a-z0-9]", "");
            if (normalized.equals("doubletap")) return true;
        }
        return false;
    }

    private static boolean hasSpeedColaForCurrentSide(Player player) {
        // On the server the perk set is checked directly.
        if (player instanceof ServerPlayer serverPlayer) {
            return hasPerk(serverPlayer, PerkType.SPEED_COLA);
        }
        // Client side: match the synced display name, with or without a " (...)" suffix.
        for (String perkName : ClientZombiesData.getPerkNames()) {
            // The " (" form also accepts the name when it carries a parenthesised suffix, in the
            // style syncPlayer uses for other perks.
            if (perkName != null && (perkName.equals(PerkType.SPEED_COLA.displayName())
                    || perkName.startsWith(PerkType.SPEED_COLA.displayName() + " ("))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPerkLimitEnabled() {
        // Read from config on each call, so toggling the limit affects the very next purchase.
        return ZombiesConfig.INSTANCE.perkLimitEnabled.get();
    }

    public static int getPerkLimit() {
        // Clamped to at least 1, so an enabled limit never blocks every purchase.
        return Math.max(1, ZombiesConfig.INSTANCE.perkLimit.get());
    }

    public static int getPerkCount(ServerPlayer player) {
        // A null player, or one without a state entry, owns 0 perks.
        PlayerPerkState state = player == null ? null : PLAYER_STATES.get(player.getUUID());
        return state == null ? 0 : state.perks.size();
    }

    /**
     * Tries every perk the player lacks, one grant at a time, ignoring the limit. grant still
     * skips disabled perks and an exhausted solo Quick Revive. Each successful grant sends its own
     * sync.
     */
    public static void grantAllPerksIgnoringLimit(ServerPlayer player) {
        if (player == null) return;
        for (PerkType type : PerkType.values()) {
            if (!hasPerk(player, type)) grant(player, type);
        }
    }

    public static boolean grantRandomMissingPerkIgnoringLimit(ServerPlayer player) {
        if (player == null) return false;
        List<PerkType> missing = new ArrayList<>();
        // stateFor creates an empty state when the player has none, so the Quick Revive use count
        // can be read.
        PlayerPerkState state = stateFor(player);
        // The filter mirrors grant's refusals (disabled, solo Quick Revive with 0 uses, already
        // owned), so the random pick normally succeeds. Example: of the 15 perks, with 12 owned
        // and one disabled, the roll is between the remaining 2.
        for (PerkType type : PerkType.values()) {
            if (isPerkEnabled(type)
                    && (type != PerkType.QUICK_REVIVE || !isSoloGame(player)
                    || state.quickReviveSoloUses != 0)
                    && !hasPerk(player, type)) {
                missing.add(type);
            }
        }
        // Returns false when nothing is eligible, and true only when grant reports success.
        if (missing.isEmpty()) return false;
        PerkType selected = missing.get(player.getRandom().nextInt(missing.size()));
        return grant(player, selected).success();
    }

    /**
    * Restores the perks captured when the player last went down.
    */
    public static boolean restoreLastDownedPerks(ServerPlayer player) {
        if (player == null) return false;
        DownedPerkSnapshot snapshot = LAST_DOWNED_PERK_SNAPSHOTS.get(player.getUUID());
        // Without a recorded down there is nothing to restore.
        if (snapshot == null) return false;

        PlayerPerkState state = stateFor(player);
        // The perk set is replaced, not merged, so perks gained after the down that are missing
        // from the snapshot are dropped. The snapshot stays in the map, so the same restore can be
        // applied again.
        state.perks.clear();
        state.perks.addAll(snapshot.perks());
        // Quick Revive's solo count and Blood Wolf progress return to their values at the moment
        // of the down, and both self-revive flags are cleared.
        state.quickReviveSoloUses = snapshot.quickReviveSoloUses();
        state.soloSelfReviveActive = false;
        state.removeQuickReviveAfterSelfRevive = false;
        state.bloodWolfKills = snapshot.bloodWolfKills();

        // When the restored set contains Mule Kick, stored weapons are handed back. Any that
        // cannot be placed remain stored.
        if (state.perks.contains(PerkType.MULE_KICK) && !state.storedMuleKickWeapons.isEmpty()) {
            List<ItemStack> remaining = new ArrayList<>();
            for (ItemStack storedWeapon : state.storedMuleKickWeapons) {
                if (!ZombieWeaponAmmoManager.restoreMuleKickWeapon(player, storedWeapon)) {
                    remaining.add(storedWeapon);
                }
            }
            state.storedMuleKickWeapons.clear();
            state.storedMuleKickWeapons.addAll(remaining);
        }

        applyAttributes(player, state);
        syncPlayer(player);
        return true;
    }

    /**
    * Restores perks from the last down snapshot, in perk order, until the player
    * owns the given number of perks.
    */
    public static boolean restoreLastDownedPerksUpTo(ServerPlayer player, int maxPerks) {
        // A maxPerks of 0 or below restores nothing and returns false.
        if (player == null || maxPerks <= 0) return false;
        DownedPerkSnapshot snapshot = LAST_DOWNED_PERK_SNAPSHOTS.get(player.getUUID());
        if (snapshot == null) return false;

        PlayerPerkState state = stateFor(player);
        boolean changed = false;
        // Snapshot perks are added in enum declaration order (EnumSet iteration order), skipping
        // ones already owned. Perks already held count toward maxPerks. Example: snapshot
        // {Juggernog, PHD Flopper, Speed Cola}, owning PHD Flopper, maxPerks 2: Juggernog is
        // added, the size reaches 2 and the loop stops.
        for (PerkType perk : snapshot.perks()) {
            if (state.perks.size() >= maxPerks) break;
            if (state.perks.add(perk)) changed = true;
        }

        // This runs even when no perk was added, so stored weapons can come back whenever Mule
        // Kick is owned.
        if (state.perks.contains(PerkType.MULE_KICK) && !state.storedMuleKickWeapons.isEmpty()) {
            List<ItemStack> remaining = new ArrayList<>();
            for (ItemStack storedWeapon : state.storedMuleKickWeapons) {
                if (!ZombieWeaponAmmoManager.restoreMuleKickWeapon(player, storedWeapon)) {
                    remaining.add(storedWeapon);
                }
            }
            state.storedMuleKickWeapons.clear();
            state.storedMuleKickWeapons.addAll(remaining);
        }

        // Attributes and sync are refreshed only when the set changed. Quick Revive uses and Blood
        // Wolf progress are left as they are.
        if (changed) {
            applyAttributes(player, state);
            syncPlayer(player);
        }
        return changed;
    }

    /**
    * Revive time multiplier for a reviver; Quick Revive shortens it.
    */
    public static double getReviveTimeMultiplier(ServerPlayer reviver) {
        // With the perk, the configured factor applies, floored at 0.05 so a revive never becomes
        // instant; for example, 0.5 halves the time. Without the perk the factor is 1.0.
        return hasPerk(reviver, PerkType.QUICK_REVIVE)
                ? Math.max(0.05, ZombiesConfig.INSTANCE.quickReviveTeammateMultiplier.get()) : 1.0;
    }

    public static boolean beginSoloQuickRevive(ServerPlayer player) {
        // Returns false when the player lacks Quick Revive, has no solo uses left, or is already
        // self-reviving.
        if (!hasPerk(player, PerkType.QUICK_REVIVE)) return false;
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        // A running self-revive must finish before another one can start.
        if (state == null || state.quickReviveSoloUses <= 0 || state.soloSelfReviveActive) return false;
        // One use is spent when the self-revive starts. Example: 1 use left becomes 0, after which
        // solo purchases of Quick Revive are refused and Wunderfizz hides it. Quick Revive is also
        // flagged to be taken away when finishSoloSelfRevive runs.
        state.quickReviveSoloUses--;
        state.soloSelfReviveActive = true;
        state.removeQuickReviveAfterSelfRevive = true;
        syncPlayer(player);
        return true;
    }

    public static boolean isSoloSelfReviving(UUID playerId) {
        // A player without a state entry is never self-reviving.
        PlayerPerkState state = PLAYER_STATES.get(playerId);
        return state != null && state.soloSelfReviveActive;
    }

    public static int getSoloSelfReviveTicks() {
        // Configured seconds are converted at 20 ticks per second, rounded, with a minimum of 1.
        // For example, 3.5 s gives 70 ticks.
        return Math.max(1, (int) Math.round(
                ZombiesConfig.INSTANCE.selfReviveKitUseSeconds.get() * 20.0));
    }

    public static void finishSoloSelfRevive(ServerPlayer player) {
        // Ends the self-revive started by beginSoloQuickRevive. It does nothing for a player
        // without state.
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        if (state == null) return;
        state.soloSelfReviveActive = false;
        // Quick Revive adds no attribute modifier, so removing it needs only a sync, not
        // applyAttributes.
        if (state.removeQuickReviveAfterSelfRevive) {
            state.removeQuickReviveAfterSelfRevive = false;
            state.perks.remove(PerkType.QUICK_REVIVE);
        }
        syncPlayer(player);
    }

    /**
    * Scales headshot damage, using the configured Deadshot multiplier when the player has the perk.
    */
    public static float applyDeadshotHeadshotMultiplier(ServerPlayer player, DamageSource source, float amount) {
        // Headshots are scaled even without Deadshot, by 1.5. Example: 10 damage with a Deadshot
        // multiplier of 2.0 gives 20, and 15 without the perk.
        float multiplier = hasPerk(player, PerkType.DEADSHOT)
                ? (float) ZombiesConfig.INSTANCE.deadshotHeadshotMultiplier.get().doubleValue() : 1.5f;
        return amount * multiplier;
    }

    public static void createWidowsWineWebBlast(ServerLevel level, Vec3 position, UUID ownerId) {
        if (level == null || position == null) return;
        // The particle spread is about 42% of the web radius horizontally, so the puff roughly
        // matches the area affected.
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                position.x, position.y + 0.35, position.z, 36,
                WIDOWS_WEB_RADIUS * 0.42, 0.55, WIDOWS_WEB_RADIUS * 0.42, 0.015);
        level.playSound(null, net.minecraft.core.BlockPos.containing(position),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.6f, 1.35f);

        // The query box is a cube around the blast. The distance test below trims it to a sphere
        // of WIDOWS_WEB_RADIUS, measured to each enemy's bounding-box centre.
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                position.x - WIDOWS_WEB_RADIUS, position.y - WIDOWS_WEB_RADIUS,
                position.z - WIDOWS_WEB_RADIUS, position.x + WIDOWS_WEB_RADIUS,
                position.y + WIDOWS_WEB_RADIUS, position.z + WIDOWS_WEB_RADIUS);
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area,
                TaczCompatibility::isZombiesDamageTarget)) {
            if (enemy.getBoundingBox().getCenter().distanceTo(position) > WIDOWS_WEB_RADIUS) continue;
            // The web is applied before the damage check, so a configured damage of 0 or less
            // still slows and marks enemies.
            applyWidowsWeb(level, enemy, ownerId);
            float initialDamage = ZombiesConfig.INSTANCE.widowsWineGrenadeDamage.get().floatValue();
            if (initialDamage <= 0.0f) continue;
            // The initial impact uses a neutral damage source.
            enemy.hurt(level.damageSources().generic(), initialDamage);
        }
    }

    /** True while the Widow's Wine grenade web is actively slowing this enemy. */
    public static boolean isWidowsWineWebbed(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return false;
        WebbedEnemyState state = WEBBED_ENEMIES.get(entity.getUUID());
        // Expired entries are not removed here; tickWebbedEnemies does that. The expiry tick
        // itself no longer counts as webbed.
        return state != null && state.expiresAtTick > entity.level().getGameTime();
    }

    /** Applies kill-based perk effects: Wisp Tea, Vulture Aid drops and Blood Wolf Bite progress. */
    public static void onRoundEnemyKilled(ServerPlayer killer, ServerLevel level, LivingEntity killedEnemy) {
        if (killer == null || level == null || killedEnemy == null) {
            return;
        }
        // WispTeaManager is told of every credited kill, whether or not the killer owns Wisp Tea.
        // The ownership checks for Vulture Aid and Blood Wolf Bite follow here.
        WispTeaManager.onRoundEnemyKilled(killer, level, killedEnemy);
        // Vulture Aid drops come only from Zombie kills, so round wolves give none.
        if (hasPerk(killer, PerkType.VULTURE_AID)
            && killedEnemy instanceof net.minecraft.world.entity.monster.Zombie) {
            handleVultureAidKill(killer, level, killedEnemy);
        }
        if (!hasPerk(killer, PerkType.BLOOD_WOLF_BITE)) return;

        PlayerPerkState state = stateFor(killer);
        // While a Luna is active, whether by timer or by a live tracked wolf, kills do not count
        // toward the next one.
        if (state.bloodWolfActiveUntilTick > level.getGameTime()
            || hasActiveFriendlyWolfForOwner(level, killer.getUUID())) {
            return;
        }

        state.bloodWolfKills++;
        // The requirement comes from ZombieAugmentManager, which is given the configured count.
        // Example: with 10 required, the 10th counted kill resets the counter to 0 and calls
        // spawnFriendlyWolf.
        int requiredKills = ZombieAugmentManager.getBloodWolfKillsRequired(killer,
            ZombiesConfig.INSTANCE.bloodWolfKillsRequired.get());
        if (state.bloodWolfKills < requiredKills) return;

        state.bloodWolfKills = 0;
        spawnFriendlyWolf(level, killer);
        // The client list shows the kill counter, so it is re-sent after the reset.
        syncPlayer(killer);
    }

    private static void handleVultureAidKill(ServerPlayer killer, ServerLevel level,
                                            LivingEntity enemy) {
        // Each chance below is rolled independently, as random × 100 < percent, so 25 gives a 25%
        // chance. Points and ammo become personal tracked drops, the cloud is queued, and
        // equipment becomes an ordinary item.
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        Vec3 dropPos = enemy.position().add(0.0, 0.2, 0.0);

        if (level.random.nextDouble() * 100.0 < c.vultureAidPointsDropChancePercent.get()) {
            // min and max are sorted, so a reversed config still works. With min 10 and max 50 the
            // amount is uniform over 10 to 50 inclusive; equal bounds give exactly that amount.
            int min = Math.min(c.vultureAidPointsMin.get(), c.vultureAidPointsMax.get());
            int max = Math.max(c.vultureAidPointsMin.get(), c.vultureAidPointsMax.get());
            int amount = min + (max > min ? level.random.nextInt(max - min + 1) : 0);
            spawnVultureDrop(level, killer, dropPos, VultureDropType.POINTS, amount);
        }
        if (level.random.nextDouble() * 100.0 < c.vultureAidAmmoDropChancePercent.get()) {
            spawnVultureDrop(level, killer, dropPos, VultureDropType.AMMO, 0);
        }
        if (level.random.nextDouble() * 100.0 < c.vultureAidCloudDropChancePercent.get()) {
            // Seconds are converted to ticks with a minimum of 1; 6 s gives 120 ticks.
            long duration = Math.max(1L, Math.round(c.vultureAidCloudDurationSeconds.get() * 20.0));
            // The cloud is queued with a spawn tick VULTURE_DROP_DELAY_TICKS after the current
            // game time. tickVultureAid turns it into a live cloud.
            PENDING_VULTURE_CLOUDS.add(new PendingVultureCloud(killer.getUUID(), level.dimension(),
                    enemy.position(), duration, level.getGameTime() + VULTURE_DROP_DELAY_TICKS));
        }
        if (ZombieAugmentManager.hasActiveAugment(killer,
                ZombieAugmentManager.AugmentId.VULTURE_AID_MAJOR_EQUIPMENT_DROPS)
                && level.random.nextDouble() * 100.0
                < c.augmentVultureAidMajorEquipmentDropChancePercent.get()) {
            ItemStack equipment = chooseWeightedVultureEquipment(level);
            // The equipment is an ordinary ItemEntity with the default pickup delay. It is not
            // tracked, so any player can pick it up and clearAll does not remove it.
            ItemEntity equipmentDrop = new ItemEntity(level, dropPos.x, dropPos.y, dropPos.z, equipment);
            equipmentDrop.setDefaultPickUpDelay();
            level.addFreshEntity(equipmentDrop);
        }
        if (ZombieAugmentManager.hasActiveAugment(killer,
                ZombieAugmentManager.AugmentId.VULTURE_AID_MINOR_LARGE_POINTS)
                && level.random.nextDouble() * 100.0
                < c.augmentVultureAidMinorLargePointsChancePercent.get()) {
            // Large points use the configured amount, with negative values raised to 0.
            spawnVultureDrop(level, killer, dropPos, VultureDropType.LARGE_POINTS,
                    Math.max(0, c.augmentVultureAidMinorLargePointsAmount.get()));
        }
    }

    private static ItemStack chooseWeightedVultureEquipment(ServerLevel level) {
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        // Weights are read fresh on each roll, and negative values count as 0.
        int grenade = Math.max(0,
                c.augmentVultureAidMajorEquipmentGrenadeWeight.get());
        int betty = Math.max(0,
                c.augmentVultureAidMajorEquipmentBettyWeight.get());
        int claymore = Math.max(0,
                c.augmentVultureAidMajorEquipmentClaymoreWeight.get());
        int monkey = Math.max(0,
                c.augmentVultureAidMajorEquipmentMonkeyWeight.get());
        int gersh = Math.max(0,
            c.augmentVultureAidMajorEquipmentGershWeight.get());
        int stim = Math.max(0,
            c.augmentVultureAidMajorEquipmentStimWeight.get());
        int semtex = Math.max(0,
        c.augmentVultureAidMajorEquipmentSemtexWeight.get());
        int stun = Math.max(0,
            c.augmentVultureAidMajorEquipmentStunWeight.get());
        int tomahawk = Math.max(0,
            c.augmentVultureAidMajorEquipmentTomahawkWeight.get());
        int decoy = Math.max(0,
            c.augmentVultureAidMajorEquipmentDecoyWeight.get());
        int total = grenade + betty + claymore + monkey + gersh + stim + semtex + stun + tomahawk + decoy;
        // When every weight is 0 a plain grenade is returned, so the roll below never calls
        // nextInt(0).
        if (total <= 0) return new ItemStack(ModRegistries.GRENADE_ITEM.get());
        // The roll is reduced by each weight in turn until it goes negative. Example: grenade 3,
        // betty 1, all others 0 gives total 4; rolls 0–2 give a grenade and 3 gives a Bouncing
        // Betty. The decoy is the last bucket.
        int roll = level.random.nextInt(total);
        if ((roll -= grenade) < 0) return new ItemStack(ModRegistries.GRENADE_ITEM.get());
        if ((roll -= betty) < 0) return new ItemStack(ModRegistries.BOUNCING_BETTY_ITEM.get());
        if ((roll -= claymore) < 0) return new ItemStack(ModRegistries.CLAYMORE_ITEM.get());
        if ((roll -= monkey) < 0) return new ItemStack(ModRegistries.MONKEY_BOMB_ITEM.get());
        if ((roll -= gersh) < 0) return new ItemStack(ModRegistries.GERSH_DEVICE_ITEM.get());
        if ((roll -= stim) < 0) return new ItemStack(ModRegistries.STIM_ITEM.get());
        if ((roll -= semtex) < 0) return new ItemStack(ModRegistries.SEMTEX_ITEM.get());
        if ((roll -= stun) < 0) return new ItemStack(ModRegistries.STUNS_ITEM.get());
        if ((roll -= tomahawk) < 0) return new ItemStack(ModRegistries.TOMAHAWK_ITEM.get());
        return new ItemStack(ModRegistries.DECOY_ITEM.get());
    }

    private static void spawnVultureDrop(ServerLevel level, ServerPlayer owner, Vec3 position,
                                        VultureDropType type, int points) {
        // A drop is created only when the owner is in the same level as the kill.
        if (level == null || owner == null || position == null || owner.level() != level) return;
        spawnVultureDropNow(level, owner, position, type, points);
    }

    private static void spawnVultureDropNow(ServerLevel level, ServerPlayer owner, Vec3 position,
                                            VultureDropType type, int points) {
        // The item only sets the look: gold ingot for large points, gold nugget for points, iron
        // nugget for ammo. The reward itself is stored in the VultureDrop record.
        ItemStack stack = new ItemStack(type == VultureDropType.LARGE_POINTS ? Items.GOLD_INGOT
                : type == VultureDropType.POINTS ? Items.GOLD_NUGGET : Items.IRON_NUGGET);
        ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, stack);
        entity.setGlowingTag(false);
        // The maximum pickup delay stops vanilla pickup from taking the item. Collection happens
        // by distance in tickVultureAid and collectVultureDropsNear instead.
        entity.setPickUpDelay(Short.MAX_VALUE);
        // The item is invisible to everyone. The payload sent below tells only the owner's client
        // to show it, which makes it a personal drop.
        entity.setInvisible(true);
        // Tracking starts only once the entity is in the world, so a failed add leaves no stale
        // record.
        if (!level.addFreshEntity(entity)) return;
        // Tracked by entity UUID with a 600-tick life, 30 seconds at 20 ticks per second.
        VULTURE_DROPS.put(entity.getUUID(), new VultureDrop(entity.getUUID(), owner.getUUID(),
                level.dimension(), type, points, level.getGameTime() + 600L));
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(owner,
                new PersonalDropVisibilityPayload(entity.getId(), true));
    }

    /**
     * Runs once per level per server tick, in four passes: due pending drops, due pending clouds,
     * live drops (expiry and pickup), then live clouds. The collections are shared across
     * dimensions, so each pass skips entries belonging to other levels.
     */
    private static void tickVultureAid(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<PendingVultureDrop> pendingIterator = PENDING_VULTURE_DROPS.iterator();
        while (pendingIterator.hasNext()) {
            PendingVultureDrop pending = pendingIterator.next();
            // Entries that are not yet due, or that belong to another level, are kept for a later
            // tick.
            if (!pending.dimension().equals(level.dimension()) || now < pending.spawnAtTick()) continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pending.ownerId());
            // A due entry is removed whether or not it spawned, so an owner who left or is no
            // longer in the game simply loses it.
            if (owner != null && owner.level() == level
                    && ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
                spawnVultureDropNow(level, owner, pending.position(), pending.type(), pending.points());
            }
            pendingIterator.remove();
        }
        Iterator<PendingVultureCloud> pendingCloudIterator = PENDING_VULTURE_CLOUDS.iterator();
        while (pendingCloudIterator.hasNext()) {
            PendingVultureCloud pending = pendingCloudIterator.next();
            if (!pending.dimension().equals(level.dimension()) || now < pending.spawnAtTick()) continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pending.ownerId());
            if (owner != null && owner.level() == level
                    && ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
                // The cloud's lifetime is counted from the tick it actually appears, not from the
                // kill.
                VULTURE_CLOUDS.add(new VultureCloud(pending.ownerId(), pending.dimension(),
                        pending.position(), now + pending.durationTicks()));
            }
            pendingCloudIterator.remove();
        }

        Iterator<Map.Entry<UUID, VultureDrop>> dropIterator = VULTURE_DROPS.entrySet().iterator();
        while (dropIterator.hasNext()) {
            VultureDrop drop = dropIterator.next().getValue();
            if (!drop.dimension().equals(level.dimension())) continue;
            net.minecraft.world.entity.Entity raw = level.getEntity(drop.entityId());
            // A drop whose entity cannot be found in this level, or whose 600 ticks are up, is
            // hidden on the owner's client, discarded and forgotten. The expiry test is strictly
            // later than expiresAtTick.
            if (!(raw instanceof ItemEntity item) || level.getGameTime() > drop.expiresAtTick()) {
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(drop.ownerId());
                if (owner != null && raw != null) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(owner,
                            new PersonalDropVisibilityPayload(raw.getId(), false));
                }
                if (raw != null) raw.discard();
                dropIterator.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(drop.ownerId());
            double pickupReachMultiplier =
                    ZombieAugmentManager.getVulturePickupReachMultiplier(owner);
            // 2.25 is 1.5 squared, so the pickup reach is 1.5 blocks times the augment multiplier.
            // A multiplier of 2 gives 3 blocks, compared here as 9.
            double pickupDistanceSq = 2.25 * pickupReachMultiplier * pickupReachMultiplier;
            // Only the owner can collect, and only from the same level.
            if (owner == null || owner.level() != level
                    || owner.distanceToSqr(item) > pickupDistanceSq) continue;
            // Points go both to the player and to the team tally, and the drop is then removed.
            if (drop.type() == VultureDropType.POINTS
                    || drop.type() == VultureDropType.LARGE_POINTS) {
                ZombiePlayerStats.addPoints(owner, drop.points());
                PowerupManager.addTeamPoints(drop.points());
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(owner,
                        new PersonalDropVisibilityPayload(item.getId(), false));
                item.discard();
                dropIterator.remove();
                continue;
            }
            ItemStack weapon = owner.getMainHandItem();
            // An ammo drop waits on the ground until the owner holds a weapon that has reserve
            // ammo.
            if (!ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) continue;
            double percent;
            int basis;
            // Wonder weapons get a share of their maximum reserve, scaled by an augment. Other
            // weapons get a share of their magazine capacity.
            if (MysteryBoxManager.isDefinedWonderWeapon(owner, weapon)) {
                percent = ZombiesConfig.INSTANCE.vultureAidWonderWeaponAmmoPercent.get()
                        * ZombieAugmentManager.getVultureWonderAmmoMultiplier(owner);
                basis = ZombieWeaponAmmoManager.getWeaponMaximumReserve(weapon);
            } else {
                percent = ZombiesConfig.INSTANCE.vultureAidAmmoMagazinePercent.get();
                basis = ZombieWeaponAmmoManager.getMagazineCapacity(weapon);
            }
            // Rounds are rounded up, with a minimum of 1. Example: a 30-round magazine at 20%
            // gives 6, and a basis of 0 still gives 1.
            int rounds = Math.max(1, (int) Math.ceil(Math.max(0, basis) * percent / 100.0));
            // When addReserveAmmo reports nothing added, the drop stays and is tried again on a
            // later tick.
            if (ZombieWeaponAmmoManager.addReserveAmmo(owner, weapon, rounds) > 0) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(owner,
                        new PersonalDropVisibilityPayload(item.getId(), false));
                item.discard();
                dropIterator.remove();
            }
        }
        Iterator<VultureCloud> cloudIterator = VULTURE_CLOUDS.iterator();
        while (cloudIterator.hasNext()) {
            VultureCloud cloud = cloudIterator.next();
            if (!cloud.dimension().equals(level.dimension())) continue;
            // A cloud is removed once the game time is strictly past its expiry.
            if (level.getGameTime() > cloud.expiresAtTick()) {
                cloudIterator.remove();
                continue;
            }
            // Particles are drawn every fourth tick, and only for the owner, through the
            // player-targeted sendParticles overload.
            if (level.getGameTime() % 4L != 0L) continue;
            double radius = ZombiesConfig.INSTANCE.vultureAidCloudRadius.get();
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(cloud.ownerId());
            if (owner != null && owner.level() == level) {
                level.sendParticles(owner, net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        false, cloud.center().x, cloud.center().y + 0.7, cloud.center().z,
                        16, radius * 0.55, 0.65, radius * 0.55, 0.01);
            }
        }
    }

    public static boolean isProtectedByVultureCloud(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return false;
        // The radius is read from config on each call, so changing it affects clouds already
        // placed.
        double radius = ZombiesConfig.INSTANCE.vultureAidCloudRadius.get();
        double radiusSq = radius * radius;
        long now = level.getGameTime();
        for (VultureCloud cloud : VULTURE_CLOUDS) {
            // Only the player's own clouds protect them, and the expiry tick itself still counts.
            if (cloud.ownerId().equals(player.getUUID())
                    && cloud.dimension().equals(level.dimension())
                    && cloud.expiresAtTick() >= now
                    && player.position().distanceToSqr(cloud.center()) <= radiusSq) return true;
        }
        return false;
    }

    public static double getVultureAidScrapChanceMultiplier(ServerPlayer player) {
        // 1.0 is the neutral value for players without Vulture Aid.
        return player == null || !hasPerk(player, PerkType.VULTURE_AID) ? 1.0
                : ZombiesConfig.INSTANCE.vultureAidScrapChanceMultiplier.get();
    }

    /** Applies the configured Double Tap damage multiplier while holding a TacZ gun. */
    public static float applyDoubleTapBodyDamageMultiplier(ServerPlayer player, DamageSource source, float amount) {
        // Damage is unchanged unless the attacker has Double Tap and holds a gun that
        // TaczCompatibility recognises. Non-positive amounts pass through as they are.
        if (player == null || amount <= 0.0f || !hasPerk(player, PerkType.DOUBLE_TAP)
                || !TaczCompatibility.isTaczGun(player.getMainHandItem())) {
            return amount;
        }
        return amount * ZombiesConfig.INSTANCE.doubleTapBodyDamageMultiplier.get().floatValue();
    }

    /**
     * Returns the Double Tap fire-rate multiplier, including the minor fire-rate augment.
     */
    public static double getDoubleTapFireRateMultiplier(ServerPlayer player) {
        // Besides fire rate, this value sets the Double Tap attack-speed modifier whenever
        // applyAttributes runs.
        if (player == null || !hasPerk(player, PerkType.DOUBLE_TAP)) return 1.0;
        double multiplier = ZombiesConfig.INSTANCE.doubleTapFireRateMultiplier.get();
        // The augment factor is floored at 1, so it can only raise the rate; a base of 1.5 with an
        // augment of 1.2 gives 1.8. The base config value is not clamped here.
        if (ZombieAugmentManager.hasActiveAugment(player,
                ZombieAugmentManager.AugmentId.DOUBLE_TAP_MINOR_FIRE_RATE)) {
            multiplier *= Math.max(1.0,
                    ZombiesConfig.INSTANCE.augmentDoubleTapMinorFireRateMultiplier.get());
        }
        return multiplier;
    }

    /** Releases a proximity stun burst on reload, scaled by how empty the magazine was. */
    public static void onElectricCherryReload(ServerPlayer player, int loadedAmmo, int magazineCapacity) {
        // Needs the perk and a positive magazine capacity; a capacity of 0 would otherwise divide
        // by zero.
        if (player == null || magazineCapacity <= 0 || !hasPerk(player, PerkType.ELECTRIC_CHERRY)) return;
        // Example: 0 of 30 loaded gives 1.0 and 15 of 30 gives 0.5. A full magazine gives 0 and
        // returns with no burst and no cooldown.
        double emptyFraction = 1.0 - Math.max(0.0, Math.min(1.0,
                loadedAmmo / (double) magazineCapacity));
        if (emptyFraction <= 0.0) return;

        PlayerPerkState state = stateFor(player);
        long now = player.serverLevel().getGameTime();
        if (now < state.electricCherryNextTriggerTick) return;
        long cooldown = Math.max(0L, Math.round(
                ZombiesConfig.INSTANCE.electricCherryCooldownSeconds.get() * 20.0));
        // The cooldown starts as soon as a burst fires, whether or not any enemy is in range.
        state.electricCherryNextTriggerTick = now + cooldown;

        // Stun ticks are ceil(max seconds × 20 × emptyFraction × augment), with a minimum of 1.
        // For example, 4 s at half empty with an augment factor of 1.0 gives 40 ticks.
        int duration = Math.max(1, (int) Math.ceil(
                ZombiesConfig.INSTANCE.electricCherryMaxStunSeconds.get() * 20.0 * emptyFraction
                        * ZombieAugmentManager.getElectricCherryStunDurationMultiplier(player)));
        double radius = ZombiesConfig.INSTANCE.electricCherryRadius.get();
        // Damage scales with emptyFraction as well. takeElectricCherryReloadDamageMultiplier is
        // called once per burst, even when no enemy is hit.
        float damage = (float) (ZombiesConfig.INSTANCE.electricCherryDamage.get() * emptyFraction
                * ZombieAugmentManager.takeElectricCherryReloadDamageMultiplier(player));
        ServerLevel level = player.serverLevel();
        // The area is the player's box grown by the radius on every side: a cuboid, not a sphere.
        net.minecraft.world.phys.AABB area = player.getBoundingBox().inflate(radius);
        // Enemies affected by alternate-ammo turning are excluded from the burst.
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> TaczCompatibility.isZombiesDamageTarget(entity)
                        && !TaczCompatibility.isAlternateAmmoTurned(entity))) {
            // put overwrites any earlier stun end for this enemy, even one that ended later.
            ELECTRIC_CHERRY_STUNS.put(enemy.getUUID(), now + duration);
            // Slowness at amplifier 10 with hidden particles. Clearing the target and stopping
            // navigation makes the mob halt at once.
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 10,
                    false, false));
            if (enemy instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            if (damage > 0.0f) {
                enemy.hurt(level.damageSources().generic(), damage);
            }
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 0.9, player.getZ(), 22,
                radius * 0.55, 0.7, radius * 0.55, 0.04);
        ZombieAugmentManager.onElectricCherryActivated(player, emptyFraction);
    }

    public static void applyElectricCherryStun(LivingEntity enemy, int durationTicks) {
        // Unlike the reload burst, this keeps the later of the existing and the new end tick, so a
        // short stun never cuts a longer one short.
        if (enemy == null || durationTicks <= 0
                || !TaczCompatibility.isZombiesDamageTarget(enemy)) return;
        long now = enemy.level().getGameTime();
        int duration = Math.max(1, durationTicks);
        ELECTRIC_CHERRY_STUNS.put(enemy.getUUID(),
                Math.max(ELECTRIC_CHERRY_STUNS.getOrDefault(enemy.getUUID(), Long.MIN_VALUE),
                        now + duration));
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, 10,
                false, false));
        if (enemy instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    private static void tickElectricCherryStuns(ServerLevel level) {
        long now = level.getGameTime();
        // The stun map is not split by dimension. Entities that cannot be found in this level are
        // skipped, and expired entries are removed by whichever level's tick reaches them first.
        Iterator<Map.Entry<UUID, Long>> iterator = ELECTRIC_CHERRY_STUNS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (now > entry.getValue()) {
                iterator.remove();
                continue;
            }
            net.minecraft.world.entity.Entity raw = level.getEntity(entry.getKey());
            // Sparks are drawn only on even ticks, and only for living, present entities found in
            // this level.
            if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive() || enemy.isRemoved()
                    || (now & 1L) != 0L) continue;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55,
                    enemy.getZ(), 8, Math.max(0.2, enemy.getBbWidth() * 0.45),
                    Math.max(0.3, enemy.getBbHeight() * 0.35),
                    Math.max(0.2, enemy.getBbWidth() * 0.45), 0.08);
        }
    }

    public static boolean isElectricCherryStunned(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return false;
        Long until = ELECTRIC_CHERRY_STUNS.get(entity.getUUID());
        if (until == null) return false;
        // The end tick itself still counts as stunned. Expired entries are removed here as well as
        // in the tick.
        if (entity.level().getGameTime() <= until) return true;
        ELECTRIC_CHERRY_STUNS.remove(entity.getUUID());
        return false;
    }

    /** Clears stun and web state of a dying round enemy, rolls Widow's Wine drops and applies kill effects. */
    @SubscribeEvent
    public static void onRoundEnemyDeath(LivingDeathEvent event) {
        // Only tagged round enemies that die in a server level are handled.
        if (!isRoundEnemy(event.getEntity()) || !(event.getEntity().level() instanceof ServerLevel level)) return;
        LivingEntity enemy = event.getEntity();
        // Stun and both web records are cleared for the dying enemy. When deciding the web owner
        // and expiry, a grenade web takes precedence over an aura mark.
        ELECTRIC_CHERRY_STUNS.remove(enemy.getUUID());
        WebbedEnemyState webbedState = WEBBED_ENEMIES.remove(enemy.getUUID());
        AuraWebbedEnemyState auraState = WIDOW_AURA_WEBBED_ENEMIES.remove(enemy.getUUID());
        UUID widowOwnerId = webbedState != null ? webbedState.ownerId
                : (auraState != null ? auraState.ownerId() : null);
        long widowExpiresAt = webbedState != null ? webbedState.expiresAtTick
                : (auraState != null ? auraState.expiresAtTick() : Long.MIN_VALUE);
        double widowDropChance = ZombiesConfig.INSTANCE.widowsWineGrenadeDropChancePercent.get();
        ServerPlayer webOwner = widowOwnerId == null ? null
                : level.getServer().getPlayerList().getPlayer(widowOwnerId);
        // Owners with Winter's Wail never get grenade drops, and the drop-chance augment is not
        // applied for them.
        boolean wintersWailOwner = webOwner != null && ZombieAugmentManager.hasWintersWail(webOwner);
        if (webOwner != null && !wintersWailOwner && ZombieAugmentManager.hasActiveAugment(webOwner,
                ZombieAugmentManager.AugmentId.WIDOWS_WINE_MINOR_DROP_CHANCE)) {
            // The augment multiplier is floored at 1. For example, 20% × 1.5 gives 30%, and the
            // roll below caps the chance at 100%.
            widowDropChance *= Math.max(1.0,
                    ZombiesConfig.INSTANCE.augmentWidowsWineMinorDropChanceMultiplier.get());
        }
        // A drop needs all of these: owner online and owning Widow's Wine, no Winter's Wail, a web
        // still in force at the death tick, the enemy still slowed, and a successful roll.
        if (webOwner != null && hasPerk(webOwner, PerkType.WIDOWS_WINE)
            && !wintersWailOwner
                && widowExpiresAt >= level.getGameTime()
                && enemy.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)
                && level.random.nextDouble() * 100.0
                < Math.min(100.0, widowDropChance)) {
            spawnStickyGrenadeDrop(level, enemy.position().add(0.0, 0.35, 0.0));
        }

        // The killer is resolved from the damage source, including projectile owners. Kill effects
        // are skipped when no player is credited.
        ServerPlayer killer = resolvePlayer(event.getSource());
        if (killer != null) {
            onRoundEnemyKilled(killer, level, enemy);
        }
    }

    /** Keeps friendly wolves from joining a level while no game is running. */
    @SubscribeEvent
    public static void onFriendlyWolfJoin(EntityJoinLevelEvent event) {
        // A tagged wolf that tries to enter a level while no game is running is refused.
        if (isFriendlyWolf(event.getEntity()) && !ZombieLobbyManager.isGameInProgress()) {
            event.setCanceled(true);
        }
    }

    /** During a game, melee-weapon sweeps require Melee Macchiato. */
    @SubscribeEvent
    public static void onSweepAttack(SweepAttackEvent event) {
        // Outside a game, or when not holding a melee weapon, the vanilla sweep decision stands.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !ZombieWeaponAmmoManager.isMeleeWeapon(player.getMainHandItem())) return;
        // In a game, melee-weapon sweeps happen exactly when the player owns Melee Macchiato.
        event.setSweeping(hasPerk(player, PerkType.MELEE_MACCHIATO));
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGH priority makes these cancellations and amount changes happen before normal-priority
        // listeners. The causing entity falls back to the direct entity when the source has none.
        net.minecraft.world.entity.Entity sourceEntity = event.getSource().getEntity();
        if (sourceEntity == null) sourceEntity = event.getSource().getDirectEntity();
        // Luna only damages valid round enemies.
        if (isFriendlyWolf(sourceEntity) && !isValidLunaTarget(event.getEntity())) {
            // Cancelling here also stops Luna's bites from hurting players, other wolves and
            // turned enemies.
            event.setCanceled(true);
            return;
        }
        // Luna cannot be hurt by players, directly or by projectile, or by round enemies.
        if (isFriendlyWolf(event.getEntity())) {
            net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
            if (attacker == null) attacker = event.getSource().getDirectEntity();
            if (resolvePlayer(event.getSource()) != null || isRoundEnemy(attacker)) {
                event.setCanceled(true);
                return;
            }
        }
        // Player-side protections are tested in order: Vulture cloud, PHD explosion immunity, then
        // the Widow's Wine defensive web.
        if (event.getEntity() instanceof ServerPlayer player) {
            net.minecraft.world.entity.Entity cloudAttacker = event.getSource().getEntity();
            if (cloudAttacker == null) cloudAttacker = event.getSource().getDirectEntity();
            // A positive hit from a round mob on a player standing in their own Vulture cloud is
            // cancelled. The mob also drops its target if that target was this player.
            if (event.getAmount() > 0.0f && cloudAttacker instanceof Mob attackingMob
                    && isRoundEnemy(attackingMob) && isProtectedByVultureCloud(player)) {
                event.setCanceled(true);
                if (attackingMob.getTarget() == player) {
                    attackingMob.setTarget(null);
                    attackingMob.getNavigation().stop();
                }
                return;
            }
            // PHD makes its owner immune to all explosion-tagged damage. Such a hit returns before
            // the Widow's Wine check.
            if (hasPerk(player, PerkType.PHD) && event.getSource().is(DamageTypeTags.IS_EXPLOSION)) {
                event.setCanceled(true);
                return;
            } else {
                net.minecraft.world.entity.Entity attackerEntity = event.getSource().getEntity();
                // Only a positive hit caused by a living round enemy can trigger the defensive
                // web.
                if (event.getAmount() > 0.0f && attackerEntity instanceof LivingEntity attacker
                        && isRoundEnemy(attacker) && hasPerk(player, PerkType.WIDOWS_WINE)) {
                    PlayerPerkState state = stateFor(player);
                    long gameTime = player.serverLevel().getGameTime();
                    // Triggers are spaced by WIDOWS_WINE_DEFENSIVE_COOLDOWN_TICKS. A trigger that
                    // finds no grenade, or does not activate, leaves the cooldown unchanged.
                    if (gameTime >= state.widowsWineNextDefensiveTriggerTick) {
                        // Cover sticky conversion that has not yet reached its periodic tick.
                        convertGrenadesToSticky(player);
                        // Only inventory slots are searched for a sticky grenade; a stack held on
                        // the cursor is not.
                        int grenadeSlot = findStickyGrenadeSlot(player);
                        if (grenadeSlot >= 0) {
                            // With Winter's Wail the trigger counts as activated without dropping
                            // a grenade at the player's feet, but one grenade is still consumed
                            // below.
                            boolean wintersWail = ZombieAugmentManager.hasWintersWail(player);
                            boolean activated = wintersWail
                                    || ZombieExplosiveManager.dropWidowsWineGrenadeAtFeet(player);
                            if (activated) {
                                // The defensive web uses up one sticky grenade.
                                consumeStickyGrenadeInSlot(player, grenadeSlot);
                                // Hook and cooldown run only after a grenade was actually used.
                                ZombieAugmentManager.onWidowsWineChargeUsed(player);
                                state.widowsWineNextDefensiveTriggerTick = gameTime + WIDOWS_WINE_DEFENSIVE_COOLDOWN_TICKS;
                            }
                        }
                    }
                }
            }
        }
        // Attacker-side effects apply only to valid damage targets taking positive damage from a
        // resolved player.
        if (!TaczCompatibility.isZombiesDamageTarget(event.getEntity()) || event.getAmount() <= 0.0f) return;
        ServerPlayer attacker = resolvePlayer(event.getSource());
        if (attacker == null) return;
        // directMelee means the player is the direct entity. Projectiles never count, because
        // their direct entity is the projectile.
        boolean directMelee = event.getSource().getDirectEntity() == attacker;
        if (directMelee && ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem())) {
            TaczCompatibility.tryTriggerElementalPopFromMelee(attacker, event.getEntity());
        }
        // The melee web stun is skipped while alternate-ammo damage is being applied. The chance
        // is a percentage, so 25 means 25%.
        if (directMelee && !TaczCompatibility.isApplyingAlternateAmmoDamage()
                && hasPerk(attacker, PerkType.WIDOWS_WINE)
                && attacker.getRandom().nextDouble() < ZombiesConfig.INSTANCE.widowsWineMeleeStunChancePercent.get() / 100.0
                && event.getEntity().level() instanceof ServerLevel level) {
            // Seconds are converted to ticks and rounded; a result of 0 disables the stun.
            int meleeStunDurationTicks = Math.max(0, (int) Math.round(
                    ZombiesConfig.INSTANCE.widowsWineMeleeStunDurationSeconds.get() * 20.0));
            if (meleeStunDurationTicks > 0) {
                applyWidowsWeb(level, event.getEntity(), attacker.getUUID(), meleeStunDurationTicks);
            }
        }
        // The multiplier applies to any direct hit by a perk owner, whatever is held. The
        // melee-weapon check above gates only Elemental Pop.
        if (directMelee && hasPerk(attacker, PerkType.MELEE_MACCHIATO)) {
            event.setAmount(event.getAmount() * (float) ZombiesConfig.INSTANCE.meleeMacchiatoDamageMultiplier.get().doubleValue());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasPerk(player, PerkType.PHD)) return;
        // Falls shorter than the configured height keep their normal fall damage.
        if (event.getDistance() < ZombiesConfig.INSTANCE.phdFallExplosionMinimumBlocks.get()) return;
        // A damage multiplier of 0 removes the fall damage. triggerTrackedPhdLandingExplosion
        // shares its de-duplication with the landing tracker, so the landing produces one blast.
        event.setDamageMultiplier(0.0f);
        if (player.level() instanceof ServerLevel level) {
            triggerTrackedPhdLandingExplosion(level, player);
        }
    }

    @SubscribeEvent
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !hasPerk(player, PerkType.SPEED_COLA)) return;
        // Example: a charge of 10 with a multiplier of 1.5 becomes 15. The max below keeps a
        // multiplier under 1 from lowering the charge.
        int boostedCharge = (int) Math.ceil(event.getCharge()
                * ZombiesConfig.INSTANCE.speedColaBowChargeMultiplier.get());
        event.setCharge(Math.max(event.getCharge(), boostedCharge));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Global checks run once per server tick; the per-level work below then runs for every
        // loaded level.
        tickWunderfizzVisibility(event.getServer());
        tickPerkMachineCrouchBonuses(event.getServer());
        for (ServerLevel level : event.getServer().getAllLevels()) {
            tickFriendlyWolves(level);
            tickWebbedEnemies(level);
            tickStickyGrenadeDrops(level);
            tickVultureAid(level);
            tickElectricCherryStuns(level);
            for (ServerPlayer player : level.players()) {
                // Melee Macchiato modifiers are rebuilt every tick so they follow the item
                // currently held.
                tickMeleeMacchiatoAttributes(player);
                tickPhdLandingTracker(player);
            }
            // Every fifth game tick of each level, Widow's Wine owners get normal grenades
            // converted and the sticky maximum enforced.
            if (level.getGameTime() % 5L == 0L) {
                for (ServerPlayer player : level.players()) {
                    if (hasPerk(player, PerkType.WIDOWS_WINE)) convertGrenadesToSticky(player);
                }
            }
        }
        // Whenever no game is running, clearAll runs. It returns at once when all its maps are
        // already empty, so idle ticks cost little.
        if (!ZombieLobbyManager.isGameInProgress()) clearAll(event.getServer().overworld());
    }

    /** Rewards one fresh crouch in front of each perk machine per game. */
    private static void tickPerkMachineCrouchBonuses(MinecraftServer server) {
        if (server == null) return;
        boolean gameInProgress = ZombieLobbyManager.isGameInProgress();
        // A game starting or ending resets the claimed machines and the crouch history.
        if (gameInProgress != crouchBonusGameActive) {
            CLAIMED_PERK_MACHINE_CROUCH_BONUSES.clear();
            LAST_CROUCH_STATES.clear();
            crouchBonusGameActive = gameInProgress;
        }
        if (!gameInProgress) return;

        // A reward of 0 or below turns the bonus off, while crouch state is still tracked.
        int reward = Math.max(0, ZombiesConfig.INSTANCE.perkMachineCrouchBonusPoints.get());
        // Only players in the overworld are checked.
        net.minecraft.server.level.ServerLevel level = server.overworld();
        String activeMap = ZombieMapManager.getActiveMap();
        MapData mapData = activeMap == null || activeMap.isBlank()
                ? null : ZombieMapConfig.loadMap(activeMap);

        for (ServerPlayer player : level.players()) {
            UUID playerId = player.getUUID();
            boolean crouching = player.isShiftKeyDown();
            // The new crouch state is stored before any filtering. Crouching while downed and
            // holding it through a revival therefore does not count as a fresh press.
            boolean wasCrouching = LAST_CROUCH_STATES.getOrDefault(playerId, false);
            LAST_CROUCH_STATES.put(playerId, crouching);
            if (!crouching || wasCrouching || reward <= 0 || player.isSpectator()
                    || !player.isAlive() || !ZombieLobbyManager.isPlayerInGame(playerId)
                    || ZombieSpectateHandler.isDowned(playerId)
                    || ZombieSpectateHandler.isBledOut(playerId)) continue;
            BlockPos machinePos = findCrouchBonusMachineAtPlayer(
                    level, player.blockPosition(), mapData);
            // add returns false when this machine has already paid out in this game.
            if (machinePos == null
                    || !CLAIMED_PERK_MACHINE_CROUCH_BONUSES.add(machinePos.asLong())) continue;
            // The points are added silently and announced with a custom popup and sound.
            ZombiePlayerStats.addPointsSilent(player, reward);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new ZombiePointPopupPayload("+" + reward + " pts"));
            ZombieSoundPack.playForPlayer(player, "boughtweapon", SoundSource.PLAYERS, 1.0f);
        }
        // Players who left the server or the game are forgotten, so the map holds only current
        // participants.
        LAST_CROUCH_STATES.keySet().removeIf(playerId ->
                server.getPlayerList().getPlayer(playerId) == null
                        || !ZombieLobbyManager.isPlayerInGame(playerId));
    }

    private static BlockPos findCrouchBonusMachineAtPlayer(ServerLevel level,
                                                          BlockPos playerPos,
                                                          MapData mapData) {
        // Returns the lower-half position of the perk machine whose front square the player stands
        // on; otherwise the Wunderfizz chest if the player stands at its front; otherwise null.
        if (level == null || playerPos == null) return null;
        // Only the four horizontal neighbours of the player's block are checked.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = playerPos.relative(direction);
            BlockState adjacentState = level.getBlockState(adjacent);
            if (!(adjacentState.getBlock() instanceof DirectionalModelBlock machine)
                    || !machine.isPerkMachine()) continue;
            // An upper half is mapped to the block below it, so both halves resolve to the same
            // machine position and the same claim key.
            BlockPos basePos = adjacentState.hasProperty(DirectionalModelBlock.HALF)
                    && adjacentState.getValue(DirectionalModelBlock.HALF) == DoubleBlockHalf.UPPER
                    ? adjacent.below() : adjacent;
            BlockState baseState = level.getBlockState(basePos);
            // The base must be the same machine block with HALF = LOWER; a lone upper half does
            // not count.
            if (baseState.getBlock() != machine) continue;
            if (!baseState.hasProperty(DirectionalModelBlock.HALF)
                    || baseState.getValue(DirectionalModelBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            Direction front = machine.getPerkMachineFrontDirection(baseState);
            // Example: a machine at (0, 64, 0) whose front faces north pays only a player standing
            // at (0, 64, −1).
            if (playerPos.equals(basePos.relative(front))) return basePos;
        }
        // The Wunderfizz chest counts only once its unlock round is reached and its chunk is
        // loaded.
        if (mapData == null || mapData.wunderfizzChest == null
                || ZombieRoundManager.getCurrentRound() < getWunderfizzAvailableRound()) return null;
        BlockPos wunderfizzPos = mapData.wunderfizzChest;
        if (!level.hasChunkAt(wunderfizzPos)) return null;
        BlockState wunderfizzState = level.getBlockState(wunderfizzPos);
        if (!(wunderfizzState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)
                || !wunderfizzState.hasProperty(net.minecraft.world.level.block.ChestBlock.FACING)) return null;
        Direction front = wunderfizzState.getValue(
                net.minecraft.world.level.block.ChestBlock.FACING);
        // The chest's front is the side named by its FACING property.
        return playerPos.equals(wunderfizzPos.relative(front)) ? wunderfizzPos : null;
    }

    /** Hides the configured Wunderfizz chest before its unlock round and restores it otherwise. */
    private static void tickWunderfizzVisibility(MinecraftServer server) {
        if (server == null) return;
        ServerLevel level = server.overworld();
        if (ZombieLobbyManager.isGameInProgress()) {
            String activeMap = ZombieMapManager.getActiveMap();
            if (activeMap == null || activeMap.isBlank()) return;
            // When a game switches maps, the old map's chest is put back before tracking moves to
            // the new map.
            if (!lastWunderfizzActiveMap.isBlank()
                    && !lastWunderfizzActiveMap.equals(activeMap)) {
                restoreConfiguredWunderfizzChest(level,
                        ZombieMapConfig.loadMap(lastWunderfizzActiveMap));
            }
            lastWunderfizzActiveMap = activeMap;
            MapData data = ZombieMapConfig.loadMap(activeMap);
            if (data.wunderfizzChest == null) return;
            BlockPos pos = data.wunderfizzChest;
            if (!level.hasChunkAt(pos)) return;
            // Before the unlock round the chest is replaced with air; once the
            // round is reached it is put back, even mid-game.
            if (ZombieRoundManager.getCurrentRound() < getWunderfizzAvailableRound()) {
                // The appearance is captured once per map, while a real chest still stands there.
                // The later restore can then rebuild the same block, facing, chest type and
                // waterlogging.
                if (!data.wunderfizzChestAppearanceCaptured
                        && level.getBlockState(pos).getBlock()
                        instanceof net.minecraft.world.level.block.ChestBlock) {
                    captureConfiguredWunderfizzChestAppearance(activeMap, level, pos);
                }
                hideConfiguredWunderfizzChest(level, pos);
            } else {
                restoreConfiguredWunderfizzChest(level, data);
            }
        } else {
            // Outside a game, the last managed map's chest is restored, or the selected map's when
            // none was tracked. Restore returns early when a chest already stands there, so
            // repeating this every tick changes nothing.
            if (!lastWunderfizzActiveMap.isBlank()) {
                restoreConfiguredWunderfizzChest(level,
                        ZombieMapConfig.loadMap(lastWunderfizzActiveMap));
            } else {
                String selectedMap = ZombieMapManager.getSelectedMap();
                if (selectedMap != null && !selectedMap.isBlank()) {
                    restoreConfiguredWunderfizzChest(level,
                            ZombieMapConfig.loadMap(selectedMap));
                }
            }
        }
    }

    private static void captureConfiguredWunderfizzChestAppearance(String mapName,
            ServerLevel level, BlockPos pos) {
        // Writes the chest's block id, facing, chest type and waterlogged flag into the map config
        // through setWunderfizzChestPosition.
        if (mapName == null || mapName.isBlank() || level == null || pos == null) return;
        net.minecraft.world.level.block.state.BlockState state =
                level.getBlockState(pos);
        if (!(state.getBlock()
                instanceof net.minecraft.world.level.block.ChestBlock)) return;
        ZombieMapConfig.setWunderfizzChestPosition(mapName, pos,
                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                state.getValue(net.minecraft.world.level.block.ChestBlock.FACING).getName(),
                state.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                        .getSerializedName(),
                state.getValue(
                        net.minecraft.world.level.block.ChestBlock.WATERLOGGED));
    }

    private static void hideConfiguredWunderfizzChest(ServerLevel level, BlockPos pos) {
        // Unloaded chunks and positions already holding air are left alone. Flag 3 notifies
        // neighbours and sends the change to clients.
        if (level == null || pos == null || !level.hasChunkAt(pos)
                || level.getBlockState(pos).isAir()) return;
        level.setBlock(pos,
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    /** Restores the saved chest regardless of the round, for map editing. */
    public static void restoreWunderfizzChestForEditing(ServerLevel level, String mapName) {
        // Used outside the round logic, so the chest comes back even before its unlock round.
        if (level == null || mapName == null || mapName.isBlank()) return;
        restoreConfiguredWunderfizzChest(level, ZombieMapConfig.loadMap(mapName));
    }

    private static void restoreConfiguredWunderfizzChest(ServerLevel level, MapData data) {
        if (level == null || data == null || data.wunderfizzChest == null
                || !level.hasChunkAt(data.wunderfizzChest)) return;
        BlockPos pos = data.wunderfizzChest;
        // Any ChestBlock already at the position counts as restored, so a block is placed only
        // when missing.
        if (level.getBlockState(pos).getBlock()
                instanceof net.minecraft.world.level.block.ChestBlock) return;
        level.setBlock(pos, configuredWunderfizzChestState(data), 3);
    }

    /**
     * Builds the chest state from the saved appearance, with fallbacks. An id that does not
     * resolve to a ChestBlock gives a vanilla chest; a missing or vertical facing gives north; an
     * unmatched type name gives a single chest.
     */
    private static BlockState configuredWunderfizzChestState(MapData data) {
        net.minecraft.world.level.block.Block chestBlock =
                net.minecraft.world.level.block.Blocks.CHEST;
        if (data.wunderfizzChestBlockId != null && !data.wunderfizzChestBlockId.isBlank()) {
            ResourceLocation blockId = ResourceLocation.tryParse(data.wunderfizzChestBlockId);
            if (blockId != null) {
                net.minecraft.world.level.block.Block configured =
                        BuiltInRegistries.BLOCK.get(blockId);
                if (configured instanceof net.minecraft.world.level.block.ChestBlock) {
                    chestBlock = configured;
                }
            }
        }
        net.minecraft.world.level.block.state.BlockState state =
                chestBlock.defaultBlockState();
        net.minecraft.core.Direction facing = net.minecraft.core.Direction.byName(
                data.wunderfizzChestFacing == null ? "north" : data.wunderfizzChestFacing);
        if (facing == null || facing == net.minecraft.core.Direction.UP
                || facing == net.minecraft.core.Direction.DOWN) {
            facing = net.minecraft.core.Direction.NORTH;
        }
        state = state.setValue(net.minecraft.world.level.block.ChestBlock.FACING, facing);
        net.minecraft.world.level.block.state.properties.ChestType chestType =
                net.minecraft.world.level.block.state.properties.ChestType.SINGLE;
        if (data.wunderfizzChestType != null) {
            for (net.minecraft.world.level.block.state.properties.ChestType candidate :
                    net.minecraft.world.level.block.state.properties.ChestType.values()) {
                // Type names are compared ignoring case, so a saved "LEFT" still matches the left
                // half.
                if (candidate.getSerializedName().equalsIgnoreCase(data.wunderfizzChestType)) {
                    chestType = candidate;
                    break;
                }
            }
        }
        state = state.setValue(net.minecraft.world.level.block.ChestBlock.TYPE, chestType)
                .setValue(net.minecraft.world.level.block.ChestBlock.WATERLOGGED,
                        data.wunderfizzChestWaterlogged);
        return state;
    }

    private static void tickMeleeMacchiatoAttributes(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance sweepRatio = player.getAttribute(Attributes.SWEEPING_DAMAGE_RATIO);
        // Both modifiers are removed first. This makes them vanish on the tick the player leaves
        // the game, loses the perk or switches off a melee weapon, and lets getValue below read
        // the natural values.
        if (attackSpeed != null) {
            attackSpeed.removeModifier(MELEE_MACCHIATO_ATTACK_SPEED_MODIFIER_ID);
        }
        if (sweepRatio != null) {
            sweepRatio.removeModifier(MELEE_MACCHIATO_SWEEP_DAMAGE_MODIFIER_ID);
        }
        if (!ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !hasPerk(player, PerkType.MELEE_MACCHIATO)
                || !ZombieWeaponAmmoManager.isMeleeWeapon(player.getMainHandItem())) return;
        if (attackSpeed != null) {
            double scale = Math.max(0.0, Math.min(1.0,
                    ZombiesConfig.INSTANCE.meleeMacchiatoAttackSpeedScale.get()));
            if (scale > 0.0) {
                // The natural value already includes the held weapon's modifiers. The 0.0001 floor
                // avoids dividing by zero.
                double naturalAttackSpeed = Math.max(0.0001, attackSpeed.getValue());
                double targetAttackSpeed;
                // At full scale the target is MELEE_MACCHIATO_NO_COOLDOWN_ATTACK_SPEED, a cooldown
                // of 20 / 1024 of a tick.
                if (scale >= 1.0) {
                    targetAttackSpeed = MELEE_MACCHIATO_NO_COOLDOWN_ATTACK_SPEED;
                } else {
                    // Shorten the natural cooldown proportionally to the configured scale,
                    // capped at the no-cooldown attack speed.
                    double naturalCooldownTicks = 20.0 / naturalAttackSpeed;
                    // Example: a natural speed of 1.6 is a 12.5-tick cooldown. A scale of 0.5
                    // halves it to 6.25 ticks, which gives a target of 3.2, so 1.6 is added. The
                    // 0.01953125 floor equals 20 / 1024, matching the cap.
                    double desiredCooldownTicks = naturalCooldownTicks * (1.0 - scale);
                    targetAttackSpeed = Math.min(MELEE_MACCHIATO_NO_COOLDOWN_ATTACK_SPEED,
                            20.0 / Math.max(0.01953125, desiredCooldownTicks));
                }
                // The modifier is only ever positive, so Melee Macchiato never slows an already
                // fast weapon.
                double addedAttackSpeed = targetAttackSpeed - naturalAttackSpeed;
                if (addedAttackSpeed > 0.0) {
                    attackSpeed.addTransientModifier(new AttributeModifier(
                            MELEE_MACCHIATO_ATTACK_SPEED_MODIFIER_ID,
                            addedAttackSpeed,
                            AttributeModifier.Operation.ADD_VALUE));
                }
            }
        }

        if (sweepRatio != null) {
            // The sweep ratio is forced to the configured value times the augment by adding the
            // difference. For example, a natural 0 and a target of 0.75 adds 0.75; a natural ratio
            // above the target gets a negative modifier.
            double configuredRatio = Math.max(0.0,
                    ZombiesConfig.INSTANCE.meleeMacchiatoSweepDamageRatio.get()
                            * ZombieAugmentManager.getMeleeSweepMultiplier(player));
            double naturalRatio = sweepRatio.getValue();
            double adjustment = configuredRatio - naturalRatio;
            if (Math.abs(adjustment) > 1.0E-6) {
                sweepRatio.addTransientModifier(new AttributeModifier(
                        MELEE_MACCHIATO_SWEEP_DAMAGE_MODIFIER_ID,
                        adjustment,
                        AttributeModifier.Operation.ADD_VALUE));
            }
        }
    }

    /** Replaces normal grenades with Widow's Wine grenades and enforces their maximum. */
    private static void convertGrenadesToSticky(ServerPlayer player) {
        if (player == null || !hasPerk(player, PerkType.WIDOWS_WINE)) return;
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModRegistries.GRENADE_ITEM.get())) continue;
            // The count is kept, but the replacement is a fresh stack, so any other data on the
            // original stack is not carried over.
            player.getInventory().setItem(slot, new ItemStack(
                    ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get(), stack.getCount()));
            changed = true;
        }
        // The stack on the cursor is converted too, so a grenade being dragged in a menu is not
        // missed.
        if (player.containerMenu != null) {
            ItemStack carried = player.containerMenu.getCarried();
            if (carried.is(ModRegistries.GRENADE_ITEM.get())) {
                player.containerMenu.setCarried(new ItemStack(
                        ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get(), carried.getCount()));
                changed = true;
            }
        }
        if (enforceWidowsWineGrenadeMaximum(player)) changed = true;
        // Changes are broadcast to the inventory menu and to any other open container, so clients
        // see the swap at once.
        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Trims Widow's Wine grenades in the inventory and on the cursor down to the
     * player's maximum. Returns true when anything was removed.
     */
    private static boolean enforceWidowsWineGrenadeMaximum(ServerPlayer player) {
        // The maximum comes from ZombieAugmentManager per player.
        int maximum = ZombieAugmentManager.getWidowsWineMaximumGrenades(player);
        int remaining = maximum;
        boolean changed = false;
        // The allowance is used up in slot order, with the cursor last. Example: a maximum of 3
        // with stacks of 2 and 2 keeps the first, trims the second to 1, and empties a carried
        // stack.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) continue;
            int keep = Math.min(remaining, stack.getCount());
            remaining -= keep;
            if (keep != stack.getCount()) {
                if (keep <= 0) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                } else {
                    stack.setCount(keep);
                }
                changed = true;
            }
        }
        if (player.containerMenu != null) {
            ItemStack carried = player.containerMenu.getCarried();
            if (carried.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) {
                int keep = Math.min(remaining, carried.getCount());
                if (keep != carried.getCount()) {
                    if (keep <= 0) {
                        player.containerMenu.setCarried(ItemStack.EMPTY);
                    } else {
                        carried.setCount(keep);
                    }
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns the first matching slot in inventory order, or -1 when there is none.
     */
    private static int findStickyGrenadeSlot(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) {
                return slot;
            }
        }
        return -1;
    }

    private static void consumeStickyGrenadeInSlot(ServerPlayer player, int slot) {
        // The slot and its item are checked again, because the defensive trigger drops a grenade
        // between finding the slot and consuming from it.
        if (slot < 0 || slot >= player.getInventory().getContainerSize()) return;
        ItemStack stack = player.getInventory().getItem(slot);
        if (!stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) return;
        stack.shrink(1);
        if (stack.isEmpty()) player.getInventory().setItem(slot, ItemStack.EMPTY);
        player.getInventory().setChanged();
    }

    private static void applyWidowsWeb(ServerLevel level, LivingEntity enemy, UUID ownerId) {
        // The default web lasts WIDOWS_WEB_DURATION_TICKS (160 ticks).
        applyWidowsWeb(level, enemy, ownerId, WIDOWS_WEB_DURATION_TICKS);
    }

    private static void applyWidowsWeb(ServerLevel level, LivingEntity enemy, UUID ownerId,
                                       int durationTicks) {
        // Non-targets and non-positive durations are ignored.
        if (level == null || enemy == null || durationTicks <= 0
                || !TaczCompatibility.isZombiesDamageTarget(enemy)) return;
        ServerPlayer webOwner = ownerId == null ? null
                : level.getServer().getPlayerList().getPlayer(ownerId);
        // The owner's augment scales the duration; 160 × 1.5 gives 240 ticks, with a minimum of 1.
        if (webOwner != null && ZombieAugmentManager.hasActiveAugment(webOwner,
                ZombieAugmentManager.AugmentId.WIDOWS_WINE_MINOR_STUN_DURATION)) {
            durationTicks = Math.max(1, (int) Math.round(durationTicks
                    * ZombiesConfig.INSTANCE.augmentWidowsWineMinorStunDurationMultiplier.get()));
        }
        long gameTime = level.getGameTime();
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, durationTicks,
                WIDOWS_WEB_SLOWNESS_AMPLIFIER, false, false));
        // put replaces any earlier web on this enemy, resetting its owner and expiry. The first
        // damage tick comes WIDOWS_WEB_DAMAGE_INTERVAL_TICKS later.
        WEBBED_ENEMIES.put(enemy.getUUID(), new WebbedEnemyState(enemy.getUUID(), ownerId,
                level.dimension(), gameTime + durationTicks,
                gameTime + WIDOWS_WEB_DAMAGE_INTERVAL_TICKS));
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55, enemy.getZ(), 12,
                enemy.getBbWidth() * 0.42, enemy.getBbHeight() * 0.28,
                enemy.getBbWidth() * 0.42, 0.01);
    }

    private static void tickWebbedEnemies(ServerLevel level) {
        long gameTime = level.getGameTime();
        // Iterates over a copy so entries can be removed from WEBBED_ENEMIES during the loop.
        for (WebbedEnemyState state : new ArrayList<>(WEBBED_ENEMIES.values())) {
            if (!state.dimension.equals(level.dimension())) continue;
            net.minecraft.world.entity.Entity entity = level.getEntity(state.entityId);
            // Missing, removed, dead or expired enemies are forgotten. Here the expiry tick itself
            // already counts as expired.
            if (!(entity instanceof LivingEntity enemy) || entity.isRemoved() || !enemy.isAlive()
                    || gameTime >= state.expiresAtTick) {
                WEBBED_ENEMIES.remove(state.entityId);
                continue;
            }
            if (gameTime % 4L == 0L) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55, enemy.getZ(),
                        3, enemy.getBbWidth() * 0.35, enemy.getBbHeight() * 0.34,
                        enemy.getBbWidth() * 0.35, 0.004);
            }
            // Example: a 160-tick web hits at +20, +40 … +140, seven times, for 3.5 damage in all.
            // At +160 the entry is removed before any damage.
            if (gameTime < state.nextDamageTick) continue;
            state.nextDamageTick = gameTime + WIDOWS_WEB_DAMAGE_INTERVAL_TICKS;
            // Periodic web damage uses a neutral damage source.
            enemy.hurt(level.damageSources().generic(), WIDOWS_WEB_TICK_DAMAGE);
        }

        // Aura marks from markWidowsAuraVictim expire only here, per dimension.
        WIDOW_AURA_WEBBED_ENEMIES.entrySet().removeIf(entry ->
                entry.getValue().dimension().equals(level.dimension())
                        && gameTime >= entry.getValue().expiresAtTick());
    }

    private static boolean spawnStickyGrenadeDrop(ServerLevel level, Vec3 position) {
        // The drop is an ItemDisplay, not an item entity, so vanilla pickup never applies;
        // tickStickyGrenadeDrops collects it instead.
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) return false;

        // Configure the display through NBT: fixed item transform, full brightness,
        // blue glow and an enlarged scale.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        // The display settings are written onto the entity's own saved tag and loaded back, so
        // every field not listed here keeps its current value.
        tag.putString("item_display", "fixed");
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        tag.putBoolean("Glowing", true);
        tag.putInt("glow_color_override", STICKY_GRENADE_BLUE_GLOW);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0f, 0.0f, 0.0f));
        // A quaternion of (0, 0, 0, 1) means no rotation, for both the left and right rotation.
        transformation.put("left_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        transformation.put("scale", floatList(1.35f, 1.35f, 1.35f));
        transformation.put("right_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        tag.put("transformation", transformation);
        display.load(tag);
        // The display is given its Widow's Wine drop item once the NBT has been applied.
        display.getSlot(0).set(new ItemStack(ModRegistries.WIDOWS_WINE_DROP_ITEM.get()));

        // No gravity and invulnerability keep the drop floating in place until it is collected or
        // expires.
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(true);
        display.addTag("zombies_widows_wine_drop");
        display.setPos(position.x, position.y, position.z);
        display.setYRot(level.random.nextFloat() * 360.0f);
        // Tracking starts only after a successful add. The lifetime is
        // STICKY_GRENADE_DROP_LIFETIME_TICKS from now.
        if (!level.addFreshEntity(display)) return false;
        STICKY_GRENADE_DROPS.put(display.getUUID(), new StickyGrenadeDrop(display.getUUID(),
                level.dimension(), position, level.getGameTime() + STICKY_GRENADE_DROP_LIFETIME_TICKS));
        return true;
    }

    private static void tickStickyGrenadeDrops(ServerLevel level) {
        long gameTime = level.getGameTime();
        Iterator<StickyGrenadeDrop> iterator = STICKY_GRENADE_DROPS.values().iterator();
        while (iterator.hasNext()) {
            StickyGrenadeDrop drop = iterator.next();
            if (!drop.dimension.equals(level.dimension())) continue;
            net.minecraft.world.entity.Entity entity = level.getEntity(drop.entityId);
            // A display that cannot be found in this level, or has been removed, is simply
            // forgotten.
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (gameTime >= drop.expiresAtTick) {
                display.discard();
                iterator.remove();
                continue;
            }

            // Bob and spin the drop by moving the server entity.
            double bob = Math.sin(gameTime * 0.16) * 0.06;
            // Bobs ±0.06 blocks around the base position and turns 4° per tick, a full turn every
            // 90 ticks.
            display.setPos(drop.basePosition.x, drop.basePosition.y + bob, drop.basePosition.z);
            display.setYRot(display.getYRot() + 4.0f);

            // The collector is the first joined player whose box overlaps the pickup box.
            ServerPlayer collector = findStickyGrenadeCollector(level, display.position());
            if (collector == null) continue;
            int maximumGrenades = ZombieAugmentManager.getWidowsWineMaximumGrenades(collector);
            // At or above the grenade maximum, or with a full inventory, the drop stays for a
            // later tick.
            if (ZombieExplosiveManager.countOwnedGrenades(collector) >= maximumGrenades) continue;
            ItemStack reward = new ItemStack(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
            if (!collector.getInventory().add(reward)) continue;
            level.playSound(null, collector.blockPosition(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.55f, 1.25f);
            display.discard();
            iterator.remove();
        }
    }

    /**
     * Collects Widow's Wine grenade drops within a radius of a point for the owner.
     */
    public static void collectStickyGrenadeDropsNear(ServerPlayer owner, Vec3 center, double radius) {
        // Uses a sphere around center rather than the walk-over box. The count is checked again
        // for each drop, so collection stops once the owner reaches the maximum.
        if (owner == null || center == null || radius <= 0.0) return;
        ServerLevel level = owner.serverLevel();
        double radiusSquared = radius * radius;
        Iterator<StickyGrenadeDrop> iterator = STICKY_GRENADE_DROPS.values().iterator();
        while (iterator.hasNext()) {
            StickyGrenadeDrop drop = iterator.next();
            if (!drop.dimension.equals(level.dimension())) continue;
            net.minecraft.world.entity.Entity entity = level.getEntity(drop.entityId);
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (display.position().distanceToSqr(center) > radiusSquared) continue;

            int maximumGrenades = ZombieAugmentManager.getWidowsWineMaximumGrenades(owner);
            if (ZombieExplosiveManager.countOwnedGrenades(owner) >= maximumGrenades) continue;
            ItemStack reward = new ItemStack(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
            if (!owner.getInventory().add(reward)) continue;
            level.playSound(null, owner.blockPosition(),
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS,
                    0.55f, 1.25f);
            display.discard();
            iterator.remove();
        }
    }

    private static ServerPlayer findStickyGrenadeCollector(ServerLevel level, Vec3 position) {
        // The box extends 0.72 blocks horizontally on each side, and from 0.5 below to 1.25 above
        // the display.
        net.minecraft.world.phys.AABB pickupBox = new net.minecraft.world.phys.AABB(
                position.x - STICKY_GRENADE_PICKUP_HALF_WIDTH, position.y - 0.5,
                position.z - STICKY_GRENADE_PICKUP_HALF_WIDTH,
                position.x + STICKY_GRENADE_PICKUP_HALF_WIDTH, position.y + 1.25,
                position.z + STICKY_GRENADE_PICKUP_HALF_WIDTH);
        // Joined players are tried in lobby order and the first match wins. Downed players can
        // collect; bled-out players and spectators cannot.
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null
                    && player.level() == level
                    && player.isAlive()
                    && !player.isSpectator()
                    && !ZombieSpectateHandler.isBledOut(playerId)
                    && player.getBoundingBox().intersects(pickupBox)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Builds the float ListTag that display transformations expect.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    /** Tracks the peak fall distance so a PHD landing explosion fires on touchdown. */
    private static void tickPhdLandingTracker(ServerPlayer player) {
        // Without the perk, any tracked fall is dropped, so a perk lost mid-air triggers nothing
        // on landing.
        if (player == null || !hasPerk(player, PerkType.PHD)) {
            if (player != null) PHD_AIRBORNE_FALL_DISTANCE.remove(player.getUUID());
            return;
        }

        UUID id = player.getUUID();
        if (!player.onGround()) {
            // Keep the largest fall distance seen while airborne.
            PHD_AIRBORNE_FALL_DISTANCE.merge(id, player.fallDistance, Math::max);
            return;
        }

        // The peak is taken out on touchdown, so each landing is judged once. Example: with a
        // threshold of 3, a peak of 4.5 explodes and a peak of 2 does nothing.
        Float distance = PHD_AIRBORNE_FALL_DISTANCE.remove(id);
        if (distance == null || distance < ZombiesConfig.INSTANCE.phdFallExplosionMinimumBlocks.get()) return;

        if (player.level() instanceof ServerLevel level) {
            triggerTrackedPhdLandingExplosion(level, player);
        }
    }

    private static void triggerTrackedPhdLandingExplosion(ServerLevel level, ServerPlayer player) {
        long now = level.getGameTime();
        Long last = PHD_LAST_EXPLOSION_TICK.get(player.getUUID());

        // The fall event and the landing tracker can both fire for one landing;
        // only one explosion per player is allowed within a tick of the last one.
        if (last != null && Math.abs(now - last) <= 1L) return;

        // Example: a fall event at tick 100 records 100, so the tracker's call at tick 100 or 101
        // is skipped.
        PHD_LAST_EXPLOSION_TICK.put(player.getUUID(), now);
        createPhdExplosion(level, player);
    }

    /** Triggers a PHD explosion at the owner's position. */
    public static void triggerPhdExplosion(ServerPlayer owner) {
        // Uses an extra multiplier of 1.0, the plain configured PHD damage.
        triggerPhdExplosion(owner, 1.0);
    }

    /** Triggers a PHD explosion with an extra multiplier on top of the normal PHD damage. */
    public static void triggerPhdExplosion(ServerPlayer owner, double extraDamageMultiplier) {
        // Requires the owner to hold PHD Flopper and to be in a server level.
        if (owner == null || !(owner.level() instanceof ServerLevel level) || !hasPerk(owner, PerkType.PHD)) return;

        createPhdExplosion(level, owner, extraDamageMultiplier);
    }

    /** Slider explosion with a fixed 10,000 maximum damage, independent of normal PHD scaling. */
    public static void triggerPhdSliderExplosion(ServerPlayer owner) {
        if (owner == null || !(owner.level() instanceof ServerLevel level) || !hasPerk(owner, PerkType.PHD)) {
            return;
        }
        // Passes a fixed maximum of 10,000, which replaces the configured and augment-scaled
        // damage.
        createPhdExplosion(level, owner, 1.0, 10_000.0);
    }

    private static void createPhdExplosion(ServerLevel level, ServerPlayer player) {
        // A fixed maximum of -1 in the next overload means no fixed maximum.
        createPhdExplosion(level, player, 1.0);
    }

    private static void createPhdExplosion(ServerLevel level, ServerPlayer player,
                                           double extraDamageMultiplier) {
        createPhdExplosion(level, player, extraDamageMultiplier, -1.0);
    }

    private static void createPhdExplosion(ServerLevel level, ServerPlayer player,
                                           double extraDamageMultiplier, double fixedMaximumDamage) {
        // The blast centre is the player's position when this is called.
        Vec3 position = player.position();

        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                position.x, position.y + 0.25, position.z, 1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, net.minecraft.core.BlockPos.containing(position),
                net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.BLOCKS, 4.0f, 0.9f);

        // The radius is the configured value times the player's augment multiplier.
        double radius = ZombiesConfig.INSTANCE.phdExplosionRadius.get()
                * ZombieAugmentManager.getPhdExplosionRadiusMultiplier(player);
        // A non-negative fixed maximum replaces the configured, scaled PHD damage.
        float maximumDamage = fixedMaximumDamage >= 0.0
                ? (float) Math.min(10_000.0, fixedMaximumDamage)
                : (float) (ZombiesConfig.INSTANCE.phdExplosionDamage.get()
                        * ZombieAugmentManager.getPhdExplosionDamageMultiplier(player)
                        * Math.max(0.0, extraDamageMultiplier));
        // The query is a box; the distance check below trims it to a sphere.
        AABB area = player.getBoundingBox().inflate(radius);

        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area,
                TaczCompatibility::isZombiesDamageTarget)) {
            // Distance is measured from each enemy to the player.
            double distance = enemy.distanceTo(player);
            if (distance > radius) continue;

            // Full explosion-center damage at the blast core, linearly reduced to one
            // point of damage at the configured outer radius.
            float damage = (float) Math.max(1.0, maximumDamage * (1.0 - distance / radius));
            // Example: a maximum of 50, radius 5 and distance 2 gives 50 × 0.6 = 30; at exactly 5
            // blocks the floor gives 1. The player is both source entities, so resolvePlayer
            // credits them with kills.
            enemy.hurt(level.damageSources().explosion(player, player), damage);
        }
    }

    /**
     * Number of special skin variants; valid forced indices run from 1 to this count.
     */
    public static int getLunaTestSkinCount() {
        return LUNA_SPECIAL_VARIANTS.size();
    }

    /**
    * Spawns Luna for testing with an automatically chosen skin.
    */
    public static boolean spawnBloodWolfForTest(ServerPlayer owner) {
        return spawnBloodWolfForTest(owner, 0);
    }

    /** Spawns Luna with a deliberate automatic (0) or exact-special (1..count) skin. */
    public static boolean spawnBloodWolfForTest(ServerPlayer owner, int forcedSkinIndex) {
        // Accepts 0 (automatic) through the number of special variants. A forced special skin must
        // also be registered, so the test never quietly falls back to ashen.
        if (owner == null || !(owner.level() instanceof ServerLevel level)) return false;
        if (forcedSkinIndex < 0 || forcedSkinIndex > LUNA_SPECIAL_VARIANTS.size()) return false;
        if (forcedSkinIndex > 0 && !isLunaVariantRegistered(level, forcedSkinIndex)) return false;

        // A test spawn is explicit: replace any prior Luna owned by this player and
        // reset the normal kill counter so a repeat test is not rejected.
        UUID ownerId = owner.getUUID();
        // Any Luna this player owns is discarded from every level and its record removed.
        Iterator<FriendlyWolfState> iterator = FRIENDLY_WOLVES.values().iterator();
        while (iterator.hasNext()) {
            FriendlyWolfState state = iterator.next();
            if (!ownerId.equals(state.ownerId)) continue;
            for (ServerLevel serverLevel : level.getServer().getAllLevels()) {
                net.minecraft.world.entity.Entity existing = serverLevel.getEntity(state.entityId);
                if (existing != null && !existing.isRemoved()) existing.discard();
            }
            iterator.remove();
        }
        PlayerPerkState perkState = stateFor(owner);
        perkState.bloodWolfActiveUntilTick = 0;
        perkState.bloodWolfKills = 0;

        spawnFriendlyWolf(level, owner, forcedSkinIndex);
        syncPlayer(owner);
        // Returns true only when spawnFriendlyWolf got a wolf into the world. The timer was zeroed
        // above and is set again only after a successful add.
        return hasActiveFriendlyWolfForOwner(level, ownerId);
    }

    private static void spawnFriendlyWolf(ServerLevel level, ServerPlayer owner) {
        spawnFriendlyWolf(level, owner, 0);
    }

    private static void spawnFriendlyWolf(ServerLevel level, ServerPlayer owner, int forcedSkinIndex) {
        // No second Luna is spawned while the timer runs or a live tracked wolf exists for this
        // owner.
        PlayerPerkState perkState = stateFor(owner);
        if (perkState.bloodWolfActiveUntilTick > level.getGameTime()
            || hasActiveFriendlyWolfForOwner(level, owner.getUUID())) {
            return;
        }
        Wolf wolf = EntityType.WOLF.create(level);
        if (wolf == null) return;
        // Choose the variant before the first add so the wolf never renders its
        // vanilla variant for a frame or two before the special texture applies.
        applyLunaVariant(level, wolf, forcedSkinIndex);
        // When the helper finds no spawn position, nothing is spawned and no timer is set.
        Vec3 spawn = ZombieSpawnHelper.findSafeFriendlyMobSpawn(level, owner, wolf, 1.5);
        if (spawn == null) return;
        wolf.moveTo(spawn.x, spawn.y, spawn.z, owner.getYRot(), 0.0f);
        // This tag is what isFriendlyWolf and the join and damage filters look for.
        wolf.addTag("zombies_friendly_blood_wolf");
        wolf.setPersistenceRequired();
        wolf.setCustomName(Component.literal(owner.getGameProfile().getName() + "'s Luna"));
        wolf.setCustomNameVisible(true);
        // Base values come from config; step height is fixed at 1.25.
        setAttributeBaseValue(wolf, Attributes.MAX_HEALTH, ZombiesConfig.INSTANCE.bloodWolfHealth.get());
        setAttributeBaseValue(wolf, Attributes.MOVEMENT_SPEED, ZombiesConfig.INSTANCE.bloodWolfSpeed.get());
        setAttributeBaseValue(wolf, Attributes.ATTACK_DAMAGE, ZombiesConfig.INSTANCE.bloodWolfDamage.get());
        setAttributeBaseValue(wolf, Attributes.STEP_HEIGHT, 1.25);
        wolf.setNoAi(false);
        wolf.setOrderedToSit(false);
        wolf.setInvulnerable(true);
        // Health is set after MAX_HEALTH is changed, so Luna starts at its configured full health.
        wolf.setHealth(wolf.getMaxHealth());
        // A failed add leaves no timer and no record.
        if (!level.addFreshEntity(wolf)) return;
        // Seconds to ticks with a minimum of 1; 30 s gives 600 ticks.
        int lifetimeTicks = Math.max(1, ZombiesConfig.INSTANCE.bloodWolfLifetimeSeconds.get() * 20);
        long expiresAtTick = level.getGameTime() + lifetimeTicks;
        perkState.bloodWolfActiveUntilTick = expiresAtTick;
        FRIENDLY_WOLVES.put(wolf.getUUID(), new FriendlyWolfState(wolf.getUUID(), owner.getUUID(), level.dimension(), expiresAtTick));
        ZombieAugmentManager.onLunaSpawned(owner);
    }

    /**
    * Checks that the special Luna wolf variant for a skin index is registered.
    */
    private static boolean isLunaVariantRegistered(ServerLevel level, int skinIndex) {
        // Skin indices are 1-based into LUNA_SPECIAL_VARIANTS.
        if (level == null || skinIndex < 1 || skinIndex > LUNA_SPECIAL_VARIANTS.size()) return false;
        ResourceLocation variantId = LUNA_SPECIAL_VARIANTS.get(skinIndex - 1);
        return level.registryAccess().registryOrThrow(Registries.WOLF_VARIANT)
                .getHolder(ResourceKey.create(Registries.WOLF_VARIANT, variantId)).isPresent();
    }

    /**
    * Applies a special Luna skin when forced or rolled, otherwise the ashen variant.
    */
    private static void applyLunaVariant(ServerLevel level, Wolf wolf, int forcedSkinIndex) {
        if (level == null || wolf == null) return;
        int skinIndex = forcedSkinIndex;
        if (skinIndex == 0) {
            // Each special skin has a 1-in-100 chance.
            int roll = level.random.nextInt(100);
            // With the two listed variants, roll 0 gives skin 1 and roll 1 gives skin 2. Rolls 2
            // to 99 keep the ashen fallback.
            if (roll < LUNA_SPECIAL_VARIANTS.size()) {
                skinIndex = roll + 1;
            }
        }
        if (skinIndex >= 1 && skinIndex <= LUNA_SPECIAL_VARIANTS.size()) {
            ResourceLocation variantId = LUNA_SPECIAL_VARIANTS.get(skinIndex - 1);
            Optional<Holder.Reference<WolfVariant>> specialHolder = level.registryAccess()
                    .registryOrThrow(Registries.WOLF_VARIANT)
                    .getHolder(ResourceKey.create(Registries.WOLF_VARIANT, variantId));
            // A missing special variant falls through to ashen instead of leaving the vanilla
            // default.
            if (specialHolder.isPresent()) {
                wolf.setVariant(specialHolder.get());
                return;
            }
        }
        level.registryAccess().registryOrThrow(Registries.WOLF_VARIANT)
                .getHolder(WolfVariants.ASHEN).ifPresent(wolf::setVariant);
    }

    private static void tickFriendlyWolves(ServerLevel level) {
        Iterator<FriendlyWolfState> iterator = FRIENDLY_WOLVES.values().iterator();
        while (iterator.hasNext()) {
            FriendlyWolfState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) continue;
            net.minecraft.world.entity.Entity entity = level.getEntity(state.entityId);
            // A wolf not found in this level keeps its record for another level or a later tick.
            if (entity == null) continue;
            if (!(entity instanceof Wolf wolf) || wolf.isRemoved() || !wolf.isAlive()) {
                iterator.remove();
                continue;
            }
            // When the life ends, the wolf is discarded and forgotten. The owner's timer is
            // cleared only if it is not already set beyond the current tick.
            if (level.getGameTime() >= state.expiresAtTick) {
                wolf.discard();
                iterator.remove();
                PlayerPerkState ownerState = PLAYER_STATES.get(state.ownerId);
                if (ownerState != null && ownerState.bloodWolfActiveUntilTick <= level.getGameTime()) {
                    ownerState.bloodWolfActiveUntilTick = 0L;
                }
                continue;
            }

            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            // With the pickups augment, Luna collects the owner's scrap and Vulture drops around
            // itself every fifth tick.
            if (owner != null && ZombieAugmentManager.hasActiveAugment(owner,
                    ZombieAugmentManager.AugmentId.BLOOD_WOLF_MINOR_PICKUPS)
                    && level.getGameTime() % 5L == 0L) {
                double pickupRadius = ZombiesConfig.INSTANCE
                        .augmentBloodWolfMinorPickupRadius.get();
                ZombiePlayerStats.collectScrapDropsNear(owner, wolf.position(), pickupRadius);
                collectVultureDropsNear(owner, wolf.position(), pickupRadius);
            }
            // Round mobs targeting Luna lose that target every tick.
            for (LivingEntity roundEnemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
                if (roundEnemy instanceof Mob mob && mob.getTarget() == wolf) mob.setTarget(null);
            }
            // Reassert Luna's companion state every tick.
            wolf.setNoAi(false);
            wolf.setOrderedToSit(false);
            wolf.setInvulnerable(true);
            // The speed base value is set every tick, so an enraged state takes effect at once and
            // the normal speed returns when it ends.
            setAttributeBaseValue(wolf, Attributes.MOVEMENT_SPEED,
                ZombieAugmentManager.isLunaEnraged(state.ownerId)
                    ? ZombiesConfig.INSTANCE.augmentBloodWolfMinorEnragedSpeed.get()
                    : ZombiesConfig.INSTANCE.bloodWolfSpeed.get());
            // Luna is healed to full every tick.
            wolf.setHealth(wolf.getMaxHealth());
            // Vanilla targets and anger are cleared, so Luna chases only what
            // findNearestRoundEnemy picks below.
            wolf.setTarget(null);
            wolf.setPersistentAngerTarget(null);
            wolf.setRemainingPersistentAngerTime(0);

            LivingEntity target = findNearestRoundEnemy(wolf, level);
            wolf.setAggressive(target != null);
            if (target != null) {
                wolf.setTarget(target);
                wolf.getLookControl().setLookAt(target, 30.0f, 30.0f);
                wolf.getNavigation().moveTo(target, 1.15);
                // Luna bites once every 20 game ticks when within 2 blocks (4 squared).
                if (wolf.distanceToSqr(target) <= 4.0 && level.getGameTime() % 20L == 0L) {
                    if (ZombieAugmentManager.isLunaEnraged(state.ownerId)) {
                        // Enraged Luna's bite is lethal.
                        target.hurt(level.damageSources().mobAttack(wolf), Float.MAX_VALUE);
                    } else {
                        wolf.doHurtTarget(target);
                    }
                    // The owner hook receives the target after each bite, whether or not the bite
                    // killed it.
                    if (owner != null) {
                        ZombieAugmentManager.onLunaDamagedEnemy(owner, target);
                    }
                    // Keep the bitten mob from targeting Luna.
                    if (target instanceof Mob mob && mob.getTarget() == wolf) mob.setTarget(null);
                }
            } else if (owner != null && owner.level() == level && wolf.distanceToSqr(owner) > 16.0) {
                // With no enemy, Luna walks back once the owner in the same level is more than 4
                // blocks away (16 squared).
                wolf.getNavigation().moveTo(owner, 1.1);
            }
        }
    }

    private static boolean isValidLunaTarget(net.minecraft.world.entity.Entity entity) {
        // Luna attacks only round enemies not affected by alternate-ammo turning.
        return entity instanceof LivingEntity living && isRoundEnemy(living)
                && !TaczCompatibility.isAlternateAmmoTurned(living);
    }

    private static LivingEntity findNearestRoundEnemy(Wolf wolf, ServerLevel level) {
        LivingEntity nearest = null;
        // Search is capped at 32 blocks (1024 squared). The strict comparison keeps the earlier
        // enemy on ties.
        double nearestDistance = 32.0 * 32.0;
        for (LivingEntity enemy : ZombieRoundManager.getActiveRoundEnemiesSnapshot(level)) {
            if (!enemy.isAlive() || !isValidLunaTarget(enemy)) continue;
            double distance = wolf.distanceToSqr(enemy);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = enemy;
            }
        }
        return nearest;
    }

    private static boolean hasActiveFriendlyWolfForOwner(ServerLevel level, UUID ownerId) {
        if (level == null || ownerId == null) return false;
        long gameTime = level.getGameTime();
        PlayerPerkState perkState = PLAYER_STATES.get(ownerId);
        // The timer alone is enough; an owner is considered active even before a wolf can be
        // found.
        if (perkState != null && perkState.bloodWolfActiveUntilTick > gameTime) {
            return true;
        }
        // Otherwise a live, unexpired tracked wolf in this level for this owner counts.
        for (FriendlyWolfState state : FRIENDLY_WOLVES.values()) {
            if (!state.dimension.equals(level.dimension()) || !ownerId.equals(state.ownerId)
                    || state.expiresAtTick <= gameTime) continue;
            net.minecraft.world.entity.Entity entity = level.getEntity(state.entityId);
            if (entity instanceof Wolf wolf && wolf.isAlive() && !wolf.isRemoved()) return true;
        }
        return false;
    }

    public static boolean hasActiveLuna(ServerPlayer player) {
        return player != null && hasActiveFriendlyWolfForOwner(player.serverLevel(), player.getUUID());
    }

    /**
     * Returns the later of the owner's timer and any tracked wolf's expiry in the player's
     * dimension. It is 0 when neither exists, and it can lie in the past.
     */
    public static long getActiveLunaExpiresAtTick(ServerPlayer player) {
        if (player == null) return 0L;
        long result = 0L;
        PlayerPerkState perkState = PLAYER_STATES.get(player.getUUID());
        if (perkState != null) result = Math.max(result, perkState.bloodWolfActiveUntilTick);
        for (FriendlyWolfState state : FRIENDLY_WOLVES.values()) {
            if (!player.getUUID().equals(state.ownerId())
                    || !state.dimension().equals(player.serverLevel().dimension())) continue;
            result = Math.max(result, state.expiresAtTick());
        }
        return result;
    }

    public static void markWidowsAuraVictim(ServerPlayer owner, LivingEntity enemy,
                                            long expiresAtTick) {
        if (owner == null || enemy == null) return;
        // Records the owner and expiry used for grenade-drop attribution on death;
        // tickWebbedEnemies removes the record once it expires.
        WIDOW_AURA_WEBBED_ENEMIES.put(enemy.getUUID(), new AuraWebbedEnemyState(
                owner.getUUID(), owner.serverLevel().dimension(), expiresAtTick));
    }

    public static void collectVultureDropsNear(ServerPlayer owner, Vec3 center, double radius) {
        if (owner == null || center == null || radius <= 0.0) return;
        Iterator<Map.Entry<UUID, VultureDrop>> iterator = VULTURE_DROPS.entrySet().iterator();
        while (iterator.hasNext()) {
            VultureDrop drop = iterator.next().getValue();
            // Only the owner's own drops in the owner's current dimension are considered, within a
            // sphere of the given radius.
            if (!drop.ownerId().equals(owner.getUUID())
                    || !drop.dimension().equals(owner.serverLevel().dimension())) continue;
            net.minecraft.world.entity.Entity raw = owner.serverLevel().getEntity(drop.entityId());
            if (!(raw instanceof ItemEntity item)
                    || item.position().distanceToSqr(center) > radius * radius) continue;
            if (drop.type() == VultureDropType.POINTS
                    || drop.type() == VultureDropType.LARGE_POINTS) {
                ZombiePlayerStats.addPoints(owner, drop.points());
                PowerupManager.addTeamPoints(drop.points());
            } else {
                ItemStack weapon = owner.getMainHandItem();
                if (!ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) continue;
                // Here the basis is the weapon's maximum reserve for every weapon, with a minimum
                // of 1. Example: a reserve of 120 at 20% gives 24 rounds.
                int basis = ZombieWeaponAmmoManager.getWeaponMaximumReserve(weapon);
                double percent = MysteryBoxManager.isDefinedWonderWeapon(owner, weapon)
                        ? ZombiesConfig.INSTANCE.vultureAidWonderWeaponAmmoPercent.get()
                                * ZombieAugmentManager.getVultureWonderAmmoMultiplier(owner)
                        : ZombiesConfig.INSTANCE.vultureAidAmmoMagazinePercent.get();
                int amount = Math.max(1, (int) Math.ceil(Math.max(1, basis) * percent / 100.0));
                ZombieWeaponAmmoManager.addReserveAmmo(owner, weapon, amount);
            }
            // The drop is consumed whether or not addReserveAmmo added anything.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(owner,
                    new PersonalDropVisibilityPayload(item.getId(), false));
            item.discard();
            iterator.remove();
        }
    }

    public static boolean isFriendlyWolf(net.minecraft.world.entity.Entity entity) {
        // Recognition is purely by tag, so it also matches wolves not in FRIENDLY_WOLVES.
        return entity != null && entity.getTags().contains("zombies_friendly_blood_wolf");
    }

    public static ServerPlayer resolveFriendlyWolfOwner(DamageSource source) {
        if (source == null) return null;
        net.minecraft.world.entity.Entity luna = source.getEntity();
        // The causing entity is tried first, then the direct entity.
        if (!isFriendlyWolf(luna)) luna = source.getDirectEntity();
        if (!isFriendlyWolf(luna) || !(luna.level() instanceof ServerLevel level)) return null;
        FriendlyWolfState state = FRIENDLY_WOLVES.get(luna.getUUID());
        // Returns null when the wolf is untracked, tracked in another dimension, or its owner is
        // offline.
        if (state == null || !state.dimension().equals(level.dimension())) return null;
        return level.getServer().getPlayerList().getPlayer(state.ownerId());
    }

    private static void applyAttributes(ServerPlayer player, PlayerPerkState state) {
        // Health is saved first, because removeAttributes clamps it to the lowered maximum.
        // Example: 24 health with Juggernog drops to 20 during removal, then is set back to
        // min(24, 24) = 24.
        float health = player.getHealth();
        removeAttributes(player);
        if (state.perks.contains(PerkType.JUGGERNOG)) {
            AttributeInstance maximumHealth = player.getAttribute(Attributes.MAX_HEALTH);
            // Hearts are converted to health points: 2 extra hearts add 4.
            if (maximumHealth != null) maximumHealth.addTransientModifier(new AttributeModifier(JUGGERNOG_MODIFIER_ID,
                    ZombiesConfig.INSTANCE.juggernogExtraHearts.get() * 2.0, AttributeModifier.Operation.ADD_VALUE));
        }
        if (state.perks.contains(PerkType.STAMIN_UP)) {
            AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            // Stored as multiplier − 1 on the total, so 1.2 adds 0.2 and gives 20% more speed;
            // values below 1 add nothing.
            if (movementSpeed != null) movementSpeed.addTransientModifier(new AttributeModifier(STAMIN_UP_MODIFIER_ID,
                    Math.max(0.0, ZombiesConfig.INSTANCE.staminUpSpeedMultiplier.get() - 1.0),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        if (state.perks.contains(PerkType.DOUBLE_TAP)) {
            AttributeInstance attackSpeed = player.getAttribute(Attributes.ATTACK_SPEED);
            // Uses the augment-aware multiplier at the time this runs; the client reads it back
            // from this modifier.
            if (attackSpeed != null) attackSpeed.addTransientModifier(new AttributeModifier(
                    DOUBLE_TAP_ATTACK_SPEED_MODIFIER_ID,
                    Math.max(0.0, getDoubleTapFireRateMultiplier(player) - 1.0),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // Losing Juggernog clips health to the new maximum.
        player.setHealth(Math.min(health, player.getMaxHealth()));
    }

    private static void removeAttributes(ServerPlayer player) {
        // Also removes Melee Macchiato's per-tick modifiers, so a full reset clears everything
        // this class adds.
        removeModifier(player, Attributes.MAX_HEALTH, JUGGERNOG_MODIFIER_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, STAMIN_UP_MODIFIER_ID);
        removeModifier(player, Attributes.ATTACK_SPEED, DOUBLE_TAP_ATTACK_SPEED_MODIFIER_ID);
        removeModifier(player, Attributes.ATTACK_SPEED, MELEE_MACCHIATO_ATTACK_SPEED_MODIFIER_ID);
        removeModifier(player, Attributes.SWEEPING_DAMAGE_RATIO, MELEE_MACCHIATO_SWEEP_DAMAGE_MODIFIER_ID);
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
    }

    private static void removeModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation modifierId) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null) instance.removeModifier(modifierId);
    }

    private static void setAttributeBaseValue(LivingEntity entity, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    public static int getProgressiveMachineCostForPerkCount(int perkCount) {
        // Example: 0 perks cost 2500 and 3 perks cost 4000; a negative count is treated as 0.
        return 2500 + (500 * Math.max(0, perkCount));
    }

    /** Returns the current cost shared by every purchase surface for this perk. */
    public static int getPurchaseCost(ServerPlayer player, PerkType type) {
        // A null player or type costs 0.
        return player == null || type == null ? 0 : getCost(player, type);
    }

    public static int getMachineCostForPerkCount(PerkType type, int perkCount) {
        // Returns 0 for a null type.
        if (type == null) return 0;
        // increasingPerkPrices selects the price model; individual per-perk values remain
        // available only when that feature is disabled.
        return ZombiesConfig.INSTANCE.increasingPerkPrices.get()
            ? getProgressiveMachineCostForPerkCount(perkCount)
                : getConfiguredFlatCost(type);
    }

    public static int getClassicWunderfizzCostForPerkCount(int perkCount) {
        // Example: a base of 2500 with 2 perks owned costs 3500, or 2500 with scaling disabled; a
        // negative base is raised to 0.
        int baseCost = Math.max(0, ZombiesConfig.INSTANCE.classicWunderfizzBaseCost.get());
        if (ZombiesConfig.INSTANCE.classicWunderfizzDisableScaling.get()) return baseCost;
        return baseCost + 500 * Math.max(0, perkCount);
    }

    /** Checks eligibility and charges the Classic Wunderfizz cost before a perk is selected. */
    public static Result beginClassicWunderfizzPurchase(ServerPlayer player, PerkType type, int cost) {
        // Step one of Classic Wunderfizz charges up front. claimClassicWunderfizzReward must
        // follow with the amount paid, to either grant the perk or refund it.
        if (player == null || type == null) return failure("Invalid Wunderfizz purchase.");
        if (!isWunderfizzPerkAvailable(player, type)) {
            return failure(type.displayName() + " is unavailable in Wunderfizz.");
        }
        if (!ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return failure("Perks can only be purchased during an active Zombies game.");
        }
        if (!isPlayerAvailable(player)) return failure("You cannot purchase a perk while downed or dead.");
        if (hasPerk(player, type)) return failure("You already have " + type.displayName() + ".");
        boolean overLimit = isPerkLimitEnabled() && getPerkCount(player) >= getPerkLimit();
        if (overLimit && !GobblegumManager.canBuyPerkOverLimit(player)) {
            return failure("You are at the perk limit of " + getPerkLimit()
                    + ". Unquenchable allows one additional purchase.");
        }
        // A negative cost is charged, and reported, as 0.
        if (!ZombiePlayerStats.removePoints(player, Math.max(0, cost))) {
            return failure("You need " + Math.max(0, cost)
                    + " points to use Der Wunderfizz [Classic].");
        }
        return success("Der Wunderfizz is selecting a perk...");
    }

    public static Result claimClassicWunderfizzReward(ServerPlayer player, PerkType type, int costPaid) {
        if (player == null || type == null) return failure("Invalid Wunderfizz reward.");
        // Every condition is checked again, because the game, the player or the perk set may have
        // changed since the charge. Any failure refunds in full.
        if (!ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !isPlayerAvailable(player)
                || !isWunderfizzPerkAvailable(player, type)
                || hasPerk(player, type)) {
            ZombiePlayerStats.refundPoints(player, Math.max(0, costPaid));
            return failure("That Wunderfizz reward can no longer be claimed. Your points were refunded.");
        }
        // Unquenchable is spent only after the grant succeeds while over the limit.
        boolean overLimit = isPerkLimitEnabled() && getPerkCount(player) >= getPerkLimit();
        if (overLimit && !GobblegumManager.canBuyPerkOverLimit(player)) {
            ZombiePlayerStats.refundPoints(player, Math.max(0, costPaid));
            return failure("You are at the perk limit. Your points were refunded.");
        }

        Result granted = grant(player, type);
        if (!granted.success()) {
            ZombiePlayerStats.refundPoints(player, Math.max(0, costPaid));
            return granted;
        }
        if (overLimit) GobblegumManager.consumeUnquenchable(player);
        GobblegumManager.onPerkPurchased(player, type);
        ZombieAugmentManager.onPerkPurchased(player);
        return success(type.displayName() + " taken from Der Wunderfizz [Classic].");
    }

    public static int getConfiguredFlatCost(PerkType type) {
        if (type == null) return 0;
        // The switch covers every constant. Wisp Tea's flat price is fixed at 2500, not read from
        // config.
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        return switch (type) {
            case JUGGERNOG -> config.juggernogCost.get();
            case STAMIN_UP -> config.staminUpCost.get();
            case QUICK_REVIVE -> config.quickReviveCost.get();
            case PHD -> config.phdCost.get();
            case DEADSHOT -> config.deadshotCost.get();
            case ELEMENTAL_POP -> config.elementalPopCost.get();
            case SPEED_COLA -> config.speedColaCost.get();
            case MELEE_MACCHIATO -> config.meleeMacchiatoCost.get();
            case WIDOWS_WINE -> config.widowsWineCost.get();
            case BLOOD_WOLF_BITE -> config.bloodWolfBiteCost.get();
            case MULE_KICK -> config.muleKickCost.get();
            case VULTURE_AID -> config.vultureAidCost.get();
            case DOUBLE_TAP -> config.doubleTapCost.get();
            case ELECTRIC_CHERRY -> config.electricCherryCost.get();
            case WISP_TEA -> 2500;
        };
    }

    private static int getCost(ServerPlayer player, PerkType type) {
        // Uses the count owned before the purchase.
        return getMachineCostForPerkCount(type, getPerkCount(player));
    }

    private static ServerPlayer resolvePlayer(DamageSource source) {
        // The causing player is tried first, then a player as the direct entity, then the owner of
        // a projectile.
        net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) return player;
        net.minecraft.world.entity.Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer player) return player;
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) return player;
        return null;
    }

    private static boolean isRoundEnemy(net.minecraft.world.entity.Entity entity) {
        // Round enemies are Zombies tagged round_zombie or Wolves tagged round_hellhound.
        return entity instanceof Zombie zombie && zombie.getTags().contains("round_zombie")
                || entity instanceof Wolf wolf && wolf.getTags().contains("round_hellhound");
    }

    private static boolean isPlayerAvailable(ServerPlayer player) {
        // Used to refuse purchases from dead, spectating, downed or bled-out players.
        return player.isAlive() && !player.isSpectator()
                && !ZombieSpectateHandler.isDowned(player.getUUID())
                && !ZombieSpectateHandler.isBledOut(player.getUUID());
    }

    private static PlayerPerkState stateFor(ServerPlayer player) {
        // Creates an empty state on first use, so callers can write to it.
        return PLAYER_STATES.computeIfAbsent(player.getUUID(), ignored -> new PlayerPerkState());
    }

    private static boolean isSoloGame(ServerPlayer player) {
        int connectedPlayers = 0;
        // Counts joined players who are currently online. Example: two joined with one
        // disconnected counts as solo, and so does zero.
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer joinedPlayer = player.serverLevel().getServer().getPlayerList().getPlayer(playerId);
            if (joinedPlayer != null) connectedPlayers++;
        }
        return connectedPlayers <= 1;
    }

    public static void restoreAfterReconnect(ServerPlayer player) {
        // Attribute modifiers are added as transient, so they are not saved with the player and
        // are rebuilt here after a reconnect.
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        if (state != null) {
            float health = player.getHealth();
            applyAttributes(player, state);
            player.setHealth(Math.min(health, player.getMaxHealth()));
        }
        syncPlayer(player);
    }

    private static void syncPlayer(ServerPlayer player) {
        // Names follow enum order. Solo Quick Revive shows its remaining uses, for example "Quick
        // Revive (2)", and Blood Wolf Bite shows "(kills/configured required)", for example
        // "(3/10)".
        PlayerPerkState state = PLAYER_STATES.get(player.getUUID());
        List<String> names = new ArrayList<>();
        if (state != null) {
            for (PerkType type : PerkType.values()) {
                if (state.perks.contains(type)) {
                    if (type == PerkType.QUICK_REVIVE) {
                        if (isSoloGame(player)) names.add(type.displayName() + " (" + state.quickReviveSoloUses + ")");
                        else names.add(type.displayName());
                    } else if (type == PerkType.BLOOD_WOLF_BITE) {
                        names.add(type.displayName() + " (" + state.bloodWolfKills + "/"
                                + ZombiesConfig.INSTANCE.bloodWolfKillsRequired.get() + ")");
                    } else names.add(type.displayName());
                }
            }
        }
        // A player without state is sent an empty list, which clears their display.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ZombiePerkSyncPayload(names));
    }

    public static void syncAll(ServerLevel level) {
        // Syncs every online player, not only those in the game.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) syncPlayer(player);
    }

    private static void removeOwnedFriendlyWolves(ServerLevel level, UUID ownerId) {
        // Each wolf is looked up in its own dimension; the level argument only provides server
        // access.
        PlayerPerkState perkState = PLAYER_STATES.get(ownerId);
        if (perkState != null) perkState.bloodWolfActiveUntilTick = 0L;
        Iterator<FriendlyWolfState> iterator = FRIENDLY_WOLVES.values().iterator();
        while (iterator.hasNext()) {
            FriendlyWolfState state = iterator.next();
            if (!state.ownerId.equals(ownerId)) continue;
            ServerLevel wolfLevel = level.getServer().getLevel(state.dimension);
            net.minecraft.world.entity.Entity entity = wolfLevel == null ? null
                    : wolfLevel.getEntity(state.entityId);
            if (entity != null) entity.discard();
            iterator.remove();
        }
    }

    /** Removes every tagged friendly wolf in loaded levels and clears all Luna timers. */
    public static void despawnFriendlyWolvesAtGameEnd(MinecraftServer server) {
        if (server == null) return;
        // Scans every loaded entity for the tag, catching friendly wolves missing from
        // FRIENDLY_WOLVES, then discards the tracked ones too.
        for (ServerLevel loadedLevel : server.getAllLevels()) {
            List<net.minecraft.world.entity.Entity> wolves = new ArrayList<>();
            for (net.minecraft.world.entity.Entity entity : loadedLevel.getAllEntities()) {
                if (isFriendlyWolf(entity)) wolves.add(entity);
            }
            wolves.forEach(net.minecraft.world.entity.Entity::discard);
            for (FriendlyWolfState state : FRIENDLY_WOLVES.values()) {
                net.minecraft.world.entity.Entity entity = loadedLevel.getEntity(state.entityId);
                if (entity != null) entity.discard();
            }
        }
        FRIENDLY_WOLVES.clear();
        for (PlayerPerkState state : PLAYER_STATES.values()) state.bloodWolfActiveUntilTick = 0L;
    }

    public static void clearAll(ServerLevel level) {
        // Returns at once when every map is empty, since onServerTick calls this on each tick
        // outside a game.
        if (PLAYER_STATES.isEmpty() && LAST_DOWNED_PERK_SNAPSHOTS.isEmpty()
                && FRIENDLY_WOLVES.isEmpty() && WEBBED_ENEMIES.isEmpty()
            && WIDOW_AURA_WEBBED_ENEMIES.isEmpty()
            && STICKY_GRENADE_DROPS.isEmpty() && VULTURE_DROPS.isEmpty()
            && PENDING_VULTURE_DROPS.isEmpty() && PENDING_VULTURE_CLOUDS.isEmpty()
            && VULTURE_CLOUDS.isEmpty()
            && ELECTRIC_CHERRY_STUNS.isEmpty() && PHD_AIRBORNE_FALL_DISTANCE.isEmpty()
                && PHD_LAST_EXPLOSION_TICK.isEmpty()) return;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // Mule Kick weapons are taken back, modifiers removed, and an empty perk list sent to
            // every online player.
            ZombieWeaponAmmoManager.removeAndReturnMuleKickWeapons(player);
            removeAttributes(player);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, new ZombiePerkSyncPayload(List.of()));
        }
        // Tracked wolves, sticky drops and Vulture drops are discarded in every level before the
        // maps are emptied.
        for (ServerLevel loadedLevel : level.getServer().getAllLevels()) {
            for (FriendlyWolfState state : FRIENDLY_WOLVES.values()) {
                net.minecraft.world.entity.Entity entity = loadedLevel.getEntity(state.entityId);
                if (entity != null) entity.discard();
            }
            for (StickyGrenadeDrop drop : STICKY_GRENADE_DROPS.values()) {
                if (!drop.dimension.equals(loadedLevel.dimension())) continue;
                net.minecraft.world.entity.Entity entity = loadedLevel.getEntity(drop.entityId);
                if (entity != null) entity.discard();
            }
            for (VultureDrop drop : VULTURE_DROPS.values()) {
                if (!drop.dimension().equals(loadedLevel.dimension())) continue;
                net.minecraft.world.entity.Entity entity = loadedLevel.getEntity(drop.entityId());
                if (entity != null) entity.discard();
            }
        }
        PLAYER_STATES.clear();
        LAST_DOWNED_PERK_SNAPSHOTS.clear();
        FRIENDLY_WOLVES.clear();
        WEBBED_ENEMIES.clear();
        WIDOW_AURA_WEBBED_ENEMIES.clear();
        STICKY_GRENADE_DROPS.clear();
        VULTURE_DROPS.clear();
        PENDING_VULTURE_DROPS.clear();
        PENDING_VULTURE_CLOUDS.clear();
        VULTURE_CLOUDS.clear();
        ELECTRIC_CHERRY_STUNS.clear();
        PHD_AIRBORNE_FALL_DISTANCE.clear();
        PHD_LAST_EXPLOSION_TICK.clear();
    }

    /** Removes drops.  Pending drops and clouds are discarded without ever spawning. */
    public static int clearVultureAidGroundDrops(MinecraftServer server) {
        if (server == null) return 0;
        // Pending entries are dropped first, so nothing queued can spawn afterwards.
        PENDING_VULTURE_DROPS.clear();
        PENDING_VULTURE_CLOUDS.clear();
        if (VULTURE_DROPS.isEmpty()) return 0;
        int removed = 0;
        Iterator<Map.Entry<UUID, VultureDrop>> iterator = VULTURE_DROPS.entrySet().iterator();
        while (iterator.hasNext()) {
            VultureDrop drop = iterator.next().getValue();
            // Only the level matching the drop's dimension is searched; the loop stops there.
            for (ServerLevel level : server.getAllLevels()) {
                if (!drop.dimension().equals(level.dimension())) continue;
                net.minecraft.world.entity.Entity entity = level.getEntity(drop.entityId());
                if (entity != null && !entity.isRemoved()) {
                    entity.discard();
                    removed++;
                }
                // Returns how many entities were actually discarded; records whose entity is
                // already gone are removed without counting.
                break;
            }
            iterator.remove();
        }
        return removed;
    }

    private static Result success(String message) {
        return new Result(true, message);
    }

    private static Result failure(String message) {
        return new Result(false, message);
    }

    /**
     * Declaration order sets the order of display names, synced names and snapshot restores.
     */
    public enum PerkType {
        JUGGERNOG("Juggernog"),
        STAMIN_UP("Stamin-Up"),
        QUICK_REVIVE("Quick Revive"),
        PHD("PHD Flopper"),
        DEADSHOT("Deadshot Daiquiri"),
        ELEMENTAL_POP("Elemental Pop"),
        SPEED_COLA("Speed Cola"),
        MELEE_MACCHIATO("Melee Macchiato"),
        WIDOWS_WINE("Widow's Wine"),
        BLOOD_WOLF_BITE("Blood Wolf Bite"),
        MULE_KICK("Mule Kick"),
        VULTURE_AID("Vulture Aid"),
        DOUBLE_TAP("Double Tap"),
        ELECTRIC_CHERRY("Electric Cherry"),
        WISP_TEA("Wisp Tea");

        private final String displayName;

        PerkType(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        public static PerkType fromName(String input) {
            if (input == null || input.isBlank()) return null;
            // Input and both candidate forms are normalised the same way, so either the display
            // name or the enum name matches, for example "phd" or "PHD Flopper".
            String normalized = input.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
            for (PerkType type : values()) {
                String display = type.displayName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
                String enumName = type.name().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (normalized.equals(display) || normalized.equals(enumName)) return type;
            }
            return null;
        }
    }

    /**
     * Fixed modifier ids let each perk's modifier be removed and re-added without duplicates.
     */
    private static final ResourceLocation JUGGERNOG_MODIFIER_ID =
            PelvaRix.loc("perk_juggernog");
    private static final ResourceLocation STAMIN_UP_MODIFIER_ID =
            PelvaRix.loc("perk_stamin_up");
    private static final ResourceLocation DOUBLE_TAP_ATTACK_SPEED_MODIFIER_ID =
            PelvaRix.loc("perk_double_tap_attack_speed");
    private static final ResourceLocation MELEE_MACCHIATO_ATTACK_SPEED_MODIFIER_ID =
            PelvaRix.loc("perk_melee_macchiato_attack_speed");
    private static final ResourceLocation MELEE_MACCHIATO_SWEEP_DAMAGE_MODIFIER_ID =
            PelvaRix.loc("perk_melee_macchiato_sweep_damage");
    /**
     * Attack speed whose cooldown is 20 / 1024 of a tick, treated as no cooldown.
     */
    private static final double MELEE_MACCHIATO_NO_COOLDOWN_ATTACK_SPEED = 1024.0;
    /**
     * Upper clamp for the Speed Cola action multiplier.
     */
    private static final double MAXIMUM_SPEED_COLA_ACTION_MULTIPLIER = 2.0;

    private static final int PROGRESSIVE_MACHINE_BASE_COST = 2500;
    private static final int PROGRESSIVE_MACHINE_COST_STEP = 500;

    /**
     * Web blast radius in blocks, used both for the query cube and for the sphere test.
     */
    private static final double WIDOWS_WEB_RADIUS = 4.25;
    /**
     * Default web length: 160 ticks, 8 seconds at 20 ticks per second.
     */
    private static final int WIDOWS_WEB_DURATION_TICKS = 160;
    /**
     * Slowness amplifier for webs; amplifier 6 is level VII.
     */
    private static final int WIDOWS_WEB_SLOWNESS_AMPLIFIER = 6;
    /**
     * Ticks between periodic web damage hits.
     */
    private static final int WIDOWS_WEB_DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Damage per web hit, a quarter heart.
     */
    private static final float WIDOWS_WEB_TICK_DAMAGE = 0.5f;
    /**
     * Minimum ticks between two defensive Widow's Wine triggers for one player.
     */
    private static final int WIDOWS_WINE_DEFENSIVE_COOLDOWN_TICKS = 10;
    /**
     * Sticky-grenade drop life: 600 ticks, 30 seconds.
     */
    private static final int STICKY_GRENADE_DROP_LIFETIME_TICKS = 600;
    /**
     * Horizontal half-width of the sticky-drop pickup box, in blocks.
     */
    private static final double STICKY_GRENADE_PICKUP_HALF_WIDTH = 0.72;
    /**
     * RGB colour override for the drop's glow outline.
     */
    private static final int STICKY_GRENADE_BLUE_GLOW = 0x3399FF;

    /**
     * Live perk state per player UUID; clearAll empties it once no game is in progress.
     */
    private static final Map<UUID, PlayerPerkState> PLAYER_STATES = new HashMap<>();
    /**
     * Last pre-down snapshot per player, kept until a full death, a clear or clearAll.
     */
    private static final Map<UUID, DownedPerkSnapshot> LAST_DOWNED_PERK_SNAPSHOTS = new HashMap<>();
    /**
     * Tracked Luna wolves by entity UUID, with owner, dimension and expiry.
     */
    private static final Map<UUID, FriendlyWolfState> FRIENDLY_WOLVES = new HashMap<>();
    /**
     * List position + 1 is the skin index used by the test spawn and the random roll.
     */
    private static final List<ResourceLocation> LUNA_SPECIAL_VARIANTS = List.of(
            PelvaRix.loc("luna_amaterasu"),
            PelvaRix.loc("luna_friend"));
    /**
     * Grenade and melee webs by enemy UUID, ticked for damage and expiry.
     */
    private static final Map<UUID, WebbedEnemyState> WEBBED_ENEMIES = new HashMap<>();
    /**
     * Aura marks by enemy UUID, used only to attribute grenade drops on death.
     */
    private static final Map<UUID, AuraWebbedEnemyState> WIDOW_AURA_WEBBED_ENEMIES = new HashMap<>();
    /**
     * Sticky-grenade displays by entity UUID.
     */
    private static final Map<UUID, StickyGrenadeDrop> STICKY_GRENADE_DROPS = new HashMap<>();
    /**
     * Personal Vulture drops by item entity UUID.
     */
    private static final Map<UUID, VultureDrop> VULTURE_DROPS = new HashMap<>();
    private static final List<PendingVultureDrop> PENDING_VULTURE_DROPS = new ArrayList<>();
    private static final List<PendingVultureCloud> PENDING_VULTURE_CLOUDS = new ArrayList<>();
    /**
     * Added to the kill's game time to give a queued cloud's spawn tick.
     */
    private static final long VULTURE_DROP_DELAY_TICKS = 0L;
    private static final List<VultureCloud> VULTURE_CLOUDS = new ArrayList<>();
    /**
     * Electric Cherry stun end tick by enemy UUID, with the end tick inclusive.
     */
    private static final Map<UUID, Long> ELECTRIC_CHERRY_STUNS = new HashMap<>();

    /**
     * Mutable per-player perk data; reached through stateFor when it should be created and through
     * PLAYER_STATES.get when not.
     */
    private static final class PlayerPerkState {
        private final Set<PerkType> perks = EnumSet.noneOf(PerkType.class);
        /**
         * -1 means not set yet; the first solo Quick Revive grant sets it, and 0 means all solo
         * uses are spent.
         */
        private int quickReviveSoloUses = -1;
        /**
         * True between beginSoloQuickRevive and finishSoloSelfRevive.
         */
        private boolean soloSelfReviveActive;
        /**
         * When set, finishSoloSelfRevive removes Quick Revive.
         */
        private boolean removeQuickReviveAfterSelfRevive;
        private int bloodWolfKills;
        /**
         * Game tick until which a Luna counts as active; 0 when none.
         */
        private long bloodWolfActiveUntilTick;
        /**
         * Weapons taken when Mule Kick was lost, returned when it is regained or restored.
         */
        private final List<ItemStack> storedMuleKickWeapons = new ArrayList<>();
        /**
         * Earliest tick for the next defensive web; 0 means ready.
         */
        private long widowsWineNextDefensiveTriggerTick;
        /**
         * Earliest tick for the next Electric Cherry burst; 0 means ready.
         */
        private long electricCherryNextTriggerTick;
    }

    private enum VultureDropType { POINTS, LARGE_POINTS, AMMO }

    /**
     * The entity id is the map key as well; points is 0 for ammo drops.
     */
    private record VultureDrop(UUID entityId, UUID ownerId, ResourceKey<Level> dimension,
                               VultureDropType type, int points, long expiresAtTick) {}

    private record PendingVultureDrop(UUID ownerId, ResourceKey<Level> dimension, Vec3 position,
                                      VultureDropType type, int points, long spawnAtTick) {}

    private record PendingVultureCloud(UUID ownerId, ResourceKey<Level> dimension, Vec3 position,
                                       long durationTicks, long spawnAtTick) {}

    private record VultureCloud(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                long expiresAtTick) {}

    /**
     * Mutable only in nextDamageTick, which tickWebbedEnemies advances after each hit.
     */
    private static final class WebbedEnemyState {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private long nextDamageTick;

        private WebbedEnemyState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension,
                                 long expiresAtTick, long nextDamageTick) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }

    private record StickyGrenadeDrop(UUID entityId, ResourceKey<Level> dimension,
                                     Vec3 basePosition, long expiresAtTick) {}

    private record AuraWebbedEnemyState(UUID ownerId, ResourceKey<Level> dimension,
                                        long expiresAtTick) {}

    /**
     * Immutable copy of the perk set and counters at the moment of the last down.
     */
    private record DownedPerkSnapshot(Set<PerkType> perks, int quickReviveSoloUses,
                                      int bloodWolfKills) {
        private static DownedPerkSnapshot capture(PlayerPerkState state) {
            // EnumSet.copyOf makes the snapshot independent of later changes to the live set.
            return new DownedPerkSnapshot(EnumSet.copyOf(state.perks),
                    state.quickReviveSoloUses, state.bloodWolfKills);
        }
    }

    private record FriendlyWolfState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension,
                                     long expiresAtTick) {}

    /**
     * Outcome of a player-facing action: a success flag plus a message ready to show.
     */
    public record Result(boolean success, String message) {}
}
