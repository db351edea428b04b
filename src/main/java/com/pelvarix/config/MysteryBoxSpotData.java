/*
 * Holds a spot position and its facing as a direction name. The facing is kept horizontal: both
 * constructors, the getter and the setter go through normalizeFacing, which turns null, up or down
 * into north.
 */
package com.pelvarix.config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class MysteryBoxSpotData {
    public BlockPos pos;
    public String facing;

    public MysteryBoxSpotData() {
        this.facing = Direction.NORTH.getSerializedName();
    }

    public MysteryBoxSpotData(BlockPos pos, Direction facing) {
        this.pos = pos;
        this.facing = normalizeFacing(facing).getSerializedName();
    }

    public Direction getFacing() {
        // Direction.byName returns null for a name it does not know, such as "sideways", and
        // normalizeFacing then gives north.
        Direction direction = Direction.byName(this.facing);
        return normalizeFacing(direction);
    }

    public void setFacing(Direction direction) {
        this.facing = normalizeFacing(direction).getSerializedName();
    }

    private static Direction normalizeFacing(Direction direction) {
        return direction == null || !direction.getAxis().isHorizontal() ? Direction.NORTH : direction;
    }
}
