// Stand-in for TaCZ: its client side: the attack key fires a held gun, R reloads, V strikes; the ammo display; the gun renderer; sprint and animation states.
package com.tacz.guns.client;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.client.gameplay.LocalPlayerSprint;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = GunMod.MOD_ID, value = Dist.CLIENT)
public final class ClientGunEvents {
    public static final KeyMapping RELOAD_KEY = new KeyMapping("key.tacz.reload.desc", GLFW.GLFW_KEY_R, "key.category.tacz");
    public static final KeyMapping MELEE_KEY = new KeyMapping("key.tacz.melee.desc", GLFW.GLFW_KEY_V, "key.category.tacz");
    private static boolean wasSprinting;

    private ClientGunEvents() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(RELOAD_KEY);
        event.register(MELEE_KEY);
    }

    /** TaCZ's ammo display: the held gun's name, loaded rounds, reserve and attachments, at the bottom right. */
    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(GunMod.MOD_ID, "gun_hud"), (graphics, delta) -> {
            Minecraft minecraft = Minecraft.getInstance();
            ItemStack stack = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
            IGun gun = IGun.getIGunOrNull(stack);
            if (gun != null) {
                int reserve = gun.useDummyAmmo(stack) ? gun.getDummyAmmoAmount(stack) : minecraft.player.getInventory().countItem(GunMod.AMMO.get());
                StringBuilder text = new StringBuilder(stack.getHoverName().getString() + "  " + gun.getCurrentAmmoCount(stack) + " / " + reserve);
                for (AttachmentType type : AttachmentType.values()) {
                    ItemStack attachment = type == AttachmentType.NONE ? ItemStack.EMPTY : gun.getAttachment(null, stack, type);
                    if (!attachment.isEmpty()) {
                        text.append("  +").append(attachment.getHoverName().getString());
                    }
                }
                graphics.drawString(minecraft.font, text.toString(), graphics.guiWidth() - 10 - minecraft.font.width(text.toString()),
                        graphics.guiHeight() - 20, 0xFFFFFFFF);
            }
        });
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        AnimateGeoItemRenderer renderer = new AnimateGeoItemRenderer();
        IClientItemExtensions.REGISTERED.put(GunMod.GUN.get(), new IClientItemExtensions() {
            @Override
            public Object getCustomRenderer() {
                return renderer;
            }
        });
    }

    /** The attack key with a gun in the main hand fires it instead of swinging. */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !event.isAttack() || IGun.getIGunOrNull(player.getMainHandItem()) == null) {
            return;
        }
        // In this stub a shot fires only when the vanilla attack key triggers; TaCZ cancels the
        // vanilla attack too but fires from its own shoot key handling.
        event.setCanceled(true);
        event.setSwingHand(false);
        IClientPlayerGunOperator.fromLocalPlayer(player).shoot();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        IClientPlayerGunOperator operator = IClientPlayerGunOperator.fromLocalPlayer(player);
        boolean holdingGun = IGun.getIGunOrNull(player.getMainHandItem()) != null;
        while (RELOAD_KEY.consumeClick()) {
            if (holdingGun) {
                operator.reload();
            }
        }
        while (MELEE_KEY.consumeClick()) {
            if (holdingGun) {
                operator.melee();
            }
        }
        if (player.isSprinting() && holdingGun && !new LocalPlayerSprint(player).getProcessedSprintStatus(true)) {
            player.setSprinting(false);
        }
        LocalPlayerSprint.stopSprint = false;
        if (holdingGun && player.isSprinting() != wasSprinting) {
            TimelessAPI.getGunDisplay(player.getMainHandItem())
                    .ifPresent(display -> display.getAnimationStateMachine().trigger(player.isSprinting() ? "run" : "idle"));
        }
        wasSprinting = player.isSprinting();
        // The held gun's animation plays on by the tick's 50 ms.
        TimelessAPI.getGunDisplay(player.getMainHandItem()).ifPresent(display -> display.getAnimationStateMachine().update(0.05F));
    }

    /** A held gun is drawn by its own renderer in first person. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        AnimateGeoItemRenderer renderer = player == null || event.getHand() != InteractionHand.MAIN_HAND
                ? null : AnimateGeoItemRenderer.of(player.getMainHandItem());
        if (renderer != null) {
            renderer.renderFirstPerson(player, player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), event.getPartialTick());
            event.setCanceled(true);
        }
    }
}
