// Stand-in for Minecraft 1.21.1: the kind of path a block is checked for.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
