/*
 * Carries a door-hold signal under the pelvarix:door_hold type: whether holding is active, and a
 * block position packed into a single long. The codec writes the boolean and then the long. It
 * reads them back in that same order, because the fields carry no tags.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieDoorHoldPayload(boolean holding, long blockPos) implements CustomPacketPayload {

    public static final Type<ZombieDoorHoldPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "door_hold"));

    public static final StreamCodec<FriendlyByteBuf, ZombieDoorHoldPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeBoolean(pkt.holding());
                        buf.writeLong(pkt.blockPos());
                    },
                    buf -> new ZombieDoorHoldPayload(buf.readBoolean(), buf.readLong())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
