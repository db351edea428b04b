/*
 * Keeps a channel from 1 to 99 in the block state and mirrors it into the selected map's config,
 * keyed by position and dimension. The lowest-priority place event and each click outside a game
 * store the channel, and breaking the block removes its config entry. During a game a click passes
 * the channel to ElectricTrapManager. The channel saved for the active map is used first, and the
 * block state is the fallback. isSwitch decides whether the switch list or the electric trap list
 * is written, so an override returning false sends the same paths to the trap list.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.TrapChannelData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Activates the Electric Traps of its channel during a game. Outside a game a click moves it to
 * the next channel (1..99), which is saved for the selected map.
 */
@EventBusSubscriber(modid = "pelvarix")
public class TrapSwitchBlock extends Block {

    /**
     * Only horizontal directions are allowed; getStateForPlacement fills it from the placer's
     * facing.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    /**
     * The 1..99 range is the one cycleChannel wraps around, so every value it computes is valid
     * for this property.
     */
    public static final IntegerProperty CHANNEL = IntegerProperty.create("channel", 1, 99);

    public TrapSwitchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A newly placed block starts facing north on channel 1 until placement or a click changes
        // it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CHANNEL, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CHANNEL);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is turned toward the player who places it; the channel stays at the default of
        // 1.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * A switch keeps its channel in the map's trap switch list, a trap in its electric trap list.
     */
    protected boolean isSwitch() {
        return true;
    }

    /** Saves the channel once the placement stands: a cancelled placement never reaches this. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        BlockState state = event.getPlacedBlock();
        // The event's level is only a LevelAccessor, hence the Level check; matching on
        // TrapSwitchBlock also catches subclasses, whose isSwitch picks the list.
        if (event.getLevel() instanceof Level level && state.getBlock() instanceof TrapSwitchBlock block) {
            saveChannel(level, event.getPos(), state.getValue(CHANNEL), block.isSwitch());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            // Outside a game every click cycles the channel, on the client too, where cycleChannel
            // returns SUCCESS without changing anything.
            return cycleChannel(state, level, pos, player, true);
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            String map = ZombieMapManager.getActiveMap();
            // A negative result falls back to the block state's channel: with a block state of 5,
            // a stored 12 activates 12 and -1 activates 5.
            int channel = ZombieMapConfig.getTrapSwitchChannel(map, pos, DirectionalModelBlock.dimensionId(level));
            ElectricTrapManager.tryActivate(serverPlayer, map, channel < 0 ? state.getValue(CHANNEL) : channel);
        }
        // SUCCESS on the client so the hand swings, CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                               BlockPos pos, Player player, InteractionHand hand,
                                               BlockHitResult hitResult) {
        // Every path of this class's useWithoutItem consumes the action, so clicking with an item
        // behaves like clicking with an empty hand.
        return useWithoutItem(state, level, pos, player, hitResult).consumesAction()
                ? ItemInteractionResult.CONSUME
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The config entry is dropped before the block goes; this runs whether or not a game is in
        // progress.
        forgetChannel(level, pos, isSwitch());
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Moves a switch or trap to the next channel and saves it for the selected map.
     */
    static InteractionResult cycleChannel(BlockState state, Level level, BlockPos pos, Player player, boolean trapSwitch) {
        // The client changes nothing; the server's setBlock below sends the new state back.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Wraps the channel: 5 becomes 6 and 99 becomes 1.
        int channel = state.getValue(CHANNEL) % 99 + 1;
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(CHANNEL, channel), 3);
        saveChannel(level, pos, channel, trapSwitch);
        player.displayClientMessage(Component.literal("Channel (" + channel + ")"), true);
        return InteractionResult.CONSUME;
    }

    static void saveChannel(Level level, BlockPos pos, int channel, boolean trapSwitch) {
        String map = ZombieMapManager.getSelectedMap();
        // With a game running or no valid selected map, nothing is saved, although cycleChannel
        // has still changed the block state.
        if (level.isClientSide || ZombieLobbyManager.isGameInProgress()
                || map == null || map.isBlank() || !ZombieMapManager.mapExists(map)) {
            return;
        }
        // The dimension id goes with the position, so the same coordinates in two dimensions are
        // separate entries.
        String dimension = DirectionalModelBlock.dimensionId(level);
        if (trapSwitch) {
            ZombieMapConfig.setTrapSwitchChannel(map, pos, dimension, channel);
        } else {
            ZombieMapConfig.setElectricTrapChannel(map, pos, dimension, channel);
        }
    }

    /**
     * Drops the switch or trap from the selected map's channel list.
     */
    static void forgetChannel(Level level, BlockPos pos, boolean trapSwitch) {
        String map = ZombieMapManager.getSelectedMap();
        if (level.isClientSide || map == null || map.isBlank() || !ZombieMapManager.mapExists(map)) {
            return;
        }
        // The map is written back only when an entry was actually removed; a null list leaves it
        // untouched.
        MapData data = ZombieMapConfig.loadMap(map);
        List<TrapChannelData> entries = trapSwitch ? data.trapSwitches : data.electricTraps;
        String dimension = DirectionalModelBlock.dimensionId(level);
        // An entry must match both the position and the dimension to be removed.
        if (entries != null && entries.removeIf(entry -> entry != null && pos.equals(entry.pos) && dimension.equals(entry.dimension))) {
            ZombieMapConfig.saveMap(data);
        }
    }
}
