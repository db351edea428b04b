package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    /**
     * Pending effects live in static lists shared by every dimension and player. Each entry
     * records its dimension, and the tick handlers only act on entries that match the level being
     * ticked.
     */
    private static final List<FireworkBarrageState> FIREWORK_BARRAGES = new ArrayList<>();
    private static final List<FireworkFlareState> FIREWORK_FLARES = new ArrayList<>();
    private static final List<FireworkWheelState> FIREWORK_WHEELS = new ArrayList<>();
    private static final List<ElectricOrbState> DEAD_WIRE_ORBS = new ArrayList<>();
    private static final List<LightningStormState> DEAD_WIRE_LIGHTNING_STORMS = new ArrayList<>();

    private static final class FireworkBarrageState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private int burstsRemaining;
        private long nextBurstTick;
        private int burstIndex;

        private FireworkBarrageState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, int burstsRemaining, long nextBurstTick, int burstIndex) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.burstsRemaining = burstsRemaining;
            this.nextBurstTick = nextBurstTick;
            this.burstIndex = burstIndex;
        }
    }

    private record FireworkFlareState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, long spawnAtTick, long explodeAtTick, Vector3f color) {
    }

    private static final class FireworkWheelState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private double angle;
        private final Vector3f color;

        private FireworkWheelState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, long nextDamageTick, double angle, Vector3f color) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.angle = angle;
            this.color = color;
        }
    }

    private static final class LightningStormState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private int strikesRemaining;
        private long nextStrikeTick;

        private LightningStormState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, int strikesRemaining, long nextStrikeTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.strikesRemaining = strikesRemaining;
            this.nextStrikeTick = nextStrikeTick;
        }
    }

    private static final class ElectricOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final long expiresAtTick;
        private long nextDamageTick;

        private ElectricOrbState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, long expiresAtTick, long nextDamageTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
        }
    }

    /**
     * Always returns true. The first target is always the head of the chain, even when the nearby
     * search does not return it.
     */
    private static boolean triggerDeadWire(ServerPlayer player, LivingEntity firstTarget) {
        ServerLevel level = player.serverLevel();
        double durationMultiplier = ZombieAugmentManager.getDeadWireDurationMultiplier(player);
        double damageMultiplier = ZombieAugmentManager.getDeadWireDamageMultiplier(player);
        int durationTicks = Math.max(1, (int) Math.round(secondsToTicks(ZombiesConfig.INSTANCE.deadWireDurationSeconds.get()) * durationMultiplier));
        float tickDamage = (float) (ZombiesConfig.INSTANCE.deadWireDamagePerTick.get() * damageMultiplier);
        List<LivingEntity> chain = findNearbyRoundEnemies(level, firstTarget.position(), ZombiesConfig.INSTANCE.deadWireRadius.get());
        // The target is removed before sorting and re-inserted at index 0, so it appears exactly
        // once and always first. The rest are ordered nearest-first from it.
        chain.remove(firstTarget);
        chain.sort(Comparator.comparingDouble(firstTarget::distanceToSqr));
        chain.add(0, firstTarget);

        // Clamped to at least 1 so the first target survives the cut. The subList is copied so the
        // chain no longer depends on the full list.
        int maximumTargets = Math.max(1, ZombiesConfig.INSTANCE.deadWireMaxTargets.get());
        if (chain.size() > maximumTargets) {
            chain = new ArrayList<>(chain.subList(0, maximumTargets));
        }

        // Starts at the first target's mid-height, so the first drawn segment runs from that
        // target to itself. Each later segment links one enemy to the previous one in chain order.
        Vec3 previous = firstTarget.position().add(0.0, firstTarget.getBbHeight() * 0.5, 0.0);
        for (LivingEntity enemy : chain) {
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, durationTicks, ZombiesConfig.INSTANCE.deadWireSlownessAmplifier.get(), false, true));
            if (enemy instanceof Mob mob) {
                mob.getNavigation().stop();
            }
            addTimedDamage(level, enemy, player.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, durationTicks, Math.max(1, ZombiesConfig.INSTANCE.deadWireDamageIntervalTicks.get()), tickDamage, ParticleTypes.ELECTRIC_SPARK, false);

            Vec3 current = enemy.position().add(0.0, enemy.getBbHeight() * 0.5, 0.0);
            spawnParticleLine(level, ParticleTypes.ELECTRIC_SPARK, previous, current, 12);
            previous = current;
        }
        if (ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_LIGHTNING_STRIKE)) {
            // Forced to at least 2 strikes regardless of config. The storm is anchored where the
            // first target stood, and its first strike is due at the current game time.
            int strikes = Math.max(2, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStormStrikes.get());
            DEAD_WIRE_LIGHTNING_STORMS.add(new LightningStormState(player.getUUID(), level.dimension(), firstTarget.position(), strikes, level.getGameTime()));
        }
        if (ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_ELECTRIC_ORB)) {
            long now = level.getGameTime();
            // The orb starts one block above the target's feet. It can deal damage immediately
            // because nextDamageTick equals now.
            DEAD_WIRE_ORBS.add(new ElectricOrbState(player.getUUID(), level.dimension(), firstTarget.position().add(0.0, 1.0, 0.0), now + secondsToTicks(ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbDurationSeconds.get()), now));
        }

        level.playSound(null, firstTarget.blockPosition(), SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 0.16F, 1.75F);
        return true;
    }

    private static boolean triggerBlastFurnace(ServerPlayer player, LivingEntity killedTarget) {
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0, 0.8, 0.0);
        double radius = ZombiesConfig.INSTANCE.blastFurnaceInitialRadius.get() * ZombieAugmentManager.getBlastFurnaceSpreadRadiusMultiplier(player);
        int generations = ZombiesConfig.INSTANCE.blastFurnaceSpreadGenerations.get() + ZombieAugmentManager.getBlastFurnaceExtraSpreadGenerations(player);
        spreadBlastFurnace(level, center, player.getUUID(), radius, generations, true);
        return true;
    }

    /**
     * spreadsRemaining is not decremented here. It is handed to the timed damage together with
     * each enemy. The initial burst uses more particles and a lower, louder sound than later
     * spreads.
     */
    private static void spreadBlastFurnace(ServerLevel level, Vec3 center, UUID ownerId, double radius, int spreadsRemaining, boolean initialBurst) {
        level.sendParticles(ParticleTypes.FLAME, center.x, center.y, center.z, initialBurst ? 110 : 65, radius * 0.32, initialBurst ? 1.8 : 1.2, radius * 0.32, 0.09);
        level.playSound(null, BlockPos.containing(center.x, center.y, center.z), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, initialBurst ? 1.2F : 0.85F, initialBurst ? 0.72F : 0.9F);

        List<LivingEntity> nearby = findNearbyRoundEnemies(level, center, radius);
        // If the cap is zero or negative, the loop breaks on its first check and no enemy is
        // ignited.
        int maximumTargets = initialBurst ? ZombiesConfig.INSTANCE.blastFurnaceInitialMaxTargets.get() : ZombiesConfig.INSTANCE.blastFurnaceSpreadMaxTargets.get();
        int affected = 0;
        for (LivingEntity enemy : nearby) {
            if (affected >= maximumTargets) {
                break;
            }
            enemy.igniteForTicks(secondsToTicks(ZombiesConfig.INSTANCE.blastFurnaceDurationSeconds.get()));
            addBlastFurnaceTimedDamage(level, enemy, ownerId, spreadsRemaining);
            affected++;
        }
    }

    private static boolean triggerFireworks(ServerPlayer player, LivingEntity killedTarget) {
        ServerLevel level = player.serverLevel();
        Vec3 center = killedTarget.position().add(0.0, 1.0, 0.0);
        long now = level.getGameTime();
        int baseWaves = Math.max(1, ZombiesConfig.INSTANCE.fireworksWaves.get() + ZombieAugmentManager.getFireworksExtraWaves(player));
        double durationMultiplier = ZombieAugmentManager.getFireworksDurationMultiplier(player);

        // The major augments are checked in a fixed order: turret, then flares, then wheels. Only
        // the first active one takes effect, because each branch returns.
        boolean turret = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_TURRET);
        boolean flares = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_FLARES);
        boolean wheels = ZombieAugmentManager.hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_WHEELS);

        if (turret) {
            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretIntervalTicks.get());
            // Number of bursts = duration in ticks / interval, rounded up. For example, 5 s × 20 ×
            // 1.5 = 150 ticks; with an interval of 10 that gives 15 bursts. The first burst is due
            // now, with index 0.
            int bursts = Math.max(1, (int) Math.ceil((ZombiesConfig.INSTANCE.augmentFireworksMajorTurretDurationSeconds.get() * 20.0 * durationMultiplier) / interval));
            FIREWORK_BARRAGES.add(new FireworkBarrageState(player.getUUID(), level.dimension(), center, bursts, now, 0));
            return true;
        }

        if (flares) {
            int waveInterval = Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get());
            // Rounded up, so any multiplier above 1 adds at least one wave when baseWaves ×
            // multiplier is fractional. For example, 3 × 1.2 = 3.6 → 4 waves.
            int waves = Math.max(1, (int) Math.ceil(baseWaves * durationMultiplier));
            int countPerWave = Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorFlareCount.get());
            long delay = secondsToTicks(ZombiesConfig.INSTANCE.augmentFireworksMajorFlareDelaySeconds.get());
            double spawnRadius = Math.max(0.0, ZombiesConfig.INSTANCE.augmentFireworksMajorFlareSpawnRadius.get());

            for (int wave = 0; wave < waves; wave++) {
                long spawnAt = now + (long) wave * waveInterval;
                for (int i = 0; i < countPerWave; i++) {
                    double angle = level.random.nextDouble() * Math.PI * 2.0;
                    // Taking the square root of the random value spreads flares evenly over the
                    // disc's area instead of bunching them near the centre.
                    double distance = Math.sqrt(level.random.nextDouble()) * spawnRadius;
                    // center is already one block above the killed target, so flares start 0.25
                    // blocks above its feet.
                    Vec3 pos = center.add(Math.cos(angle) * distance, -0.75, Math.sin(angle) * distance);
                    // Colours cycle over the flare's overall index, not its index within the wave.
                    // For example, with 4 flares per wave, wave 1 flare 2 has index 6 and gets the
                    // case 0 colour.
                    Vector3f baseColor = switch ((wave * countPerWave + i) % 6) {
                        case 0 -> new Vector3f(1.0F, 0.15F, 0.15F);
                        case 1 -> new Vector3f(0.15F, 0.65F, 1.0F);
                        case 2 -> new Vector3f(0.20F, 1.0F, 0.35F);
                        case 3 -> new Vector3f(1.0F, 0.80F, 0.15F);
                        case 4 -> new Vector3f(0.90F, 0.20F, 1.0F);
                        default -> new Vector3f(1.0F, 0.45F, 0.10F);
                    };
                    Vector3f color = baseColor;
                    // Staggers explosions within a wave by 4 ticks per flare, plus 0–3 random
                    // ticks.
                    long stagger = i * 4L + level.random.nextInt(4);
                    // Explosion is at least one tick after spawn, even when the configured delay
                    // is zero.
                    FIREWORK_FLARES.add(new FireworkFlareState(player.getUUID(), level.dimension(), pos, spawnAt, spawnAt + Math.max(1L, delay) + stagger, color));
                }
            }
            return true;
        }

        if (wheels) {
            long expires = now + secondsToTicks(ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDurationSeconds.get() * durationMultiplier);
            Vector3f baseColor = switch (level.random.nextInt(6)) {
                case 0 -> new Vector3f(1.0F, 0.15F, 0.15F);
                case 1 -> new Vector3f(0.15F, 0.65F, 1.0F);
                case 2 -> new Vector3f(0.20F, 1.0F, 0.35F);
                case 3 -> new Vector3f(1.0F, 0.80F, 0.15F);
                case 4 -> new Vector3f(0.90F, 0.20F, 1.0F);
                default -> new Vector3f(1.0F, 0.45F, 0.10F);
            };
            Vector3f wheelColor = baseColor;
            FIREWORK_WHEELS.add(new FireworkWheelState(player.getUUID(), level.dimension(), center, expires, now, 0.0, wheelColor));
            return true;
        }

        // A negative total from config and augments is treated as a budget of 0.
        int killBudget = Math.max(0, ZombiesConfig.INSTANCE.fireworksMaxKillsPerWave.get() + ZombieAugmentManager.getFireworksExtraKillsPerWave(player));
        // The first wave fires immediately with index 0. Only the remaining waves are queued,
        // starting one interval later with index 1.
        fireFireworkBurst(level, player, center, 0, killBudget);
        if (baseWaves > 1) {
            FIREWORK_BARRAGES.add(new FireworkBarrageState(player.getUUID(), level.dimension(), center, baseWaves - 1, now + Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get()), 1));
        }
        return true;
    }

    private static void tickFireworkBarrages(ServerLevel level) {
        long gameTime = level.getGameTime();
        Iterator<FireworkBarrageState> iterator = FIREWORK_BARRAGES.iterator();
        while (iterator.hasNext()) {
            FireworkBarrageState state = iterator.next();
            // Entries from other dimensions are skipped, not removed. They wait for their own
            // level's tick.
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            // The barrage is dropped as soon as its owner is offline or dead, even if bursts
            // remain.
            if (owner == null || !owner.isAlive()) {
                iterator.remove();
                continue;
            }

            // Re-evaluated on every tick, so a barrage queued without the turret switches to
            // turret bursts if the augment becomes active later, and the reverse also applies.
            boolean turret = ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, ZombieAugmentManager.AugmentId.FIREWORKS_MAJOR_TURRET);
            if (turret) {
                // Turret particles are emitted every tick, including ticks between bursts.
                level.sendParticles(ParticleTypes.END_ROD, state.center.x, state.center.y, state.center.z, 4, 0.18, 0.18, 0.18, 0.01);
                level.sendParticles(ParticleTypes.FIREWORK, state.center.x, state.center.y, state.center.z, 2, 0.12, 0.12, 0.12, 0.01);
            }

            if (gameTime < state.nextBurstTick) {
                continue;
            }
            if (turret) {
                fireHorizontalTurretBurst(level, owner, state.center, state.burstIndex);
            } else {
                int budget = Math.max(0, ZombiesConfig.INSTANCE.fireworksMaxKillsPerWave.get() + ZombieAugmentManager.getFireworksExtraKillsPerWave(owner));
                fireFireworkBurst(level, owner, state.center, state.burstIndex, budget);
            }
            state.burstsRemaining--;
            state.burstIndex++;
            if (state.burstsRemaining <= 0) {
                iterator.remove();
            } else {
                // The interval is read from config again at each burst and is clamped to at least
                // one tick. This ensures a burst cannot be due on the same tick it was scheduled.
                state.nextBurstTick = gameTime + (turret
                        ? Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorTurretIntervalTicks.get())
                        : Math.max(1, ZombiesConfig.INSTANCE.fireworksWaveIntervalTicks.get()));
            }
        }
    }

}
