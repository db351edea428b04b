/*
 * Marks where the Mystery Box may be moved, laid out exactly like the box through
 * MysteryBoxBlock's pair helpers: the same placement check, RIGHT-half placement and partner
 * removal. A standing placement is registered with MysteryBoxManager and reported to the placer.
 * Breaking either half tells the manager which pair and which cell was broken, and only then is
 * the partner cleared.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
 * A place the Mystery Box may move to, two blocks wide like the box itself.
 */
@EventBusSubscriber(modid = "pelvarix")
public class MysteryBoxSpotBlock extends Block {

    /**
     * Reuses the box's property objects, so the shared helpers read spot states through the same
     * properties.
     */
    public static final DirectionProperty FACING = MysteryBoxBlock.FACING;
    public static final EnumProperty<MysteryBoxHalf> HALF = MysteryBoxBlock.HALF;

    public MysteryBoxSpotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, MysteryBoxHalf.LEFT));
    }

    /**
     * The LEFT position of the pair the hit block belongs to.
     */
    public static BlockPos getOwnerPos(BlockPos hitPos, BlockState state) {
        // A hit on a RIGHT cell resolves through partnerPos to the cell on its left.
        return state.getValue(HALF) == MysteryBoxHalf.LEFT ? hitPos : MysteryBoxBlock.partnerPos(hitPos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return MysteryBoxBlock.pairPlacementState(this, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level instanceof ServerLevel) {
            // As with the box, only the server adds the RIGHT half.
            MysteryBoxBlock.placeRightHalf(level, pos, state);
        }
    }

    /** Registers the spot once its placement stands: a cancelled placement never reaches this. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        BlockState state = event.getPlacedBlock();
        if (event.getLevel() instanceof ServerLevel serverLevel && state.getBlock() instanceof MysteryBoxSpotBlock) {
            // Registered at the LEFT position, which is where the item was placed.
            MysteryBoxBlock.report(event.getEntity(), MysteryBoxManager.registerPlacedSpot(serverLevel, event.getPos(), state.getValue(FACING)));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            // The manager hears of the break, with the pair's LEFT position and the broken cell,
            // before the partner is removed, so both cells still stand at that moment.
            MysteryBoxManager.onSpotBroken(serverLevel, getOwnerPos(pos, state), pos);
            // Passing this makes removePartner match spot halves rather than box halves.
            MysteryBoxBlock.removePartner(this, level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
