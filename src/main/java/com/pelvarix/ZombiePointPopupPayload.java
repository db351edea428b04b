/*
 * Carries one line of text from server to client as a custom payload registered under
 * "pelvarix:point_popup". The codec writes the string as UTF-8 and reads it back into a new
 * record, and type() returns the shared TYPE so the networking layer can route it.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombiePointPopupPayload(String text) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombiePointPopupPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "point_popup"));

    public static final StreamCodec<FriendlyByteBuf, ZombiePointPopupPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeUtf(value.text()),
                    buf -> new ZombiePointPopupPayload(buf.readUtf())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
