/*
 * Carries the server's field upgrade state to the client as one record and defines its wire
 * format. The encoder writes the eight fields in declaration order, with ints as VarInts and the
 * two charge values as doubles. The decoder reads them back in the same order into the
 * constructor, so any added or reordered field must change both lambdas together.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FieldUpgradeSyncPayload(
        int selectedOrdinal,
        double charge,
        double requiredCharge,
        int activationCount,
        int activeRemainingTicks,
        int activeDurationTicks,
        int bankedCharges,
        int maxCharges
) implements CustomPacketPayload {
    /**
     * This ID routes the packet to the handler that FieldUpgradeNetwork registers with this same
     * TYPE.
     */
    public static final Type<FieldUpgradeSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "field_upgrade_sync")
    );

    public static final StreamCodec<FriendlyByteBuf, FieldUpgradeSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // VarInts keep small counts to a byte or two. Negative values still decode, and
                // FieldUpgradeClientData clamps them on arrival.
                buffer.writeVarInt(payload.selectedOrdinal());
                buffer.writeDouble(payload.charge());
                buffer.writeDouble(payload.requiredCharge());
                buffer.writeVarInt(payload.activationCount());
                buffer.writeVarInt(payload.activeRemainingTicks());
                buffer.writeVarInt(payload.activeDurationTicks());
                buffer.writeVarInt(payload.bankedCharges());
                buffer.writeVarInt(payload.maxCharges());
            },
            buffer -> new FieldUpgradeSyncPayload(
                    buffer.readVarInt(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
