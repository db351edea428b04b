/*
 * Checks the local player each client tick during a tomahawk charge and, once the use key is no
 * longer held, sends one EquipmentQuickUsePayload with -1 to the server. releaseSent latches that
 * send to once per charge and is cleared whenever there is no player or no charge.
 */
package com.pelvarix;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class TomahawkChargeClientHandler {
    private static boolean releaseSent;

    private TomahawkChargeClientHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            releaseSent = false;
            return;
        }

        boolean charging = EquipmentQuickUseClientState.isHoldingTomahawkCharge(minecraft.player.getUUID());
        if (!charging) {
            releaseSent = false;
            return;
        }

        // Without the latch the payload would go out every tick until the charge state changed.
        if (!minecraft.options.keyUse.isDown() && !releaseSent) {
            releaseSent = true;
            PacketDistributor.sendToServer(new EquipmentQuickUsePayload(-1));
        }
    }
}
