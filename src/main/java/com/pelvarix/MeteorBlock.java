package com.pelvarix;

import net.minecraft.world.level.block.Block;

/**
 * A decorative meteor. Players register any placed block as a music part with /zombies musicparts,
 * and ZombieMeteorManager handles the clicks, so the block itself has no behaviour of its own.
 */
public class MeteorBlock extends Block {

    public MeteorBlock(Properties properties) {
        super(properties);
    }
}
