/*
 * Carries door status from the server to clients: a list of doors, each with number, cost, paid
 * points, block positions and open flag, plus whether split purchasing is enabled. The codec
 * writes each door's fields in a fixed order and then the flag, and the reader must read them back
 * in exactly that order.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload sent from server to clients with door status information.
 */
public record ZombieDoorPayload(
        List<DoorInfo> doors,
        boolean splitPurchaseEnabled
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieDoorPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "door_sync"));

    /**
     * Reading caps the list at 256 doors and each door at 128 positions, and the decode fails
     * above those limits; writing applies no cap, so senders must stay within them.
     */
    public static final StreamCodec<FriendlyByteBuf, ZombieDoorPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeCollection(p.doors, (b, d) -> {
                    b.writeInt(d.number);
                    b.writeInt(d.cost);
                    b.writeInt(d.paid);
                    // Each position is written as a single long, the value held in blockPositions.
                    b.writeCollection(d.blockPositions, (buffer, pos) -> buffer.writeLong(pos));
                    b.writeBoolean(d.open);
                });
                buf.writeBoolean(p.splitPurchaseEnabled);
            },
            buf -> new ZombieDoorPayload(
                    buf.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 256), b -> new DoorInfo(
                            b.readInt(), b.readInt(), b.readInt(),
                            b.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 128), FriendlyByteBuf::readLong),
                            b.readBoolean()
                    )),
                    buf.readBoolean()
            )
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Information about a single door.
     */
    public record DoorInfo(
            int number,
            int cost,
            int paid,
            List<Long> blockPositions,
            boolean open
    ) {}
}
