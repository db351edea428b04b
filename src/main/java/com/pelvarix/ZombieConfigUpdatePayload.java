/*
 * Carries a map of string keys to double values over the network under the pelvarix:config_update
 * type. The codec writes an entry count as a VarInt, then each key as a UTF string followed by its
 * double. It reads them back in the same order into a LinkedHashMap, so the decoded map keeps the
 * sender's iteration order.
 */
package com.pelvarix;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieConfigUpdatePayload(Map<String, Double> values) implements CustomPacketPayload {

    public static final Type<ZombieConfigUpdatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "config_update"));

    public static final StreamCodec<FriendlyByteBuf, ZombieConfigUpdatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        // The count has to come first because the decoder uses it as its loop
                        // bound, and an empty map encodes as a lone zero count.
                        buf.writeVarInt(pkt.values().size());
                        pkt.values().forEach((k, v) -> {
                            buf.writeUtf(k);
                            buf.writeDouble(v);
                        });
                    },
                    buf -> {
                        int count = buf.readVarInt();
                        Map<String, Double> map = new LinkedHashMap<>();
                        for (int i = 0; i < count; i++) {
                            String k = buf.readUtf();
                            double v = buf.readDouble();
                            map.put(k, v);
                        }
                        return new ZombieConfigUpdatePayload(map);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
