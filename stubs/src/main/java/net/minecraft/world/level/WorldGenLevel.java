// Stand-in for Minecraft 1.21.1: a server level accessor as world generation sees it.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
