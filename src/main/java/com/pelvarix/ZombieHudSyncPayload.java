/*
 * Bundles the zombie-game state a HUD needs into one network payload under pelvarix:hud_sync. This
 * covers the remaining count, per-player scores, map name, round, buildable parts, recipe and
 * build flags, power and feature flags, and an optional block position. encode and decode must
 * write and read the same fields, with the same types, in the same order. Adding or moving a field
 * therefore means changing both methods and the argument order of the constructor call in decode
 * together.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieHudSyncPayload(int zombiesRemaining, List<ClientZombiesData.PlayerScore> scores,
                                   String mapName,
                                   boolean gameInProgress,
                                   int currentRound,
                                   List<String> buildableParts,
                                   boolean zombieShieldRecipeAvailable,
                                   boolean trampleSteamRecipeAvailable,
                                   boolean zombieShieldBuilt,
                                   boolean trampleSteamBuilt,
                                   boolean trampleSteamClaimed,
                                   boolean zombieShieldReplacementAvailable,
                                   int packAPunchMaxLevel,
                                   boolean powerRequired,
                                   boolean powerOn,
                                   boolean scrapEnabled,
                                   boolean zombieHealthBarEnabled,
                                   BlockPos wunderfizzPosition) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieHudSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "hud_sync"));

    public static final StreamCodec<FriendlyByteBuf, ZombieHudSyncPayload> STREAM_CODEC =
            StreamCodec.of(ZombieHudSyncPayload::encode, ZombieHudSyncPayload::decode);

    /**
     * Nulls become an empty name or empty lists. The lists are copied into immutable lists, so
     * later changes to the caller's lists do not reach the payload. List.copyOf throws
     * NullPointerException if either list holds a null element.
     */
    public ZombieHudSyncPayload {
        mapName = mapName == null ? "" : mapName;
        scores = scores == null ? List.of() : List.copyOf(scores);
        buildableParts = buildableParts == null ? List.of() : List.copyOf(buildableParts);
    }

    private static void encode(FriendlyByteBuf buffer, ZombieHudSyncPayload payload) {
        buffer.writeInt(payload.zombiesRemaining());
        // Each score is written as the name, seven ints, then one long. decode reads them back in
        // this order straight into the PlayerScore constructor, so the two must stay aligned.
        buffer.writeCollection(payload.scores(), (scoreBuffer, score) -> {
            scoreBuffer.writeUtf(score.playerName());
            scoreBuffer.writeInt(score.points());
            scoreBuffer.writeInt(score.scrap());
            scoreBuffer.writeInt(score.colorIndex());
            scoreBuffer.writeInt(score.kills());
            scoreBuffer.writeInt(score.downs());
            scoreBuffer.writeInt(score.revives());
            scoreBuffer.writeInt(score.headshots());
            scoreBuffer.writeLong(score.cumulativePoints());
        });
        buffer.writeUtf(payload.mapName() == null ? "" : payload.mapName());
        buffer.writeBoolean(payload.gameInProgress());
        buffer.writeInt(payload.currentRound());
        // Each buildable part is written as a UTF string after the collection's length.
        buffer.writeCollection(payload.buildableParts(), (partBuffer, part) -> partBuffer.writeUtf(part));
        buffer.writeBoolean(payload.zombieShieldRecipeAvailable());
        buffer.writeBoolean(payload.trampleSteamRecipeAvailable());
        buffer.writeBoolean(payload.zombieShieldBuilt());
        buffer.writeBoolean(payload.trampleSteamBuilt());
        buffer.writeBoolean(payload.trampleSteamClaimed());
        buffer.writeBoolean(payload.zombieShieldReplacementAvailable());
        buffer.writeInt(payload.packAPunchMaxLevel());
        buffer.writeBoolean(payload.powerRequired());
        buffer.writeBoolean(payload.powerOn());
        buffer.writeBoolean(payload.scrapEnabled());
        buffer.writeBoolean(payload.zombieHealthBarEnabled());
        // A presence flag comes before the optional position, and decode reads the flag first,
        // yielding null when it is false.
        buffer.writeBoolean(payload.wunderfizzPosition() != null);
        if (payload.wunderfizzPosition() != null) {
            buffer.writeBlockPos(payload.wunderfizzPosition());
        }
    }

    private static ZombieHudSyncPayload decode(FriendlyByteBuf buffer) {
        int remaining = buffer.readInt();
        // limitValue caps the list at 100 scores. A larger count in the buffer throws during
        // decode instead of allocating the list.
        List<ClientZombiesData.PlayerScore> parsedScores = buffer.readCollection(
                FriendlyByteBuf.limitValue(ArrayList::new, 100),
                scoreBuffer -> new ClientZombiesData.PlayerScore(
                        scoreBuffer.readUtf(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readInt(),
                        scoreBuffer.readLong()));
        String mapName = buffer.readUtf();
        boolean inProgress = buffer.readBoolean();
        int round = buffer.readInt();
        // Parts are capped at 16 entries in the same way.
        List<String> parts = buffer.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 16),
                partBuffer -> partBuffer.readUtf());
        boolean zombieShieldRecipeAvailable = buffer.readBoolean();
        boolean trampleSteamRecipeAvailable = buffer.readBoolean();
        boolean zombieShieldBuilt = buffer.readBoolean();
        boolean trampleSteamBuilt = buffer.readBoolean();
        boolean trampleSteamClaimed = buffer.readBoolean();
        boolean zombieShieldReplacementAvailable = buffer.readBoolean();
        int packAPunchMaxLevel = buffer.readInt();
        boolean powerRequired = buffer.readBoolean();
        boolean powerOn = buffer.readBoolean();
        boolean scrapEnabled = buffer.readBoolean();
        boolean zombieHealthBarEnabled = buffer.readBoolean();
        BlockPos wunderfizzPosition = buffer.readBoolean() ? buffer.readBlockPos() : null;
        return new ZombieHudSyncPayload(remaining, parsedScores, mapName, inProgress, round, parts,
                zombieShieldRecipeAvailable, trampleSteamRecipeAvailable, zombieShieldBuilt, trampleSteamBuilt,
                trampleSteamClaimed, zombieShieldReplacementAvailable, packAPunchMaxLevel,
                powerRequired, powerOn, scrapEnabled, zombieHealthBarEnabled, wunderfizzPosition);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
