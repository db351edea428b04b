// Stand-in for Minecraft 1.21.1: a double-precision position.
package net.minecraft.core;

public interface Position {
    double x();
    double y();
    double z();
}
