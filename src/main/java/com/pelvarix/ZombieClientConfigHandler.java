/*
 * Client-side helpers that replace the current screen: options from a payload's value map, the
 * spawn menu from its payload, and HUD customization, which receives the screen that was open
 * before.
 */
package com.pelvarix;

import net.minecraft.client.Minecraft;

public class ZombieClientConfigHandler {
    public static void openScreen(ZombieConfigSyncPayload payload) {
        Minecraft.getInstance().setScreen(new ZombieOptionsScreen(payload.values()));
    }

    public static void openHudCustomizationScreen() {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new ZombieHudCustomizationScreen(minecraft.screen));
    }

    public static void openSpawnMenu(SpawnMenuOpenPayload payload) {
        Minecraft.getInstance().setScreen(new ZombieSpawnMenuScreen(payload));
    }
}
