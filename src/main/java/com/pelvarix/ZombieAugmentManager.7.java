package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    private static final Map<UUID, Integer> ELECTRIC_CLIP_KILLS = new HashMap<>();
    private static final Map<UUID, ArcState> ELECTRIC_ARCS = new HashMap<>();
    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    private static final List<StaticFieldState> STATIC_FIELDS = new ArrayList<>();
    private static final Map<UUID, GunShotState> GUN_SHOTS = new HashMap<>();
    private static final List<PendingAmmoRefund> PENDING_AMMO_REFUNDS = new ArrayList<>();
    private static final Map<UUID, Long> LAST_DOUBLE_TAP_KILL_TICK = new HashMap<>();
    private static final Map<UUID, Integer> MULE_PAP_FAILURES = new HashMap<>();

    public static float applyDeadshotCriticalAugments(ServerPlayer player, LivingEntity target, float amount) {
        if (player == null || target == null) return amount;
        float result = amount;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_HEADSHOT_DAMAGE)) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorHeadshotDamageMultiplier.get().floatValue();
        }
        // When both Deadshot crit augments apply, the multipliers compound: 2.0 and 1.5 give 3x.
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_FULL_HEALTH_CRIT)
                && target.getMaxHealth() > 0.0F
                && target.getHealth() >= target.getMaxHealth() - 0.001F) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorFullHealthCritMultiplier.get().floatValue();
        }
        return result;
    }

    public static float applyDeadshotDistanceAugments(ServerPlayer player, LivingEntity target, float amount) {
        if (player == null || target == null) return amount;
        double distance = Math.sqrt(player.distanceToSqr(target));
        float result = amount;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MAJOR_POINT_BLANK)
                && distance <= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankRange.get()) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankMultiplier.get().floatValue();
        }
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_LONG_RANGE)
                && distance >= ZombiesConfig.INSTANCE.augmentDeadshotMinorLongRangeDistance.get()) {
            result *= ZombiesConfig.INSTANCE.augmentDeadshotMinorLongRangeMultiplier.get().floatValue();
        }
        return result;
    }

    public static double getDeadshotRecoilMultiplier(ServerPlayer player) {
        // The multiplier is clamped to [0, 1], so this augment never increases recoil or makes it
        // negative.
        return hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_RECOIL)
                ? Math.max(0.0, Math.min(1.0, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get()))
                : 1.0;
    }

    public static boolean shouldKeepEquipmentAfterUse(ServerPlayer player) {
        return player != null
                && hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_EQUIPMENT_KEEP)
                && player.getRandom().nextDouble() * 100.0
                < clampPercent(ZombiesConfig.INSTANCE.augmentMuleKickMajorEquipmentKeepChancePercent.get());
    }

    public static int getMaximumMeleeWeapons(ServerPlayer player) {
        // Every player starts with one melee slot. The augment only adds to it.
        int maximum = 1;
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_EXTRA_MELEE)) {
            maximum += Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMajorExtraMeleeSlots.get());
        }
        return maximum;
    }

    public static int getMuleKickReserveExtraClips(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_RESERVE_CLIP)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMinorReserveExtraClips.get())
                : 0;
    }

    public static void onPerkPurchased(ServerPlayer player) {
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_PERK_REFUND)) {
            ZombiePlayerStats.addPoints(player, Math.max(0, ZombiesConfig.INSTANCE.augmentMuleKickMinorPerkRefundPoints.get()));
        }
    }

    public static void onPackAPunchPurchased(ServerPlayer player, ItemStack purchasedWeapon, int level) {
        if (player == null || purchasedWeapon == null || purchasedWeapon.isEmpty()) return;
        if (!hasActiveAugment(player, AugmentId.MULE_KICK_MAJOR_PAP_CHAIN)) return;
        int failures = MULE_PAP_FAILURES.getOrDefault(player.getUUID(), 0);
        // Pity chance: each failed roll adds the increase to the base, capped at 100. With base 20
        // and increase 10, three failures give a 50% chance.
        double chance = Math.min(100.0,
                ZombiesConfig.INSTANCE.augmentMuleKickMajorPapChainBaseChancePercent.get()
                        + failures * ZombiesConfig.INSTANCE.augmentMuleKickMajorPapChainPityIncreasePercent.get());
        if (player.getRandom().nextDouble() * 100.0 >= chance) {
            MULE_PAP_FAILURES.put(player.getUUID(), failures + 1);
            return;
        }

        List<ItemStack> candidates = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // Stacks are compared by reference, so only the exact stack just upgraded is skipped.
            // An identical copy elsewhere in the inventory can still be picked.
            if (stack != purchasedWeapon
                    && !stack.isEmpty()
                    && TwoByTwoModelBlock.isValidPackAPunchWeapon(stack)
                    && TwoByTwoModelBlock.getPackAPunchLevel(stack) < level) {
                candidates.add(stack);
            }
        }
        if (candidates.isEmpty()) {
            // Having no eligible weapon counts as a failure too, so pity keeps building until a
            // roll succeeds with a candidate present.
            MULE_PAP_FAILURES.put(player.getUUID(), failures + 1);
            return;
        }

        ItemStack bonus = candidates.get(player.getRandom().nextInt(candidates.size()));
        TwoByTwoModelBlock.setPackAPunchLevel(bonus, level);
        // TaCZ guns refill their reserve through TaCZ. Other weapons go through the mod's own ammo
        // manager.
        TaczCompatibility.applyPackAPunchMagazineUpgrade(bonus);
        if (TaczCompatibility.isTaczGun(bonus)) {
            TaczCompatibility.refillMaxAmmoReserve(bonus);
        } else {
            ZombieWeaponAmmoManager.refillWeaponReserve(player, bonus);
        }
        // Only a successful bonus upgrade resets the pity counter.
        MULE_PAP_FAILURES.remove(player.getUUID());
        // Marks the inventory dirty and pushes the changed stacks to the client.
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
    }

    public static int getMeleeKillBonusPoints(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_KILL_POINTS)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorKillBonusPoints.get())
                : 0;
    }

    public static double getMeleeSweepMultiplier(ServerPlayer player) {
        // The value is floored at 1.0, so the sweep is never reduced below normal.
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_SWEEP)
                ? Math.max(1.0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorSweepMultiplier.get())
                : 1.0;
    }

    public static void onDirectMeleeHit(ServerPlayer player, LivingEntity target, boolean critical) {
        if (player == null || target == null) return;
        if (hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_HEAL)) {
            player.heal((float) Math.max(0.0, ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorHealHearts.get()));
        }
        if (critical
                && hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MAJOR_BLEED)
                && player.getRandom().nextDouble() * 100.0
                < clampPercent(ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedChancePercent.get())) {
            applyBleed(player, target,
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedIntervalTicks.get(),
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMajorBleedDamage.get().floatValue());
        }
        if (hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_RELOAD)) {
            double percent = Math.max(0.0,
                    ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorReloadMagazinePercent.get());
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (!TaczCompatibility.isTaczGun(stack)) continue;
                int cap = TaczCompatibility.getMagazineCapacity(stack);
                // Rounds are rounded up and never below 1. With a 30-round magazine, 10% gives 3
                // and 5% gives ceil(1.5) = 2. A zero percent or zero capacity still gives 1.
                int rounds = Math.max(1, (int) Math.ceil(cap * percent / 100.0));
                // Only the first gun whose call returns a positive count is topped up per hit.
                // Guns returning zero are skipped.
                if (TaczCompatibility.addLoadedAmmo(stack, rounds) > 0) break;
            }
        }
    }

    public static float getMeleeDamageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.MELEE_MACCHIATO_MINOR_DAMAGE)
                ? ZombiesConfig.INSTANCE.augmentMeleeMacchiatoMinorDamageMultiplier.get().floatValue()
                : 1.0F;
    }

    public static void onRoundEnemyKilled(ServerPlayer player, LivingEntity enemy, DamageSource source, boolean meleeKill) {
        if (player == null || enemy == null) return;
        if (hasActiveAugment(player, AugmentId.DEADSHOT_MINOR_POINT_BLANK_SPEED)
                && Math.sqrt(player.distanceToSqr(enemy)) <= ZombiesConfig.INSTANCE.augmentDeadshotMajorPointBlankRange.get()) {
            // Seconds convert to ticks at 20 per second, with at least 1 tick. For example, 2.5 s
            // gives 50 ticks.
            int ticks = Math.max(1, (int) Math.round(
                    ZombiesConfig.INSTANCE.augmentDeadshotMinorPointBlankSpeedDurationSeconds.get() * 20.0));
            // The configured level is 1-based and the effect amplifier is 0-based: level 1 gives
            // amplifier 0. Values below 1 count as level 1.
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentDeadshotMinorPointBlankSpeedLevel.get()) - 1;
            // The effect is not ambient and shows both particles and an icon.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, ticks, amplifier, false, true, true));
        }
        if (hasActiveAugment(player, AugmentId.ELEMENTAL_POP_MINOR_SLIDE_COOLDOWN)
                && ZombieSlideManager.isSliding(player.getUUID())) {
            // The reduction is in ticks. Negative settings become zero.
            long reduction = Math.max(0L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElementalPopMinorSlideCooldownReductionSeconds.get() * 20.0));
            TaczCompatibility.reduceAatCooldowns(player, reduction);
        }
    }

    public static void onGunReload(ServerPlayer player, ItemStack weapon, int loadedAmmo, int magazineCapacity) {
        if (player == null || weapon == null || weapon.isEmpty() || !isPlayerInActiveGame(player)) return;
        // A reload restarts the shot count, disarms any pending bonus shot and drops the clip kill
        // count for the new magazine.
        GunShotState gunShotState = GUN_SHOTS.computeIfAbsent(player.getUUID(), ignored -> new GunShotState());
        gunShotState.weaponReference = weapon;
        gunShotState.shotsSinceReload = 0;
        gunShotState.bonusShotArmed = false;
        ELECTRIC_CLIP_KILLS.remove(player.getUUID());

        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_MOVE)) {
            applyReloadMoveBonus(player);
        }
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_RELOAD_REFUND)
                && !MysteryBoxManager.isDefinedWonderWeapon(player, weapon)) {
            double chance = clampPercent(ZombiesConfig.INSTANCE.augmentSpeedColaMinorReloadRefundChancePercent.get());
            if (player.getRandom().nextDouble() * 100.0 < chance) {
                // Capacity is treated as at least 1, and rounds are rounded up. A 30-round
                // magazine at 25% refunds ceil(7.5) = 8.
                int rounds = Math.max(1, (int) Math.ceil(Math.max(1, magazineCapacity)
                        * ZombiesConfig.INSTANCE.augmentSpeedColaMinorReloadRefundMagazinePercent.get() / 100.0));
                ZombieWeaponAmmoManager.addReserveAmmo(player, weapon, rounds);
            }
        }
    }

    public static void onGunFired(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty() || !isPlayerInActiveGame(player)) return;
        FieldUpgradeManager.onGunFired(player);
        boolean wonderWeapon = MysteryBoxManager.isDefinedWonderWeapon(player, weapon);

        GunShotState shotState = GUN_SHOTS.computeIfAbsent(player.getUUID(), ignored -> new GunShotState());
        // Stacks are compared by reference. Switching to a different stack restarts the shot count
        // as if reloaded, so bonus shots never carry over between weapons.
        if (shotState.weaponReference != weapon) {
            shotState.weaponReference = weapon;
            shotState.shotsSinceReload = 0;
            shotState.bonusShotArmed = false;
        }
        shotState.shotsSinceReload++;
        if (!wonderWeapon && hasActiveAugment(player, AugmentId.DOUBLE_TAP_MAJOR_FOURTH_BULLET)) {
            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMajorFourthBulletInterval.get());
            // Every interval-th shot since reload arms the bonus. With interval 4, that is shots
            // 4, 8, 12 and so on. The bonus stays armed for two ticks.
            if (shotState.shotsSinceReload % interval == 0) {
                shotState.bonusShotArmed = true;
                shotState.bonusShotExpiresAtTick = player.serverLevel().getGameTime() + 2L;
            }
        }
        if (!wonderWeapon && hasActiveAugment(player, AugmentId.DOUBLE_TAP_MINOR_AMMO_CONSERVE)) {
            double chance = clampPercent(ZombiesConfig.INSTANCE.augmentDoubleTapMinorAmmoConserveChancePercent.get());
            if (player.getRandom().nextDouble() * 100.0 < chance) {
                // The refund falls due one tick after the shot and holds a reference to the fired
                // stack.
                PENDING_AMMO_REFUNDS.add(new PendingAmmoRefund(
                        player.getUUID(),
                        weapon,
                        Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMinorAmmoConserveRefundRounds.get()),
                        player.serverLevel().getGameTime() + 1L));
            }
        }
    }

    public static void onGunKill(ServerPlayer killer, ItemStack weapon, LivingEntity killedEnemy) {
        // Only TaCZ guns count here. Other weapons never feed clip kills or double-kill refills.
        if (killer == null || weapon == null || weapon.isEmpty() || killedEnemy == null
                || !isPlayerInActiveGame(killer)
                || !TaczCompatibility.isTaczGun(weapon)) {
            return;
        }

        ServerLevel level = killer.serverLevel();
        if (hasActiveAugment(killer, AugmentId.ELECTRIC_CHERRY_MAJOR_CLIP_KILLS)) {
            // This counts kills since the last reload. The count is consumed by
            // takeElectricCherryReloadDamageMultiplier.
            ELECTRIC_CLIP_KILLS.merge(killer.getUUID(), 1, Integer::sum);
        }

        if (!MysteryBoxManager.isDefinedWonderWeapon(killer, weapon)
                && hasActiveAugment(killer, AugmentId.DOUBLE_TAP_MINOR_DOUBLE_KILL_REFILL)) {
            long now = level.getGameTime();
            // The window is in ticks at 20 per second, and at least 1. For example, 1.5 s gives 30
            // ticks.
            long window = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentDoubleTapMinorDoubleKillRefillWindowSeconds.get() * 20.0));
            Long previous = LAST_DOUBLE_TAP_KILL_TICK.get(killer.getUUID());
            // A kill inside the window refills the magazine and clears the stored tick, so a third
            // kill starts a new pair instead of triggering again.
            if (previous != null && now - previous <= window) {
                TaczCompatibility.addLoadedAmmo(weapon,
                        Math.max(1, ZombiesConfig.INSTANCE.augmentDoubleTapMinorDoubleKillRefillRounds.get()));
                LAST_DOUBLE_TAP_KILL_TICK.remove(killer.getUUID());
            } else {
                LAST_DOUBLE_TAP_KILL_TICK.put(killer.getUUID(), now);
            }
        }
    }

    public static void onElectricCherryActivated(ServerPlayer player, double emptyFraction) {
        if (player == null || !isPlayerInActiveGame(player)) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        double emptyScale = Math.max(0.0, Math.min(1.0, emptyFraction));
        // The spatial scale grows linearly from 0.35 for an empty fraction of 0 to 1.0 for a fully
        // empty magazine. A half-empty magazine gives 0.675.
        double spatialScale = 0.35 + 0.65 * emptyScale;

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_ARC)) {
            // The arc lasts at least as long as the cherry cooldown.
            double durationSeconds = Math.max(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.electricCherryCooldownSeconds.get());
            long duration = Math.max(1L, Math.round(durationSeconds * 20.0));
            double range = ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcRange.get() * spatialScale;
            LivingEntity target = selectFarthestElectricArcTarget(player, range);
            if (target != null) {
                Vec3 start = player.getEyePosition();
                // Aims at the target's mid-height rather than its feet.
                Vec3 end = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
                // There is one arc per player. A new activation replaces the previous arc.
                ELECTRIC_ARCS.put(player.getUUID(), new ArcState(
                        player.getUUID(), level.dimension(), start, end, now + duration, emptyScale));
            }
        }

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)) {
            double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveActivationRadius.get()
                    * spatialScale;
            long duration = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMajorConductiveDurationSeconds.get() * 20.0));
            // The box query covers the corners beyond the radius. The distance check below trims
            // the result to a sphere.
            for (LivingEntity enemy : level.getEntitiesOfClass(
                    LivingEntity.class,
                    player.getBoundingBox().inflate(radius),
                    entity -> TaczCompatibility.isZombiesDamageTarget(entity)
                            && !TaczCompatibility.isAlternateAmmoTurned(entity))) {
                if (player.distanceToSqr(enemy) <= radius * radius) {
                    // This map is keyed by enemy, so a later activation, even by another player,
                    // overwrites owner, expiry and scale.
                    CONDUCTIVE_ENEMIES.put(enemy.getUUID(), new ConductiveState(player.getUUID(), now + duration, emptyScale));
                }
            }
        }

        if (hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_STATIC_FIELD)) {
            long duration = Math.max(1L, Math.round(
                    ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDurationSeconds.get() * 20.0));
            // Fields are kept in a list, so one player can have several at once. Each one is
            // centred where the player stood on activation.
            STATIC_FIELDS.add(new StaticFieldState(
                    player.getUUID(), level.dimension(), player.position(), now + duration, emptyScale));
        }
    }

    private static LivingEntity selectFarthestElectricArcTarget(ServerPlayer player, double range) {
        // A non-positive range returns no target without querying the level.
        if (player == null || range <= 0.0) return null;
        double rangeSqr = range * range;
        return player.serverLevel()
                .getEntitiesOfClass(
                        LivingEntity.class,
                        player.getBoundingBox().inflate(range),
                        entity -> TaczCompatibility.isZombiesDamageTarget(entity)
                                && !TaczCompatibility.isAlternateAmmoTurned(entity)
                                && player.distanceToSqr(entity) <= rangeSqr)
                .stream()
                .max(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    public static double takeElectricCherryReloadDamageMultiplier(ServerPlayer player) {
        if (player == null) return 1.0;
        // The stored kill count is removed before the augment check, so a reload always clears it,
        // even when the augment is no longer active.
        Integer rawKills = ELECTRIC_CLIP_KILLS.remove(player.getUUID());
        if (!hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_CLIP_KILLS)) return 1.0;
        int kills = rawKills == null ? 0 : rawKills;
        int cap = Math.max(0, ZombiesConfig.INSTANCE.augmentElectricCherryMajorClipKillDamageCapKills.get());
        // Kills count up to the cap. With a cap of 5, a bonus of 0.1 and 8 kills, the multiplier
        // is 1 + 5 × 0.1 = 1.5.
        int counted = Math.min(kills, cap);
        return 1.0 + counted
                * Math.max(0.0, ZombiesConfig.INSTANCE.augmentElectricCherryMajorClipKillDamageBonusPerKill.get());
    }

    /**
     * Per-player shot tracking. The weapon is held by reference to detect a switch of stacks.
     */
    private static final class GunShotState {
        private ItemStack weaponReference;
        private int shotsSinceReload;
        private boolean bonusShotArmed;
        private long bonusShotExpiresAtTick;
    }

    private record ArcState(UUID ownerId, ResourceKey<Level> dimension, Vec3 start, Vec3 end,
                            long expiresAtTick, double emptyScale) {
    }

    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    private record StaticFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
                                    long expiresAtTick, double emptyScale) {
    }

    private record PendingAmmoRefund(UUID playerId, ItemStack weapon, int rounds, long dueTick) {
    }
}
