/*
 * Handles right-clicks on and breaks of mystery box blocks. A click on either half is cancelled so
 * the vanilla use action does not happen, then it is resolved to the box's owner position. On the
 * client the click only hides the use prompt. On the server it either hands a waiting reward to
 * the player who rolled it or starts a roll through MysteryBoxManager.useBox. A break is refused
 * while the box is busy, and otherwise the manager is told the box is gone.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class MysteryBoxInteractionHandler {
    private MysteryBoxInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        BlockState clickedState = event.getLevel().getBlockState(event.getPos());
        if (!(clickedState.getBlock() instanceof MysteryBoxBlock)) {
            return;
        }

        // The event is cancelled before the hand check, so the vanilla action is blocked for both
        // hands even though only one is processed.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The event fires once per hand. Handling only the hand that counts keeps one click from
        // triggering twice.
        if (!ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) {
            return;
        }

        // A null result means the clicked half has no owner position, and the click then does
        // nothing more.
        BlockPos ownerPos = MysteryBoxManager.resolveOwnerPos(event.getLevel(), event.getPos(), clickedState);
        if (ownerPos == null) {
            return;
        }

        if (event.getLevel().isClientSide()) {
            // The client only hides its local prompt. The server-side event does the real work.
            ClientMysteryBoxData.suppressUsePrompt(ownerPos.asLong());
            return;
        }

        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            handleServerInteraction(serverPlayer, event.getPos(), clickedState);
        }
    }

    /**
     * This is a public entry point that repeats its own null and block checks and resolves the
     * owner position again from the server level.
     */
    public static void handleServerInteraction(ServerPlayer player, BlockPos clickedPos, BlockState clickedState) {
        if (player == null || clickedPos == null || clickedState == null || !(clickedState.getBlock() instanceof MysteryBoxBlock)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        BlockPos ownerPos = MysteryBoxManager.resolveOwnerPos(level, clickedPos, clickedState);
        if (ownerPos == null) {
            return;
        }

        BlockEntity blockEntity = level.getBlockEntity(ownerPos);
        // A waiting reward takes priority, so while one exists a click never starts a new roll.
        // Only the recorded roller can claim it.
        if (blockEntity instanceof MysteryBoxBlockEntity box && box.hasClaimableReward()) {
            if (!box.canPlayerClaim(player.getUUID())) {
                player.sendSystemMessage(Component.literal("§c[Zombies] Only the player who rolled this weapon can take it."));
                return;
            }

            box.claimReward(player);
            return;
        }

        // Only failures are reported here, and a successful roll sends no message from this
        // method.
        MysteryBoxManager.Result result = MysteryBoxManager.useBox(player, ownerPos);
        if (!result.success()) {
            player.sendSystemMessage(Component.literal("§c[Zombies] " + result.message()));
        }
    }

    @SubscribeEvent
    public static void onBoxBreak(BlockEvent.BreakEvent event) {
        BlockState state = event.getState();
        if (!(state.getBlock() instanceof MysteryBoxBlock) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos ownerPos = MysteryBoxManager.resolveOwnerPos(level, event.getPos(), state);
        if (ownerPos == null) {
            return;
        }

        // Cancelling keeps the block in place while a roll or reward is in progress.
        if (MysteryBoxManager.isBusy(level, ownerPos)) {
            event.setCanceled(true);
            event.getPlayer().sendSystemMessage(Component.literal("§c[Zombies] Wait for the Mystery Box to finish before breaking it."));
            return;
        }

        // The manager is notified only for breaks that passed the busy check.
        MysteryBoxManager.onBoxBroken(level, ownerPos);
    }
}
