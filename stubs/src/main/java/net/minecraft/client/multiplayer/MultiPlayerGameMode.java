// Stand-in for Minecraft 1.21.1: the client's game mode; each action runs straight on the server side for the same player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Each action looks up the server player with the same UUID, runs the server-side handling on it
 * directly, then resyncs the local player; Minecraft instead predicts the action on the client and
 * sends packets to the server.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private ServerPlayer server(Player player) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
    }

    private Entity serverEntity(ServerPlayer sp, Entity clientEntity) {
        Entity e = sp.serverLevel().getEntity(clientEntity.getId());
        return e != null ? e : clientEntity;
    }

    private void sync() {
        if (minecraft.player != null) minecraft.player.hostSyncFromServer();
    }

    /**
     * Falls back to SURVIVAL when there is no running server or matching server player; Minecraft
     * reports the mode the server last sent.
     */
    public GameType getPlayerMode() {
        ServerPlayer sp = server(minecraft.player);
        return sp == null ? GameType.SURVIVAL : sp.gameMode.getGameModeForPlayer();
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = server(minecraft.player);
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(sp) && menu.clickMenuButton(sp, buttonId)) {
            menu.broadcastChanges();
        }
        sync();
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        ServerPlayer sp = server(player);
        if (sp == null) return;
        AbstractContainerMenu menu = sp.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(sp)) {
            menu.clicked(slotId, button, type, sp);
            menu.broadcastChanges();
        }
        sync();
    }

    public InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer sp = server(player);
        if (sp == null) return InteractionResult.FAIL;
        InteractionResult result = sp.gameMode.useItemOn(sp, sp.serverLevel(), sp.getItemInHand(hand), hand, hit);
        sync();
        return result;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer sp = server(player);
        if (sp == null) return InteractionResult.FAIL;
        InteractionResult result = sp.gameMode.useItem(sp, sp.serverLevel(), sp.getItemInHand(hand), hand);
        sync();
        return result;
    }

    /** The use key let go while an item is in use: the server player releases it (a bow shoots). */
    public void releaseUsingItem(Player player) {
        ServerPlayer sp = server(player);
        if (sp == null) return;
        sp.releaseUsingItem();
        sync();
    }

    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        ServerPlayer sp = server(player);
        if (sp == null) return InteractionResult.FAIL;
        InteractionResult result = sp.interactOn(serverEntity(sp, target), hand);
        sync();
        return result;
    }

    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ServerPlayer sp = server(player);
        if (sp == null) return InteractionResult.FAIL;
        Entity entity = serverEntity(sp, target);
        Vec3 local = hit.getLocation().subtract(entity.getX(), entity.getY(), entity.getZ());
        InteractionResult result = entity.interactAt(sp, local, hand);
        sync();
        return result;
    }

    public void attack(Player player, Entity target) {
        ServerPlayer sp = server(player);
        if (sp == null) return;
        sp.attack(serverEntity(sp, target));
        sync();
    }
}
