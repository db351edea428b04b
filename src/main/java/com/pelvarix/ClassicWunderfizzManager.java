/*
 * Runs one shared Classic Wunderfizz perk machine for the active Zombies map. serverTick picks one
 * position, from the map's configured perk-machine positions that currently hold a Classic
 * Wunderfizz block, and sets that block ACTIVE while setting the others inactive; it then advances
 * any pending roll. use either starts a roll by charging the player for a random perk they lack,
 * reports that a roll is running, or claims a finished roll. All state is static and shared: the
 * selected map, the active placement, the single roll, and a per-location use count that sets the
 * chance of moving after a roll. Leaving the game, changing map or losing power resets everything
 * and refunds a pending roll to an online player.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.MapPositionData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public final class ClassicWunderfizzManager
{
    // Length of a roll in ticks (four seconds).
    private static final long ROLL_TICKS = 80L;

    /**
     * Map that the current state belongs to. The empty string means none, so the first tick of a
     * game sees a different map and resets.
     */
    private static String selectedMap = "";
    /**
     * The one enabled machine position, or null when none has been chosen or its block was
     * removed. It is compared through matches(), which treats a blank dimension as the overworld.
     */
    private static MapPositionData activePlacement;
    /**
     * The only pending roll; while it exists, every other player is told the machine is in use.
     */
    private static RollState roll;
    /**
     * Rolls started at activePlacement. It is reset to 0 on every move or reset and feeds
     * getMysteryBoxMoveChance.
     */
    private static int usesAtCurrentLocation;
    /**
     * Set after the first idle call has deactivated every known map, so that scan over all maps
     * runs once per idle period rather than on every call; it is cleared as soon as a game is in
     * progress.
     */
    private static boolean idleStateNormalized;

    private ClassicWunderfizzManager()
    {
    }

    /**
     * Checks run in order: game running, map set, map unchanged, power on, valid locations
     * present, placement still valid. Each failed check turns machines off or clears state and
     * stops there, so syncActiveStates and tickRoll run only for a fully valid setup.
     */
    public static void serverTick(MinecraftServer server)
    {
        if (server == null)
        {
            return;
        }

        if (!ZombieLobbyManager.isGameInProgress())
        {
            if (!idleStateNormalized)
            {
                deactivateAll(server);
                idleStateNormalized = true;
            }

            // Reset still runs on every idle call, so a roll started just before the game ended is
            // refunded on the next call.
            reset(server, true);
            return;
        }

        idleStateNormalized = false;
        String activeMap = ZombieMapManager.getActiveMap();

        if (activeMap == null || activeMap.isBlank())
        {
            deactivateAll(server);
            reset(server, true);
            return;
        }

        // On a map change, machines on every known map are switched off before the new map is
        // recorded, so blocks from the old map cannot stay ACTIVE.
        if (!Objects.equals(selectedMap, activeMap))
        {
            deactivateAll(server);
            reset(server, true);
            selectedMap = activeMap;
        }

        // Active powered maps start the box inert; power deliberately brings it online.
        boolean powered = !PowerSwitchOffBlock.isPowerRequiredForMap(activeMap)
            || PowerSwitchOffBlock.isPowerOnForMap(activeMap);

        // Only this map's machines go inactive. selectedMap is set again because reset blanked it;
        // otherwise the next call would see a map change and run deactivateAll.
        if (!powered)
        {
            deactivateMap(server, activeMap);
            reset(server, true);
            selectedMap = activeMap;
            return;
        }

        List<MapPositionData> locations = collectLocations(server, activeMap);

        // No configured position currently holds a machine block, so any pending roll is refunded
        // and no placement is kept.
        if (locations.isEmpty())
        {
            activePlacement = null;
            usesAtCurrentLocation = 0;
            cancelRoll(server, true);
            return;
        }

        // Runs when no placement has been chosen or the chosen block is no longer in the list. The
        // replacement is drawn uniformly with the overworld random; for example, three locations
        // give nextInt(3).
        if (!contains(locations, activePlacement))
        {
            cancelRoll(server, true);
            activePlacement = locations.get(server.overworld().random.nextInt(locations.size()));
            usesAtCurrentLocation = 0;
        }

        // The sync runs on every call, so ACTIVE values changed elsewhere are put back to match
        // activePlacement.
        syncActiveStates(server, locations);
        tickRoll(server);
    }

    /**
     * The power check comes before the block check so that an unpowered machine reports power
     * rather than "inactive". The ACTIVE property alone is not enough: the position must also
     * equal activePlacement.
     */
    public static void use(ServerPlayer player, BlockPos pos, String dimension)
    {
        MinecraftServer server = player.getServer();

        if (server == null)
        {
            return;
        }

        ServerLevel clickedLevel = getLevel(server, dimension);
        String activeMap = ZombieMapManager.getActiveMap();

        if (ZombieLobbyManager.isGameInProgress()
            && activeMap != null && !activeMap.isBlank()
            && PowerSwitchOffBlock.isPowerRequiredForMap(activeMap)
            && !PowerSwitchOffBlock.isPowerOnForMap(activeMap))
        {
            message(player, "You must turn on the power first");
            return;
        }

        // An unknown dimension gives a null level, and that case is reported as inactive.
        BlockState clickedState = clickedLevel == null ? null : clickedLevel.getBlockState(pos);

        if (clickedState == null
            || !clickedState.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())
            || !clickedState.hasProperty(ClassicWunderfizzBlock.ACTIVE)
            || !clickedState.getValue(ClassicWunderfizzBlock.ACTIVE))
        {
            message(player, "Der Wunderfizz is inactive here.");
            return;
        }

        if (!ZombieLobbyManager.isGameInProgress()
            || !ZombieLobbyManager.isPlayerInGame(player.getUUID()))
        {
            message(player, "§cJoin an active Zombies game before using Der Wunderfizz [Classic].");
            return;
        }

        String map = ZombieMapManager.getActiveMap();

        if (map == null || map.isBlank())
        {
            return;
        }

        if (PowerSwitchOffBlock.isPowerRequiredForMap(map) && !PowerSwitchOffBlock.isPowerOnForMap(map))
        {
            message(player, "You must turn on the power first");
            return;
        }

        // A block can still show ACTIVE before the next sync has cleared it, so the stored
        // placement decides.
        if (!matches(activePlacement, pos, dimension))
        {
            message(player, "Der Wunderfizz is inactive here.");
            return;
        }

        // The ready and expire ticks use this player's level clock; tickRoll reads the same clock
        // while the player is online.
        long now = player.serverLevel().getGameTime();

        if (roll != null)
        {
            if (!roll.playerId.equals(player.getUUID()))
            {
                message(player, "§eDer Wunderfizz is currently in use.");
                return;
            }

            if (now < roll.readyTick)
            {
                message(player, "§eIn Progress");
                return;
            }

            // The roll is held in a local because the field is cleared before relocation. Claiming
            // passes the stored cost, the same amount cancelRoll would refund.
            RollState completedRoll = roll;
            ZombiePerkManager.Result result = ZombiePerkManager.claimClassicWunderfizzReward(
                player,
                completedRoll.perk,
                completedRoll.cost
            );
            message(player, result.success() ? "§a" + result.message() : "§c" + result.message());
            // The display and the roll are cleared whether or not the claim succeeded, so a failed
            // claim still ends the roll.
            setRollDisplay(server, false, null);
            roll = null;

            if (completedRoll.relocateAfterCompletion)
            {
                relocateToDifferentMachine(server, map, player);
            }

            return;
        }

        // Candidates are perks the Wunderfizz offers to this player that the player does not
        // already hold.
        List<ZombiePerkManager.PerkType> choices = new ArrayList<>();

        for (ZombiePerkManager.PerkType type : ZombiePerkManager.PerkType.values())
        {
            if (ZombiePerkManager.isWunderfizzPerkAvailable(player, type)
                && !ZombiePerkManager.hasPerk(player, type))
            {
                choices.add(type);
            }
        }

        if (choices.isEmpty())
        {
            message(player, "§cDer Wunderfizz has no available perks for you.");
            return;
        }

        ZombiePerkManager.PerkType perk = choices.get(player.getRandom().nextInt(choices.size()));
        // The cost depends only on how many perks the player already has, not on which perk was
        // drawn.
        int cost = ZombiePerkManager.getClassicWunderfizzCostForPerkCount(
            ZombiePerkManager.getPerkCount(player)
        );

        ZombiePerkManager.Result result = ZombiePerkManager.beginClassicWunderfizzPurchase(player, perk, cost);

        if (!result.success())
        {
            message(player, "§c" + result.message());
            return;
        }

        // The counter is raised only after a successful purchase. The move is decided now but
        // carried out only after the claim or expiry; for example, the fourth use moves when
        // nextDouble() < 0.15. A single location never moves.
        int useNumber = usesAtCurrentLocation + 1;
        List<MapPositionData> locations = collectLocations(server, map);
        boolean canRelocate = hasAlternativeLocation(locations, activePlacement);
        boolean relocateAfterCompletion = canRelocate
            && player.getRandom().nextDouble() < getMysteryBoxMoveChance(useNumber);

        usesAtCurrentLocation = useNumber;

        // The roll is ready 80 ticks later. Expiry comes max(20, timeout seconds × 20) ticks after
        // that: a 10-second timeout gives ready + 200, and a timeout of 0 still allows 20 ticks.
        long ready = now + ROLL_TICKS;

        roll = new RollState(
            player.getUUID(),
            perk,
            cost,
            ready,
            ready + Math.max(20L, ZombiesConfig.INSTANCE.mysteryBoxRewardTimeoutSeconds.get() * 20L),
            relocateAfterCompletion
        );

        // Both halves show ROLLING with REWARD 0 until tickRoll announces the perk.
        setRollDisplay(server, true, null);
        message(player, "§eIn Progress");
    }

    /**
     * Reacts only when the removed block is the current placement. The pending roll is refunded,
     * and the next serverTick picks a new placement.
     */
    public static void onBlockRemoved(MinecraftServer server, BlockPos pos, String dimension)
    {
        if (matches(activePlacement, pos, dimension))
        {
            cancelRoll(server, true);
            activePlacement = null;
            usesAtCurrentLocation = 0;
        }
    }

    /**
     * Announces the result once when the ready tick is reached and drops an unclaimed roll after
     * its expire tick. The expired roll is cleared without cancelRoll, so its cost is not
     * refunded.
     */
    private static void tickRoll(MinecraftServer server)
    {
        if (roll == null)
        {
            return;
        }

        ServerPlayer player = server.getPlayerList().getPlayer(roll.playerId);
        // For an offline player the overworld clock is used instead.
        long now = player != null ? player.serverLevel().getGameTime() : server.overworld().getGameTime();

        // The announced flag makes the REWARD display and the chat message happen only once, even
        // though this runs on every call until the roll is claimed.
        if (!roll.announced && now >= roll.readyTick)
        {
            roll.announced = true;
            setRollDisplay(server, false, roll.perk);

            if (player != null)
            {
                message(player, "§aDer Wunderfizz selected §f" + roll.perk.displayName() + "§a. Interact with the machine again to take it.");
            }
        }

        if (now > roll.expireTick)
        {
            RollState expiredRoll = roll;
            setRollDisplay(server, false, null);
            roll = null;

            if (expiredRoll.relocateAfterCompletion)
            {
                String map = ZombieMapManager.getActiveMap();
                // The move still happens when the player is offline; only the message is skipped.
                relocateToDifferentMachine(server, map, player);
            }
        }
    }

    /**
     * Loads the map config on each call and keeps only entries whose position currently holds a
     * Classic Wunderfizz block in a loaded dimension. Each result is a fresh MapPositionData.
     */
    private static List<MapPositionData> collectLocations(MinecraftServer server, String map)
    {
        List<MapPositionData> out = new ArrayList<>();
        MapData data = ZombieMapConfig.loadMap(map);

        if (data == null || data.perkMachines == null)
        {
            return out;
        }

        for (MapPositionData entry : data.perkMachines)
        {
            if (entry == null || entry.pos == null)
            {
                continue;
            }

            ServerLevel level = getLevel(server, entry.dimension);

            if (level == null || !level.getBlockState(entry.pos).is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get()))
            {
                continue;
            }

            out.add(new MapPositionData(entry.pos, entry.dimension));
        }

        return out;
    }

    /**
     * Sets ACTIVE on the entry equal to activePlacement and clears it on the others. When
     * activePlacement is null, every entry goes inactive.
     */
    private static void syncActiveStates(MinecraftServer server, List<MapPositionData> locations)
    {
        for (MapPositionData entry : locations)
        {
            ServerLevel level = getLevel(server, entry.dimension);

            if (level == null)
            {
                continue;
            }

            BlockState state = level.getBlockState(entry.pos);

            if (!state.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())
                || !state.hasProperty(ClassicWunderfizzBlock.ACTIVE))
            {
                continue;
            }

            boolean shouldBeActive = matches(activePlacement, entry.pos, entry.dimension);
            setActiveState(
                level,
                entry.pos,
                state,
                shouldBeActive
            );
        }
    }

    /**
     * Turns off every valid machine on one map, using the same filters as syncActiveStates.
     */
    private static void deactivateMap(MinecraftServer server, String map)
    {
        if (server == null || map == null || map.isBlank())
        {
            return;
        }

        List<MapPositionData> locations = collectLocations(server, map);

        for (MapPositionData entry : locations)
        {
            ServerLevel level = getLevel(server, entry.dimension);

            if (level == null)
            {
                continue;
            }

            BlockState state = level.getBlockState(entry.pos);

            if (!state.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())
                || !state.hasProperty(ClassicWunderfizzBlock.ACTIVE))
            {
                continue;
            }

            setActiveState(
                level,
                entry.pos,
                state,
                false
            );
        }
    }

    /**
     * Loads and scans the config of every known map name, which is why serverTick keeps this off
     * the per-call idle path.
     */
    private static void deactivateAll(MinecraftServer server)
    {
        if (server == null)
        {
            return;
        }

        for (String map : ZombieMapConfig.getKnownMapNames())
        {
            deactivateMap(server, map);
        }
    }

    /**
     * Deactivating also clears ROLLING and REWARD on both halves. Activating leaves them alone, so
     * a running display on an already active block is kept. Flag 3 sends a block update to
     * neighbours and clients.
     */
    private static void setActiveState(ServerLevel level, BlockPos lowerPos, BlockState lowerState, boolean active)
    {
        boolean activeChanged = lowerState.getValue(ClassicWunderfizzBlock.ACTIVE) != active;
        // An inactive block that still shows a roll must be rewritten even though ACTIVE itself is
        // unchanged.
        boolean hadRollDisplay = lowerState.getValue(ClassicWunderfizzBlock.ROLLING)
            || lowerState.getValue(ClassicWunderfizzBlock.REWARD) != 0;

        if (!active)
        {
            lowerState = lowerState
                .setValue(ClassicWunderfizzBlock.ROLLING, false)
                .setValue(ClassicWunderfizzBlock.REWARD, 0);
        }

        // Only write when the block state really changes.
        if (activeChanged || (!active && hadRollDisplay))
        {
            lowerState = lowerState.setValue(ClassicWunderfizzBlock.ACTIVE, active);
            level.setBlock(lowerPos, lowerState, 3);
        }

        // The upper half is updated only when the block above is this machine's UPPER half and has
        // an ACTIVE property.
        BlockPos upperPos = lowerPos.above();
        BlockState upperState = level.getBlockState(upperPos);

        if (!upperState.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())
            || !upperState.hasProperty(ClassicWunderfizzBlock.HALF)
            || upperState.getValue(ClassicWunderfizzBlock.HALF) != DoubleBlockHalf.UPPER
            || !upperState.hasProperty(ClassicWunderfizzBlock.ACTIVE))
        {
            return;
        }

        boolean upperChanged = upperState.getValue(ClassicWunderfizzBlock.ACTIVE) != active;
        boolean upperHadRoll = upperState.getValue(ClassicWunderfizzBlock.ROLLING)
            || upperState.getValue(ClassicWunderfizzBlock.REWARD) != 0;

        if (!active)
        {
            upperState = upperState
                .setValue(ClassicWunderfizzBlock.ROLLING, false)
                .setValue(ClassicWunderfizzBlock.REWARD, 0);
        }

        if (upperChanged || (!active && upperHadRoll))
        {
            level.setBlock(upperPos, upperState.setValue(ClassicWunderfizzBlock.ACTIVE, active), 3);
        }
    }

    /**
     * Acts only on activePlacement, so it must be called before activePlacement is cleared or
     * changed. REWARD is 0 for no perk and the ordinal plus 1 otherwise, so the first perk shows
     * 1.
     */
    private static void setRollDisplay(MinecraftServer server, boolean rolling, ZombiePerkManager.PerkType perk)
    {
        if (server == null || activePlacement == null || activePlacement.pos == null)
        {
            return;
        }

        ServerLevel level = getLevel(server, activePlacement.dimension);

        if (level == null)
        {
            return;
        }

        BlockPos lowerPos = activePlacement.pos;
        BlockState lower = level.getBlockState(lowerPos);

        if (!lower.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get()))
        {
            return;
        }

        int reward = perk == null ? 0 : perk.ordinal() + 1;

        BlockState updatedLower = lower
            .setValue(ClassicWunderfizzBlock.ROLLING, rolling)
            .setValue(ClassicWunderfizzBlock.REWARD, reward);

        // setValue returns the same instance when nothing changes, so the reference test skips
        // writes that would change nothing.
        if (updatedLower != lower)
        {
            level.setBlock(lowerPos, updatedLower, 3);
        }

        BlockPos upperPos = lowerPos.above();
        BlockState upper = level.getBlockState(upperPos);

        if (upper.is(ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get())
            && upper.hasProperty(ClassicWunderfizzBlock.HALF)
            && upper.getValue(ClassicWunderfizzBlock.HALF) == DoubleBlockHalf.UPPER)
        {
            BlockState updatedUpper = upper
                .setValue(ClassicWunderfizzBlock.ROLLING, rolling)
                .setValue(ClassicWunderfizzBlock.REWARD, reward);

            if (updatedUpper != upper)
            {
                level.setBlock(upperPos, updatedUpper, 3);
            }
        }
    }

    /**
     * cancelRoll runs first because clearing the display needs activePlacement, which is nulled
     * after it.
     */
    private static void reset(MinecraftServer server, boolean refund)
    {
        cancelRoll(server, refund);
        activePlacement = null;
        usesAtCurrentLocation = 0;
        selectedMap = "";
    }

    /**
     * Points go back only to an online player. An offline holder gets nothing, but the roll is
     * still discarded.
     */
    private static void cancelRoll(MinecraftServer server, boolean refund)
    {
        if (roll != null && refund && server != null)
        {
            ServerPlayer player = server.getPlayerList().getPlayer(roll.playerId);

            if (player != null)
            {
                ZombiePlayerStats.refundPoints(player, roll.cost);
            }
        }

        if (server != null)
        {
            setRollDisplay(server, false, null);
        }

        roll = null;
    }

    /**
     * Uses 1–3 never move, uses 4–7 move with a 15% chance, and use 8 onward moves with a 30%
     * chance.
     */
    private static double getMysteryBoxMoveChance(int useNumber)
    {
        if (useNumber <= 3)
        {
            return 0.0;
        }

        if (useNumber <= 7)
        {
            return 0.15;
        }

        return 0.30;
    }

    /**
     * True only with at least two locations, at least one of which differs from current.
     */
    private static boolean hasAlternativeLocation(List<MapPositionData> locations, MapPositionData current)
    {
        if (locations == null || locations.size() < 2 || current == null)
        {
            return false;
        }

        for (MapPositionData entry : locations)
        {
            if (entry != null && !matches(current, entry.pos, entry.dimension))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the new location from the others on a fresh list, resets the use count and syncs the
     * blocks. When no other location exists, the machine stays where it is.
     */
    private static void relocateToDifferentMachine(MinecraftServer server, String map, ServerPlayer triggeringPlayer)
    {
        if (server == null || map == null || map.isBlank())
        {
            return;
        }

        List<MapPositionData> locations = collectLocations(server, map);
        List<MapPositionData> alternatives = new ArrayList<>();

        for (MapPositionData entry : locations)
        {
            if (entry != null && !matches(activePlacement, entry.pos, entry.dimension))
            {
                alternatives.add(entry);
            }
        }

        if (alternatives.isEmpty())
        {
            return;
        }

        MapPositionData next = alternatives.get(server.overworld().random.nextInt(alternatives.size()));
        activePlacement = new MapPositionData(next.pos, next.dimension);
        usesAtCurrentLocation = 0;
        syncActiveStates(server, locations);

        if (triggeringPlayer != null)
        {
            message(triggeringPlayer, "§eDer Wunderfizz moved to another location.");
        }
    }

    /**
     * A blank dimension means the overworld. An unparsable id, or a dimension that is not loaded,
     * returns null.
     */
    private static ServerLevel getLevel(MinecraftServer server, String dimension)
    {
        ResourceLocation id = ResourceLocation.tryParse(dimension == null || dimension.isBlank()
            ? "minecraft:overworld"
            : dimension);

        if (id == null)
        {
            return null;
        }

        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return server.getLevel(key);
    }

    private static boolean contains(List<MapPositionData> list, MapPositionData target)
    {
        if (target == null)
        {
            return false;
        }

        for (MapPositionData entry : list)
        {
            if (matches(target, entry.pos, entry.dimension))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the position exactly and the dimension after normalizing, so null, "" and the
     * overworld id all match.
     */
    private static boolean matches(MapPositionData entry, BlockPos pos, String dimension)
    {
        return entry != null
            && entry.pos != null
            && entry.pos.equals(pos)
            && Objects.equals(normalize(entry.dimension), normalize(dimension));
    }

    private static String normalize(String dimension)
    {
        return dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
    }

    private static void message(ServerPlayer player, String text)
    {
        // The true flag shows the text on the action bar rather than in chat.
        player.displayClientMessage(Component.literal(text), true);
    }

    /**
     * Data for one roll: who started it, the perk, the cost, and the ticks when it can be claimed
     * and when it expires.
     */
    private static final class RollState
    {
        private final UUID playerId;
        private final ZombiePerkManager.PerkType perk;
        private final int cost;
        private final long readyTick;
        private final long expireTick;
        private final boolean relocateAfterCompletion;
        /**
         * The only mutable field; it is set once by tickRoll.
         */
        private boolean announced;

        private RollState(UUID playerId, ZombiePerkManager.PerkType perk, int cost, long readyTick, long expireTick,
                          boolean relocateAfterCompletion)
        {
            this.playerId = playerId;
            this.perk = perk;
            this.cost = cost;
            this.readyTick = readyTick;
            this.expireTick = expireTick;
            this.relocateAfterCompletion = relocateAfterCompletion;
        }
    }
}
