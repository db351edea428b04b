/*
 * Plain data holder tying a block position to a song key and a cost.
 */
package com.pelvarix.config;

import net.minecraft.core.BlockPos;

public class JukeboxData {
    public BlockPos pos;
    public String songKey;
    public int cost;

    public JukeboxData() {}

    public JukeboxData(BlockPos pos, String songKey, int cost) {
        this.pos = pos;
        this.songKey = songKey;
        this.cost = cost;
    }
}
