/*
 * Carries one chunk of a chunked Ogg sound transfer from server to client, along with the cue
 * metadata that each chunk repeats. The codec writes fields in a fixed order that the decoder
 * reads back in the same order.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server-authored, bounded transport for Zombies sound-pack cues, sent in chunks. */
public record ZombieSoundPackCuePayload(
        long transferId,
        String soundKey,
        int sourceOrdinal,
        float volume,
        int chunkIndex,
        int totalChunks,
        byte[] data) implements CustomPacketPayload {
    /**
     * 32 KiB; the decoder's readByteArray limit rejects any larger array on the wire.
     */
    public static final int MAX_CHUNK_BYTES = 32 * 1024;

    public static final Type<ZombieSoundPackCuePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "soundpack_cue"));

    public static final StreamCodec<FriendlyByteBuf, ZombieSoundPackCuePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeLong(payload.transferId());
                // The sound key is limited to 64 characters on both write and read.
                buffer.writeUtf(payload.soundKey(), 64);
                buffer.writeVarInt(payload.sourceOrdinal());
                buffer.writeFloat(payload.volume());
                buffer.writeVarInt(payload.chunkIndex());
                buffer.writeVarInt(payload.totalChunks());
                buffer.writeByteArray(payload.data());
            },
            buffer -> new ZombieSoundPackCuePayload(
                    buffer.readLong(),
                    buffer.readUtf(64),
                    buffer.readVarInt(),
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readByteArray(MAX_CHUNK_BYTES)));

    /**
     * A null key becomes an empty string and null data becomes an empty array, which is the form
     * of a local-fallback cue; other data is cloned so the record holds its own copy.
     */
    public ZombieSoundPackCuePayload {
        soundKey = soundKey == null ? "" : soundKey;
        data = data == null ? new byte[0] : data.clone();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
