package com.pelvarix;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The two-block-tall gobblegum machine. Using it is handled by GobblegumMachineInteractionHandler.
 */
public class GobblegumMachineBlock extends DirectionalModelBlock {

    public GobblegumMachineBlock(BlockBehaviour.Properties properties) {
        super(properties, TWO_BLOCK_TALL_SHAPE, null);
    }
}
