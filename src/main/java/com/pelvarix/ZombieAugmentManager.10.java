package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds per-player augment state in static maps keyed by UUID, with times stored as game ticks.
 * The state lives until the match ends or the player leaves.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    /**
     * Fixed ids let these modifiers be found and removed later by id.
     */
    private static final ResourceLocation JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID = PelvaRix.loc("augment_juggernog_extra_health");
    private static final ResourceLocation SPEED_COLA_RELOAD_MOVE_MODIFIER_ID = PelvaRix.loc("augment_speed_cola_reload_move");
    private static final ResourceLocation SPEED_COLA_RELOAD_SPEED_MARKER_ID = PelvaRix.loc("augment_speed_cola_reload_speed_marker");
    private static final ResourceLocation DEADSHOT_RECOIL_MARKER_ID = PelvaRix.loc("augment_deadshot_recoil_marker");
    private static final Map<UUID, Long> JUGGERNOG_REGEN_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, DamageWindowState> JUGGERNOG_REGEN_DAMAGE_WINDOWS = new HashMap<>();
    private static final Map<UUID, Long> SPEED_RELOAD_MOVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> ELECTRIC_CLIP_KILLS = new HashMap<>();
    private static final Map<UUID, ArcState> ELECTRIC_ARCS = new HashMap<>();
    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    private static final List<StaticFieldState> STATIC_FIELDS = new ArrayList<>();
    private static final Map<UUID, ConsecutiveHitState> CONSECUTIVE_HITS = new HashMap<>();
    private static final Map<UUID, GunShotState> GUN_SHOTS = new HashMap<>();
    private static final List<PendingAmmoRefund> PENDING_AMMO_REFUNDS = new ArrayList<>();
    private static final Map<UUID, Long> LAST_DOUBLE_TAP_KILL_TICK = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, PhdPlayerState> PHD_STATES = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> BULL_RUSH_PLAYER_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_IMMUNITY_UNTIL = new HashMap<>();
    private static final Set<UUID> AUGMENT_DAMAGE_GUARD = new HashSet<>();
    private static final Set<UUID> CONDUCTIVE_CHAIN_GUARD = new HashSet<>();
    private static final Set<UUID> ELEMENTAL_EQUIPMENT_GUARD = new HashSet<>();
    private static final Map<UUID, Long> WIDOW_SLOW_FIELD_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> WIDOW_WAIL_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> FRIENDLY_SPIDERS = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> BABY_WOLVES = new HashMap<>();
    private static final Map<UUID, Integer> BLOOD_WOLF_BABY_KILL_COUNTS = new HashMap<>();
    private static final List<BloodMendOrbState> BLOOD_MEND_ORBS = new ArrayList<>();
    private static final Map<UUID, BleedState> BLEEDS = new HashMap<>();
    private static final Set<UUID> ENRAGED_LUNA_OWNERS = new HashSet<>();
    private static final Map<UUID, Integer> MULE_PAP_FAILURES = new HashMap<>();
    private static final Map<UUID, Integer> STAMIN_CHARGE_TICKS = new HashMap<>();
    private static final Set<UUID> STAMIN_CHARGED = new HashSet<>();
    private static final Set<UUID> STAMIN_FIRE_SLIDES = new HashSet<>();
    private static final Set<UUID> STAMIN_WAS_SLIDING = new HashSet<>();
    private static final Map<UUID, Long> STAMIN_DAMAGE_SPEED_UNTIL = new HashMap<>();
    private static final Map<UUID, Double> FIELD_UPGRADE_CHARGE_CREDITS = new HashMap<>();
    private static final Map<UUID, Long> LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL = new HashMap<>();
    private static final Map<UUID, TurnedFleshDrop> TURNED_FLESH_DROPS = new HashMap<>();

    private record DamageWindowState(long windowStartTick, double totalDamage) {
    }

    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {
    }

    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {
    }

    private static void applyBullRush(ServerPlayer player, LivingEntity enemy, long now, PlayerEnemyKey key) {
        float damage = ((Double) ZombiesConfig.INSTANCE.augmentPhdMajorBullRushDamage.get()).floatValue();
        if (damage > 0.0F) {
            hurtAsAugment(player, enemy, damage);
        }

        Vec3 push = enemy.position().subtract(player.position());
        Vec3 horizontal = new Vec3(push.x, 0.0, push.z);
        // If the enemy stands straight above or below the player, the horizontal vector is near
        // zero and normalizing it would give no usable direction. In that case there is no push,
        // but the slowness and cooldowns still apply.
        if (horizontal.lengthSqr() > 0.000001) {
            horizontal = horizontal.normalize().scale(((Double) ZombiesConfig.INSTANCE.augmentPhdMajorBullRushPushStrength.get()).doubleValue());
            enemy.push(horizontal.x, 0.15, horizontal.z);
            // Marks the entity so its new velocity is sent to clients.
            enemy.hurtMarked = true;
        }
        // Seconds are turned into ticks at 20 per second, for example 1.5 s gives 30 ticks. There
        // is at least 1 tick. Amplifier 1 is Slowness II.
        int slowTicks = Math.max(1, (int) Math.round(((Double) ZombiesConfig.INSTANCE.augmentPhdMajorBullRushSlownessSeconds.get()).doubleValue() * 20.0));
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, slowTicks, 1, false, false));
        // Negative config values are clamped to 0, so the entry expires at now and is pruned on
        // the next pass.
        long cooldown = Math.max(0L, Math.round(((Double) ZombiesConfig.INSTANCE.augmentPhdMajorBullRushPerZombieCooldownSeconds.get()).doubleValue() * 20.0));
        long immunity = Math.max(0L, Math.round(((Double) ZombiesConfig.INSTANCE.augmentPhdMajorBullRushDamageImmunitySeconds.get()).doubleValue() * 20.0));
        // Keyed by player and enemy, so each player has a separate cooldown and immunity per
        // zombie.
        BULL_RUSH_COOLDOWN_UNTIL.put(key, now + cooldown);
        BULL_RUSH_IMMUNITY_UNTIL.put(key, now + immunity);
    }

    /**
     * An entry whose time equals now is kept; it is removed only once strictly past. Juggernog
     * damage windows are dropped 600 ticks (30 s) after they start, and hit streaks 1200 ticks (60
     * s) after the last hit, whatever the config says.
     */
    private static void pruneTimedMaps(long now) {
        CONDUCTIVE_ENEMIES.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < now);
        BULL_RUSH_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.entrySet().removeIf(entry -> now - entry.getValue().windowStartTick > 600L);
        BULL_RUSH_IMMUNITY_UNTIL.entrySet().removeIf(entry -> entry.getValue() < now);
        CONSECUTIVE_HITS.entrySet().removeIf(entry -> now - entry.getValue().lastHitTick > 1200L);
    }

    public static void onMatchEnded(MinecraftServer server) {
        if (server == null) {
            return;
        }
        clearRuntimeState(server);
    }

    /**
     * Clears every per-player entry, including entries in maps keyed by other ids where this
     * player is recorded as the owner. It then strips the attribute modifiers. A null player does
     * nothing.
     */
    public static void cleanupPlayerAfterExit(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.getUUID();
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.remove(id);
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.remove(id);
        SPEED_RELOAD_MOVE_UNTIL.remove(id);
        ELECTRIC_CLIP_KILLS.remove(id);
        ELECTRIC_ARCS.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));
        CONDUCTIVE_ENEMIES.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));
        STATIC_FIELDS.removeIf(e -> e.ownerId().equals(id));
        CONSECUTIVE_HITS.remove(id);
        GUN_SHOTS.remove(id);
        PENDING_AMMO_REFUNDS.removeIf(e -> e.playerId().equals(id));
        LAST_DOUBLE_TAP_KILL_TICK.remove(id);
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.remove(id);
        PHD_STATES.remove(id);
        BULL_RUSH_COOLDOWN_UNTIL.keySet().removeIf(e -> e.playerId().equals(id));
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.remove(id);
        BULL_RUSH_IMMUNITY_UNTIL.keySet().removeIf(e -> e.playerId().equals(id));
        AUGMENT_DAMAGE_GUARD.remove(id);
        CONDUCTIVE_CHAIN_GUARD.remove(id);
        ELEMENTAL_EQUIPMENT_GUARD.remove(id);
        WIDOW_SLOW_FIELD_UNTIL.remove(id);
        WIDOW_WAIL_NEXT_CHARGE_TICK.remove(id);
        FRIENDLY_SPIDERS.remove(id);
        BABY_WOLVES.remove(id);
        BLOOD_WOLF_BABY_KILL_COUNTS.remove(id);
        BLOOD_MEND_ORBS.removeIf(e -> e.ownerId().equals(id));
        BLEEDS.remove(id);
        ENRAGED_LUNA_OWNERS.remove(id);
        MULE_PAP_FAILURES.remove(id);
        STAMIN_CHARGE_TICKS.remove(id);
        STAMIN_CHARGED.remove(id);
        STAMIN_FIRE_SLIDES.remove(id);
        STAMIN_WAS_SLIDING.remove(id);
        STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
        FIELD_UPGRADE_CHARGE_CREDITS.remove(id);
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.remove(id);

        TURNED_FLESH_DROPS.entrySet().removeIf(e -> e.getValue().ownerId().equals(id));

        removeRuntimeModifiers(player);
    }

    /**
     * A player who joins while not in an active game is reset, so leftover state and modifiers
     * from an earlier match do not carry over.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!isPlayerInActiveGame(player)) {
            cleanupPlayerAfterExit(player);
        }
    }

    private static void removeRuntimeModifiers(ServerPlayer player) {
        removeModifier(player, Attributes.MAX_HEALTH, JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        // This must run after the max-health modifier is removed; before that, getMaxHealth still
        // includes the bonus.
        player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
        removeModifier(player, Attributes.MOVEMENT_SPEED, SPEED_COLA_RELOAD_MOVE_MODIFIER_ID);
        removeModifier(player, Attributes.LUCK, SPEED_COLA_RELOAD_SPEED_MARKER_ID);
        removeModifier(player, Attributes.LUCK, DEADSHOT_RECOIL_MARKER_ID);
        removeModifier(player, Attributes.LUCK, STAMIN_UP_SPRINT_FIRE_MARKER_ID);
        removeModifier(player, Attributes.LUCK, SPEED_COLA_WEAPON_SWAP_MARKER_ID);
        removeModifier(player, Attributes.LUCK, PHD_SLIDER_MARKER_ID);
        removeModifier(player, Attributes.LUCK, PHD_LONG_SLIDE_MARKER_ID);
        removeModifier(player, Attributes.MOVEMENT_SPEED, STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
    }

    /**
     * Clears all shared state, then strips modifiers from players who are online now. Players who
     * are offline are handled when they next log in.
     */
    private static void clearRuntimeState(MinecraftServer server) {
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.clear();
        JUGGERNOG_REGEN_DAMAGE_WINDOWS.clear();
        SPEED_RELOAD_MOVE_UNTIL.clear();
        ELECTRIC_CLIP_KILLS.clear();
        ELECTRIC_ARCS.clear();
        CONDUCTIVE_ENEMIES.clear();
        STATIC_FIELDS.clear();
        CONSECUTIVE_HITS.clear();
        GUN_SHOTS.clear();
        PENDING_AMMO_REFUNDS.clear();
        LAST_DOUBLE_TAP_KILL_TICK.clear();
        DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.clear();
        PHD_STATES.clear();
        BULL_RUSH_COOLDOWN_UNTIL.clear();
        BULL_RUSH_PLAYER_COOLDOWN_UNTIL.clear();
        BULL_RUSH_IMMUNITY_UNTIL.clear();
        WIDOW_SLOW_FIELD_UNTIL.clear();
        WIDOW_WAIL_NEXT_CHARGE_TICK.clear();
        FRIENDLY_SPIDERS.clear();
        BABY_WOLVES.clear();
        BLOOD_WOLF_BABY_KILL_COUNTS.clear();
        BLOOD_MEND_ORBS.clear();
        BLEEDS.clear();
        ENRAGED_LUNA_OWNERS.clear();
        MULE_PAP_FAILURES.clear();
        LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.clear();
        STAMIN_CHARGE_TICKS.clear();
        STAMIN_CHARGED.clear();
        STAMIN_FIRE_SLIDES.clear();
        STAMIN_WAS_SLIDING.clear();
        STAMIN_DAMAGE_SPEED_UNTIL.clear();
        FIELD_UPGRADE_CHARGE_CREDITS.clear();

        TURNED_FLESH_DROPS.clear();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            removeRuntimeModifiers(player);
        }
    }

    /**
     * Sums damage taken inside a rolling window and fires the regen once the sum reaches the
     * threshold. The window restarts when the stored start is more than windowTicks old. The
     * config is in hearts and the threshold in health points (x2). With 4 hearts (8 points), hits
     * of 3, 3 and 3 inside the window fire on the third hit (9 >= 8). A threshold of 0 never
     * fires.
     */
    private static void accumulateJuggernogHeavyDamage(ServerPlayer player, float incomingDamage) {
        if (player == null || incomingDamage <= 0.0F) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        long windowTicks = Math.max(1, Math.round(((Double) ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenWindowSeconds.get()).doubleValue() * 20.0));
        DamageWindowState previous = JUGGERNOG_REGEN_DAMAGE_WINDOWS.get(player.getUUID());
        long windowStart = previous == null || now - previous.windowStartTick > windowTicks ? now : previous.windowStartTick;
        double totalDamage = (previous == null || now - previous.windowStartTick > windowTicks ? 0.0 : previous.totalDamage) + incomingDamage;
        double threshold = Math.max(0.0, ((Double) ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenDamageHearts.get()).doubleValue() * 2.0);
        if (threshold > 0.0 && totalDamage >= threshold) {
            // The window is dropped even if the regen is still on cooldown, so the damage that
            // reached the threshold is used up either way.
            JUGGERNOG_REGEN_DAMAGE_WINDOWS.remove(player.getUUID());
            tryTriggerJuggernogRegen(player);
        } else {
            JUGGERNOG_REGEN_DAMAGE_WINDOWS.put(player.getUUID(), new DamageWindowState(windowStart, totalDamage));
        }
    }

    public static double getPhdDiveBombRoundDamageMultiplier() {
        int round = Math.max(1, ZombieRoundManager.getCurrentRound());
        double growth = Math.max(0.0, ((Double) ZombiesConfig.INSTANCE.augmentPhdMajorDiveBombDamageGrowthPerRound.get()).doubleValue());
        // Round 1 gives 1.0. With a growth of 0.1, round 5 gives 1.4. A round below 1 counts as 1,
        // and negative growth counts as 0.
        return 1.0 + Math.max(0, round - 1) * growth;
    }

    private static void tryTriggerJuggernogRegen(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // MIN_VALUE as the default lets a player's first trigger pass. The cooldown is counted
        // from the moment of triggering.
        long readyAt = JUGGERNOG_REGEN_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE);
        if (now < readyAt) {
            return;
        }
        int durationTicks = Math.max(1, (int) Math.round(((Double) ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenDurationSeconds.get()).doubleValue() * 20.0));
        int level = Math.max(1, ((Integer) ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenLevel.get()).intValue());
        // The config level starts at 1, so the effect amplifier is level - 1. A level of 1 gives
        // Regeneration I.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, durationTicks, level - 1, false, true, true));
        long cooldownTicks = Math.max(0L, Math.round(((Double) ZombiesConfig.INSTANCE.augmentJuggernogMajorHeavyRegenCooldownSeconds.get()).doubleValue() * 20.0));
        JUGGERNOG_REGEN_COOLDOWN_UNTIL.put(player.getUUID(), now + cooldownTicks);
    }

    private static void refreshLowHealthResistance(ServerPlayer player) {
        if (!hasActiveAugment(player, AugmentId.JUGGERNOG_MINOR_LOW_HEALTH_RESISTANCE)) {
            return;
        }
        if (isAtOrBelowHealthPercent(player, ((Double) ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthResistanceThresholdPercent.get()).doubleValue())) {
            int level = Math.max(1, ((Integer) ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthResistanceLevel.get()).intValue());
            // Lasts only 12 ticks, so the resistance ends shortly after health rises above the
            // threshold unless it is applied again.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, level - 1, false, false, true));
        }
    }

    private static void updateExtraHealthModifier(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) {
            return;
        }

        boolean shouldHave = hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_EXTRA_HEARTS);
        AttributeModifier existing = maxHealth.getModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        if (!shouldHave) {
            if (existing != null) {
                maxHealth.removeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
                // Clamps health after the max-health bonus is removed, so health is not left above
                // the lowered maximum.
                player.setHealth(Math.min(player.getHealth(), player.getMaxHealth()));
            }
            return;
        }

        double amount = Math.max(0.0, ((Double) ZombiesConfig.INSTANCE.augmentJuggernogMajorExtraHeartsAmount.get()).doubleValue() * 2.0);
        // Compares with a tolerance so that repeated calls with an unchanged config do not remove
        // and re-add the modifier.
        if (existing != null && Math.abs(existing.amount() - amount) < 0.0001) {
            return;
        }
        double previousAmount = existing == null ? 0.0 : existing.amount();
        if (existing != null) {
            maxHealth.removeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID);
        }
        if (amount > 0.0) {
            maxHealth.addTransientModifier(new AttributeModifier(JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID, amount, AttributeModifier.Operation.ADD_VALUE));
            // Only an increase heals, by the difference. Going from 4 to 6 extra points adds 2
            // health, capped at the new maximum. A decrease heals nothing.
            if (amount > previousAmount) {
                player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + (float) (amount - previousAmount)));
            }
        }
    }

    private static void spawnFriendlySpider(ServerPlayer owner, long now) {
        ServerLevel level = owner.serverLevel();
        // Creation can return null; in that case nothing is spawned or tracked.
        Spider spider = EntityType.SPIDER.create(level);
        if (spider == null) {
            return;
        }
        spider.moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0.0F);
        // This tag marks the spider as a friendly companion.
        spider.addTag("zombies_friendly_widow_spider");
        spider.setInvulnerable(true);
        setAttributeBase(spider, Attributes.ATTACK_DAMAGE, ((Double) ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderDamage.get()).doubleValue());
        setAttributeBase(spider, Attributes.MOVEMENT_SPEED, ((Double) ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderSpeed.get()).doubleValue());
        // If the level refuses the entity, it is not tracked, so no expiry entry points to a
        // spider that does not exist.
        if (!level.addFreshEntity(spider)) {
            return;
        }
        // The spider lasts at least 1 tick, even if the configured duration is 0 or negative.
        long expires = now + Math.max(1L, Math.round(((Double) ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderDurationSeconds.get()).doubleValue() * 20.0));
        FRIENDLY_SPIDERS.put(spider.getUUID(), new FriendlyCompanionState(spider.getUUID(), owner.getUUID(), level.dimension(), expires));
    }
}
