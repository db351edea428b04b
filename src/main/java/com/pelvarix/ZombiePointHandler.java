/*
 * Handles NeoForge living-entity events for round enemies in a zombies game mode: it scales
 * damage, awards hit and kill points, shapes knockback, strips loot and experience, and runs a
 * test-dummy zombie. The handlers share state through static maps keyed by entity or player UUID.
 * The incoming-damage handler writes headshot flags and knockback marks stamped with the current
 * game tick. The knockback handler applies a mark only when its tick matches the current one. The
 * death handlers read the headshot flag to pick kill rewards and then clear the entity's headshot
 * and suppression entries. The test dummy keeps its own health pool in persistent data, gets full
 * vanilla health back after every hit, and publishes the pool through its custom name.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombiePointHandler {
    /**
     * Entity tag that marks the test dummy. onTestDummyDamage checks it to take over damage, and
     * onZombieHurt checks it to withhold hit points.
     */
    public static final String TEST_DUMMY_TAG = "zombies_test_dummy";
    /**
     * Start of the dummy's custom name. The remaining pool value is appended to it as
     * Double.toString text.
     */
    public static final String TEST_DUMMY_SYNC_PREFIX = "pelvarix:test_dummy:";
    /**
     * Size of the dummy's separate health pool. It is unrelated to the zombie's vanilla max
     * health, which is restored after every hit.
     */
    public static final double TEST_DUMMY_MAX_HEALTH = 100000.0;
    /**
     * Persistent-data key that holds the dummy's remaining pool. A missing key is read as a full
     * pool.
     */
    private static final String TEST_DUMMY_HEALTH_KEY = "pelvarix_test_dummy_health";

    /**
     * Returns false for a null enemy and for an enemy with no recorded hit. onZombieHurt records
     * the flag only for custom round enemies and for Zombie instances.
     */
    public static boolean wasLastHitHeadshot(LivingEntity enemy) {
        return enemy != null && LAST_HIT_WAS_HEADSHOT.getOrDefault(enemy.getUUID(), false);
    }

    /**
     * Drops the recorded headshot flag so a later read returns false. Does nothing for a null
     * enemy.
     */
    public static void clearTrialHeadshot(LivingEntity enemy) {
        if (enemy != null) {
            LAST_HIT_WAS_HEADSHOT.remove(enemy.getUUID());
        }
    }

    /**
     * Headshot result of the most recent qualifying hit on each enemy. Every recorded hit
     * overwrites it. The death handlers read it to pick headshot rewards and remove it afterwards.
     */
    private static final Map<java.util.UUID, Boolean> LAST_HIT_WAS_HEADSHOT = new HashMap<>();
    /**
     * Game tick of a plain direct melee hit on an enemy. Knockback in that same tick is cancelled.
     * An entry from an earlier tick is discarded, without effect, when the next knockback event
     * arrives.
     */
    private static final Map<java.util.UUID, Long> MELEE_KNOCKBACK_SUPPRESSION_TICKS = new HashMap<>();
    /**
     * One-shot flags. The next knockback event for a flagged enemy is cancelled whatever its tick,
     * and the flag is consumed.
     */
    private static final Set<java.util.UUID> SCRIPTED_KNOCKBACK_SUPPRESSION = new HashSet<>();
    /**
     * Pending knockback scale for an enemy hit as the primary melee target by a player with Melee
     * Macchiato. It applies only in the tick it was recorded.
     */
    private static final Map<java.util.UUID, MeleeKnockbackScale> MELEE_MACCHIATO_KNOCKBACK_TICKS = new HashMap<>();

    /**
     * gameTime must equal the enemy level's current game time for multiplier to take effect.
     */
    private record MeleeKnockbackScale(long gameTime, double multiplier) {
    }

    /**
     * Game tick at which a player took damage from a round enemy, unless Vulture cloud protection
     * applied. Knockback on that player in the same tick is scaled by the configured multiplier.
     */
    private static final Map<java.util.UUID, Long> ROUND_ENEMY_PLAYER_KNOCKBACK_TICKS = new HashMap<>();
    /**
     * For each player, the entity they clicked to attack and the tick they did it. onZombieHurt
     * uses it to tell that entity apart from other entities that take direct melee damage from the
     * player in the same tick.
     */
    private static final Map<java.util.UUID, PrimaryMeleeTarget> PRIMARY_MELEE_TARGETS = new HashMap<>();

    private record PrimaryMeleeTarget(java.util.UUID targetId, long gameTime) {
    }

    private ZombiePointHandler() {
    }

    /**
     * Lowest priority lets other listeners add drops first. This listener then empties whatever
     * list remains and also cancels the event for round, trial and turned enemies.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onZombieDrops(LivingDropsEvent event) {
        if (isRoundZombie(event.getEntity()) || RoundEnemySpawnManager.isCustomRoundEnemy(event.getEntity())
                || TrialManager.isTrialEnemy(event.getEntity()) || TaczCompatibility.isAlternateAmmoTurned(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    /**
     * Uses the same enemy test as onZombieDrops, so these enemies give no experience orbs either.
     */
    @SubscribeEvent
    public static void onZombieExperience(LivingExperienceDropEvent event) {
        if (isRoundZombie(event.getEntity()) || RoundEnemySpawnManager.isCustomRoundEnemy(event.getEntity())
                || TrialManager.isTrialEnemy(event.getEntity()) || TaczCompatibility.isAlternateAmmoTurned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * AttackEntityEvent fires before the attack's damage is applied. The record stored here is
     * therefore in place when onZombieHurt sees the resulting damage in the same tick.
     */
    @SubscribeEvent
    public static void onPrimaryMeleeAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity enemy)
                || !TaczCompatibility.isZombiesDamageTarget(enemy)) {
            return;
        }
        PRIMARY_MELEE_TARGETS.put(player.getUUID(), new PrimaryMeleeTarget(enemy.getUUID(), enemy.level().getGameTime()));
    }

    /**
     * Ignores a null enemy. The flag stays set until the enemy's next knockback event or until
     * clearEnemyKnockbackSuppression or a death handler removes it.
     */
    public static void suppressNextEnemyKnockback(LivingEntity enemy) {
        if (enemy == null) {
            return;
        }
        SCRIPTED_KNOCKBACK_SUPPRESSION.add(enemy.getUUID());
    }

    public static void clearEnemyKnockbackSuppression(LivingEntity enemy) {
        if (enemy != null) {
            SCRIPTED_KNOCKBACK_SUPPRESSION.remove(enemy.getUUID());
        }
    }

    /**
     * Players and enemies are handled separately, and the player branch always returns. For
     * enemies the checks run in priority order: a scripted suppression flag, then a Melee
     * Macchiato scale, then a plain melee suppression mark. Only the first matching check acts.
     */
    @SubscribeEvent
    public static void onRoundEnemyKnockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // remove consumes the mark, so one damaging hit affects at most one knockback event. A
            // mark from an earlier tick is dropped without effect.
            Long hitTick = ROUND_ENEMY_PLAYER_KNOCKBACK_TICKS.remove(player.getUUID());
            if (hitTick != null && hitTick == player.level().getGameTime()) {
                // A negative configured value is clamped to 0, which cancels knockback. A value of
                // 0.5 turns a strength of 0.4 into 0.2.
                double multiplier = Math.max(0.0, ZombiesConfig.INSTANCE.zombiePlayerKnockbackMultiplier.get());
                if (multiplier <= 0.0) {
                    event.setCanceled(true);
                } else {
                    event.setStrength((float) (event.getStrength() * multiplier));
                }
            }
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity enemy) || !TaczCompatibility.isZombiesDamageTarget(enemy)) {
            return;
        }
        // Set.remove returns true only if the flag was present, so this test both checks and
        // consumes the scripted suppression.
        if (SCRIPTED_KNOCKBACK_SUPPRESSION.remove(enemy.getUUID())) {
            event.setCanceled(true);
            return;
        }
        // Consumed even when stale. A multiplier of 2.0 doubles the strength, and a negative
        // configured value becomes 0 and cancels the knockback.
        MeleeKnockbackScale meleeMacchiatoScale = MELEE_MACCHIATO_KNOCKBACK_TICKS.remove(enemy.getUUID());
        if (meleeMacchiatoScale != null && meleeMacchiatoScale.gameTime() == enemy.level().getGameTime()) {
            double multiplier = Math.max(0.0, meleeMacchiatoScale.multiplier());
            if (multiplier <= 0.0) {
                event.setCanceled(true);
            } else {
                event.setStrength((float) (event.getStrength() * multiplier));
            }
            return;
        }
        // Plain melee hits without Melee Macchiato cancel knockback only in the tick they were
        // recorded.
        Long meleeTick = MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(enemy.getUUID());
        if (meleeTick != null && meleeTick == enemy.level().getGameTime()) {
            event.setCanceled(true);
        }
    }

    /**
     * Damage of zero or less is ignored. The attacker falls back to the direct entity when the
     * source has no causing entity, so a round enemy that is the direct entity still counts.
     */
    @SubscribeEvent
    public static void onPlayerHitByRoundEnemy(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }

        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            attacker = event.getSource().getDirectEntity();
        }
        if (attacker instanceof LivingEntity living
                && RoundEnemySpawnManager.isAnyRoundEnemy(living)
                && !ZombiePerkManager.isProtectedByVultureCloud(player)) {
            ROUND_ENEMY_PLAYER_KNOCKBACK_TICKS.put(player.getUUID(), player.level().getGameTime());
        }
    }

    /**
     * Steps run in a fixed order. Knockback bookkeeping comes first, then secondary melee
     * cancellation, then the Pack-a-Punch multiplier, then a branch by enemy kind that applies
     * headshot or body multipliers and may record the hit and award points.
     */
    @SubscribeEvent
    public static void onZombieHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof LivingEntity enemy
                && TaczCompatibility.isZombiesDamageTarget(enemy)) {
            // Turned enemies and damage of zero or less leave before any map is touched.
            if (TaczCompatibility.isAlternateAmmoTurned(enemy) || event.getAmount() <= 0.0F) {
                return;
            }

            // Damage that resolvePlayer cannot trace to a player, such as mob or environment
            // damage, is not modified or scored.
            ServerPlayer player = resolvePlayer(event.getSource());
            if (player == null) {
                return;
            }

            // True only for player-attack damage delivered by the player's own body, so a
            // projectile owned by the player does not qualify.
            boolean directPlayerMelee = event.getSource().is(DamageTypes.PLAYER_ATTACK) && event.getSource().getDirectEntity() == player;
            boolean meleeMacchiato = ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.MELEE_MACCHIATO);
            boolean popShockChainDamage = GobblegumManager.isPopShockChainDamage(player);
            PrimaryMeleeTarget primary = PRIMARY_MELEE_TARGETS.get(player.getUUID());
            // True when this enemy is the entity the player clicked in this very tick.
            boolean primaryDirectMelee = directPlayerMelee
                    && primary != null
                    && primary.gameTime() == enemy.level().getGameTime()
                    && primary.targetId().equals(enemy.getUUID());
            // Any hit other than a primary Macchiato melee hit clears a pending scale, so an older
            // scale cannot apply to a later knockback.
            if (primaryDirectMelee && meleeMacchiato) {
                MELEE_MACCHIATO_KNOCKBACK_TICKS.put(
                        enemy.getUUID(),
                        new MeleeKnockbackScale(
                                enemy.level().getGameTime(),
                                ZombiesConfig.INSTANCE.meleeMacchiatoKnockbackMultiplier.get()));
            } else {
                MELEE_MACCHIATO_KNOCKBACK_TICKS.remove(enemy.getUUID());
            }
            // Pop Shock chain damage and Melee Macchiato holders skip this branch. Their hits
            // neither suppress knockback nor are cancelled as secondary hits.
            if (directPlayerMelee && !popShockChainDamage && !meleeMacchiato) {
                MELEE_KNOCKBACK_SUPPRESSION_TICKS.put(enemy.getUUID(), enemy.level().getGameTime());
                // The player clicked a different entity this tick, so this direct melee damage is
                // cancelled outright. If no primary target was recorded this tick, the hit goes
                // ahead.
                if (primary != null
                        && primary.gameTime() == enemy.level().getGameTime()
                        && !primary.targetId().equals(enemy.getUUID())) {
                    event.setCanceled(true);
                    return;
                }
            } else {
                MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(enemy.getUUID());
            }
            // Runs before the headshot and body multipliers, so those later steps receive the
            // amount already scaled by Pack-a-Punch.
            applyPackAPunchDamageMultiplier(event, player);

            // Humanoid targets receive the multipliers only. No headshot flag, trial hit or points
            // are recorded for them.
            if (TaczCompatibility.isHumanoidTarget(enemy)) {
                // An active Head Drama counts every hit as a headshot without checking the view
                // ray.
                boolean headshot = GobblegumManager.isHeadDramaActive(player) || isHeadshot(player, enemy);
                if (headshot) {
                    event.setAmount(ZombieAugmentManager.applyDeadshotCriticalAugments(
                            player,
                            enemy,
                            ZombiePerkManager.applyDeadshotHeadshotMultiplier(player, event.getSource(), event.getAmount())));
                } else {
                    event.setAmount(ZombiePerkManager.applyDoubleTapBodyDamageMultiplier(
                            player,
                            event.getSource(),
                            event.getAmount()));
                }
                return;
            }

            // Custom round enemies record the headshot flag and a trial hit, get the multipliers,
            // and then may earn hit points.
            if (RoundEnemySpawnManager.isCustomRoundEnemy(enemy)) {
                boolean headshot = GobblegumManager.isHeadDramaActive(player) || isHeadshot(player, enemy);
                LAST_HIT_WAS_HEADSHOT.put(enemy.getUUID(), headshot);
                TrialManager.recordHit(player, enemy);
                if (headshot) {
                    event.setAmount(ZombieAugmentManager.applyDeadshotCriticalAugments(
                            player,
                            enemy,
                            ZombiePerkManager.applyDeadshotHeadshotMultiplier(player, event.getSource(), event.getAmount())));
                } else {
                    event.setAmount(ZombiePerkManager.applyDoubleTapBodyDamageMultiplier(
                            player,
                            event.getSource(),
                            event.getAmount()));
                }
                // Points require a running game that includes this player. Death Machine use,
                // either active or held in the main hand, earns nothing per hit.
                boolean eligibleForPoints = ZombieLobbyManager.isGameInProgress()
                        && ZombieLobbyManager.isPlayerInGame(player.getUUID());
                if (eligibleForPoints && !ZombieWeaponAmmoManager.isDeathMachineActive(player)
                        && !ZombieWeaponAmmoManager.isDeathMachineWeapon(player.getMainHandItem())) {
                    // The same configured amount goes to the player and to the team total.
                    int hitPoints = ZombiesConfig.INSTANCE.pointsPerHit.get();
                    ZombiePlayerStats.addPoints(player, hitPoints);
                    PowerupManager.addTeamPoints(hitPoints);
                }
                return;
            }

            // Other non-Zombie targets can score a headshot only if they are round enemies.
            // Nothing is recorded and no points are awarded for them.
            if (!(enemy instanceof Zombie zombie)) {
                boolean headshot = RoundEnemySpawnManager.isAnyRoundEnemy(enemy)
                        && (GobblegumManager.isHeadDramaActive(player) || isHeadshot(player, enemy));
                if (headshot) {
                    event.setAmount(ZombieAugmentManager.applyDeadshotCriticalAugments(
                            player,
                            enemy,
                            ZombiePerkManager.applyDeadshotHeadshotMultiplier(player, event.getSource(), event.getAmount())));
                } else {
                    event.setAmount(ZombiePerkManager.applyDoubleTapBodyDamageMultiplier(
                            player,
                            event.getSource(),
                            event.getAmount()));
                }
                return;
            }
            // Zombie instances, including the test dummy and trial zombies, always record the
            // headshot flag and the trial hit.
            boolean headshot = GobblegumManager.isHeadDramaActive(player) || isHeadshot(player, zombie);
            LAST_HIT_WAS_HEADSHOT.put(zombie.getUUID(), headshot);
            TrialManager.recordHit(player, zombie);
            if (headshot) {
                event.setAmount(ZombieAugmentManager.applyDeadshotCriticalAugments(
                        player,
                        zombie,
                        ZombiePerkManager.applyDeadshotHeadshotMultiplier(player, event.getSource(), event.getAmount())));
            } else {
                event.setAmount(ZombiePerkManager.applyDoubleTapBodyDamageMultiplier(
                        player,
                        event.getSource(),
                        event.getAmount()));
            }

            // Dummy and trial zombies get the multipliers and recording but no points.
            if (zombie.getTags().contains(TEST_DUMMY_TAG) || TrialManager.isTrialEnemy(zombie)) {
                return;
            }

            boolean eligibleForZombiePoints = ZombieLobbyManager.isGameInProgress()
                    && ZombieLobbyManager.isPlayerInGame(player.getUUID());
            if (eligibleForZombiePoints && !ZombieWeaponAmmoManager.isDeathMachineActive(player)
                    && !ZombieWeaponAmmoManager.isDeathMachineWeapon(player.getMainHandItem())) {
                int hitPoints = ZombiesConfig.INSTANCE.pointsPerHit.get();
                ZombiePlayerStats.addPoints(player, hitPoints);
                PowerupManager.addTeamPoints(hitPoints);
            }
        }
    }

    /**
     * Lowest priority places this after onZombieHurt's default priority, so the amount it sees
     * already includes every multiplier. A hit that onZombieHurt cancelled as a secondary melee
     * hit does not reach this listener, because it does not ask for cancelled events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTestDummyDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Zombie dummy) || !dummy.getTags().contains(TEST_DUMMY_TAG)) {
            return;
        }

        if (event.getAmount() <= 0.0F) {
            return;
        }

        float damage = event.getAmount();
        // A dummy without the key, for example one tagged by other means, starts from the full
        // pool.
        double remainingBefore = dummy.getPersistentData().contains(TEST_DUMMY_HEALTH_KEY)
                ? dummy.getPersistentData().getDouble(TEST_DUMMY_HEALTH_KEY)
                : TEST_DUMMY_MAX_HEALTH;
        // Damage is capped at what remains. With 30 left and a 50 hit, actualDamage is 30 and
        // remaining becomes 0. Further hits on an empty pool remove nothing, but the indicator
        // still shows the raw 50.
        double actualDamage = Math.min(Math.max(0.0, damage), Math.max(0.0, remainingBefore));
        double remaining = Math.max(0.0, remainingBefore - actualDamage);
        dummy.getPersistentData().putDouble(TEST_DUMMY_HEALTH_KEY, remaining);
        // The indicator receives the raw damage and the pool value before the hit, clamped into
        // float range.
        ZombieDamageIndicatorManager.showDamageIndicator(dummy, event.getSource(), damage,
                (float) Math.min(Float.MAX_VALUE, Math.max(0.0, remainingBefore)));

        updateTestDummySyncMarker(dummy, remaining);

        // The event amount is zeroed and vanilla health refilled, so the dummy never dies from
        // vanilla health. Clearing its movement keeps hits from pushing it.
        event.setAmount(0.0F);
        dummy.setHealth(dummy.getMaxHealth());
        dummy.setDeltaMovement(Vec3.ZERO);
    }

    // Stores the remaining dummy health in a hidden custom name.
    private static void updateTestDummySyncMarker(Zombie dummy, double remainingHealth) {
        if (dummy == null) {
            return;
        }

        // The value is clamped to 0..TEST_DUMMY_MAX_HEALTH. A full dummy gets the text
        // "pelvarix:test_dummy:100000.0".
        double clamped = Math.max(0.0, Math.min(TEST_DUMMY_MAX_HEALTH, remainingHealth));
        dummy.setCustomName(Component.literal(TEST_DUMMY_SYNC_PREFIX + Double.toString(clamped)));
        dummy.setCustomNameVisible(false);
    }

    /**
     * Returns false for a null player or a failed creation, and otherwise the result of adding the
     * entity. The dummy spawns 2.5 blocks in front of the player horizontally and faces back
     * toward them.
     */
    public static boolean spawnTestDummy(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        Zombie dummy = EntityType.ZOMBIE.create(level);
        if (dummy == null) {
            return false;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        // A player looking almost straight up or down has a near-zero horizontal vector that
        // cannot be normalized usefully, so the +Z direction is used instead.
        if (horizontal.lengthSqr() < 1.0E-6) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        // Example: a look vector of (0.6, -0.8, 0) flattens to (0.6, 0, 0), normalizes to (1, 0,
        // 0) and scales to (2.5, 0, 0).
        horizontal = horizontal.normalize().scale(2.5);
        Vec3 spawn = player.position().add(horizontal);

        dummy.moveTo(spawn.x, spawn.y, spawn.z, player.getYRot() + 180.0F, 0.0F);
        dummy.addTag(TEST_DUMMY_TAG);
        dummy.setNoAi(true);
        dummy.setPersistenceRequired();
        dummy.setSilent(true);
        // The pool and the name marker are set before the entity is added, so the dummy enters the
        // world already carrying a full pool.
        dummy.getPersistentData().putDouble(TEST_DUMMY_HEALTH_KEY, TEST_DUMMY_MAX_HEALTH);
        updateTestDummySyncMarker(dummy, TEST_DUMMY_MAX_HEALTH);

        return level.addFreshEntity(dummy);
    }

    /**
     * Trial enemies and null arguments get nothing. Otherwise the method rolls a self-revive kit
     * drop, rolls a scrap drop for the killer and always notifies PowerupManager, even when
     * vultureKiller is null. The death handlers call it before clearing LAST_HIT_WAS_HEADSHOT, so
     * the critical check can still read the flag.
     */
    public static void handleRoundEnemyNaturalRewards(ServerLevel level, LivingEntity enemy, ServerPlayer vultureKiller) {
        if (level == null || enemy == null || TrialManager.isTrialEnemy(enemy)) {
            return;
        }
        boolean selfReviveDropsEnabled = ZombiesConfig.INSTANCE.selfReviveDropsEnabled.get();
        // The chance is clamped to 0..100. Because nextDouble is below 1, multiplying it by 100
        // and comparing gives a 25 percent roll for a chance of 25.
        double selfReviveDropChancePercent = Math.max(
                0.0,
                Math.min(100.0, ZombiesConfig.INSTANCE.selfReviveDropChancePercent.get()));
        if (selfReviveDropsEnabled
                && selfReviveDropChancePercent > 0.0
                && level.random.nextDouble() * 100.0 < selfReviveDropChancePercent) {
            net.minecraft.world.entity.item.ItemEntity kitDrop = new net.minecraft.world.entity.item.ItemEntity(
                    level,
                    enemy.getX(),
                    enemy.getY() + 0.15,
                    enemy.getZ(),
                    new net.minecraft.world.item.ItemStack(ZombieModelRegistries.SELFRVIVE_ITEM.get()));
            kitDrop.setDefaultPickUpDelay();
            level.addFreshEntity(kitDrop);
        }

        // Example: a base of 5 with multipliers 2 and 1.5 gives 15. A critical multiplier of 2
        // raises it to 30. The comparison caps the chance at 100.
        double scrapChance = ZombiesConfig.INSTANCE.scrapDropChancePercent.get()
                * ZombiePerkManager.getVultureAidScrapChanceMultiplier(vultureKiller)
                * GobblegumManager.getSalvageDropChanceMultiplier(vultureKiller);
        boolean criticalVultureKill = vultureKiller != null
                && (GobblegumManager.isHeadDramaActive(vultureKiller)
                || LAST_HIT_WAS_HEADSHOT.getOrDefault(enemy.getUUID(), false));
        if (criticalVultureKill) {
            scrapChance *= ZombieAugmentManager.getVultureCriticalSalvageMultiplier(vultureKiller);
        }
        // Scrap needs a resolved player killer and scrap enabled in the config, whatever the
        // computed chance.
        if (vultureKiller != null
                && ZombiesConfig.INSTANCE.scrapEnabled.get()
                && level.random.nextDouble() * 100.0 < Math.min(100.0, scrapChance)) {
            ZombiePlayerStats.spawnScrapDrop(level, enemy.position(), vultureKiller);
        }
        PowerupManager.onZombieKilled(level, enemy);
    }

    /**
     * Handles deaths of custom round enemies. A turned enemy only has its entries cleared and is
     * neither rewarded nor counted toward the round.
     */
    @SubscribeEvent
    public static void onCustomRoundEnemyDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity enemy) || !RoundEnemySpawnManager.isCustomRoundEnemy(enemy)) {
            return;
        }

        if (TaczCompatibility.isAlternateAmmoTurned(enemy)) {
            LAST_HIT_WAS_HEADSHOT.remove(enemy.getUUID());
            MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(enemy.getUUID());
            SCRIPTED_KNOCKBACK_SUPPRESSION.remove(enemy.getUUID());
            return;
        }

        // Only a player resolved from the damage source gets natural-reward scrap. A kill by a
        // friendly wolf passes null there, but powerups are still processed.
        ServerPlayer dropKiller = resolvePlayer(event.getSource());
        if (enemy.level() instanceof ServerLevel level) {
            handleRoundEnemyNaturalRewards(level, enemy, dropKiller);
        }

        ServerPlayer player = dropKiller;
        boolean lunaKill = false;
        // When no player caused the kill, the owner of a friendly wolf gets the credit. This is
        // marked as a Luna kill.
        if (player == null) {
            player = ZombiePerkManager.resolveFriendlyWolfOwner(event.getSource());
            lunaKill = player != null;
        }
        if (player != null
                && ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            boolean headshot = GobblegumManager.isHeadDramaActive(player)
                    || LAST_HIT_WAS_HEADSHOT.getOrDefault(enemy.getUUID(), false);
            boolean meleeKill = !lunaKill
                    && event.getSource().is(DamageTypes.PLAYER_ATTACK)
                    && event.getSource().getDirectEntity() == player;
            boolean deathMachineKill = !lunaKill
                    && (ZombieWeaponAmmoManager.isDeathMachineActive(player)
                            || ZombieWeaponAmmoManager.isDeathMachineWeapon(player.getMainHandItem()));
            ZombiePlayerStats.recordZombieKill(player, !lunaKill && headshot);
            // Reward priority: a Luna kill, then a Death Machine kill, then a melee kill, then a
            // headshot, then the base amount. A melee kill that was also a headshot pays melee
            // points plus the augment bonus.
            int killReward;
            if (lunaKill) {
                killReward = ZombiesConfig.INSTANCE.bloodWolfKillPoints.get();
            } else if (deathMachineKill) {
                killReward = ZombiesConfig.INSTANCE.deathMachineKillPoints.get();
            } else if (meleeKill) {
                killReward = ZombiesConfig.INSTANCE.pointsPerMeleeKill.get()
                        + ZombieAugmentManager.getMeleeKillBonusPoints(player);
            } else if (headshot) {
                killReward = ZombiesConfig.INSTANCE.pointsPerHeadshotKill.get();
            } else {
                killReward = ZombiesConfig.INSTANCE.pointsPerKill.get();
            }
            if (lunaKill) {
                ZombieAugmentManager.onLunaKill(player, enemy);
            } else {
                ZombieAugmentManager.onRoundEnemyKilled(player, enemy, event.getSource(), meleeKill);
            }
            // A zero reward skips addPoints but still syncs the HUD. The team total is updated
            // either way.
            if (killReward != 0) {
                ZombiePlayerStats.addPoints(player, killReward);
            } else if (enemy.level() instanceof ServerLevel level) {
                ZombieRoundManager.syncHud(level);
            }
            PowerupManager.addTeamPoints(killReward);
        }
        // Trial kill recording needs only a non-wolf player. It happens even when no game is
        // running or the player is not in it.
        if (player != null && !lunaKill) {
            TrialManager.recordEquipmentKill(player, event.getSource());
            TrialManager.recordRegularKill(
                    player,
                    GobblegumManager.isHeadDramaActive(player)
                            || LAST_HIT_WAS_HEADSHOT.getOrDefault(enemy.getUUID(), false),
                    event.getSource().is(DamageTypes.PLAYER_ATTACK)
                            && !ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage());
        }

        // Clearing comes after every read of the headshot flag. The round manager is told about
        // every non-turned custom enemy death, whoever made the kill.
        LAST_HIT_WAS_HEADSHOT.remove(enemy.getUUID());
        MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(enemy.getUUID());
        SCRIPTED_KNOCKBACK_SUPPRESSION.remove(enemy.getUUID());
        if (enemy.level() instanceof ServerLevel level) {
            ZombieRoundManager.onZombieKilled(level);
        }
    }

    /**
     * Same flow as onCustomRoundEnemyDeath, but for vanilla Zombie entities tagged "round_zombie".
     * resolvePlayer is called twice on the same source and returns the same player both times. A
     * zero reward syncs the HUD through the player's own level.
     */
    @SubscribeEvent
    public static void onZombieDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Zombie zombie) || !zombie.getTags().contains("round_zombie")) {
            return;
        }

        if (TaczCompatibility.isAlternateAmmoTurned(zombie)) {
            LAST_HIT_WAS_HEADSHOT.remove(zombie.getUUID());
            MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(zombie.getUUID());
            SCRIPTED_KNOCKBACK_SUPPRESSION.remove(zombie.getUUID());
            return;
        }

        ServerPlayer vultureKiller = resolvePlayer(event.getSource());
        if (zombie.level() instanceof ServerLevel level) {
            handleRoundEnemyNaturalRewards(level, zombie, vultureKiller);
        }

        ServerPlayer player = resolvePlayer(event.getSource());
        boolean lunaKill = false;
        if (player == null) {
            player = ZombiePerkManager.resolveFriendlyWolfOwner(event.getSource());
            lunaKill = player != null;
        }
        if (player != null
                && ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            boolean headshot = GobblegumManager.isHeadDramaActive(player)
                    || LAST_HIT_WAS_HEADSHOT.getOrDefault(zombie.getUUID(), false);
            boolean meleeKill = !lunaKill
                    && event.getSource().is(DamageTypes.PLAYER_ATTACK)
                    && event.getSource().getDirectEntity() == player;
            boolean deathMachineKill = !lunaKill
                    && (ZombieWeaponAmmoManager.isDeathMachineActive(player)
                            || ZombieWeaponAmmoManager.isDeathMachineWeapon(player.getMainHandItem()));
            ZombiePlayerStats.recordZombieKill(player, !lunaKill && headshot);
            int killReward;
            if (lunaKill) {
                killReward = ZombiesConfig.INSTANCE.bloodWolfKillPoints.get();
            } else if (deathMachineKill) {
                killReward = ZombiesConfig.INSTANCE.deathMachineKillPoints.get();
            } else if (meleeKill) {
                killReward = ZombiesConfig.INSTANCE.pointsPerMeleeKill.get()
                        + ZombieAugmentManager.getMeleeKillBonusPoints(player);
            } else if (headshot) {
                killReward = ZombiesConfig.INSTANCE.pointsPerHeadshotKill.get();
            } else {
                killReward = ZombiesConfig.INSTANCE.pointsPerKill.get();
            }
            if (lunaKill) {
                ZombieAugmentManager.onLunaKill(player, zombie);
            } else {
                ZombieAugmentManager.onRoundEnemyKilled(player, zombie, event.getSource(), meleeKill);
            }
            if (killReward != 0) {
                ZombiePlayerStats.addPoints(player, killReward);
            } else {
                ZombieRoundManager.syncHud(player.serverLevel());
            }
            PowerupManager.addTeamPoints(killReward);
        }
        if (player != null && !lunaKill) {
            TrialManager.recordEquipmentKill(player, event.getSource());
            TrialManager.recordRegularKill(
                    player,
                    GobblegumManager.isHeadDramaActive(player)
                            || LAST_HIT_WAS_HEADSHOT.getOrDefault(zombie.getUUID(), false),
                    event.getSource().is(DamageTypes.PLAYER_ATTACK)
                            && !ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage());
        }

        LAST_HIT_WAS_HEADSHOT.remove(zombie.getUUID());
        MELEE_KNOCKBACK_SUPPRESSION_TICKS.remove(zombie.getUUID());
        SCRIPTED_KNOCKBACK_SUPPRESSION.remove(zombie.getUUID());
        if (zombie.level() instanceof ServerLevel level) {
            ZombieRoundManager.onZombieKilled(level);
        }
    }

    /**
     * Does nothing for null arguments or a Pack-a-Punch level of zero or less. Explosions take
     * their level from the explosion source rather than the held item. Explosions applied as
     * non-weapon damage and TaCZ gun damage that is not an explosion are left unscaled.
     */
    private static void applyPackAPunchDamageMultiplier(LivingIncomingDamageEvent event, ServerPlayer player) {
        if (event == null || player == null) {
            return;
        }

        net.minecraft.world.item.ItemStack weapon = player.getMainHandItem();
        boolean explosion = event.getSource().is(DamageTypeTags.IS_EXPLOSION);
        int packAPunchLevel = explosion
                ? TaczCompatibility.getPackAPunchLevelForWeaponExplosion(player, event.getSource())
                : TwoByTwoModelBlock.getPackAPunchLevel(weapon);
        if (packAPunchLevel <= 0) {
            return;
        }
        if (explosion && ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage()) {
            return;
        }
        if (TaczCompatibility.isTaczGun(weapon) && !explosion) {
            return;
        }

        event.setAmount(event.getAmount() * TwoByTwoModelBlock.getDamageMultiplier(packAPunchLevel));
    }

    /**
     * Checks in order the causing entity, the direct entity, and the owner of a direct projectile.
     * Returns null when none of them is a ServerPlayer, including for mob, wolf and environment
     * damage.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }

        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer player) {
            return player;
        }

        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) {
            return player;
        }

        return null;
    }

    private static boolean isRoundEnemy(Entity entity) {
        return RoundEnemySpawnManager.isAnyRoundEnemy(entity);
    }

    /**
     * Uses the same tag test that onZombieDeath uses to pick its zombies.
     */
    private static boolean isRoundZombie(Entity entity) {
        return entity instanceof Zombie zombie && zombie.getTags().contains("round_zombie");
    }

    // Casts the player's view ray at the target box and checks that the hit lies within the head band.
    private static boolean isHeadshot(ServerPlayer player, LivingEntity target) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        // The ray is at least 8 blocks long and otherwise 4 beyond the target, so it reaches past
        // the box. A target 10 blocks away gives 14. The ray follows the player's current view
        // however the damage arrived.
        double reach = Math.max(8.0, player.distanceTo(target) + 4.0);
        Vec3 end = start.add(look.scale(reach));

        AABB box = target.getBoundingBox();
        Optional<Vec3> hit = box.clip(start, end);
        if (hit.isEmpty()) {
            return false;
        }

        // The 0.1 floor keeps the band from collapsing on a zero-height box. For a box 1.95 tall
        // with eyes 1.74 above its bottom, headBottom is bottom+1.389 because the eye term beats
        // bottom+0.8775. headTop is capped at the box top, bottom+1.95, and a 0.02 tolerance is
        // added above it.
        double height = Math.max(0.1, box.maxY - box.minY);
        double eyeY = target.getEyeY();
        double headBottom = Math.max(box.minY + height * 0.45, eyeY - height * 0.18);
        double headTop = Math.min(box.maxY, eyeY + height * 0.24);
        double hitY = hit.get().y;
        return hitY >= headBottom && hitY <= headTop + 0.02;
    }
}
