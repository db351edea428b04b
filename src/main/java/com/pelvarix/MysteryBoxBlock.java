/*
 * Places and removes the Mystery Box as a pair of cells side by side, and shares its pairing
 * helpers with MysteryBoxSpotBlock. Placement checks that the right-hand cell is free, puts the
 * LEFT half at the clicked cell and adds the RIGHT half in setPlacedBy. After the placement
 * stands, the box is registered with MysteryBoxManager and the result is reported to the placer.
 * Breaking either half on the server clears its partner. Only the LEFT half gets a block entity,
 * which the ticker drives.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The two-block-wide Mystery Box. FACING holds the placer's facing; the LEFT half owns the block
 * entity and MysteryBoxRenderer draws the whole box from it. Clicks and breaks are handled by
 * MysteryBoxInteractionHandler.
 */
@EventBusSubscriber(modid = "pelvarix")
public class MysteryBoxBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    /**
     * HALF tells which cell of the pair a state belongs to; both halves share FACING.
     */
    public static final EnumProperty<MysteryBoxHalf> HALF = EnumProperty.create("half", MysteryBoxHalf.class);

    public MysteryBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, MysteryBoxHalf.LEFT));
    }

    /**
     * The RIGHT half goes one block to the player's right.
     */
    public static Direction getRightDirection(Direction facing) {
        // For example, facing north puts the RIGHT half to the east.
        return facing.getClockWise();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Also used by MysteryBoxSpotBlock, so both pairs are laid out the same way.
        return pairPlacementState(this, context);
    }

    /**
     * The LEFT half facing like the placer, or null when the cell to its right is taken.
     */
    @Nullable
    static BlockState pairPlacementState(Block block, BlockPlaceContext context) {
        // Unlike DirectionalModelBlock, FACING is the placer's own direction, not its opposite.
        Direction facing = context.getHorizontalDirection();
        BlockPos rightPos = context.getClickedPos().relative(getRightDirection(facing));
        if (!context.getLevel().getBlockState(rightPos).canBeReplaced(context)) {
            return null;
        }
        return block.defaultBlockState().setValue(FACING, facing).setValue(HALF, MysteryBoxHalf.LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel) {
            // Only the server adds the RIGHT half; the client gets it through the block update.
            placeRightHalf(level, pos, state);
        }
    }

    /** Registers the box once its placement stands: a cancelled placement never reaches this. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        BlockState state = event.getPlacedBlock();
        if (event.getLevel() instanceof ServerLevel serverLevel && state.getBlock() instanceof MysteryBoxBlock) {
            // The position is the LEFT cell, since that is where the item was placed.
            report(event.getEntity(), MysteryBoxManager.registerPlacedBox(serverLevel, event.getPos(), state.getValue(FACING)));
        }
    }

    static void placeRightHalf(Level level, BlockPos ownerPos, BlockState leftState) {
        // The RIGHT half copies FACING from the LEFT state, so partnerPos can find its way back;
        // flag 3 updates neighbours and clients.
        level.setBlock(ownerPos.relative(getRightDirection(leftState.getValue(FACING))),
                leftState.setValue(HALF, MysteryBoxHalf.RIGHT), 3);
    }

    static void report(@Nullable Entity placer, MysteryBoxManager.Result result) {
        // Placers that are not players get no message.
        if (placer instanceof Player player) {
            player.sendSystemMessage(Component.literal((result.success() ? "§a" : "§c") + "[Zombies] " + result.message()));
        }
    }

    /**
     * The other half of the pair: to the right of LEFT, to the left of RIGHT.
     */
    static BlockPos partnerPos(BlockPos pos, BlockState state) {
        Direction right = getRightDirection(state.getValue(FACING));
        // Facing north with LEFT at x 0, the partner is at x 1; from a RIGHT at x 1, it is at x 0.
        return state.getValue(HALF) == MysteryBoxHalf.LEFT ? pos.relative(right) : pos.relative(right.getOpposite());
    }

    /**
     * Clears the matching other half without drops.
     */
    static void removePartner(Block block, Level level, BlockPos pos, BlockState state) {
        BlockPos otherPos = partnerPos(pos, state);
        BlockState otherState = level.getBlockState(otherPos);
        // Requiring the same block, an equal FACING and the opposite HALF keeps an unrelated
        // neighbouring pair from being cleared.
        if (otherState.is(block)
                && otherState.getValue(FACING) == state.getValue(FACING)
                && otherState.getValue(HALF) != state.getValue(HALF)) {
            // UPDATE_SUPPRESS_DROPS keeps the partner from dropping a second item.
            level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // The client skips this; the server's removal reaches clients as a block update.
            removePartner(this, level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the block model and leaves the drawing to the block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The RIGHT half returns null, so the box's block entity exists only at the LEFT cell.
        return state.getValue(HALF) == MysteryBoxHalf.LEFT ? new MysteryBoxBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is returned on both sides whenever the type matches; the double cast only
        // satisfies the generic signature.
        return type == ModBlockEntities.MYSTERY_BOX.get()
                ? (BlockEntityTicker<T>) (BlockEntityTicker<MysteryBoxBlockEntity>) MysteryBoxBlockEntity::tick
                : null;
    }
}
