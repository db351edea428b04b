package com.pelvarix;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Match-only filtering for vanilla and modded mob drops.
 *
 * While a game is in progress, item drops of round enemies and of mobs killed
 * by players in the game are suppressed. Items tagged as scrap or power-ups,
 * and the scrap item itself, are preserved.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieMatchLootFilter {
    private ZombieMatchLootFilter() {}

    /**
     * Returns false when no game is running and for players. Round enemies are always suppressed.
     * Any other mob is suppressed only when its killer is a ServerPlayer who joined the game, so a
     * null source or an environmental death keeps its drops.
     */
    private static boolean suppress(LivingEntity entity, DamageSource source) {
        if (!ZombieLobbyManager.isGameInProgress() || entity instanceof Player) {
            return false;
        }

        if (RoundEnemySpawnManager.isAnyRoundEnemy(entity)) {
            return true;
        }

        return source != null
                && source.getEntity() instanceof ServerPlayer attacker
                && ZombieLobbyManager.isPlayerInGame(attacker.getUUID());
    }

    /**
     * Lowest priority so this runs after other listeners that may have added drops. Both the list
     * and the event are emptied.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clearAllMobDrops(LivingDropsEvent event) {
        if (!suppress(event.getEntity(), event.getSource())) {
            return;
        }

        event.getDrops().clear();
        event.setCanceled(true);
    }

    private record DeathSpot(Vec3 position, long tick) {}

    /**
     * Each deque holds spots in order of game time, oldest first, so pruning can stop at the first
     * spot that is still fresh.
     */
    private static final Map<ResourceKey<Level>, ArrayDeque<DeathSpot>> RECENT = new HashMap<>();
    private static final int MAX_SPOTS_PER_DIMENSION = 128;
    private static final int MAX_AGE_TICKS = 8;

    /**
     * Records where suppressed mobs died, so that item entities spawned near
     * that spot within a few ticks can be cancelled as well, including loot
     * that does not go through LivingDropsEvent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRoundEnemyDeath(LivingDeathEvent event) {
        // Highest priority so the spot is recorded before any item from this death joins the
        // level. Client-side deaths are ignored.
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !suppress(event.getEntity(), event.getSource())) {
            return;
        }
        ArrayDeque<DeathSpot> spots = RECENT.computeIfAbsent(level.dimension(), k -> new ArrayDeque<>());
        spots.addLast(new DeathSpot(event.getEntity().position(), level.getGameTime()));
        while (spots.size() > MAX_SPOTS_PER_DIMENSION) spots.removeFirst();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onItemCreated(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item)
                || !(event.getLevel() instanceof ServerLevel level)
                || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        // Scrap and power-up items are let through before any spot matching, even when they land
        // on a death spot.
        if (item.getTags().contains("zombies_scrap_drop")
                || item.getTags().contains("zombies_powerup")
                || item.getItem().is(ZombieModelRegistries.SCRAP_ITEM.get())) {
            return;
        }

        ArrayDeque<DeathSpot> spots = RECENT.get(level.dimension());
        if (spots == null) return;
        // Spots older than 8 ticks are dropped from the front. For a death at tick 100, items
        // spawned from tick 100 through 108 can match; from tick 109 the spot is gone.
        long tick = level.getGameTime();
        while (!spots.isEmpty() && tick - spots.peekFirst().tick() > MAX_AGE_TICKS) spots.removeFirst();
        // Cancel items appearing within 1.5 blocks of a recent death spot
        for (DeathSpot spot : spots) {
            // The tick >= spot.tick() check skips spots stamped later than the current time. 2.25
            // is 1.5 squared, matching the squared distance.
            if (tick >= spot.tick()
                    && tick - spot.tick() <= MAX_AGE_TICKS
                    && item.position().distanceToSqr(spot.position()) <= 2.25D) {
                event.setCanceled(true);
                return;
            }
        }
    }

}
