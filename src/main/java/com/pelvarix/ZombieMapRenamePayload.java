/*
 * Carries a single map name under the id pelvarix:map_rename. Both sides cap the string at 48
 * characters, so a longer name fails to encode and a longer incoming one fails to decode.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieMapRenamePayload(String name) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieMapRenamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "map_rename"));

    public static final StreamCodec<FriendlyByteBuf, ZombieMapRenamePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeUtf(value.name(), 48),
                    buf -> new ZombieMapRenamePayload(buf.readUtf(48)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
