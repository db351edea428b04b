// Stand-in for TaCZ: a shooter firing its drawn gun.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.IGunOperator.ShootResult;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.event.common.GunShootEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.item.ModernKineticGunScriptAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

public class LivingEntityShoot {
    private final LivingEntity shooter;
    private final ShooterDataHolder data;

    public LivingEntityShoot(LivingEntity shooter, ShooterDataHolder data) {
        this.shooter = shooter;
        this.data = data;
    }

    public ShootResult shoot() {
        ItemStack gunStack = shooter.getMainHandItem();
        IGun gun = IGun.getIGunOrNull(gunStack);
        CommonGunIndex.GunData gunData = gun == null ? null : gun.getGunData(gunStack);
        if (gunData == null) {
            return ShootResult.NOT_GUN;
        }
        // Nothing here checks for a draw still in progress or a bolt that needs working, unlike
        // TaCZ, which also refuses a shot while the gun is being drawn or needs its bolt worked.
        if (data.currentGunItem == null || data.cacheProperty == null) {
            return ShootResult.NOT_DRAW;
        }
        if (data.reloadStateType.isReloading()) {
            return ShootResult.IS_RELOADING;
        }
        if (data.sprintTimeS > 0) {
            return ShootResult.IS_SPRINTING;
        }
        if (gun.isOverheatLocked(gunStack)) {
            return ShootResult.OVERHEATED;
        }
        long now = ShooterOperator.now(shooter);
        if (now - data.shootTimestamp < gunData.getShootInterval(shooter, gun.getFireMode(gunStack), gunStack)) {
            return ShootResult.COOL_DOWN;
        }
        if (gun.getCurrentAmmoCount(gunStack) <= 0) {
            return ShootResult.NO_AMMO;
        }
        if (!fire(shooter, gunStack, LogicalSide.SERVER, () -> data.shootTimestamp = now)) {
            return ShootResult.FORGE_EVENT_CANCEL;
        }
        EntityKineticBullet.shootFrom(shooter, gun.getGunId(gunStack), gunData.getDamage());
        return ShootResult.SUCCESS;
    }

    /** GunShootEvent, then the shoot timestamp, then GunFireEvent and one round taken; false if an event was cancelled or no round came. */
    public static boolean fire(LivingEntity shooter, ItemStack gunStack, LogicalSide side, Runnable stampShot) {
        if (NeoForge.EVENT_BUS.post(new GunShootEvent(shooter, gunStack, side)).isCanceled()) {
            return false;
        }
        stampShot.run();
        return !NeoForge.EVENT_BUS.post(new GunFireEvent(shooter, gunStack, side)).isCanceled()
                && new ModernKineticGunScriptAPI(shooter, gunStack).reduceAmmoOnce();
    }
}
