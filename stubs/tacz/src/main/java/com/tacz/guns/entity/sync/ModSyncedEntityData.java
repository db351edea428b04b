// Stand-in for TaCZ: values TaCZ keeps per entity and syncs to clients; here the sprint pause, read through IGunOperator.
package com.tacz.guns.entity.sync;

import com.tacz.guns.entity.shooter.ShooterOperator;
import net.minecraft.world.entity.LivingEntity;

public final class ModSyncedEntityData {
    public static final SprintTimeKey SPRINT_TIME_KEY = new SprintTimeKey();

    private ModSyncedEntityData() {
    }

    public static final class SprintTimeKey {
        public void setValue(LivingEntity entity, float value) {
            ShooterOperator.of(entity).getDataHolder().sprintTimeS = value;
        }

        public float getValue(LivingEntity entity) {
            return ShooterOperator.of(entity).getDataHolder().sprintTimeS;
        }
    }
}
