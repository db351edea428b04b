/*
 * Holds one mystery box's owner position, cost (950 by default), numbered slots and a count of
 * spins at its current location.
 */
package com.pelvarix.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class MysteryBoxData {
    public static final int DEFAULT_COST = 950;

    public BlockPos ownerPos;
    public int cost = DEFAULT_COST;
    public List<MysteryBoxSlotData> slots = new ArrayList<>();
    public int spinsAtCurrentLocation = 0;

    public MysteryBoxData() {
    }

    public MysteryBoxData(BlockPos ownerPos) {
        this.ownerPos = ownerPos;
    }
}
