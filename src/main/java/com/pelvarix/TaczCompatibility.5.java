package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private static final Map<AlternateAmmoCooldownKey, Long> ALTERNATE_AMMO_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> ELEMENTAL_POP_COOLDOWNS = new HashMap<>();
    private static final Map<ElementalPopMeleeHitKey, Long> ELEMENTAL_POP_MELEE_ROLL_TICKS = new HashMap<>();
    private static int ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    private static final Map<UUID, TurnedCooldownState> TURNED_PENDING_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();

    private record AlternateAmmoCooldownKey(UUID playerId, UUID weaponId) {
    }

    private record ElementalPopMeleeHitKey(UUID playerId, UUID targetId) {
    }

    private record TurnedCooldownState(AlternateAmmoCooldownKey weaponCooldownKey, UUID elementalPopPlayerId, int cooldownTicks) {
    }

    /**
     * Tracks a cryo-affected entity: who froze it, in which dimension, when the freeze ends, and
     * when the lingering period ends.
     */
    private static final class CryoAffectedState {
        private UUID ownerId;
        private ResourceKey<Level> dimension;
        private long freezeEndsAtTick;
        private long lingeringEndsAtTick;
        private boolean thawApplied;

        private CryoAffectedState(UUID ownerId, ResourceKey<Level> dimension, long freezeEndsAtTick, long lingeringEndsAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.freezeEndsAtTick = freezeEndsAtTick;
            this.lingeringEndsAtTick = lingeringEndsAtTick;
        }
    }

    private static void tryTriggerAlternateAmmo(ServerPlayer player, ItemStack weapon, LivingEntity target, TwoByTwoModelBlock.AlternateAmmoTrigger trigger) {
        // Targets that are already turned by alternate ammo are never affected again.
        if (player == null || weapon == null || weapon.isEmpty() || target == null || isAlternateAmmoTurned(target)) {
            return;
        }

        TwoByTwoModelBlock.AlternateAmmoType type = TwoByTwoModelBlock.getAlternateAmmoType(weapon);
        if (type == null || type.trigger() != trigger) {
            return;
        }

        UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
        AlternateAmmoCooldownKey cooldownKey = new AlternateAmmoCooldownKey(player.getUUID(), weaponId);
        long gameTime = player.serverLevel().getGameTime();

        // Cooldowns are kept per player and per weapon id. A missing entry reads as 0, meaning the
        // weapon is ready.
        if (gameTime < ALTERNATE_AMMO_COOLDOWNS.getOrDefault(cooldownKey, 0L)) {
            return;
        }

        // A weapon cannot start a second TURNED while its earlier one is still pending.
        if (type == TwoByTwoModelBlock.AlternateAmmoType.TURNED && hasActiveTurnedForWeapon(cooldownKey)) {
            return;
        }

        // The base chance is adjusted by gobblegums first and then by augments. nextFloat returns
        // values in [0,1), so a chance of 0 never fires and a chance of 1 always does.
        if (player.serverLevel().random.nextFloat() >= ZombieAugmentManager.getAatTriggerChance(player, type, GobblegumManager.getAlternateAmmoTriggerChance(player, type.triggerChance()))) {
            return;
        }

        boolean applied = applyAlternateAmmoEffect(player, target, type);
        // No cooldown is spent when the effect did not take hold.
        if (!applied) {
            return;
        }

        if (type == TwoByTwoModelBlock.AlternateAmmoType.TURNED) {
            // TURNED does not start its cooldown here. The duration is parked under the turned
            // entity's id and only becomes an end tick in startTurnedCooldown, so the cooldown
            // runs from when that entity's turn ends, not from the hit.
            TURNED_PENDING_COOLDOWNS.put(target.getUUID(), new TurnedCooldownState(
                cooldownKey,
                null,
                adjustAatCooldownTicks(player, type, type.cooldownTicks())
            ));
        } else {
            ALTERNATE_AMMO_COOLDOWNS.put(cooldownKey, gameTime + adjustAatCooldownTicks(player, type, type.cooldownTicks()));
        }
    }

    public static void tryTriggerElementalPopFromMelee(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null) {
            return;
        }

        long gameTime = player.serverLevel().getGameTime();
        // Drops roll ticks from before the previous tick, which keeps the map bounded while
        // entries from this tick and the one before survive.
        ELEMENTAL_POP_MELEE_ROLL_TICKS.entrySet().removeIf(entry -> entry.getValue() < gameTime - 1L);

        ElementalPopMeleeHitKey key = new ElementalPopMeleeHitKey(player.getUUID(), target.getUUID());
        long lastRollTick = ELEMENTAL_POP_MELEE_ROLL_TICKS.getOrDefault(key, Long.MIN_VALUE);
        // Allows one Elemental Pop roll per player and target per game tick, so several melee
        // hooks firing on the same hit cannot roll more than once. Long.MIN_VALUE never equals a
        // real game time, so the first hit always rolls.
        if (lastRollTick == gameTime) {
            return;
        }

        ELEMENTAL_POP_MELEE_ROLL_TICKS.put(key, gameTime);
        tryTriggerElementalPop(player, target);
    }

    private static void tryTriggerElementalPop(ServerPlayer player, LivingEntity target) {
        tryTriggerElementalPop(player, target, -1.0D);
    }

    private static void tryTriggerElementalPop(ServerPlayer player, LivingEntity target, double forcedChancePercent) {
        if (player == null || target == null || isAlternateAmmoTurned(target) || !ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.ELEMENTAL_POP)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();
        UUID playerId = player.getUUID();
        if (gameTime < ELEMENTAL_POP_COOLDOWNS.getOrDefault(playerId, 0L)) {
            return;
        }

        // A negative forced chance means use the configured proc chance. Percent values are
        // clamped to 0..100 and turned into a 0..1 probability, so 25 gives 0.25 and 150 gives
        // 1.0.
        float baseChance = forcedChancePercent >= 0.0D
            ? (float) (Math.max(0.0D, Math.min(100.0D, forcedChancePercent)) / 100.0D)
            : Math.max(0.0F, Math.min(1.0F, ZombiesConfig.INSTANCE.elementalPopProcChancePercent.get().floatValue() / 100.0F));
        if (level.random.nextFloat() >= GobblegumManager.getAlternateAmmoTriggerChance(player, baseChance)) {
            return;
        }

        TwoByTwoModelBlock.AlternateAmmoType[] types = TwoByTwoModelBlock.AlternateAmmoType.values();
        TwoByTwoModelBlock.AlternateAmmoType selectedType = null;
        // If the main-hand weapon has no alternate ammo type, this falls back to a random type.
        if (ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_MATCH_WEAPON_AAT)) {
            selectedType = TwoByTwoModelBlock.getAlternateAmmoType(player.getMainHandItem());
        }
        if (selectedType == null) {
            selectedType = types[level.random.nextInt(types.length)];
        }

        // Only one Elemental Pop TURNED per player may be pending at a time. The same check guards
        // the second roll below.
        if (selectedType == TwoByTwoModelBlock.AlternateAmmoType.TURNED && hasActiveTurnedForElementalPop(playerId)) {
            return;
        }

        if (!applyAlternateAmmoEffect(player, target, selectedType)) {
            return;
        }

        if (ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_DOUBLE_AAT)
            && level.random.nextDouble() * 100.0D < ZombiesConfig.INSTANCE.augmentElementalPopMajorDoubleAatSecondChancePercent.get()) {
            TwoByTwoModelBlock.AlternateAmmoType secondType = selectedType;
            if (types.length > 1) {
                // Makes up to 8 rerolls to find a type that differs from the first. If every
                // reroll matches, no second effect is applied.
                for (int attempts = 0; attempts < 8 && secondType == selectedType; attempts++) {
                    secondType = types[level.random.nextInt(types.length)];
                }
            }
            if (secondType != selectedType
                && (secondType != TwoByTwoModelBlock.AlternateAmmoType.TURNED || !hasActiveTurnedForElementalPop(playerId))) {
                applyAlternateAmmoEffect(player, target, secondType);
            }
        }

        // The cooldown always follows the first selected type. The second effect, and whether it
        // applied, has no effect on it.
        int elementalCooldownTicks = adjustAatCooldownTicks(player, selectedType, selectedType.cooldownTicks());
        if (selectedType == TwoByTwoModelBlock.AlternateAmmoType.TURNED) {
            TURNED_PENDING_COOLDOWNS.put(target.getUUID(), new TurnedCooldownState(null, playerId, elementalCooldownTicks));
        } else {
            ELEMENTAL_POP_COOLDOWNS.put(playerId, gameTime + elementalCooldownTicks);
        }
    }

    public static void tryTriggerElementalPopFromRetaliation(ServerPlayer player, LivingEntity attacker) {
        if (player == null || attacker == null || !ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MAJOR_RETALIATION_AAT)) {
            return;
        }
        tryTriggerElementalPop(player, attacker, ZombiesConfig.INSTANCE.augmentElementalPopMajorRetaliationChancePercent.get().doubleValue());
    }

    public static void tryTriggerElementalPopFromEquipmentKill(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || !ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS)) {
            return;
        }
        tryTriggerElementalPop(player, target, ZombiesConfig.INSTANCE.augmentElementalPopMinorEquipmentProcChancePercent.get().doubleValue());
    }

    public static float applyAatVulnerability(LivingEntity target, float amount) {
        // Vulnerability only applies on the server side, and only to positive damage.
        if (target == null || amount <= 0.0F || !(target.level() instanceof ServerLevel level)) {
            return amount;
        }

        float result = amount;
        // Only the first BLAST_FURNACE state for this entity in this dimension counts. The loop
        // stops there even when its owner is offline or lacks the augment, so burn vulnerability
        // never stacks.
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            if (state.type != TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE
                || !state.entityId.equals(target.getUUID())
                || !state.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_BURN_VULNERABILITY)) {
                result *= ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorBurnVulnerabilityMultiplier.get().floatValue();
            }
            break;
        }

        CryoAffectedState cryo = CRYO_AFFECTED.get(target.getUUID());
        // The freeze window includes its end tick.
        if (cryo != null && cryo.dimension.equals(level.dimension()) && cryo.freezeEndsAtTick >= level.getGameTime()) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(cryo.ownerId);
            if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_VULNERABILITY)) {
                result *= ZombiesConfig.INSTANCE.augmentCryoFreezeMajorVulnerabilityMultiplier.get().floatValue();
            }
        }
        return result;
    }

    public static void reduceAatCooldowns(ServerPlayer player, long reductionTicks) {
        if (player == null || reductionTicks <= 0L) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        // The new end tick is never earlier than now. For example, with an end of 1000, now at 950
        // and a reduction of 100, the end becomes 950. Pending TURNED durations are not reduced
        // here.
        ELEMENTAL_POP_COOLDOWNS.computeIfPresent(playerId, (id, until) -> Math.max(now, until - reductionTicks));
        ALTERNATE_AMMO_COOLDOWNS.replaceAll((id, until) -> id.playerId().equals(playerId) ? Math.max(now, until - reductionTicks) : until);
    }

    public static void scaleAatCooldowns(ServerPlayer player, double multiplier) {
        if (player == null) {
            return;
        }

        // The factor is clamped to 0.01..1, so this can only shorten cooldowns. It scales the
        // remaining time, so 200 ticks left at 0.5 becomes now + 100. Cooldowns that have already
        // expired land on now.
        double factor = Math.max(0.01D, Math.min(1.0D, multiplier));
        long now = player.serverLevel().getGameTime();
        UUID playerId = player.getUUID();
        ELEMENTAL_POP_COOLDOWNS.computeIfPresent(playerId, (id, until) -> now + Math.max(0L, Math.round(Math.max(0L, until - now) * factor)));
        ALTERNATE_AMMO_COOLDOWNS.replaceAll((id, until) -> id.playerId().equals(playerId)
            ? now + Math.max(0L, Math.round(Math.max(0L, until - now) * factor))
            : until);
        // Pending TURNED cooldowns have no end tick yet, so their stored duration is scaled
        // instead.
        TURNED_PENDING_COOLDOWNS.replaceAll((entityId, state) -> {
            boolean owned = (state.weaponCooldownKey() != null && state.weaponCooldownKey().playerId().equals(playerId))
                || playerId.equals(state.elementalPopPlayerId());
            if (!owned) {
                return state;
            }
            return new TurnedCooldownState(state.weaponCooldownKey(), state.elementalPopPlayerId(), Math.max(0, (int) Math.round(state.cooldownTicks() * factor)));
        });
    }

    /**
     * The flat reduction is taken off before the multipliers. For example, 200 ticks minus 40
     * gives 160, times an augment multiplier of 0.5 gives 80, then times an elemental multiplier
     * of 0.8 gives 64. The elemental factor is floored at 0.05 and the gobblegum factor at 0.01,
     * and the result is never negative.
     */
    private static int adjustAatCooldownTicks(ServerPlayer player, TwoByTwoModelBlock.AlternateAmmoType type, int ticks) {
        int adjustedTicks = Math.max(0, ticks);
        adjustedTicks = Math.max(0, adjustedTicks - ZombieAugmentManager.getAatCooldownReductionTicks(player, type));
        adjustedTicks = Math.max(0, (int) Math.round(adjustedTicks * ZombieAugmentManager.getAatCooldownMultiplier(player, type)));
        double elementalMultiplier = ZombieAugmentManager.hasActiveAugment(player, ZombieAugmentManager.AugmentId.ELEMENTAL_POP_MINOR_COOLDOWNS)
            ? ZombiesConfig.INSTANCE.augmentElementalPopMinorCooldownMultiplier.get()
            : 1.0D;
        double gobblegumMultiplier = GobblegumManager.getAatCooldownMultiplier(player);
        return Math.max(0, (int) Math.round(adjustedTicks * Math.max(0.05D, elementalMultiplier) * Math.max(0.01D, gobblegumMultiplier)));
    }

    private static boolean applyAlternateAmmoEffect(ServerPlayer player, LivingEntity target, TwoByTwoModelBlock.AlternateAmmoType type) {
        if (player == null || target == null || type == null) {
            return false;
        }

        boolean applied = switch (type) {
            case DEAD_WIRE -> triggerDeadWire(player, target);
            case BLAST_FURNACE -> triggerBlastFurnace(player, target);
            case FIREWORKS -> triggerFireworks(player, target);
            case TURNED -> triggerTurned(player, target);
            case CRYO_FREEZE -> triggerCryoFreeze(player, target);
            case LIGHT_MEND -> triggerLightMend(player, target);
        };
        return applied;
    }

    private static boolean hasActiveTurnedForWeapon(AlternateAmmoCooldownKey cooldownKey) {
        if (cooldownKey == null) {
            return false;
        }
        for (TurnedCooldownState state : TURNED_PENDING_COOLDOWNS.values()) {
            if (cooldownKey.equals(state.weaponCooldownKey)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveTurnedForElementalPop(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        for (TurnedCooldownState state : TURNED_PENDING_COOLDOWNS.values()) {
            if (playerId.equals(state.elementalPopPlayerId)) {
                return true;
            }
        }
        return false;
    }

    private static void startTurnedCooldown(long gameTime, UUID turnedEntityId) {
        TurnedCooldownState pending = TURNED_PENDING_COOLDOWNS.remove(turnedEntityId);
        if (pending == null) {
            return;
        }

        // Both a weapon cooldown and an Elemental Pop cooldown are set when the pending state
        // carries both keys, and each gets the same end tick.
        long cooldownEndsAt = gameTime + Math.max(0, pending.cooldownTicks);
        if (pending.weaponCooldownKey != null) {
            ALTERNATE_AMMO_COOLDOWNS.put(pending.weaponCooldownKey, cooldownEndsAt);
        }
        if (pending.elementalPopPlayerId != null) {
            ELEMENTAL_POP_COOLDOWNS.put(pending.elementalPopPlayerId, cooldownEndsAt);
        }
    }

    private static void hurtWithAlternateAmmoCredit(ServerLevel level, LivingEntity enemy, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type, DamageSource source, float damage) {
        if (level == null || enemy == null || !enemy.isAlive() || damage <= 0.0F) {
            return;
        }

        boolean wasAlive = enemy.isAlive();
        boolean suppressKnockback = type == TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE;
        if (suppressKnockback) {
            // Knockback suppression is set only for this one hit and cleared in finally, so it
            // cannot carry over to a later, unrelated hit.
            ZombiePointHandler.suppressNextEnemyKnockback(enemy);
        }
        // The depth stays above zero while an alternate ammo hit is in progress. It is a counter
        // so that nested hits unwind correctly, and the finally block restores it even if hurt
        // throws.
        ALTERNATE_AMMO_DAMAGE_DEPTH++;
        try {
            enemy.hurt(source, damage);
        } finally {
            ALTERNATE_AMMO_DAMAGE_DEPTH = Math.max(0, ALTERNATE_AMMO_DAMAGE_DEPTH - 1);
            if (suppressKnockback) {
                ZombiePointHandler.clearEnemyKnockbackSuppression(enemy);
            }
        }
        // Points go to the owner only when this hit is what killed the enemy.
        if (wasAlive && !enemy.isAlive()) {
            awardAlternateAmmoKillPoints(level, ownerId, type);
        }
    }

    private static void awardAlternateAmmoKillPoints(ServerLevel level, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type) {
        if (level == null || ownerId == null || type == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(ownerId)) {
            return;
        }

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }

        // Negative configured values count as zero. LIGHT_MEND always yields zero, so it never
        // awards points.
        int points = Math.max(0, getAlternateAmmoKillPoints(type));
        if (points <= 0) {
            return;
        }

        ZombiePlayerStats.addPoints(owner, points);
        PowerupManager.addTeamPoints(points);
    }

    private static int getAlternateAmmoKillPoints(TwoByTwoModelBlock.AlternateAmmoType type) {
        return switch (type) {
            case DEAD_WIRE -> ZombiesConfig.INSTANCE.deadWireKillPoints.get();
            case BLAST_FURNACE -> ZombiesConfig.INSTANCE.blastFurnaceKillPoints.get();
            case FIREWORKS -> ZombiesConfig.INSTANCE.fireworksKillPoints.get();
            case TURNED -> ZombiesConfig.INSTANCE.turnedKillPoints.get();
            case CRYO_FREEZE -> ZombiesConfig.INSTANCE.cryoFreezeKillPoints.get();
            case LIGHT_MEND -> 0;
        };
    }
}
