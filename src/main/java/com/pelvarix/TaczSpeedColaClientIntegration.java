package com.pelvarix;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side Speed Cola integration for TaCZ.
 *
 * Applies the sprint-fire bypass each client tick, blocks input while actions are blocked,
 * and speeds up reloads on the client when the player has Speed Cola.
 */
@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class TaczSpeedColaClientIntegration {
    private static final String SPEED_COLA_DISPLAY_NAME = "Speed Cola";

    private TaczSpeedColaClientIntegration() {
    }

    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Apply the sprint-fire bypass at the start of the client tick.
        if (minecraft.player != null) {
            // Runs in the Pre phase, so the bypass is in place before the rest of the client tick.
            TaczCompatibility.gunsUpApplyClientBypass(minecraft.player);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Make sure the TaCZ listeners are registered.
        TaczCompatibility.ensureListenersRegistered();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null)
            return;

        // While actions are blocked, item use is stopped every tick and reload acceleration is
        // skipped. The attack key is released only when the player is downed.
        if (ClientZombiesData.isActionBlocked()) {
            if (ClientZombiesData.isDowned()) {
                minecraft.options.keyAttack.setDown(false);
            }
            minecraft.player.stopUsingItem();
            return;
        }

        if (!hasClientSpeedCola())
            return;

        TaczSpeedColaReflection.accelerateReload(minecraft.player);
    }

    /**
     * Matches the exact name, or the name followed by " (", e.g. "Speed Cola (x)".
     */
    private static boolean hasClientSpeedCola() {
        for (String perkName : ClientZombiesData.getPerkNames()) {
            if (perkName != null
                    && (perkName.equals(SPEED_COLA_DISPLAY_NAME)
                            || perkName.startsWith(SPEED_COLA_DISPLAY_NAME + " ("))) {
                return true;
            }
        }
        return false;
    }

}
