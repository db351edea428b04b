/*
 * Sets up the mod's client side in onInitializeClient, which Fabric calls once at startup. Each
 * line hands a callback, renderer or screen factory to a registration point, so after this method
 * returns only the registered callbacks run. Render hooks sit on two world-render stages: the
 * enemy health bar and the damage indicator are both on AFTER_ENTITIES, in that order, and the
 * mystery box beacon is on AFTER_TRANSLUCENT. Two callbacks run at the end of every client tick:
 * the slide handler, and a lambda that drives personal-drop visuals and the Speed Cola
 * charged-weapon check.
 */
package com.pelvarix.client;

import com.pelvarix.EquipmentQuickUsePayload;
import com.pelvarix.FabricZombiesClientNetworking;
import com.pelvarix.GobblegumClientBootstrap;
import com.pelvarix.HeldEquipmentWindupHandler;
import com.pelvarix.ModBlockEntities;
import com.pelvarix.ModClientEvents;
import com.pelvarix.ModRegistries;
import com.pelvarix.MysteryBoxBeaconRenderer;
import com.pelvarix.MysteryBoxNetwork;
import com.pelvarix.MysteryBoxRenderer;
import com.pelvarix.PersonalDropClientVisuals;
import com.pelvarix.ScrapBenchMenu;
import com.pelvarix.ScrapBenchScreen;
import com.pelvarix.TaczAttachmentViewClientHandler;
import com.pelvarix.TaczSpeedColaClientIntegration;
import com.pelvarix.WunderfizzMenu;
import com.pelvarix.WunderfizzScreen;
import com.pelvarix.ZombieAugmentMenu;
import com.pelvarix.ZombieAugmentScreen;
import com.pelvarix.ZombieClientSessionHandler;
import com.pelvarix.ZombieDamageIndicatorRenderer;
import com.pelvarix.ZombieEnemyHealthBarRenderer;
import com.pelvarix.ZombieHUDOverlay;
import com.pelvarix.ZombiePackAPunchSkins;
import com.pelvarix.ZombiePerkManager;
import com.pelvarix.ZombieSlideClientHandler;
import com.pelvarix.ZombieSoundPackClientAudio;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_3929;
import net.minecraft.class_5616;

@Environment(EnvType.CLIENT)
public final class PelvaRixFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ZombieBlockRenderLayers.register();
        ModClientEvents.register();
        ZombieHUDOverlay.register();
        WorldRenderEvents.AFTER_ENTITIES.register(ZombieEnemyHealthBarRenderer::onRenderLevel);
        ZombiePackAPunchSkins.registerVanillaMeleeWeaponProperty();
        FabricZombiesClientNetworking.register();
        // The windup handler is given a callback rather than sending packets itself; each call
        // sends one EquipmentQuickUsePayload built with the fixed argument -1.
        HeldEquipmentWindupHandler.setClientHeldUseRequester(
                () -> ClientPlayNetworking.send(new EquipmentQuickUsePayload(-1)));
        GobblegumClientBootstrap.register();
        // Each menu type is paired with a factory that casts the generic menu to its own class.
        // The cast holds only if that registered type always yields that class; otherwise opening
        // the screen throws ClassCastException.
        class_3929.method_17542(ModRegistries.SCRAP_BENCH_MENU.get(),
                (menu, playerInventory, title) -> new ScrapBenchScreen((ScrapBenchMenu) menu, playerInventory, title));
        class_3929.method_17542(ModRegistries.WUNDERFIZZ_MENU.get(),
                (menu, playerInventory, title) -> new WunderfizzScreen((WunderfizzMenu) menu, playerInventory, title));
        class_3929.method_17542(ModRegistries.AUGMENT_LOADOUT_MENU.get(),
                (menu, playerInventory, title) -> new ZombieAugmentScreen((ZombieAugmentMenu) menu, playerInventory, title));
        MysteryBoxNetwork.registerPayloads();
        class_5616.method_32144(ModBlockEntities.MYSTERY_BOX, MysteryBoxRenderer::new);
        WorldRenderEvents.AFTER_TRANSLUCENT.register(MysteryBoxBeaconRenderer::onRenderLevel);
        ZombieClientSessionHandler.register();
        ZombieSoundPackClientAudio.register();
        TaczAttachmentViewClientHandler.register();
        TaczSpeedColaClientIntegration.register();
        WorldRenderEvents.AFTER_ENTITIES.register(ZombieDamageIndicatorRenderer::onRenderLevel);
        ClientTickEvents.END_CLIENT_TICK.register(ZombieSlideClientHandler::onClientTick);
        // The two fields are null-checked separately, so drop visuals tick whenever field_1687 is
        // set even if field_1724 is not, and the perk tick runs only when field_1724 is set.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 != null) {
                PersonalDropClientVisuals.tick(client.field_1687);
            }
            if (client.field_1724 != null) {
                ZombiePerkManager.tickSpeedColaChargedWeaponUse(client.field_1724);
            }
        });
    }
}
