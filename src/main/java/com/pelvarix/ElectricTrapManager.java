/*
 * Runs paid electric traps that are linked to a map name and a channel during a zombies game, on
 * the server side. Trap blocks add and remove their positions per dimension through registerTrap
 * and unregisterTrap. tryActivate checks the game, the power and any existing cycle for that map
 * and channel, charges the player, and stores a cycle holding its active end tick and cooldown end
 * tick. Each server tick walks every level's cycles, drops finished ones, and for active ones
 * finds loaded trap blocks listed for that map, channel and dimension. It then draws a spark beam
 * to the ground, kills round enemies in it and periodically hurts players in it. Cycles and hit
 * times are wiped whenever the game starts or stops.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.TrapChannelData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ElectricTrapManager {
    /**
     * Horizontal half-width of the hit box around the beam column, so the box is 1.3 blocks wide.
     */
    private static final double BEAM_RADIUS = 0.65;
    private static final float PLAYER_DAMAGE = 8.0F;
    /**
     * Minimum game ticks between two beam hits on the same player, one second at Minecraft's 20
     * ticks per second.
     */
    private static final int PLAYER_DAMAGE_INTERVAL_TICKS = 20;
    private static final int PLAYER_SLOW_DURATION_TICKS = 20;
    /**
     * Amplifier 0 gives the first level of slowness.
     */
    private static final int PLAYER_SLOW_AMPLIFIER = 0;

    /**
     * Trap block positions per dimension, filled by registerTrap and unregisterTrap and pruned in
     * matchingLoadedTraps when the block there is no longer a trap.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED_TRAPS = new HashMap<>();
    /**
     * At most one cycle per map name and channel in each dimension; an entry stays through its
     * cooldown so tryActivate can refuse early reactivation.
     */
    private static final Map<ResourceKey<Level>, Map<TrapChannelKey, TrapCycle>> CYCLES = new HashMap<>();
    /**
     * Game tick of each player's last beam hit, keyed only by UUID, so one throttle covers all
     * traps and dimensions.
     */
    private static final Map<UUID, Long> PLAYER_LAST_HIT_TICK = new HashMap<>();

    /**
     * Game state seen on the previous tick, used to detect starts and stops.
     */
    private static boolean gameWasInProgress;

    private ElectricTrapManager() {
    }

    public static int configuredCost() {
        // Negative configured costs are clamped to 0, so activation is then free.
        return Math.max(0, ZombiesConfig.INSTANCE.electricTrapCost.get());
    }

    public static int configuredKillPoints() {
        return Math.max(0, ZombiesConfig.INSTANCE.electricTrapKillPoints.get());
    }

    public static double configuredDurationSeconds() {
        // The 0.05 second floor equals one tick once converted in tryActivate.
        return Math.max(0.05D, ZombiesConfig.INSTANCE.electricTrapDurationSeconds.get());
    }

    public static double configuredCooldownSeconds() {
        return Math.max(0.0D, ZombiesConfig.INSTANCE.electricTrapCooldownSeconds.get());
    }

    static void registerTrap(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        // Stored immutable so a mutable position passed in cannot later change the set entry.
        LOADED_TRAPS.computeIfAbsent(level.dimension(), ignored -> new HashSet<>()).add(pos.immutable());
    }

    static void unregisterTrap(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        Set<BlockPos> positions = LOADED_TRAPS.get(level.dimension());
        if (positions == null) {
            return;
        }
        positions.remove(pos);
        // An empty set is dropped so the dimension entry does not linger.
        if (positions.isEmpty()) {
            LOADED_TRAPS.remove(level.dimension());
        }
    }

    public static void tryActivate(ServerPlayer player, String mapName, int channel) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        ServerLevel level = player.serverLevel();
        if (mapName == null || mapName.isBlank()) {
            return;
        }
        // Normalising the name means " Lab " and "lab" share one cycle key and load the same map
        // config.
        String safeMap = mapName.trim().toLowerCase(Locale.ROOT);
        if (PowerSwitchOffBlock.isPowerRequired() && !PowerSwitchOffBlock.isPowerOn()) {
            player.displayClientMessage(Component.literal("You must turn on the power first"), true);
            return;
        }

        // Channels are clamped to 1..99, so 0 becomes 1 and 150 becomes 99.
        int safeChannel = Math.max(1, Math.min(99, channel));
        // This also prunes stale registrations as a side effect.
        List<BlockPos> traps = matchingLoadedTraps(level, safeMap, safeChannel);
        if (traps.isEmpty()) {
            player.displayClientMessage(Component.literal("No Electric Trap is linked to Channel (" + safeChannel + ")"),
                    true);
            return;
        }

        long now = level.getGameTime();
        Map<TrapChannelKey, TrapCycle> levelCycles = CYCLES.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        TrapChannelKey cycleKey = new TrapChannelKey(safeMap, safeChannel);
        TrapCycle existing = levelCycles.get(cycleKey);
        // Both end ticks are checked because an expired cycle can still be present until the next
        // tickLevel removes it.
        if (existing != null) {
            if (now < existing.activeUntilTick) {
                player.displayClientMessage(Component.literal("Electric Trap is already active"), true);
                return;
            }
            if (now < existing.cooldownUntilTick) {
                long ticksLeft = existing.cooldownUntilTick - now;
                // Rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2 s, 20 ticks
                // gives 1 s, and the result is never below 1.
                long secondsLeft = Math.max(1L, (ticksLeft + 19L) / 20L);
                player.displayClientMessage(Component.literal("Electric Trap cooldown: " + secondsLeft + "s"), true);
                return;
            }
        }

        int cost = configuredCost();
        // Points are taken only after every other check passes, and nothing is recorded when the
        // removal fails.
        if (!ZombiePlayerStats.removePoints(player, cost)) {
            return;
        }

        // The cooldown starts when the active time ends: at tick 1000 with 5 s active (100 ticks)
        // and 30 s cooldown (600 ticks), activeUntil is 1100 and cooldownUntil is 1700.
        long activeTicks = Math.max(1L, Math.round(configuredDurationSeconds() * 20.0D));
        long cooldownTicks = Math.max(0L, Math.round(configuredCooldownSeconds() * 20.0D));
        levelCycles.put(cycleKey, new TrapCycle(now + activeTicks, now + activeTicks + cooldownTicks, player.getUUID()));

        player.displayClientMessage(Component.literal("Electric Trap activated"), true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        boolean inProgress = ZombieLobbyManager.isGameInProgress();
        // Any transition, whether a start or a stop, clears state so a new game begins with no
        // active trap, cooldown or hit throttle.
        if (inProgress != gameWasInProgress) {
            CYCLES.clear();
            PLAYER_LAST_HIT_TICK.clear();
        }
        gameWasInProgress = inProgress;
        if (!inProgress) {
            return;
        }

        for (ServerLevel level : server.getAllLevels()) {
            tickLevel(level);
        }
    }

    private static void tickLevel(ServerLevel level) {
        Map<TrapChannelKey, TrapCycle> levelCycles = CYCLES.get(level.dimension());
        if (levelCycles == null || levelCycles.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        Iterator<Map.Entry<TrapChannelKey, TrapCycle>> iterator = levelCycles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TrapChannelKey, TrapCycle> entry = iterator.next();
            TrapCycle cycle = entry.getValue();
            // Cycles past their cooldown end are removed; those between active end and cooldown
            // end are kept but do nothing.
            if (now >= cycle.cooldownUntilTick) {
                iterator.remove();
                continue;
            }
            if (now >= cycle.activeUntilTick) {
                continue;
            }

            // Matching traps are recomputed every tick for each active cycle, which reloads the
            // map config each time.
            for (BlockPos trapPos : matchingLoadedTraps(level, entry.getKey().mapName(), entry.getKey().channel())) {
                tickEmitter(level, trapPos, now, cycle);
            }
        }

        if (levelCycles.isEmpty()) {
            // Empty per-level maps are removed so tickLevel returns early next time.
            CYCLES.remove(level.dimension());
        }
    }

    /**
     * Returns registered trap positions in this level that are both still trap blocks and listed
     * in the map's config for this channel and dimension.
     */
    private static List<BlockPos> matchingLoadedTraps(ServerLevel level, String mapName, int channel) {
        Set<BlockPos> registered = LOADED_TRAPS.get(level.dimension());
        if (registered == null || registered.isEmpty()) {
            return List.of();
        }

        // Config entries name their dimension by its resource location string, which is compared
        // to this level's.
        String dimension = level.dimension().location().toString();
        MapData data = ZombieMapConfig.loadMap(mapName);
        Set<Long> configuredPositions = new HashSet<>();
        for (TrapChannelData entry : data.electricTraps) {
            if (entry == null || entry.pos == null || entry.channel != channel || !dimension.equals(entry.dimension)) {
                continue;
            }
            // Positions are compared as packed longs so lookups ignore BlockPos mutability.
            configuredPositions.add(entry.pos.asLong());
        }
        if (configuredPositions.isEmpty()) {
            return List.of();
        }

        List<BlockPos> matches = new ArrayList<>();
        Iterator<BlockPos> iterator = registered.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            // Positions in unloaded chunks are skipped but kept registered for when they load.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.is(ModRegistries.ELECTRIC_TRAP.get())) {
                // Removed through the iterator so the registered set can be pruned while it is
                // being walked.
                iterator.remove();
                continue;
            }
            if (configuredPositions.contains(pos.asLong())) {
                matches.add(pos);
            }
        }
        return matches;
    }

    private static void tickEmitter(ServerLevel level, BlockPos pos, long now, TrapCycle cycle) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(ModRegistries.ELECTRIC_TRAP.get())) {
            return;
        }
        Direction facing = state.getValue(ElectricTrapBlock.FACING);

        // The beam sits 0.34 blocks from the block centre, opposite the facing; facing north
        // (stepZ -1) puts it at z + 0.84.
        double x = pos.getX() + 0.5D - facing.getStepX() * 0.34D;
        double z = pos.getZ() + 0.5D - facing.getStepZ() * 0.34D;
        double topY = pos.getY() + 0.22D;
        double bottomY = findGroundY(level, pos.below());
        // Guard keeps the beam at positive height, never starting below the minimum build height.
        if (bottomY >= topY) {
            bottomY = Math.max(level.getMinBuildHeight(), topY - 0.25D);
        }

        // Particles are drawn only on even game ticks, while damage is checked every tick.
        if ((now & 1L) == 0L) {
            renderBeam(level, x, z, topY, bottomY);
        }

        // The box runs from the ground up to 0.15 above the beam top.
        AABB hitBox = new AABB(
                x - BEAM_RADIUS, bottomY,
                z - BEAM_RADIUS,
                x + BEAM_RADIUS,
                topY + 0.15D,
                z + BEAM_RADIUS
        );

        for (LivingEntity enemy : level.getEntitiesOfClass(
                LivingEntity.class,
                hitBox,
                candidate -> candidate.isAlive() && RoundEnemySpawnManager.isAnyRoundEnemy(candidate)
        )) {
            // A kill counts only if the enemy was alive before the hit and is dead or dying after,
            // since hurt can be refused.
            boolean wasAlive = enemy.isAlive();
            enemy.hurt(level.damageSources().generic(), Float.MAX_VALUE);
            if (wasAlive && (!enemy.isAlive() || enemy.isDeadOrDying())) {
                // Trial enemies are recorded with the flag set and award no points.
                if (TrialManager.isTrialEnemy(enemy)) {
                    TrialManager.recordTrapKill(level, cycle.activatorId(), true);
                } else {
                    TrialManager.recordTrapKill(level, cycle.activatorId(), false);
                    awardTrapKillPoints(level, cycle);
                }
            }
        }

        for (ServerPlayer player : level.getEntitiesOfClass(
                ServerPlayer.class,
                hitBox,
                candidate -> candidate.isAlive() && ZombieLobbyManager.isPlayerInGame(candidate.getUUID())
        )) {
            UUID playerId = player.getUUID();
            // Half of Long.MIN_VALUE so that "now - lastHit" cannot overflow
            long lastHit = PLAYER_LAST_HIT_TICK.getOrDefault(playerId, Long.MIN_VALUE / 2L);
            // With a hit at tick 500, the player is skipped until tick 520.
            if (now - lastHit < PLAYER_DAMAGE_INTERVAL_TICKS) {
                continue;
            }
            PLAYER_LAST_HIT_TICK.put(playerId, now);
            player.hurt(level.damageSources().generic(), PLAYER_DAMAGE);
            // Arguments are effect, duration, amplifier, ambient, visible particles and icon, so
            // the slow shows only an icon.
            player.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN,
                    PLAYER_SLOW_DURATION_TICKS,
                    PLAYER_SLOW_AMPLIFIER,
                    false,
                    false,
                    true
            ));
        }
    }

    /**
     * Pays the activator only if they are online and still in the game, and adds the same amount
     * to team points.
     */
    private static void awardTrapKillPoints(ServerLevel level, TrapCycle cycle) {
        if (level == null || cycle == null || cycle.activatorId() == null) {
            return;
        }
        int points = configuredKillPoints();
        if (points <= 0) {
            return;
        }

        ServerPlayer activator = level.getServer().getPlayerList().getPlayer(cycle.activatorId());
        if (activator == null || !ZombieLobbyManager.isPlayerInGame(activator.getUUID())) {
            return;
        }

        ZombiePlayerStats.addPoints(activator, points);
        PowerupManager.addTeamPoints(points);
    }

    /**
     * Scans down from start to the first block with a non-empty collision shape and returns the Y
     * one above its base; with none, it returns the minimum build height.
     */
    private static double findGroundY(ServerLevel level, BlockPos start) {
        BlockPos.MutableBlockPos cursor = start.mutable();
        int minY = level.getMinBuildHeight();
        while (cursor.getY() >= minY) {
            BlockState state = level.getBlockState(cursor);
            if (!state.getCollisionShape(level, cursor).isEmpty()) {
                return cursor.getY() + 1.0D;
            }
            cursor.move(Direction.DOWN);
        }
        return minY;
    }

    /**
     * Spark count is ceil(height * 3) clamped to 2..96, and the loop includes both ends; height
     * 2.22 gives 7 steps and 8 spark positions from top to bottom.
     */
    private static void renderBeam(ServerLevel level, double x, double z, double topY, double bottomY) {
        double height = Math.max(0.0D, topY - bottomY);
        int points = Math.max(2, Math.min(96, (int) Math.ceil(height * 3.0D)));
        for (int index = 0; index <= points; index++) {
            double t = (double) index / points;
            double y = topY + (bottomY - topY) * t;
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y, z, 2, 0.08D, 0.08D, 0.08D, 0.02D);
        }
    }

    /**
     * Record equality makes keys match on map name and channel together.
     */
    private record TrapChannelKey(String mapName, int channel) {
    }

    private record TrapCycle(long activeUntilTick, long cooldownUntilTick, UUID activatorId) {
    }
}
