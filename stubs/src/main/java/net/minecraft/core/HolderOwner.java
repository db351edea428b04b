// Stand-in for Minecraft 1.21.1: what owns holders (a registry or lookup).
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) { return owner == this; }
}
