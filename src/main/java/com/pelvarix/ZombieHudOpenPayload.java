/*
 * An empty network payload identified by pelvarix:open_hud_customization. Its codec writes nothing
 * and reads back a new instance, so receiving a packet of this type is the whole message.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieHudOpenPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ZombieHudOpenPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "open_hud_customization"));

    public static final StreamCodec<FriendlyByteBuf, ZombieHudOpenPayload> STREAM_CODEC =
            StreamCodec.of((buf, value) -> {}, buf -> new ZombieHudOpenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
