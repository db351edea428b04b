/*
 * Defines an empty custom network payload identified only by its type id.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GobblegumUsePayload() implements CustomPacketPayload {

    public static final Type<GobblegumUsePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "gobblegum_use"));

    /**
     * The encoder writes no bytes and the decoder returns a fresh instance, so the packet's
     * arrival is the only information it carries.
     */
    public static final StreamCodec<FriendlyByteBuf, GobblegumUsePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {},
            buf -> new GobblegumUsePayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
