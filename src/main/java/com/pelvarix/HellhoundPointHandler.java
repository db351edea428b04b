/*
 * Handles rewards and cleanup for wolves tagged "round_hellhound" through damage, death, drop and
 * experience events. Each positive hit from a player, directly or by a projectile, grants hit
 * points and records that player as the wolf's last damager in a shared map keyed by wolf UUID. On
 * death the killer is taken from the damage source, then from a friendly wolf's owner, then from
 * the last recorded damager. The reward type is chosen from that, and the wolf's entries are
 * cleared here and in the tracking handler before the round manager is told.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class HellhoundPointHandler {

    /**
     * Maps a hellhound's UUID to the UUID of the last player who hurt it; entries are removed when
     * the wolf dies.
     */
    private static final Map<UUID, UUID> LAST_PLAYER_DAMAGER = new HashMap<>();

    private HellhoundPointHandler() {
    }

    /**
     * Lowest priority lets this run after other listeners, so any drops they added are cleared
     * before the event is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHellhoundDrops(LivingDropsEvent event) {
        if (!isRoundHellhound(event.getEntity())) {
            return;
        }

        event.getDrops().clear();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHellhoundExperience(LivingExperienceDropEvent event) {
        if (isRoundHellhound(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onHellhoundHurt(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Wolf wolf) || !wolf.getTags().contains("round_hellhound")) {
            return;
        }

        // Zero or negative damage neither pays hit points nor updates the last damager.
        if (event.getAmount() <= 0.0f) {
            return;
        }

        ServerPlayer player = resolvePlayer(event.getSource());
        if (player == null) {
            return;
        }

        LAST_PLAYER_DAMAGER.put(wolf.getUUID(), player.getUUID());
        ZombiePlayerStats.addPoints(player, ZombiesConfig.INSTANCE.pointsPerHit.get());
    }

    @SubscribeEvent
    public static void onHellhoundDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Wolf wolf) || !wolf.getTags().contains("round_hellhound")) {
            return;
        }

        // A wolf killed while alternate-ammo turned gets no rewards, no natural rewards and no
        // round-manager notification; only its tracking state is cleared.
        if (TaczCompatibility.isAlternateAmmoTurned(wolf)) {
            LAST_PLAYER_DAMAGER.remove(wolf.getUUID());
            HellhoundTrackingHandler.clearTracking(wolf.getUUID());
            return;
        }

        DamageSource source = event.getSource();
        ServerPlayer player = resolvePlayer(source);
        boolean lunaKill = false;
        // A kill counts as a Luna kill only when no player came from the damage source but a
        // friendly wolf's owner did.
        if (player == null) {
            player = ZombiePerkManager.resolveFriendlyWolfOwner(source);
            lunaKill = player != null;
        }
        if (player == null && wolf.level() instanceof ServerLevel level) {
            // Falls back to the last recorded damager; if that player is offline the lookup yields
            // null and no points are paid.
            UUID lastPlayerId = LAST_PLAYER_DAMAGER.get(wolf.getUUID());
            if (lastPlayerId != null) {
                player = level.getServer().getPlayerList().getPlayer(lastPlayerId);
            }
        }

        if (wolf.level() instanceof ServerLevel level) {
            // Natural rewards run even when no player was found, receiving a null player.
            ZombiePointHandler.handleRoundEnemyNaturalRewards(level, wolf, player);
        }
        if (player != null) {
            // Melee needs the player-attack damage type and not a Luna kill. Example: a sword kill
            // pays the melee amount, an arrow kill pays the normal amount, and a friendly-wolf
            // kill pays the blood-wolf amount.
            boolean meleeKill = !lunaKill && source.is(DamageTypes.PLAYER_ATTACK);
            int reward = lunaKill
                    ? ZombiesConfig.INSTANCE.bloodWolfKillPoints.get()
                    : meleeKill
                    ? ZombiesConfig.INSTANCE.hellhoundPointsPerMeleeKill.get()
                    : ZombiesConfig.INSTANCE.hellhoundPointsPerKill.get();
            TrialManager.recordEquipmentKill(player, source);
            TrialManager.recordRegularKill(player, false,
                    meleeKill && !ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage());
            ZombiePlayerStats.recordZombieKill(player, false);
            if (lunaKill) {
                ZombieAugmentManager.onLunaKill(player, wolf);
            } else {
                ZombieAugmentManager.onRoundEnemyKilled(player, wolf, source, meleeKill);
            }
            ZombiePlayerStats.addPoints(player, reward);
            PowerupManager.addTeamPoints(reward);
        }

        LAST_PLAYER_DAMAGER.remove(wolf.getUUID());
        HellhoundTrackingHandler.clearTracking(wolf.getUUID());

        if (wolf.level() instanceof ServerLevel level) {
            ZombieRoundManager.onHellhoundKilled(level);
        }
    }

    /**
     * Checks in order the attributed entity, the direct entity, then a projectile's owner; damage
     * from mobs or the environment yields null.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer sourcePlayer) {
            return sourcePlayer;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }

        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }

        return null;
    }

    private static boolean isRoundHellhound(LivingEntity entity) {
        return entity instanceof Wolf wolf && wolf.getTags().contains("round_hellhound");
    }
}
