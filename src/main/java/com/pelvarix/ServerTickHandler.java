package com.pelvarix;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server's main tick, registered by PelvaRix on the game bus. It drives the per-tick state
 * machines that do not subscribe to the tick event themselves.
 */
public final class ServerTickHandler {

    private ServerTickHandler() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Round, lobby and downed state belong to the overworld, so they tick once per server tick.
        ServerLevel overworld = server.overworld();
        ZombieRoundManager.serverTick(overworld);
        ZombieSpectateHandler.serverTick(overworld);
        // Buildable benches only handle entries of their own dimension, so every level ticks.
        for (ServerLevel level : server.getAllLevels()) {
            BuildableBenchBlock.serverTick(level);
        }
        ClassicWunderfizzManager.serverTick(server);
        ZombieSlideManager.serverTick(server);
        ZombieWeaponAmmoManager.serverTick(server);
        ZombieWeaponAmmoManager.tickHeldTaczGunRefreshes(server);
        ZombieGameRestrictionHandler.serverTick(server);
    }
}
