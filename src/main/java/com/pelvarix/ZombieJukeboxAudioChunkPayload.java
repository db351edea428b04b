/*
 * Network payload carrying one chunk of a jukebox song's audio, identified by transfer id, song
 * key and chunk position, with a playback volume. The codec writes the fields in declared order
 * and reads them back in the same order, so both lambdas must change together.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieJukeboxAudioChunkPayload(
        long transferId,
        String songKey,
        int chunkIndex,
        int totalChunks,
        float volume,
        byte[] data) implements CustomPacketPayload {

    /**
     * Registered under the id pelvarix:jukebox_audio_chunk.
     */
    public static final CustomPacketPayload.Type<ZombieJukeboxAudioChunkPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "jukebox_audio_chunk"));

    public static final StreamCodec<FriendlyByteBuf, ZombieJukeboxAudioChunkPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeLong(value.transferId());
                        // Longer song keys fail to encode, and the reader applies the same
                        // 64-character limit.
                        buf.writeUtf(value.songKey(), 64);
                        // Index and total are VarInts, so small counts take only one or two bytes
                        // each.
                        buf.writeVarInt(value.chunkIndex());
                        buf.writeVarInt(value.totalChunks());
                        buf.writeFloat(value.volume());
                        // Written with a length prefix; the decoder rejects arrays over 300000
                        // bytes, so senders must keep each chunk at or below that.
                        buf.writeByteArray(value.data());
                    },
                    buf -> new ZombieJukeboxAudioChunkPayload(
                            buf.readLong(),
                            buf.readUtf(64),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readFloat(),
                            buf.readByteArray(300000)
                    )
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
