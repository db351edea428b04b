package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Subscribes to game events and keeps all augment state in static maps and sets keyed by player or
 * entity UUID. That state is shared across every level and is only touched from server-side event
 * handlers.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    private static final ResourceLocation SPEED_COLA_RELOAD_SPEED_MARKER_ID = PelvaRix.loc("augment_speed_cola_reload_speed_marker");

    private static final ResourceLocation DEADSHOT_RECOIL_MARKER_ID = PelvaRix.loc("augment_deadshot_recoil_marker");
    private static final ResourceLocation STAMIN_UP_SPRINT_FIRE_MARKER_ID = PelvaRix.loc("augment_stamin_up_sprint_fire_marker");
    private static final ResourceLocation SPEED_COLA_WEAPON_SWAP_MARKER_ID = PelvaRix.loc("augment_speed_cola_weapon_swap_marker");
    private static final ResourceLocation PHD_SLIDER_MARKER_ID = PelvaRix.loc("augment_phd_slider_marker");
    private static final ResourceLocation PHD_LONG_SLIDE_MARKER_ID = PelvaRix.loc("augment_phd_long_slide_marker");

    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    private static final Map<UUID, ConsecutiveHitState> CONSECUTIVE_HITS = new HashMap<>();
    private static final Map<UUID, GunShotState> GUN_SHOTS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_IMMUNITY_UNTIL = new HashMap<>();
    /**
     * While an attacker's UUID is in this set, their damage skips all augment processing in
     * onIncomingDamageLow.
     */
    private static final Set<UUID> AUGMENT_DAMAGE_GUARD = new HashSet<>();
    /**
     * Holds an attacker for the length of one conductive chain, so chain damage cannot start a
     * nested chain for the same attacker.
     */
    private static final Set<UUID> CONDUCTIVE_CHAIN_GUARD = new HashSet<>();
    private static final Set<UUID> ELEMENTAL_EQUIPMENT_GUARD = new HashSet<>();
    private static final Set<UUID> ENRAGED_LUNA_OWNERS = new HashSet<>();
    private static final Set<UUID> STAMIN_FIRE_SLIDES = new HashSet<>();
    private static final Map<UUID, Long> STAMIN_DAMAGE_SPEED_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL = new HashMap<>();

    private static final class GunShotState {
        private ItemStack weaponReference;
        private int shotsSinceReload;
        private boolean bonusShotArmed;
        private long bonusShotExpiresAtTick;
    }

    /**
     * emptyScale is clamped to 0..1 where it is read, so stored values outside that range are
     * tolerated.
     */
    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    /**
     * Only one target per attacker is tracked, so hitting a different enemy starts the count over.
     */
    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {
    }

    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {
    }

    /**
     * Runs before the LOW handler, so reductions made here shape the amount that the LOW handler
     * accumulates and scales. The early returns also skip the retaliation effects further down.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamageHigh(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && isPlayerInActiveGame(player)) {
            if (STAMIN_FIRE_SLIDES.contains(player.getUUID()) && ZombieSlideManager.isSliding(player.getUUID())) {
                event.setAmount(0.0F);
                return;
            }
            if (player.isSprinting() && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SPRINT_RESISTANCE)) {
                event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentStaminUpMinorSprintDamageMultiplier.get().floatValue());
            }
            LivingEntity attackingEnemy = resolveLivingAttacker(event.getSource());
            if (attackingEnemy != null) {
                // Immunity is per player and enemy pair, and it still holds on the end tick
                // because of the <= check.
                Long immuneUntil = BULL_RUSH_IMMUNITY_UNTIL.get(new PlayerEnemyKey(player.getUUID(), attackingEnemy.getUUID()));
                if (immuneUntil != null && player.serverLevel().getGameTime() <= immuneUntil) {
                    event.setAmount(0.0F);
                    return;
                }
            }
            if (ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.JUGGERNOG)) {
                if (hasActiveAugment(player, AugmentId.JUGGERNOG_MINOR_DAMAGE_REDUCTION)) {
                    double chance = clampPercent(ZombiesConfig.INSTANCE.augmentJuggernogMinorDamageReductionChancePercent.get());
                    // nextDouble() * 100 lies in [0, 100), so a chance of 0 never fires and a
                    // chance of 100 always does.
                    if (player.getRandom().nextDouble() * 100.0D < chance) {
                        event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentJuggernogMinorDamageReductionMultiplier.get().floatValue());
                    }
                }
                if (hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_LAST_STAND)) {
                    // Hearts are converted to health points, with a floor of 0.5. For example, 2
                    // hearts gives 4 health. A player with 10 health and no absorption who takes
                    // 15 damage has the hit cut to 6, leaving 4. A player already at or below 4
                    // takes the full hit.
                    float survivalHealth = Math.max(0.5F, ZombiesConfig.INSTANCE.augmentJuggernogMajorLastStandHealthHearts.get().floatValue() * 2.0F);
                    float effectiveHealth = player.getHealth() + player.getAbsorptionAmount();
                    // Cap a lethal hit so the player keeps the configured survival health.
                    if (effectiveHealth > survivalHealth && event.getAmount() >= effectiveHealth) {
                        event.setAmount(Math.max(0.0F, effectiveHealth - survivalHealth));
                    }
                }
            }

            if (attackingEnemy != null && TaczCompatibility.isZombiesDamageTarget(attackingEnemy)
                    && hasActiveAugment(player, AugmentId.ELEMENTAL_POP_MAJOR_RETALIATION_AAT)) {
                TaczCompatibility.tryTriggerElementalPopFromRetaliation(player, attackingEnemy);
            }
            if (attackingEnemy != null && TaczCompatibility.isZombiesDamageTarget(attackingEnemy)
                    && hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_RETALIATORY_STUN)) {
                double chance = clampPercent(ZombiesConfig.INSTANCE.augmentElectricCherryMinorRetaliatoryStunChancePercent.get());
                if (player.getRandom().nextDouble() * 100.0D < chance) {
                    // Converts seconds to ticks at 20 per second with a minimum of 1, so 1.5 s
                    // becomes 30 ticks.
                    int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentElectricCherryMinorRetaliatoryStunDurationSeconds.get() * 20.0D));
                    ZombiePerkManager.applyElectricCherryStun(attackingEnemy, duration);
                }
            }
        }
    }

    /**
     * Runs after the HIGH handler. It covers damage a player takes (the Stamin-Up and Juggernog
     * timers) as well as damage a player deals to zombie targets.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamageLow(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player && hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_DAMAGE_SPRINT)) {
            // Each damaging hit resets the window to start from now instead of extending the old
            // one.
            long duration = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMajorDamageSprintDurationSeconds.get() * 20.0D));
            STAMIN_DAMAGE_SPEED_UNTIL.put(player.getUUID(), player.serverLevel().getGameTime() + duration);
        }

        if (event.getEntity() instanceof ServerPlayer player && hasActiveAugment(player, AugmentId.JUGGERNOG_MAJOR_HEAVY_REGEN)) {
            accumulateJuggernogHeavyDamage(player, event.getAmount());
        }

        if (event.getEntity() instanceof LivingEntity target && TaczCompatibility.isZombiesDamageTarget(target)) {
            ServerPlayer attacker = resolvePlayer(event.getSource());
            if (attacker != null && !AUGMENT_DAMAGE_GUARD.contains(attacker.getUUID())) {
                // Requires the source's direct entity to be the attacker, so hits delivered
                // through another entity do not count. Alternate-ammo damage is also excluded.
                boolean directWeaponForCryo = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && event.getSource().getDirectEntity() == attacker
                        && (ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem())
                        || TaczCompatibility.isTaczGun(attacker.getMainHandItem()));
                if (directWeaponForCryo) {
                    TaczCompatibility.tryShatterCryoFromDirectWeaponHit(attacker, target);
                }
                // Vulnerability is applied before the kill checks below, because they compare the
                // running amount against target health.
                event.setAmount(TaczCompatibility.applyAatVulnerability(target, event.getAmount()));

                if (hasActiveAugment(attacker, AugmentId.JUGGERNOG_MINOR_LOW_HEALTH_DAMAGE)
                        && isAtOrBelowHealthPercent(attacker, ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthDamageThresholdPercent.get())) {
                    event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentJuggernogMinorLowHealthDamageMultiplier.get().floatValue());
                }

                if (ZombieExplosiveManager.isApplyingNonWeaponExplosionDamage()) {
                    applyWidowsEquipmentSlow(attacker, target);
                    // This kill test ignores absorption, unlike the execute in
                    // applyDoubleTapGunAugments.
                    if (event.getAmount() >= target.getHealth() && hasActiveAugment(attacker, AugmentId.STAMIN_UP_MINOR_EQUIPMENT_SPEED)) {
                        int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMinorEquipmentSpeedDurationSeconds.get() * 20.0D));
                        // The config level is 1-based and the effect amplifier is 0-based, so
                        // level 1 gives Speed I. Values below 1 are treated as 1.
                        int level = Math.max(1, ZombiesConfig.INSTANCE.augmentStaminUpMinorEquipmentSpeedLevel.get()) - 1;
                        attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, level, false, false, true));
                    }
                    if (event.getAmount() >= target.getHealth()
                            && hasActiveAugment(attacker, AugmentId.ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS)
                            && ELEMENTAL_EQUIPMENT_GUARD.add(attacker.getUUID())) {
                        try {
                            TaczCompatibility.tryTriggerElementalPopFromEquipmentKill(attacker, target);
                        } finally {
                            ELEMENTAL_EQUIPMENT_GUARD.remove(attacker.getUUID());
                        }
                    }
                }

                boolean directMelee = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && event.getSource().getDirectEntity() == attacker
                        && ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem());
                if (directMelee) {
                    event.setAmount(event.getAmount() * getMeleeDamageMultiplier(attacker));
                    // Because && binds tighter than ||, this reads as (falling and airborne) or
                    // headshot.
                    boolean critical = attacker.fallDistance > 0.0F && !attacker.onGround() || isDirectMeleeHeadshot(attacker, target);
                    onDirectMeleeHit(attacker, target, critical);
                }

                // A gun hit is recognised from the held item alone. The Light Mend buff, Deadshot
                // distance scaling and Double Tap then apply in that order, each to the running
                // amount.
                boolean gunHit = !TaczCompatibility.isApplyingAlternateAmmoDamage()
                        && TaczCompatibility.isTaczGun(attacker.getMainHandItem());
                if (gunHit) {
                    // A missing entry defaults to Long.MIN_VALUE, which is never active. The buff
                    // still counts on its end tick.
                    if (LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL.getOrDefault(attacker.getUUID(), Long.MIN_VALUE) >= attacker.serverLevel().getGameTime()) {
                        event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentLightMendMajorBuffGunDamageMultiplier.get().floatValue());
                    }
                    event.setAmount(applyDeadshotDistanceAugments(attacker, target, event.getAmount()));
                    applyDoubleTapGunAugments(event, attacker, target);
                    triggerConductiveChain(attacker, target);
                }
            }
        }
    }

    /**
     * Wonder-weapon damage skips every Double Tap effect.
     */
    private static void applyDoubleTapGunAugments(LivingIncomingDamageEvent event, ServerPlayer attacker, LivingEntity target) {
        if (TaczCompatibility.isWonderWeaponDamage(attacker, event.getSource())) {
            return;
        }
        long now = attacker.serverLevel().getGameTime();
        // The maxHealth > 0 check avoids dividing by zero. With a 10% threshold and 20 max health,
        // the execute qualifies at 2 health or less.
        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_EXECUTE)
                && target.getMaxHealth() > 0.0F
                && (target.getHealth() / target.getMaxHealth()) <= ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteHealthPercent.get() / 100.0D
                && now >= DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.getOrDefault(attacker.getUUID(), Long.MIN_VALUE)) {
            // Every qualifying check consumes the cooldown, whether or not the roll succeeds. A
            // cooldown of 0 allows a roll on every hit.
            long cooldown = Math.max(0L, Math.round(ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteCheckCooldownSeconds.get() * 20.0D));
            DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL.put(attacker.getUUID(), now + cooldown);
            if (attacker.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentDoubleTapMajorExecuteChancePercent.get())) {
                // Adding absorption plus a 1000 margin makes the hit lethal. Math.max keeps a
                // larger incoming amount unchanged.
                event.setAmount(Math.max(event.getAmount(), target.getHealth() + target.getAbsorptionAmount() + 1000.0F));
            }
        }

        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_CONSECUTIVE)) {
            ConsecutiveHitState state = CONSECUTIVE_HITS.get(attacker.getUUID());
            long resetTicks = Math.max(1L, Math.round(ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitResetSeconds.get() * 20.0D));
            // The count resets to 1 when the target changes or the gap since the last hit exceeds
            // resetTicks.
            int hitCount = state != null && state.targetId.equals(target.getUUID()) && now - state.lastHitTick <= resetTicks ? state.hitCount + 1 : 1;
            CONSECUTIVE_HITS.put(attacker.getUUID(), new ConsecutiveHitState(target.getUUID(), hitCount, now));
            // With 0.1 per hit and a 0.5 cap, the 4th hit deals ×1.3 and every hit from the 6th
            // onward deals ×1.5. Negative config values act as 0.
            double bonus = Math.min(Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitMaxBonus.get()),
                    Math.max(0, hitCount - 1) * Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDoubleTapMajorConsecutiveHitBonus.get()));
            event.setAmount((float) (event.getAmount() * (1.0D + bonus)));
        }

        GunShotState shotState = GUN_SHOTS.get(attacker.getUUID());
        // The armed bonus is used up by the first hit that lands on or before its expiry tick.
        if (hasActiveAugment(attacker, AugmentId.DOUBLE_TAP_MAJOR_FOURTH_BULLET)
                && shotState != null
                && shotState.bonusShotArmed
                && now <= shotState.bonusShotExpiresAtTick) {
            event.setAmount(event.getAmount() * ZombiesConfig.INSTANCE.augmentDoubleTapMajorFourthBulletDamageMultiplier.get().floatValue());
            shotState.bonusShotArmed = false;
        }
    }

    /**
     * The chain only starts from a primary that this attacker marked and that has not expired. It
     * only jumps to other targets carrying the same owner's unexpired mark.
     */
    private static void triggerConductiveChain(ServerPlayer attacker, LivingEntity primary) {
        if (!hasActiveAugment(attacker, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)
                || CONDUCTIVE_CHAIN_GUARD.contains(attacker.getUUID())) {
            return;
        }
        long now = attacker.serverLevel().getGameTime();
        ConductiveState primaryState = CONDUCTIVE_ENEMIES.get(primary.getUUID());
        if (primaryState == null || !primaryState.ownerId.equals(attacker.getUUID()) || primaryState.expiresAtTick < now) {
            return;
        }

        // Chain radius and damage scale with the stored empty-magazine factor.
        double emptyScale = Math.max(0.0D, Math.min(1.0D, primaryState.emptyScale));
        // Maps emptyScale 0..1 onto 0.35..1. With emptyScale 0.5 and a radius of 8, the reach is
        // 5.4 blocks. An emptyScale of 0 leaves damage at 0, so the method returns at the check
        // below.
        double spatialScale = 0.35D + emptyScale * 0.65D;
        double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveChainRadius.get() * spatialScale;
        int maxTargets = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveMaxTargets.get());
        float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveChainDamage.get() * emptyScale);
        if (damage <= 0.0F) {
            return;
        }

        // inflate() grows an axis-aligned box, so candidates in its corners can sit farther away
        // than the radius. Sorting puts the nearest targets first.
        List<LivingEntity> candidates = attacker.serverLevel().getEntitiesOfClass(LivingEntity.class,
                primary.getBoundingBox().inflate(radius), entity -> entity != primary && TaczCompatibility.isZombiesDamageTarget(entity));
        candidates.sort(Comparator.comparingDouble(primary::distanceToSqr));
        CONDUCTIVE_CHAIN_GUARD.add(attacker.getUUID());
        try {
            int hit = 0;
            // Each arc starts where the previous one ended, beginning at the primary's mid-height.
            Vec3 previous = primary.position().add(0.0D, primary.getBbHeight() * 0.5D, 0.0D);
            for (LivingEntity enemy : candidates) {
                ConductiveState state = CONDUCTIVE_ENEMIES.get(enemy.getUUID());
                if (state == null || !state.ownerId.equals(attacker.getUUID()) || state.expiresAtTick < now) {
                    continue;
                }
                hurtAsAugment(attacker, enemy, damage);
                Vec3 current = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
                spawnElectricParticleLine(attacker.serverLevel(), previous, current, 12);
                attacker.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.5D, enemy.getZ(), 8, 0.25D, 0.4D, 0.25D, 0.05D);
                previous = current;
                hit++;
                // Only enemies actually damaged count toward maxTargets. Skipped, unmarked
                // candidates do not.
                if (hit >= maxTargets) {
                    break;
                }
            }
        } finally {
            CONDUCTIVE_CHAIN_GUARD.remove(attacker.getUUID());
        }
    }

    private static void spawnElectricParticleLine(ServerLevel level, Vec3 start, Vec3 end, int points) {
        if (level == null || start == null || end == null) {
            return;
        }
        // At least 2 segments are drawn. The inclusive loop emits count + 1 points, both ends
        // included, so 12 yields 13 particles.
        int count = Math.max(2, points);
        Vec3 delta = end.subtract(start);
        for (int i = 0; i <= count; i++) {
            Vec3 point = start.add(delta.scale(i / (double) count));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.0D);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Overworld game time serves as the single clock for every level in this tick.
        long now = event.getServer().overworld().getGameTime();
        if (!ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        tickPendingAmmoRefunds(event.getServer(), now);
        tickElectricEffects(event.getServer(), now);
        tickFriendlyCompanions(event.getServer(), now);
        tickBloodMendOrbs(event.getServer(), now);
        tickBleeds(event.getServer(), now);
        tickTurnedFleshDrops(event.getServer(), now);
        // Expired timed entries are pruned only after the tick handlers above have run.
        pruneTimedMaps(now);

        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                if (!isPlayerInActiveGame(player)) {
                    continue;
                }
                updateExtraHealthModifier(player);
                updateReloadMoveModifier(player, now);
                updateMarkerModifier(player, SPEED_COLA_RELOAD_SPEED_MARKER_ID, hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_SPEED));
                updateMarkerModifier(player, DEADSHOT_RECOIL_MARKER_ID, hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_RECOIL));
                updateMarkerModifier(player, STAMIN_UP_SPRINT_FIRE_MARKER_ID, hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE));
                updateMarkerModifier(player, SPEED_COLA_WEAPON_SWAP_MARKER_ID, hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP));
                updateMarkerModifier(player, PHD_SLIDER_MARKER_ID, hasActiveAugment(player, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION));
                updateMarkerModifier(player, PHD_LONG_SLIDE_MARKER_ID, hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST));
                tickStaminUpAugments(player, now);
                syncWidowsWineChargeNames(player);
                tickWintersWailCharges(player, now);
                // These checks use each player's own tickCount, so they run every 5 ticks (4 times
                // a second) per player and are not aligned across players.
                if (player.tickCount % 5 == 0) {
                    refreshLowHealthResistance(player);
                    tickQuickReviveAugments(player);
                    tickWidowsSlowField(player, now);
                }
                // Runs every 20 ticks, once per second.
                if (player.tickCount % 20 == 0) {
                    TaczCompatibility.refreshMuleKickReserveCaps(player);
                    ZombieWeaponAmmoManager.refreshMuleKickReserveCaps(player);
                }
                // The enraged state is dropped once the player is no longer downed or no longer
                // has an active Luna.
                if (ENRAGED_LUNA_OWNERS.contains(player.getUUID()) && (!ZombieSpectateHandler.isDowned(player.getUUID()) || !ZombiePerkManager.hasActiveLuna(player))) {
                    ENRAGED_LUNA_OWNERS.remove(player.getUUID());
                }
                tickPhdAugments(player, now);
            }
        }
    }

}
