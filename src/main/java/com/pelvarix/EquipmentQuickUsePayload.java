/*
 * Client-to-server request carrying one holster tick count, written as a variable-length int so
 * small counts take one byte; -1 also round-trips, though a negative varint takes the full five
 * bytes.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EquipmentQuickUsePayload(int holsterTicks) implements CustomPacketPayload {
    public static final Type<EquipmentQuickUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "equipment_quick_use")
    );

    public static final StreamCodec<FriendlyByteBuf, EquipmentQuickUsePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeVarInt(payload.holsterTicks()),
            buffer -> new EquipmentQuickUsePayload(buffer.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
