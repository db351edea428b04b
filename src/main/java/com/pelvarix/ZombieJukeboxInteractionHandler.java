/*
 * Handles right-clicks on, and breaking of, jukebox blocks registered in map configs. A
 * right-click looks up the position in the active map and then the selected map. A registered
 * jukebox cancels the click, and a song plays only while a game is in progress and the map lists
 * no jukeboxMeteors; the outcome goes to the player as a colored chat message. Breaking a block
 * removes any registration at that position from the active and selected maps, saves each changed
 * map and rebroadcasts its jukebox list.
 */
package com.pelvarix;

import com.pelvarix.config.JukeboxData;
import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieJukeboxInteractionHandler {
    private ZombieJukeboxInteractionHandler() {
    }

    @SubscribeEvent
    public static void onRightClickJukebox(PlayerInteractEvent.RightClickBlock event) {
        // Runs on the server only and for the hand that counts only, so one click is not handled twice.
        if (event.getLevel().isClientSide())
            return;

        if (!ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand()))
            return;

        // Spectators, non-server players and non-server levels are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.isSpectator()
                || !(event.getLevel() instanceof ServerLevel level))
            return;

        BlockPos pos = event.getPos();
        String mapName = resolveMapForJukebox(pos);
        if (mapName == null)
            return;

        JukeboxData jukebox = ZombieMapConfig.findJukebox(mapName, pos);
        if (jukebox == null)
            return;

        // Cancelled before the game checks, so a registered jukebox never behaves as a plain
        // jukebox, even outside a game.
        event.setCanceled(true);

        if (!ZombieLobbyManager.isGameInProgress())
            return;

        MapData mapData = ZombieMapConfig.loadMap(mapName);
        // Any jukeboxMeteors entry turns off playing by click; the click is still consumed.
        if (mapData.jukeboxMeteors != null && !mapData.jukeboxMeteors.isEmpty())
            return;

        ZombieJukeboxManager.Result result =
                ZombieJukeboxManager.play(player, level, mapName, jukebox);
        // A success shows the manager's message in green; a failure shows it in red with a
        // "[Zombies]" prefix.
        if (result.success())
            player.sendSystemMessage(Component.literal("§a" + result.message()));
        else
            player.sendSystemMessage(Component.literal("§c[Zombies] " + result.message()));
    }

    /**
     * Highest priority runs this before other handlers, and the canceled state is not checked, so
     * the registration is removed even if a later handler cancels the break.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRegisteredJukeboxBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;

        removeRegistrationAt(level, event.getPos());
    }

    private static void removeRegistrationAt(ServerLevel level, BlockPos pos) {
        // The ordered set keeps the active map first and handles it once if the selected map has
        // the same name.
        Set<String> candidateMaps = new LinkedHashSet<>();

        String active = ZombieMapManager.getActiveMap();
        String selected = ZombieMapManager.getSelectedMap();
        if (!active.isBlank())
            candidateMaps.add(active.toLowerCase(Locale.ROOT));
        if (!selected.isBlank())
            candidateMaps.add(selected.toLowerCase(Locale.ROOT));

        for (String mapName : candidateMaps) {
            MapData data = ZombieMapConfig.loadMap(mapName);
            if (data.jukeboxes == null)
                continue;

            // Null entries are kept, and every entry at the broken position is removed.
            boolean removed = data.jukeboxes.removeIf(jukebox ->
                    jukebox != null && pos.equals(jukebox.pos));
            if (!removed)
                continue;

            ZombieMapConfig.saveMap(data);
            // Each map is saved and rebroadcast separately, and only when something was removed
            // from it.
            ZombieJukeboxBroadcast.broadcast(level, mapName);
        }
    }

    /**
     * The active map wins when both maps register the same position; null means the position is
     * registered in neither.
     */
    private static String resolveMapForJukebox(BlockPos pos) {
        String active = ZombieMapManager.getActiveMap();
        if (!active.isEmpty() && ZombieMapConfig.findJukebox(active, pos) != null)
            return active;

        String selected = ZombieMapManager.getSelectedMap();
        if (!selected.isEmpty() && ZombieMapConfig.findJukebox(selected, pos) != null)
            return selected;

        return null;
    }
}
