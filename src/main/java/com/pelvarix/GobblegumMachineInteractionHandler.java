/*
 * Server-side handlers for the gobblegum machine block: a valid right-click is cancelled and
 * passed to GobblegumManager.useMachine, and a creative left-click removes both halves of the
 * two-block machine at once.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class GobblegumMachineInteractionHandler {
	private GobblegumMachineInteractionHandler() {
	}

	/**
	 * Server side and the hand that counts only, so one click uses the machine once. Cancelling stops the
	 * block's and the held item's own use.
	 */
	@SubscribeEvent
	public static void onRightClickMachine(PlayerInteractEvent.RightClickBlock event) {
		if (event.getLevel().isClientSide()
				|| !ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())
				|| !(event.getEntity() instanceof ServerPlayer player)
				|| player.isSpectator()) {
			return;
		}

		BlockState state = event.getLevel().getBlockState(event.getPos());
		// Any other block is left to normal handling without cancelling.
		if (!state.is(ModRegistries.GOBBLEGUM_MACHINE.get())) {
			return;
		}

		event.setCanceled(true);
		GobblegumManager.useMachine(player);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onCreativeBreakMachine(PlayerInteractEvent.LeftClickBlock event) {
		if (event.getLevel().isClientSide()
				|| !(event.getEntity() instanceof ServerPlayer player)
				|| !player.isCreative()
				|| !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}

		BlockPos clickedPos = event.getPos();
		BlockState clickedState = level.getBlockState(clickedPos);
		if (!clickedState.is(ModRegistries.GOBBLEGUM_MACHINE.get())) {
			return;
		}

		// The machine spans two blocks, so the lower half is found from HALF and both halves are
		// removed whichever one was clicked.
		BlockPos lowerPos = clickedState.getValue(GobblegumMachineBlock.HALF) == DoubleBlockHalf.LOWER
				? clickedPos
				: clickedPos.below();
		BlockPos upperPos = lowerPos.above();
		level.setBlock(upperPos, Blocks.AIR.defaultBlockState(), 35);
		level.setBlock(lowerPos, Blocks.AIR.defaultBlockState(), 35);
		// Cancelling stops the default break from also running on the clicked half; HIGHEST
		// priority puts this handler ahead of other listeners.
		event.setCanceled(true);
	}
}
