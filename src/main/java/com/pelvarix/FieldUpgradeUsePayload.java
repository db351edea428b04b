/*
 * Empty client-to-server signal asking the server to activate the sender's field upgrade;
 * FieldUpgradeNetwork handles it.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FieldUpgradeUsePayload() implements CustomPacketPayload {
    public static final Type<FieldUpgradeUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "field_upgrade_use")
    );

    /**
     * Nothing is written or read, because the packet's ID alone is the request and the server
     * finds the player from the connection context.
     */
    public static final StreamCodec<FriendlyByteBuf, FieldUpgradeUsePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
            },
            buffer -> new FieldUpgradeUsePayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
