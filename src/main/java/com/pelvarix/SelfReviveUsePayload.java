package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: whether a downed player is holding the self-revive (interact) key. Sent when
 * the held state changes.
 */
public record SelfReviveUsePayload(boolean holding) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SelfReviveUsePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "self_revive_use"));

    public static final StreamCodec<FriendlyByteBuf, SelfReviveUsePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBoolean(pkt.holding()),
                    buf -> new SelfReviveUsePayload(buf.readBoolean())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
