/*
 * Holds a position, dimension id, facing and name; the constructor stores an immutable position
 * and turns a null or blank dimension into the overworld.
 */
package com.pelvarix.config;

import net.minecraft.core.BlockPos;

public class MapPositionData {
    public BlockPos pos;
    public String dimension = "minecraft:overworld";
    public String facing;
    public String name;

    public MapPositionData() {}

    public MapPositionData(BlockPos pos, String dimension) {
        this.pos = pos == null ? null : pos.immutable();
        this.dimension = dimension == null || dimension.isBlank() ? "minecraft:overworld" : dimension;
    }
}
