/*
 * Network message holding a list of mystery boxes, each with a packed block position and a cost.
 * The codec writes every entry as a long followed by a varint.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MysteryBoxPayload(List<BoxInfo> boxes) implements CustomPacketPayload {
    public static final Type<MysteryBoxPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "mystery_box_sync"));
    /**
     * Both directions cap the list at 512 entries. The writer sends only the first 512, so 600
     * boxes arrive as 512, and the reader refuses a larger count through limitValue.
     */
    public static final StreamCodec<FriendlyByteBuf, MysteryBoxPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeCollection(payload.boxes().subList(0, Math.min(payload.boxes().size(), 512)), (b, info) -> {
                b.writeLong(info.ownerPos());
                b.writeVarInt(info.cost());
            }),
            buffer -> new MysteryBoxPayload(buffer.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 512), b -> new BoxInfo(b.readLong(), b.readVarInt())))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * ownerPos holds a position packed with BlockPos.asLong, and cost has already been clamped to
     * at least 0 by the sender.
     */
    public record BoxInfo(long ownerPos, int cost) {
    }
}
