/*
 * Lets players in a running game use the Wunderfizz machine, passing each server-side use to
 * ClassicWunderfizzManager with the machine's lower position and dimension id. The two-block body,
 * the facing, the upper-half placement and the clearing of the other half come from
 * DirectionalModelBlock. This class adds three state properties and tells the manager before a
 * player breaks the machine.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Der Wunderfizz [Classic]: a two-block-tall machine that ClassicWunderfizzManager activates,
 * rolls and relocates. ACTIVE, ROLLING and REWARD (0 = none, else perk ordinal + 1) are kept on
 * both halves by the manager.
 */
public class ClassicWunderfizzBlock extends DirectionalModelBlock {

    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty ROLLING = BooleanProperty.create("rolling");
    /**
     * With a top value of 15, REWARD can hold perk ordinals 0 to 14 only.
     */
    public static final IntegerProperty REWARD = IntegerProperty.create("reward", 0, 15);

    public ClassicWunderfizzBlock(BlockBehaviour.Properties properties) {
        // No perk is passed, so the inherited sale logic has nothing to sell; the tall shape makes
        // the parent place and clear an upper half.
        super(properties, TWO_BLOCK_TALL_SHAPE, null);
        registerDefaultState(defaultBlockState()
                .setValue(ACTIVE, false)
                .setValue(ROLLING, false)
                .setValue(REWARD, 0));
    }

    @Override
    protected boolean isMapMachine() {
        // Being a map machine makes DirectionalModelBlock record the lower position in the
        // selected map on placement and drop it on break.
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE, ROLLING, REWARD);
    }

    @Override
    protected InteractionResult handleInteraction(BlockState state, Level level, BlockPos pos, Player player) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // lowerPos makes a click on either half address the same machine.
            ClassicWunderfizzManager.use(serverPlayer, lowerPos(state, pos), dimensionId(level));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            // Runs before super, which also clears the map placement and the other half.
            ClassicWunderfizzManager.onBlockRemoved(serverLevel.getServer(), lowerPos(state, pos), dimensionId(level));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
