/*
 * The client's reply to a sound-pack query, listing installed sound keys and echoing the refresh
 * flag. Each key is at most 64 characters on the wire.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieSoundPackStatusPayload(List<String> installedSoundKeys, boolean refreshed) implements CustomPacketPayload {
    public static final Type<ZombieSoundPackStatusPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "soundpack_status"));

    public static final StreamCodec<FriendlyByteBuf, ZombieSoundPackStatusPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeCollection(payload.installedSoundKeys(), (target, key) -> target.writeUtf(key, 64));
                buffer.writeBoolean(payload.refreshed());
            },
            buffer -> new ZombieSoundPackStatusPayload(
                    buffer.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 32), source -> source.readUtf(64)),
                    buffer.readBoolean()));

    public ZombieSoundPackStatusPayload {
        // A null list becomes empty, and any other list is copied into an unmodifiable list, which
        // rejects null elements.
        installedSoundKeys = installedSoundKeys == null ? List.of() : List.copyOf(installedSoundKeys);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
