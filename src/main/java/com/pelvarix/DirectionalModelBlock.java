/*
 * Places models that face their placer, optionally as a two-block-tall pair. For perk machines and
 * buildable parts it also handles the sale or pickup and keeps the selected map's records in step.
 * Height is taken from the shape given to the constructor: a shape taller than one block makes
 * setPlacedBy add an upper half and playerWillDestroy clear it. After a placement stands, onPlaced
 * records map machines and idle part locations under the selected map, and breaking a block
 * removes the same records. Both use paths go through handleInteraction, which answers at once on
 * the client and does the work on the server.
 */
package com.pelvarix;

import com.pelvarix.config.ZombieMapConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A model block facing its placer: perk machines (two blocks tall, buying their perk), buildable
 * parts (one block, picked up during a game) and plain models. Config placement always uses the
 * lower half's position.
 */
@EventBusSubscriber(modid = "pelvarix")
public class DirectionalModelBlock extends Block {

    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    /**
     * Every perk machine shares this shape: a full block, two blocks high.
     */
    public static final VoxelShape TWO_BLOCK_TALL_SHAPE = Block.box(0, 0, 0, 16, 32, 16);

    /**
     * Shape of the whole model measured from the lower cell; it also decides twoBlocksTall.
     */
    private final VoxelShape shape;
    /**
     * handleInteraction checks buildablePart first, so when both are set the perk is never sold.
     */
    @Nullable
    private final ZombiePerkManager.PerkType perk;
    @Nullable
    private final BuildableBenchBlock.BuildablePart buildablePart;
    private final boolean twoBlocksTall;

    public DirectionalModelBlock(BlockBehaviour.Properties properties) {
        // A plain one-block model with no perk and no part, so every interaction passes.
        this(properties, Shapes.block(), null, null);
    }

    public DirectionalModelBlock(BlockBehaviour.Properties properties, VoxelShape shape,
                                 @Nullable ZombiePerkManager.PerkType perk) {
        this(properties, shape, perk, null);
    }

    public DirectionalModelBlock(BlockBehaviour.Properties properties, VoxelShape shape,
                                 @Nullable ZombiePerkManager.PerkType perk,
                                 @Nullable BuildableBenchBlock.BuildablePart buildablePart) {
        super(properties);
        this.shape = shape;
        this.perk = perk;
        this.buildablePart = buildablePart;
        // Taller than one block means two blocks: TWO_BLOCK_TALL_SHAPE reaches 32 px, a max Y of
        // 2.0, so this is true; Shapes.block() stops at 1.0, so it is false.
        this.twoBlocksTall = shape.max(Direction.Axis.Y) > 1.0D;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    public boolean isPerkMachine() {
        return perk != null;
    }

    /**
     * The side a customer stands on: FACING points back toward the placer.
     */
    public Direction getPerkMachineFrontDirection(BlockState lowerState) {
        return lowerState.getValue(FACING);
    }

    /**
     * Machines whose lower position is kept in the map's perk machine placements.
     */
    protected boolean isMapMachine() {
        // Subclasses return true to get map placement records without selling a perk.
        return isPerkMachine();
    }

    protected static String dimensionId(Level level) {
        // Gives the dimension key as namespace:path text, such as minecraft:overworld, used in
        // every map record.
        return level.dimension().location().toString();
    }

    protected static BlockPos lowerPos(BlockState state, BlockPos pos) {
        // Upper cells map to the cell below, so both halves key records and calls by the same
        // position.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    private static String existingSelectedMap() {
        String selectedMap = ZombieMapManager.getSelectedMap();
        // Returns an empty string when no map is selected, when the name is blank or when the map
        // no longer exists; callers stop on isEmpty.
        return selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap) ? "" : selectedMap;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every model carries HALF, even a one-block one, where it stays LOWER.
        builder.add(FACING, HALF);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The space above must be free for the upper half.
        if (twoBlocksTall && !context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced(context)) {
            // Returning null cancels the placement.
            return null;
        }
        // FACING is the opposite of the placer's looking direction, so a player facing north
        // places a block facing south, toward them.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the upper half; flag 3 updates neighbours and sends the change to
        // clients.
        if (level.isClientSide) {
            return;
        }
        if (twoBlocksTall) {
            level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
        }
    }

