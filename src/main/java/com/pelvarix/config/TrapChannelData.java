/*
 * Holds a position, a channel and a dimension id. The constructor clamps the channel to 1 through
 * 99 (e.g. 0 becomes 1, 150 becomes 99) and turns a null or blank dimension into the overworld.
 */
package com.pelvarix.config;

import net.minecraft.core.BlockPos;

public class TrapChannelData {
    public BlockPos pos;
    public int channel = 1;
    public String dimension = "minecraft:overworld";

    public TrapChannelData() {}

    public TrapChannelData(BlockPos pos, int channel, String dimension) {
        this.pos = pos == null ? null : pos.immutable();
        this.channel = Math.max(1, Math.min(99, channel));
        this.dimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
    }
}
