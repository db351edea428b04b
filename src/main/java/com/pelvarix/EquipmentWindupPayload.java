/*
 * Server-to-client packet describing a quick-use equipment sequence for one player: the player and
 * item as strings, five tick durations for its phases, and whether the item is throwable. The
 * codec writes and reads fields in one fixed order: the two strings, then the five varints, then
 * the flag. A field that is added or moved must change both lambdas together; otherwise every
 * later field is read from the wrong bytes.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EquipmentWindupPayload(String playerUuid, String itemId, int holsterTicks, int equipTicks,
                                     int windupTicks,
                                     int releaseTicks, int redrawTicks,
                                     boolean throwable) implements CustomPacketPayload {
    public static final Type<EquipmentWindupPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "equipment_windup")
    );

    public static final StreamCodec<FriendlyByteBuf, EquipmentWindupPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.playerUuid());
                buffer.writeUtf(payload.itemId());
                buffer.writeVarInt(payload.holsterTicks());
                buffer.writeVarInt(payload.equipTicks());
                buffer.writeVarInt(payload.windupTicks());
                buffer.writeVarInt(payload.releaseTicks());
                buffer.writeVarInt(payload.redrawTicks());
                // The boolean is written last and takes a single byte.
                buffer.writeBoolean(payload.throwable());
            },
            buffer -> new EquipmentWindupPayload(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