    /** Records the placement in the selected map once it stands: a cancelled placement never reaches this. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        BlockState state = event.getPlacedBlock();
        // Only server-side placements of these blocks are recorded.
        if (!(event.getLevel() instanceof ServerLevel serverLevel) || !(state.getBlock() instanceof DirectionalModelBlock block)) {
            return;
        }
        String selectedMap = existingSelectedMap();
        if (selectedMap.isEmpty()) {
            return;
        }
        if (block.isMapMachine()) {
            // The event position is the placed lower cell, which matches the lowerPos key used on
            // removal.
            ZombieMapConfig.assignPerkMachinePlacement(selectedMap, event.getPos(), dimensionId(serverLevel));
        }
        // Parts placed while setting up a map become that map's part locations.
        if (block.buildablePart != null && !ZombieLobbyManager.isGameInProgress()) {
            BuildablePartSpawnManager.addLocation(serverLevel, selectedMap, block.buildablePart, event.getPos(), state.getValue(FACING));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        return handleInteraction(state, level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                               BlockPos pos, Player player, InteractionHand hand,
                                               BlockHitResult hitResult) {
        // SUCCESS and CONSUME map to their item counterparts; anything else passes to the default
        // block interaction so the empty-hand path can run.
        InteractionResult result = handleInteraction(state, level, pos, player);
        if (result == InteractionResult.SUCCESS) {
            return ItemInteractionResult.SUCCESS;
        }
        if (result == InteractionResult.CONSUME) {
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Perk machines sell their perk and buildable parts are picked up, both only during a game and
     * only for its players. The server decides the outcome.
     */
    protected InteractionResult handleInteraction(BlockState state, Level level, BlockPos pos, Player player) {
        // Plain models, and every block outside a running game, pass on both sides.
        if ((perk == null && buildablePart == null) || !ZombieLobbyManager.isGameInProgress()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            // The client answers SUCCESS before any player or power check, without knowing the
            // server's outcome.
            return InteractionResult.SUCCESS;
        }
        // Players who are not in the current game get PASS, as if the block had no use.
        if (!(player instanceof ServerPlayer serverPlayer) || !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            return InteractionResult.PASS;
        }
        if (buildablePart != null) {
            if (BuildableBenchBlock.collectPart(serverPlayer, buildablePart)) {
                // The part block is cleared only when collectPart accepts it; a refused pickup
                // still consumes the click.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                serverPlayer.displayClientMessage(Component.literal("Picked up " + buildablePart.displayName()), true);
            }
            return InteractionResult.CONSUME;
        }
        // The power check applies only when the map needs power; otherwise machines sell at once.
        if (PowerSwitchOffBlock.isPowerRequired() && !PowerSwitchOffBlock.isPowerOn()) {
            serverPlayer.displayClientMessage(Component.literal("You must turn on the power first"), true);
            return InteractionResult.CONSUME;
        }
        ZombiePerkManager.Result result = ZombiePerkManager.purchase(serverPlayer, perk);
        // The purchase message goes to the action bar, green on success and red on failure.
        serverPlayer.displayClientMessage(Component.literal(result.success()
                ? "\u00a7a" + result.message()
                : "\u00a7c" + result.message()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation turns FACING with it and leaves HALF untouched.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The upper half of a tall model shows the same shape, one block lower.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? shape.move(0.0D, -1.0D, 0.0D) : shape;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // Records are keyed by the lower position, whichever half was broken.
            BlockPos lowerPos = lowerPos(state, pos);
            if (isMapMachine()) {
                // Removed from every map's placements, not just the selected one.
                ZombieMapConfig.removePerkMachinePlacementEverywhere(lowerPos, dimensionId(level));
            }
            if (buildablePart != null && !ZombieLobbyManager.isGameInProgress()) {
                // Part locations are removed only outside a game, matching how onPlaced adds them.
                BuildablePartSpawnManager.removeIdleLocation(ZombieMapManager.getSelectedMap(), buildablePart, lowerPos);
            }
            if (twoBlocksTall) {
                // Finds the other half: above for LOWER, below for UPPER.
                BlockPos otherPos = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
                BlockState otherState = level.getBlockState(otherPos);
                // Only the matching other half is cleared; 35 suppresses its drops.
                if (otherState.is(this) && otherState.getValue(HALF) != state.getValue(HALF)) {
                    level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 35);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
