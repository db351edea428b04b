/*
 * Runs the zombie-mode powerup system. It spawns glowing item-display props, either when enemies
 * die or when other code asks for one. Players collect a prop by touching it or through a radius
 * sweep, and collecting it applies the powerup's effect. Natural drops come from a team-points
 * threshold that arms a guaranteed drop, plus a configured random chance, and the type is picked
 * by per-type config weights. Timed effects are kept in global tick counters, or in two-slot
 * per-team arrays in grief lobbies, and serverTick counts them down and syncs them to clients
 * every 10 ticks. All state is static and shared, so onRoundStarted, serverTick and endGame must
 * be driven by the game loop for drops, timers and thresholds to advance and reset, and the
 * per-type enable flags persist to a JSON file.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.pelvarix.config.ZombiesConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class PowerupManager {
    /**
     * Uniform scale of the item shown by the display. getDisplayScale falls back to this value for
     * every type without its own branch: Insta-Kill, Bonus Points, Double Points, Death Machine,
     * Free Perk and Infinite Ammo all render at 3.0.
     */
    private static final float BONUS_POINTS_DISPLAY_SCALE = 3.0F;
    private static final float MAX_AMMO_DISPLAY_SCALE = 1.5F;
    private static final float FULL_POWER_DISPLAY_SCALE = 2.0F;
    private static final float NUKE_DISPLAY_SCALE = 5.4F;
    private static final float FIRE_SALE_DISPLAY_SCALE = 2.1F;
    private static final float PACK_A_PUNCH_DISPLAY_SCALE = 1.5F;
    /**
     * Height added to the grounded position in spawnDrop. This is the switch default in
     * getDisplayYOffset, so Insta-Kill, Max Ammo, Death Machine and Infinite Ammo float 0.35
     * blocks above the ground.
     */
    private static final double POWERUP_DISPLAY_Y_OFFSET = 0.35D;
    private static final double NUKE_DISPLAY_Y_OFFSET = 0.65D;
    private static final double FULL_POWER_DISPLAY_Y_OFFSET = 0.65D;
    private static final double BONUS_POINTS_DISPLAY_Y_OFFSET = 0.78D;
    private static final double DOUBLE_POINTS_DISPLAY_Y_OFFSET = 1.55D;
    private static final double FIRE_SALE_DISPLAY_Y_OFFSET = 0.95D;
    private static final double FREE_PERK_DISPLAY_Y_OFFSET = 0.82D;
    private static final double PACK_A_PUNCH_DISPLAY_Y_OFFSET = 0.52D;
    /**
     * Half of the pickup box's horizontal extent around the display, giving a box 1.4 blocks wide.
     * Vertically findTouchingPlayer spans from 0.35 below the display to 1.35 above it.
     */
    private static final double PICKUP_HALF_WIDTH = 0.7D;
    /**
     * During the final 100 ticks of a drop's lifetime tickDrops blinks it on and off, switching
     * every 10 ticks.
     */
    private static final int POWERUP_FLICKER_TICKS = 100;
    /**
     * Enemies with a tickCount below 100 (five seconds at 20 ticks per second) never roll a
     * natural drop.
     */
    private static final int NATURAL_DROP_MINIMUM_ENEMY_AGE_TICKS = 100;
    /**
     * Added to the display's yaw each tick, so a prop makes a full turn every 120 ticks.
     */
    private static final float POWERUP_ROTATION_DEGREES_PER_TICK = 3.0F;
    /**
     * Paid to each team recipient by the shared Bonus Points drop. awardPowerupPoints doubles it
     * to 1000 while Double Points is active.
     */
    private static final int BONUS_POINTS_AMOUNT = 500;
    /**
     * At 20 ticks per second these fixed durations are 30 seconds, multiplied by the Gobblegum
     * duration multiplier. Insta-Kill and Fire Sale read their seconds from config instead.
     */
    private static final int DOUBLE_POINTS_DURATION_TICKS = 600;
    private static final int DEATH_MACHINE_DURATION_TICKS = 600;
    private static final int INFINITE_AMMO_DURATION_TICKS = 600;

    /**
     * Each constant carries a chat name, a command name and a supplier for its display item. The
     * command name is the key for the enable-settings JSON and the client payloads. The supplier
     * delays the registry lookup until a stack is actually needed.
     */
    public enum PowerupType {
        INSTA_KILL("Insta-Kill", "instakill", () -> new ItemStack(ZombieModelRegistries.INSTA_KILL_ITEM.get())),
        NUKE("Nuke", "nuke", () -> new ItemStack(ZombieModelRegistries.NUKE_ITEM.get())),
        FIRE_SALE("Fire Sale", "firesale", () -> new ItemStack(ModRegistries.FIRE_SALE_ITEM.get())),
        BONUS_POINTS("Bonus Points", "bonuspoints", () -> new ItemStack(ModRegistries.BONUS_POINTS_ITEM.get())),
        DOUBLE_POINTS("Double Points", "doublepoints", () -> new ItemStack(ModRegistries.DOUBLE_POINTS_ITEM.get())),
        MAX_AMMO("Max Ammo", "maxammo", () -> new ItemStack(ModRegistries.MAX_AMMO_ITEM.get())),
        FULL_POWER("Full Power", "fullpower", () -> new ItemStack(ModRegistries.FULL_POWER_ITEM.get())),
        DEATH_MACHINE("Death Machine", "deathmachine", () -> new ItemStack(ModRegistries.DEATH_MACHINE_ITEM.get())),
        FREE_PERK("Free Perk", "freeperk", () -> new ItemStack(ModRegistries.FREE_PERK_ITEM.get())),
        INFINITE_AMMO("Infinite Ammo", "infiniteammo", () -> new ItemStack(ModRegistries.INFINITE_AMMO_ITEM.get())),
        PACK_A_PUNCH("Pack-a-Punch", "packapunch", () -> new ItemStack(ModRegistries.PACK_A_PUNCH_POWERUP_ITEM.get()));

        private final String displayName;
        private final String commandName;
        private final Supplier<ItemStack> displayStackSupplier;

        PowerupType(String displayName, String commandName, Supplier<ItemStack> displayStackSupplier) {
            this.displayName = displayName;
            this.commandName = commandName;
            this.displayStackSupplier = displayStackSupplier;
        }

        public String displayName() {
            return displayName;
        }

        public String commandName() {
            return commandName;
        }

        /**
         * Returns a fresh copy each call so the caller can put it into an entity slot without
         * sharing one instance. A null from the supplier becomes ItemStack.EMPTY.
         */
        public ItemStack displayStack() {
            ItemStack stack = displayStackSupplier.get();
            return stack == null ? ItemStack.EMPTY : stack.copy();
        }

        /**
         * Matches loosely: the input is lower-cased and stripped of hyphens, underscores and
         * spaces before it is compared with the command names. For example "Insta-Kill" becomes
         * "instakill" and returns INSTA_KILL, and "Max_Ammo" returns MAX_AMMO. Null, blank or
         * unmatched input returns null.
         */
        public static PowerupType fromCommandName(String input) {
            if (input == null || input.isBlank()) {
                return null;
            }

            String normalized = input.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(" ", "");

            for (PowerupType type : values()) {
                if (type.commandName.equals(normalized)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Tracks each spawned prop by display-entity UUID, together with its type, remaining lifetime,
     * optional locked collector and personal bonus amount. tickDrops, collectPowerupsNear,
     * clearGroundPowerups and discardAllDrops remove entries. The first two remove through the
     * iterator while walking the list.
     */
    private static final List<PowerupDrop> ACTIVE_DROPS = new ArrayList<>();
    private static final Gson POWERUP_SETTINGS_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts with every type enabled. ensurePowerupSettingsLoaded seeds it again and then overlays
     * any values stored in the settings file.
     */
    private static final EnumMap<PowerupType, Boolean> ENABLED_POWERUPS = new EnumMap<>(PowerupType.class);

    static {
        for (PowerupType type : PowerupType.values()) {
            ENABLED_POWERUPS.put(type, true);
        }
    }

    /**
     * Once this is true, the in-memory map is the only source of enable flags and the file is not
     * read again.
     */
    private static boolean powerupSettingsLoaded;

    /**
     * Running total of points fed through addTeamPoints during a game. Each guaranteed drop
     * subtracts requiredPointsThisRound from it. It carries over between rounds and is zeroed only
     * when a new game starts (round 1 or lower) or in endGame.
     */
    private static long teamCumulativePoints;
    /**
     * Threshold that arms a guaranteed drop. It holds 2000 until onRoundStarted computes the value
     * for the current round.
     */
    private static long requiredPointsThisRound = 2000L;
    /**
     * While this is set, the next qualifying kill spawns a drop without any random roll.
     */
    private static boolean guaranteedDropArmed;
    /**
     * Counted against powerupMaxDropsPerRound in onZombieKilled and reset at each round start.
     * Test and shared spawns do not add to it.
     */
    private static int dropsThisRound;

    /**
     * Global timer counts in ticks, used outside grief lobbies and for grief players without a
     * team. serverTick decrements them. A value above zero means the effect is active.
     */
    private static int instaKillTicksRemaining;
    private static int fireSaleTicksRemaining;
    private static int doublePointsTicksRemaining;
    private static int infiniteAmmoTicksRemaining;

    // Grief lobbies track timed powerups per team, indexed by team ordinal.
    private static final int[] GRIEF_INSTA_TICKS = new int[2];
    private static final int[] GRIEF_DOUBLE_TICKS = new int[2];
    private static final int[] GRIEF_FIRE_SALE_TICKS = new int[2];
    private static final int[] GRIEF_INFINITE_AMMO_TICKS = new int[2];

    /**
     * Returns -1 for a null player or a player without a grief team, otherwise the team's ordinal.
     * The grief arrays have two slots, so only ordinals 0 and 1 index them.
     */
    private static int indexFor(ServerPlayer player) {
        ZombieLobbyManager.GriefTeam team = player == null ? null : ZombieLobbyManager.getTeam(player.getUUID());
        return team == null ? -1 : team.ordinal();
    }

    /**
     * Outside grief this returns the global counter whatever player is passed. In grief a player
     * without a team gets 0, so that player is never under a team's effect. The next three helpers
     * follow the same pattern.
     */
    private static int instaTicks(ServerPlayer player) {
        if (!ZombieLobbyManager.isGrief()) return instaKillTicksRemaining;
        return indexFor(player) < 0 ? 0 : GRIEF_INSTA_TICKS[indexFor(player)];
    }

    private static int doubleTicks(ServerPlayer player) {
        if (!ZombieLobbyManager.isGrief()) return doublePointsTicksRemaining;
        return indexFor(player) < 0 ? 0 : GRIEF_DOUBLE_TICKS[indexFor(player)];
    }

    private static int fireTicks(ServerPlayer player) {
        if (!ZombieLobbyManager.isGrief()) return fireSaleTicksRemaining;
        return indexFor(player) < 0 ? 0 : GRIEF_FIRE_SALE_TICKS[indexFor(player)];
    }

    private static int infiniteAmmoTicks(ServerPlayer player) {
        if (!ZombieLobbyManager.isGrief()) return infiniteAmmoTicksRemaining;
        return indexFor(player) < 0 ? 0 : GRIEF_INFINITE_AMMO_TICKS[indexFor(player)];
    }

    /**
     * These player-aware checks are what other systems should call in grief lobbies, because the
     * no-argument forms further down read only the global counters.
     */
    public static boolean isFireSaleActiveFor(ServerPlayer player) {
        return fireTicks(player) > 0;
    }

    public static boolean isInstaKillActive(ServerPlayer player) {
        return instaTicks(player) > 0;
    }

    public static boolean isDoublePointsActive(ServerPlayer player) {
        return doubleTicks(player) > 0;
    }

    public static boolean isInfiniteAmmoActive(ServerPlayer player) {
        return infiniteAmmoTicks(player) > 0;
    }

    /**
     * True if the global Double Points timer or either team's timer is running. tickDoublePoints
     * uses it to decide whether to keep any baselines at all.
     */
    private static boolean anyDoubleActive() {
        return doublePointsTicksRemaining > 0
                || GRIEF_DOUBLE_TICKS[0] > 0
                || GRIEF_DOUBLE_TICKS[1] > 0;
    }

    /**
     * Zeroes both team slots of every grief timer. Round-1 resets and endGame call it.
     */
    private static void clearGriefTimers() {
        java.util.Arrays.fill(GRIEF_INSTA_TICKS, 0);
        java.util.Arrays.fill(GRIEF_DOUBLE_TICKS, 0);
        java.util.Arrays.fill(GRIEF_FIRE_SALE_TICKS, 0);
        java.util.Arrays.fill(GRIEF_INFINITE_AMMO_TICKS, 0);
    }

    // Global timer values at the last client sync.
    private static int lastSyncedInstaKillTicks = Integer.MIN_VALUE;
    private static int lastSyncedFireSaleTicks = Integer.MIN_VALUE;
    private static int lastSyncedDoublePointsTicks = Integer.MIN_VALUE;
    private static int lastSyncedInfiniteAmmoTicks = Integer.MIN_VALUE;

    /**
     * Each player's point total at the last doubling check. tickDoublePoints pays out again
     * whatever was gained above this value. Any code that awards points already doubled, or that
     * must not be doubled, moves the baseline afterwards to stop a second payout.
     */
    private static final Map<UUID, Integer> DOUBLE_POINTS_BASELINES = new HashMap<>();

    /**
     * True only while activateNuke is killing enemies, so onZombieKilled skips the drop roll for
     * those deaths. A finally block clears it even if a kill throws.
     */
    private static boolean nukeInProgress;

    private PowerupManager() {
    }

    /**
     * Returns the command names in enum declaration order as an unmodifiable list.
     */
    public static List<String> getCommandNames() {
        List<String> names = new ArrayList<>();
        for (PowerupType type : PowerupType.values()) {
            names.add(type.commandName());
        }
        return List.copyOf(names);
    }

    /**
     * Loads the settings file on the first call. Death Machine reports disabled whenever TaCZ is
     * unavailable, whatever the stored flag says. A null type is treated as disabled.
     */
    public static boolean isPowerupEnabled(PowerupType type) {
        if (type == null) {
            return false;
        }

        ensurePowerupSettingsLoaded();
        if (type == PowerupType.DEATH_MACHINE && !TaczCompatibility.isTaczAvailable()) {
            return false;
        }
        return ENABLED_POWERUPS.getOrDefault(type, true);
    }

    public static boolean isGameplayPowerupSpawnAllowed(PowerupType type) {
        return isGameplayPowerupSpawnAllowed(null, type);
    }

    /**
     * Adds game-state rules on top of the enable flag. Death Machine is blocked while power is
     * required but switched off. Full Power needs at least one equipped field upgrade, but that
     * check runs only when a level is given, so the one-argument overload never blocks Full Power
     * for that reason.
     */
    public static boolean isGameplayPowerupSpawnAllowed(ServerLevel level, PowerupType type) {
        if (!isPowerupEnabled(type)) {
            return false;
        }
        if (type == PowerupType.DEATH_MACHINE && PowerSwitchOffBlock.isPowerRequired() && !PowerSwitchOffBlock.isPowerOn()) {
            return false;
        }
        if (type == PowerupType.FULL_POWER && level != null
                && !FieldUpgradeManager.hasAnyEquippedFieldUpgrade(level.getServer())) {
            return false;
        }
        return true;
    }

    /**
     * Saves the file on every call, even when the value does not change. Returns whether the flag
     * changed: enabling a type that is already enabled saves and returns false.
     */
    public static boolean setPowerupEnabled(PowerupType type, boolean enabled) {
        if (type == null) {
            return false;
        }

        ensurePowerupSettingsLoaded();
        boolean previous = ENABLED_POWERUPS.getOrDefault(type, true);
        ENABLED_POWERUPS.put(type, enabled);
        savePowerupSettings();
        return previous != enabled;
    }

    /**
     * Aims for a spot two blocks ahead along the player's horizontal look. When the player looks
     * almost straight up or down, the horizontal part has squared length below 0.0001 and cannot
     * be normalised, so the facing direction's unit step is used instead. Enable flags are not
     * checked here.
     */
    public static boolean spawnTestDrop(ServerPlayer player, PowerupType type) {
        if (player == null || type == null) {
            return false;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);

        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = new Vec3(player.getDirection().getStepX(), 0.0D, player.getDirection().getStepZ());
        } else {
            horizontal = horizontal.normalize();
        }

        Vec3 requestedPosition = player.position().add(horizontal.scale(2.0D));
        return spawnTestDrop(player, type, requestedPosition);
    }

    /**
     * Returns false when no safe ground is found within the search area. The drop is locked to the
     * requesting player's UUID, so no one else can collect it.
     */
    public static boolean spawnTestDrop(ServerPlayer player, PowerupType type, Vec3 requestedPosition) {
        if (player == null || type == null || requestedPosition == null) {
            return false;
        }

        Vec3 safeDropPosition = findSafePowerupPosition(player.serverLevel(), requestedPosition);
        if (safeDropPosition == null) {
            return false;
        }

        return spawnDrop(
                player.serverLevel(),
                safeDropPosition,
                type,
                player.getUUID()
        );
    }

    /**
     * Uses the same two-blocks-ahead placement as the test drop, but it is gated by the gameplay
     * spawn rules and passes no collector lock, so any eligible joined player can pick it up.
     */
    public static boolean spawnSharedPowerupNearPlayer(ServerPlayer player, PowerupType type) {
        if (player == null || type == null || !isGameplayPowerupSpawnAllowed(player.serverLevel(), type)) {
            return false;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = new Vec3(player.getDirection().getStepX(), 0.0D, player.getDirection().getStepZ());
        } else {
            horizontal = horizontal.normalize();
        }

        Vec3 requestedPosition = player.position().add(horizontal.scale(2.0D));
        Vec3 safeDropPosition = findSafePowerupPosition(player.serverLevel(), requestedPosition);
        if (safeDropPosition == null) {
            return false;
        }

        return spawnDrop(player.serverLevel(), safeDropPosition, type, null);
    }

    /**
     * Checks only the Max Ammo enable flag, not the gameplay rules. If no safe ground exists, the
     * prop is placed at the raw requested position instead of failing.
     */
    public static boolean spawnGuaranteedMaxAmmo(ServerLevel level, Vec3 requestedPosition) {
        if (level == null || requestedPosition == null || !isPowerupEnabled(PowerupType.MAX_AMMO)) {
            return false;
        }

        // Place the Max Ammo prop on safe ground when possible, otherwise at the requested position.
        Vec3 safePosition = findSafePowerupPosition(level, requestedPosition);
        return spawnDrop(level, safePosition == null ? requestedPosition : safePosition, PowerupType.MAX_AMMO);
    }

    /**
     * Creates a Bonus Points prop locked to this player that stores baseAmount. When it is
     * collected, activatePersonalBonusPoints pays that amount to the collector alone, instead of
     * paying 500 to each team member.
     */
    public static boolean spawnPersonalBonusPoints(ServerPlayer player, int baseAmount) {
        if (player == null || baseAmount <= 0 || !isPowerupEnabled(PowerupType.BONUS_POINTS)) {
            return false;
        }

        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.0001D) {
            horizontal = new Vec3(player.getDirection().getStepX(), 0.0D, player.getDirection().getStepZ());
        } else {
            horizontal = horizontal.normalize();
        }

        Vec3 requestedPosition = player.position().add(horizontal.scale(2.0D));
        Vec3 safeDropPosition = findSafePowerupPosition(player.serverLevel(), requestedPosition);
        if (safeDropPosition == null) {
            return false;
        }

        return spawnDrop(
                player.serverLevel(),
                safeDropPosition,
                PowerupType.BONUS_POINTS,
                player.getUUID(),
                baseAmount
        );
    }

    /**
     * Picks uniformly among enabled types, ignoring both the natural drop weights and the gameplay
     * spawn rules. It then places the drop like a normal test drop.
     */
    public static boolean spawnRandomTestDrop(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        List<PowerupType> enabled = new ArrayList<>();
        for (PowerupType type : PowerupType.values()) {
            if (isPowerupEnabled(type)) {
                enabled.add(type);
            }
        }

        if (enabled.isEmpty()) {
            return false;
        }

        PowerupType selected = enabled.get(player.serverLevel().random.nextInt(enabled.size()));
        return spawnTestDrop(player, selected);
    }

    /**
     * A round number of 1 or less counts as a new game and clears every timer, tracked prop, Death
     * Machine session, baseline and the carried team points. Every round then resets the drop
     * count and recomputes the threshold as the configured base times the multiplier raised to
     * (round - 1).
     */
    public static void onRoundStarted(ServerLevel level, int round) {
        ensurePowerupSettingsLoaded();

        if (round <= 1) {
            ZombieWeaponAmmoManager.cancelAllDeathMachines(level.getServer());
            clearGroundPowerups(level.getServer());
            teamCumulativePoints = 0L;
            guaranteedDropArmed = false;
            instaKillTicksRemaining = 0;
            fireSaleTicksRemaining = 0;
            doublePointsTicksRemaining = 0;
            infiniteAmmoTicksRemaining = 0;
            clearGriefTimers();
            DOUBLE_POINTS_BASELINES.clear();
            nukeInProgress = false;
            MysteryBoxManager.resetPowerupState(level);
        }

        dropsThisRound = 0;

        double baseRequired = ZombiesConfig.INSTANCE.powerupBasePointsRequired.get();
        double multiplier = ZombiesConfig.INSTANCE.powerupRoundMultiplier.get();
        // Worked example: a base of 2000 with a multiplier of 1.14 at round 3 gives 2000 * 1.2996
        // = 2599.2.
        double scaled = baseRequired * Math.pow(multiplier, Math.max(0, round - 1));
        // The value is clamped to Integer.MAX_VALUE before rounding up, and the result is at least
        // 1. The 2599.2 from the example becomes 2600.
        requiredPointsThisRound = Math.max(1L, (long) Math.ceil(Math.min(Integer.MAX_VALUE, scaled)));

        // Points carried from earlier rounds can arm a guaranteed drop as soon as the new round
        // starts.
        if (teamCumulativePoints >= requiredPointsThisRound) {
            guaranteedDropArmed = true;
        }

        // A forced sync pushes the cleared or current timers to clients immediately.
        syncPowerupTimers(level, true);

        // Asks ZombieWeaponAmmoManager to schedule a refresh of the held gun for each online
        // participant.
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player != null) {
                ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
            }
        }
    }

    /**
     * Ignores non-positive amounts and points earned while no game is running. For example, a
     * total of 1900 plus 150 gives 2050, which meets a 2000 threshold and arms the next drop.
     */
    public static void addTeamPoints(int amount) {
        if (amount <= 0 || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }

        teamCumulativePoints += amount;

        if (teamCumulativePoints >= requiredPointsThisRound) {
            guaranteedDropArmed = true;
        }
    }

    /**
     * Trial enemies and enemies younger than NATURAL_DROP_MINIMUM_ENEMY_AGE_TICKS are filtered out
     * here, before the position-based overload runs the drop logic.
     */
    public static void onZombieKilled(ServerLevel level, LivingEntity enemy) {
        if (enemy == null || TrialManager.isTrialEnemy(enemy)) {
            return;
        }

        // Enemies killed right after spawning never roll natural drops.
        if (enemy.tickCount < NATURAL_DROP_MINIMUM_ENEMY_AGE_TICKS) {
            return;
        }

        onZombieKilled(level, enemy.position());
    }

    /**
     * Rolls for a drop only while a game and round are active and the per-round cap has not been
     * reached. An armed guaranteed drop skips the random roll. Otherwise the configured percent
     * chance is used, multiplied by the Power Vacuum factor while that Gobblegum is active, with
     * the result capped at 1. A negative factor counts as 0. For example, 2% times 3 gives 6%.
     */
    public static void onZombieKilled(ServerLevel level, Vec3 deathPosition) {
        if (nukeInProgress) {
            // Zombies killed by the Nuke must not roll drops.
            return;
        }

        if (!ZombieLobbyManager.isGameInProgress() || !ZombieRoundManager.isRoundActive()) {
            return;
        }

        int maxDrops = ZombiesConfig.INSTANCE.powerupMaxDropsPerRound.get();
        if (dropsThisRound >= maxDrops) {
            return;
        }

        boolean guaranteed = guaranteedDropArmed;
        double randomChance = ZombiesConfig.INSTANCE.powerupRandomDropChancePercent.get() / 100.0D;

        if (GobblegumManager.isPowerVacuumActive()) {
            randomChance = Math.min(
                    1.0D,
                    randomChance * Math.max(0.0D, ZombiesConfig.INSTANCE.gobblegumPowerVacuumDropChanceMultiplier.get())
            );
        }

        // The random roll happens only when no guaranteed drop is armed.
        boolean randomDrop = !guaranteed && level.random.nextDouble() < randomChance;

        if (!guaranteed && !randomDrop) {
            return;
        }

        // Returns null when no type is eligible or all weights total zero. No drop is made and
        // nothing is counted.
        PowerupType type = choosePowerup(level);
        if (type == null) {
            return;
        }

        // A drop counts toward the cap only if the entity was actually spawned. A guaranteed drop
        // spends one threshold from the carried points and re-arms if enough remain. For example,
        // 4500 with a 2000 threshold leaves 2500 and stays armed, and the next guaranteed drop
        // leaves 500 and disarms.
        if (spawnDrop(level, deathPosition, type)) {
            dropsThisRound++;

            if (guaranteed) {
                teamCumulativePoints = Math.max(0L, teamCumulativePoints - requiredPointsThisRound);
                guaranteedDropArmed = teamCumulativePoints >= requiredPointsThisRound;
            }
        }
    }

    /**
     * The order within each tick matters. Prop pickup runs first, so timers set by a pickup this
     * tick start counting down in the same call. Double Points then doubles any fresh gains before
     * the Double Points counters are decremented. Grief team timers are handled before the global
     * ones.
     */
    public static void serverTick(ServerLevel level) {
        tickDrops(level);
        tickDoublePoints(level);
        if (ZombieLobbyManager.isGrief()) {
            // Both team slots are decremented, stopping at zero.
            for (int i = 0; i < 2; i++) {
                if (GRIEF_INSTA_TICKS[i] > 0) {
                    GRIEF_INSTA_TICKS[i]--;
                }
                if (GRIEF_DOUBLE_TICKS[i] > 0) {
                    GRIEF_DOUBLE_TICKS[i]--;
                }
                if (GRIEF_FIRE_SALE_TICKS[i] > 0) {
                    GRIEF_FIRE_SALE_TICKS[i]--;
                }
                if (GRIEF_INFINITE_AMMO_TICKS[i] > 0) {
                    GRIEF_INFINITE_AMMO_TICKS[i]--;
                }
            }

            // Grief Infinite Ammo keeps each owning team's held TaCZ gun topped up every tick.
            for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null && isInfiniteAmmoActive(player)) {
                    refillInfiniteAmmoHeldWeapon(player);
                }
            }

            // Begin the global Fire Sale cleanup only once BOTH teams' Fire Sale
            // timers have expired.
            if (MysteryBoxManager.isFireSaleActive()
                    && GRIEF_FIRE_SALE_TICKS[0] == 0
                    && GRIEF_FIRE_SALE_TICKS[1] == 0) {
                MysteryBoxManager.beginFireSaleCleanup(level);
            }
        }

        // Global timers are decremented after the grief block. Insta-Kill needs no extra work when
        // it ends.
        if (instaKillTicksRemaining > 0) {
            instaKillTicksRemaining--;
        }

        if (doublePointsTicksRemaining > 0) {
            doublePointsTicksRemaining--;
            // When the global Double Points timer reaches zero, all baselines are cleared, so a
            // later activation starts from fresh totals.
            if (doublePointsTicksRemaining == 0) {
                DOUBLE_POINTS_BASELINES.clear();
            }
        }

        // While global Infinite Ammo runs, every online joined player's held gun has its magazine
        // refilled every tick.
        if (infiniteAmmoTicksRemaining > 0) {
            infiniteAmmoTicksRemaining--;

            for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player != null) {
                    refillInfiniteAmmoHeldWeapon(player);
                }
            }
        }

        if (fireSaleTicksRemaining > 0) {
            fireSaleTicksRemaining--;

            // Cleanup starts exactly on the tick the global Fire Sale counter changes from 1 to 0.
            if (fireSaleTicksRemaining == 0) {
                MysteryBoxManager.beginFireSaleCleanup(level);
            }
        }

        // Runs every tick whatever the timers show, so the Mystery Box can advance its own Fire
        // Sale state.
        MysteryBoxManager.tickFireSale(level);

        // Resync the countdowns to clients every 10 ticks.
        if (level.getGameTime() % 10L == 0L) {
            syncPowerupTimers(level, false);
        }
    }

    /**
     * Resets the same state as a round-1 start. It also puts the threshold back to 2000 and the
     * per-round drop count to zero, then forces a sync so clients clear their timer displays.
     */
    public static void endGame(ServerLevel level) {
        ZombieWeaponAmmoManager.cancelAllDeathMachines(level.getServer());
        clearGroundPowerups(level.getServer());
        teamCumulativePoints = 0L;
        requiredPointsThisRound = 2000L;
        guaranteedDropArmed = false;
        dropsThisRound = 0;
        instaKillTicksRemaining = 0;
        fireSaleTicksRemaining = 0;
        doublePointsTicksRemaining = 0;
        infiniteAmmoTicksRemaining = 0;
        clearGriefTimers();
        DOUBLE_POINTS_BASELINES.clear();
        nukeInProgress = false;
        MysteryBoxManager.resetPowerupState(level);
        syncPowerupTimers(level, true);
    }

    /**
     * Removes every ground-powerup visual at once.
     *
     * @return the number of distinct entities discarded.
     */
    public static int clearGroundPowerups(MinecraftServer server) {
        // Works in two passes. The first pass discards each tracked prop from the first level that
        // holds its entity and then clears the tracking list. The second pass scans every level
        // for item displays tagged "zombies_powerup" and discards any that are left. The set of
        // UUIDs keeps an entity found by both passes from being counted twice.
        if (server == null) {
            return 0;
        }

        int removedCount = 0;
        Set<UUID> removedEntities = new HashSet<>();
        for (PowerupDrop drop : ACTIVE_DROPS) {
            for (ServerLevel level : server.getAllLevels()) {
                Entity entity = level.getEntity(drop.displayEntityId);
                if (entity == null) {
                    continue;
                }

                if (!entity.isRemoved()) {
                    entity.discard();
                    if (removedEntities.add(entity.getUUID())) {
                        removedCount++;
                    }
                }
                // Stops searching other levels once the entity is found, even if it was already
                // removed and so was not counted.
                break;
            }
        }
        ACTIVE_DROPS.clear();

        // Also remove tagged powerup displays that are no longer tracked.
        for (ServerLevel level : server.getAllLevels()) {
            // Tagged entities are collected first and discarded afterwards, so the level's entity
            // iteration is not changed while it is being walked.
            List<Entity> orphanedDisplays = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Display.ItemDisplay && entity.getTags().contains("zombies_powerup")) {
                    orphanedDisplays.add(entity);
                }
            }
            for (Entity entity : orphanedDisplays) {
                if (!entity.isRemoved()) {
                    entity.discard();
                }
                // In this pass an entity that was already removed is still counted, as long as it
                // was not seen before.
                if (removedEntities.add(entity.getUUID())) {
                    removedCount++;
                }
            }
        }
        return removedCount;
    }

    /**
     * These overloads read only the global counters and ignore grief team timers.
     */
    public static boolean isInstaKillActive() {
        return instaKillTicksRemaining > 0;
    }

    public static boolean isDoublePointsActive() {
        return doublePointsTicksRemaining > 0;
    }

    /**
     * Runs at HIGHEST priority so the damage is replaced before lower-priority listeners see the
     * event. Only positive damage to zombies damage targets is considered. The attacker is
     * resolved through resolvePlayer, and a participant under Insta-Kill has the amount set to one
     * million.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRoundEnemyDamaged(LivingIncomingDamageEvent event) {
        if (event.getAmount() <= 0.0F || !TaczCompatibility.isZombiesDamageTarget(event.getEntity())) {
            return;
        }

        ServerPlayer player = resolvePlayer(event.getSource());
        if (player != null && isInstaKillActive(player) && ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            event.setAmount(1_000_000.0F);
        }
    }

    /**
     * Sweeps tracked props within the radius and tries to activate each one. The comparison uses
     * squared distance, so a radius of 4 compares against 16. A prop that is missing from this
     * level, out of range or locked to a different collector is skipped but stays tracked. A
     * failed activation leaves the prop on the ground.
     */
    public static void collectPowerupsNear(ServerPlayer collector, Vec3 center, double radius) {
        if (collector == null || center == null || radius <= 0.0D || !(collector.level() instanceof ServerLevel level)) {
            return;
        }

        double radiusSquared = radius * radius;
        Iterator<PowerupDrop> iterator = ACTIVE_DROPS.iterator();

        while (iterator.hasNext()) {
            PowerupDrop drop = iterator.next();
            Entity entity = level.getEntity(drop.displayEntityId);

            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                continue;
            }

            if (display.position().distanceToSqr(center) > radiusSquared) {
                continue;
            }
            if (drop.testCollectorId != null && !drop.testCollectorId.equals(collector.getUUID())) {
                continue;
            }

            // A Gobblegum multiplier above 1 lengthens timed effects. onTimedPowerupActivated is
            // called only after the activation succeeds.
            int durationMultiplier = GobblegumManager.getTimedPowerupDurationMultiplier(collector, drop.type);
            boolean doubledDuration = durationMultiplier > 1;

            // A Bonus Points prop with a stored personal amount pays only the collector. Every
            // other prop goes through the shared activatePowerup path.
            boolean activated = drop.personalBonusPointsAmount > 0 && drop.type == PowerupType.BONUS_POINTS
                    ? activatePersonalBonusPoints(level, collector, drop.personalBonusPointsAmount)
                    : activatePowerup(level, collector, drop.type, durationMultiplier);
            if (!activated) {
                continue;
            }
            if (doubledDuration) {
                GobblegumManager.onTimedPowerupActivated(collector);
            }

            display.discard();
            iterator.remove();
        }
    }

    /**
     * Runs once per tick for the given level. For each prop it checks for a touching collector,
     * then spins the prop, counts down its lifetime, applies the flicker and discards it when the
     * lifetime runs out. A successful pickup ends processing for that prop in the same tick.
     */
    private static void tickDrops(ServerLevel level) {
        Iterator<PowerupDrop> iterator = ACTIVE_DROPS.iterator();

        while (iterator.hasNext()) {
            PowerupDrop drop = iterator.next();
            Entity entity = level.getEntity(drop.displayEntityId);

            // A prop whose display cannot be found in this level, or has been removed, stops being
            // tracked.
            if (!(entity instanceof Display.ItemDisplay display) || entity.isRemoved()) {
                iterator.remove();
                continue;
            }

            ServerPlayer collector = findTouchingPlayer(level, display.position(), drop.testCollectorId);

            if (collector != null) {
                int durationMultiplier = GobblegumManager.getTimedPowerupDurationMultiplier(collector, drop.type);
                boolean doubledDuration = durationMultiplier > 1;

                boolean activated = drop.personalBonusPointsAmount > 0 && drop.type == PowerupType.BONUS_POINTS
                        ? activatePersonalBonusPoints(level, collector, drop.personalBonusPointsAmount)
                        : activatePowerup(level, collector, drop.type, durationMultiplier);
                if (activated) {
                    if (doubledDuration) {
                        GobblegumManager.onTimedPowerupActivated(collector);
                    }
                    display.discard();
                    iterator.remove();
                    continue;
                }
            }

            // The modulo keeps the yaw within 0 to 360 degrees.
            display.setYRot((display.getYRot() + POWERUP_ROTATION_DEGREES_PER_TICK) % 360.0F);

            drop.ticksRemaining--;

            // Above 100 remaining ticks the prop stays visible. Below that, visibility follows
            // integer division by 10: at 95 ticks, 95 / 10 = 9 is odd, so the prop is hidden; at
            // 89 ticks, 8 is even, so it shows.
            boolean flickering = drop.ticksRemaining <= POWERUP_FLICKER_TICKS;
            boolean visible = !flickering || ((drop.ticksRemaining / 10) % 2 == 0);
            display.setInvisible(!visible);
            // Glow follows visibility so no outline shows while the prop is hidden.
            display.setGlowingTag(visible);

            if (drop.ticksRemaining <= 0) {
                display.discard();
                iterator.remove();
            }
        }
    }

    /**
     * Searches square rings of radius 0, 1 and then 2 blocks around the requested block. Each
     * column is scanned from 3 blocks above down to 8 below for a spot where the feet and head
     * blocks have no collision and the block below does. It returns the candidate closest to the
     * requested point in the first ring that has any candidate, or null if none of the three rings
     * has one.
     */
    private static Vec3 findSafePowerupPosition(ServerLevel level, Vec3 requestedPosition) {
        BlockPos requested = BlockPos.containing(requestedPosition);
        Vec3 bestPosition = null;
        double bestDistance = Double.MAX_VALUE;

        for (int horizontalRadius = 0; horizontalRadius <= 2; horizontalRadius++) {
            for (int xOffset = -horizontalRadius; xOffset <= horizontalRadius; xOffset++) {
                for (int zOffset = -horizontalRadius; zOffset <= horizontalRadius; zOffset++) {
                    // Interior cells are skipped so each ring visits only its perimeter. Radius 1
                    // checks 8 columns and radius 2 checks 16, which is 5x5 minus 3x3.
                    if (horizontalRadius > 0
                            && Math.abs(xOffset) != horizontalRadius
                            && Math.abs(zOffset) != horizontalRadius) {
                        continue;
                    }

                    // The scan goes downward and the first match ends the column, so the highest
                    // standable spot in a column wins.
                    for (int yOffset = 3; yOffset >= -8; yOffset--) {
                        BlockPos feetPos = requested.offset(xOffset, yOffset, zOffset);
                        BlockPos headPos = feetPos.above();
                        BlockPos groundPos = feetPos.below();

                        boolean emptyAtFeet = level.getBlockState(feetPos).getCollisionShape(level, feetPos).isEmpty();
                        boolean emptyAtHead = level.getBlockState(headPos).getCollisionShape(level, headPos).isEmpty();
                        VoxelShape groundShape = level.getBlockState(groundPos).getCollisionShape(level, groundPos);
                        boolean supported = !groundShape.isEmpty();

                        if (!emptyAtFeet || !emptyAtHead || !supported) {
                            continue;
                        }

                        // The prop rests on the top of the ground's collision shape. Ground at
                        // y=64 gives 65.0 for a full block and 64.5 for a bottom slab.
                        double supportY = groundPos.getY() + groundShape.max(Direction.Axis.Y);
                        Vec3 candidate = new Vec3(
                                feetPos.getX() + 0.5D,
                                supportY,
                                feetPos.getZ() + 0.5D
                        );
                        // Distance is measured to the exact requested vector, not the block
                        // centre. Among equal distances the first candidate found is kept.
                        double distance = candidate.distanceToSqr(requestedPosition);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            bestPosition = candidate;
                        }
                        break;
                    }
                }
            }

            // Returning at the first ring with a hit means an inner ring always wins, even if a
            // spot in an outer ring lies closer to the exact requested point.
            if (bestPosition != null) {
                return bestPosition;
            }
        }

        return null;
    }

    /**
     * Shorter overloads for drops with no collector lock and no personal bonus amount.
     */
    private static boolean spawnDrop(ServerLevel level, Vec3 deathPosition, PowerupType type) {
        return spawnDrop(level, deathPosition, type, null);
    }

    private static boolean spawnDrop(ServerLevel level, Vec3 deathPosition, PowerupType type, UUID testCollectorId) {
        return spawnDrop(level, deathPosition, type, testCollectorId, 0);
    }

    /**
     * Grounds the position again, falling back to the raw position if needed. It then builds a
     * full-bright, glowing ground-mode item display with a per-type scale and height, tags it,
     * gives it a random yaw and adds it to the level. The prop is tracked with its lifetime only
     * after the level accepts the entity, so a rejected spawn returns false and leaves nothing
     * behind.
     */
    private static boolean spawnDrop(ServerLevel level, Vec3 deathPosition, PowerupType type, UUID testCollectorId, int personalBonusPointsAmount) {
        Vec3 groundedPosition = findSafePowerupPosition(level, deathPosition);
        if (groundedPosition == null) {
            groundedPosition = deathPosition;
        }

        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);

        if (display == null) {
            return false;
        }

        // The entity's current data is saved, the display keys are overwritten, and the result is
        // loaded back. This sets the display fields through the same keys the entity reads from
        // saved data.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());

        tag.putString("item_display", "ground");

        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);

        tag.putBoolean("Glowing", true);
        // Death Machine gets a different glow colour override from every other type.
        tag.putInt("glow_color_override", type == PowerupType.DEATH_MACHINE ? 0x3399FF : 0x39FF14);

        CompoundTag transformation = new CompoundTag();
        // Translation is zero and both rotations are the identity quaternion (0, 0, 0, 1), so
        // scale is the only transform that changes.
        transformation.put("translation", floatList(0.0F, 0.0F, 0.0F));
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        float displayScale = getDisplayScale(type);
        transformation.put("scale", floatList(displayScale, displayScale, displayScale));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);

        display.load(tag);
        display.getSlot(0).set(type.displayStack());
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        // This tag is what clearGroundPowerups uses to find props that are no longer in the
        // tracking list.
        display.addTag("zombies_powerup");
        display.setPos(groundedPosition.x, groundedPosition.y + getDisplayYOffset(type), groundedPosition.z);
        display.setYRot(level.random.nextFloat() * 360.0F);
        display.setGlowingTag(true);

        if (!level.addFreshEntity(display)) {
            return false;
        }

        // Configured seconds times 20 ticks, with at least 1 tick. For example, 30 seconds gives
        // 600 ticks and 0 seconds gives 1 tick.
        int lifetimeTicks = Math.max(1, ZombiesConfig.INSTANCE.powerupDropLifetimeSeconds.get() * 20);
        ACTIVE_DROPS.add(new PowerupDrop(display.getUUID(), type, lifetimeTicks, testCollectorId, personalBonusPointsAmount));
        return true;
    }

    private static float getDisplayScale(PowerupType type) {
        if (type == PowerupType.NUKE) {
            return NUKE_DISPLAY_SCALE;
        }

        if (type == PowerupType.FIRE_SALE) {
            return FIRE_SALE_DISPLAY_SCALE;
        }

        if (type == PowerupType.MAX_AMMO) {
            return MAX_AMMO_DISPLAY_SCALE;
        }

        if (type == PowerupType.FULL_POWER) {
            return FULL_POWER_DISPLAY_SCALE;
        }

        if (type == PowerupType.PACK_A_PUNCH) {
            return PACK_A_PUNCH_DISPLAY_SCALE;
        }

        return BONUS_POINTS_DISPLAY_SCALE;
    }

    private static double getDisplayYOffset(PowerupType type) {
        return switch (type) {
            case NUKE -> NUKE_DISPLAY_Y_OFFSET;
            case FIRE_SALE -> FIRE_SALE_DISPLAY_Y_OFFSET;
            case BONUS_POINTS -> BONUS_POINTS_DISPLAY_Y_OFFSET;
            case DOUBLE_POINTS -> DOUBLE_POINTS_DISPLAY_Y_OFFSET;
            case FULL_POWER -> FULL_POWER_DISPLAY_Y_OFFSET;
            case FREE_PERK -> FREE_PERK_DISPLAY_Y_OFFSET;
            case PACK_A_PUNCH -> PACK_A_PUNCH_DISPLAY_Y_OFFSET;
            default -> POWERUP_DISPLAY_Y_OFFSET;
        };
    }

    /**
     * Builds a ListTag of FloatTags in argument order, the form used here for the translation,
     * rotation and scale entries of the transformation.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();

        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }

        return list;
    }

    /**
     * Builds the pickup box around the display position. A locked prop checks only its owner:
     * online, in this level, alive, not spectating and intersecting the box. An unlocked prop
     * returns the first joined player in iteration order who meets the same tests and is also not
     * bled out.
     */
    private static ServerPlayer findTouchingPlayer(ServerLevel level, Vec3 position, UUID testCollectorId) {
        AABB pickupBox = new AABB(
                position.x - PICKUP_HALF_WIDTH,
                position.y - 0.35D,
                position.z - PICKUP_HALF_WIDTH,
                position.x + PICKUP_HALF_WIDTH,
                position.y + 1.35D,
                position.z + PICKUP_HALF_WIDTH
        );

        if (testCollectorId != null) {
            ServerPlayer testCollector = level.getServer().getPlayerList().getPlayer(testCollectorId);

            if (testCollector != null
                    && testCollector.level() == level
                    && testCollector.isAlive()
                    && !testCollector.isSpectator()
                    && testCollector.getBoundingBox().intersects(pickupBox)) {
                return testCollector;
            }

            return null;
        }

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player != null
                    && player.level() == level
                    && player.isAlive()
                    && !player.isSpectator()
                    && !ZombieSpectateHandler.isBledOut(playerId)
                    && player.getBoundingBox().intersects(pickupBox)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Builds the eligible list from the gameplay spawn rules, with Fire Sale also needing the
     * Mystery Box's Fire Sale drop eligibility. It then does a weighted pick. With weights of 10,
     * 5 and 15 for three eligible types, the total is 30: rolls 0 to 9 pick the first, 10 to 14
     * the second and 15 to 29 the third. A total of zero or less returns null.
     */
    private static PowerupType choosePowerup(ServerLevel level) {
        List<PowerupType> eligible = new ArrayList<>();

        for (PowerupType type : PowerupType.values()) {
            if (isGameplayPowerupSpawnAllowed(level, type)
                    && (type != PowerupType.FIRE_SALE || MysteryBoxManager.isFireSaleDropEligible(level))) {
                eligible.add(type);
            }
        }

        if (eligible.isEmpty()) {
            return null;
        }

        int totalWeight = 0;

        for (PowerupType type : eligible) {
            totalWeight += getNaturalDropWeight(type);
        }

        if (totalWeight <= 0) {
            return null;
        }

        int roll = level.random.nextInt(totalWeight);

        for (PowerupType type : eligible) {
            int weight = getNaturalDropWeight(type);

            if (roll < weight) {
                return type;
            }

            roll -= weight;
        }

        // Returned only if the weighted walk ends without a match.
        return eligible.get(eligible.size() - 1);
    }

    /**
     * Natural drop weight for each type, read from config on each call. The switch covers every
     * constant, so no default branch is needed.
     */
    private static int getNaturalDropWeight(PowerupType type) {
        return switch (type) {
            case INSTA_KILL -> ZombiesConfig.INSTANCE.powerupInstaKillNaturalDropWeight.get();
            case NUKE -> ZombiesConfig.INSTANCE.powerupNukeNaturalDropWeight.get();
            case FIRE_SALE -> ZombiesConfig.INSTANCE.powerupFireSaleNaturalDropWeight.get();
            case BONUS_POINTS -> ZombiesConfig.INSTANCE.powerupBonusPointsNaturalDropWeight.get();
            case DOUBLE_POINTS -> ZombiesConfig.INSTANCE.powerupDoublePointsNaturalDropWeight.get();
            case MAX_AMMO -> ZombiesConfig.INSTANCE.powerupMaxAmmoNaturalDropWeight.get();
            case FULL_POWER -> ZombiesConfig.INSTANCE.powerupFullPowerNaturalDropWeight.get();
            case DEATH_MACHINE -> ZombiesConfig.INSTANCE.powerupDeathMachineNaturalDropWeight.get();
            case FREE_PERK -> ZombiesConfig.INSTANCE.powerupFreePerkNaturalDropWeight.get();
            case INFINITE_AMMO -> ZombiesConfig.INSTANCE.powerupInfiniteAmmoNaturalDropWeight.get();
            case PACK_A_PUNCH -> ZombiesConfig.INSTANCE.powerupPackAPunchNaturalDropWeight.get();
        };
    }

    /**
     * Applies one powerup and returns whether the prop should be consumed. It returns false,
     * leaving the prop on the ground, when a Fire Sale cannot start, Full Power fills nothing,
     * Death Machine has no collector or Free Perk finds no recipient. After a success it announces
     * the powerup (unless Tactical Diffusion stopped a Nuke), plays the pickup sound, sends
     * instant-pickup notices and forces a timer sync.
     */
    private static boolean activatePowerup(ServerLevel level, ServerPlayer collector, PowerupType type, int durationMultiplier) {
        int safeDurationMultiplier = Math.max(1, durationMultiplier);
        boolean tacticalDiffusion = false;

        switch (type) {
            case INSTA_KILL -> {
                // Configured seconds times 20 times the multiplier, with at least 1 tick. For
                // example, 30 seconds with a x2 multiplier gives 1200 ticks.
                int duration = Math.max(1, ZombiesConfig.INSTANCE.instaKillDurationSeconds.get() * 20 * safeDurationMultiplier);
                int index = indexFor(collector);
                // The timer is overwritten, not added to. Collecting the same effect while it is
                // still running restarts it at the full duration instead of stacking.
                if (ZombieLobbyManager.isGrief() && index >= 0) {
                    GRIEF_INSTA_TICKS[index] = duration;
                } else {
                    instaKillTicksRemaining = duration;
                }
            }
            // activateNuke returns true only when Tactical Diffusion defused the Nuke. That value
            // later stops the normal chat announcement.
            case NUKE -> tacticalDiffusion = activateNuke(level, collector);
            case FIRE_SALE -> {
                // If a Fire Sale is already running, only its timer is refreshed. If it must be
                // started and the Mystery Box refuses, the prop stays.
                if (!MysteryBoxManager.isFireSaleActive()) {
                    if (!MysteryBoxManager.activateFireSale(level)) {
                        return false;
                    }
                }
                int duration = Math.max(1, ZombiesConfig.INSTANCE.fireSaleDurationSeconds.get() * 20 * safeDurationMultiplier);
                int index = indexFor(collector);
                if (ZombieLobbyManager.isGrief() && index >= 0) {
                    GRIEF_FIRE_SALE_TICKS[index] = duration;
                } else {
                    fireSaleTicksRemaining = duration;
                }
            }
            case BONUS_POINTS -> activateBonusPoints(level, collector);
            case DOUBLE_POINTS -> {
                // Double Points uses the fixed 600-tick duration times the multiplier. Its config
                // is not read.
                int duration = DOUBLE_POINTS_DURATION_TICKS * safeDurationMultiplier;
                int index = indexFor(collector);
                if (ZombieLobbyManager.isGrief() && index >= 0) {
                    GRIEF_DOUBLE_TICKS[index] = duration;
                } else {
                    doublePointsTicksRemaining = duration;
                }
                // Start the point baselines at activation so only newly earned
                // points are doubled.
                rebuildDoublePointsBaselines(level);
            }
            case MAX_AMMO -> activateMaxAmmo(level, collector);
            case FULL_POWER -> {
                // Fills the equipped field upgrades for the collector's UUID, or passes null when
                // there is no collector. A result of zero or less leaves the prop on the ground.
                if (FieldUpgradeManager.fillAllEquippedFieldUpgrades(
                        level.getServer(), collector == null ? null : collector.getUUID()) <= 0) {
                    return false;
                }
            }
            case DEATH_MACHINE -> {
                if (collector == null) {
                    return false;
                }
                // Death Machine is a TaCZ-only buff. When TaCZ is unavailable,
                // the powerup is still consumed so it does not stay on the ground.
                if (!TaczCompatibility.isTaczAvailable()) {
                    collector.displayClientMessage(Component.literal("§cDeath Machine requires TaCZ."), true);
                    return true;
                }

                // A failed activation only shows a message. The case still falls through to a
                // successful return, so the prop is consumed.
                if (!ZombieWeaponAmmoManager.activateDeathMachine(collector, DEATH_MACHINE_DURATION_TICKS)) {
                    collector.displayClientMessage(Component.literal("§cDeath Machine could not find the TaCZ M134 Minigun definition."), true);
                }
            }
            // Each team recipient who is online, not removed and not bled out gets one random
            // missing perk, ignoring the perk limit. A recipient who already owns every perk gets
            // a message. If nobody qualifies, the prop stays.
            case FREE_PERK -> {
                boolean foundParticipant = false;

                for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
                    ServerPlayer participant = level.getServer().getPlayerList().getPlayer(playerId);

                    if (participant != null
                            && ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)
                            && !participant.isRemoved()
                            && !ZombieSpectateHandler.isBledOut(playerId)) {
                        foundParticipant = true;

                        if (!ZombiePerkManager.grantRandomMissingPerkIgnoringLimit(participant)) {
                            participant.displayClientMessage(Component.literal("§eYou already own every available perk."), true);
                        }
                    }
                }

                if (!foundParticipant) {
                    return false;
                }
            }
            // In grief with a known collector, the collector's team slot is set if the collector
            // has a team, and team recipients' guns are filled at once. Otherwise the global timer
            // is set and every joined player's gun is filled. A collector outside the game is also
            // filled directly. A recipient who is not online resolves to null, and the refill
            // helper ignores it.
            case INFINITE_AMMO -> {
                int duration = INFINITE_AMMO_DURATION_TICKS * safeDurationMultiplier;
                if (ZombieLobbyManager.isGrief() && collector != null) {
                    int index = indexFor(collector);
                    if (index >= 0) {
                        GRIEF_INFINITE_AMMO_TICKS[index] = duration;
                    }
                    for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
                        if (!ZombieLobbyManager.isTeamRecipient(collector.getUUID(), id)) {
                            continue;
                        }
                        ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(id);
                        refillInfiniteAmmoHeldWeapon(recipient);
                    }
                } else {
                    infiniteAmmoTicksRemaining = duration;

                    for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
                        ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(id);
                        refillInfiniteAmmoHeldWeapon(recipient);
                    }

                    if (collector != null && !ZombieLobbyManager.isPlayerInGame(collector.getUUID())) {
                        refillInfiniteAmmoHeldWeapon(collector);
                    }
                }
            }
            // Without a collector nothing is upgraded, but the prop still counts as collected.
            case PACK_A_PUNCH -> {
                if (collector != null) {
                    activatePackAPunchPowerup(collector);
                }
            }
        }

        // When the Nuke was defused, activateNuke has already sent its own chat messages.
        if (!tacticalDiffusion) {
            broadcastActivation(level, type, collector);
        }
        // Only types with a sound-pack key play a sound. Free Perk, Infinite Ammo and Pack-a-Punch
        // get null and stay silent here.
        String soundPackKey = getPickupSoundPackKey(type);
        if (soundPackKey != null) {
            // In grief only the collector's own team hears the pickup sound.
            if (ZombieLobbyManager.isGrief() && collector != null) {
                for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
                    if (!ZombieLobbyManager.sameTeam(collector.getUUID(), id)) {
                        continue;
                    }
                    ServerPlayer recipient = level.getServer().getPlayerList().getPlayer(id);
                    if (recipient != null) {
                        ZombieSoundPack.playForPlayer(recipient, soundPackKey, net.minecraft.sounds.SoundSource.AMBIENT, 1.0F);
                    }
                }
            } else {
                ZombieSoundPack.playForJoinedPlayers(level, soundPackKey, net.minecraft.sounds.SoundSource.AMBIENT, 1.0F);
            }
        }
        // notifyInstantPowerupPickup filters by type itself, so calling it for timed powerups does
        // nothing.
        notifyInstantPowerupPickup(level, collector, type, false);
        // A forced sync makes a newly set timer show on clients at once instead of at the next
        // 10-tick sync.
        syncPowerupTimers(level, true);
        return true;
    }

    /** Notifies clients of a pickup of an instant (untimed) powerup. */
    private static void notifyInstantPowerupPickup(ServerLevel level, ServerPlayer collector, PowerupType type, boolean personalOnly) {
        // Only untimed powerups produce an instant-activation payload. Insta-Kill, Fire Sale,
        // Double Points, Death Machine and Infinite Ammo return here.
        if (type != PowerupType.NUKE
                && type != PowerupType.BONUS_POINTS
                && type != PowerupType.MAX_AMMO
                && type != PowerupType.FULL_POWER
                && type != PowerupType.FREE_PERK
                && type != PowerupType.PACK_A_PUNCH) {
            return;
        }

        PowerupInstantActivationPayload payload = new PowerupInstantActivationPayload(type.commandName());
        // Personal pickups notify just the collector.
        if (personalOnly) {
            if (collector != null) {
                PacketDistributor.sendToPlayer(collector, payload);
            }
            return;
        }

        // Shared pickups notify each online team recipient, as decided by isTeamRecipient for the
        // collector's UUID (or null when there is no collector).
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, payload);
            }
        }
    }

    /** Maps a collected Powerup item to its sound-pack event. */
    private static String getPickupSoundPackKey(PowerupType type) {
        // For every type that has a key, the key equals its command name.
        if (type == null) {
            return null;
        }

        return switch (type) {
            case INSTA_KILL -> "instakill";
            case NUKE -> "nuke";
            case FIRE_SALE -> "firesale";
            case BONUS_POINTS -> "bonuspoints";
            case DOUBLE_POINTS -> "doublepoints";
            case MAX_AMMO -> "maxammo";
            case FULL_POWER -> "fullpower";
            case DEATH_MACHINE -> "deathmachine";
            default -> null;
        };
    }

    /**
     * Collects the team recipients and adds the collector if the collector is in this level; the
     * set removes duplicates. Each recipient who is online and in this level gets TaCZ reserves,
     * weapon reserves and any stored Death Machine weapon refilled. Marking the inventory changed
     * and broadcasting both menus sends the new counts to the client.
     */
    private static void activateMaxAmmo(ServerLevel level, ServerPlayer collector) {
        Set<UUID> recipients = new HashSet<>();

        for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), id)) {
                recipients.add(id);
            }
        }

        if (collector != null && collector.level() == level) {
            recipients.add(collector.getUUID());
        }

        for (UUID playerId : recipients) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player != null && player.level() == level) {
                TaczCompatibility.refillMaxAmmoReserves(player);
                ZombieWeaponAmmoManager.refillAllWeaponReserves(player);
                ZombieWeaponAmmoManager.refillDeathMachineStoredWeapon(player);
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Pays the stored amount to the collector alone, doubled if that player's Double Points is
     * active, and syncs the HUD. The chat announcement still goes to all team recipients, while
     * the instant notice goes only to the collector. Unlike activatePowerup it plays no sound and
     * does not resync timers.
     */
    private static boolean activatePersonalBonusPoints(ServerLevel level, ServerPlayer collector, int baseAmount) {
        if (collector == null || baseAmount <= 0) {
            return false;
        }

        awardPowerupPoints(collector, baseAmount);
        ZombieRoundManager.syncHud(level);
        broadcastActivation(level, PowerupType.BONUS_POINTS, collector);
        notifyInstantPowerupPickup(level, collector, PowerupType.BONUS_POINTS, true);
        return true;
    }

    /** Starts Double Points at zero active bonus for a single player. */
    public static void resetDoublePointsBaseline(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Setting the baseline to the current total means points earned before this call are never
        // doubled. A player without active Double Points has the baseline dropped.
        if (isDoublePointsActive(player)) {
            DOUBLE_POINTS_BASELINES.put(player.getUUID(), ZombiePlayerStats.getPoints(player));
        } else {
            DOUBLE_POINTS_BASELINES.remove(player.getUUID());
        }
    }

    /**
     * Pays BONUS_POINTS_AMOUNT through awardPowerupPoints to every online team recipient, then
     * syncs the HUD once for all of them.
     */
    private static void activateBonusPoints(ServerLevel level, ServerPlayer collector) {
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player == null) {
                continue;
            }

            awardPowerupPoints(player, BONUS_POINTS_AMOUNT);
        }

        ZombieRoundManager.syncHud(level);
    }

    /**
     * Doubles the award directly while Double Points is active. It then moves the baseline to the
     * new total, so tickDoublePoints sees no gain and does not double it again. For example, 500
     * under Double Points adds 1000 and the popup shows "+1000 pts". The award also counts toward
     * the guaranteed-drop threshold.
     */
    private static void awardPowerupPoints(ServerPlayer player, int baseAmount) {
        int multiplier = isDoublePointsActive(player) ? 2 : 1;
        int awardedAmount = Math.max(0, baseAmount) * multiplier;

        if (awardedAmount <= 0) {
            return;
        }

        ZombiePlayerStats.addPointsSilent(player, awardedAmount);
        addTeamPoints(awardedAmount);

        if (isDoublePointsActive(player)) {
            DOUBLE_POINTS_BASELINES.put(player.getUUID(), ZombiePlayerStats.getPoints(player));
        }

        PacketDistributor.sendToPlayer(
                player,
                new ZombiePointPopupPayload("+" + awardedAmount + " pts")
        );
    }

    /**
     * Replaces all baselines with the current totals of every online joined player, the other
     * grief team included.
     */
    private static void rebuildDoublePointsBaselines(ServerLevel level) {
        DOUBLE_POINTS_BASELINES.clear();

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }

            DOUBLE_POINTS_BASELINES.put(playerId, ZombiePlayerStats.getPoints(player));
        }
    }

    /**
     * Doubles gains made outside this class by paying each gain a second time. With no Double
     * Points timer running, or no game in progress, all baselines are cleared. A player seen for
     * the first time only gets a baseline. For example, a baseline of 1000 and a current total of
     * 1130 adds 130, giving 1260, and the baseline becomes 1260.
     */
    private static void tickDoublePoints(ServerLevel level) {
        if (!anyDoubleActive() || !ZombieLobbyManager.isGameInProgress()) {
            DOUBLE_POINTS_BASELINES.clear();
            return;
        }

        boolean pointsChanged = false;

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null || !isDoublePointsActive(player)) {
                // Drop stale baselines once that player's timer ends.
                DOUBLE_POINTS_BASELINES.remove(playerId);
                continue;
            }

            // Double only the points gained since the last baseline.
            int currentPoints = ZombiePlayerStats.getPoints(player);
            Integer previousPoints = DOUBLE_POINTS_BASELINES.get(playerId);
            if (previousPoints == null) {
                DOUBLE_POINTS_BASELINES.put(playerId, currentPoints);
                continue;
            }
            // Spending lowers the total. The baseline follows it down so later gains are measured
            // from the new value.
            if (currentPoints <= previousPoints) {
                DOUBLE_POINTS_BASELINES.put(playerId, currentPoints);
                continue;
            }

            int newlyAwarded = currentPoints - previousPoints;
            ZombiePlayerStats.addPointsSilent(player, newlyAwarded);
            addTeamPoints(newlyAwarded);
            // The baseline includes the bonus just paid, so the next tick sees no gain from it.
            DOUBLE_POINTS_BASELINES.put(playerId, currentPoints + newlyAwarded);
            pointsChanged = true;
        }

        // The HUD is synced only when at least one player was paid this tick.
        if (pointsChanged) {
            ZombieRoundManager.syncHud(level);
        }
    }

    /**
     * When a Tactical Diffusion Gobblegum is consumed, no enemy dies. Each eligible team recipient
     * instead gets the configured points (clamped to zero or more) without doubling, plus a popup
     * and a message, and the method returns true. Otherwise every living zombies damage target is
     * killed and each online team recipient gets the configured Nuke points through
     * awardPowerupPoints, and it returns false.
     */
    private static boolean activateNuke(ServerLevel level, ServerPlayer collector) {
        ServerPlayer tacticalDiffusionOwner = GobblegumManager.consumeTacticalDiffusion(level, collector);

        if (tacticalDiffusionOwner != null) {
            int tacticalPoints = Math.max(0, ZombiesConfig.INSTANCE.gobblegumTacticalDiffusionPoints.get());

            for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

                if (player == null
                        || !ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)
                        || player.isRemoved()
                        || ZombieSpectateHandler.isBledOut(playerId)) {
                    continue;
                }

                // These points skip awardPowerupPoints, so they are not doubled. The baseline is
                // moved right after so tickDoublePoints does not double them either.
                ZombiePlayerStats.addPointsSilent(player, tacticalPoints);
                if (isDoublePointsActive(player)) {
                    DOUBLE_POINTS_BASELINES.put(player.getUUID(), ZombiePlayerStats.getPoints(player));
                }
                addTeamPoints(tacticalPoints);

                PacketDistributor.sendToPlayer(
                        player,
                        new ZombiePointPopupPayload("+" + tacticalPoints + " Tactical Diffusion")
                );

                player.sendSystemMessage(Component.literal("§e[Zombies] Nuke has been defused."));
            }

            ZombieRoundManager.syncHud(level);
            return true;
        }

        // Targets are collected before any kill, so the level's entity iteration is not changed
        // while it is being walked.
        List<LivingEntity> livingRoundEnemies = new ArrayList<>();

        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof LivingEntity living
                    && living.isAlive()
                    && TaczCompatibility.isZombiesDamageTarget(living)) {
                livingRoundEnemies.add(living);
            }
        }

        nukeInProgress = true;

        try {
            // Kill enemies with Entity#kill() rather than through damage.
            for (LivingEntity enemy : livingRoundEnemies) {
                enemy.kill();
            }
        } finally {
            nukeInProgress = false;
        }

        // This value is not clamped here. awardPowerupPoints ignores amounts of zero or less.
        int points = ZombiesConfig.INSTANCE.nukePointsPerPlayer.get();

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player == null) {
                continue;
            }

            awardPowerupPoints(player, points);
        }

        ZombieRoundManager.syncHud(level);
        return false;
    }

    // Sends each joined player their current powerup timers.
    private static void syncPowerupTimers(ServerLevel level, boolean force) {
        // Snapshot the global counters regardless of who receives the packet.
        lastSyncedInstaKillTicks = instaKillTicksRemaining;
        lastSyncedFireSaleTicks = fireSaleTicksRemaining;
        lastSyncedDoublePointsTicks = doublePointsTicksRemaining;
        lastSyncedInfiniteAmmoTicks = infiniteAmmoTicksRemaining;

        // Each payload is built per player because grief timers differ by team. The Death Machine
        // count comes from ZombieWeaponAmmoManager, not from this class.
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }

            PowerupTimerSyncPayload payload = new PowerupTimerSyncPayload(
                    instaTicks(player),
                    doubleTicks(player),
                    fireTicks(player),
                    ZombieWeaponAmmoManager.getDeathMachineTicksRemaining(player),
                    infiniteAmmoTicks(player)
            );
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Acts only on a TaCZ gun in the main hand: its current magazine is filled and the change is
     * broadcast. A null player, an empty hand or any other item is left alone.
     */
    private static void refillInfiniteAmmoHeldWeapon(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ItemStack weapon = player.getMainHandItem();

        if (weapon.isEmpty()) {
            return;
        }

        if (TaczCompatibility.isTaczGun(weapon)) {
            TaczCompatibility.fillCurrentMagazine(weapon);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
        }
    }

    /**
     * Upgrades the held weapon if it qualifies, otherwise the first qualifying item in inventory
     * slot order. With a max level of 3, a held gun at level 3 is skipped and a level-1 gun in
     * slot 5 becomes level 2. The weapon then gets the magazine upgrade and the augment hook, and
     * its ammo is refilled the TaCZ way or the reserve way. If nothing qualifies, nothing changes.
     */
    private static void activatePackAPunchPowerup(ServerPlayer player) {
        int maximumLevel = Math.max(1, ZombiesConfig.INSTANCE.maxPackAPunchLevel.get());
        ItemStack weapon = player.getMainHandItem();

        // The configured max level is raised to at least 1.
        if (!isPackAPunchPowerupEligible(weapon, maximumLevel)) {
            weapon = ItemStack.EMPTY;

            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack candidate = player.getInventory().getItem(slot);
                if (isPackAPunchPowerupEligible(candidate, maximumLevel)) {
                    weapon = candidate;
                    break;
                }
            }
        }

        if (weapon.isEmpty()) {
            return;
        }

        int nextLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon) + 1;
        TwoByTwoModelBlock.setPackAPunchLevel(weapon, nextLevel);
        TaczCompatibility.applyPackAPunchMagazineUpgrade(weapon);
        ZombieAugmentManager.onPackAPunchPurchased(player, weapon, nextLevel);

        if (TaczCompatibility.isTaczGun(weapon)) {
            TaczCompatibility.refillMaxAmmoReserve(weapon);
            TaczCompatibility.fillCurrentMagazine(weapon);
        } else {
            ZombieWeaponAmmoManager.refillWeaponReserve(player, weapon);
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        ZombieRoundManager.syncHud(player.serverLevel());
    }

    /**
     * A weapon qualifies when it is a valid Pack-a-Punch weapon still below the maximum level.
     */
    private static boolean isPackAPunchPowerupEligible(ItemStack weapon, int maximumLevel) {
        return TwoByTwoModelBlock.isValidPackAPunchWeapon(weapon)
                && TwoByTwoModelBlock.getPackAPunchLevel(weapon) < maximumLevel;
    }

    /**
     * Sends the activation line in chat to each online team recipient of the collector, passing
     * null to isTeamRecipient when there is no collector.
     */
    private static void broadcastActivation(ServerLevel level, PowerupType type, ServerPlayer collector) {
        Component message = Component.literal("§e[Zombies] " + type.displayName() + " has been activated.");

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector == null ? null : collector.getUUID(), playerId)) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);

            if (player != null) {
                player.sendSystemMessage(message);
            }
        }
    }

    private static boolean isRoundEnemy(LivingEntity entity) {
        return RoundEnemySpawnManager.isAnyRoundEnemy(entity);
    }

    /**
     * Credits damage to a player in this order: the source entity, then the direct entity, then
     * the owner of a direct projectile. Anything else returns null, so Insta-Kill does not apply.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity sourceEntity = source.getEntity();

        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }

        Entity directEntity = source.getDirectEntity();

        if (directEntity instanceof ServerPlayer player) {
            return player;
        }

        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) {
            return player;
        }

        return null;
    }

    /**
     * Synchronized so concurrent first calls load the file only once. All flags are reset to
     * enabled and then overlaid with every command-name key in the file. A missing file, or one
     * that parses to null, is rewritten with the current flags. A read or parse failure is logged
     * and the file is rewritten from the map.
     */
    private static synchronized void ensurePowerupSettingsLoaded() {
        if (powerupSettingsLoaded) {
            return;
        }

        // The flag is set before reading, so a failed load is not retried on every later call.
        powerupSettingsLoaded = true;

        for (PowerupType type : PowerupType.values()) {
            ENABLED_POWERUPS.put(type, true);
        }

        Path path = getPowerupSettingsPath();

        if (!Files.exists(path)) {
            savePowerupSettings();
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject root = POWERUP_SETTINGS_GSON.fromJson(reader, JsonObject.class);

            if (root == null) {
                savePowerupSettings();
                return;
            }

            for (PowerupType type : PowerupType.values()) {
                if (root.has(type.commandName())) {
                    ENABLED_POWERUPS.put(type, root.get(type.commandName()).getAsBoolean());
                }
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.warn("Could not load Powerup enable settings from {}. All Powerups will remain enabled.", path, exception);
            savePowerupSettings();
        }
    }

    /**
     * Creates the directory if needed and writes every type's flag as pretty-printed JSON, keyed
     * by command name. A failure is only logged, so the in-memory flags still hold the new value.
     */
    private static synchronized void savePowerupSettings() {
        Path path = getPowerupSettingsPath();

        try {
            Files.createDirectories(path.getParent());

            JsonObject root = new JsonObject();
            for (PowerupType type : PowerupType.values()) {
                root.addProperty(type.commandName(), ENABLED_POWERUPS.getOrDefault(type, true));
            }

            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                POWERUP_SETTINGS_GSON.toJson(root, writer);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.warn("Could not save Powerup enable settings to {}.", path, exception);
        }
    }

    /**
     * Resolves the settings file inside a pelvarix folder of the mod loader's config directory.
     */
    private static Path getPowerupSettingsPath() {
        return FMLPaths.CONFIGDIR.get()
                .resolve("pelvarix")
                .resolve("powerups.json");
    }

    /**
     * Discards the tracked displays found in the given level, then clears the whole tracking list,
     * including drops whose displays are not in this level.
     */
    private static void discardAllDrops(ServerLevel level) {
        for (PowerupDrop drop : ACTIVE_DROPS) {
            Entity entity = level.getEntity(drop.displayEntityId);

            if (entity != null) {
                entity.discard();
            }
        }

        ACTIVE_DROPS.clear();
    }

    /**
     * Only ticksRemaining changes after construction. A null testCollectorId lets any eligible
     * player collect the prop. A positive personal amount on a Bonus Points drop makes it pay only
     * the collector.
     */
    private static final class PowerupDrop {
        private final UUID displayEntityId;
        private final PowerupType type;
        private final UUID testCollectorId;
        private final int personalBonusPointsAmount;
        private int ticksRemaining;

        private PowerupDrop(UUID displayEntityId, PowerupType type, int ticksRemaining, UUID testCollectorId, int personalBonusPointsAmount) {
            this.displayEntityId = displayEntityId;
            this.type = type;
            this.ticksRemaining = ticksRemaining;
            this.testCollectorId = testCollectorId;
            // Negative amounts are stored as 0, which marks the drop as a normal shared powerup.
            this.personalBonusPointsAmount = Math.max(0, personalBonusPointsAmount);
        }
    }
}
