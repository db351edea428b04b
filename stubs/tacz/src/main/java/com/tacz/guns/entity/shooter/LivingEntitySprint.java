// Stand-in for TaCZ: whether a shooter with a gun may keep sprinting (not while aiming or reloading).
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.IGunOperator;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntitySprint {
    private final LivingEntity shooter;
    private final ShooterDataHolder data;

    public LivingEntitySprint(LivingEntity shooter, ShooterDataHolder data) {
        this.shooter = shooter;
        this.data = data;
    }

    public boolean getProcessedSprintStatus(boolean sprinting) {
        IGunOperator operator = IGunOperator.fromLivingEntity(shooter);
        return sprinting && !operator.getSynIsAiming() && !data.reloadStateType.isReloading();
    }
}
