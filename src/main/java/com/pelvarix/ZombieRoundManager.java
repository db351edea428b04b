package com.pelvarix;

import com.pelvarix.config.SpawnPointData;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.WolfVariants;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side round loop, enemy spawning, shared HUD synchronization,
 * and round-related cleanup all live here.
 *
 * <p><b>Spawn pressure.</b> Each eligible player's target weight is
 * exp(-0.11 x engaged enemies), normalized across eligible players.
 * An enemy targeting a player counts toward that player; other enemies
 * count toward the nearest eligible player within 48 blocks. Among a
 * player's ranked spawn points, the one with the lowest score of recent
 * use, nearby active enemies, path rank and a small random jitter wins.</p>
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieRoundManager {
	/**
	 * Tag written into every round-start log line.
	 */
	private static final String SPAWN_SYSTEM_VERSION = "bo6-pressure-director-v1";
	/**
	 * Ticks before the first spawn attempt of a round; 40 ticks is two seconds.
	 */
	private static final int ROUND_START_SPAWN_DELAY_TICKS = 40;
	/**
	 * 9 * 20 + 6 = 186 ticks, or 9.3 seconds. It is the shortest intermission allowed, so the next
	 * round never starts during the round-end sound.
	 */
	private static final int ROUND_END_SOUND_TICKS = 9 * 20 + 6;
	/**
	 * Incremented before use, so 0 means no round has started yet. Round 1 is the first value seen
	 * during play.
	 */
	private static int currentRound = 0;
	/**
	 * Refreshed every active tick as the pending budget plus live tracked enemies. Within one
	 * spawn burst it still holds the previous tick's value.
	 */
	private static int zombiesRemaining = 0;
	/**
	 * Spawn budget still to place this round. Failed relocations put units back into it.
	 */
	private static int enemiesToSpawn = 0;
	private static int spawnCooldown = 0;
	private static int roundDelayTicksRemaining = 0;
	/**
	 * Joined player count captured at round start, clamped to 1..4. Population and spawn interval
	 * use it for the whole round, even if players join or leave mid-round.
	 */
	private static int lockedRoundPlayerCount = 1;
	/**
	 * Normal-zombie population of the current round. It is 0 on Hellhound rounds.
	 */
	private static int roundZombieTotal = 0;
	private static int roundInitialEnemyTotal = 0;
	/**
	 * Counts distinct non-recycled spawns and never exceeds roundZombieTotal. A recycled zombie
	 * was already counted, so respawning it does not count again.
	 */
	private static int spawnedNormalZombies = 0;
	/**
	 * Recycled zombies waiting for a new spawn point. The matching captured states sit in the same
	 * order in PENDING_RECYCLED_ZOMBIE_STATES.
	 */
	private static int recycledNormalZombiesPending = 0;
	/**
	 * Base interval in ticks, recomputed at each normal round start and never below 4.
	 * getCurrentSpawnCooldownTicks scales it by the configured rate.
	 */
	private static int normalZombieSpawnDelayTicks = 30;
	private static boolean roundActive = false;
	private static boolean hellhoundRound = false;
	/**
	 * Starts far enough in the past that the first spawn warning always passes the 100-tick
	 * throttle.
	 */
	private static long lastSpawnWarningTick = -1000L;
	/**
	 * 600 ticks is 30 seconds without any round enemy taking damage before the last few enemies
	 * start glowing.
	 */
	private static final int ANTI_STALL_GLOW_DELAY_TICKS = 600;
	private static final int SPAWN_POINTS_PER_ACTIVE_PLAYER = 5;
	private static final int SPAWN_PATH_CACHE_TICKS = 40;
	/**
	 * Squared block distance: a player may move up to 4 blocks along one axis before the cached
	 * ranking is rebuilt. For example, 3 blocks on two axes gives 18, which forces a rebuild.
	 */
	private static final double SPAWN_PATH_CACHE_MAX_MOVE_SQUARED = 16.0D;
	/**
	 * At or below this many remaining enemies, spawns skip the pressure director and use the point
	 * nearest any player.
	 */
	private static final int FEW_ENEMIES_REMAINING_THRESHOLD = 5;
	private static final double SPAWN_PRESSURE_RADIUS_BLOCKS = 48.0D;
	/**
	 * Weight per player is exp(-0.11 x engaged). With 0 engaged the weight is 1.0; with 10 engaged
	 * it is about 0.333.
	 */
	private static final double SPAWN_PRESSURE_BIAS = 0.11D;
	private static final double ZOMBIE_SPEED_WALKER = 0.20D;
	private static final double ZOMBIE_SPEED_FAST_WALKER = 0.23D;
	private static final double ZOMBIE_SPEED_RUNNER = 0.27D;
	private static final double ZOMBIE_SPEED_SPRINTER = 0.31D;
	private static final double ZOMBIE_SPEED_SUPER_SPRINTER = 0.35D;
	/**
	 * Clamp range for the max-health attribute. Health above it is emulated by scaling incoming
	 * damage instead.
	 */
	private static final double VANILLA_MIN_MAX_HEALTH = 1.0D;
	private static final double VANILLA_MAX_MAX_HEALTH = 1024.0D;
	/**
	 * Persistent-data key for the factor applied to incoming damage. It equals attribute health
	 * divided by target health, and 1.0 means unscaled.
	 */
	private static final String EFFECTIVE_HEALTH_DAMAGE_MULTIPLIER_KEY =
		"pelvarix_effective_health_damage_multiplier";
	/**
	 * This key and the next store a zombie's pre-rampage speed and damage so they can be restored
	 * later.
	 */
	private static final String RAMPAGE_NORMAL_SPEED_KEY =
		"pelvarix_rampage_normal_speed";
	private static final String RAMPAGE_NORMAL_DAMAGE_KEY =
		"pelvarix_rampage_normal_damage";
	private static final String RAMPAGE_APPLIED_KEY =
		"pelvarix_rampage_applied";
	private static final double SPAWN_POINT_CLUSTER_RADIUS_BLOCKS = 8.0D;
	/**
	 * Recorded spawn-point use halves every 100 ticks. For example, 2 uses recorded 200 ticks ago
	 * now count as 0.5.
	 */
	private static final double SPAWN_POINT_RECENT_USE_HALF_LIFE_TICKS = 100.0D;
	/**
	 * The weights below add into one score per spawn point, and the lowest score wins. The maximum
	 * jitter of 0.65 is about two path-rank steps.
	 */
	private static final double SPAWN_POINT_RECENT_USE_PENALTY = 3.0D;
	private static final double SPAWN_POINT_ACTIVE_CLUSTER_PENALTY = 1.25D;
	private static final double SPAWN_POINT_PATH_RANK_PENALTY = 0.30D;
	private static final double SPAWN_POINT_RANDOM_JITTER = 0.65D;
	private static long lastRoundEnemyDamageTick = 0L;
	private static boolean antiStallGlowActive = false;
	private static boolean gameOverPresentationActive = false;
	private static boolean orphanCleanupComplete = false;
	/**
	 * MIN_VALUE sentinels can never match a real value, so the first broadcastHud after a reset
	 * always sends a full sync.
	 */
	private static int lastHudEnemyCount = Integer.MIN_VALUE;
	private static int lastHudRound = Integer.MIN_VALUE;
	private static int lastHudScoreHash = Integer.MIN_VALUE;
	private static int lastHudRoundEnemyHash = Integer.MIN_VALUE;
	private static boolean lastHudGameState = false;
	/**
	 * UUIDs of players who logged in and still need a HUD resync on the next tick.
	 */
	private static final Set<UUID> PENDING_LOGIN_HUD_SYNCS = new HashSet<>();
	/**
	 * Live enemies of the current round. The round ends only when this set is empty and the spawn
	 * budget is used up.
	 */
	private static final Set<LivingEntity> ACTIVE_ROUND_ENEMIES = new HashSet<>();
	private static final int ZOMBIE_RELOCATION_INTERVAL_TICKS = 5;
	private static final Deque<ZombieRelocationRequest> ZOMBIE_RELOCATION_QUEUE = new ArrayDeque<>();
	/**
	 * Mirrors the UUIDs in ZOMBIE_RELOCATION_QUEUE so the same zombie is queued at most once.
	 */
	private static final Set<UUID> QUEUED_ZOMBIE_RELOCATIONS = new HashSet<>();
	private static long nextZombieRelocationTick = 0L;

	/**
	 * Only the UUID is kept, so a zombie that dies or unloads before processing is simply dropped.
	 */
	private record ZombieRelocationRequest(UUID zombieId) {
	}

	/**
	 * Snapshot of a recycled zombie taken just before it is discarded. It is reapplied to its
	 * replacement so recycling restores health, stats, rampage bookkeeping and armor.
	 */
	private record ZombieRelocationState(
		float health,
		double maxHealth,
		double movementSpeed,
		double attackDamage,
		double effectiveHealthDamageMultiplier,
		boolean rampageApplied,
		double rampageNormalSpeed,
		double rampageNormalDamage,
		ItemStack head,
		ItemStack chest,
		ItemStack legs,
		ItemStack feet
	) {
	}

	private static final Deque<ZombieRelocationState> PENDING_RECYCLED_ZOMBIE_STATES =
		new ArrayDeque<>();

	/**
	 * pathScore is the path length in blocks when reachable. Otherwise it is 1,000,000 plus the
	 * squared straight-line distance, so every unreachable point ranks after every reachable one.
	 */
	private record SpawnCandidate(SpawnPointData point, double pathScore, boolean reachable) {
	}

	private record SpawnRequest(ServerPlayer target, BlockPos position) {
	}

	/**
	 * pressure equals engagedEnemies as a double. normalizedWeight is rawWeight divided by the sum
	 * over all players and is used only for display.
	 */
	private record PlayerSpawnPressure(
		ServerPlayer player,
		int engagedEnemies,
		double pressure,
		double rawWeight,
		double normalizedWeight
	) {
	}

	/**
	 * A ranking is reused only for the same map, up to expiresAtTick, and while the player stays
	 * within 4 blocks of playerPosition.
	 */
	private record CachedSpawnRanking(
		String mapName,
		BlockPos playerPosition,
		long expiresAtTick,
		List<BlockPos> rankedPositions
	) {
	}

	private static final Map<UUID, CachedSpawnRanking> SPAWN_PATH_RANKINGS = new HashMap<>();

	/**
	 * Use count as of lastUpdatedTick. Decay is applied lazily when the count is read.
	 */
	private record SpawnPointLoad(double recentUses, long lastUpdatedTick) {
	}

	private static final Map<BlockPos, SpawnPointLoad> SPAWN_POINT_LOADS = new HashMap<>();
	/**
	 * Lifts the entity 0.01 above the support so its box does not start inside the block it stands
	 * on.
	 */
	private static final double SPAWN_SURFACE_OFFSET = 0.01D;
	/**
	 * Only the configured block and the one directly below are searched for support.
	 */
	private static final int SPAWN_SUPPORT_SEARCH_DEPTH = 1;

	/**
	 * Foot-center coordinates: block center in x and z, just above the supporting surface in y.
	 */
	private record SpawnPlacement(double x, double y, double z) {
	}

	/**
	 * Declaration order must stay in ascending unlockRound. chooseArmorTier walks values() in
	 * order and treats the tier before the unlocked one as its fallback.
	 */
	private enum ZombieArmorTier {
		LEATHER(1, Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE,
			Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS),
		GOLD(16, Items.GOLDEN_HELMET, Items.GOLDEN_CHESTPLATE,
			Items.GOLDEN_LEGGINGS, Items.GOLDEN_BOOTS),
		CHAINMAIL(28, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE,
			Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS),
		IRON(40, Items.IRON_HELMET, Items.IRON_CHESTPLATE,
			Items.IRON_LEGGINGS, Items.IRON_BOOTS),
		DIAMOND(60, Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
			Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS),
		NETHERITE(80, Items.NETHERITE_HELMET, Items.NETHERITE_CHESTPLATE,
			Items.NETHERITE_LEGGINGS, Items.NETHERITE_BOOTS);

		private final int unlockRound;
		private final Item helmet;
		private final Item chestplate;
		private final Item leggings;
		private final Item boots;

		ZombieArmorTier(
			int unlockRound,
			Item helmet,
			Item chestplate,
			Item leggings,
			Item boots
		) {
			this.unlockRound = unlockRound;
			this.helmet = helmet;
			this.chestplate = chestplate;
			this.leggings = leggings;
			this.boots = boots;
		}

		private Item itemFor(EquipmentSlot slot) {
			return switch (slot) {
				case HEAD -> this.helmet;
				case CHEST -> this.chestplate;
				case LEGS -> this.leggings;
				case FEET -> this.boots;
				// Only the four armor slots have items; a hand slot here is a programming error.
				default -> throw new IllegalArgumentException("Unsupported armor slot: " + slot);
			};
		}
	}

	private ZombieRoundManager() {
	}

	/**
	 * Starts the next round.
	 *
	 * <p>
	 * Clears the previous round's enemies and spawn caches, advances the round
	 * counter, reloads the active map, decides whether this is a Hellhound round,
	 * and queues the round's enemy population for the locked player count. Then
	 * round-start powerups and grenade refills are handed out and the start sound
	 * and message go to every joined player.
	 * </p>
	 *
	 * @param suppliedLevel any server level; round state always uses the overworld
	 */
	public static void startNewRound(ServerLevel suppliedLevel) {
		// Round state lives in the overworld, whichever level called in.
		ServerLevel level = suppliedLevel.getServer().overworld();
		gameOverPresentationActive = false;
		// The previous round's enemies, relocation queue and glow are cleared before the counter
		// advances, so nothing from the last round counts toward this one.
		clearActiveRoundEnemies();
		SPAWN_PATH_RANKINGS.clear();
		SPAWN_POINT_LOADS.clear();
		// Starts the anti-stall timer fresh, so glow cannot trigger in the first 30 seconds of a
		// round.
		lastRoundEnemyDamageTick = level.getGameTime();
		antiStallGlowActive = false;
		currentRound++;
		// The match scoreboard is created once, on the first round. Later rounds keep accumulating
		// into it.
		if (currentRound == 1) {
			List<ServerPlayer> scoreboardPlayers = new ArrayList<>();
			for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
				ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
				if (player != null) {
					scoreboardPlayers.add(player);
				}
			}
			ZombiePlayerStats.beginMatchScoreboard(scoreboardPlayers);
		}
		spawnCooldown = ROUND_START_SPAWN_DELAY_TICKS;
		// Every round start reloads the active map before spawning begins.
		String activeMap = ZombieMapManager.getActiveMap();
		if (!activeMap.isEmpty()) {
			ZombieMapManager.loadMap(activeMap);
		}
		if (currentRound == 1 && !activeMap.isEmpty()) {
			BuildablePartSpawnManager.prepareRoundOne(level, activeMap);
		}
		hellhoundRound = HellhoundMapManager.isHellhoundRound(activeMap, currentRound);
		// Example: 6 joined players gives 4, and 0 joined gives 1.
		lockedRoundPlayerCount = Math.max(1, Math.min(4, ZombieLobbyManager.getJoinedPlayerIds().size()));
		spawnedNormalZombies = 0;
		recycledNormalZombiesPending = 0;
		// Recycled states from the previous round must not be reapplied to this round's spawns.
		PENDING_RECYCLED_ZOMBIE_STATES.clear();
		if (hellhoundRound) {
			roundZombieTotal = 0;
			roundInitialEnemyTotal = 0;
			normalZombieSpawnDelayTicks = 30;
			int normalPopulationForRound = getConfiguredNormalZombiePopulation(currentRound, lockedRoundPlayerCount);
			// Hellhound budget = floor(normal population x multiplier), at least 1. For example,
			// 24 normal zombies with a multiplier of 0.5 gives 12 Hellhounds.
			enemiesToSpawn = Math.max(1, (int) Math.floor(
				normalPopulationForRound * ZombiesConfig.INSTANCE.hellhoundRoundPopulationMultiplier.get()
			));
		} else {
			roundZombieTotal = getConfiguredNormalZombiePopulation(currentRound, lockedRoundPlayerCount);
			normalZombieSpawnDelayTicks = Math.max(4, getZombieSpawnDelayTicks(currentRound, lockedRoundPlayerCount));
			enemiesToSpawn = roundZombieTotal;
		}
		// Both counters start at the full budget; zombiesRemaining is then recomputed every tick.
		zombiesRemaining = enemiesToSpawn;
		roundInitialEnemyTotal = enemiesToSpawn;
		roundActive = true;
		// Powerups and grenade refills are handed out after roundActive is set, so they see the
		// new round.
		PowerupManager.onRoundStarted(level, currentRound);
		awardRoundGrenades(level);
		String message = "§c--- ROUND " + currentRound + " START ---";
		ZombieSoundPack.playForJoinedPlayers(
			level,
			hellhoundRound ? "hellhound" : "roundstart",
			hellhoundRound ? ZombieSoundCategories.HELLHOUND : ZombieSoundCategories.ROUND_CHANGE,
			1.0F
		);
		for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player != null) {
				player.sendSystemMessage(Component.literal(message));
			}
		}
		PelvaRix.LOGGER.info("[ZombieRound:{}] Started round {} on map '{}'. hellhoundRound={}, queuedEnemies={}, cachedSpawnPoints={}",
			SPAWN_SYSTEM_VERSION,
			currentRound,
			activeMap,
			hellhoundRound,
			enemiesToSpawn,
			activeMap.isEmpty() ? 0 : ZombieSpawnManager.getSpawnPoints(activeMap).size());
	}

	/**
	 * Applies the round grenade refill policy to joined players who are not
	 * spectating or bled out, topping up toward their carry limit.
	 *
	 * @param level the loaded overworld used to resolve joined players
	 */
	private static void awardRoundGrenades(ServerLevel level) {
		if (level == null || !ZombiesConfig.INSTANCE.roundGrenadeRefillEnabled.get()) {
			return;
		}
		for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player == null || player.isRemoved() || player.isSpectator()
				|| ZombieSpectateHandler.isBledOut(playerId)) {
				continue;
			}
			int grenadeCount = ZombieExplosiveManager.countOwnedGrenades(player);
			int refillMaximum = Math.max(0, ZombiesConfig.INSTANCE.roundGrenadeRefillMaxAmount.get());
			if (ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.WIDOWS_WINE)) {
				refillMaximum = Math.min(refillMaximum,
					ZombieAugmentManager.getWidowsWineMaximumGrenades(player));
			} else {
				refillMaximum = Math.min(refillMaximum,
					Math.max(0, ZombiesConfig.INSTANCE.grenadeMaxCarry.get()));
			}
			int refillAmount = Math.max(0, ZombiesConfig.INSTANCE.roundGrenadeRefillAmount.get());
			if (grenadeCount >= refillMaximum || refillAmount <= 0) {
				continue;
			}
			int toGive = Math.min(refillAmount, refillMaximum - grenadeCount);
			Item grenadeItem = ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.WIDOWS_WINE)
				? ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get()
				: ModRegistries.GRENADE_ITEM.get();
			ItemStack refill = new ItemStack(grenadeItem, toGive);
			player.getInventory().add(refill);
			player.getInventory().setChanged();
			player.inventoryMenu.broadcastChanges();
		}
	}

	/**
	 * Advances the complete server-side round state machine by one tick.
	 *
	 * <p>
	 * Regeneration, lobby, login sync and other global ticks run first. While no
	 * game is running, orphaned round enemies are removed once and the method
	 * returns. Nothing advances while no participant is connected. Between rounds
	 * the delay counts down to the next round. During an active round, stale
	 * entities are pruned, Hellhound or standard spawning runs, HUD state is
	 * synchronised, and the round completes once the whole population has spawned
	 * and no tracked enemy is left.
	 * </p>
	 *
	 * @param level the server level being ticked
	 */
	public static void serverTick(ServerLevel level) {
		// Server tick count, used only to gate regeneration. Round timers elsewhere use the
		// level's game time.
		long currentTick = level.getServer().getTickCount();
		handlePlayerRegeneration(level, currentTick);
		ZombieLobbyManager.tick(level);
		processPendingLoginHudSync(level);
		RampageInducerBlock.serverTick(level);
		PowerupManager.serverTick(level);
		ZombiePlayerStats.tickScrapDrops(level);
		// Outside a game, leftover round enemies are removed once per idle period. The flag resets
		// whenever a game is running, so the next game end cleans up again.
		if (!ZombieLobbyManager.isGameInProgress()) {
			if (!orphanCleanupComplete) {
				removeOrphanedRoundEnemies(level);
				orphanCleanupComplete = true;
			}
			return;
		}
		orphanCleanupComplete = false;
		// With every participant disconnected, the intermission, spawning and round completion all
		// stay frozen.
		if (!ZombieLobbyManager.hasConnectedParticipants(level.getServer())) {
			return;
		}
		// When the intermission reaches zero, the next round starts and spawning begins on a later
		// tick.
		if (roundDelayTicksRemaining > 0) {
			roundDelayTicksRemaining--;
			if (roundDelayTicksRemaining == 0) {
				startNewRound(level);
			}
			return;
		}
		if (!roundActive) {
			return;
		}
		// Dead and removed entities are pruned first so the counts below include only living
		// enemies.
		removeInvalidTrackedEnemies();
		// Trials pause spawning, relocation and round completion but keep the
		// spawn budget and every living enemy, so the round resumes afterwards.
		if (!TrialManager.hasActiveTrials()) {
			processQueuedZombieRelocation(level);
		}
		// Custom-enemy pursuit and contact damage keep running during trials.
		tickCustomRoundEnemies(level);
		if (!TrialManager.hasActiveTrials()) {
			if (hellhoundRound) {
				tickHellhoundSpawning(level);
			} else {
				tickZombieSpawning(level);
			}
		}
		// Displayed and stored count: enemies still to spawn plus enemies alive now.
		int activeAndQueued = enemiesToSpawn + ACTIVE_ROUND_ENEMIES.size();
		zombiesRemaining = activeAndQueued;
		updateAntiStallGlow(level, activeAndQueued);
		broadcastHud(level, activeAndQueued);
		// Normal rounds also require every distinct zombie of the population to have spawned.
		// Recycled zombies put back into the budget therefore delay completion until they respawn.
		boolean fullRoundPopulationSpawned = hellhoundRound
			? enemiesToSpawn <= 0
			: enemiesToSpawn <= 0 && spawnedNormalZombies >= roundZombieTotal;
		if (!TrialManager.hasActiveTrials() && fullRoundPopulationSpawned
			&& ACTIVE_ROUND_ENEMIES.isEmpty()) {
			triggerRoundComplete(level);
		}
	}

	/**
	 * Keeps survivor hunger full and applies configured regeneration while
	 * gameplay is active, skipping spectators, downed and bled-out players.
	 *
	 * @param level the loaded world used to scan current server players
	 * @param currentTick the server tick used to gate one-second regeneration
	 */
	private static void handlePlayerRegeneration(ServerLevel level, long currentTick) {
		if (!ZombieLobbyManager.isGameInProgress()) {
			return;
		}
		double regenPerSecond = ZombiesConfig.INSTANCE.regenHealthPerSecond.get();
		// Healing happens once every 20 ticks, so the configured amount is applied per second.
		boolean regenTick = currentTick % 20L == 0L;
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())
				|| player.isSpectator()
				|| ZombieSpectateHandler.isDowned(player.getUUID())
				|| ZombieSpectateHandler.isBledOut(player.getUUID())) {
				continue;
			}
			// Hunger and saturation are pinned every tick for eligible survivors, whether or not
			// regeneration is enabled.
			player.getFoodData().setFoodLevel(20);
			player.getFoodData().setSaturation(5.0F);
			if (regenTick && regenPerSecond > 0.0D && player.isAlive()) {
				// Healing is capped at max health, so a full player is unchanged.
				player.setHealth((float) Math.min(player.getMaxHealth(),
					player.getHealth() + regenPerSecond));
			}
		}
	}

	/**
	 * Spawns up to a configured burst of regular round enemies when the cooldown
	 * expires.
	 *
	 * <p>
	 * The burst is limited by the pending spawn budget, the configured live cap
	 * and the configured attempt size. With few enemies left, each spawn goes to
	 * the spawn point closest to any eligible player; otherwise the pressure
	 * director picks a player and point. Recycled zombies are respawned before
	 * new ones. Without any successful spawn the next attempt waits 20 ticks.
	 * </p>
	 *
	 * @param level the overworld-targeted fight world
	 */
	private static void tickZombieSpawning(ServerLevel level) {
		if (enemiesToSpawn <= 0) {
			return;
		}
		if (spawnCooldown > 0) {
			spawnCooldown--;
			return;
		}
		int cap = ZombiesConfig.INSTANCE.maxConcurrentZombies.get();
		// Free slots are the concurrent cap minus live enemies, further limited by the pending
		// budget. This goes negative when the live count is over the cap.
		int availableSlots = Math.min(enemiesToSpawn, cap - ACTIVE_ROUND_ENEMIES.size());
		if (availableSlots <= 0) {
			// When the cap is full, the normal cooldown applies before the next check.
			spawnCooldown = getCurrentSpawnCooldownTicks();
			return;
		}
		List<ServerPlayer> players = getEligibleJoinedPlayers(level);
		if (players.isEmpty()) {
			warnSpawnFailure(level, "Normal zombie spawn failed because no joined player was available.");
			spawnCooldown = 20;
			return;
		}
		int attemptBudget = Math.min(availableSlots,
			Math.max(1, ZombiesConfig.INSTANCE.zombiesPerSpawnAttempt.get()));
		int spawned = 0;
		// Points used earlier in this burst are excluded from pressure-directed picks, so a burst
		// does not stack enemies on one point. The closest-point path does not use this set.
		Set<BlockPos> usedPositions = new HashSet<>();
		for (int attempt = 0; attempt < attemptBudget && enemiesToSpawn > 0; attempt++) {
			// zombiesRemaining is the previous tick's recount, so the whole burst uses one mode
			// even if the threshold is crossed during it.
			int maximumPositions = zombiesRemaining <= FEW_ENEMIES_REMAINING_THRESHOLD
				? 1
				: SPAWN_POINTS_PER_ACTIVE_PLAYER;
			SpawnRequest request = zombiesRemaining <= FEW_ENEMIES_REMAINING_THRESHOLD
				? pickClosestRemainingPlayerSpawn(level)
				: pickPressureDirectedSpawnRequest(level, maximumPositions, usedPositions);
			if (request == null) {
				break;
			}
			usedPositions.add(request.position());
			// Recycled zombies are respawned first, oldest captured state first, before any new
			// population is used.
			ZombieRelocationState recycledState = recycledNormalZombiesPending > 0
				? PENDING_RECYCLED_ZOMBIE_STATES.peekFirst()
				: null;
			// A recycled zombie always respawns as a round zombie. A fresh spawn rolls its entity
			// type from the map configuration.
			boolean spawnedEnemy = recycledState != null
				? spawnZombieAt(level, request.target(), request.position(), recycledState)
				: spawnConfiguredEnemyAt(level, request.target(), request.position());
			if (spawnedEnemy) {
				enemiesToSpawn--;
				spawned++;
				if (recycledNormalZombiesPending > 0) {
					recycledNormalZombiesPending--;
					if (recycledState != null) {
						// The state is removed only after a successful spawn, so a failed attempt
						// retries the same zombie later.
						PENDING_RECYCLED_ZOMBIE_STATES.pollFirst();
					}
				} else {
					// Non-recycled spawns of any configured entity type count toward the distinct
					// normal population.
					spawnedNormalZombies = Math.min(roundZombieTotal, spawnedNormalZombies + 1);
				}
			}
		}
		// A burst with no successful spawn waits 20 ticks instead of the round cooldown.
		spawnCooldown = spawned > 0 ? getCurrentSpawnCooldownTicks() : 20;
	}

	/**
	 * Spawns one Hellhound pack for the eligible player count.
	 *
	 * <p>
	 * Pack size is configured per eligible player, capped by the remaining
	 * Hellhound budget and the configured concurrent limit. The configured pack
	 * interval applies only when at least one Hellhound entered the world.
	 * </p>
	 *
	 * @param level active world receiving the pack
	 */
	private static void tickHellhoundSpawning(ServerLevel level) {
		if (enemiesToSpawn <= 0) {
			return;
		}
		if (spawnCooldown > 0) {
			spawnCooldown--;
			return;
		}
		int joinedPlayers = countEligibleJoinedPlayers(level);
		if (joinedPlayers <= 0) {
			warnSpawnFailure(level, "No eligible joined players were found.");
			spawnCooldown = 20;
			return;
		}
		// Example: a pack size of 2 with 3 eligible players requests 6. With a cap of 10 and 7
		// alive, only 3 fit.
		int requestedPack = ZombiesConfig.INSTANCE.hellhoundPackSize.get() * joinedPlayers;
		int cap = ZombiesConfig.INSTANCE.hellhoundMaxConcurrent.get();
		int availableSlots = Math.max(0, cap - ACTIVE_ROUND_ENEMIES.size());
		if (availableSlots <= 0) {
			// At the cap, the next check comes 5 ticks later rather than after a full pack
			// interval.
			spawnCooldown = 5;
			return;
		}
		int packSize = Math.min(enemiesToSpawn, Math.min(requestedPack, availableSlots));
		int spawned = 0;
		for (int i = 0; i < packSize; i++) {
			if (spawnHellhound(level, null)) {
				spawned++;
			}
		}
		// Only successful spawns are deducted; failed ones stay in the budget.
		enemiesToSpawn -= spawned;
		spawnCooldown = spawned > 0
			? Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.hellhoundTimeBetweenPackSpawnsSeconds.get() * 20.0D))
			: 20;
	}

	/**
	 * Spawns one round zombie near the supplied or a pressure-weighted player.
	 *
	 * @param level world requested for the new mob
	 * @param preferredTarget optional player; null picks one
	 * @return true when an entity was accepted into the world
	 */
	private static boolean spawnZombie(ServerLevel level, Player preferredTarget) {
		return spawnZombie(level, preferredTarget, false);
	}

	/**
	 * Spawns a round zombie, optionally at the target's best-ranked spawn point
	 * instead of a random one among the best five.
	 *
	 * @param level world receiving the entity
	 * @param preferredTarget explicit target or null for a picked player
	 * @param closestOnly whether to use only the best-ranked spawn point
	 * @return true only after the world accepts the configured zombie
	 */
	private static boolean spawnZombie(ServerLevel level, Player preferredTarget, boolean closestOnly) {
		// Without an explicit target, a player is picked by spawn pressure.
		Player target = preferredTarget != null ? preferredTarget : pickReferencePlayer(level);
		if (target == null) {
			warnSpawnFailure(level, "Normal zombie spawn failed because no joined player was available.");
			return false;
		}
		BlockPos spawnPos = closestOnly
			? pickClosestSpawnPosition(level, target)
			: pickSpawnPosition(level, target);
		if (spawnPos == null) {
			warnSpawnFailure(level, "Normal zombie spawn failed because no usable spawn point was found.");
			return false;
		}
		return spawnZombieAt(level, target, spawnPos);
	}

	private static boolean spawnZombieAt(ServerLevel level, Player target, BlockPos spawnPos) {
		return spawnZombieAt(level, target, spawnPos, null);
	}

	/**
	 * Spawns one round zombie at a mapped point with the active map's zombie
	 * profile, optionally restoring a recycled zombie's state.
	 *
	 * @param level shared fight world receiving the enemy
	 * @param target player selected as the immediate aggro/navigation goal
	 * @param spawnPos configured mapped point
	 * @param relocationState state of a recycled zombie, or null for a fresh one
	 * @return true only when the world accepted the zombie
	 */
	private static boolean spawnZombieAt(ServerLevel level, Player target, BlockPos spawnPos, ZombieRelocationState relocationState) {
		return spawnZombieAt(level, target, spawnPos, relocationState,
			RoundEnemySpawnManager.getConfiguredSelectionForActiveMap("pelvarix:round_zombie").profile());
	}

	/**
	 * Materializes one round zombie at a chosen map point and applies the
	 * complete runtime configuration.
	 *
	 * <p>
	 * Creation is rejected for a missing target/location or during a trial. The
	 * zombie is placed on the supporting surface with a random yaw, motion is
	 * cleared, and vanilla finalization runs before jockeys, held items and loot
	 * are removed and round stats are applied. On success the zombie chases the
	 * target with a 256-block follow range, is tracked as a round enemy, and the
	 * spawn point records one decaying use.
	 * </p>
	 */
	private static boolean spawnZombieAt(ServerLevel level, Player target, BlockPos spawnPos,
		ZombieRelocationState relocationState, RoundEnemySpawnManager.StatProfile statProfile) {
		// Trials block every round spawn, including the replacements made during relocation.
		if (TrialManager.hasActiveTrials() || target == null || spawnPos == null) {
			return false;
		}
		SpawnPlacement placement = resolveSpawnPlacement(level, spawnPos);
		if (placement == null) {
			warnSpawnFailure(level, "Configured zombie spawn has no solid supporting surface.");
			return false;
		}
		Zombie zombie = EntityType.ZOMBIE.create(level);
		if (zombie == null) {
			warnSpawnFailure(level, "EntityType.ZOMBIE.create returned null.");
			return false;
		}
		// Placed and collision-checked before finalizeSpawn and before the world sees the entity,
		// so a blocked point only discards an unadded zombie.
		zombie.moveTo(placement.x(), placement.y(), placement.z(), level.random.nextFloat() * 360.0F, 0.0F);
		if (!level.noCollision(zombie, zombie.getBoundingBox())) {
			zombie.discard();
			warnSpawnFailure(level, "Configured zombie spawn is obstructed above its supporting surface.");
			return false;
		}
		zombie.setDeltaMovement(0.0D, 0.0D, 0.0D);
		// Vanilla finalizeSpawn may make the zombie a baby, mount it on a chicken and give it
		// items. The following lines undo each of these.
		zombie.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.SPAWNER, null);
		zombie.setBaby(false);
		Entity jockeyVehicle = zombie.getVehicle();
		// The jockey chicken is already in the world, so it is discarded separately after
		// dismounting.
		zombie.stopRiding();
		if (jockeyVehicle instanceof Chicken chicken && !chicken.isRemoved()) {
			chicken.discard();
		}
		zombie.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
		zombie.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		zombie.addTag("round_zombie");
		applyRoundEnemyVisibleName(zombie);
		zombie.setCanPickUpLoot(false);
		zeroZombieDropChances(zombie);
		// A recycled zombie takes base stats from the map's round-zombie profile rather than the
		// passed profile. Its captured state then overrides them.
		applyZombieStats(zombie, level,
			relocationState == null
				? statProfile
				: RoundEnemySpawnManager.getConfiguredSelectionForActiveMap("pelvarix:round_zombie").profile());
		// The relocation state is applied after applyZombieStats so the captured health, stats and
		// armor replace the freshly rolled ones.
		if (relocationState != null) {
			applyZombieRelocationState(zombie, relocationState);
		}
		AttributeInstance followRange = zombie.getAttribute(Attributes.FOLLOW_RANGE);
		if (followRange != null) {
			// A 256-block follow range keeps far-away zombies pursuing their target across the
			// map.
			followRange.setBaseValue(256.0D);
		}
		if (!level.addFreshEntity(zombie)) {
			warnSpawnFailure(level, "The server rejected a newly created round zombie.");
			return false;
		}
		// Target and path are set only after the zombie is in the world.
		zombie.setTarget(target);
		zombie.getNavigation().moveTo(target, 1.0D);
		ACTIVE_ROUND_ENEMIES.add(zombie);
		// Use is recorded only for successful spawns, so failed attempts do not penalise a point.
		recordSpawnPointUse(spawnPos, level.getGameTime());
		return true;
	}


	/**
	 * Clears any custom name from a round enemy and hides its name tag.
	 *
	 * @param enemy the newly configured round enemy
	 */
	private static void applyRoundEnemyVisibleName(LivingEntity enemy) {
		if (enemy == null) {
			return;
		}
		// Any custom name given during spawning is removed, and the name tag is hidden.
		enemy.setCustomName(null);
		enemy.setCustomNameVisible(false);
	}

	/**
	 * Dispatches a scheduled ordinary-round spawn to its configured entity profile.
	 *
	 * <p>Round zombies and Hellhounds use their dedicated spawners. Any other
	 * registered living entity gets generic round stats, a custom-enemy tag and
	 * its configured id; an unknown id falls back to a round zombie.</p>
	 *
	 * @param level active overworld receiving the entity
	 * @param target nearby player used for the initial chase goal
	 * @param spawnPos configured map spawn point selected by the wave director
	 * @return true only when Minecraft accepted the entity
	 */
	private static boolean spawnConfiguredEnemyAt(ServerLevel level, Player target, BlockPos spawnPos) {
		if (TrialManager.hasActiveTrials()) {
			return false;
		}
		// The entity type is rolled per spawn from the map configuration for the current round.
		RoundEnemySpawnManager.SpawnSelection selection =
			RoundEnemySpawnManager.chooseSpawn(level, currentRound);
		String spawnId = selection.entityId();
		RoundEnemySpawnManager.StatProfile statProfile = selection.profile();
		if ("pelvarix:round_zombie".equals(spawnId)) {
			return spawnZombieAt(level, target, spawnPos, null, statProfile);
		}
		if ("pelvarix:hellhound".equals(spawnId)) {
			return spawnHellhoundAt(level, target, spawnPos, statProfile);
		}
		EntityType<?> type = RoundEnemySpawnManager.resolveEntityType(spawnId);
		if (type == null) {
			// An id that resolves to no entity type falls back to a round zombie with the map's
			// round-zombie profile.
			return spawnZombieAt(level, target, spawnPos, null,
				RoundEnemySpawnManager.getConfiguredSelectionForActiveMap(
					"pelvarix:round_zombie").profile());
		}
		SpawnPlacement placement = resolveSpawnPlacement(level, spawnPos);
		if (placement == null) {
			warnSpawnFailure(level, "Configured custom enemy spawn has no solid supporting surface.");
			return false;
		}
		Entity created;
		try {
			created = type.create(level);
		} catch (Throwable error) {
			PelvaRix.LOGGER.warn("Could not create configured round enemy {}", spawnId, error);
			return false;
		}
		// Only living entities can be round enemies; anything else is discarded before it enters
		// the world.
		if (!(created instanceof LivingEntity living)) {
			if (created != null) {
				created.discard();
			}
			return false;
		}
		living.moveTo(placement.x(), placement.y(), placement.z(),
			level.random.nextFloat() * 360.0F, 0.0F);
		if (!level.noCollision(living, living.getBoundingBox())) {
			living.discard();
			warnSpawnFailure(level, "Configured custom round enemy is obstructed at its spawn point.");
			return false;
		}
		living.setDeltaMovement(0.0D, 0.0D, 0.0D);
		if (living instanceof Mob mob) {
			try {
				mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos),
					MobSpawnType.SPAWNER, null);
			} catch (Throwable error) {
				// Some addon entities fail finalizeSpawn; they still spawn without it.
				PelvaRix.LOGGER.debug("Custom round enemy {} skipped finalizeSpawn compatibility path", spawnId, error);
			}
			// Persistent so vanilla despawning does not remove an enemy mid-round.
			mob.setPersistenceRequired();
		}
		living.addTag("round_custom_enemy");
		// This id marks the entity for custom pursuit and contact damage in
		// tickCustomRoundEnemies.
		living.getPersistentData().putString("pelvarix_round_enemy_id", spawnId);
		applyRoundEnemyVisibleName(living);
		applyGenericRoundEnemyStats(living, level, statProfile);
		if (!level.addFreshEntity(living)) {
			living.discard();
			warnSpawnFailure(level, "The server rejected a configured custom round enemy.");
			return false;
		}
		// Non-mob living entities get no target or path. They still count toward the round and
		// deal contact damage.
		if (living instanceof Mob mob && target != null) {
			mob.setTarget(target);
			mob.getNavigation().moveTo(target, 1.0D);
		}
		ACTIVE_ROUND_ENEMIES.add(living);
		recordSpawnPointUse(spawnPos, level.getGameTime());
		return true;
	}

	/**
	 * Materializes and configures one Hellhound at a pre-ranked spawn point.
	 *
	 * <p>The placement must have a supporting surface and free space before the
	 * wolf is added. It becomes a black, persistent, sprinting wolf with
	 * persistent anger at the target and the given stat profile.</p>
	 *
	 * @param level active loaded world
	 * @param target selected player and initial chase goal
	 * @param spawnPos spawn point selected by the director
	 * @return true when the configured Hellhound enters the world
	 */
	private static boolean spawnHellhoundAt(ServerLevel level, Player target, BlockPos spawnPos,
		RoundEnemySpawnManager.StatProfile statProfile) {
		if (TrialManager.hasActiveTrials() || target == null || spawnPos == null) {
			return false;
		}
		SpawnPlacement placement = resolveSpawnPlacement(level, spawnPos);
		if (placement == null) {
			return false;
		}
		Wolf wolf = EntityType.WOLF.create(level);
		if (wolf == null) {
			return false;
		}
		wolf.moveTo(placement.x(), placement.y(), placement.z(), level.random.nextFloat() * 360.0F, 0.0F);
		if (!level.noCollision(wolf, wolf.getBoundingBox())) {
			wolf.discard();
			return false;
		}
		wolf.setDeltaMovement(0.0D, 0.0D, 0.0D);
		wolf.finalizeSpawn(
			level,
			level.getCurrentDifficultyAt(spawnPos),
			MobSpawnType.SPAWNER,
			null
		);
		// The black wolf variant is applied only if it exists in the registry; otherwise the
		// rolled variant stays.
		level.registryAccess()
			.registryOrThrow(Registries.WOLF_VARIANT)
			.getHolder(WolfVariants.BLACK)
			.ifPresent(wolf::setVariant);
		wolf.addTag("round_hellhound");
		applyRoundEnemyVisibleName(wolf);
		wolf.setPersistenceRequired();
		wolf.setOrderedToSit(false);
		// The target is set before and after the wolf is added, so it attacks the chosen player
		// from its first tick.
		wolf.setTarget(target);
		wolf.setPersistentAngerTarget(target.getUUID());
		// 20 * 60 ticks is one minute of anger against the target.
		wolf.setRemainingPersistentAngerTime(20 * 60);
		wolf.setSprinting(true);
		applyHellhoundStats(wolf, statProfile);
		if (!level.addFreshEntity(wolf)) {
			wolf.discard();
			return false;
		}
		wolf.setTarget(target);
		wolf.getNavigation().moveTo(target, 1.0D);
		ACTIVE_ROUND_ENEMIES.add(wolf);
		recordSpawnPointUse(spawnPos, level.getGameTime());
		return true;
	}

	private static boolean spawnHellhound(ServerLevel level, Player preferredTarget) {
		return spawnHellhound(level, preferredTarget, false);
	}

	/**
	 * Spawns one Hellhound near the supplied or a pressure-weighted player,
	 * using the active map's Hellhound profile.
	 *
	 * @param level world receiving the Hellhound
	 * @param preferredTarget explicit target or null for a picked player
	 * @param closestOnly whether to use only the best-ranked spawn point
	 * @return true when the world accepted the Hellhound
	 */
	private static boolean spawnHellhound(ServerLevel level, Player preferredTarget, boolean closestOnly) {
		Player target = preferredTarget != null ? preferredTarget : pickReferencePlayer(level);
		if (target == null) {
			warnSpawnFailure(level, "Hellhound spawn failed because no joined player was available.");
			return false;
		}
		BlockPos spawnPos = closestOnly
			? pickClosestSpawnPosition(level, target)
			: pickSpawnPosition(level, target);
		if (spawnPos == null) {
			warnSpawnFailure(level, "Hellhound spawn failed because no usable spawn point was found.");
			return false;
		}
		SpawnPlacement placement = resolveSpawnPlacement(level, spawnPos);
		if (placement == null) {
			warnSpawnFailure(level, "Configured Hellhound spawn has no solid supporting surface.");
			return false;
		}
		Wolf wolf = EntityType.WOLF.create(level);
		if (wolf == null) {
			warnSpawnFailure(level, "EntityType.WOLF.create returned null.");
			return false;
		}
		wolf.moveTo(placement.x(), placement.y(), placement.z(), level.random.nextFloat() * 360.0F, 0.0F);
		if (!level.noCollision(wolf, wolf.getBoundingBox())) {
			wolf.discard();
			warnSpawnFailure(level, "Configured Hellhound spawn is obstructed above its supporting surface.");
			return false;
		}
		wolf.setDeltaMovement(0.0D, 0.0D, 0.0D);
		wolf.finalizeSpawn(
			level,
			level.getCurrentDifficultyAt(spawnPos),
			MobSpawnType.SPAWNER,
			null
		);
		level.registryAccess()
			.registryOrThrow(Registries.WOLF_VARIANT)
			.getHolder(WolfVariants.BLACK)
			.ifPresent(wolf::setVariant);
		wolf.addTag("round_hellhound");
		applyRoundEnemyVisibleName(wolf);
		wolf.setPersistenceRequired();
		wolf.setOrderedToSit(false);
		wolf.setTarget(target);
		wolf.setPersistentAngerTarget(target.getUUID());
		wolf.setRemainingPersistentAngerTime(20 * 60);
		wolf.setSprinting(true);
		// Always uses the map's Hellhound profile, whatever profile the round rolled.
		applyHellhoundStats(wolf,
			RoundEnemySpawnManager.getConfiguredSelectionForActiveMap("pelvarix:hellhound").profile());
		if (!level.addFreshEntity(wolf)) {
			warnSpawnFailure(level, "The server rejected a newly created hellhound.");
			return false;
		}
		wolf.setTarget(target);
		wolf.getNavigation().moveTo(target, 1.0D);
		ACTIVE_ROUND_ENEMIES.add(wolf);
		return true;
	}

	/**
	 * Returns the target's best-ranked spawn point.
	 *
	 * @param level world containing the positions
	 * @param target player being ranked from
	 * @return best-ranked usable mapped point, or null when none exists
	 */
	private static BlockPos pickClosestSpawnPosition(ServerLevel level, Player target) {
		// Entry 0 of the ranking is the shortest reachable path, or the nearest point when ranking
		// falls back to straight-line distance.
		List<BlockPos> positions = pickSpawnPositions(level, target, SPAWN_POINTS_PER_ACTIVE_PLAYER);
		return positions.isEmpty() ? null : positions.get(0);
	}

	/**
	 * Chooses one of the target's five best-ranked spawn points uniformly at
	 * random with the level's RandomSource.
	 *
	 * @param level source of the shared game random state
	 * @param target player whose positions are ranked
	 * @return one of the five best-ranked points, or null when absent
	 */
	private static BlockPos pickSpawnPosition(ServerLevel level, Player target) {
		List<BlockPos> positions = pickSpawnPositions(level, target, SPAWN_POINTS_PER_ACTIVE_PLAYER);
		if (positions.isEmpty()) {
			return null;
		}
		return positions.get(level.random.nextInt(positions.size()));
	}

	/**
	 * Returns up to {@code maximumPositions} unlocked, loaded spawn points with a
	 * supporting surface, ranked for one player.
	 *
	 * <p>Points are ranked by navigation path length from a probe zombie to the
	 * player; when any point is reachable, unreachable ones are dropped. Without
	 * a probe, points are ranked by squared straight-line distance. The ranking
	 * is cached per player for 40 ticks or until the player moves more than four
	 * blocks.</p>
	 *
	 * @param level world containing the points
	 * @param target player being ranked
	 * @param maximumPositions requested candidate count; non-positive returns empty
	 * @return best-first candidate list
	 */
	private static List<BlockPos> pickSpawnPositions(ServerLevel level, Player target, int maximumPositions) {
		String activeMap = ZombieMapManager.getActiveMap();
		if (activeMap.isEmpty() || target == null || maximumPositions <= 0) {
			return List.of();
		}
		BlockPos targetPosition = target.blockPosition();
		CachedSpawnRanking cached = SPAWN_PATH_RANKINGS.get(target.getUUID());
		// All three conditions must hold. Moving more than 4 blocks, an expired entry or a map
		// change causes a full rebuild.
		if (cached != null && activeMap.equals(cached.mapName())
			&& level.getGameTime() <= cached.expiresAtTick()
			&& cached.playerPosition().distSqr(targetPosition) <= SPAWN_PATH_CACHE_MAX_MOVE_SQUARED) {
			// The cache holds the full ranking, so requests of any size are served from one entry.
			return cached.rankedPositions().stream().limit(maximumPositions).toList();
		}
		// Spawn points are reloaded from the map when none are registered.
		if (!ZombieSpawnManager.hasSpawnPoints(activeMap)) {
			ZombieMapManager.loadMap(activeMap);
		}
		List<SpawnPointData> candidates = new ArrayList<>(
			ZombieSpawnManager.getUnlockedSpawnPoints(activeMap));
		// Points that are missing, unloaded or have no supporting surface are removed before the
		// costly path probing.
		candidates.removeIf(point -> point == null || point.pos == null
			|| !level.isLoaded(point.pos) || resolveSpawnPlacement(level, point.pos) == null);
		if (candidates.isEmpty()) {
			return List.of();
		}
		// Rank by navigation distance for this target and cache the result briefly.
		Zombie pathProbe = EntityType.ZOMBIE.create(level);
		if (pathProbe == null) {
			// Without a path probe, rank by straight-line distance instead.
			List<SpawnPointData> fallbackCandidates = new ArrayList<>(candidates);
			// The straight-line fallback is cached the same way as path rankings.
			fallbackCandidates.sort(Comparator.comparingDouble(point ->
				point.pos.distSqr(target.blockPosition())));
			List<BlockPos> fallback = fallbackCandidates.stream().map(point -> point.pos).toList();
			SPAWN_PATH_RANKINGS.put(target.getUUID(),
				new CachedSpawnRanking(activeMap, targetPosition.immutable(),
					level.getGameTime() + SPAWN_PATH_CACHE_TICKS, fallback));
			return fallback.stream().limit(maximumPositions).toList();
		}
		List<SpawnCandidate> scored = new ArrayList<>();
		boolean anyReachable = false;
		for (SpawnPointData point : candidates) {
			SpawnPlacement placement = resolveSpawnPlacement(level, point.pos);
			if (placement == null) {
				continue;
			}
			pathProbe.moveTo(placement.x(), placement.y(), placement.z(), 0.0F, 0.0F);
			// Accuracy 0 requires the path to end at the target itself.
			Path path = pathProbe.getNavigation().createPath(target, 0);
			boolean reachable = path != null && path.canReach();
			anyReachable |= reachable;
			// Example: a reachable point 30 blocks away by path scores 30. An unreachable point 10
			// blocks away scores 1,000,100.
			double score = reachable
				? getPathLengthBlocks(path)
				: 1_000_000.0D + point.pos.distSqr(target.blockPosition());
			scored.add(new SpawnCandidate(point, score, reachable));
		}
		// The probe is discarded once every point has been scored.
		pathProbe.discard();
		// An effectively final copy for the lambda below. Unreachable points are dropped only when
		// at least one point is reachable.
		boolean requireReachable = anyReachable;
		scored.removeIf(candidate -> requireReachable && !candidate.reachable());
		scored.sort(Comparator.comparingDouble(SpawnCandidate::pathScore));
		List<BlockPos> ranked = scored.stream().map(candidate -> candidate.point().pos).toList();
		SPAWN_PATH_RANKINGS.put(target.getUUID(),
			new CachedSpawnRanking(activeMap, targetPosition.immutable(),
				level.getGameTime() + SPAWN_PATH_CACHE_TICKS, ranked));
		return ranked.stream().limit(maximumPositions).toList();
	}

	/**
	 * Sum of straight segments between consecutive path nodes. A path with 0 or 1 node has length
	 * 0.
	 */
	private static double getPathLengthBlocks(Path path) {
		if (path == null || path.getNodeCount() <= 1) {
			return 0.0D;
		}
		double total = 0.0D;
		for (int index = 1; index < path.getNodeCount(); index++) {
			Node previous = path.getNode(index - 1);
			Node current = path.getNode(index);
			double dx = current.x - previous.x;
			double dy = current.y - previous.y;
			double dz = current.z - previous.z;
			total += Math.sqrt(dx * dx + dy * dy + dz * dz);
		}
		return total;
	}

	/**
	 * Finds where an entity should stand for a configured spawn point.
	 *
	 * <p>A valid support is a loaded block at the configured position or one
	 * below it whose collision box covers the block's central footprint. Its top
	 * must lie between half a block below and one block above the configured
	 * position; the result is centered on the block, slightly above that
	 * surface.</p>
	 *
	 * @param level loaded world being tested
	 * @param configuredPos stored spawn point
	 * @return foot-center coordinates, or null for an unsafe placement
	 */
	private static SpawnPlacement resolveSpawnPlacement(ServerLevel level, BlockPos configuredPos) {
		// An unloaded configured block is never a valid placement, so unloaded chunks are not
		// loaded for spawning.
		if (level == null || configuredPos == null || !level.isLoaded(configuredPos)) {
			return null;
		}
		// The configured block itself is tried first, for supports such as slabs that fill it,
		// then the block below.
		for (int downward = 0; downward <= SPAWN_SUPPORT_SEARCH_DEPTH; downward++) {
			BlockPos supportPos = configuredPos.below(downward);
			if (!level.isLoaded(supportPos)) {
				continue;
			}
			BlockState state = level.getBlockState(supportPos);
			VoxelShape collision = state.getCollisionShape(level, supportPos);
			if (collision.isEmpty()) {
				continue;
			}
			double bestTop = -1.0D;
			for (AABB box : collision.toAabbs()) {
				// The box must cover the block's middle from 0.25 to 0.75 in both x and z. A thin
				// post, for example 0.375 to 0.625 wide, is not a support.
				if (box.minX <= 0.25D && box.maxX >= 0.75D
					&& box.minZ <= 0.25D && box.maxZ >= 0.75D
					&& box.maxY > bestTop) {
					bestTop = box.maxY;
				}
			}
			// No qualifying box leaves bestTop at -1, so this support is skipped.
			if (bestTop <= 0.0D) {
				continue;
			}
			double surfaceY = supportPos.getY() + bestTop;
			// The surface must lie within -0.5 to +1.0 of the configured y, with a 0.0001
			// tolerance. For configured y = 64, a bottom slab at 63 (surface 63.5) and a full
			// block at 64 (surface 65) both pass.
			if (surfaceY < configuredPos.getY() - 0.5001D || surfaceY > configuredPos.getY() + 1.0001D) {
				continue;
			}
			return new SpawnPlacement(
				configuredPos.getX() + 0.5D,
				surfaceY + SPAWN_SURFACE_OFFSET,
				configuredPos.getZ() + 0.5D);
		}
		return null;
	}

	/**
	 * Selects a random trial spawn position from the active map's unlocked
	 * spawn points.
	 *
	 * <p>Only loaded points with a supporting surface and room for a zombie are
	 * considered. The returned Vec3 is the resolved standing position, not the
	 * bare block corner.</p>
	 *
	 * @param level loaded overworld supplying collision context
	 * @param player participant requesting the trial encounter
	 * @return validated spawn position, or null when no point is usable
	 */
	public static Vec3 chooseTrialSpawnPosition(ServerLevel level, ServerPlayer player) {
		if (level == null || player == null) {
			return null;
		}
		String activeMap = ZombieMapManager.getActiveMap();
		if (activeMap.isEmpty()) {
			return null;
		}
		if (!ZombieSpawnManager.hasSpawnPoints(activeMap)) {
			ZombieMapManager.loadMap(activeMap);
		}
		// The probe is only positioned for collision tests and never added to the world.
		Zombie probe = EntityType.ZOMBIE.create(level);
		if (probe == null) {
			return null;
		}
		List<Vec3> valid = new ArrayList<>();
		try {
			for (SpawnPointData point : ZombieSpawnManager.getUnlockedSpawnPoints(activeMap)) {
				if (point == null || point.pos == null || !level.isLoaded(point.pos)) {
					continue;
				}
				SpawnPlacement placement = resolveSpawnPlacement(level, point.pos);
				if (placement == null) {
					continue;
				}
				probe.moveTo(placement.x(), placement.y(), placement.z(), 0.0F, 0.0F);
				// Unlike ranking, trial spawns also require free space for a zombie's box at the
				// point.
				if (!level.noCollision(probe, probe.getBoundingBox())) {
					continue;
				}
				valid.add(new Vec3(placement.x(), placement.y(), placement.z()));
			}
		} finally {
			probe.discard();
		}
		if (valid.isEmpty()) {
			return null;
		}
		// Each valid point is equally likely.
		return valid.get(level.random.nextInt(valid.size()));
	}

	/**
	 * Normal zombie population for a round and player count (clamped to 1-4).
	 *
	 * <ul>
	 *   <li>Rounds 1-5 use a fixed table.</li>
	 *   <li>One and two players follow a power curve up to round 28, then grow
	 *       by 5/2 (solo) or 11/5 (duo) per pair of rounds.</li>
	 *   <li>Three players follow a power curve up to round 19, then add 7 per
	 *       round plus one extra every fifth round.</li>
	 *   <li>Four players follow a power curve up to round 19, then add 9 per
	 *       round.</li>
	 * </ul>
	 */
	public static int getZombieCount(int round, int players) {
		// Round and player count are clamped, so round 0 uses round 1 and 6 players use 4.
		int safeRound = Math.max(1, round);
		int safePlayers = Math.max(1, Math.min(4, players));

		// Rows are rounds 1 to 5 and columns are 1 to 4 players.
		int[][] earlyCounts = {
			{6, 8, 11, 14},
			{9, 11, 14, 18},
			{13, 15, 20, 25},
			{18, 20, 25, 33},
			{24, 25, 32, 42}
		};
		if (safeRound <= 5) {
			return earlyCounts[safeRound - 1][safePlayers - 1];
		}
		long result = switch (safePlayers) {
			// Solo curve example: round 6 gives round(24 + 73 x (1/24)^1.4) = 25, round 17 gives
			// 52, and round 28 gives 93. Round 29 takes the formula's 97. Rounds 30 and 31 give 99
			// and 102, adding 2 and then 3 per pair.
			case 1 -> safeRound < 29
				? Math.round(24.0D + 73.0D * Math.pow((safeRound - 5.0D) / 24.0D, 1.4D))
				: 97L + 5L * ((safeRound - 29L) / 2L) + 2L * ((safeRound - 29L) % 2L);
			// The duo curve ends at 180 at round 29. Later pairs add 5 and then 6, for example 185
			// at round 30 and 191 at round 31.
			case 2 -> safeRound < 29
				? Math.round(25.0D + 155.0D * Math.pow((safeRound - 5.0D) / 24.0D, 1.4D))
				: 180L + 11L * ((safeRound - 29L) / 2L) + 5L * ((safeRound - 29L) % 2L);
			// The trio curve ends at 168 at round 20. Each round adds 7, plus 1 extra starting at
			// round 21 and every fifth round after. For example, round 21 gives 176 and round 26
			// gives 212.
			case 3 -> safeRound < 20
				? Math.round(32.0D + 136.0D * Math.pow((safeRound - 5.0D) / 15.0D, 1.4D))
				: 168L + 7L * (safeRound - 20L) + (safeRound > 20 ? ((safeRound - 21L) / 5L) + 1L : 0L);
			// The four-player curve ends at 204 at round 20, and each later round adds 9.
			case 4 -> safeRound < 20
				? Math.round(42.0D + 162.0D * Math.pow((safeRound - 5.0D) / 15.0D, 1.4D))
				: 204L + 9L * (safeRound - 20L);
			default -> throw new IllegalStateException("Unexpected player count: " + safePlayers);
		};
		// Clamped to the int range and to at least 1.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, result));
	}

	/**
	 * Population from getZombieCount with the scaling-stop round and the amount multiplier
	 * applied, never below 1. Example: a stop round of 30 at round 40 uses round 30, and 52
	 * zombies with a multiplier of 1.5 gives 78.
	 */
	private static int getConfiguredNormalZombiePopulation(int round, int players) {
		// Population stops growing after the configured scaling stop round.
		int scalingRound = Math.max(1, Math.min(round,
			ZombiesConfig.INSTANCE.zombieSpawnAmountScalingStopRound.get()));
		int basePopulation = getZombieCount(scalingRound, players);
		// The amount multiplier scales only the count, not the spawn interval.
		double amountMultiplier = ZombiesConfig.INSTANCE.zombieSpawnAmountMultiplier.get();
		// The multiplier is floored at 0.1, so zero or negative config values still spawn enemies.
		long scaledPopulation = Math.round(basePopulation * Math.max(0.1D, amountMultiplier));
		// Keep at least one enemy; 0 would complete the round immediately.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, scaledPopulation));
	}

	/**
	 * Base time between normal zombie spawns for the locked round population.
	 *
	 * <p>The interval is {@code 30 * 0.94^(round-1)} ticks, divided by
	 * {@code 1 + 0.1 * (players - 1)} and never shorter than four ticks.</p>
	 *
	 * @param round current round
	 * @param players locked player count for the round
	 * @return normal zombie spawn interval in ticks
	 */
	public static int getZombieSpawnDelayTicks(int round, int players) {
		int safeRound = Math.max(1, round);
		int safePlayers = Math.max(1, Math.min(4, players));
		double multiplayerSpeedMultiplier = 1.0D + 0.10D * (safePlayers - 1);
		// Example: round 10 with 4 players gives 30 x 0.94^9 / 1.3 = 13 ticks. Solo round 30 gives
		// about 5 ticks, and later rounds reach the 4-tick floor.
		return Math.max(4, (int) Math.round(
			30.0D * Math.pow(0.94D, safeRound - 1) / multiplayerSpeedMultiplier));
	}

	/**
	 * Round interval divided by the configured rate multiplier, which is floored at 0.1, and at
	 * least 1 tick. Example: 13 ticks at rate 2.0 gives 6.5, rounded to 7.
	 */
	private static int getCurrentSpawnCooldownTicks() {
		double spawnRateMultiplier = ZombiesConfig.INSTANCE.zombieSpawnRateMultiplier.get();
		return Math.max(1, (int) Math.round(normalZombieSpawnDelayTicks / Math.max(0.1D, spawnRateMultiplier)));
	}

	/**
	 * Picks the single point-player pair with the smallest squared straight-line distance. Paths
	 * are not used, and points excluded for the current burst are not skipped.
	 */
	private static SpawnRequest pickClosestRemainingPlayerSpawn(ServerLevel level) {
		List<ServerPlayer> players = getEligibleJoinedPlayers(level);
		if (players.isEmpty()) {
			return null;
		}
		String activeMap = ZombieMapManager.getActiveMap();
		if (activeMap.isEmpty()) {
			return null;
		}
		if (!ZombieSpawnManager.hasSpawnPoints(activeMap)) {
			ZombieMapManager.loadMap(activeMap);
		}
		SpawnRequest best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (SpawnPointData point : ZombieSpawnManager.getUnlockedSpawnPoints(activeMap)) {
			if (point == null || point.pos == null || !level.isLoaded(point.pos)
				|| resolveSpawnPlacement(level, point.pos) == null) {
				continue;
			}
			for (ServerPlayer player : players) {
				double distance = point.pos.distSqr(player.blockPosition());
				if (distance < bestDistance) {
					bestDistance = distance;
					best = new SpawnRequest(player, point.pos);
				}
			}
		}
		return best;
	}

	private static SpawnRequest pickPressureDirectedSpawnRequest(ServerLevel level, int maximumPositions) {
		return pickPressureDirectedSpawnRequest(level, maximumPositions, Set.of());
	}

	/**
	 * Chooses a target by pressure, then one of their best-ranked unused spawn
	 * points.
	 *
	 * <p>Players are drawn by raw weight exp(-0.11 x engaged); a player without a
	 * usable point is excluded and the draw repeats. If that fails, every player
	 * is tried in turn from a random start.</p>
	 */
	private static SpawnRequest pickPressureDirectedSpawnRequest(ServerLevel level, int maximumPositions,
		Set<BlockPos> excludedPositions) {
		List<ServerPlayer> players = getEligibleJoinedPlayers(level);
		if (players.isEmpty()) {
			return null;
		}
		List<PlayerSpawnPressure> pressure = calculateSpawnPressure(level, players);
		Set<UUID> rejectedPlayers = new HashSet<>();
		// Each pass either returns or rejects one more player, so the loop ends after at most one
		// pass per player.
		while (rejectedPlayers.size() < players.size()) {
			ServerPlayer target = pickPressureWeightedPlayer(level.random, pressure, rejectedPlayers);
			if (target == null) {
				break;
			}
			BlockPos spawnPos = pickPressureDirectedSpawnPosition(level, target, maximumPositions, excludedPositions);
			if (spawnPos != null) {
				return new SpawnRequest(target, spawnPos);
			}
			rejectedPlayers.add(target.getUUID());
		}
		// A random start index, so the fallback does not always favour the first player in the
		// list.
		int startIndex = players.size() <= 1 ? 0 : level.random.nextInt(players.size());
		for (int offset = 0; offset < players.size(); offset++) {
			ServerPlayer fallbackTarget = players.get((startIndex + offset) % players.size());
			BlockPos fallbackPos = pickPressureDirectedSpawnPosition(level, fallbackTarget, maximumPositions,
				excludedPositions);
			if (fallbackPos != null) {
				return new SpawnRequest(fallbackTarget, fallbackPos);
			}
		}
		return null;
	}

	/**
	 * Picks the lowest-scoring spawn point among a player's best-ranked points.
	 * The score combines recent use, nearby active enemies, path rank and a small
	 * random jitter.
	 */
	private static BlockPos pickPressureDirectedSpawnPosition(ServerLevel level, ServerPlayer target,
		int maximumPositions, Set<BlockPos> excludedPositions) {
		List<BlockPos> positions = new ArrayList<>(
			pickSpawnPositions(level, target, Math.max(1, maximumPositions)));
		if (excludedPositions != null && !excludedPositions.isEmpty()) {
			positions.removeIf(excludedPositions::contains);
		}
		if (positions.isEmpty()) {
			return null;
		}
		// With one candidate there is nothing to score, and no random value is drawn.
		if (positions.size() == 1) {
			return positions.get(0);
		}
		BlockPos selected = null;
		double selectedScore = Double.MAX_VALUE;
		long now = level.getGameTime();
		for (int index = 0; index < positions.size(); index++) {
			BlockPos position = positions.get(index);
			double recentUses = getDecayedSpawnPointUse(position, now);
			int activeCluster = countActiveEnemiesNearSpawnPoint(level, position);
			// Example: 1.0 recent use (3.0) plus 2 enemies nearby (2.5) plus rank 2 (0.6) scores
			// 6.1 plus jitter. An unused, empty point at rank 4 scores 1.2 plus jitter and wins.
			double score = recentUses * SPAWN_POINT_RECENT_USE_PENALTY
				+ activeCluster * SPAWN_POINT_ACTIVE_CLUSTER_PENALTY
				+ index * SPAWN_POINT_PATH_RANK_PENALTY
				+ level.random.nextDouble() * SPAWN_POINT_RANDOM_JITTER;
			if (score < selectedScore) {
				selectedScore = score;
				selected = position;
			}
		}
		return selected != null ? selected : positions.get(0);
	}

	/**
	 * Use count decayed to the given tick with a 100-tick half-life. Counts below 0.0001 read as
	 * 0.
	 */
	private static double getDecayedSpawnPointUse(BlockPos position, long now) {
		SpawnPointLoad load = SPAWN_POINT_LOADS.get(position);
		if (load == null || load.recentUses() <= 0.0001D) {
			return 0.0D;
		}
		long elapsed = Math.max(0L, now - load.lastUpdatedTick());
		// On the same tick the stored count is returned without decay.
		if (elapsed == 0L) {
			return load.recentUses();
		}
		double decay = Math.pow(0.5D, elapsed / SPAWN_POINT_RECENT_USE_HALF_LIFE_TICKS);
		return load.recentUses() * decay;
	}

	/**
	 * The stored count is first decayed to now and then increased by one, so uses in quick
	 * succession stack. For example, 1.0 recorded 100 ticks ago becomes 1.5.
	 */
	private static void recordSpawnPointUse(BlockPos position, long now) {
		if (position == null) {
			return;
		}
		double current = getDecayedSpawnPointUse(position, now);
		// Stored under an immutable copy so a mutable position cannot change the map key.
		SPAWN_POINT_LOADS.put(position.immutable(), new SpawnPointLoad(current + 1.0D, now));
	}

	/**
	 * Counts live tracked enemies of this level within 8 blocks of the point's block center,
	 * measured in 3D.
	 */
	private static int countActiveEnemiesNearSpawnPoint(ServerLevel level, BlockPos spawnPosition) {
		if (level == null || spawnPosition == null) {
			return 0;
		}
		double radiusSquared = SPAWN_POINT_CLUSTER_RADIUS_BLOCKS * SPAWN_POINT_CLUSTER_RADIUS_BLOCKS;
		double centerX = spawnPosition.getX() + 0.5D;
		double centerY = spawnPosition.getY() + 0.5D;
		double centerZ = spawnPosition.getZ() + 0.5D;
		int count = 0;
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy == null || enemy.level() != level || enemy.isRemoved() || !enemy.isAlive()) {
				continue;
			}
			double dx = enemy.getX() - centerX;
			double dy = enemy.getY() - centerY;
			double dz = enemy.getZ() - centerZ;
			if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts active enemies engaged with each given player and normalizes their
	 * exponential spawn weights.
	 *
	 * <p>Dead/removed enemies are purged before scanning. An enemy targeting one
	 * of the players counts for that player; otherwise the nearest player within
	 * 48 blocks in the same level receives it. A non-positive weight sum falls
	 * back to the player count to avoid dividing by zero.</p>
	 */
	private static List<PlayerSpawnPressure> calculateSpawnPressure(
		ServerLevel level,
		List<ServerPlayer> players
	) {
		if (players == null || players.isEmpty()) {
			return List.of();
		}
		// Dead or removed enemies are purged first so they add no pressure.
		removeInvalidTrackedEnemies();
		Map<UUID, ServerPlayer> playerById = new HashMap<>();
		Map<UUID, Integer> engagedCounts = new HashMap<>();
		for (ServerPlayer player : players) {
			playerById.put(player.getUUID(), player);
			engagedCounts.put(player.getUUID(), 0);
		}
		double radiusSquared = SPAWN_PRESSURE_RADIUS_BLOCKS * SPAWN_PRESSURE_RADIUS_BLOCKS;
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy == null || enemy.level() != level || enemy.isRemoved() || !enemy.isAlive()) {
				continue;
			}
			ServerPlayer associatedPlayer = null;
			// A target counts only if it is one of the given players. An enemy chasing anyone else
			// falls back to the distance rule.
			if (enemy instanceof Mob mob && mob.getTarget() instanceof ServerPlayer target) {
				associatedPlayer = playerById.get(target.getUUID());
			}
			if (associatedPlayer == null) {
				double nearestDistanceSquared = radiusSquared;
				for (ServerPlayer player : players) {
					double distanceSquared = enemy.distanceToSqr(player);
					// Uses <=, so an enemy exactly 48 blocks away still counts, and on equal
					// distances the later player in the list wins.
					if (distanceSquared <= nearestDistanceSquared) {
						nearestDistanceSquared = distanceSquared;
						associatedPlayer = player;
					}
				}
			}
			if (associatedPlayer == null) {
				continue;
			}
			UUID playerId = associatedPlayer.getUUID();
			engagedCounts.put(playerId, engagedCounts.getOrDefault(playerId, 0) + 1);
		}
		List<PlayerSpawnPressure> unnormalized = new ArrayList<>();
		double totalRawWeight = 0.0D;
		for (ServerPlayer player : players) {
			int engaged = engagedCounts.getOrDefault(player.getUUID(), 0);
			double pressure = engaged;
			double rawWeight = Math.exp(-SPAWN_PRESSURE_BIAS * pressure);
			totalRawWeight += rawWeight;
			unnormalized.add(new PlayerSpawnPressure(player, engaged, pressure, rawWeight, 0.0D));
		}
		// exp never returns a negative value. It reaches 0 only for thousands of engaged enemies,
		// and this guard keeps the division defined in that case.
		if (totalRawWeight <= 0.0D) {
			totalRawWeight = unnormalized.size();
		}
		List<PlayerSpawnPressure> result = new ArrayList<>(unnormalized.size());
		for (PlayerSpawnPressure entry : unnormalized) {
			result.add(new PlayerSpawnPressure(
				entry.player(),
				entry.engagedEnemies(),
				entry.pressure(),
				entry.rawWeight(),
				entry.rawWeight() / totalRawWeight
			));
		}
		return result;
	}

	/**
	 * Performs weighted roulette selection over pressure entries, skipping
	 * excluded players.
	 *
	 * <p>A non-positive weight sum returns the first remaining entry; rounding
	 * leftovers fall back to the last remaining entry.</p>
	 */
	private static ServerPlayer pickPressureWeightedPlayer(
		RandomSource random,
		List<PlayerSpawnPressure> pressure,
		Set<UUID> excludedPlayers
	) {
		// The pick uses raw weights; normalisation is not needed because the roll is scaled by the
		// remaining total.
		if (pressure == null || pressure.isEmpty()) {
			return null;
		}
		double totalWeight = 0.0D;
		for (PlayerSpawnPressure entry : pressure) {
			if (excludedPlayers != null && excludedPlayers.contains(entry.player().getUUID())) {
				continue;
			}
			totalWeight += entry.rawWeight();
		}
		if (totalWeight <= 0.0D) {
			for (PlayerSpawnPressure entry : pressure) {
				if (excludedPlayers != null && excludedPlayers.contains(entry.player().getUUID())) {
					continue;
				}
				return entry.player();
			}
			return null;
		}
		// Example: raw weights 1.0 and 0.333 with a roll of 1.2 pass the first entry (1.2 - 1.0 =
		// 0.2) and land on the second.
		double roll = random.nextDouble() * totalWeight;
		ServerPlayer lastEligible = null;
		for (PlayerSpawnPressure entry : pressure) {
			if (excludedPlayers != null && excludedPlayers.contains(entry.player().getUUID())) {
				continue;
			}
			lastEligible = entry.player();
			roll -= entry.rawWeight();
			if (roll <= 0.0D) {
				return entry.player();
			}
		}
		// Floating-point rounding can leave the roll slightly above 0 after the last entry, so
		// that entry is returned.
		return lastEligible;
	}

	/**
	 * Picks a pressure-weighted eligible player in this level.
	 *
	 * @param level world supplying players and randomization
	 * @return the only candidate, a weighted pick, or null when none exists
	 */
	private static Player pickReferencePlayer(ServerLevel level) {
		List<ServerPlayer> candidates = getEligibleJoinedPlayers(level);
		if (candidates.isEmpty()) {
			return null;
		}
		// A single candidate is returned without computing pressure or drawing a random value.
		if (candidates.size() == 1) {
			return candidates.get(0);
		}
		return pickPressureWeightedPlayer(level.random,
			calculateSpawnPressure(level, candidates), Set.of());
	}

	/**
	 * Formats the current spawn-pressure state as chat lines.
	 *
	 * <p>The weights come from the same pressure calculation used by the spawner.
	 * The last line names the player with the highest spawn weight.</p>
	 */
	public static List<String> getSpawnPressureDebugLines(ServerLevel level) {
		List<ServerPlayer> players = getEligibleJoinedPlayers(level);
		if (players.isEmpty()) {
			return List.of("§c[Zombies] No valid active Zombies players for spawn pressure.");
		}
		List<PlayerSpawnPressure> pressure = calculateSpawnPressure(level, players);
		List<String> lines = new ArrayList<>();
		lines.add("§6[Zombies] Spawn Pressure");
		if (!hellhoundRound) {
			lines.add("§7Round " + currentRound + " | locked players=" + lockedRoundPlayerCount
				+ " | total=" + roundZombieTotal
				+ " | unique spawned=" + spawnedNormalZombies
				+ " | pending=" + enemiesToSpawn
				+ " | delay=" + normalZombieSpawnDelayTicks + "t");
		}
		PlayerSpawnPressure favored = null;
		for (PlayerSpawnPressure entry : pressure) {
			lines.add("§e" + entry.player().getGameProfile().getName()
				+ "§7: Pressure=§f" + (int) Math.round(entry.pressure())
				+ "§7, engaged=§f" + entry.engagedEnemies()
				+ "§7, spawn weight=§f" + String.format(Locale.ROOT, "%.3f", entry.normalizedWeight()));
			// Ties keep the player listed first.
			if (favored == null || entry.normalizedWeight() > favored.normalizedWeight()) {
				favored = entry;
			}
		}
		if (favored != null) {
			lines.add("§7Currently favored: §a" + favored.player().getGameProfile().getName());
		}
		return lines;
	}

	/**
	 * Players who are in the game, in this level and combat-eligible, in server list order.
	 */
	private static List<ServerPlayer> getEligibleJoinedPlayers(ServerLevel level) {
		List<ServerPlayer> candidates = new ArrayList<>();
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())
				|| player.level() != level
				|| !ZombieSpectateHandler.isCombatEligible(player)) {
				continue;
			}
			candidates.add(player);
		}
		return candidates;
	}

	/**
	 * Used only in the spawn warning log. It lists every combat-eligible player in the level,
	 * whether or not they joined the game.
	 */
	private static List<BlockPos> getJoinedPlayerPositions(ServerLevel level) {
		List<BlockPos> positions = new ArrayList<>();
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			if (player.level() == level && ZombieSpectateHandler.isCombatEligible(player)) {
				positions.add(player.blockPosition());
			}
		}
		return positions;
	}

	private static int countEligibleJoinedPlayers(ServerLevel level) {
		return getEligibleJoinedPlayers(level).size();
	}

	/**
	 * Prepares a trial enemy with either its native round setup or, for any
	 * other entity, generic scaled stats.
	 *
	 * @param enemy entity produced by TrialManager
	 * @param level shared server level
	 * @param selection profile selected for the trial
	 */
	public static void configureTrialEnemy(LivingEntity enemy, ServerLevel level,
		RoundEnemySpawnManager.SpawnSelection selection) {
		if (enemy == null || level == null || selection == null) {
			return;
		}
		String entityId = selection.entityId();
		RoundEnemySpawnManager.StatProfile profile = selection.profile();
		// The native zombie or Hellhound setup applies only when both the configured id and the
		// entity class match. Any other combination gets generic stats.
		if ("pelvarix:round_zombie".equals(entityId)
			&& enemy instanceof Zombie zombie) {
			zombie.setBaby(false);
			Entity vehicle = zombie.getVehicle();
			zombie.stopRiding();
			if (vehicle instanceof Chicken chicken && !chicken.isRemoved()) {
				chicken.discard();
			}
			applyZombieStats(zombie, level, profile);
			zeroZombieDropChances(zombie);
		} else if ("pelvarix:hellhound".equals(entityId)
			&& enemy instanceof Wolf wolf) {
			level.registryAccess()
				.registryOrThrow(Registries.WOLF_VARIANT)
				.getHolder(WolfVariants.BLACK)
				.ifPresent(wolf::setVariant);
			wolf.setOrderedToSit(false);
			wolf.setSprinting(true);
			applyHellhoundStats(wolf, profile);
		} else {
			applyGenericRoundEnemyStats(enemy, level, profile);
		}
		applyRoundEnemyVisibleName(enemy);
		// Trial mobs carry no loot, hold nothing and follow from far away.
		if (enemy instanceof Mob mob) {
			mob.setCanPickUpLoot(false);
			AttributeInstance followRange =
				enemy.getAttribute(Attributes.FOLLOW_RANGE);
			if (followRange != null) {
				followRange.setBaseValue(256.0D);
			}
			EquipmentSlot[] hands = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};
			for (EquipmentSlot hand : hands) {
				mob.setItemSlot(hand, ItemStack.EMPTY);
				mob.setDropChance(hand, 0.0F);
			}
		}
	}

	/**
	 * Applies round health, speed and damage to a non-zombie, non-Hellhound enemy.
	 *
	 * <p>Base stats follow the zombie round curves and config multipliers; a
	 * custom profile interpolates its own start and maximum values. Damage is
	 * also stored as the enemy's contact damage.</p>
	 *
	 * @param enemy the newly added trial or generic round entity
	 * @param level loaded server supplying random values
	 */
	private static void applyGenericRoundEnemyStats(LivingEntity enemy, ServerLevel level,
		RoundEnemySpawnManager.StatProfile statProfile) {
		// A null profile uses the same base curves as round zombies.
		if (statProfile == null || statProfile.useBaseStats()) {
			int healthScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieHealthScalingStopRound.get());
			double targetEffectiveHealth = getZombieHealthForRound(healthScalingRound)
				* ZombiesConfig.INSTANCE.zombieHealthMultiplier.get();
			applyEffectiveHealth(enemy, targetEffectiveHealth);

			int speedScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get());
			double speed = getZombieSpeedForRound(speedScalingRound, level.random)
				* ZombiesConfig.INSTANCE.zombieSpeedMultiplier.get();
			setAttribute(enemy, Attributes.MOVEMENT_SPEED, speed);

			int damageScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get());
			double damage = getZombieDamageForRound(damageScalingRound)
				* ZombiesConfig.INSTANCE.zombieDamageMultiplier.get();
			applyRoundEnemyDamage(enemy, damage);
		} else {
			double health = interpolateCustomStat(statProfile.startHealth(), statProfile.maxHealth(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieHealthScalingStopRound.get(), currentRound);
			double speed = interpolateCustomStat(statProfile.startSpeed(), statProfile.maxSpeed(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get(), currentRound);
			double damage = interpolateCustomStat(statProfile.startDamage(), statProfile.maxDamage(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get(), currentRound);
			applyEffectiveHealth(enemy, health);
			setAttribute(enemy, Attributes.MOVEMENT_SPEED, speed);
			applyRoundEnemyDamage(enemy, damage);
		}
		// A step height of 1.25 lets the enemy walk up full blocks without jumping.
		setAttribute(enemy, Attributes.STEP_HEIGHT, 1.25D);
	}

	/**
	 * Sets max health within vanilla's attribute range and stores the factor by
	 * which incoming damage must be scaled to emulate the full target health.
	 */
	private static void applyEffectiveHealth(LivingEntity enemy, double targetEffectiveHealth) {
		// Example: a target of 2000 health sets the attribute to 1024 and stores 1024 / 2000 =
		// 0.512. A hit of 100 then removes 51.2, so the full 1024 lasts as long as 2000 would.
		double safeTarget = Math.max(1.0D, targetEffectiveHealth);
		double attributeHealth = Math.max(VANILLA_MIN_MAX_HEALTH,
			Math.min(VANILLA_MAX_MAX_HEALTH, safeTarget));
		setAttribute(enemy, Attributes.MAX_HEALTH, attributeHealth);
		// Health is set after max health, so the enemy starts at full health.
		enemy.setHealth((float) attributeHealth);
		enemy.getPersistentData().putDouble(EFFECTIVE_HEALTH_DAMAGE_MULTIPLIER_KEY,
			attributeHealth / Math.max(0.000001D, safeTarget));
	}

	/**
	 * Sets the attack damage attribute when present and stores the same value
	 * as the enemy's contact damage.
	 */
	private static void applyRoundEnemyDamage(LivingEntity enemy, double damage) {
		double safeDamage = Math.max(0.0D, damage);
		// Entities without an attack attribute still get the contact damage entry that
		// tickCustomRoundEnemies reads.
		if (enemy.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
			setAttribute(enemy, Attributes.ATTACK_DAMAGE, safeDamage);
		}
		enemy.getPersistentData().putDouble("pelvarix_custom_contact_damage", safeDamage);
	}

	/**
	 * Linearly advances a custom stat from its starting round to the stop round.
	 *
	 * <p>Up to the starting round the start value applies; from the stop round
	 * onward the maximum applies.</p>
	 */
	private static double interpolateCustomStat(double startValue, double maxValue, int startingRound,
		int stopRound, int round) {
		double start = Math.max(0.0D, startValue);
		// Values are kept non-negative, and the maximum is never below the start value.
		double max = Math.max(start, maxValue);
		int from = Math.max(1, startingRound);
		int to = Math.max(from, stopRound);
		if (round <= from) {
			return start;
		}
		// A stop round at or before the starting round jumps straight to the maximum after the
		// starting round.
		if (to <= from || round >= to) {
			return max;
		}
		// Example: start 10, max 30, from round 5 to round 25. Round 15 gives progress 0.5 and a
		// value of 20.
		double progress = (round - from) / (double) (to - from);
		return start + (max - start) * Math.max(0.0D, Math.min(1.0D, progress));
	}

	/**
	 * Drives pursuit and contact damage for custom round and trial enemies.
	 *
	 * <p>Contact damage is dealt as a mob attack at most once per second while
	 * the enemy is within reach of its target.</p>
	 */
	private static void tickCustomRoundEnemies(ServerLevel level) {
		if (level == null) {
			return;
		}
		// A copy, so pursuit changes cannot modify the tracked set during iteration. Trial enemies
		// are added from TrialManager.
		List<LivingEntity> active = new ArrayList<>(ACTIVE_ROUND_ENEMIES);
		active.addAll(TrialManager.getCustomTrialEnemies(level));
		if (active.isEmpty()) {
			return;
		}
		long now = level.getGameTime();
		for (LivingEntity enemy : active) {
			// Only custom round enemies, or trial enemies carrying a round enemy id, are driven
			// here. Zombies and Hellhounds use their own AI.
			if (enemy == null || enemy.level() != level || !enemy.isAlive() || enemy.isRemoved()
				|| (!RoundEnemySpawnManager.isCustomRoundEnemy(enemy)
					&& !(TrialManager.isTrialEnemy(enemy)
						&& enemy.getPersistentData().contains("pelvarix_round_enemy_id")))) {
				continue;
			}
			Mob mob = enemy instanceof Mob asMob ? asMob : null;
			// Charmed enemies are left alone.
			if (FieldUpgradeManager.isToxicGrowthCharmed(enemy)) {
				continue;
			}
			// An aether clone, then an energy mine lure, override normal pursuit.
			LivingEntity aetherClone = FieldUpgradeManager.getAetherCloneTarget(enemy);
			if (aetherClone != null) {
				if (mob != null) {
					mob.setTarget(aetherClone);
					mob.setAggressive(true);
					// Adding the entity id spreads repathing across enemies: each repaths every 4
					// ticks on its own offset, or as soon as its path is finished.
					if ((now + enemy.getId()) % 4L == 0L || mob.getNavigation().isDone()) {
						mob.getNavigation().moveTo(aetherClone, 1.25D);
					}
				}
				continue;
			}
			Vec3 energyMineLure = FieldUpgradeManager.getEnergyMineLurePosition(enemy);
			if (energyMineLure != null) {
				if (mob != null) {
					// The target is cleared so player targeting does not pull the enemy away from
					// the lure.
					mob.setTarget(null);
					mob.getNavigation().moveTo(energyMineLure.x, energyMineLure.y,
						energyMineLure.z, 1.25D);
				}
				continue;
			}
			ServerPlayer target = null;
			// The current target is kept only while alive and in the game.
			if (mob != null && mob.getTarget() instanceof ServerPlayer current
				&& current.isAlive() && ZombieLobbyManager.isPlayerInGame(current.getUUID())) {
				target = current;
			}
			// Even with a valid target, the enemy re-picks its target by pressure once per second
			// on its own tick offset.
			if (target == null || (now + enemy.getId()) % 20L == 0L) {
				Player picked = pickReferencePlayer(level);
				if (picked instanceof ServerPlayer serverPlayer) {
					target = serverPlayer;
					if (mob != null) {
						mob.setTarget(serverPlayer);
					}
				}
			}
			if (target == null) {
				continue;
			}
			if (mob != null) {
				mob.setTarget(target);
				mob.setAggressive(true);
				if ((now + enemy.getId()) % 5L == 0L || mob.getNavigation().isDone()) {
					mob.getNavigation().moveTo(target, 1.2D);
				}
			}
			// Example: two entities 0.6 wide give (0.6 + 0.6) x 0.55 + 0.55 = 1.21. Reach is never
			// below 1.2.
			double reach = Math.max(1.2D, (enemy.getBbWidth() + target.getBbWidth()) * 0.55D + 0.55D);
			if (enemy.distanceToSqr(target) > reach * reach
				|| !enemy.getPersistentData().contains("pelvarix_custom_contact_damage")) {
				continue;
			}
			long lastHit = enemy.getPersistentData()
				.contains("pelvarix_custom_last_contact_hit")
				? enemy.getPersistentData().getLong("pelvarix_custom_last_contact_hit")
				: Long.MIN_VALUE / 4L;
			// Contact hits share a 20-tick cooldown with any other hit this enemy lands;
			// onRoundEnemyPlayerDamage records those hits.
			if (now - lastHit < 20L) {
				continue;
			}
			enemy.getPersistentData().putLong("pelvarix_custom_last_contact_hit", now);
			float damage = (float) Math.max(0.0D,
				enemy.getPersistentData().getDouble("pelvarix_custom_contact_damage"));
			if (damage > 0.0F) {
				target.hurt(level.damageSources().mobAttack(enemy), damage);
			}
		}
	}

	private static double clampSpeedMultiplier(double value) {
		if (!Double.isFinite(value)) {
			return 1.0D;
		}
		return Math.max(0.1D, Math.min(10.0D, value));
	}

	/**
	 * Applies base-curve or profile stats, then rampage stats if a rampage is active, then rerolls
	 * armor. The order matters because rampage captures the freshly set speed and damage as its
	 * normal values.
	 */
	private static void applyZombieStats(Zombie zombie, ServerLevel level,
		RoundEnemySpawnManager.StatProfile statProfile) {
		double speed;
		if (statProfile == null || statProfile.useBaseStats()) {
			int healthScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieHealthScalingStopRound.get());
			double targetEffectiveHealth = getZombieHealthForRound(healthScalingRound)
				* ZombiesConfig.INSTANCE.zombieHealthMultiplier.get();
			applyEffectiveHealth(zombie, targetEffectiveHealth);

			int speedScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get());
			speed = getZombieSpeedForRound(speedScalingRound, level.random)
				* ZombiesConfig.INSTANCE.zombieSpeedMultiplier.get();
			setAttribute(zombie, Attributes.MOVEMENT_SPEED, speed);

			int damageScalingRound = getConfiguredScalingRound(currentRound,
				ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get());
			double damage = getZombieDamageForRound(damageScalingRound)
				* ZombiesConfig.INSTANCE.zombieDamageMultiplier.get();
			setAttribute(zombie, Attributes.ATTACK_DAMAGE, damage);
		} else {
			double health = interpolateCustomStat(statProfile.startHealth(), statProfile.maxHealth(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieHealthScalingStopRound.get(), currentRound);
			speed = interpolateCustomStat(statProfile.startSpeed(), statProfile.maxSpeed(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get(), currentRound);
			double damage = interpolateCustomStat(statProfile.startDamage(), statProfile.maxDamage(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get(), currentRound);
			applyEffectiveHealth(zombie, health);
			setAttribute(zombie, Attributes.MOVEMENT_SPEED, speed);
			setAttribute(zombie, Attributes.ATTACK_DAMAGE, damage);
		}
		setAttribute(zombie, Attributes.STEP_HEIGHT, 1.25D);
		if (RampageInducerBlock.isRampageActive()) {
			applyRampageInducerStats(zombie);
		}
		// Armor is rolled last. For a recycled zombie, the captured armor applied afterwards
		// replaces it.
		equipProgressiveArmor(zombie, level, currentRound);
	}

	/**
	 * Applies or restores rampage stats on every live tracked round zombie. Custom enemies and
	 * Hellhounds are skipped.
	 */
	public static void setRampageInducerActive(ServerLevel level, boolean active) {
		if (level == null) {
			return;
		}
		removeInvalidTrackedEnemies();
		for (LivingEntity enemy : List.copyOf(ACTIVE_ROUND_ENEMIES)) {
			if (!(enemy instanceof Zombie zombie) || zombie.isRemoved() || !zombie.isAlive()
				|| !zombie.getTags().contains("round_zombie")) {
				continue;
			}
			if (active) {
				applyRampageInducerStats(zombie);
			} else {
				restoreRampageInducerStats(zombie);
			}
		}
	}

	/**
	 * Sets speed and damage to the configured stop round's maximum values, times their
	 * multipliers.
	 */
	private static void applyRampageInducerStats(Zombie zombie) {
		if (zombie == null) {
			return;
		}
		CompoundTag persistentData = zombie.getPersistentData();
		// Normal values are captured only on the first application, so applying rampage again does
		// not overwrite them with rampage values.
		if (!persistentData.getBoolean(RAMPAGE_APPLIED_KEY)) {
			persistentData.putDouble(RAMPAGE_NORMAL_SPEED_KEY,
				zombie.getAttributeValue(Attributes.MOVEMENT_SPEED));
			persistentData.putDouble(RAMPAGE_NORMAL_DAMAGE_KEY,
				zombie.getAttributeValue(Attributes.ATTACK_DAMAGE));
			persistentData.putBoolean(RAMPAGE_APPLIED_KEY, true);
		}
		int maximumSpeedRound = Math.max(1,
			ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get());
		// The top speed tier reachable at the stop round is used, not a random roll.
		double maximumConfiguredSpeed = getMaximumZombieSpeedForRound(maximumSpeedRound)
			* ZombiesConfig.INSTANCE.zombieSpeedMultiplier.get();
		int maximumDamageRound = Math.max(1,
			ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get());
		double maximumConfiguredDamage =
			getZombieDamageForRound(maximumDamageRound)
				* ZombiesConfig.INSTANCE.zombieDamageMultiplier.get();
		// Only movement speed and attack damage change.
		setAttribute(zombie, Attributes.MOVEMENT_SPEED, maximumConfiguredSpeed);
		setAttribute(zombie, Attributes.ATTACK_DAMAGE, maximumConfiguredDamage);
	}

	/**
	 * Does nothing unless rampage stats were applied. It restores the saved values and removes all
	 * three keys.
	 */
	private static void restoreRampageInducerStats(Zombie zombie) {
		if (zombie == null) {
			return;
		}
		CompoundTag persistentData = zombie.getPersistentData();
		if (!persistentData.getBoolean(RAMPAGE_APPLIED_KEY)) {
			return;
		}
		if (persistentData.contains(RAMPAGE_NORMAL_SPEED_KEY)) {
			setAttribute(zombie, Attributes.MOVEMENT_SPEED,
				persistentData.getDouble(RAMPAGE_NORMAL_SPEED_KEY));
		}
		if (persistentData.contains(RAMPAGE_NORMAL_DAMAGE_KEY)) {
			setAttribute(zombie, Attributes.ATTACK_DAMAGE,
				persistentData.getDouble(RAMPAGE_NORMAL_DAMAGE_KEY));
		}
		persistentData.remove(RAMPAGE_NORMAL_SPEED_KEY);
		persistentData.remove(RAMPAGE_NORMAL_DAMAGE_KEY);
		persistentData.remove(RAMPAGE_APPLIED_KEY);
	}

	/**
	 * Effective round: the current round capped at the stop round, both at least 1. Example: round
	 * 40 with stop round 30 gives 30.
	 */
	private static int getConfiguredScalingRound(int round, int stopRound) {
		return Math.max(1, Math.min(Math.max(1, round), Math.max(1, stopRound)));
	}

	/**
	 * Milestones: round 1 = 2.5, 11 = 12.5, 16 about 20.8, 21 about 45.8, 26 about 108.3, 31 =
	 * 225, 36 about 370.8. Round 55 and later give about 1004.2.
	 */
	private static double getZombieHealthForRound(int round) {
		// Base health progression; zombieHealthMultiplier is applied on top by callers.
		int cappedRound = Math.max(1, Math.min(round, 55));
		double health = 2.5D;
		for (int r = 2; r <= cappedRound; r++) {
			if (r <= 11) {
				health += 1.0D;
			} else if (r <= 16) {
				health += 1.6666666667D;
			} else if (r <= 21) {
				health += 5.0D;
			} else if (r <= 26) {
				health += 12.5D;
			} else if (r <= 31) {
				health += 23.3333333333D;
			} else if (r <= 36) {
				health += 29.1666666667D;
			} else {
				health += 33.3333333333D;
			}
		}
		return health;
	}

	/**
	 * One roll picks a speed tier from the round band. Example: rounds 1 to 4 give walker 0.20
	 * with 80% chance and fast walker 0.23 otherwise.
	 */
	private static double getZombieSpeedForRound(int round, RandomSource random) {
		int normalizedRound = Math.max(1, round);
		double roll = random.nextDouble();
		if (normalizedRound <= 4) {
			return roll < 0.80D ? ZOMBIE_SPEED_WALKER : ZOMBIE_SPEED_FAST_WALKER;
		}
		if (normalizedRound <= 9) {
			if (roll < 0.35D) return ZOMBIE_SPEED_WALKER;
			if (roll < 0.90D) return ZOMBIE_SPEED_FAST_WALKER;
			return ZOMBIE_SPEED_RUNNER;
		}
		if (normalizedRound <= 14) {
			if (roll < 0.45D) return ZOMBIE_SPEED_FAST_WALKER;
			if (roll < 0.95D) return ZOMBIE_SPEED_RUNNER;
			return ZOMBIE_SPEED_SPRINTER;
		}
		if (normalizedRound <= 19) {
			if (roll < 0.15D) return ZOMBIE_SPEED_FAST_WALKER;
			if (roll < 0.75D) return ZOMBIE_SPEED_RUNNER;
			return ZOMBIE_SPEED_SPRINTER;
		}
		if (normalizedRound <= 29) {
			if (roll < 0.40D) return ZOMBIE_SPEED_RUNNER;
			if (roll < 0.90D) return ZOMBIE_SPEED_SPRINTER;
			return ZOMBIE_SPEED_SUPER_SPRINTER;
		}
		if (normalizedRound <= 39) {
			if (roll < 0.15D) return ZOMBIE_SPEED_RUNNER;
			if (roll < 0.70D) return ZOMBIE_SPEED_SPRINTER;
			return ZOMBIE_SPEED_SUPER_SPRINTER;
		}
		if (normalizedRound <= 54) {
			return roll < 0.45D ? ZOMBIE_SPEED_SPRINTER : ZOMBIE_SPEED_SUPER_SPRINTER;
		}
		return roll < 0.25D ? ZOMBIE_SPEED_SPRINTER : ZOMBIE_SPEED_SUPER_SPRINTER;
	}

	/**
	 * The fastest tier any roll can produce in the round's band. It is used only to set rampage
	 * speed.
	 */
	private static double getMaximumZombieSpeedForRound(int round) {
		int normalizedRound = Math.max(1, round);
		if (normalizedRound <= 4) {
			return ZOMBIE_SPEED_FAST_WALKER;
		}
		if (normalizedRound <= 9) {
			return ZOMBIE_SPEED_RUNNER;
		}
		if (normalizedRound <= 19) {
			return ZOMBIE_SPEED_SPRINTER;
		}
		return ZOMBIE_SPEED_SUPER_SPRINTER;
	}

	/**
	 * Flat base damage per round band, from 3.0 at rounds 1 to 4 up to 6.0 from round 55.
	 */
	private static double getZombieDamageForRound(int round) {
		int normalizedRound = Math.max(1, round);
		if (normalizedRound <= 4) {
			return 3.0D;
		}
		if (normalizedRound <= 9) {
			return 3.5D;
		}
		if (normalizedRound <= 19) {
			return 4.0D;
		}
		if (normalizedRound <= 29) {
			return 4.5D;
		}
		if (normalizedRound <= 39) {
			return 5.0D;
		} else if (normalizedRound <= 54) {
			return 5.5D;
		} else {
			return 6.0D;
		}
	}

	/**
	 * The stored damage factor, or 1.0 when none is stored. It is floored at 0.000001 so damage is
	 * never scaled to zero.
	 */
	private static double getEffectiveHealthDamageMultiplier(LivingEntity enemy) {
		if (enemy == null || !enemy.getPersistentData().contains(EFFECTIVE_HEALTH_DAMAGE_MULTIPLIER_KEY)) {
			return 1.0D;
		}
		return Math.max(0.000001D,
			enemy.getPersistentData().getDouble(EFFECTIVE_HEALTH_DAMAGE_MULTIPLIER_KEY));
	}

	/**
	 * Item stacks are copied so the captured state is independent of the discarded entity. Missing
	 * rampage normal values fall back to the current attributes.
	 */
	private static ZombieRelocationState captureZombieRelocationState(Zombie zombie) {
		return new ZombieRelocationState(
			zombie.getHealth(),
			zombie.getAttributeValue(Attributes.MAX_HEALTH),
			zombie.getAttributeValue(Attributes.MOVEMENT_SPEED),
			zombie.getAttributeValue(Attributes.ATTACK_DAMAGE),
			getEffectiveHealthDamageMultiplier(zombie),
			zombie.getPersistentData().getBoolean(RAMPAGE_APPLIED_KEY),
			zombie.getPersistentData().contains(RAMPAGE_NORMAL_SPEED_KEY)
				? zombie.getPersistentData().getDouble(RAMPAGE_NORMAL_SPEED_KEY)
				: zombie.getAttributeValue(Attributes.MOVEMENT_SPEED),
			zombie.getPersistentData().contains(RAMPAGE_NORMAL_DAMAGE_KEY)
				? zombie.getPersistentData().getDouble(RAMPAGE_NORMAL_DAMAGE_KEY)
				: zombie.getAttributeValue(Attributes.ATTACK_DAMAGE),
			zombie.getItemBySlot(EquipmentSlot.HEAD).copy(),
			zombie.getItemBySlot(EquipmentSlot.CHEST).copy(),
			zombie.getItemBySlot(EquipmentSlot.LEGS).copy(),
			zombie.getItemBySlot(EquipmentSlot.FEET).copy()
		);
	}

	/**
	 * Max health is set before health, because vanilla setHealth clamps to the current max health.
	 */
	private static void applyZombieRelocationState(Zombie zombie, ZombieRelocationState state) {
		setAttribute(zombie, Attributes.MAX_HEALTH, state.maxHealth());
		setAttribute(zombie, Attributes.MOVEMENT_SPEED, state.movementSpeed());
		setAttribute(zombie, Attributes.ATTACK_DAMAGE, state.attackDamage());
		zombie.getPersistentData().putDouble(EFFECTIVE_HEALTH_DAMAGE_MULTIPLIER_KEY,
			state.effectiveHealthDamageMultiplier());
		if (state.rampageApplied()) {
			zombie.getPersistentData().putBoolean(RAMPAGE_APPLIED_KEY, true);
			zombie.getPersistentData().putDouble(RAMPAGE_NORMAL_SPEED_KEY,
				state.rampageNormalSpeed());
			zombie.getPersistentData().putDouble(RAMPAGE_NORMAL_DAMAGE_KEY,
				state.rampageNormalDamage());
		} else {
			zombie.getPersistentData().remove(RAMPAGE_APPLIED_KEY);
			zombie.getPersistentData().remove(RAMPAGE_NORMAL_SPEED_KEY);
			zombie.getPersistentData().remove(RAMPAGE_NORMAL_DAMAGE_KEY);
		}
		// Copied again so the state object is not shared with the entity.
		zombie.setItemSlot(EquipmentSlot.HEAD, state.head().copy());
		zombie.setItemSlot(EquipmentSlot.CHEST, state.chest().copy());
		zombie.setItemSlot(EquipmentSlot.LEGS, state.legs().copy());
		zombie.setItemSlot(EquipmentSlot.FEET, state.feet().copy());
		// Restored armor keeps drop chances at zero.
		zeroZombieDropChances(zombie);
		zombie.setHealth(Math.min(state.health(), (float) state.maxHealth()));
	}

	/**
	 * Rolls whether a round zombie wears armor and, if so, which pieces.
	 *
	 * <p>The armor chance starts at the configured percentage and grows per round
	 * up to the configured maximum. An armored zombie gets one tier for all its
	 * pieces, and the piece count grows with the round; the slots are chosen at
	 * random.</p>
	 *
	 * @param zombie freshly created round zombie
	 * @param level owning server level supplying spawn randomness
	 * @param round current round selecting the unlocked tiers
	 */
	private static void equipProgressiveArmor(Zombie zombie, ServerLevel level, int round) {
		zombie.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
		zombie.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
		zombie.setItemSlot(EquipmentSlot.LEGS, ItemStack.EMPTY);
		zombie.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
		// Chance grows linearly per round up to the configured maximum.
		double armorChance = Math.min(
			ZombiesConfig.INSTANCE.armorChanceMaxPercent.get(),
			ZombiesConfig.INSTANCE.armorChanceStartPercent.get()
				+ Math.max(0, round - 1)
					* ZombiesConfig.INSTANCE.armorChanceIncreasePerRound.get()
		);
		// Chance is a percentage. Example: start 5, increase 0.5 per round, max 50 gives 15% at
		// round 21.
		if (level.random.nextDouble() * 100.0D >= armorChance) {
			return;
		}
		ZombieArmorTier tier = chooseArmorTier(round, level.random);
		int pieceCount = chooseArmorPieceCount(round, level.random);
		EquipmentSlot[] slots = {
			EquipmentSlot.HEAD,
			EquipmentSlot.CHEST,
			EquipmentSlot.LEGS,
			EquipmentSlot.FEET
		};
		// Fisher-Yates shuffle of the four slots. The first pieceCount slots receive armor.
		for (int index = slots.length - 1; index > 0; index--) {
			int swapIndex = level.random.nextInt(index + 1);
			EquipmentSlot temporary = slots[index];
			slots[index] = slots[swapIndex];
			slots[swapIndex] = temporary;
		}
		for (int index = 0; index < pieceCount; index++) {
			EquipmentSlot slot = slots[index];
			zombie.setItemSlot(slot, new ItemStack(tier.itemFor(slot)));
		}
	}

	/**
	 * Picks the newest unlocked tier or the tier just before it. Example: round 30 unlocks
	 * chainmail (round 28), so the choice is chainmail or gold.
	 */
	private static ZombieArmorTier chooseArmorTier(int round, RandomSource random) {
		ZombieArmorTier[] tiers = ZombieArmorTier.values();
		int unlockedIndex = 0;
		// Stops at the first locked tier, so this relies on ascending unlockRound in the enum.
		for (int index = 1; index < tiers.length && round >= tiers[index].unlockRound; index++) {
			unlockedIndex = index;
		}
		// Before round 16 only leather exists.
		if (unlockedIndex == 0) {
			return ZombieArmorTier.LEATHER;
		}
		ZombieArmorTier unlocked = tiers[unlockedIndex];
		ZombieArmorTier previous = tiers[unlockedIndex - 1];
		double upgradedChance;
		if (unlocked == ZombieArmorTier.NETHERITE) {
			// Netherite chance is 20% at round 80 and 50% at round 100. It reaches the 75% cap at
			// round 117.
			upgradedChance = Math.min(0.75D, 0.20D + Math.max(0, round - 80) * 0.015D);
		} else {
			// Example: chainmail covers rounds 28 to 40, a 12-round band. At round 34, progress is
			// 0.5 and chainmail is chosen 52.5% of the time.
			int nextUnlockRound = tiers[unlockedIndex + 1].unlockRound;
			int bandLength = Math.max(1, nextUnlockRound - unlocked.unlockRound);
			double progress = Math.max(0.0D, Math.min(1.0D,
				(round - unlocked.unlockRound) / (double) bandLength));
			// The newest tier's chance rises from 25% to 80% across its band.
			upgradedChance = 0.25D + progress * 0.55D;
		}
		return random.nextDouble() < upgradedChance ? unlocked : previous;
	}

	/**
	 * Pieces: 1 below round 20, 1 or 2 from 20, 2 or 3 from 40, 3 or 4 from 60, and all 4 from 80.
	 */
	private static int chooseArmorPieceCount(int round, RandomSource random) {
		if (round >= 80) return 4;
		if (round >= 60) return 3 + random.nextInt(2);
		if (round >= 40) return 2 + random.nextInt(2);
		if (round >= 20) return 1 + random.nextInt(2);
		return 1;
	}

	/**
	 * Applies Hellhound health, speed and damage from config or a custom profile,
	 * plus a 256-block follow range and raised step height.
	 */
	private static void applyHellhoundStats(Wolf wolf, RoundEnemySpawnManager.StatProfile statProfile) {
		double health;
		double speed;
		double damage;
		if (statProfile == null || statProfile.useBaseStats()) {
			// Config is in hearts; two health points make one heart.
			health = ZombiesConfig.INSTANCE.hellhoundHealthHearts.get() * 2.0D;
			speed = ZombiesConfig.INSTANCE.hellhoundSpeed.get();
			damage = ZombiesConfig.INSTANCE.hellhoundDamage.get();
		} else {
			health = interpolateCustomStat(statProfile.startHealth(), statProfile.maxHealth(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieHealthScalingStopRound.get(), currentRound);
			speed = interpolateCustomStat(statProfile.startSpeed(), statProfile.maxSpeed(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieSpeedScalingStopRound.get(), currentRound);
			damage = interpolateCustomStat(statProfile.startDamage(), statProfile.maxDamage(),
				statProfile.startingRound(), ZombiesConfig.INSTANCE.zombieDamageScalingStopRound.get(), currentRound);
		}
		// Hellhound health also goes through effective health, so values above 1024 scale incoming
		// damage.
		applyEffectiveHealth(wolf, health);
		setAttribute(wolf, Attributes.MOVEMENT_SPEED, speed);
		setAttribute(wolf, Attributes.ATTACK_DAMAGE, damage);
		setAttribute(wolf, Attributes.FOLLOW_RANGE, 256.0D);
		setAttribute(wolf, Attributes.STEP_HEIGHT, 1.25D);
	}

	/**
	 * Entities without the attribute keep their stats unchanged.
	 */
	private static void setAttribute(LivingEntity entity, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = entity.getAttribute(attribute);
		if (instance != null) {
			instance.setBaseValue(value);
		}
	}

	/**
	 * No equipment, whether worn armor or a held item, ever drops from a round zombie.
	 */
	private static void zeroZombieDropChances(Zombie zombie) {
		zombie.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
		zombie.setDropChance(EquipmentSlot.OFFHAND, 0.0F);
		zombie.setDropChance(EquipmentSlot.HEAD, 0.0F);
		zombie.setDropChance(EquipmentSlot.CHEST, 0.0F);
		zombie.setDropChance(EquipmentSlot.LEGS, 0.0F);
		zombie.setDropChance(EquipmentSlot.FEET, 0.0F);
	}

	/**
	 * Publishes HUD state when the enemy count, round, game state, or any
	 * HUD-relevant player score changes.
	 *
	 * <p>
	 * Otherwise a changed round-enemy hash resyncs only the round-enemy ids.
	 * While a game is running, the scoreboard and round-enemy ids are also
	 * resent once per second.
	 * </p>
	 *
	 * @param level overworld that owns the active scoreboard
	 * @param activeAndQueued current pending-plus-living enemy total
	 */
	private static void broadcastHud(ServerLevel level, int activeAndQueued) {
		boolean gameInProgress = ZombieLobbyManager.isGameInProgress();
		int scoreHash = calculateHudScoreHash(level);
		// Any of these changes forces a full sync to every online player.
		boolean hudChanged = lastHudEnemyCount != activeAndQueued
			|| lastHudRound != currentRound
			|| lastHudGameState != gameInProgress
			|| lastHudScoreHash != scoreHash;
		if (hudChanged) {
			syncHud(level, activeAndQueued);
		} else if (lastHudRoundEnemyHash != calculateRoundEnemyHash()) {
			syncRoundEnemyEligibility(level);
		}
		// Once per second, the scoreboard and enemy ids are resent even without a detected change.
		if (gameInProgress && level.getGameTime() % 20L == 0L) {
			syncScoreboard(level);
			syncRoundEnemyEligibility(level);
		}
	}

	/**
	 * Size plus the sum of living enemies' UUID hashes. Addition does not depend on HashSet
	 * iteration order.
	 */
	private static int calculateRoundEnemyHash() {
		int hash = ACTIVE_ROUND_ENEMIES.size();
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
				if (enemy == null || enemy.isRemoved() || !enemy.isAlive()) {
					continue;
				}
				hash += enemy.getUUID().hashCode();
		}
		return hash;
	}

	/**
	 * Only tagged non-trial round enemies that are still alive are listed. The list is empty
	 * outside a game.
	 */
	private static List<UUID> buildRoundEnemyIds() {
		if (!ZombieLobbyManager.isGameInProgress()) {
			return List.of();
		}
		List<UUID> ids = new ArrayList<>(ACTIVE_ROUND_ENEMIES.size());
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy != null && !enemy.isRemoved() && enemy.isAlive()
				&& isTaggedRoundEnemy(enemy)) {
				ids.add(enemy.getUUID());
			}
		}
		return ids;
	}

	/**
	 * Order-sensitive 31-based hash over the joined order. Offline players contribute only their
	 * UUID.
	 */
	private static int calculateHudScoreHash(ServerLevel level) {
		int hash = 1;
		for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
			hash = 31 * hash + playerId.hashCode();
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player != null) {
				hash = 31 * hash + ZombiePlayerStats.getPoints(player);
				hash = 31 * hash + ZombiePlayerStats.getScrap(player);
				hash = 31 * hash + ZombiePlayerStats.getKills(player);
				hash = 31 * hash + ZombiePlayerStats.getDowns(player);
				hash = 31 * hash + ZombiePlayerStats.getRevives(player);
				hash = 31 * hash + ZombiePlayerStats.getHeadshots(player);
			}
		}
		return hash;
	}

	private static List<ClientZombiesData.PlayerScore> buildHudScores(ServerLevel level) {
		List<ClientZombiesData.PlayerScore> scores = new ArrayList<>();
		int joinColorIndex = 0;
		for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
			// The color index advances even for offline players, so each participant keeps the
			// color of their join position.
			int participantColorIndex = joinColorIndex++;
			ServerPlayer participant = level.getServer().getPlayerList().getPlayer(playerId);
			if (participant == null) {
				continue;
			}
			scores.add(new ClientZombiesData.PlayerScore(
				participant.getGameProfile().getName(),
				ZombiePlayerStats.getPoints(participant),
				ZombiePlayerStats.getScrap(participant),
				participantColorIndex,
				ZombiePlayerStats.getKills(participant),
				ZombiePlayerStats.getDowns(participant),
				ZombiePlayerStats.getRevives(participant),
				ZombiePlayerStats.getHeadshots(participant),
				ZombiePlayerStats.getCumulativePoints(participant)
			));
		}
		return scores;
	}

	/**
	 * Sends the scoreboard rows to every online player.
	 *
	 * <p>Players not in the game receive an empty list.</p>
	 *
	 * @param level overworld whose server owns the current values
	 */
	private static void syncScoreboard(ServerLevel level) {
		if (level == null) {
			return;
		}
		List<ClientZombiesData.PlayerScore> scores = buildHudScores(level);
		for (ServerPlayer onlinePlayer : level.getServer().getPlayerList().getPlayers()) {
			boolean participant = ZombieLobbyManager.isPlayerInGame(onlinePlayer.getUUID());
			// The same list object is sent to every participant.
			PacketDistributor.sendToPlayer(onlinePlayer, new ZombieScoreboardSyncPayload(
				participant ? scores : List.of()));
		}
	}

	/**
	 * Sends the UUIDs of live round enemies to every online player.
	 *
	 * <p>Players not in the game receive an empty list; the list is also empty
	 * while no game is running.</p>
	 *
	 * @param level overworld carrying the shared server state
	 */
	private static void syncRoundEnemyEligibility(ServerLevel level) {
		if (level == null) {
			return;
		}
		// The hash is stored before sending, so broadcastHud sees no change again until the enemy
		// set changes.
		lastHudRoundEnemyHash = calculateRoundEnemyHash();
		List<UUID> roundEnemyIds = buildRoundEnemyIds();
		for (ServerPlayer onlinePlayer : level.getServer().getPlayerList().getPlayers()) {
			boolean participant = ZombieLobbyManager.isPlayerInGame(onlinePlayer.getUUID());
			PacketDistributor.sendToPlayer(onlinePlayer, new ZombieRoundEnemySyncPayload(
				participant ? roundEnemyIds : List.of()));
		}
	}

	/**
	 * Immediately pushes HUD state to every connected player, using the last
	 * known remaining-enemy count.
	 *
	 * @param level overworld whose state is copied into the HUD
	 */
	public static void syncHud(ServerLevel level) {
		syncHud(level, zombiesRemaining);
	}

	/**
	 * Builds and broadcasts the complete HUD snapshot.
	 *
	 * <p>The cached counter, round, game-state and score-hash fields are updated
	 * so the next tick does not resend the same state. Participants get the full
	 * snapshot including their own collected buildable parts; everyone else gets
	 * an empty one.</p>
	 *
	 * @param level packet target and score state owner
	 * @param activeAndQueued number shown by every player's counter
	 */
	private static void syncHud(ServerLevel level, int activeAndQueued) {
		// The cached values are stored first, so the next broadcastHud sees no difference unless
		// state changes again.
		lastHudEnemyCount = activeAndQueued;
		lastHudRound = currentRound;
		lastHudGameState = ZombieLobbyManager.isGameInProgress();
		lastHudScoreHash = calculateHudScoreHash(level);
		List<ClientZombiesData.PlayerScore> scores = buildHudScores(level);
		String activeMapName = ZombieMapManager.getActiveMap();
		boolean zombieShieldRecipeAvailable = BuildablePartSpawnManager.hasConfiguredRecipe(
			activeMapName,
			BuildableBenchBlock.BuildableSelection.ZOMBIE_SHIELD
		);
		boolean trampleSteamRecipeAvailable = BuildablePartSpawnManager.hasConfiguredRecipe(
			activeMapName,
			BuildableBenchBlock.BuildableSelection.TRAMPLE_STEAM
		);
		boolean zombieShieldBuilt = BuildableBenchBlock.isBuildableBuilt(
			BuildableBenchBlock.BuildableSelection.ZOMBIE_SHIELD
		);
		boolean trampleSteamBuilt = BuildableBenchBlock.isBuildableBuilt(
			BuildableBenchBlock.BuildableSelection.TRAMPLE_STEAM
		);
		for (ServerPlayer onlinePlayer : level.getServer().getPlayerList().getPlayers()) {
			boolean participant = ZombieLobbyManager.isPlayerInGame(onlinePlayer.getUUID());
			// Collected parts are per player, so each participant's payload differs.
			List<String> collectedParts = participant
				? BuildableBenchBlock.getCollectedParts(onlinePlayer).stream().map(Enum::name).toList()
				: List.of();
			ZombieHudSyncPayload payload = participant
				? new ZombieHudSyncPayload(activeAndQueued, scores, activeMapName,
					ZombieLobbyManager.isGameInProgress(), currentRound,
					collectedParts, zombieShieldRecipeAvailable, trampleSteamRecipeAvailable,
					zombieShieldBuilt, trampleSteamBuilt,
					BuildableBenchBlock.hasTakenTrampleSteam(onlinePlayer),
					BuildableBenchBlock.isZombieShieldReplacementAvailable(onlinePlayer),
					TwoByTwoModelBlock.getConfiguredMaximumLevel(),
					PowerSwitchOffBlock.isPowerRequired(),
					PowerSwitchOffBlock.isPowerOn(),
					ZombiesConfig.INSTANCE.scrapEnabled.get(),
					ZombiesConfig.INSTANCE.zombieHealthBarEnabled.get(),
					null)
				: new ZombieHudSyncPayload(0, List.of(), "", false, 0, List.of(),
					false, false, false, false, false, false,
					3, false, true,
					ZombiesConfig.INSTANCE.scrapEnabled.get(),
					ZombiesConfig.INSTANCE.zombieHealthBarEnabled.get(),
					null);
			PacketDistributor.sendToPlayer(onlinePlayer, payload);
		}
		// Every full HUD sync is followed by the enemy id list.
		syncRoundEnemyEligibility(level);
	}

	/**
	 * Emits a throttled diagnostic for missing or uncooperative spawn data.
	 *
	 * <p>
	 * At most one warning per five seconds is logged across all spawn paths, so
	 * a permanently failing map cannot flood the log. Each entry captures the
	 * round type, pending budget, spawn point counts, and the positions of
	 * combat-eligible players.
	 * </p>
	 *
	 * @param level source of server tick and player state
	 * @param reason specific failed precondition or rejected spawn operation
	 */
	private static void warnSpawnFailure(ServerLevel level, String reason) {
		long tick = level.getServer().getTickCount();
		// 100 server ticks is five seconds. Warnings from every spawn path share this one timer.
		if (tick - lastSpawnWarningTick < 100L) {
			return;
		}
		lastSpawnWarningTick = tick;
		String activeMap = ZombieMapManager.getActiveMap();
		PelvaRix.LOGGER.warn(
			"[ZombieSpawn] {} map='{}', round={}, hellhoundRound={}, queued={}, cachedPoints={}, unlockedPoints={}, joinedPositions={}",
			reason,
			activeMap,
			currentRound,
			hellhoundRound,
			enemiesToSpawn,
			activeMap.isEmpty() ? 0 : ZombieSpawnManager.getSpawnPoints(activeMap).size(),
			activeMap.isEmpty() ? 0 : ZombieSpawnManager.getUnlockedSpawnPoints(activeMap).size(),
			getJoinedPlayerPositions(level));
	}

	/**
	 * Attempts to retarget an enemy to a different reachable player before
	 * recycling it.
	 *
	 * <p>
	 * The path test uses the enemy's own navigation. The player with the shortest
	 * reachable path becomes the new target (ties keep the first found);
	 * Hellhounds also get fresh anger against that player.
	 * </p>
	 *
	 * @param level level containing the alternatives
	 * @param enemy stuck enemy
	 * @param excludedPlayer player who just lost this path, or null
	 * @return true when another player was selected and navigation was updated
	 */
	private static boolean tryRetargetToAnotherPlayer(ServerLevel level, Mob enemy, Player excludedPlayer) {
		// Strict < keeps the first candidate on equal path lengths.
		ServerPlayer bestTarget = null;
		double bestPathLength = Double.MAX_VALUE;
		for (ServerPlayer candidate : level.getServer().getPlayerList().getPlayers()) {
			if (candidate.level() != level
				|| !ZombieSpectateHandler.isCombatEligible(candidate)
				|| (excludedPlayer != null && candidate.getUUID().equals(excludedPlayer.getUUID()))) {
				continue;
			}
			// The path is built from the enemy's own position and navigation, not from a spawn
			// point.
			Path path = enemy.getNavigation().createPath(candidate, 0);
			if (path == null || !path.canReach()) {
				continue;
			}
			double pathLength = getPathLengthBlocks(path);
			if (pathLength < bestPathLength) {
				bestPathLength = pathLength;
				bestTarget = candidate;
			}
		}
		if (bestTarget == null) {
			return false;
		}
		enemy.setTarget(bestTarget);
		enemy.getNavigation().moveTo(bestTarget, 1.0D);
		if (enemy instanceof Wolf wolf) {
			wolf.setPersistentAngerTarget(bestTarget.getUUID());
			wolf.setRemainingPersistentAngerTime(20 * 60);
		}
		return true;
	}

	/**
	 * Stops counting the enemy for the round and removes its glow. The entity itself stays in the
	 * world.
	 */
	public static void markEnemyTurnedFriendly(LivingEntity enemy) {
		if (enemy == null) {
			return;
		}

		ACTIVE_ROUND_ENEMIES.remove(enemy);
		enemy.setGlowingTag(false);
		// The remaining count is updated immediately instead of waiting for the next tick.
		zombiesRemaining = Math.max(0, enemiesToSpawn + ACTIVE_ROUND_ENEMIES.size());
	}

	/**
	 * Recycles at most one queued zombie every five ticks.
	 *
	 * <p>
	 * The queued zombie is looked up again; if it is gone, dead or turned, the
	 * request is dropped. Otherwise its state is captured, it is discarded, and a
	 * replacement spawns at the point nearest any player (with few enemies left)
	 * or a pressure-directed point. If that fails, it is queued as a pending
	 * recycled spawn.
	 * </p>
	 *
	 * @param level source of player lookup and entity registry
	 */
	private static void processQueuedZombieRelocation(ServerLevel level) {
		if (TrialManager.hasActiveTrials()) {
			return;
		}
		if (ZOMBIE_RELOCATION_QUEUE.isEmpty()) {
			return;
		}
		long now = level.getGameTime();
		// At most one relocation runs per 5 game ticks. Extra requests wait in the queue.
		if (now < nextZombieRelocationTick) {
			return;
		}
		ZombieRelocationRequest request = ZOMBIE_RELOCATION_QUEUE.pollFirst();
		if (request == null) {
			return;
		}
		// Removed from the dedupe set on poll, so the same zombie can be queued again if it gets
		// stuck later.
		QUEUED_ZOMBIE_RELOCATIONS.remove(request.zombieId());
		// The interval starts even when the request is dropped below.
		nextZombieRelocationTick = now + ZOMBIE_RELOCATION_INTERVAL_TICKS;
		Entity raw = level.getEntity(request.zombieId());
		if (!(raw instanceof Zombie zombie) || zombie.isRemoved() || !zombie.isAlive()
			|| TaczCompatibility.isAlternateAmmoTurned(zombie)) {
			return;
		}
		// Carry health, stats and armor over to the replacement.
		ZombieRelocationState relocationState = captureZombieRelocationState(zombie);
		// The old zombie is untracked and discarded before the spawn point is picked, so it adds
		// no pressure or cluster penalty at its old position.
		ACTIVE_ROUND_ENEMIES.remove(zombie);
		zombie.discard();
		SpawnRequest relocation = zombiesRemaining <= FEW_ENEMIES_REMAINING_THRESHOLD
			? pickClosestRemainingPlayerSpawn(level)
			: pickPressureDirectedSpawnRequest(level, SPAWN_POINTS_PER_ACTIVE_PLAYER);
		// Recycled zombies always respawn as round zombies with their captured state.
		if (relocation == null || !spawnZombieAt(level, relocation.target(), relocation.position(), relocationState)) {
			// The zombie is already gone, so a failed respawn returns it to the budget.
			// tickZombieSpawning then spawns it first, using the same state.
			enemiesToSpawn++;
			// Requeue as a recycled zombie so it is not counted as a new spawn.
			recycledNormalZombiesPending++;
			PENDING_RECYCLED_ZOMBIE_STATES.addLast(relocationState);
		}
	}

	/**
	 * Pending recycled states are dropped too, so stale captures never reach a later spawn.
	 */
	private static void clearQueuedZombieRelocations() {
		ZOMBIE_RELOCATION_QUEUE.clear();
		QUEUED_ZOMBIE_RELOCATIONS.clear();
		PENDING_RECYCLED_ZOMBIE_STATES.clear();
		nextZombieRelocationTick = 0L;
	}

	/**
	 * Handles a stuck zombie: first tries another reachable player, otherwise
	 * queues the zombie for recycling.
	 *
	 * <p>A duplicate request for the same UUID is ignored; processing later
	 * looks the entity up again.</p>
	 *
	 * @param level world containing the zombie
	 * @param zombie enemy discovered to be stuck
	 * @param player player the zombie could not reach
	 */
	public static void relocateZombieNearPlayer(ServerLevel level, Zombie zombie, Player player) {
		relocateZombieNearPlayer(level, zombie, player, false);
	}

	/**
	 * forceRecycle skips the retarget attempt and always queues the zombie.
	 */
	public static void relocateZombieNearPlayer(ServerLevel level, Zombie zombie, Player player, boolean forceRecycle) {
		if (TrialManager.hasActiveTrials()) {
			return;
		}
		// Zombies turned by alternate ammo are never retargeted or recycled.
		if (TaczCompatibility.isAlternateAmmoTurned(zombie)) {
			return;
		}
		if (!forceRecycle && tryRetargetToAnotherPlayer(level, zombie, player)) {
			return;
		}
		UUID zombieId = zombie.getUUID();
		// Set.add returns false for a UUID already queued, so duplicates are ignored.
		if (QUEUED_ZOMBIE_RELOCATIONS.add(zombieId)) {
			ZOMBIE_RELOCATION_QUEUE.addLast(new ZombieRelocationRequest(zombieId));
		}
	}

	/**
	 * Handles a stuck Hellhound immediately.
	 *
	 * <p>
	 * A reachable alternative player keeps the current Hellhound. Otherwise it is
	 * discarded and a replacement spawns at the best-ranked point of a
	 * pressure-weighted player (or the supplied one); if that fails, it is put
	 * back into the spawn budget.
	 * </p>
	 *
	 * @param level world receiving any replacement
	 * @param wolf stuck Hellhound
	 * @param player player the Hellhound could not reach
	 */
	public static void relocateHellhoundNearPlayer(ServerLevel level, Wolf wolf, Player player) {
		if (TrialManager.hasActiveTrials()) {
			return;
		}
		if (tryRetargetToAnotherPlayer(level, wolf, player)) {
			return;
		}
		// Untracked before the replacement spawns, so it adds no pressure.
		ACTIVE_ROUND_ENEMIES.remove(wolf);
		wolf.discard();
		Player pressureTarget = pickReferencePlayer(level);
		// The replacement uses the best-ranked point only. A failed spawn puts one unit back into
		// the spawn budget.
		if (!spawnHellhound(level, pressureTarget != null ? pressureTarget : player, true)) {
			enemiesToSpawn++;
		}
	}

	/**
	 * Sets the current round number directly.
	 */
	public static void setRound(ServerLevel level, int round) {
		// startNewRound increments before use, so setRound(9) followed by a round start runs round
		// 10.
		currentRound = round;
	}

	/**
	 * Starts the game-over presentation.
	 *
	 * <p>
	 * Stops spawning and the round, clears relocation queues and powerups, and
	 * freezes every remaining round enemy in place with its AI disabled.
	 * </p>
	 */
	public static void beginGameOverPresentation(ServerLevel suppliedLevel) {
		ServerLevel level = suppliedLevel.getServer().overworld();	// Shared state belongs to the overworld.
		// Spawning and the intermission stop, but living enemies stay tracked and frozen.
		enemiesToSpawn = 0;
		spawnCooldown = 0;
		roundDelayTicksRemaining = 0;
		roundActive = false;
		gameOverPresentationActive = true;
		clearQueuedZombieRelocations();
		PowerupManager.endGame(level);
		// A copy, so the tracked set can change safely during the loop.
		for (LivingEntity enemy : List.copyOf(ACTIVE_ROUND_ENEMIES)) {
			if (enemy instanceof Mob mob && enemy.isAlive() && !enemy.isRemoved()) {
				mob.setTarget(null);
				mob.getNavigation().stop();
				mob.setDeltaMovement(Vec3.ZERO);
				// With AI disabled the mob stays where it is; target, path and motion are cleared
				// first so nothing carries over.
				mob.setNoAi(true);
			}
		}
	}

	/**
	 * Fully resets live round state, discards all remaining enemies and
	 * announces the forced end.
	 */
	public static void endCurrentRound(ServerLevel suppliedLevel) {
		endCurrentRound(suppliedLevel, true);
	}

	/**
	 * Fully resets live round state and discards all remaining enemies.
	 *
	 * @param announceForceful whether every online player is told the round was
	 *                         forcefully ended
	 */
	public static void endCurrentRound(ServerLevel suppliedLevel, boolean announceForceful) {
		ServerLevel level = suppliedLevel.getServer().overworld();	// Caller may be in another dimension.
		zombiesRemaining = 0;
		enemiesToSpawn = 0;
		spawnCooldown = 0;
		roundDelayTicksRemaining = 0;
		lockedRoundPlayerCount = 1;
		roundZombieTotal = 0;
		roundInitialEnemyTotal = 0;
		spawnedNormalZombies = 0;
		recycledNormalZombiesPending = 0;
		normalZombieSpawnDelayTicks = 30;
		roundActive = false;
		hellhoundRound = false;
		gameOverPresentationActive = false;
		// Discards every tracked enemy and clears relocation queues and spawn-point loads.
		clearActiveRoundEnemies();
		PowerupManager.endGame(level);
		if (!announceForceful) {
			return;
		}
		for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
			player.sendSystemMessage(Component.literal("§c[Zombies] Round forcefully ended."));
		}
	}

	// ─────────────────────────────────────────────────────────────────────────
	// Event hooks
	// ─────────────────────────────────────────────────────────────────────────

	/**
	 * Queues a HUD resync for a player who just logged in; it runs on the next
	 * server tick.
	 *
	 * @param event NeoForge login event containing the connected server player
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PENDING_LOGIN_HUD_SYNCS.add(player.getUUID());
		}
	}

	/**
	 * Drops a pending login HUD resync when the player logs out before it ran.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			PENDING_LOGIN_HUD_SYNCS.remove(player.getUUID());
		}
	}

	/**
	 * Drains queued logins, resyncs each player who is still online with the
	 * lobby, and then broadcasts the HUD once if any such player was found.
	 *
	 * @param level level used for player lookup and the HUD broadcast
	 */
	private static void processPendingLoginHudSync(ServerLevel level) {
		if (PENDING_LOGIN_HUD_SYNCS.isEmpty()) {
			return;
		}
		boolean hasOnlinePendingPlayer = false;
		// A copy, because entries are removed from the set inside the loop.
		for (UUID playerId : List.copyOf(PENDING_LOGIN_HUD_SYNCS)) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			// Removed even when the player is offline, so the set never holds stale entries.
			PENDING_LOGIN_HUD_SYNCS.remove(playerId);
			if (player == null) {
				continue;
			}
			ZombieLobbyManager.syncReconnectedPlayer(player);
			hasOnlinePendingPlayer = true;
		}
		if (hasOnlinePendingPlayer) {
			syncHud(level);
		}
	}

	/**
	 * Discards round enemies that enter a level while no game is running, and
	 * cancels their join.
	 *
	 * @param event cancelable NeoForge entity-join notification
	 */
	@SubscribeEvent
	public static void onEntityJoinedLevel(EntityJoinLevelEvent event) {
		// Round enemies reloaded from saved chunks keep their tags, so they are caught here and
		// never rejoin outside a game.
		if (!ZombieLobbyManager.isGameInProgress() && isTaggedRoundEnemy(event.getEntity())) {
			event.getEntity().discard();
			event.setCanceled(true);
		}
	}

	/**
	 * Scans every loaded level for leftover round enemies and discards them,
	 * then clears tracking, relocation queues and round counters.
	 *
	 * @param suppliedLevel any loaded level; used to reach the server
	 */
	private static void removeOrphanedRoundEnemies(ServerLevel suppliedLevel) {
		// Collected first and discarded afterwards, so no level's entity list changes during the
		// scan.
		List<Entity> staleEnemies = new ArrayList<>();
		for (ServerLevel level : suppliedLevel.getServer().getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				if (isTaggedRoundEnemy(entity)) {
					staleEnemies.add(entity);
				}
			}
		}
		for (Entity staleEnemy : staleEnemies) {
			staleEnemy.discard();
		}
		ACTIVE_ROUND_ENEMIES.clear();
		clearQueuedZombieRelocations();
		zombiesRemaining = 0;
		enemiesToSpawn = 0;
		spawnCooldown = 0;
		roundDelayTicksRemaining = 0;
		lockedRoundPlayerCount = 1;
		roundZombieTotal = 0;
		roundInitialEnemyTotal = 0;
		spawnedNormalZombies = 0;
		recycledNormalZombiesPending = 0;
		normalZombieSpawnDelayTicks = 30;
		roundActive = false;
		hellhoundRound = false;
	}

	/**
	 * Round enemy tags apply, except to trial enemies, which TrialManager handles.
	 */
	private static boolean isTaggedRoundEnemy(Entity entity) {
		return RoundEnemySpawnManager.isAnyRoundEnemy(entity) && !TrialManager.isTrialEnemy(entity);
	}

	/**
	 * Glow is cleared while the set still holds the enemies, because clearAntiStallGlow iterates
	 * it.
	 */
	private static void clearActiveRoundEnemies() {
		clearAntiStallGlow();
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy != null && !enemy.isRemoved()) {
				enemy.discard();
			}
		}
		ACTIVE_ROUND_ENEMIES.clear();
		clearQueuedZombieRelocations();
		SPAWN_POINT_LOADS.clear();
	}

	/**
	 * Stops the round, starts the intermission, revives downed players, plays the round-end sound
	 * and announces the delay.
	 */
	private static void triggerRoundComplete(ServerLevel level) {
		roundActive = false;
		clearAntiStallGlow();
		int configuredDelaySeconds = ZombiesConfig.INSTANCE.roundDelaySeconds.get();
		int configuredDelayTicks = Math.max(0, configuredDelaySeconds * 20);
		// The intermission is never shorter than the round-end sound.
		roundDelayTicksRemaining = Math.max(
			configuredDelayTicks,
			ROUND_END_SOUND_TICKS
		);
		// Example: a configured 5 seconds (100 ticks) is raised to 186 ticks and announced as
		// ceil(9.3) = 10 seconds.
		int announcedDelaySeconds = (int) Math.ceil(roundDelayTicksRemaining / 20.0D);
		ZombieLobbyManager.reviveDownedPlayers(level);
		ZombieSoundPack.playForJoinedPlayers(
			level,
			"roundend",
			ZombieSoundCategories.ROUND_CHANGE,
			1.0F
		);
		for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
			if (player != null) {
				player.sendSystemMessage(Component.literal(
					"§aRound " + currentRound + " Completed! Next round starting in " + announcedDelaySeconds + " seconds..."
				));
			}
		}
	}

	/**
	 * When a custom round enemy (or trial enemy with a round enemy id) hurts an
	 * in-game player, records the hit time so contact damage waits for its
	 * cooldown.
	 *
	 * @param event NeoForge incoming-damage notification
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRoundEnemyPlayerDamage(LivingIncomingDamageEvent event) {
		// Only positive damage to in-game players is considered.
		if (event.getAmount() <= 0.0F || !(event.getEntity() instanceof ServerPlayer player)
			|| !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
			return;
		}
		Entity attacker = event.getSource().getEntity();
		if (attacker instanceof LivingEntity livingAttacker && (
			RoundEnemySpawnManager.isCustomRoundEnemy(livingAttacker)
			|| (TrialManager.isTrialEnemy(livingAttacker)
				&& livingAttacker.getPersistentData()
					.contains("pelvarix_round_enemy_id")))) {
			// Stamping here makes any hit by the enemy count toward the 20-tick contact cooldown
			// in tickCustomRoundEnemies.
			livingAttacker.getPersistentData().putLong("pelvarix_custom_last_contact_hit",
				livingAttacker.level().getGameTime());
		}
	}

	/**
	 * Cancels fall damage for round enemies and for entities carrying a
	 * {@code zombies_friendly_} tag.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onZombiesMobFallDamage(LivingIncomingDamageEvent event) {
		if (!event.getSource().is(DamageTypes.FALL)) {
			return;
		}
		Entity entity = event.getEntity();
		// Entities with any tag starting with zombies_friendly_ are also spared fall damage.
		boolean zombiesAlly = entity != null
			&& entity.getTags().stream().anyMatch(tag -> tag.startsWith("zombies_friendly_"));
		if (isTaggedRoundEnemy(entity) || zombiesAlly) {
			event.setCanceled(true);
		}
	}

	/**
	 * Runs at lowest priority, so the scaling applies to the amount left after other handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRoundEnemyDamaged(LivingIncomingDamageEvent event) {
		if (event.getAmount() <= 0.0F || !isTaggedRoundEnemy(event.getEntity())) {
			return;
		}
		if (event.getEntity() instanceof LivingEntity enemy
			&& RoundEnemySpawnManager.isAnyRoundEnemy(enemy)) {
			// Enemies whose target health exceeds the max-health attribute take
			// proportionally reduced damage.
			double effectiveHealthDamageMultiplier = getEffectiveHealthDamageMultiplier(enemy);
			// A factor within 0.000001 of 1 leaves the amount unchanged.
			if (Math.abs(effectiveHealthDamageMultiplier - 1.0D) > 0.000001D) {
				event.setAmount((float) (event.getAmount() * effectiveHealthDamageMultiplier));
			}
		}
		// Any positive damage to a round enemy resets the anti-stall timer, even when no scaling
		// applies.
		lastRoundEnemyDamageTick = event.getEntity().level().getGameTime();
	}

	/**
	 * Once on, glow is reapplied every tick so newly spawned enemies glow too. It is turned off
	 * only by clearAntiStallGlow.
	 */
	private static void updateAntiStallGlow(ServerLevel level, int remaining) {
		if (antiStallGlowActive) {
			applyAntiStallGlowToActiveEnemies();
			return;
		}
		// Triggers with 1 to 9 enemies left (pending plus alive) and 600 ticks without damage to
		// any round enemy.
		if (remaining < 10 && remaining > 0 && level.getGameTime() - lastRoundEnemyDamageTick >= ANTI_STALL_GLOW_DELAY_TICKS) {
			antiStallGlowActive = true;
			applyAntiStallGlowToActiveEnemies();
		}
	}

	private static void applyAntiStallGlowToActiveEnemies() {
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy != null && enemy.isAlive() && !enemy.isRemoved()) {
				enemy.setGlowingTag(true);
			}
		}
	}

	/**
	 * Does nothing unless glow is on; then it removes glow from every tracked enemy.
	 */
	private static void clearAntiStallGlow() {
		if (!antiStallGlowActive) {
			return;
		}
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			if (enemy != null && !enemy.isRemoved()) {
				enemy.setGlowingTag(false);
			}
		}
		antiStallGlowActive = false;
	}

	public static void onZombieKilled(ServerLevel level) {
		// Completion comes from the spawn budget and the living
		// ACTIVE_ROUND_ENEMIES set, not from death counters.
	}

	public static void onHellhoundKilled(ServerLevel level) {
		// See onZombieKilled.
	}

	/**
	 * Returns whether this dying Hellhound is the last one of a Hellhound round:
	 * nothing is left to spawn and no other live tracked Hellhound remains.
	 */
	public static boolean isFinalHellhoundDeath(LivingEntity dyingHellhound) {
		if (!hellhoundRound || dyingHellhound == null || enemiesToSpawn > 0) {
			return false;
		}
		UUID dyingId = dyingHellhound.getUUID();
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			// The dying Hellhound itself and any dead entries are ignored.
			if (enemy == null || enemy.getUUID().equals(dyingId) || !enemy.isAlive()) {
				continue;
			}
			if (enemy instanceof Wolf wolf && wolf.getTags().contains("round_hellhound")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops null, removed and dead entries so only living enemies are counted.
	 */
	private static void removeInvalidTrackedEnemies() {
		Iterator<LivingEntity> enemyIterator = ACTIVE_ROUND_ENEMIES.iterator();
		while (enemyIterator.hasNext()) {
			LivingEntity enemy = enemyIterator.next();
			if (enemy == null || enemy.isRemoved() || !enemy.isAlive()) {
				enemyIterator.remove();
			}
		}
	}
	/** Live tracked round enemies in the given level. */
	public static List<LivingEntity> getActiveRoundEnemiesSnapshot(ServerLevel level) {
		removeInvalidTrackedEnemies();
		List<LivingEntity> snapshot = new ArrayList<>(ACTIVE_ROUND_ENEMIES.size());
		for (LivingEntity enemy : ACTIVE_ROUND_ENEMIES) {
			// Only enemies in the requested level are returned.
			if (enemy.level() == level) snapshot.add(enemy);
		}
		return snapshot;
	}

	/** Enemy total queued at the start of the current round. */
	public static int getRoundInitialEnemyTotal() { return Math.max(0, roundInitialEnemyTotal); }

	public static int getZombiesRemaining() { return Math.max(0, zombiesRemaining); }

	public static int getCurrentRound() { return currentRound; }

	/**
	 * Resets counters, spawn caches, relocation queues and HUD sentinels. Tracked enemies,
	 * roundActive and the spawn budget stay as they are.
	 */
	public static void resetRounds() {
		currentRound = 0;
		hellhoundRound = false;
		lockedRoundPlayerCount = 1;
		roundZombieTotal = 0;
		roundInitialEnemyTotal = 0;
		spawnedNormalZombies = 0;
		recycledNormalZombiesPending = 0;
		normalZombieSpawnDelayTicks = 30;
		lastRoundEnemyDamageTick = 0L;
		antiStallGlowActive = false;
		gameOverPresentationActive = false;
		SPAWN_PATH_RANKINGS.clear();
		SPAWN_POINT_LOADS.clear();
		clearQueuedZombieRelocations();
		lastHudEnemyCount = Integer.MIN_VALUE;
		lastHudRound = Integer.MIN_VALUE;
		lastHudScoreHash = Integer.MIN_VALUE;
		lastHudRoundEnemyHash = Integer.MIN_VALUE;
		lastHudGameState = false;
	}

	/** Clears cached spawn rankings and recorded spawn point use. */
	public static void invalidateSpawnAccessCache() {
		SPAWN_PATH_RANKINGS.clear();
		SPAWN_POINT_LOADS.clear();
	}

	public static boolean isRoundActive() { return roundActive; }

	/**
	 * Whether the game-over presentation is currently running.
	 */
	public static boolean isGameOverPresentationActive() { return gameOverPresentationActive; }

	public static boolean isHellhoundRound() { return hellhoundRound; }
}
