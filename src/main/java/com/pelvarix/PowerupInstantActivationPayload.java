/*
 * Carries one powerup id string under the pelvarix:powerup_instant_activation payload type, with a
 * codec that writes and reads nothing else.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Tells the client that a one-shot powerup was activated. */
public record PowerupInstantActivationPayload(String powerupId) implements CustomPacketPayload {
    public static final Type<PowerupInstantActivationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "powerup_instant_activation"));
    /**
     * The id is written and read as UTF text limited to 32 characters on both sides; the ids
     * PowerupTimerClientData.InstantType matches, such as packapunch, are far shorter.
     */
    public static final StreamCodec<FriendlyByteBuf, PowerupInstantActivationPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeUtf(payload.powerupId(), 32),
            buffer -> new PowerupInstantActivationPayload(buffer.readUtf(32)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
