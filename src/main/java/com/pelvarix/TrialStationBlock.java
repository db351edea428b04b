/*
 * A two-block-tall directional block used as a Trial Station. It tells TrialManager when a player
 * breaks one on the server. It refuses server-side placement while a game is in progress or when
 * no existing Zombies map is selected.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class TrialStationBlock extends DirectionalModelBlock {
    public TrialStationBlock(BlockBehaviour.Properties properties) {
        super(properties, TWO_BLOCK_TALL_SHAPE, null);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only a server-side break by a server player reaches TrialManager; the client runs just
        // the parent logic.
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            TrialManager.forgetBrokenStation(serverLevel, pos, state, serverPlayer);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels placement. Both checks run only on the server, so the server
        // alone decides whether a placement is rejected.
        if (!context.getLevel().isClientSide() && ZombieLobbyManager.isGameInProgress()) {
            return null;
        }
        final String map = ZombieMapManager.getSelectedMap();
        if (!context.getLevel().isClientSide()
                && (map == null || map.isBlank() || !ZombieMapManager.mapExists(map))) {
            Player player = context.getPlayer();
            if (player != null && !context.getLevel().isClientSide()) {
                player.displayClientMessage(Component.literal(
                        "§cSelect a Zombies map before placing a Trial Station."), true);
            }
            return null;
        }
        return super.getStateForPlacement(context);
    }
}
