/*
 * Defines a small directional teddy bear block whose state holds a horizontal facing and a
 * right-click counter from 0 to 50. Placement faces the placer, rotate and mirror only turn the
 * facing, and the outline and collision shapes follow the facing's axis. The counter is raised
 * elsewhere; once it sits at 50, a scheduled tick returns it to 0.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class TeddyBearBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    /**
     * The range tops out at TALL_BODY_CLICK_COUNT; setting a value outside 0 to 50 throws, so
     * callers must stop counting at 50.
     */
    public static final IntegerProperty RIGHT_CLICKS = IntegerProperty.create("right_clicks", 0, 50);
    public static final int SOUND_CLICK_COUNT = 20;
    public static final int TALL_BODY_CLICK_COUNT = 50;
    /**
     * 100 ticks is five seconds at 20 ticks per second.
     */
    public static final int TALL_BODY_DURATION_TICKS = 100;

    /**
     * Coordinates are in sixteenths of a block: 4 wide along X, 7 deep along Z and 9.5 high, with
     * the north-south shape swapping the two widths.
     */
    private static final VoxelShape EAST_WEST_SHAPE = Block.box(6.0, 0.0, 4.5, 10.0, 9.5, 11.5);
    private static final VoxelShape NORTH_SOUTH_SHAPE = Block.box(4.5, 0.0, 6.0, 11.5, 9.5, 10.0);

    public TeddyBearBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(RIGHT_CLICKS, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RIGHT_CLICKS);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the player's horizontal direction, so the bear faces whoever
        // placed it, with the counter at 0.
        return defaultBlockState()
            .setValue(FACING, context.getHorizontalDirection().getOpposite())
            .setValue(RIGHT_CLICKS, 0);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, so it
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick arriving at any other count, such as after the counter was already reset, leaves
        // the state alone.
        if (state.getValue(RIGHT_CLICKS) != TALL_BODY_CLICK_COUNT) {
            return;
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, state.setValue(RIGHT_CLICKS, 0), 3);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getTeddyShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getTeddyShape(state);
    }

    private static VoxelShape getTeddyShape(BlockState state) {
        // East or west facing picks the shape that is thin along X.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? EAST_WEST_SHAPE : NORTH_SOUTH_SHAPE;
    }
}
