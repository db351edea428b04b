// Stand-in for TaCZ: what a living entity does with guns (draw, shoot, reload, melee, aim) and its gun state.
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.entity.shooter.ShooterOperator;
import java.util.function.Supplier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return ShooterOperator.of(entity);
    }

    ShooterDataHolder getDataHolder();

    void draw(Supplier<ItemStack> gunItemSupplier);

    Object getCacheProperty();

    ReloadState getSynReloadState();

    /** Milliseconds left of the held gun's draw (0 once drawn). */
    long getSynDrawCoolDown();

    boolean getSynIsAiming();

    float getSynSprintTime();

    ShootResult shoot();

    boolean reload();

    boolean melee();

    void aim(boolean aiming);

    enum ShootResult {
        SUCCESS, NOT_GUN, NOT_DRAW, IS_RELOADING, IS_SPRINTING, OVERHEATED, COOL_DOWN, NO_AMMO, FORGE_EVENT_CANCEL
    }
}
