/*
 * Enforces zombie-game rules on the server through NeoForge event handlers that share no state
 * except two static collections. In grief mode, a sword hit between eligible players on opposing
 * teams slows the victim, with a per-victim cooldown kept in a map. Damage between two in-game
 * players is cancelled unless it is self-inflicted, and damage to a player from an entity with the
 * Turned ammo is cancelled. Players hit by burning round enemies are queued, and serverTick clears
 * their fire one tick later. Wall-buy item frames, their support blocks and trap blocks are
 * shielded from explosions and breaking, and in-game players cannot place blocks or use blocked
 * chests and signs.
 */
package com.pelvarix;

import com.pelvarix.config.DoorData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.WallBuyData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

@EventBusSubscriber(modid = "pelvarix")
public class ZombieGameRestrictionHandler {

    /** Per-victim grief knife cooldown expiry (game ticks). */
    private static final Map<UUID, Long> GRIEF_KNIFE_COOLDOWNS = new HashMap<>();

    @SubscribeEvent
    public static void onGriefMelee(AttackEntityEvent event) {
        // Each guard returns early without cancelling, so the hit itself always goes ahead and
        // only the extra effects depend on these checks. The guards require a grief game in
        // progress, two combat-eligible players on different teams, and a sword in the attacker's
        // main hand.
        if (!(event.getEntity() instanceof ServerPlayer attacker)) return;
        if (!(event.getTarget() instanceof ServerPlayer victim)) return;
        if (!ZombieLobbyManager.isGameInProgress()) return;
        if (!ZombieLobbyManager.isGrief()) return;
        if (!ZombieSpectateHandler.isCombatEligible(attacker)) return;
        if (!ZombieSpectateHandler.isCombatEligible(victim)) return;
        if (ZombieLobbyManager.sameTeam(attacker.getUUID(), victim.getUUID())) return;
        if (!attacker.getMainHandItem().is(ItemTags.SWORDS)) return;

        // Expiry is stored in world game ticks. For example, a hit at tick 1000 stores 1040.
        // Further hits on that victim from any attacker at ticks 1000 to 1039 do nothing, and a
        // hit at tick 1040 applies the effects again.
        long now = attacker.serverLevel().getGameTime();
        long expires = GRIEF_KNIFE_COOLDOWNS.getOrDefault(victim.getUUID(), 0L);
        if (now < expires) return;
        // The cooldown is written before the effects, so it is set even if adding an effect fails.
        GRIEF_KNIFE_COOLDOWNS.put(victim.getUUID(), now + 40L);
        // Slowness lasts 45 ticks at amplifier 4 (level V), and mining fatigue lasts 25 ticks at
        // amplifier 2 (level III). Both use the arguments ambient false, visible particles and
        // shown icon.
        victim.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, 45,
                4, false, true, true));
        victim.addEffect(new MobEffectInstance(
                MobEffects.DIG_SLOWDOWN, 25,
                2, false, true, true));
    }

    /** Players hit by a burning round enemy; their fire is cleared on the next server tick. */
    private static final Set<UUID> CLEAR_FIRE_AFTER_BURNING_ENEMY_HIT = new HashSet<>();

    /**
     * A player is restricted only while a game is active and that player is part of it. Spectators
     * and outsiders are not restricted.
     */
    private static boolean isRestricted(ServerPlayer player) {
        return ZombieLobbyManager.isGameActive() && ZombieLobbyManager.isPlayerInGame(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ZombieLobbyManager.handleDisconnect(player);
        }
    }

    /**
     * Cancels damage to players when the attacker is affected by the Turned alternate ammo.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTurnedFriendlyDamage(LivingIncomingDamageEvent event) {
        // This runs at HIGHEST priority, so it cancels before normal-priority listeners of the
        // same event see it. Only player victims are covered.
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (TaczCompatibility.isAlternateAmmoTurned(attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBurningRoundEnemyHit(LivingIncomingDamageEvent event) {
        // The damage is never cancelled here. The handler only records the victim so their fire is
        // cleared on the next tick.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isRestricted(player)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // A player who is already on fire is not queued, so fire they had before the hit is left
        // alone.
        if (attacker == null || !attacker.isOnFire() || player.isOnFire()) {
            return;
        }
        if (!RoundEnemySpawnManager.isAnyRoundEnemy(attacker)) {
            return;
        }
        CLEAR_FIRE_AFTER_BURNING_ENEMY_HIT.add(player.getUUID());
    }

    /**
     * Call once per server tick. With an empty queue or a null server it returns at once.
     */
    public static void serverTick(MinecraftServer server) {
        if (server == null || CLEAR_FIRE_AFTER_BURNING_ENEMY_HIT.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before the loop, so each entry is handled exactly once.
        // A player who has logged off by then is dropped without effect.
        Set<UUID> pending = new HashSet<>(CLEAR_FIRE_AFTER_BURNING_ENEMY_HIT);
        CLEAR_FIRE_AFTER_BURNING_ENEMY_HIT.clear();
        for (UUID playerId : pending) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                player.clearFire();
            }
        }
    }

    // ── PVP protection ─────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPvpDamage(LivingIncomingDamageEvent event) {
        // Both players must be in an active game. Damage whose source resolves to no player, such
        // as from mobs or the environment, is left untouched.
        if (!(event.getEntity() instanceof ServerPlayer targetPlayer)) return;
        if (!ZombieLobbyManager.isGameActive() || !ZombieLobbyManager.isPlayerInGame(targetPlayer.getUUID())) return;

        ServerPlayer sourcePlayer = resolveOwningPlayer(event.getSource());
        if (sourcePlayer == null) return;
        if (!ZombieLobbyManager.isPlayerInGame(sourcePlayer.getUUID())) return;
        // Self-damage, such as a player's own TNT or arrow, is allowed. Only hits between two
        // different in-game players are cancelled.
        if (!targetPlayer.getUUID().equals(sourcePlayer.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Tries the causing entity first, then the direct entity, then the owner of a projectile or
     * primed TNT in either slot. It returns the first ServerPlayer found, or null.
     */
    private static ServerPlayer resolveOwningPlayer(DamageSource source) {
        if (source == null) return null;
        Entity causing = source.getEntity();
        if (causing instanceof ServerPlayer p) return p;
        Entity direct = source.getDirectEntity();
        if (direct instanceof ServerPlayer p2) return p2;
        // Projectiles resolve to their owning player
        if (direct instanceof Projectile proj && proj.getOwner() instanceof ServerPlayer op) return op;
        if (causing instanceof Projectile proj && proj.getOwner() instanceof ServerPlayer op) return op;
        // Primed TNT resolves to its owner as well
        if (direct instanceof PrimedTnt tnt && tnt.getOwner() instanceof ServerPlayer op) return op;
        if (causing instanceof PrimedTnt tnt && tnt.getOwner() instanceof ServerPlayer op) return op;
        return null;
    }

    // ── Explosion block safety ─────────────────────────────────────────────

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Protect wall buy item frames, their support blocks and trap blocks
        event.getAffectedEntities().removeIf(e -> {
            // Only item frames listed as wall buys on the active or selected map are removed from
            // the explosion's entity list, which keeps them from being affected. Other entities
            // stay in the list.
            if (e instanceof ItemFrame frame) {
                return isRegisteredWallBuy(frame);
            }
            return false;
        });
        // Positions removed from the affected list are not destroyed. Each position is first
        // checked as a wall-buy support block and then as a trap switch or electric trap.
        event.getAffectedBlocks().removeIf(pos -> {
            if (isWallBuySupportBlock(event.getLevel(), pos)) {
                return true;
            }
            BlockState bs = event.getLevel().getBlockState(pos);
            return bs.is(ModRegistries.TRAP_SWITCH.get()) || bs.is(ModRegistries.ELECTRIC_TRAP.get());
        });
    }

    // ── Block breaking / placing ───────────────────────────────────────────

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Trap blocks are blocked whenever any game is active, before the player checks run. This
        // also covers non-player breakers and players outside the game.
        BlockState brokenState = event.getLevel().getBlockState(event.getPos());

        // Trap / Electric trap blocks are non-breakable while game is active (even for admins)
        if (ZombieLobbyManager.isGameActive()
                && (brokenState.is(ModRegistries.TRAP_SWITCH.get())
                    || brokenState.is(ModRegistries.ELECTRIC_TRAP.get()))) {
            event.setCanceled(true);
            return;
        }

        // A restricted player is blocked from all breaking unless the config allows it.
        // Unrestricted players and non-player breakers fall through to the support-block check.
        if (event.getPlayer() instanceof ServerPlayer player) {
            if (isRestricted(player) && !ZombiesConfig.INSTANCE.allowBlockBreaking.get()) {
                event.setCanceled(true);
                return;
            }
        }
        // Always protect wall buy support blocks regardless
        if (isWallBuySupportBlock(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Restricted players cannot place any block, and there is no config override here.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (isRestricted(player)) {
                event.setCanceled(true);
            }
        }
    }

    // ── Block interaction ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Returns on the client so that cancellation is decided only by the server.
        if (event.getLevel().isClientSide()) return;

        if (event.getEntity() instanceof ServerPlayer player && isRestricted(player)) {
            BlockState state = event.getLevel().getBlockState(event.getPos());
            Block block = state.getBlock();

            // Chest use is blocked unless the config allows it. The early return skips the sign
            // check, which cannot apply to a chest anyway.
            if (block instanceof ChestBlock && !ZombiesConfig.INSTANCE.allowChestInteraction.get()) {
                event.setCanceled(true);
                return;
            }

            // Door buy signs must stay clickable; other signs are blocked.
            if (block instanceof SignBlock && !isRegisteredDoorSign(event.getPos())) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Only the active map is consulted, and an empty name is treated as no map loaded, so no sign
     * counts as a door sign. The exact sign position must match.
     */
    private static boolean isRegisteredDoorSign(BlockPos pos) {
        String activeMap = ZombieMapManager.getActiveMap();
        if (activeMap.isEmpty()) return false;
        MapData data = ZombieMapConfig.loadMap(activeMap);
        for (DoorData door : data.doors) {
            if (door.signPos.equals(pos)) return true;
        }
        return false;
    }

    // ── Helper: wall buy protection ────────────────────────────────────────

    private static boolean isWallBuySupportBlock(LevelAccessor levelAccessor, BlockPos pos) {
        // Only a real Level can be searched for entities, so any other accessor is never
        // protected.
        if (!(levelAccessor instanceof Level level)) return false;
        // Scan nearby item frames whose support block matches this position
        AABB searchBox = new AABB(pos).inflate(1.5);
        // The unit box at pos grows 1.5 on every side, spanning 4 blocks per axis. This catches
        // frames hanging on any face of the block.
        List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class, searchBox);
        for (ItemFrame frame : frames) {
            BlockPos framePos = frame.blockPosition();
            Direction facing = frame.getDirection();
            // The support block is directly behind the frame
            BlockPos supportPos = framePos.relative(facing.getOpposite());
            // For example, a frame at (10,64,5) facing NORTH has its support at (10,64,6), one
            // step SOUTH. Only a registered wall-buy frame makes that block protected.
            if (supportPos.equals(pos) && isRegisteredWallBuy(frame)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Frames are matched by UUID string. A frame counts if either the active map or the selected
     * map lists it, and empty map names are skipped.
     */
    private static boolean isRegisteredWallBuy(ItemFrame frame) {
        String uuid = frame.getUUID().toString();
        String active = ZombieMapManager.getActiveMap();
        if (!active.isEmpty() && frameRegisteredOnMap(active, uuid)) return true;
        String selected = ZombieMapManager.getSelectedMap();
        if (!selected.isEmpty() && frameRegisteredOnMap(selected, uuid)) return true;
        return false;
    }

    private static boolean frameRegisteredOnMap(String mapName, String uuid) {
        // The map name is lowercased before loading. Comparing with uuid.equals means a wall buy
        // without a frame UUID simply does not match.
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase());
        for (WallBuyData w : data.wallBuys) {
            if (uuid.equals(w.itemFrameUUID)) return true;
        }
        return false;
    }
}
