/*
 * Plain data holder for one map's whole setup: start position, spawn points, doors, wall buys,
 * jukeboxes, buildables, machines, traps, chest appearance and round options. Each field is public
 * and mutable, and every list starts empty rather than null. The nested BuildablePartLocation
 * pairs a part name with a position and a facing string.
 */
package com.pelvarix.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

public class MapData {
    public String mapName;
    public String menuDisplayName;
    public String menuIconItemId = "minecraft:grass_block";
    public BlockPos startPos;
    public List<SpawnPointData> spawnPoints = new ArrayList<>();
    public List<RoundEnemySpawnData> roundEnemySpawns = new ArrayList<>();
    public List<DoorData> doors = new ArrayList<>();
    public List<WallBuyData> wallBuys = new ArrayList<>();
    public List<JukeboxData> jukeboxes = new ArrayList<>();
    public List<BuildablePartLocation> buildablePartLocations = new ArrayList<>();
    public List<BlockPos> buildableBenches = new ArrayList<>();
    public List<BlockPos> packAPunchMachines = new ArrayList<>();
    public List<BlockPos> powerSwitches = new ArrayList<>();
    public List<MapPositionData> powerSwitchPlacements = new ArrayList<>();
    public List<MapPositionData> trialStationSpots = new ArrayList<>();
    public List<MapPositionData> perkMachines = new ArrayList<>();
    public List<BlockPos> rampageInducers = new ArrayList<>();
    public List<TrapChannelData> trapSwitches = new ArrayList<>();
    public List<TrapChannelData> electricTraps = new ArrayList<>();
    public BlockPos wunderfizzChest;
    public String wunderfizzChestBlockId = "minecraft:chest";
    public String wunderfizzChestFacing = "north";
    public String wunderfizzChestType = "single";
    public boolean wunderfizzChestWaterlogged = false;
    public boolean wunderfizzChestAppearanceCaptured = false;
    public List<BlockPos> jukeboxMeteors = new ArrayList<>();
    public String jukeboxMeteorSongKey = "";
    public int packAPunchMaxLevel = 3;
    public boolean hellhoundsEnabled = false;
    public int hellhoundFirstRound = 5;
    public int hellhoundRoundInterval = 5;
    /** Set when the map's file could not be read, so saveMap does not write over it. Not stored. */
    public transient boolean unreadable;

    public static class BuildablePartLocation {
        public String part;
        public BlockPos pos;
        public String facing;

        public BuildablePartLocation() {}

        public BuildablePartLocation(String part, BlockPos pos, String facing) {
            this.part = part;
            this.pos = pos;
            this.facing = facing;
        }
    }

    public MapData() {}

    /**
     * Doors keep their empty default list. The given spawn point list is stored as is, so passing
     * null leaves the field null.
     */
    public MapData(String mapName, BlockPos startPos, List<SpawnPointData> spawnPoints) {
        this.mapName = mapName;
        this.startPos = startPos;
        this.spawnPoints = spawnPoints;
    }

    /**
     * Both given lists are stored directly, with no copy and no null check.
     */
    public MapData(String mapName, BlockPos startPos, List<SpawnPointData> spawnPoints, List<DoorData> doors) {
        this.mapName = mapName;
        this.startPos = startPos;
        this.spawnPoints = spawnPoints;
        this.doors = doors;
    }
}
