// Stand-in for Minecraft 1.21.1: tells the client which hotbar slot is selected.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetCarriedItemPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeByte(p.slot), buf -> new ClientboundSetCarriedItemPacket(buf.readByte()));
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) { this.slot = slot; }

    public int getSlot() { return slot; }

    @Override public void handle(ClientGamePacketListener handler) { handler.handleSetCarriedItem(this); }

    @Override public String toString() { return "ClientboundSetCarriedItemPacket[slot=" + slot + "]"; }
}
