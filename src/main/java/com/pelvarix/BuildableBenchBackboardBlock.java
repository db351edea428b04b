/*
 * Stands in for a bench's upper block so the bench can be clicked and outlined across two cells.
 * Each call looks at the block directly below. When that block is a BuildableBenchBlock, clicks
 * are forwarded to it and its shape is reused; otherwise clicks pass and the cell has no shape.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible cell above a buildable bench, placed and removed by the bench. The bench's
 * shapes reach into it, and a click on it is a click on the bench below.
 */
public class BuildableBenchBackboardBlock extends Block {

    public BuildableBenchBackboardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        // Forwards the bench's position rather than this one, so the bench handles the click as if
        // it had been hit itself.
        if (level.getBlockState(pos.below()).getBlock() instanceof BuildableBenchBlock bench) {
            return bench.interactFromBackboard(level, pos.below(), player, hitResult);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState bench = level.getBlockState(pos.below());
        // The bench's shape is given in its own cell's coordinates, so moving it down one block
        // lines it up with this cell: a bench shape reaching from y 0 to 2 spans -1 to 1 here.
        return bench.getBlock() instanceof BuildableBenchBlock
                ? bench.getShape(level, pos.below(), context).move(0.0D, -1.0D, 0.0D)
                : Shapes.empty();
    }
}
