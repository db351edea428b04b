/*
 * Root object of one map's mystery box file, holding its boxes, spots and wonder weapons, each
 * list starting empty.
 */
package com.pelvarix.config;

import java.util.ArrayList;
import java.util.List;

public class MysteryBoxMapData {
    public String mapName;
    public List<MysteryBoxData> boxes = new ArrayList<>();
    public List<MysteryBoxSpotData> spots = new ArrayList<>();
    public List<MysteryBoxItemData> wonderWeapons = new ArrayList<>();

    public MysteryBoxMapData() {
    }

    public MysteryBoxMapData(String mapName) {
        this.mapName = mapName;
    }
}
