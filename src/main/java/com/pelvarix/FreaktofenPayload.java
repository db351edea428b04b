/*
 * Defines an empty custom payload identified as pelvarix:freaktofen that carries no data.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FreaktofenPayload() implements CustomPacketPayload {
    public static final Type<FreaktofenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "freaktofen"));

    /**
     * The codec writes no bytes and decodes to a new empty instance, so the packet's meaning lies
     * only in its type ID.
     */
    public static final StreamCodec<FriendlyByteBuf, FreaktofenPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {
            }, buf -> new FreaktofenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
