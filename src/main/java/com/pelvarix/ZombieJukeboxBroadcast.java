/*
 * Loads one map's config and sends all players its jukebox list. Each entry holds the block
 * position packed into a long with BlockPos.asLong, plus the song key and cost taken from the
 * config.
 */
package com.pelvarix;

import com.pelvarix.config.JukeboxData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZombieJukeboxBroadcast {
    public static void broadcast(ServerLevel level, String mapName) {
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase());

        List<ZombieJukeboxPayload.JukeboxInfo> infos = new ArrayList<>();
        for (JukeboxData j : data.jukeboxes) {
            infos.add(new ZombieJukeboxPayload.JukeboxInfo(j.pos.asLong(), j.songKey, j.cost));
        }

        // Goes to every player on the server, not only those in the given level.
        PacketDistributor.sendToAllPlayers(new ZombieJukeboxPayload(infos));
    }
}
