/*
 * Plain data holder for a buyable door: its number, cost, positions, sign look and text, wall
 * block id and the blocks it covers, each stored as an offset from a base point with a block id
 * and state properties. The two constructors cover two setups, one keyed by an anchor position and
 * wall block id, the other by a sign position. Both keep the caller's block list itself and swap a
 * null list for an empty one.
 */
package com.pelvarix.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class DoorData {
    public int doorNumber;
    public int cost;
    public BlockPos anchorPos;
    public BlockPos signPos;
    public boolean open = false;
    public String signBlockId;
    public String signFacing;
    public Map<String, String> signStateProperties = new LinkedHashMap<>();
    public List<String> signLines = new ArrayList<>();
    public List<String> signBackLines = new ArrayList<>();
    public String wallBlockId;
    public List<SavedBlock> blocks = new ArrayList<>();

    public DoorData() {}

    public DoorData(int doorNumber, int cost, BlockPos anchorPos, String wallBlockId, List<SavedBlock> blocks) {
        this.doorNumber = doorNumber;
        this.cost = cost;
        this.anchorPos = anchorPos;
        this.wallBlockId = wallBlockId;
        this.blocks = blocks == null ? new ArrayList<>() : blocks;
    }

    public DoorData(int doorNumber, int cost, BlockPos signPos, List<SavedBlock> blocks) {
        this.doorNumber = doorNumber;
        this.cost = cost;
        this.signPos = signPos;
        this.blocks = blocks == null ? new ArrayList<>() : blocks;
    }

    public static class SavedBlock {
        public int dx;
        public int dy;
        public int dz;
        public String blockId;
        public Map<String, String> stateProperties = new LinkedHashMap<>();

        public SavedBlock() {}

        public SavedBlock(int dx, int dy, int dz, String blockId) {
            this(dx, dy, dz, blockId, new LinkedHashMap<>());
        }

        public SavedBlock(int dx, int dy, int dz, String blockId, Map<String, String> stateProperties) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.blockId = blockId;
            // The map is copied into a new LinkedHashMap, so later edits to the caller's map do
            // not reach this block and key order is kept; null gives an empty map.
            this.stateProperties = stateProperties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stateProperties);
        }
    }
}
