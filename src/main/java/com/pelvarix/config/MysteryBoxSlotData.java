/*
 * Holds one slot's number, its weight (10 by default), an ammo amount and its item list;
 * MysteryBoxConfig drops slots numbered below 1.
 */
package com.pelvarix.config;

import java.util.ArrayList;
import java.util.List;

public class MysteryBoxSlotData {
    public int slotNumber;
    public int weight = 10;
    public int ammoAmount = 0;
    public List<MysteryBoxItemData> items = new ArrayList<>();

    public MysteryBoxSlotData() {
    }

    public MysteryBoxSlotData(int slotNumber) {
        this.slotNumber = slotNumber;
        this.weight = 10;
    }
}
