/*
 * Gives players who hold the Wisp Tea perk a timed helper orb after they kill a set number of
 * round enemies, and runs it on every server tick. State lives in static maps keyed by player
 * UUID, and all of it is cleared on any tick when no game is in progress. Each tick first moves
 * in-flight shots, then each active wisp. Depending on the selected major augment, a wisp fires
 * homing shots, heals its owner, walks out to a decoy spot that lures and hurts enemies, or
 * revives a downed owner and also fires. Shots are not entities: each is a stored position stepped
 * toward its target and drawn with particles.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class WispTeaManager {
    /**
     * A shot expires once its level's game time reaches fire time plus this value, which is 2
     * seconds at 20 ticks per second.
     */
    private static final int PROJECTILE_LIFETIME_TICKS = 40;
    /**
     * A shot moves at most this far each tick. The same value is also added to the hit distance in
     * tickProjectiles.
     */
    private static final double PROJECTILE_SPEED_BLOCKS_PER_TICK = 0.95D;
    /**
     * Extra reach for a hit, added to half the target's width.
     */
    private static final double PROJECTILE_HIT_RADIUS = 0.55D;
    /**
     * Half the edge of the cube searched for targets around the wisp, so the search covers a
     * 36-block-wide box rather than a sphere.
     */
    private static final double TARGET_RADIUS = 18.0D;

    /**
     * The particle colour is chosen in renderWisp by the major augment: white for the turret with
     * no major, then green, purple and blue.
     */
    private static final DustParticleOptions WHITE_WISP =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 0.9F);
    private static final DustParticleOptions GREEN_WISP =
            new DustParticleOptions(new Vector3f(0.20F, 1.0F, 0.25F), 0.9F);
    private static final DustParticleOptions PURPLE_WISP =
            new DustParticleOptions(new Vector3f(0.65F, 0.20F, 1.0F), 0.9F);
    private static final DustParticleOptions BLUE_WISP =
            new DustParticleOptions(new Vector3f(0.20F, 0.55F, 1.0F), 0.9F);

    /**
     * Kills counted toward the next activation. The entry is set back to 0 when a wisp starts and
     * when the perk is granted.
     */
    private static final Map<UUID, Integer> KILL_COUNTS = new HashMap<>();
    /**
     * Holds at most one wisp per owner. A new activation replaces the old entry.
     */
    private static final Map<UUID, ActiveWisp> ACTIVE_WISPS = new HashMap<>();
    /**
     * Counts revives for the whole game. clearPlayer keeps it, and only clearAll empties it.
     */
    private static final Map<UUID, Integer> REVIVES_USED_THIS_GAME = new HashMap<>();
    /**
     * In-flight shots, keyed by a random UUID for each shot so that several shots from one owner
     * can coexist.
     */
    private static final Map<UUID, WispProjectile> PROJECTILES = new HashMap<>();

    private WispTeaManager() {
    }

    /**
     * Counts only while the killer is in a running game and holds the perk, and never while their
     * wisp is still live. Example: with 10 required and a stored count of 9, this kill makes 10,
     * so the counter goes back to 0 and a wisp starts.
     */
    public static void onRoundEnemyKilled(ServerPlayer killer, ServerLevel level, LivingEntity killedEnemy) {
        if (killer == null || level == null || killedEnemy == null) {
            return;
        }
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(killer.getUUID())) {
            return;
        }
        if (!ZombiePerkManager.hasPerk(killer, ZombiePerkManager.PerkType.WISP_TEA)) {
            return;
        }

        ActiveWisp active = ACTIVE_WISPS.get(killer.getUUID());
        if (active != null) {
            if (active.expiresAtTick > level.getGameTime()) {
                return;
            }
            // An expired entry can still be here because the tick loop skips disconnected
            // participants. It is dropped so that counting resumes with this kill.
            ACTIVE_WISPS.remove(killer.getUUID());
        }

        // The requirement is read fresh on every kill, so config and augment changes apply to the
        // next kill.
        int required = getKillsRequired(killer);
        int kills = KILL_COUNTS.getOrDefault(killer.getUUID(), 0) + 1;
        if (kills < required) {
            KILL_COUNTS.put(killer.getUUID(), kills);
            return;
        }

        KILL_COUNTS.put(killer.getUUID(), 0);
        activateWisp(killer, level);
    }

    public static void onPerkGranted(ServerPlayer player) {
        if (player == null) {
            return;
        }
        KILL_COUNTS.put(player.getUUID(), 0);
    }

    /**
     * While a wisp is live the counter is left in place, and the wisp itself runs until it
     * expires.
     */
    public static void onPerkLost(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!isWispActive(player)) {
            KILL_COUNTS.remove(player.getUUID());
        }
    }

    /**
     * Drops the counter, the wisp and its shots. The per-game revive count stays.
     */
    public static void clearPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID playerId = player.getUUID();
        KILL_COUNTS.remove(playerId);
        ACTIVE_WISPS.remove(playerId);
        discardOwnedProjectiles(player.server, playerId);
    }

    public static boolean isWispActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ActiveWisp state = ACTIVE_WISPS.get(player.getUUID());
        // Expiry is compared with the game time of the owner's current level.
        return state != null && state.expiresAtTick > player.serverLevel().getGameTime();
    }

    public static int getKillProgress(ServerPlayer player) {
        return player == null ? 0 : Math.max(0, KILL_COUNTS.getOrDefault(player.getUUID(), 0));
    }

    /**
     * The augment scales the configured count and rounds up. Example: base 10 with multiplier 0.7
     * gives ceil(7.0) = 7. The multiplier is floored at 0.05, and the result is never below 1.
     */
    public static int getKillsRequired(ServerPlayer player) {
        int base = Math.max(1, ZombiesConfig.INSTANCE.wispTeaKillsRequired.get());
        if (isSelectedAndEnabled(player, ZombieAugmentManager.AugmentId.WISP_TEA_MINOR_COOLDOWN)) {
            return Math.max(1, (int) Math.ceil(base * Math.max(0.05D, ZombiesConfig.INSTANCE.augmentWispTeaMinorCooldownMultiplier.get())));
        }
        return base;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!ZombieLobbyManager.isGameInProgress()) {
            // No game is running, so all wisp state is dropped. This runs on every tick between
            // games.
            clearAll(server);
            return;
        }

        // Shots move before wisps act, so a shot fired later in this tick takes its first step on
        // the next tick.
        tickProjectiles(server);

        Iterator<Map.Entry<UUID, ActiveWisp>> iterator = ACTIVE_WISPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveWisp> entry = iterator.next();
            UUID ownerId = entry.getKey();
            ActiveWisp state = entry.getValue();
            ServerPlayer owner = server.getPlayerList().getPlayer(ownerId);
            // A disconnected participant's wisp is frozen, not removed, even after it expires.
            // Expiry is handled once the player is back, or by onRoundEnemyKilled.
            if (ZombieLobbyManager.isDisconnectedParticipant(ownerId)) {
                continue;
            }
            // The owner is offline without being a tracked disconnect, has left the game, or is
            // removed, so the wisp and its shots go.
            if (owner == null || !ZombieLobbyManager.isPlayerInGame(ownerId) || owner.isRemoved()) {
                iterator.remove();
                discardOwnedProjectiles(server, ownerId);
                continue;
            }

            ServerLevel level = owner.serverLevel();
            long now = level.getGameTime();
            if (now >= state.expiresAtTick) {
                iterator.remove();
                discardOwnedProjectiles(server, ownerId);
                continue;
            }

            // Must run before tickDecoyWisp, because for the decoy it also moves to a new cycle
            // and records lastDecoyVisualPosition, which the settle check reads.
            Vec3 wispPosition = getWispPosition(owner, state, now);
            renderWisp(level, wispPosition, state.major);
            // Pickup runs at its own interval, counted from the current tick.
            if (state.pickupDrops && now >= state.nextPickupTick) {
                state.nextPickupTick = now + getPickupIntervalTicks();
                collectNearbyDrops(owner, wispPosition);
            }

            // Healing and decoy wisps never fire. A revive wisp also fires as a turret.
            if (state.major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_HEALING_ORB) {
                tickHealingWisp(owner, state, now);
                continue;
            }
            if (state.major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_DECOY_ORB) {
                tickDecoyWisp(owner, level, state, now);
                continue;
            }

            if (state.major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_REVIVE_ORB) {
                tryWispRevive(owner, state);
            }
            tickTurretWisp(owner, level, wispPosition, state, now);
        }
    }

    /**
     * Builds the wisp state from the config and augments as they stand now. Changes made later do
     * not affect a running wisp. Example: 30 seconds with a 1.5 duration multiplier gives round(30
     * × 20 × 1.5) = 900 ticks. The multiplier is floored at 1.0, so it can only lengthen the wisp.
     */
    private static void activateWisp(ServerPlayer owner, ServerLevel level) {
        long now = level.getGameTime();
        int baseDurationSeconds = Math.max(1, ZombiesConfig.INSTANCE.wispTeaDurationSeconds.get());
        boolean longer = isSelectedAndEnabled(owner, ZombieAugmentManager.AugmentId.WISP_TEA_MINOR_DURATION);
        int durationTicks = Math.max(1, (int) Math.round(baseDurationSeconds * 20.0D * (longer
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentWispTeaMinorDurationMultiplier.get())
                : 1.0D)));
        ZombieAugmentManager.AugmentId major = getActiveMajor(owner);
        boolean pickupDrops = isSelectedAndEnabled(owner, ZombieAugmentManager.AugmentId.WISP_TEA_MINOR_PICKUPS);
        Vec3 startPosition = major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_DECOY_ORB
                ? groundWispPosition(owner.serverLevel(), owner.position())
                : shoulderPosition(owner);
        // For the decoy this is a first spot only. decoyCycle starts at -1, so getWispPosition
        // picks a fresh spot on the first tick.
        Vec3 decoyPosition = major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_DECOY_ORB
                ? createDecoyPosition(owner)
                : startPosition;
        // Every timer starts one full interval after activation, so the first shot, heal, pulse or
        // pickup is never on the activation tick.
        ActiveWisp state = new ActiveWisp(
                now,
                now + durationTicks,
                now + getTurretFireIntervalTicks(),
                now + getHealingIntervalTicks(),
                now + getDecoyDamageIntervalTicks(),
                now + getPickupIntervalTicks(),
                major,
                pickupDrops,
                owner.serverLevel().dimension(),
                startPosition,
                decoyPosition
        );
        // Replaces any previous wisp for this owner.
        ACTIVE_WISPS.put(owner.getUUID(), state);
        renderWisp(level, startPosition, major);
        // The true flag shows the text above the hotbar instead of in chat.
        owner.displayClientMessage(Component.literal("§fWisp Tea activated"), true);
    }

    /**
     * The timer moves forward even when no target is found, so the next search waits a full
     * interval.
     */
    private static void tickTurretWisp(ServerPlayer owner, ServerLevel level, Vec3 origin, ActiveWisp state, long now) {
        if (now < state.nextTurretTick) {
            return;
        }
        state.nextTurretTick = now + getTurretFireIntervalTicks();

        LivingEntity target = findNearestTarget(owner, level, origin);
        if (target == null) {
            return;
        }
        fireProjectile(owner, level, origin, target);
    }

    private static void tickHealingWisp(ServerPlayer owner, ActiveWisp state, long now) {
        if (now < state.nextHealTick) {
            return;
        }
        // The timer moves forward before the checks, so a skipped heal still costs an interval.
        state.nextHealTick = now + getHealingIntervalTicks();
        if (ZombieSpectateHandler.isDowned(owner.getUUID()) || !owner.isAlive() || owner.getHealth() >= owner.getMaxHealth()) {
            return;
        }
        owner.heal((float) Math.max(0.0D, ZombiesConfig.INSTANCE.augmentWispTeaMajorHealingAmount.get()));
        owner.serverLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                owner.getX(), owner.getY() + 1.0D, owner.getZ(), 4, 0.35D, 0.45D, 0.35D, 0.01D);
    }

    /**
     * Each cycle is one third of the wisp's lifetime, but never under 100 ticks. Example: a
     * 600-tick wisp has 200-tick cycles.
     */
    private static long puppetCycleLength(ActiveWisp state) {
        return Math.max(100L, (state.expiresAtTick - state.startTick) / 3L);
    }

    /**
     * The wait at home: the configured time, clamped between 10 ticks and a third of the cycle.
     * Example: 3 seconds on a 200-tick cycle gives min(60, 66) = 60.
     */
    private static long puppetHomeTicks(long cycleLength) {
        long configured = Math.round(ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyHomeSeconds.get() * 20.0D);
        return Math.max(10L, Math.min(configured, cycleLength / 3L));
    }

    /**
     * The time for each leg out or back, clamped between 4 ticks and a fifth of the cycle.
     */
    private static long puppetTravelTicks(long cycleLength) {
        long configured = Math.round(ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyTravelSeconds.get() * 20.0D);
        return Math.max(4L, Math.min(configured, cycleLength / 5L));
    }

    /**
     * The time at the decoy spot: what is left of the cycle after home, both legs and 8 spare
     * ticks, but at least 8. Example: cycle 200, home 60, travel 40 gives at most 200 − 60 − 80 −
     * 8 = 52.
     */
    private static long puppetDwellTicks(long cycleLength, long home, long travel) {
        long configured = Math.round(ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyDwellSeconds.get() * 20.0D);
        return Math.max(8L, Math.min(configured, cycleLength - home - travel * 2L - 8L));
    }

    /**
     * Acts only in the dwell window of the cycle and only once the drawn orb is within 0.2 blocks
     * of the spot (0.04 squared). An orb still lerping in does not count as settled.
     */
    private static void tickDecoyWisp(ServerPlayer owner, ServerLevel level, ActiveWisp state, long now) {
        // Once the owner has moved to another dimension, the decoy no longer lures or damages.
        if (!state.dimension.equals(level.dimension())) {
            return;
        }
        long cycleLength = puppetCycleLength(state);
        long phase = (now - state.startTick) % cycleLength;
        long homeTicks = puppetHomeTicks(cycleLength);
        long travelTicks = puppetTravelTicks(cycleLength);
        long dwellTicks = puppetDwellTicks(cycleLength, homeTicks, travelTicks);
        long dwellStart = homeTicks + travelTicks;
        boolean settledAtDistraction = phase >= dwellStart && phase < dwellStart + dwellTicks
                && state.lastDecoyVisualPosition != null
                && state.lastDecoyVisualPosition.distanceToSqr(state.decoyPosition) <= 0.04D;
        if (!settledAtDistraction) {
            return;
        }

        // On every settled tick, round enemies in the box drop their current target and path to
        // the decoy at speed factor 1.2.
        AABB attractBox = new AABB(state.decoyPosition, state.decoyPosition)
                .inflate(Math.max(0.1D, ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyAttractRadius.get()));
        for (Mob mob : level.getEntitiesOfClass(Mob.class, attractBox,
                RoundEnemySpawnManager::isAnyRoundEnemy)) {
            if (mob.isAlive() && !mob.isRemoved()) {
                mob.setTarget(null);
                mob.getNavigation().moveTo(state.decoyPosition.x, state.decoyPosition.y, state.decoyPosition.z, 1.2D);
            }
        }

        // At most two pulses per cycle. getWispPosition resets the count and sets the first pulse
        // 5 ticks after the planned arrival. Example: flat 4 plus 10% of a 20-health enemy gives 6
        // damage each pulse.
        if (settledAtDistraction && now >= state.nextDecoyDamageTick && state.decoyPulses < 2) {
            state.decoyPulses++;
            state.nextDecoyDamageTick = now + getDecoyDamageIntervalTicks();
            AABB damageBox = new AABB(state.decoyPosition, state.decoyPosition)
                    .inflate(Math.max(0.1D, ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyDamageRadius.get()));
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, damageBox,
                    RoundEnemySpawnManager::isAnyRoundEnemy)) {
                float damage = (float) (Math.max(0.0D, ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyDamage.get())
                        + target.getMaxHealth() * (Math.max(0.0D,
                        ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyMaxHealthDamagePercent.get()) / 100.0D));
                if (damage <= 0.0F) {
                    continue;
                }
                // Uses the owner's attack source, so the damage is credited to the owner.
                target.hurt(level.damageSources().playerAttack(owner), damage);
            }
        }
    }

    /**
     * Revives only a downed owner and only under the per-game limit, so a limit of 0 disables it.
     * A use is counted only when reviveFromWisp reports success.
     */
    private static void tryWispRevive(ServerPlayer owner, ActiveWisp state) {
        if (!ZombieSpectateHandler.isDowned(owner.getUUID())) {
            return;
        }
        int used = REVIVES_USED_THIS_GAME.getOrDefault(owner.getUUID(), 0);
        if (used >= Math.max(0, ZombiesConfig.INSTANCE.augmentWispTeaMajorReviveLimitPerGame.get())) {
            return;
        }
        if (!ZombieSpectateHandler.reviveFromWisp(owner)) {
            return;
        }
        REVIVES_USED_THIS_GAME.put(owner.getUUID(), used + 1);
        // Delays the next shot by a full interval after the revive.
        state.nextTurretTick = owner.serverLevel().getGameTime() + getTurretFireIntervalTicks();
        owner.serverLevel().sendParticles(BLUE_WISP,
                owner.getX(), owner.getY() + 1.0D, owner.getZ(), 18, 0.45D, 0.65D, 0.45D, 0.02D);
    }

    /**
     * Picks the candidate whose box centre is closest to the wisp by squared distance. Returns
     * null when no candidate is in the box.
     */
    private static LivingEntity findNearestTarget(ServerPlayer owner, ServerLevel level, Vec3 origin) {
        AABB searchBox = new AABB(origin, origin).inflate(TARGET_RADIUS);
        return level.getEntitiesOfClass(LivingEntity.class, searchBox,
                        target -> target != owner
                                && target.isAlive()
                                && !target.isRemoved()
                                && isWispCombatTarget(target)).stream()
                .min(Comparator.comparingDouble(target -> target.getBoundingBox().getCenter().distanceToSqr(origin)))
                .orElse(null);
    }

    /**
     * Round zombies and hellhounds qualify by tag, and other entities through TaczCompatibility.
     * The test-dummy tag excludes an entity even if it would otherwise qualify.
     */
    private static boolean isWispCombatTarget(LivingEntity target) {
        return target != null
                && !target.getTags().contains("zombies_test_dummy")
                && (target.getTags().contains("round_zombie")
                || target.getTags().contains("round_hellhound")
                || TaczCompatibility.isZombiesDamageTarget(target));
    }

    /**
     * Damage is fixed when the shot is fired, from the target's max health at that moment. No shot
     * is created when the damage is not positive.
     */
    private static void fireProjectile(ServerPlayer owner, ServerLevel level, Vec3 origin, LivingEntity target) {
        if (owner == null || level == null || target == null || !target.isAlive() || target.isRemoved()) {
            return;
        }
        float damage = getConfiguredDamage(target);
        if (damage <= 0.0F) {
            return;
        }

        UUID shotId = UUID.randomUUID();
        PROJECTILES.put(shotId, new WispProjectile(
                owner.getUUID(),
                target.getUUID(),
                level.dimension(),
                level.getGameTime() + PROJECTILE_LIFETIME_TICKS,
                damage,
                origin
        ));
        level.sendParticles(ParticleTypes.END_ROD, origin.x, origin.y, origin.z, 2, 0.02D, 0.02D, 0.02D, 0.0D);
    }

    /**
     * Each shot homes on its target's current box centre. On each tick it either hits, is dropped,
     * or steps up to the speed limit and leaves one trail particle.
     */
    private static void tickProjectiles(MinecraftServer server) {
        Iterator<Map.Entry<UUID, WispProjectile>> iterator = PROJECTILES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WispProjectile> entry = iterator.next();
            WispProjectile state = entry.getValue();
            ServerLevel level = server.getLevel(state.dimension);
            // The shot is dropped when its dimension is not loaded or its lifetime is over.
            if (level == null || level.getGameTime() >= state.expiresAtTick) {
                iterator.remove();
                continue;
            }

            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId);
            Entity targetEntity = level.getEntity(state.targetId);
            if (owner == null || !ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
                iterator.remove();
                continue;
            }
            // A target that is dead, removed, unloaded or no longer a valid combat target cancels
            // the shot without damage.
            if (!(targetEntity instanceof LivingEntity target)
                    || !target.isAlive()
                    || target.isRemoved()
                    || !isWispCombatTarget(target)) {
                iterator.remove();
                continue;
            }

            Vec3 targetPoint = target.getBoundingBox().getCenter();
            Vec3 toTarget = targetPoint.subtract(state.position);
            double distance = toTarget.length();
            // Example: a target 0.6 wide gives 0.55 + 0.3 + 0.95 = 1.8 blocks. Adding the step
            // length counts a shot within one step as a hit, so it does not overshoot.
            if (distance <= PROJECTILE_HIT_RADIUS + target.getBbWidth() * 0.5D + PROJECTILE_SPEED_BLOCKS_PER_TICK) {
                applyProjectileDamage(level, state, target);
                level.sendParticles(ParticleTypes.END_ROD,
                        targetPoint.x, targetPoint.y, targetPoint.z, 4, 0.08D, 0.08D, 0.08D, 0.0D);
                iterator.remove();
                continue;
            }
            if (distance < 1.0e-6D) {
                iterator.remove();
                continue;
            }

            // Scales the step to the speed limit. Example: at 5 blocks away the factor is 0.19, so
            // the shot moves 0.95 blocks.
            Vec3 next = state.position.add(toTarget.scale(Math.min(1.0D, PROJECTILE_SPEED_BLOCKS_PER_TICK / distance)));
            // Traces the step against block collision shapes, ignoring fluids. A shot that meets
            // any block is dropped with no damage.
            BlockHitResult blockHit = level.clip(new ClipContext(state.position, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (blockHit.getType() != HitResult.Type.MISS) {
                iterator.remove();
                continue;
            }

            state.position = next;
            level.sendParticles(ParticleTypes.END_ROD, next.x, next.y, next.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Checks the target, owner and game again at impact, because these can change while the shot
     * is in flight.
     */
    private static void applyProjectileDamage(ServerLevel level, WispProjectile projectileState, LivingEntity target) {
        if (level == null || projectileState == null || target == null || projectileState.damage <= 0.0F) {
            return;
        }
        if (!target.isAlive() || target.isRemoved() || !isWispCombatTarget(target)) {
            return;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(projectileState.ownerId);
        if (owner == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
            return;
        }
        target.hurt(level.damageSources().playerAttack(owner), projectileState.damage);
    }

    /**
     * Converts configured seconds to ticks, rounded. Example: 0.75 seconds gives 15 ticks. The
     * 0.05-second floor means the interval is never under 1 tick.
     */
    private static int getTurretFireIntervalTicks() {
        return Math.max(1, (int) Math.round(Math.max(0.05D, ZombiesConfig.INSTANCE.wispTeaFireRateSeconds.get()) * 20.0D));
    }

    private static int getHealingIntervalTicks() {
        return Math.max(1, ZombiesConfig.INSTANCE.augmentWispTeaMajorHealingIntervalTicks.get());
    }

    private static int getDecoyDamageIntervalTicks() {
        return Math.max(1, ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyDamageIntervalTicks.get());
    }

    private static int getPickupIntervalTicks() {
        return Math.max(1, ZombiesConfig.INSTANCE.augmentWispTeaMinorPickupIntervalTicks.get());
    }

    private static double getPickupRadius() {
        return Math.max(0.1D, ZombiesConfig.INSTANCE.augmentWispTeaMinorPickupRadius.get());
    }

    /**
     * Flat damage plus a share of max health, each clamped to at least 0. Example: 2 plus 5% of 40
     * gives 4.
     */
    private static float getConfiguredDamage(LivingEntity target) {
        if (target == null) {
            return 0.0F;
        }
        double flatDamage = Math.max(0.0D, ZombiesConfig.INSTANCE.wispTeaDamage.get());
        double maxHealthPercent = Math.max(0.0D, ZombiesConfig.INSTANCE.wispTeaMaxHealthDamagePercent.get());
        double percentageDamage = Math.max(0.0D, target.getMaxHealth() * (maxHealthPercent / 100.0D));
        return (float) Math.max(0.0D, flatDamage + percentageDamage);
    }

    /**
     * Passes the same radius to each drop collector, then hands loose item entities in the box to
     * the owner through playerTouch, as if the owner had walked over them.
     */
    private static void collectNearbyDrops(ServerPlayer owner, Vec3 center) {
        ZombiePlayerStats.collectScrapDropsNear(owner, center, getPickupRadius());
        ZombiePerkManager.collectVultureDropsNear(owner, center, getPickupRadius());
        ZombiePerkManager.collectStickyGrenadeDropsNear(owner, center, getPickupRadius());
        PowerupManager.collectPowerupsNear(owner, center, getPickupRadius());
        AABB itemBox = new AABB(center, center).inflate(getPickupRadius());
        for (ItemEntity item : owner.serverLevel().getEntitiesOfClass(ItemEntity.class, itemBox,
                entity -> !entity.isRemoved())) {
            item.playerTouch(owner);
        }
    }

    /**
     * Other majors ride at the shoulder. The decoy moves in cycles: it waits at the owner's
     * grounded feet, lerps to the decoy spot, stays, lerps back, then waits at home until the
     * cycle ends.
     */
    private static Vec3 getWispPosition(ServerPlayer owner, ActiveWisp state, long now) {
        if (state.major != ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_DECOY_ORB) {
            return shoulderPosition(owner);
        }

        long cycleLength = puppetCycleLength(state);
        long homeTicks = puppetHomeTicks(cycleLength);
        long travelTicks = puppetTravelTicks(cycleLength);
        long dwellTicks = puppetDwellTicks(cycleLength, homeTicks, travelTicks);
        long outgoingEnd = homeTicks + travelTicks;
        long distractionEnd = outgoingEnd + dwellTicks;
        long returningEnd = distractionEnd + travelTicks;
        // The cycle index is capped at 2, so at most three decoy spots are chosen for one wisp.
        // The phase still wraps with the modulo.
        int cycle = (int) Math.min(2L, Math.max(0L, (now - state.startTick) / cycleLength));
        // At a new cycle, the pulse count resets, the first pulse is timed for just after arrival,
        // and a spot is chosen from the owner's current facing.
        if (cycle != state.decoyCycle) {
            state.decoyCycle = cycle;
            state.decoyPulses = 0;
            state.nextDecoyDamageTick = now + outgoingEnd + 5L;
            state.decoyPosition = createDecoyPosition(owner);
        }

        long phase = (now - state.startTick) % cycleLength;
        // Home is recomputed every tick, so it follows the owner.
        Vec3 home = groundWispPosition(owner.serverLevel(), owner.position());
        Vec3 destination = state.decoyPosition;
        Vec3 position;
        if (phase < homeTicks) {
            position = home;
        } else if (phase < outgoingEnd) {
            position = home.lerp(destination, (double) (phase - homeTicks) / travelTicks);
        } else if (phase < distractionEnd) {
            position = destination;
        } else if (phase < returningEnd) {
            position = destination.lerp(home, (double) (phase - distractionEnd) / travelTicks);
        } else {
            position = home;
        }
        // Re-grounds the lerped point every tick, so the orb follows the terrain instead of a
        // straight line.
        position = groundWispPosition(owner.serverLevel(), position);
        // If the orb moved more than 0.1 blocks since the last frame, three purple particles fill
        // the gap as a trail.
        if (state.lastDecoyVisualPosition != null
                && state.lastDecoyVisualPosition.distanceToSqr(position) > 0.01D) {
            Vec3 previous = state.lastDecoyVisualPosition;
            for (int i = 1; i <= 3; i++) {
                Vec3 point = previous.lerp(position, i / 3.0D);
                owner.serverLevel().sendParticles(PURPLE_WISP,
                        point.x, point.y + 0.08D, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
        // tickDecoyWisp reads this value later in the same tick to decide whether the orb has
        // settled.
        state.lastDecoyVisualPosition = position;
        return position;
    }

    /**
     * Scans down from the block that holds the point, at most 5 blocks. It uses the highest
     * collision box covering that block's centre column, provided its top is no more than 0.08
     * above the point. Example: standing at y 64.0 on a full block, block 64 is empty, so block
     * 63's top of 64.0 is used and the point becomes 64.0 plus hover. If nothing is found, the
     * point is returned unchanged.
     */
    private static Vec3 groundWispPosition(ServerLevel level, Vec3 position) {
        double hover = ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyHoverHeight.get();
        BlockPos base = BlockPos.containing(position.x, position.y + 0.05D, position.z);
        for (int offset = 0; offset <= 5; offset++) {
            BlockPos check = base.below(offset);
            if (!level.isLoaded(check)) {
                continue;
            }
            VoxelShape shape = level.getBlockState(check).getCollisionShape(level, check);
            if (shape.isEmpty()) {
                continue;
            }
            double top = Double.NEGATIVE_INFINITY;
            for (var box : shape.toAabbs()) {
                if (box.minX <= 0.5D && box.maxX >= 0.5D
                        && box.minZ <= 0.5D && box.maxZ >= 0.5D) {
                    top = Math.max(top, check.getY() + box.maxY);
                }
            }
            if (top > position.y + 0.08D || !Double.isFinite(top)) {
                continue;
            }
            return new Vec3(position.x, top + hover, position.z);
        }
        return position;
    }

    /**
     * Places the orb at 72% of the owner's height, 0.58 blocks along (cos yaw, 0, sin yaw), which
     * is perpendicular to facing, and 0.08 blocks behind the look direction.
     */
    private static Vec3 shoulderPosition(ServerPlayer owner) {
        double yawRadians = Math.toRadians(owner.getYRot());
        Vec3 right = new Vec3(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        return owner.position().add(0.0D, owner.getBbHeight() * 0.72D, 0.0D)
                .add(right.scale(0.58D))
                .add(forward.scale(-0.08D));
    }

    /**
     * Aims the configured distance straight ahead of the owner's grounded feet, tracing 0.35
     * blocks up. If a wall is hit, the spot is pulled back 0.55 blocks from the hit point, then
     * grounded.
     */
    private static Vec3 createDecoyPosition(ServerPlayer owner) {
        double yaw = Math.toRadians(owner.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        Vec3 origin = groundWispPosition(owner.serverLevel(), owner.position());
        double distance = Math.max(0.1D, ZombiesConfig.INSTANCE.augmentWispTeaMajorDecoyDistance.get());
        Vec3 desired = origin.add(forward.scale(distance));
        BlockHitResult hit = owner.serverLevel().clip(new ClipContext(
                origin.add(0.0D, 0.35D, 0.0D), desired.add(0.0D, 0.35D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (hit.getType() != HitResult.Type.MISS) {
            desired = hit.getLocation().subtract(forward.scale(0.55D)).subtract(0.0D, 0.35D, 0.0D);
        }
        return groundWispPosition(owner.serverLevel(), desired);
    }

    private static void renderWisp(ServerLevel level, Vec3 position, ZombieAugmentManager.AugmentId major) {
        DustParticleOptions particle = major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_HEALING_ORB
                ? GREEN_WISP
                : major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_DECOY_ORB
                ? PURPLE_WISP
                : major == ZombieAugmentManager.AugmentId.WISP_TEA_MAJOR_REVIVE_ORB
                ? BLUE_WISP
                : WHITE_WISP;
        // Draws only on even game ticks, one particle each time, to halve the particle count.
        if ((level.getGameTime() & 1L) != 0L) {
            return;
        }
        level.sendParticles(particle,
                position.x, position.y, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Returns null when no major augment is selected or when it is disabled. A null major makes
     * the wisp a plain turret.
     */
    private static ZombieAugmentManager.AugmentId getActiveMajor(ServerPlayer player) {
        ZombieAugmentManager.AugmentId selected = ZombieAugmentManager.getSelected(
                player, ZombiePerkManager.PerkType.WISP_TEA, ZombieAugmentManager.Tier.MAJOR);
        return selected != null && ZombieAugmentManager.isEnabled(selected) ? selected : null;
    }

    /**
     * Compares with the selection in the augment's own tier, so this works for minor and major
     * augments alike.
     */
    private static boolean isSelectedAndEnabled(ServerPlayer player, ZombieAugmentManager.AugmentId augment) {
        return player != null
                && augment != null
                && ZombieAugmentManager.isEnabled(augment)
                && ZombieAugmentManager.getSelected(player, ZombiePerkManager.PerkType.WISP_TEA, augment.tier()) == augment;
    }

    private static void discardOwnedProjectiles(MinecraftServer server, UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        // Removes every shot whose owner matches, leaving other owners' shots in flight.
        PROJECTILES.entrySet().removeIf(entry -> ownerId.equals(entry.getValue().ownerId));
    }

    /**
     * Empties all four maps together, including the per-game revive counts.
     */
    private static void clearAll(MinecraftServer server) {
        if (KILL_COUNTS.isEmpty() && ACTIVE_WISPS.isEmpty() && REVIVES_USED_THIS_GAME.isEmpty() && PROJECTILES.isEmpty()) {
            return;
        }
        KILL_COUNTS.clear();
        ACTIVE_WISPS.clear();
        REVIVES_USED_THIS_GAME.clear();
        PROJECTILES.clear();
    }

    /**
     * Mutable per-owner wisp state. Each tick value is an absolute game time of the owner's level.
     */
    private static final class ActiveWisp {
        private final long startTick;
        private final long expiresAtTick;
        private long nextTurretTick;
        private long nextHealTick;
        private long nextDecoyDamageTick;
        private int decoyPulses;
        /**
         * -1 makes the first getWispPosition call treat cycle 0 as new, so a fresh decoy spot is
         * chosen then.
         */
        private int decoyCycle = -1;
        /**
         * Null until the first decoy frame is drawn. Until then there is no trail and the decoy
         * never counts as settled.
         */
        private Vec3 lastDecoyVisualPosition;
        private long nextPickupTick;
        private final ZombieAugmentManager.AugmentId major;
        private final boolean pickupDrops;
        /**
         * The dimension at activation. The decoy acts only while the owner is still in it.
         */
        private final net.minecraft.resources.ResourceKey<Level> dimension;
        private final Vec3 startPosition;
        private Vec3 decoyPosition;

        private ActiveWisp(long startTick,
                           long expiresAtTick,
                           long nextTurretTick,
                           long nextHealTick,
                           long nextDecoyDamageTick,
                           long nextPickupTick,
                           ZombieAugmentManager.AugmentId major,
                           boolean pickupDrops,
                           net.minecraft.resources.ResourceKey<Level> dimension,
                           Vec3 startPosition,
                           Vec3 decoyPosition) {
            this.startTick = startTick;
            this.expiresAtTick = expiresAtTick;
            this.nextTurretTick = nextTurretTick;
            this.nextHealTick = nextHealTick;
            this.nextDecoyDamageTick = nextDecoyDamageTick;
            this.nextPickupTick = nextPickupTick;
            this.major = major;
            this.pickupDrops = pickupDrops;
            this.dimension = dimension;
            this.startPosition = startPosition;
            this.decoyPosition = decoyPosition;
        }
    }

    /**
     * One in-flight shot. The target is looked up by UUID in the stored dimension on each tick,
     * and the position moves forward as the shot travels.
     */
    private static final class WispProjectile {
        private final UUID ownerId;
        private final UUID targetId;
        private final net.minecraft.resources.ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private final float damage;
        private Vec3 position;

        private WispProjectile(UUID ownerId,
                               UUID targetId,
                               net.minecraft.resources.ResourceKey<Level> dimension,
                               long expiresAtTick,
                               float damage,
                               Vec3 position) {
            this.ownerId = ownerId;
            this.targetId = targetId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.damage = damage;
            this.position = position;
        }
    }
}
