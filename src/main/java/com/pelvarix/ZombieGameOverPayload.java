/*
 * Network payload carrying a game-over flag and a total time in seconds under the
 * pelvarix:game_over id. The codec writes the boolean, then the int, and reads them back in that
 * same order.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieGameOverPayload(boolean active, int totalSeconds) implements CustomPacketPayload {
    public static final Type<ZombieGameOverPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "game_over")
    );

    public static final StreamCodec<FriendlyByteBuf, ZombieGameOverPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBoolean(value.active());
                // The total is written as a VarInt, which takes fewer bytes for small values.
                buf.writeVarInt(value.totalSeconds());
            },
            buf -> new ZombieGameOverPayload(buf.readBoolean(), buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
