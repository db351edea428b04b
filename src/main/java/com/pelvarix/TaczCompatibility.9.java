package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    /**
     * These lists are shared by every level. Each level's tick skips entries from other dimensions
     * without removing them.
     */
    private static final List<FireworkFlareState> FIREWORK_FLARES = new ArrayList<>();
    private static final List<FireworkWheelState> FIREWORK_WHEELS = new ArrayList<>();
    private static final List<ElectricOrbState> DEAD_WIRE_ORBS = new ArrayList<>();
    private static final List<LightningStormState> DEAD_WIRE_LIGHTNING_STORMS = new ArrayList<>();
    private static final List<FirePoolState> BLAST_FIRE_POOLS = new ArrayList<>();
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();

    private record FireworkFlareState(
            UUID ownerId,
            ResourceKey<Level> dimension,
            Vec3 position,
            long spawnAtTick,
            long explodeAtTick,
            Vector3f color) {}

    /**
     * angle and nextDamageTick change every tick, so this is a mutable class rather than a record.
     */
    private static final class FireworkWheelState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final long expiresAtTick;
        private long nextDamageTick;
        private double angle;
        private final Vector3f color;

        private FireworkWheelState(
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 center,
                long expiresAtTick,
                long nextDamageTick,
                double angle,
                Vector3f color) {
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
     * Record components are final, so the next damage tick sits in a one-element array that the
     * tick loop updates in place through index 0.
     */
    private record FirePoolState(
            UUID ownerId,
            ResourceKey<Level> dimension,
            Vec3 center,
            long expiresAtTick,
            long[] nextDamageTick) {}

    /**
     * freezeEndsAtTick starts both the thaw hit and the lingering-slow window, which runs until
     * lingeringEndsAtTick.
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
     * This is only a visual effect: a spark line from 8 blocks above down to just over the point,
     * plus a flash. It deals no damage.
     */
    private static void spawnVisualLightning(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return;
        }
        Vec3 top = position.add(0.0, 8.0, 0.0);
        spawnParticleLine(level, ParticleTypes.ELECTRIC_SPARK, top, position.add(0.0, 0.35, 0.0), 22);
        level.sendParticles(ParticleTypes.FLASH, position.x, position.y + 0.55, position.z, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * All collections are walked with explicit iterators so finished entries can be removed
     * mid-loop.
     */
    private static void tickAatAugmentEffects(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<LightningStormState> stormIt = DEAD_WIRE_LIGHTNING_STORMS.iterator();
        while (stormIt.hasNext()) {
            LightningStormState state = stormIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            // This catches storms created with no strikes before they fire once.
            if (state.strikesRemaining <= 0) {
                stormIt.remove();
                continue;
            }
            // The owner is looked up only once a strike is due, so a storm whose owner left stays
            // until its next strike time.
            if (now < state.nextStrikeTick) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null || !owner.isAlive()) {
                stormIt.remove();
                continue;
            }
            double stormRadius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeRadius.get());
            List<LivingEntity> targets = findNearbyRoundEnemies(level, state.center, stormRadius);
            Vec3 strikeCenter;
            if (!targets.isEmpty()) {
                LivingEntity target = targets.get(level.random.nextInt(targets.size()));
                strikeCenter = target.position();
            } else {
                // No target in range: strike a random point spread evenly over the storm disc
                double angle = level.random.nextDouble() * (Math.PI * 2.0D);
                // Taking the square root of the uniform draw keeps hits evenly spread by area. A
                // plain draw would bunch strikes near the center.
                double distance = Math.sqrt(level.random.nextDouble()) * stormRadius;
                strikeCenter = state.center.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            }
            spawnVisualLightning(level, strikeCenter);
            float damage = ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeDamage.get().floatValue();
            int stunTicks = secondsToTicks(ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStrikeStunSeconds.get());
            // The strike area is 45% of the storm radius with a floor of 1.25. A storm radius of 4
            // gives 1.8, and 2 gives 0.9, raised to 1.25.
            double strikeRadius = Math.max(1.25D, stormRadius * 0.45D);
            for (LivingEntity enemy : findNearbyRoundEnemies(level, strikeCenter, strikeRadius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, level.damageSources().playerAttack(owner), damage);
                // Slowness is never weaker than amplifier 2, whatever the config says. A
                // zero-second stun still lasts one tick.
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, Math.max(1, stunTicks), Math.max(2, ZombiesConfig.INSTANCE.deadWireSlownessAmplifier.get()), false, true));
            }
            state.strikesRemaining--;
            // The one-tick floor stops a zero or negative interval from making every later tick a
            // strike tick.
            state.nextStrikeTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentDeadWireMajorLightningStormIntervalTicks.get());
            if (state.strikesRemaining <= 0) {
                stormIt.remove();
            }
        }
        Iterator<FireworkFlareState> flareIt = FIREWORK_FLARES.iterator();
        while (flareIt.hasNext()) {
            FireworkFlareState state = flareIt.next();
            // Flares wait silently until spawnAtTick, then only emit particles until
            // explodeAtTick.
            if (!state.dimension().equals(level.dimension()) || now < state.spawnAtTick()) {
                continue;
            }
            if (now < state.explodeAtTick()) {
                DustParticleOptions flareDust = new DustParticleOptions(state.color(), 0.9F);
                level.sendParticles(flareDust, state.position().x, state.position().y + 0.06, state.position().z, 3, 0.08, 0.03, 0.08, 0.01);
                level.sendParticles(ParticleTypes.FIREWORK, state.position().x, state.position().y + 0.08, state.position().z, 1, 0.03, 0.02, 0.03, 0.005);
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId());
            if (owner != null) {
                double radius = ZombiesConfig.INSTANCE.augmentFireworksMajorFlareRadius.get();
                // The damage multiplier is read at explosion time, not when the flare was queued.
                float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorFlareDamage.get() * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
                Vector3f burstColor = state.color();
                level.sendParticles(new DustParticleOptions(burstColor, 1.25F), state.position().x, state.position().y + 0.25, state.position().z, 42, radius * 0.35, 0.5, radius * 0.35, 0.10);
                level.sendParticles(ParticleTypes.FIREWORK, state.position().x, state.position().y + 0.25, state.position().z, 16, radius * 0.25, 0.4, radius * 0.25, 0.10);
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.position(), radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, level.damageSources().playerAttack(owner), damage);
                }
            }
            // The flare is removed once it reaches its explosion tick whether or not the owner is
            // online. An offline owner means no burst or damage.
            flareIt.remove();
        }
        Iterator<FireworkWheelState> wheelIt = FIREWORK_WHEELS.iterator();
        while (wheelIt.hasNext()) {
            FireworkWheelState state = wheelIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            // Expiry is checked before the owner, so expired wheels go even when the owner is
            // still online.
            if (now >= state.expiresAtTick) {
                wheelIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null) {
                wheelIt.remove();
                continue;
            }
            // The angle is in radians per tick and is forced to at least 0.01, so the wheel always
            // turns.
            state.angle += Math.max(0.01D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelAngularSpeed.get());
            double triangleRadius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelRadius.get());
            Vec3[] vertices = new Vec3[3];
            for (int i = 0; i < 3; i++) {
                // The three vertices are spaced 2π/3 apart, forming an equilateral triangle around
                // the center.
                double angle = state.angle + (Math.PI * 2.0D * i) / 3.0D;
                vertices[i] = state.center.add(Math.cos(angle) * triangleRadius, 0.16, Math.sin(angle) * triangleRadius);
            }
            DustParticleOptions wheelParticle = new DustParticleOptions(state.color, 0.95F);
            for (int edge = 0; edge < 3; edge++) {
                // (edge + 1) % 3 joins the last vertex back to the first.
                spawnParticleLine(level, wheelParticle, vertices[edge], vertices[(edge + 1) % 3], 26);
                level.sendParticles(wheelParticle, vertices[edge].x, vertices[edge].y, vertices[edge].z, 2, 0.06, 0.04, 0.06, 0.01);
            }
            if (now >= state.nextDamageTick) {
                state.nextDamageTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDamageIntervalTicks.get());
                float damage = (float) (ZombiesConfig.INSTANCE.augmentFireworksMajorWheelDamage.get() * ZombieAugmentManager.getFireworksDamageMultiplier(owner));
                double hitRadius = Math.max(0.1D, ZombiesConfig.INSTANCE.augmentFireworksMajorWheelHitRadius.get());
                // Each vertex lies on the circle of radius triangleRadius, so the whole triangle
                // fits in that circle. Any point within hitRadius of it is then within
                // triangleRadius + hitRadius of the center, and this search misses no one the
                // exact test below would accept.
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.center, triangleRadius + hitRadius)) {
                    Vec3 point = enemy.position();
                    boolean inside = isPointInsideTriangleXZ(point, vertices[0], vertices[1], vertices[2]);
                    // Distances are compared with hitRadius squared, which avoids a square root
                    // for each edge.
                    boolean nearEdge = distanceToSegmentSqrXZ(point, vertices[0], vertices[1]) <= hitRadius * hitRadius
                            || distanceToSegmentSqrXZ(point, vertices[1], vertices[2]) <= hitRadius * hitRadius
                            || distanceToSegmentSqrXZ(point, vertices[2], vertices[0]) <= hitRadius * hitRadius;
                    if (!inside && !nearEdge) {
                        continue;
                    }
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, level.damageSources().playerAttack(owner), damage);
                }
            }
        }
        Iterator<ElectricOrbState> orbIt = DEAD_WIRE_ORBS.iterator();
        while (orbIt.hasNext()) {
            ElectricOrbState state = orbIt.next();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            if (now >= state.expiresAtTick) {
                orbIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner == null) {
                orbIt.remove();
                continue;
            }
            // The orb looks for targets well beyond its damage radius, at least 12 blocks. A
            // damage radius of 3 gives 18.
            double search = Math.max(12.0D, ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbRadius.get() * 6.0D);
            List<LivingEntity> enemies = findNearbyRoundEnemies(level, state.position, search);
            if (!enemies.isEmpty()) {
                enemies.sort(new Comparator<LivingEntity>() {
                    @Override
                    public int compare(LivingEntity first, LivingEntity second) {
                        return Double.compare(first.position().distanceToSqr(state.position), second.position().distanceToSqr(state.position));
                    }
                });
                // The orb aims 0.8 above the nearest enemy's feet rather than at ground level.
                Vec3 delta = enemies.get(0).position().add(0.0, 0.8, 0.0).subtract(state.position);
                // A near-zero delta is skipped because normalizing it would have no usable
                // direction.
                if (delta.lengthSqr() > 0.001D) {
                    state.position = state.position.add(delta.normalize().scale(ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbMoveSpeed.get()));
                }
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, state.position.x, state.position.y, state.position.z, 14, 0.24, 0.24, 0.24, 0.06);
            level.sendParticles(ParticleTypes.END_ROD, state.position.x, state.position.y, state.position.z, 2, 0.08, 0.08, 0.08, 0.01);
            if (now >= state.nextDamageTick) {
                state.nextDamageTick = now + Math.max(1, ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbIntervalTicks.get());
                double radius = ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentDeadWireMajorElectricOrbDamage.get().floatValue();
                for (LivingEntity enemy : findNearbyRoundEnemies(level, state.position, radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, level.damageSources().playerAttack(owner), damage);
                    // This slow is fixed at 20 ticks and amplifier 3, independent of config.
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 3, false, true));
                }
            }
        }
        Iterator<FirePoolState> poolIt = BLAST_FIRE_POOLS.iterator();
        while (poolIt.hasNext()) {
            FirePoolState state = poolIt.next();
            if (!state.dimension().equals(level.dimension())) {
                continue;
            }
            if (now >= state.expiresAtTick()) {
                poolIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId());
            double radius = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolRadius.get();
            // Flames keep showing while the owner is offline. Only damage waits for an online
            // owner, and expiry alone removes the pool.
            level.sendParticles(ParticleTypes.FLAME, state.center().x, state.center().y + 0.10, state.center().z, 5, radius * 0.40, 0.05, radius * 0.40, 0.02);
            if (owner == null || now < state.nextDamageTick()[0]) {
                continue;
            }
            state.nextDamageTick()[0] = now + Math.max(1, ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolIntervalTicks.get());
            float damage = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolDamage.get().floatValue();
            for (LivingEntity enemy : findNearbyRoundEnemies(level, state.center(), radius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, level.damageSources().playerAttack(owner), damage);
            }
        }
        Iterator<Map.Entry<UUID, CryoAffectedState>> cryoIt = CRYO_AFFECTED.entrySet().iterator();
        while (cryoIt.hasNext()) {
            Map.Entry<UUID, CryoAffectedState> entry = cryoIt.next();
            CryoAffectedState state = entry.getValue();
            if (!state.dimension.equals(level.dimension())) {
                continue;
            }
            // Entries are keyed by the enemy's UUID. An entity not found in this level, dead or
            // removed, drops its entry.
            Entity raw = level.getEntity(entry.getKey());
            if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive() || enemy.isRemoved()) {
                cryoIt.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            // thawApplied is set before the owner check, so thaw damage is tried at most once. If
            // the owner is offline or lacks the augment at that tick, the chance is used up.
            if (now >= state.freezeEndsAtTick && !state.thawApplied) {
                state.thawApplied = true;
                if (owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MINOR_THAW_DAMAGE)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, level.damageSources().playerAttack(owner), ZombiesConfig.INSTANCE.augmentCryoFreezeMinorThawDamage.get().floatValue());
                }
            }
            if (now >= state.freezeEndsAtTick && now < state.lingeringEndsAtTick && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, ZombieAugmentManager.AugmentId.CRYO_FREEZE_MAJOR_LINGERING_SLOW)) {
                // The config value counts levels from 1, while the effect amplifier counts from 0.
                // For example, level 2 gives amplifier 1, and 0 or below clamps to amplifier 0.
                int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentCryoFreezeMajorLingeringSlowLevel.get()) - 1;
                // This 12-tick effect is renewed every tick inside the window, so the slow
                // outlasts lingeringEndsAtTick by up to 12 ticks.
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, amplifier, false, true));
                // Snowflakes appear on every fourth game tick to limit particle traffic.
                if (now % 4L == 0L) {
                    level.sendParticles(ParticleTypes.SNOWFLAKE, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.50, enemy.getZ(), 4, enemy.getBbWidth() * 0.35, enemy.getBbHeight() * 0.30, enemy.getBbWidth() * 0.35, 0.01);
                }
            }
            // Using max removes the entry only after both windows end, even when lingering is
            // configured to end before the freeze.
            if (now >= Math.max(state.freezeEndsAtTick, state.lingeringEndsAtTick)) {
                cryoIt.remove();
            }
        }
    }
}
