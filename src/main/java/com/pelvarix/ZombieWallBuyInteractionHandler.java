/*
 * Turns clicks on registered item frames into wall-buy purchases: a right click buys the weapon, a
 * left click buys ammo, and a projectile hitting such a frame is cancelled and removed. A frame
 * counts as a wall buy when its UUID is registered in the active map's config, or else in the
 * selected map's config. The client cannot read that config, so it checks synced ClientZombiesData
 * instead, plus an invisible-and-invulnerable fallback. Either way the click is cancelled on both
 * sides, so the frame's default behaviour never runs. Purchases go to ZombieWallBuyManager only on
 * the server and only while a game is in progress, and each result is sent back as a chat message.
 */
package com.pelvarix;

import com.pelvarix.config.WallBuyData;
import com.pelvarix.config.ZombieMapConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieWallBuyInteractionHandler {
    private ZombieWallBuyInteractionHandler() {}

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        // Only the server decides impacts; on the client the event passes through unchanged.
        if (event.getProjectile().level().isClientSide()) {
            return;
        }
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof ItemFrame frame)
                || !isWallBuyFrame(frame)) {
            return;
        }

        // Cancelling keeps the impact from being applied to the frame, and discarding the
        // projectile removes it from the world rather than leaving it stuck at the frame.
        event.setCanceled(true);
        event.getProjectile().discard();
    }

    /**
     * HIGHEST priority runs this before other listeners, so the cancellation set here is in place
     * when they see the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickFrame(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof ItemFrame frame)
                || !isWallBuyForInteraction(event.getLevel().isClientSide(), frame)) {
            return;
        }

        // Resets any rotation so the displayed weapon stays at its default orientation, on both
        // client and server.
        frame.setRotation(0);
        event.setCanceled(true);
        // Reports the click as handled, so the caller treats it as a successful interaction rather
        // than falling back to other handling.
        event.setCancellationResult(InteractionResult.SUCCESS);
        // The client only needs the cancellation; the purchase itself is server-only.
        if (event.getLevel().isClientSide()) {
            return;
        }

        // The event fires once per hand, so buying only on the hand that counts stops one click from
        // buying twice.
        if (!ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            handleServerWallBuyUse(player, frame);
        }
    }

    /**
     * && binds tighter than ||, so a frame matches if it is registered, or if it is both invisible
     * and invulnerable, the flags that ZombieWallBuyManager.create sets.
     */
    private static boolean isWallBuyForInteraction(boolean clientSide, ItemFrame frame) {
        if (frame == null) {
            return false;
        }
        if (clientSide) {
            return ClientZombiesData.getWallBuy(frame.getUUID()) != null
                    || frame.isInvisible() && frame.isInvulnerable();
        }

        // The fallback can cancel clicks on an unregistered invisible invulnerable frame;
        // handleServerWallBuyUse then finds no map for it and returns without buying.
        return isWallBuyFrame(frame) || frame.isInvisible() && frame.isInvulnerable();
    }

    private static void handleServerWallBuyUse(ServerPlayer player, ItemFrame frame) {
        if (player == null || player.isSpectator()) {
            return;
        }

        String mapName = resolveMapForFrame(frame);
        if (mapName == null) {
            return;
        }

        WallBuyData wallBuy = findWallBuyByFrame(mapName, frame);
        if (wallBuy == null) {
            return;
        }

        // Checked after the lookups: outside a game the click is still cancelled above, but
        // nothing is bought.
        if (!ZombieLobbyManager.isGameInProgress()) {
            return;
        }

        // A wall buy with no configured weapon swallows the click without any message.
        boolean hasWeapon = wallBuy.weaponItems != null && !wallBuy.weaponItems.isEmpty();
        if (hasWeapon) {
            ZombieWallBuyManager.Result result = ZombieWallBuyManager.purchase(player, mapName, wallBuy, "weapon");
            if (result.success()) {
                ZombieSoundPack.playForPlayer(player, "boughtweapon", SoundSource.PLAYERS, 1.0F);
            }
            sendPurchaseFeedback(player, result);
        }
    }

    @SubscribeEvent
    public static void onLeftClickFrame(AttackEntityEvent event) {
        // AttackEntityEvent is handled only for server players, which also keeps the purchase off
        // the client.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }

        if (!(event.getTarget() instanceof ItemFrame frame)) {
            return;
        }

        String mapName = resolveMapForFrame(frame);
        if (mapName == null) {
            return;
        }

        WallBuyData wallBuy = findWallBuyByFrame(mapName, frame);
        if (wallBuy == null) {
            return;
        }

        // The attack is cancelled only for registered frames, so other frames can still be hit; it
        // is cancelled before the game check, which protects wall buys between games too.
        event.setCanceled(true);
        if (!ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        if (wallBuy.weaponItems != null && !wallBuy.weaponItems.isEmpty()) {
            ZombieWallBuyManager.Result result = ZombieWallBuyManager.purchase(player, mapName, wallBuy, "ammo");
            if (result.success()) {
                ZombieSoundPack.playForPlayer(player, "boughtweapon", SoundSource.PLAYERS, 1.0F);
            }
            sendPurchaseFeedback(player, result);
        }
    }

    /**
     * Failures get a red prefixed message and successes a green one, using section-sign colour
     * codes.
     */
    private static void sendPurchaseFeedback(ServerPlayer player, ZombieWallBuyManager.Result result) {
        if (!result.success()) {
            player.sendSystemMessage(Component.literal("§c[Zombies] " + result.message()));
            return;
        }
        player.sendSystemMessage(Component.literal("§a" + result.message()));
    }

    static boolean isWallBuyFrame(ItemFrame frame) {
        return frame != null && resolveMapForFrame(frame) != null;
    }

    /**
     * The active map wins over the selected map; an empty name means none is set. Example: active
     * "" and selected "castle" with this frame registered returns "castle".
     */
    private static String resolveMapForFrame(ItemFrame frame) {
        String active = ZombieMapManager.getActiveMap();
        if (!active.isEmpty() && findWallBuyByFrame(active, frame) != null) {
            return active;
        }

        String selected = ZombieMapManager.getSelectedMap();
        if (!selected.isEmpty() && findWallBuyByFrame(selected, frame) != null) {
            return selected;
        }
        return null;
    }

    private static WallBuyData findWallBuyByFrame(String mapName, ItemFrame frame) {
        return ZombieMapConfig.findWallBuy(mapName, frame.getUUID().toString());
    }
}
