/*
 * Handles right-clicks on teddy bear blocks: each one is cancelled with a success result on both
 * sides so it is not processed further, while only the server raises the block's click counter.
 * Reaching 20 clicks plays a sound once, and reaching 50 schedules the block tick that resets the
 * counter after TALL_BODY_DURATION_TICKS.
 */
package com.pelvarix;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class TeddyBearInteractionHandler {
    private TeddyBearInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (!(state.getBlock() instanceof TeddyBearBlock)) {
            return;
        }

        // Always intercept the block, on both sides and for both hands.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The event fires for each hand on both sides, so counting only server events of the hand
        // that counts adds exactly one per click.
        if (!ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand()) || event.getLevel().isClientSide()) {
            return;
        }

        int currentClicks = state.getValue(TeddyBearBlock.RIGHT_CLICKS);
        // Clicks at 50 are ignored, which keeps the counter inside its 0 to 50 range and leaves
        // the pending tick as the only way back to 0.
        if (currentClicks >= TeddyBearBlock.TALL_BODY_CLICK_COUNT) {
            return;
        }

        int nextClicks = currentClicks + 1;
        event.getLevel().setBlock(event.getPos(), state.setValue(TeddyBearBlock.RIGHT_CLICKS, nextClicks), 3);
        // Equality means the sound plays only on the click that moves the counter from 19 to 20.
        if (nextClicks == TeddyBearBlock.SOUND_CLICK_COUNT
            && event.getLevel() instanceof ServerLevel serverLevel) {
            ZombieSoundPack.playAt(
                serverLevel,
                event.getPos(),
                "teddybear",
                ZombieSoundCategories.MYSTERY_BOX,
                1.0F);
        }

        // Only the 50th click schedules the reset; later clicks return early above, so no second
        // tick is queued.
        if (nextClicks == TeddyBearBlock.TALL_BODY_CLICK_COUNT) {
            event.getLevel().scheduleTick(
                event.getPos(),
                state.getBlock(),
                TeddyBearBlock.TALL_BODY_DURATION_TICKS);
        }
    }
}
