/*
 * Network payload that carries a map from string keys to double values under the id
 * pelvarix:config_sync, and ZombieClientConfigHandler.openScreen builds the options screen from
 * it. The encoder writes the entry count as a VarInt, then each key as UTF text followed by its
 * value as a double.
 */
package com.pelvarix;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieConfigSyncPayload(Map<String, Double> values) implements CustomPacketPayload {
    public static final Type<ZombieConfigSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "config_sync"));
    public static final StreamCodec<FriendlyByteBuf, ZombieConfigSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeVarInt(value.values().size());
                value.values().forEach((k, v) -> {
                    buf.writeUtf(k);
                    buf.writeDouble(v);
                });
            },
            buf -> {
                // The decoder reads back the same sequence; a count of 0 gives an empty map.
                int size = buf.readVarInt();
                // A LinkedHashMap keeps the entries in the order they arrived, so the screen sees
                // them in the order the sender iterated its map.
                Map<String, Double> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) {
                    String k = buf.readUtf();
                    double v = buf.readDouble();
                    map.put(k, v);
                }
                return new ZombieConfigSyncPayload(map);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
