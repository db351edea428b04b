/*
 * Carries a list of jukebox entries, each with a position, song key and cost, over the network
 * under the id pelvarix:jukebox_sync. The codec writes every entry as a long, a UTF string and an
 * int, and reads them back in that same order.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieJukeboxPayload(List<JukeboxInfo> jukeboxes) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieJukeboxPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "jukebox_sync"));

    public static final StreamCodec<FriendlyByteBuf, ZombieJukeboxPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeCollection(value.jukeboxes(), (b, j) -> {
                        b.writeLong(j.pos());
                        b.writeUtf(j.songKey());
                        b.writeInt(j.cost());
                    }),
                    buf -> new ZombieJukeboxPayload(
                            buf.readCollection(
                                    FriendlyByteBuf.limitValue(ArrayList::new, 200),
                                    b -> new JukeboxInfo(b.readLong(), b.readUtf(), b.readInt()))));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The position travels as one long rather than three separate coordinates.
     */
    public record JukeboxInfo(long pos, String songKey, int cost) {}
}
