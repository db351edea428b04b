/*
 * Defines a network payload with no fields. Its codec writes nothing and decodes into a fresh
 * instance, so the type id "pelvarix:jukebox_audio_stop" is the only thing that identifies it on
 * the wire.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stops a server-selected custom jukebox OGG on the client. */
public record ZombieJukeboxAudioStopPayload() implements CustomPacketPayload
{
    public static final Type<ZombieJukeboxAudioStopPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "pelvarix", "jukebox_audio_stop"
            ));

    public static final StreamCodec<FriendlyByteBuf, ZombieJukeboxAudioStopPayload>
            STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> { },
            buffer -> new ZombieJukeboxAudioStopPayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
