/*
 * Pushes a map's wall-buy display data to clients. broadcast calls ensureDisplayedWeapons and then
 * builds one payload entry per configured wall buy. During a game, players in the game receive the
 * full list and everyone else an empty one; outside a game, every player receives it. A null or
 * blank map name sends an empty list to all players.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.WallBuyData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ZombieWallBuyBroadcast {
    private ZombieWallBuyBroadcast() {
    }

    public static void broadcast(ServerLevel level, String mapName) {
        if (mapName == null || mapName.isBlank()) {
            PacketDistributor.sendToAllPlayers(new ZombieWallBuyPayload(List.of()));
            return;
        }

        ZombieWallBuyManager.ensureDisplayedWeapons(level, mapName);
        ZombieWallBuyPayload payload = createPayload(level, mapName);
        if (!ZombieLobbyManager.isGameInProgress()) {
            PacketDistributor.sendToAllPlayers(payload);
            return;
        }
        // One empty payload is built and reused for every player who is not in the game.
        ZombieWallBuyPayload empty = new ZombieWallBuyPayload(List.of());
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, ZombieLobbyManager.isPlayerInGame(player.getUUID()) ? payload : empty);
        }
    }

    private static ZombieWallBuyPayload createPayload(ServerLevel level, String mapName) {
        // Locale.ROOT keeps the lookup key independent of the server's default locale.
        MapData mapData = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        List<ZombieWallBuyPayload.WallBuyInfo> infos = new ArrayList<>();

        for (WallBuyData wallBuy : mapData.wallBuys) {
            String weaponDisplayName = displayName(level, wallBuy.weaponItems);
            // Ammo is offered whenever the wall buy has at least one weapon item, and the ammo
            // label reuses the weapon's display name.
            boolean hasAmmo = wallBuy.weaponItems != null && !wallBuy.weaponItems.isEmpty();
            String ammoDisplayName = hasAmmo ? weaponDisplayName : "";
            infos.add(new ZombieWallBuyPayload.WallBuyInfo(
                    wallBuy.itemFrameUUID,
                    wallBuy.weaponCost,
                    weaponDisplayName,
                    hasAmmo,
                    wallBuy.ammoCost,
                    ammoDisplayName
            ));
        }

        return new ZombieWallBuyPayload(infos);
    }

    /**
     * Only the first entry names the wall buy; a null or empty list, or an empty first stack,
     * gives an empty string.
     */
    private static String displayName(ServerLevel level, List<WallBuyData.ItemEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return "";
        }

        ItemStack stack = entries.get(0).toStack(level.registryAccess());
        return stack.isEmpty() ? "" : TaczCompatibility.getWeaponDisplayName(stack);
    }
}
