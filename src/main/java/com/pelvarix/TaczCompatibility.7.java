package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    private static final List<CryoFreezeFieldState> CRYO_FREEZE_FIELDS = new ArrayList<>();
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();
    private static final Set<UUID> CRYO_SHATTER_GUARD = new HashSet<>();

    /**
     * Holds the pre-turn name and base stats so they can be restored when the turn expires.
     */
    private record TurnedState(
        UUID entityId,
        UUID ownerId,
        ResourceKey<Level> dimension,
        long expiresAtTick,
        Component originalCustomName,
        boolean originalCustomNameVisible,
        double originalAttackDamage,
        double originalMaxHealth,
        boolean applyTurnedAugments
    ) {
    }

    private static final class CryoFreezeFieldState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private final Set<UUID> shatterRolled = new HashSet<>();

        private CryoFreezeFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }

    /**
     * Freeze and lingering end ticks are tracked separately, and only the freeze window allows a
     * shatter.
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

    /**
     * Draws one curved spiral ray and then damages enemies near that same path. The hit test
     * recomputes the 22 path points with the same formulas as the drawing loop, so changing one
     * loop without the other makes hits and visuals disagree.
     */
    private static void fireHorizontalTurretBurst(ServerLevel level, ServerPlayer owner, Vec3 center, int shotIndex) {
        double length = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretRayLength.get());
        // A negative shot index is treated as 0. Shot 0 gives angle 0, curve 0.45 and radial scale
        // 0.88, so a ray length of 10 reaches 8.8 blocks.
        double shot = Math.max(0, shotIndex);
        double baseAngle = shot * 0.52D;
        double wobble = Math.sin(shot * 1.37D) * 0.28D;
        double launchAngle = baseAngle + wobble;
        double curve = 0.45D + Math.sin(shot * 0.91D) * 0.18D;
        double radialScale = 0.88D + Math.sin(shot * 1.11D) * 0.08D;
        double shotLength = length * radialScale;

        Vector3f color = new Vector3f(
            0.25F + level.random.nextFloat() * 0.75F,
            0.25F + level.random.nextFloat() * 0.75F,
            0.25F + level.random.nextFloat() * 0.75F);
        DustParticleOptions particle = new DustParticleOptions(color, 1.05F);

        int points = 22;
        Vec3 previous = center;
        for (int i = 1; i <= points; i++) {
            double t = i / (double) points;
            double angle = launchAngle + curve * t * t;
            double radius = shotLength * t;
            double y = Math.sin(t * Math.PI) * 0.65D;
            Vec3 current = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
            spawnParticleLine(level, particle, previous, current, 2);
            previous = current;
        }

        level.sendParticles(ParticleTypes.FIREWORK, previous.x, previous.y, previous.z, 3, 0.08D, 0.08D, 0.08D, 0.01D);
        level.sendParticles(ParticleTypes.END_ROD, previous.x, previous.y, previous.z, 2, 0.04D, 0.04D, 0.04D, 0.01D);

        // The budget counts enemies hit, not kills, because this damage is not forced to be
        // lethal. A budget of 0 or less hits nothing.
        int budget = Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretMaxKillsPerBurst.get()
                + ZombieAugmentManager.getFireworksExtraKillsPerWave(owner));
        float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorTurretDamage.get()
                * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
        int affected = 0;
        double hitRadius = 0.9D;
        // The search must cover the ray's full radius plus the hit radius, or enemies near the tip
        // would never be tested.
        double searchRadius = shotLength + 1.5D;
        for (LivingEntity enemy : findNearbyRoundEnemies(level, center, searchRadius)) {
            if (affected >= budget) {
                break;
            }
            // Enemies are tested at a point 0.8 blocks above their feet, which is roughly body
            // height.
            Vec3 enemyPos = enemy.position().add(0.0D, 0.8D, 0.0D);
            boolean hit = false;
            Vec3 segmentStart = center;
            for (int i = 1; i <= points && !hit; i++) {
                double t = i / (double) points;
                double angle = launchAngle + curve * t * t;
                double radius = shotLength * t;
                double y = Math.sin(t * Math.PI) * 0.65D;
                Vec3 segmentEnd = center.add(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
                Vec3 segment = segmentEnd.subtract(segmentStart);
                double segmentLengthSq = segment.lengthSqr();
                // A near-zero segment would divide by almost nothing. Its start point is used as
                // the closest point instead.
                double along = segmentLengthSq <= 1.0E-6D
                        ? 0.0D
                        : Math.max(0.0D, Math.min(1.0D, enemyPos.subtract(segmentStart).dot(segment) / segmentLengthSq));
                Vec3 closest = segmentStart.add(segment.scale(along));
                if (enemyPos.distanceToSqr(closest) <= hitRadius * hitRadius) {
                    hit = true;
                }
                segmentStart = segmentEnd;
            }
            if (!hit) {
                continue;
            }
            hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS,
                    level.damageSources().playerAttack(owner), damage);
            affected++;
        }
    }

    /**
     * Twelve rays are spaced 30° apart and rotated by 22.5° per burst index. Their heights cycle
     * through -1.2, 0 and +1.2. Returns how many enemies were hit, so the caller can reduce its
     * remaining kill budget.
     */
    private static int fireFireworkBurst(ServerLevel level, ServerPlayer owner, Vec3 center, int burstIndex, int killBudget) {
        double angleOffset = burstIndex * Math.PI / 8.0D;
        for (int index = 0; index < 12; index++) {
            double angle = Math.PI * 2.0D * index / 12.0D + angleOffset;
            Vec3 end = center.add(Math.cos(angle) * 5.5D, ((index + burstIndex) % 3 - 1) * 1.2D, Math.sin(angle) * 5.5D);
            DustParticleOptions color = new DustParticleOptions(new Vector3f(
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F), 1.25F);
            spawnParticleLine(level, color, center, end, 16);
        }
        for (int colorBurst = 0; colorBurst < 6; colorBurst++) {
            DustParticleOptions color = new DustParticleOptions(new Vector3f(
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F,
                    0.25F + level.random.nextFloat() * 0.75F), 1.4F);
            level.sendParticles(color, center.x, center.y, center.z, 15, 2.2D, 1.6D, 2.2D, 0.08D);
        }
        level.sendParticles(ParticleTypes.FIREWORK, center.x, center.y, center.z, 90, 2.2D, 1.6D, 2.2D, 0.18D);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z),
                SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 1.1F, 0.92F + 0.08F * burstIndex);

        int affected = 0;
        for (LivingEntity enemy : findNearbyRoundEnemies(level, center, ZombiesConfig.INSTANCE.fireworksRadius.get())) {
            if (affected >= Math.max(0, killBudget)) {
                break;
            }
            // Damage is max health plus absorption plus a margin of 100, which is always above
            // current health.
            float lethalDamage = enemy.getMaxHealth() + enemy.getAbsorptionAmount() + 100.0F;
            hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS,
                    level.damageSources().playerAttack(owner), lethalDamage);
            affected++;
        }
        return affected;
    }

    private static boolean triggerTurned(ServerPlayer player, LivingEntity target) {
        return triggerTurned(player, target, secondsToTicks(ZombiesConfig.INSTANCE.turnedDurationSeconds.get()), true);
    }

    /**
     * This is the entry point for other callers. Turned augments are never applied, and the name
     * reads "Turncoat". Non-positive durations become 1 tick.
     */
    public static boolean triggerTurncoat(ServerPlayer player, LivingEntity target, int durationTicks) {
        return triggerTurned(player, target, Math.max(1, durationTicks), false);
    }

    private static boolean triggerTurned(ServerPlayer player, LivingEntity target, int durationTicks, boolean applyTurnedAugments) {
        // An enemy that is already turned is rejected. Capturing it again would record the boosted
        // attack, health and name as the "original" values.
        if (!(target instanceof Mob) || isAlternateAmmoTurned(target)) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        Mob mob = (Mob) target;

        Component originalCustomName = target.getCustomName();
        boolean originalCustomNameVisible = target.isCustomNameVisible();
        AttributeInstance attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // NaN marks a mob with no attack-damage attribute, so nothing is recorded to restore.
        double originalAttackDamage = attackDamage == null ? Double.NaN : attackDamage.getBaseValue();
        if (attackDamage != null) {
            // The boost is the larger of a multiplied and an additive value. For example, base 3
            // with multiplier 2 and bonus 4 gives max(6, 7) = 7. The turned-augment factor applies
            // only on the turned path.
            double base = Math.max(
                    originalAttackDamage * ZombiesConfig.INSTANCE.turnedDamageMultiplier.get(),
                    originalAttackDamage + ZombiesConfig.INSTANCE.turnedMinimumDamageBonus.get());
            attackDamage.setBaseValue(base * (applyTurnedAugments ? ZombieAugmentManager.getTurnedDamageMultiplier(player) : 1.0D));
        }

        AttributeInstance maxHealth = target.getAttribute(Attributes.MAX_HEALTH);
        double originalMaxHealth = maxHealth == null ? Double.NaN : maxHealth.getBaseValue();
        if (target instanceof Zombie zombie && maxHealth != null) {
            // Only zombies get more health. A base of 20 becomes 80, with a floor of 1. Health is
            // then refilled to the new maximum.
            maxHealth.setBaseValue(Math.max(1.0D, originalMaxHealth * 4.0D));
            zombie.setHealth(zombie.getMaxHealth());
        }

        target.addTag("pelvarix_aat_turned");
        target.setCustomName(Component.literal(applyTurnedAugments
            ? (target instanceof Wolf ? "Turned Hellhound" : "Turned Zombie")
            : (target instanceof Wolf ? "Turncoat Hellhound" : "Turncoat Zombie")));
        target.setCustomNameVisible(true);

        // Clearing the target and path stops the mob from going on with its old attack. Wolves
        // also keep a separate persistent anger that has to be reset.
        mob.setTarget(null);
        mob.getNavigation().stop();
        if (mob instanceof Wolf wolf) {
            wolf.setPersistentAngerTarget(null);
            wolf.setRemainingPersistentAngerTime(0);
            wolf.setOrderedToSit(false);
        }

        ZombieRoundManager.markEnemyTurnedFriendly(target);
        // The entry is keyed by entity UUID, so turning an enemy again replaces its state. Expiry
        // is at least one tick after now.
        TURNED_ENEMIES.put(target.getUUID(), new TurnedState(
            target.getUUID(),
            player.getUUID(),
            level.dimension(),
            level.getGameTime() + Math.max(1, durationTicks),
            originalCustomName,
            originalCustomNameVisible,
            originalAttackDamage,
            originalMaxHealth,
            applyTurnedAugments));

        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + target.getBbHeight() * 0.65D, target.getZ(),
                35, target.getBbWidth() * 0.55D, target.getBbHeight() * 0.45D, target.getBbWidth() * 0.55D, 0.05D);
        level.playSound(null, target.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.9F, 1.35F);
        return true;
    }

    /**
     * The field is centred 0.8 blocks above the killed target. Its duration is rounded and clamped
     * to at least 1 tick, so 100 ticks × 1.5 gives 150. nextDamageTick starts at now, so the field
     * deals damage on its first processed tick.
     */
    private static boolean triggerCryoFreeze(ServerPlayer player, LivingEntity killedTarget) {
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0D, 0.8D, 0.0D);
        long gameTime = level.getGameTime();
        long duration = Math.max(1L, Math.round(secondsToTicks(ZombiesConfig.INSTANCE.cryoFreezeDurationSeconds.get())
                * ZombieAugmentManager.getCryoDurationMultiplier(player)));
        CRYO_FREEZE_FIELDS.add(new CryoFreezeFieldState(player.getUUID(), level.dimension(), center, gameTime + duration, gameTime));
        level.sendParticles(ParticleTypes.SNOWFLAKE, center.x, center.y, center.z, 100, 3.8D, 1.5D, 3.8D, 0.04D);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 0.65F);
        return true;
    }

    /**
     * Runs once per level. Fields in other dimensions are skipped without expiring, and removal
     * goes through the iterator so the list can shrink during the loop.
     */
    private static void tickCryoFreezeFields(ServerLevel level) {
        if (CRYO_FREEZE_FIELDS.isEmpty()) {
            return;
        }
        long gameTime = level.getGameTime();
        Iterator<CryoFreezeFieldState> iterator = CRYO_FREEZE_FIELDS.iterator();
        while (iterator.hasNext()) {
            CryoFreezeFieldState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            if (gameTime >= state.expiresAtTick) {
                iterator.remove();
                continue;
            }

            // The owner may be offline. Damage then falls back to a generic source, and the
            // lingering augment is not checked.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            List<LivingEntity> enemies = findNearbyRoundEnemies(level, state.center, ZombiesConfig.INSTANCE.cryoFreezeRadius.get());
            for (LivingEntity enemy : enemies) {
                // The slowness lasts only 12 ticks and is reapplied each time the field is
                // processed, so it lapses soon after the enemy leaves the field.
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, ZombiesConfig.INSTANCE.cryoFreezeSlownessAmplifier.get(), false, true));
                if (enemy instanceof Mob mob) {
                    mob.getNavigation().stop();
                }

                long configuredLingerTicks = 0L;
                if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                        TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                        ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_LINGERING_SLOW)) {
                    configuredLingerTicks = Math.max(0L, secondsToTicks(
                            ZombiesConfig.INSTANCE.augmentCryoFreezeMajorLingeringSlowSeconds.get()));
                }
                final long lingerTicks = configuredLingerTicks;

                // With overlapping fields, the end times take the later value, while the owner and
                // dimension follow the field processed last.
                CryoAffectedState affected = CRYO_AFFECTED.computeIfAbsent(enemy.getUUID(),
                        id -> new CryoAffectedState(state.ownerId, level.dimension(), state.expiresAtTick,
                                state.expiresAtTick + lingerTicks));
                affected.ownerId = state.ownerId;
                affected.dimension = level.dimension();
                affected.freezeEndsAtTick = Math.max(affected.freezeEndsAtTick, state.expiresAtTick);
                affected.lingeringEndsAtTick = Math.max(affected.lingeringEndsAtTick, state.expiresAtTick + lingerTicks);
            }

            if (gameTime >= state.nextDamageTick) {
                for (LivingEntity enemy : enemies) {
                    hurtWithAlternateAmmoCredit(level, enemy, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                            owner == null ? level.damageSources().generic() : level.damageSources().playerAttack(owner),
                            ZombiesConfig.INSTANCE.cryoFreezeDamagePerTick.get().floatValue());
                }
                // The interval is clamped to at least 1 tick, so a config value of 0 still cannot
                // deal damage twice in the same tick.
                state.nextDamageTick = gameTime + Math.max(1, ZombiesConfig.INSTANCE.cryoFreezeDamageIntervalTicks.get());
            }

            // Ambient snow is drawn only on game ticks divisible by 4.
            if (gameTime % 4L == 0L) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, state.center.x, state.center.y, state.center.z, 24, 3.8D, 1.4D, 3.8D, 0.02D);
            }
        }
    }

    /**
     * Instantly kills a target during its freeze window only, not its lingering slow. The cryo
     * owner must be online and hold the shatter augment. The guard set blocks a nested call while
     * the lethal hit is in progress.
     */
    public static boolean tryShatterCryoFromDirectWeaponHit(ServerPlayer shooter, LivingEntity target) {
        if (shooter == null || target == null || !target.isAlive()) {
            return false;
        }
        if (CRYO_SHATTER_GUARD.contains(target.getUUID())) {
            return false;
        }

        CryoAffectedState state = CRYO_AFFECTED.get(target.getUUID());
        if (state == null || !state.dimension.equals(shooter.serverLevel().dimension())) {
            return false;
        }
        if (shooter.serverLevel().getGameTime() >= state.freezeEndsAtTick) {
            return false;
        }

        ServerPlayer cryoOwner = shooter.serverLevel().getServer().getPlayerList().getPlayer(state.ownerId);
        if (cryoOwner == null || !ZombieAugmentManager.hasActiveAatAugment(cryoOwner,
                TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_SHATTER)) {
            return false;
        }

        double chance = ZombiesConfig.INSTANCE.augmentCryoFreezeMajorShatterChancePercent.get();
        // The roll is a percentage: a chance of 15 succeeds when the draw in [0, 100) is below 15.
        // A chance of 0 never shatters, and 100 or more always does.
        if (shooter.getRandom().nextDouble() * 100.0D >= chance) {
            return false;
        }

        // Guards against re-entering the shatter while the lethal hit is being applied.
        CRYO_SHATTER_GUARD.add(target.getUUID());
        try {
            shooter.serverLevel().sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5D, target.getZ(),
                    50, target.getBbWidth() * 0.6D, target.getBbHeight() * 0.5D, target.getBbWidth() * 0.6D, 0.12D);
            // Credit and the damage source go to the cryo owner, not the shooter. The amount
            // exceeds health plus absorption by 1000.
            hurtWithAlternateAmmoCredit(shooter.serverLevel(), target, cryoOwner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE,
                    shooter.serverLevel().damageSources().playerAttack(cryoOwner),
                    target.getHealth() + target.getAbsorptionAmount() + 1000.0F);
            return true;
        } finally {
            CRYO_SHATTER_GUARD.remove(target.getUUID());
        }
    }

    /**
     * Sends one orb per recipient, up to the configured cap, which is at least 1. Bonus orbs from
     * the double-orb augment do not count toward that cap. Returns false when no orb was spawned.
     */
    private static boolean triggerLightMend(ServerPlayer player, LivingEntity hitTarget) {
        ServerLevel level = player.serverLevel();
        List<ServerPlayer> recipients = findLightMendRecipients(level, hitTarget.position());
        if (recipients.isEmpty()) {
            return false;
        }

        int spawned = 0;
        for (ServerPlayer recipient : recipients) {
            Vec3 start = hitTarget.position().add(0.0D, hitTarget.getBbHeight() * 0.65D, 0.0D);
            if (spawnHealingOrb(level, start, recipient, player)) {
                spawned++;
            }

            if (ZombieAugmentManager.hasActiveAatAugment(player,
                    TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                    ZombieAugmentManager.AugmentId.LIGHT_MEND_MINOR_DOUBLE_ORB)
                    && level.random.nextDouble() * 100.0D < ZombiesConfig.INSTANCE.augmentLightMendMinorDoubleOrbChancePercent.get()) {
                spawnHealingOrb(level, start.add(0.25D, 0.1D, 0.0D), recipient, player);
            }
            // The cap is checked after each recipient is served, so at least one recipient always
            // gets an orb.
            if (spawned >= Math.max(1, ZombiesConfig.INSTANCE.lightMendMaxRecipients.get())) {
                break;
            }
        }
        return spawned > 0;
    }

    /**
     * Returns living round enemies inside an axis-aligned cube, not a sphere, so corner hits reach
     * up to radius × √3 away. Turned enemies are left out, and the list is sorted nearest first so
     * every per-burst budget is spent on the closest enemies.
     */
    private static List<LivingEntity> findNearbyRoundEnemies(ServerLevel level, Vec3 center, double radius) {
        AABB area = new AABB(
                center.x - radius, center.y - radius, center.z - radius,
                center.x + radius, center.y + radius, center.z + radius);
        List<LivingEntity> result = level.getEntitiesOfClass(LivingEntity.class, area,
                entity -> entity.isAlive() && isZombiesDamageTarget(entity) && !isAlternateAmmoTurned(entity));
        result.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(center)));
        return result;
    }

}
