/*
 * Carries one damage indicator from server to client under the pelvarix:damage_indicator type: the
 * world position as three doubles and the number to show as a float. The encoder writes x, y, z
 * and damage in that order. The decoder must read them in the same order because the fields carry
 * no tags.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieDamageIndicatorPayload(double x, double y, double z, float damage) implements CustomPacketPayload {

    public static final Type<ZombieDamageIndicatorPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "damage_indicator"));

    public static final StreamCodec<FriendlyByteBuf, ZombieDamageIndicatorPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeDouble(payload.x());
                buffer.writeDouble(payload.y());
                buffer.writeDouble(payload.z());
                buffer.writeFloat(payload.damage());
            },
            buffer -> new ZombieDamageIndicatorPayload(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
