/*
 * On the client, makes TaCZ's local gun operator draw the held gun once each time a match starts.
 * Each post-tick records whether a match is in progress, and entering a match resets the tick
 * counter. The draw is tried from the third tick onward once actions are unblocked, and the
 * handler gives up after 60 ticks. The player must appear by name in the score list and hold a
 * TaCZ gun; the reflective methods are looked up once, and a failed lookup or any invoke failure
 * marks the match as handled.
 */
package com.pelvarix;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Draws a held TaCZ gun shortly after a match starts on this client. */
@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class TaczMatchStartClientDrawHandler {
    private static boolean matchWasActive;
    /**
     * True once the draw has been done or abandoned for the current match; it is cleared whenever
     * a match is left or entered.
     */
    private static boolean handled;
    private static int ticksSinceStart;
    private static Method fromLocalPlayer;
    private static Method draw;
    private static boolean lookupAttempted;

    private TaczMatchStartClientDrawHandler() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        boolean active = player != null
                && ClientZombiesData.isGameInProgress();
        if (!active) {
            matchWasActive = false;
            handled = false;
            ticksSinceStart = 0;
            return;
        }
        if (!matchWasActive) {
            matchWasActive = true;
            handled = false;
            ticksSinceStart = 0;
        }
        if (handled) {
            return;
        }
        ticksSinceStart++;
        // The counter is incremented first, so ticks 1 and 2 wait and tick 61 closes the window;
        // if actions stay blocked through tick 60, no draw happens in that match.
        if (ticksSinceStart > 60) {
            handled = true;
            return;
        }
        // Wait a few ticks after the start and until actions are no longer blocked.
        if (ticksSinceStart < 3 || ClientZombiesData.isActionBlocked()) {
            return;
        }
        boolean participating = ClientZombiesData.getPlayerScores().stream()
                .anyMatch(score -> score.playerName().equals(player.getName().getString()));
        if (!participating || !TaczCompatibility.isTaczGun(player.getMainHandItem())) {
            return;
        }
        if (!lookupAttempted) {
            lookupAttempted = true;
            try {
                Class<?> operatorClass = Class.forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
                fromLocalPlayer = operatorClass.getMethod("fromLocalPlayer", LocalPlayer.class);
                draw = operatorClass.getMethod("draw", ItemStack.class);
            } catch (ReflectiveOperationException ignored) {
                fromLocalPlayer = null;
                draw = null;
            }
        }
        if (fromLocalPlayer == null || draw == null) {
            handled = true;
            return;
        }

        try {
            Object operator = fromLocalPlayer.invoke(null, player);
            if (operator != null) {
                // draw receives ItemStack.EMPTY; handled is set only when an operator came back,
                // so a null operator is retried on the next tick within the window.
                draw.invoke(operator, ItemStack.EMPTY);
                handled = true;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Do not retry every tick after a reflection failure.
            handled = true;
        }
    }
}
