/*
 * Sends the positions and costs of a map's mystery boxes from the server to clients, building each
 * payload fresh from the saved map configuration. Outside a game every player gets the full list.
 * During a game only players in the game get it, and everyone else gets an empty list so their
 * client shows no boxes.
 */
package com.pelvarix;

import com.pelvarix.config.MysteryBoxConfig;
import com.pelvarix.config.MysteryBoxData;
import com.pelvarix.config.MysteryBoxMapData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class MysteryBoxBroadcast {
    private MysteryBoxBroadcast() {
    }

    public static void broadcast(ServerLevel level, String mapName) {
        MysteryBoxPayload payload = createPayload(mapName);
        if (!ZombieLobbyManager.isGameInProgress()) {
            PacketDistributor.sendToAllPlayers(payload);
            return;
        }

        // An empty list replaces whatever box list the client held, which clears its beams and
        // prompts.
        MysteryBoxPayload emptyPayload = new MysteryBoxPayload(List.of());
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, ZombieLobbyManager.isPlayerInGame(player.getUUID())
                    ? payload
                    : emptyPayload);
        }
    }

    public static void sendToPlayer(ServerPlayer player, String mapName) {
        PacketDistributor.sendToPlayer(player, createPayload(mapName));
    }

    public static void clear(ServerLevel level) {
        PacketDistributor.sendToAllPlayers(new MysteryBoxPayload(List.of()));
    }

    public static void clear(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new MysteryBoxPayload(List.of()));
    }

    private static MysteryBoxPayload createPayload(String mapName) {
        // A null or blank map name yields an empty payload without touching the configuration.
        if (mapName == null || mapName.isBlank()) {
            return new MysteryBoxPayload(List.of());
        }

        MysteryBoxMapData data = MysteryBoxConfig.load(mapName);
        List<MysteryBoxPayload.BoxInfo> boxes = new ArrayList<>();
        for (MysteryBoxData box : data.boxes) {
            // Entries without a position are dropped, positions are packed with BlockPos.asLong,
            // and negative costs are sent as 0, so a cost of -5 goes out as 0.
            if (box == null || box.ownerPos == null) {
                continue;
            }

            boxes.add(new MysteryBoxPayload.BoxInfo(box.ownerPos.asLong(), Math.max(0, box.cost)));
        }

        return new MysteryBoxPayload(boxes);
    }
}
