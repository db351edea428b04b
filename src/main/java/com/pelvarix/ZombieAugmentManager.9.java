package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Manages zombie augment effects: per-tick upkeep of electric, stamina and PhD augments,
 * including their particles, damage, movement modifiers and knockback changes.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    /**
     * This id identifies the transient movement-speed modifier added during the damage sprint.
     * Removal by this id keeps at most one copy on the player.
     */
    private static final ResourceLocation STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID = PelvaRix.loc("augment_stamin_up_damage_sprint");

    private static final Map<UUID, ArcState> ELECTRIC_ARCS = new HashMap<>();
    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    private static final List<StaticFieldState> STATIC_FIELDS = new ArrayList<>();
    private static final List<PendingAmmoRefund> PENDING_AMMO_REFUNDS = new ArrayList<>();
    private static final Map<UUID, PhdPlayerState> PHD_STATES = new HashMap<>();
    /**
     * Per player-enemy pair: a rushed enemy cannot be rushed again by that player until this tick.
     */
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_COOLDOWN_UNTIL = new HashMap<>();
    /**
     * Player-wide bull rush cooldown, started after any single rush.
     */
    private static final Map<UUID, Long> BULL_RUSH_PLAYER_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_IMMUNITY_UNTIL = new HashMap<>();

    private static final Map<UUID, Integer> STAMIN_CHARGE_TICKS = new HashMap<>();
    private static final Set<UUID> STAMIN_CHARGED = new HashSet<>();
    private static final Set<UUID> STAMIN_FIRE_SLIDES = new HashSet<>();
    private static final Set<UUID> STAMIN_WAS_SLIDING = new HashSet<>();
    private static final Map<UUID, Long> STAMIN_DAMAGE_SPEED_UNTIL = new HashMap<>();

    /**
     * Due refunds are removed whether or not they were applied. A player who left or is no longer
     * in an active game loses those rounds, and nothing is retried.
     */
    private static void tickPendingAmmoRefunds(MinecraftServer server, long now) {
        Iterator<PendingAmmoRefund> iterator = PENDING_AMMO_REFUNDS.iterator();
        while (iterator.hasNext()) {
            PendingAmmoRefund pending = iterator.next();
            // Not yet due; kept for a later tick.
            if (pending.dueTick() > now) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(pending.playerId());
            if (player != null && isPlayerInActiveGame(player)) {
                TaczCompatibility.addLoadedAmmo(pending.weapon(), pending.rounds());
            }
            iterator.remove();
        }
    }

    private static void tickElectricEffects(MinecraftServer server, long now) {
        Iterator<Map.Entry<UUID, ConductiveState>> conductiveIterator = CONDUCTIVE_ENEMIES.entrySet().iterator();
        while (conductiveIterator.hasNext()) {
            Map.Entry<UUID, ConductiveState> entry = conductiveIterator.next();
            ConductiveState state = entry.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId());
            // An entry survives through its expiry tick, because it is dropped only once now
            // passes expiresAtTick.
            if (owner == null
                    || !isPlayerInActiveGame(owner)
                    || state.expiresAtTick() < now
                    || !hasActiveAugment(owner, AugmentId.ELECTRIC_CHERRY_MAJOR_CONDUCTIVE)) {
                conductiveIterator.remove();
                continue;
            }

            // The enemy is looked up in the owner's current level. An enemy in another dimension
            // is treated as gone.
            Entity raw = owner.serverLevel().getEntity(entry.getKey());
            if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive() || !TaczCompatibility.isZombiesDamageTarget(enemy)) {
                conductiveIterator.remove();
                continue;
            }

            // Every 4th tick; the bit mask matches now % 4 here. Sparks are centred at 55% of the
            // enemy's height and spread vertically over at least 0.15 blocks.
            if ((now & 3L) == 0L) {
                owner.serverLevel().sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    enemy.getX(),
                    enemy.getY() + enemy.getBbHeight() * 0.55D,
                    enemy.getZ(),
                    4,
                    0.24D,
                    Math.max(0.15D, enemy.getBbHeight() * 0.35D),
                    0.24D,
                    0.02D
                );
            }
        }

        Iterator<Map.Entry<UUID, ArcState>> arcIterator = ELECTRIC_ARCS.entrySet().iterator();
        while (arcIterator.hasNext()) {
            Map.Entry<UUID, ArcState> entry = arcIterator.next();
            ArcState arc = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(arc.ownerId());
            ServerLevel level = server.getLevel(arc.dimension());
            if (player == null
                    || level == null
                    || !isPlayerInActiveGame(player)
                    || now > arc.expiresAtTick()
                    || !hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MAJOR_ARC)) {
                arcIterator.remove();
                continue;
            }

            tickElectricArc(player, level, arc, now);
        }

        Iterator<StaticFieldState> fieldIterator = STATIC_FIELDS.iterator();
        while (fieldIterator.hasNext()) {
            StaticFieldState field = fieldIterator.next();
            if (now > field.expiresAtTick()) {
                fieldIterator.remove();
                continue;
            }

            ServerLevel level = server.getLevel(field.dimension());
            ServerPlayer owner = server.getPlayerList().getPlayer(field.ownerId());
            if (level == null
                    || owner == null
                    || !isPlayerInActiveGame(owner)
                    || !hasActiveAugment(owner, AugmentId.ELECTRIC_CHERRY_MINOR_STATIC_FIELD)) {
                fieldIterator.remove();
                continue;
            }

            // emptyScale is clamped to [0, 1] before it scales anything. The radius shrinks to 35%
            // at scale 0 and reaches 100% at scale 1. For example, scale 0.5 gives 0.675, so a
            // radius of 4 becomes 2.7.
            double emptyScale = Math.max(0.0D, Math.min(1.0D, field.emptyScale()));
            double spatialScale = 0.35D + 0.65D * emptyScale;
            double radius = ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldRadius.get() * spatialScale;
            // The ring has 24 points, 15 degrees apart. It is drawn every tick, even when the
            // damage interval skips or the damage is zero.
            int ringPoints = 24;
            for (int i = 0; i < ringPoints; i++) {
                double angle = Math.PI * 2.0D * i / ringPoints;
                double x = field.center().x + Math.cos(angle) * radius;
                double z = field.center().z + Math.sin(angle) * radius;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, field.center().y + 0.12D, z, 1, 0.015D, 0.03D, 0.015D, 0.0D);
            }

            // The interval is at least 1, so the modulo can never divide by zero. Damage lands on
            // world ticks that are multiples of the interval, not on ticks counted from when the
            // field was created.
            int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDamageIntervalTicks.get());
            if (now % interval != 0L) {
                continue;
            }

            float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMinorStaticFieldDamage.get() * emptyScale);
            if (damage <= 0.0F) {
                continue;
            }

            // The cube is only a prefilter. The squared-distance test below makes the hit area a
            // sphere around the centre, measured to the enemy's feet.
            AABB area = new AABB(field.center(), field.center()).inflate(radius);
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, area, TaczCompatibility::isZombiesDamageTarget)) {
                if (enemy.position().distanceToSqr(field.center()) <= radius * radius) {
                    hurtAsAugment(owner, enemy, damage);
                }
            }
        }
    }

    private static void tickElectricArc(ServerPlayer player, ServerLevel level, ArcState arc, long now) {
        if (player == null || level == null || arc == null) {
            return;
        }

        Vec3 start = arc.start();
        Vec3 end = arc.end();
        Vec3 delta = end.subtract(start);
        // There are about two points per block and never fewer than 4. i / (steps + 1) stays
        // strictly between 0 and 1, so the endpoints get no particle. A 5-block arc gives 10
        // points at 1/11 through 10/11.
        int particleSteps = Math.max(4, (int) Math.ceil(delta.length() * 2.0D));
        for (int i = 1; i <= particleSteps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) (particleSteps + 1)));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z, 1, 0.04D, 0.04D, 0.04D, 0.0D);
        }

        int interval = Math.max(1, ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDamageIntervalTicks.get());
        if (now % interval != 0L) {
            return;
        }

        float damage = (float) (ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcDamage.get() * arc.emptyScale());
        if (damage <= 0.0F) {
            return;
        }
        double spatialScale = 0.35D + 0.65D * Math.max(0.0D, Math.min(1.0D, arc.emptyScale()));
        double width = ZombiesConfig.INSTANCE.augmentElectricCherryMajorArcWidth.get() * spatialScale;
        // The box is padded by width + 1 so enemies whose bodies reach the segment are returned.
        // The exact test measures from mid-body height and allows width plus half the enemy's
        // width.
        AABB segmentBox = new AABB(
            Math.min(start.x, end.x),
            Math.min(start.y, end.y),
            Math.min(start.z, end.z),
            Math.max(start.x, end.x),
            Math.max(start.y, end.y),
            Math.max(start.z, end.z)
        ).inflate(width + 1.0D);

        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, segmentBox, TaczCompatibility::isZombiesDamageTarget)) {
            Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegmentSqr(center, start, end) <= Math.pow(width + enemy.getBbWidth() * 0.5D, 2.0D)) {
                hurtAsAugment(player, enemy, damage);
            }
        }
    }

    private static void tickStaminUpAugments(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        boolean active = isPlayerInActiveGame(player) && ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.STAMIN_UP);
        // Leaving the game or losing the perk clears all Stamin-Up state and the speed modifier.
        if (!active) {
            STAMIN_CHARGE_TICKS.remove(id);
            STAMIN_CHARGED.remove(id);
            STAMIN_FIRE_SLIDES.remove(id);
            STAMIN_WAS_SLIDING.remove(id);
            STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
            removeModifier(player, Attributes.MOVEMENT_SPEED, STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
            return;
        }

        boolean sliding = ZombieSlideManager.isSliding(id);
        // This fires on the tick a slide ends. It must run before STAMIN_WAS_SLIDING is updated
        // below, or that falling edge is lost. The config level is 1-based and the effect
        // amplifier is 0-based: level 2 gives amplifier 1.
        if (STAMIN_WAS_SLIDING.contains(id) && !sliding && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SLIDE_SPEED)) {
            int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMinorSlideSpeedDurationSeconds.get() * 20.0D));
            int level = Math.max(1, ZombiesConfig.INSTANCE.augmentStaminUpMinorSlideSpeedLevel.get()) - 1;
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, level, false, false, true));
        }
        if (sliding) {
            STAMIN_WAS_SLIDING.add(id);
        } else {
            STAMIN_WAS_SLIDING.remove(id);
        }

        if (hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_CHARGED_SLIDE)) {
            // Seconds are converted to ticks at 20 per second, with a minimum of 1; 1.5 seconds
            // gives 30 ticks.
            int required = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideChargeSeconds.get() * 20.0D));
            boolean canCharge = player.onGround()
                    && player.isShiftKeyDown()
                    && !ZombieSpectateHandler.isActivelyReviving(player)
                    && !sliding;

            // Charge counts up one tick at a time and is capped at the required value. Once
            // charged, the state persists even if the player stops crouching. Only an uncharged
            // player loses partial progress.
            if (canCharge && !STAMIN_CHARGED.contains(id)) {
                int charge = STAMIN_CHARGE_TICKS.merge(id, 1, Integer::sum);
                if (charge >= required) {
                    STAMIN_CHARGED.add(id);
                    STAMIN_CHARGE_TICKS.put(id, required);
                }
            } else if (!canCharge && !STAMIN_CHARGED.contains(id)) {
                STAMIN_CHARGE_TICKS.remove(id);
            }

            if (STAMIN_CHARGED.contains(id)) {
                if ((now % 4L) == 0L) {
                    player.serverLevel().sendParticles(
                        ParticleTypes.FLAME,
                        player.getX(),
                        player.getY() + 0.15D,
                        player.getZ(),
                        8,
                        0.38D,
                        0.12D,
                        0.38D,
                        0.015D
                    );
                }

                Vec3 motion = player.getDeltaMovement();
                // A squared horizontal speed above 0.0015 (about 0.039 blocks per tick) launches
                // the slide. The charge is spent only if startSlide actually put the player into a
                // slide.
                if (!sliding && motion.x * motion.x + motion.z * motion.z > 0.0015D) {
                    ZombieSlideManager.startSlide(player, ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideStartSpeed.get());
                    if (ZombieSlideManager.isSliding(id)) {
                        STAMIN_FIRE_SLIDES.add(id);
                        STAMIN_CHARGED.remove(id);
                        STAMIN_CHARGE_TICKS.remove(id);
                    }
                }
            }
        } else {
            STAMIN_CHARGE_TICKS.remove(id);
            STAMIN_CHARGED.remove(id);
        }

        // A fire slide ignites and damages nearby targets every 3rd tick for as long as the slide
        // lasts. The radius is never below 0.5.
        if (STAMIN_FIRE_SLIDES.contains(id)) {
            if (!ZombieSlideManager.isSliding(id)) {
                STAMIN_FIRE_SLIDES.remove(id);
            } else if ((now % 3L) == 0L) {
                double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideRadius.get());
                float damage = ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideDamage.get().floatValue();
                float burnSeconds = ZombiesConfig.INSTANCE.augmentStaminUpMajorChargedSlideBurnSeconds.get().floatValue();
                for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
                    if (burnSeconds > 0.0F) {
                        enemy.igniteForSeconds(burnSeconds);
                    }
                    if (damage > 0.0F) {
                        hurtAsAugment(player, enemy, damage);
                    }
                }
                player.serverLevel().sendParticles(
                    ParticleTypes.FLAME,
                    player.getX(),
                    player.getY() + 0.1D,
                    player.getZ(),
                    10,
                    0.35D,
                    0.08D,
                    0.35D,
                    0.02D
                );
            }
        }

        // A missing entry defaults to Long.MIN_VALUE, which means no adrenaline window.
        boolean adrenaline = now <= STAMIN_DAMAGE_SPEED_UNTIL.getOrDefault(id, Long.MIN_VALUE)
                && hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_DAMAGE_SPRINT)
                && player.isSprinting();
        AttributeInstance movement = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement != null) {
            // The modifier is removed every tick and re-added only while adrenaline holds, so it
            // never stacks. A multiplier of 1.3 adds 0.3 as ADD_MULTIPLIED_TOTAL, giving speed
            // x1.3. A multiplier of 1 or below adds nothing.
            movement.removeModifier(STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID);
            if (adrenaline) {
                double amount = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentStaminUpMajorDamageSprintMultiplier.get() - 1.0D);
                if (amount > 0.0D) {
                    movement.addTransientModifier(new AttributeModifier(
                        STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID,
                        amount,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    ));
                }
            } else if (now > STAMIN_DAMAGE_SPEED_UNTIL.getOrDefault(id, Long.MIN_VALUE)) {
                STAMIN_DAMAGE_SPEED_UNTIL.remove(id);
            }
        }
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Only server-side players are affected.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.isSprinting() && hasActiveAugment(player, AugmentId.STAMIN_UP_MINOR_SPRINT_RESISTANCE)) {
            // The strength is scaled directly: 0.5 halves the knockback, and 0 cancels it.
            event.setStrength(event.getStrength() * ZombiesConfig.INSTANCE.augmentStaminUpMinorSprintKnockbackMultiplier.get().floatValue());
        }
    }

    private static void tickPhdAugments(ServerPlayer player, long now) {
        // State is created even for inactive players. While inactive only the armed flag is
        // cleared, and wasOnGround is left unchanged.
        PhdPlayerState state = PHD_STATES.computeIfAbsent(player.getUUID(), ignored -> new PhdPlayerState());
        if (!isPlayerInActiveGame(player) || !ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.PHD)) {
            state.airCrouchArmed = false;
            return;
        }

        boolean grounded = player.onGround();
        // Eligibility is set only on the tick the player leaves the ground moving upward. Walking
        // off a ledge never arms the dive bomb.
        if (state.wasOnGround && !grounded && player.getDeltaMovement().y > 0.0D) {
            state.jumpEligible = true;
        }

        if (hasActiveAugment(player, AugmentId.PHD_MAJOR_DIVE_BOMB)) {
            if (!grounded && state.jumpEligible && player.isShiftKeyDown()) {
                state.airCrouchArmed = true;
            }
            // Landing always disarms, even during cooldown. A blocked landing therefore needs a
            // fresh jump and crouch.
            if (grounded && state.airCrouchArmed) {
                state.airCrouchArmed = false;
                if (now >= state.nextDiveBombTick) {
                    ZombiePerkManager.triggerPhdExplosion(player, getPhdDiveBombRoundDamageMultiplier());
                    // A negative configured cooldown is clamped to 0 ticks.
                    state.nextDiveBombTick = now + Math.max(
                        0L,
                        Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorDiveBombCooldownSeconds.get() * 20.0D)
                    );
                }
            }
        } else {
            state.airCrouchArmed = false;
        }

        // The jump flag is cleared after the dive-bomb check so the landing tick still sees it.
        // wasOnGround is written last so the next tick compares against this one.
        if (grounded) {
            state.jumpEligible = false;
        }
        state.wasOnGround = grounded;

        boolean phdSliding = hasActiveAugment(player, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION) && ZombieSlideManager.isSliding(player.getUUID());
        if (phdSliding && (now % 2L) == 0L) {
            // The look vector is flattened to horizontal and reversed, so the particles trail 0.55
            // blocks behind the player.
            Vec3 backwards = player.getLookAngle().multiply(-0.55D, 0.0D, -0.55D);
            player.serverLevel().sendParticles(
                ParticleTypes.WITCH,
                player.getX() + backwards.x,
                player.getY() + 0.15D,
                player.getZ() + backwards.z,
                5,
                0.22D,
                0.08D,
                0.22D,
                0.01D
            );
        }

        if (phdSliding && now >= state.nextSlideExplosionTick) {
            List<LivingEntity> touching = player.serverLevel().getEntitiesOfClass(
                LivingEntity.class,
                player.getBoundingBox().inflate(0.55D, 0.2D, 0.55D),
                TaczCompatibility::isZombiesDamageTarget
            );
            // The cooldown starts only when an explosion actually fired. Sliding past no enemies
            // keeps it ready.
            if (!touching.isEmpty()) {
                ZombiePerkManager.triggerPhdSliderExplosion(player);
                long immunityTicks = Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorSlideDamageImmunitySeconds.get() * 20.0D)
                );
                for (LivingEntity enemy : touching) {
                    // Each touched enemy gets a per-player immunity deadline in the bull rush
                    // immunity map.
                    BULL_RUSH_IMMUNITY_UNTIL.put(new PlayerEnemyKey(player.getUUID(), enemy.getUUID()), now + immunityTicks);
                }
                state.nextSlideExplosionTick = now + Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorSlideExplosionCooldownSeconds.get() * 20.0D)
                );
            }
        }

        if (hasActiveAugment(player, AugmentId.PHD_MAJOR_BULL_RUSH)
                && player.isSprinting()
                && now >= BULL_RUSH_PLAYER_COOLDOWN_UNTIL.getOrDefault(player.getUUID(), Long.MIN_VALUE)) {
            AABB area = player.getBoundingBox().inflate(0.65D, 0.25D, 0.65D);
            // At most one enemy is rushed per tick. Enemies still on their per-pair cooldown are
            // skipped without consuming the player-wide cooldown.
            for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class, area, TaczCompatibility::isZombiesDamageTarget)) {
                PlayerEnemyKey key = new PlayerEnemyKey(player.getUUID(), enemy.getUUID());
                if (now < BULL_RUSH_COOLDOWN_UNTIL.getOrDefault(key, Long.MIN_VALUE)) {
                    continue;
                }

                applyBullRush(player, enemy, now, key);
                long globalCooldown = Math.max(
                    0L,
                    Math.round(ZombiesConfig.INSTANCE.augmentPhdMajorBullRushCooldownSeconds.get() * 20.0D)
                );
                BULL_RUSH_PLAYER_COOLDOWN_UNTIL.put(player.getUUID(), now + globalCooldown);
                break;
            }
        }
    }

    /**
     * wasOnGround starts true, so the first upward takeoff counts as a jump. nextDiveBombTick and
     * nextSlideExplosionTick start at 0, so both abilities are ready immediately.
     */
    private static final class PhdPlayerState {
        private boolean wasOnGround = true;
        private boolean jumpEligible;
        private boolean airCrouchArmed;
        private long nextDiveBombTick;
        private long nextSlideExplosionTick;
    }

    private record ArcState(UUID ownerId, ResourceKey<Level> dimension, Vec3 start, Vec3 end, long expiresAtTick, double emptyScale) {
    }

    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {
    }

    private record StaticFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, double emptyScale) {
    }

    private record PendingAmmoRefund(UUID playerId, ItemStack weapon, int rounds, long dueTick) {
    }

    /**
     * Record equality makes a player and enemy pair usable as a map key.
     */
    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {
    }
}
