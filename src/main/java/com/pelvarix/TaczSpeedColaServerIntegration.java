package com.pelvarix;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side Speed Cola integration for TaCZ, the half beside TaczSpeedColaClientIntegration.
 *
 * Each server tick it speeds up the reload (and draw) of every player who has Speed Cola.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class TaczSpeedColaServerIntegration {

    private TaczSpeedColaServerIntegration() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.SPEED_COLA)) {
                TaczSpeedColaReflection.accelerateReload(player);
            }
        }
    }
}
