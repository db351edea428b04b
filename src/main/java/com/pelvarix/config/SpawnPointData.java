/*
 * Holds a spawn position linked to a door number and an optional second door number.
 */
package com.pelvarix.config;

import net.minecraft.core.BlockPos;

public class SpawnPointData {
    public BlockPos pos;
    public int doorNumber;
    public Integer doorNumber2;

    public SpawnPointData() {}

    public SpawnPointData(BlockPos pos, int doorNumber) {
        this(pos, doorNumber, null);
    }

    public SpawnPointData(BlockPos pos, int doorNumber, Integer doorNumber2) {
        this.pos = pos;
        this.doorNumber = doorNumber;
        this.doorNumber2 = doorNumber2;
    }

    /**
     * True only when a second door number was given; the primary doorNumber is a plain int, so it
     * reads 0 when unset.
     */
    public boolean hasSecondaryDoor() {
        return doorNumber2 != null;
    }
}
