// Stand-in for Minecraft 1.21.1: the client's handler of game packets (the ones this host sends).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
    default void handleSetCarriedItem(ClientboundSetCarriedItemPacket packet) {}

    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {}
}
