// Stand-in for TaCZ: a shooter's aiming, and the pause after sprinting before a gun can fire.
package com.tacz.guns.entity.shooter;

import net.minecraft.world.entity.LivingEntity;

public class LivingEntityAim {
    private static final float SPRINT_RECOVERY_S = 0.3F;
    private final LivingEntity shooter;
    private final ShooterDataHolder data;

    public LivingEntityAim(LivingEntity shooter, ShooterDataHolder data) {
        this.shooter = shooter;
        this.data = data;
    }

    public void aim(boolean aiming) {
        data.isAiming = aiming;
    }

    /** Once a tick: sprinting without aiming keeps the gun lowered; it takes SPRINT_RECOVERY_S to raise it again. */
    public void tickSprint() {
        if (shooter.isSprinting() && !data.isAiming) {
            data.sprintTimeS = SPRINT_RECOVERY_S;
        } else {
            data.sprintTimeS = Math.max(0.0F, data.sprintTimeS - 0.05F);
        }
    }
}
