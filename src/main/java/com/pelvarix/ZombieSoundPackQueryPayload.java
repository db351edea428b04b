/*
 * A single-flag request from the server; the client answers it with a status payload that echoes
 * the flag.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieSoundPackQueryPayload(boolean refresh) implements CustomPacketPayload {
    public static final Type<ZombieSoundPackQueryPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "soundpack_query"));

    /**
     * The flag is encoded as one boolean byte in each direction.
     */
    public static final StreamCodec<FriendlyByteBuf, ZombieSoundPackQueryPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.refresh()),
            buffer -> new ZombieSoundPackQueryPayload(buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
