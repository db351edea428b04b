/*
 * Listens on the client event bus and clears every client-side cache of server state both when the
 * player logs out and when a new connection logs in, so values from one server do not carry into
 * the next session. Both events run one shared reset, which covers zombie and powerup data, field
 * upgrades, gobblegums, the mystery box, perks, quick-use state, HUD and renderer caches, and
 * audio.
 */
package com.pelvarix;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT)
public final class ZombieClientSessionHandler {
    private ZombieClientSessionHandler() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearPreviousServerState();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        clearPreviousServerState();
    }

    private static void clearPreviousServerState() {
        ClientZombiesData.resetForConnectionChange();
        PowerupClientData.clear();
        PowerupTimerClientData.clear();
        FieldUpgradeClientData.clear();
        GobblegumClientData.clear();
        ClientMysteryBoxData.clear();
        ZombiePerkClientData.clear();
        EquipmentQuickUseClientState.clear();
        ZombieHUDOverlay.clearTransientState();
        ZombieDamageIndicatorRenderer.clear();
        ZombieEnemyHealthBarRenderer.clear();
        ZombieJukeboxClientAudio.stop();
        ZombieSoundPackClientAudio.clearForConnectionChange();
    }
}
