// Stand-in for Minecraft 1.21.1: a game packet handled by a listener.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T handler);

    default boolean isSkippable() { return false; }
}
