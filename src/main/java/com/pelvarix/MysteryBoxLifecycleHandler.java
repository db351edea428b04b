/*
 * Runs each server tick, comparing the current game and presentation state with the state stored
 * in static fields and acting only on changes. When a game ends, it cancels all rolls on the last
 * known active map. When the presentation map changes, it broadcasts the new box list or clears
 * it. Seeing a different server instance resets the stored state, and each player who logs in is
 * sent the current list.
 */
package com.pelvarix;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class MysteryBoxLifecycleHandler {
    private static MinecraftServer lastServer;
    private static String lastShownMap = "";
    /**
     * This keeps the last non-empty active map, so cancellation still targets the right map if the
     * active map is cleared when the game ends.
     */
    private static String lastActiveMap = "";
    private static boolean lastGameInProgress;

    private MysteryBoxLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();

        // For example, opening another world in the same client gives a new server object, and the
        // stored values from the old one are discarded.
        if (lastServer != server) {
            lastServer = server;
            lastShownMap = "";
            lastActiveMap = "";
            lastGameInProgress = false;
        }

        boolean gameInProgress = ZombieLobbyManager.isGameInProgress();
        String activeMap = ZombieMapManager.getActiveMap();
        if (!activeMap.isEmpty()) {
            lastActiveMap = activeMap;
        }

        // This acts only on the true-to-false transition of the game state, so rolls are cancelled
        // once per game end.
        if (lastGameInProgress && !gameInProgress && !lastActiveMap.isEmpty()) {
            MysteryBoxManager.cancelAllRolls(level, lastActiveMap);
        }

        String shownMap = MysteryBoxManager.getPresentationMap();
        // Packets are sent only when the shown map changes, not on every tick.
        if (!shownMap.equals(lastShownMap)) {
            if (shownMap.isEmpty()) {
                MysteryBoxBroadcast.clear(level);
            } else {
                MysteryBoxBroadcast.broadcast(level, shownMap);
            }

            lastShownMap = shownMap;
        }

        // Stored last so the next tick can detect the end-of-game transition.
        lastGameInProgress = gameInProgress;
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            String shownMap = MysteryBoxManager.getPresentationMap();
            if (shownMap.isEmpty()) {
                MysteryBoxBroadcast.clear(serverPlayer);
            } else {
                // On login the full list is sent without the participant filtering used by
                // broadcast.
                MysteryBoxBroadcast.sendToPlayer(serverPlayer, shownMap);
            }
        }
    }
}
