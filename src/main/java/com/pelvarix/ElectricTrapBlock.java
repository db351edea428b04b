package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The trap's emitter, on a channel like its switch. The map config decides which traps fire (its
 * channel list); the block entity tells ElectricTrapManager that the trap is loaded. Outside a
 * game a click moves it to the next channel.
 */
public class ElectricTrapBlock extends TrapSwitchBlock implements EntityBlock {

    public ElectricTrapBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isSwitch() {
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        return ZombieLobbyManager.isGameInProgress()
                ? InteractionResult.PASS
                : cycleChannel(state, level, pos, player, false);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ElectricTrapBlockEntity(pos, state);
    }
}
