// Stand-in for TaCZ: the local player's gun operator: client cooldown, GunShoot/GunFire for the local player, then the server does the shot.
package com.tacz.guns.client.gameplay;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.event.CameraSetupEvent;
import com.tacz.guns.client.renderer.item.AnimateGeoItemRenderer;
import com.tacz.guns.entity.shooter.LivingEntityShoot;
import com.tacz.guns.entity.shooter.ShooterOperator;
import com.tacz.guns.network.GunActionPayload;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.network.PacketDistributor;

public final class LocalPlayerGunOperator implements IClientPlayerGunOperator {
    private static LocalPlayerGunOperator current;
    private final LocalPlayer player;
    private final DataHolder data = new DataHolder();

    private LocalPlayerGunOperator(LocalPlayer player) {
        this.player = player;
    }

    /**
     * This stub keeps one cached operator and replaces it, resetting its timestamps, whenever a
     * different LocalPlayer is passed; in TaCZ the operator is the LocalPlayer itself, through a
     * mixin, so its data lives on the player.
     */
    public static synchronized LocalPlayerGunOperator of(LocalPlayer player) {
        if (current == null || current.player != player) {
            current = new LocalPlayerGunOperator(player);
        }
        return current;
    }

    @Override
    public DataHolder getDataHolder() {
        return data;
    }

    /**
     * Unlike TaCZ, whose client draw also tells the server to start the draw, this stub only
     * restarts the renderers and records the client draw timestamp.
     */
    @Override
    public void draw(ItemStack previousItem) {
        AnimateGeoItemRenderer renderer = AnimateGeoItemRenderer.of(previousItem);
        if (renderer != null) {
            renderer.tryExit(previousItem, renderer.getPutAwayTime(previousItem));
        }
        ItemStack held = player.getMainHandItem();
        renderer = AnimateGeoItemRenderer.of(held);
        if (renderer != null) {
            renderer.tryInit(held, player, 0.0F);
        }
        data.clientDrawTimestamp = ShooterOperator.now(player);
    }

    /** Fires the held gun if the client cooldown allowed it; the server checks again and shoots the bullet. */
    @Override
    public boolean shoot() {
        ItemStack gunStack = player.getMainHandItem();
        IGun gun = IGun.getIGunOrNull(gunStack);
        CommonGunIndex.GunData gunData = gun == null ? null : gun.getGunData(gunStack);
        long now = ShooterOperator.now(player);
        if (gunData == null || now - data.clientShootTimestamp < gunData.getShootInterval(player, gun.getFireMode(gunStack), gunStack)
                || gun.getCurrentAmmoCount(gunStack) <= 0
                || !LivingEntityShoot.fire(player, gunStack, LogicalSide.CLIENT, () -> data.clientShootTimestamp = now)) {
            return false;
        }
        LocalPlayerSprint.stopSprint = true;
        CameraSetupEvent.initialCameraRecoil(player, gunData);
        TimelessAPI.getGunDisplay(gunStack).ifPresent(display -> display.getAnimationStateMachine().trigger("shoot"));
        PacketDistributor.sendToServer(new GunActionPayload(GunActionPayload.SHOOT));
        return true;
    }

    /**
     * This stub triggers the reload animation and sends the request with no client check, whereas
     * TaCZ's client reload first checks the gun's state and the ammo available.
     */
    @Override
    public void reload() {
        TimelessAPI.getGunDisplay(player.getMainHandItem()).ifPresent(display -> display.getAnimationStateMachine().trigger("reload"));
        PacketDistributor.sendToServer(new GunActionPayload(GunActionPayload.RELOAD));
    }

    @Override
    public void melee() {
        PacketDistributor.sendToServer(new GunActionPayload(GunActionPayload.MELEE));
    }

    /** The client's own timestamps (game time in milliseconds). */
    public static final class DataHolder {
        public long clientShootTimestamp = Long.MIN_VALUE / 2;
        public long clientDrawTimestamp;
    }
}
