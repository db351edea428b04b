/*
 * Packs one score row per player into a single payload under "pelvarix:scoreboard_sync". Each row
 * holds a name, seven ints and a long. encode and decode handle these fields in the same fixed
 * order, so they must be changed together. Decoded rows pass through the compact constructor like
 * any other, which leaves scores immutable.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieScoreboardSyncPayload(List<ClientZombiesData.PlayerScore> scores) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieScoreboardSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "scoreboard_sync"));

    public static final StreamCodec<FriendlyByteBuf, ZombieScoreboardSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> encode(buffer, payload),
                    buffer -> decode(buffer)
            );

    /**
     * The compact constructor turns null into an empty list and copies any other list, so the
     * record never shares a mutable list with its caller.
     */
    public ZombieScoreboardSyncPayload {
        scores = scores == null ? List.of() : List.copyOf(scores);
    }

    /**
     * Writes a count, then each row's fields in order. Apart from the name's length-prefixed
     * string, a row takes 7 × 4 + 8 = 36 bytes.
     */
    private static void encode(FriendlyByteBuf buffer, ZombieScoreboardSyncPayload payload) {
        buffer.writeCollection(payload.scores(), (scoreBuffer, score) -> {
            scoreBuffer.writeUtf(score.playerName());
            scoreBuffer.writeInt(score.points());
            scoreBuffer.writeInt(score.scrap());
            scoreBuffer.writeInt(score.colorIndex());
            scoreBuffer.writeInt(score.kills());
            scoreBuffer.writeInt(score.downs());
            scoreBuffer.writeInt(score.revives());
            scoreBuffer.writeInt(score.headshots());
            // cumulativePoints is the only long field, so decode must read it last, with readLong.
            scoreBuffer.writeLong(score.cumulativePoints());
        });
    }

    /**
     * Reads the fields positionally into the PlayerScore constructor, and a count above 32 rows is
     * rejected before any row is parsed. Reordering a write without reordering its read would
     * shift every later field into the wrong slot.
     */
    private static ZombieScoreboardSyncPayload decode(FriendlyByteBuf buffer) {
        List<ClientZombiesData.PlayerScore> scores = buffer.readCollection(
                FriendlyByteBuf.limitValue(ArrayList::new, 32),
                scoreBuffer -> new ClientZombiesData.PlayerScore(
                        scoreBuffer.readUtf(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readLong()
                )
        );
        return new ZombieScoreboardSyncPayload(scores);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
