// Stand-in for TaCZ: posted when a bullet's hurt killed the entity.
package com.tacz.guns.api.event.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.LogicalSide;

public class EntityKillByGunEvent extends Event {
    private final Entity bullet;
    private final LivingEntity killedEntity;
    private final LivingEntity attacker;
    private final ResourceLocation gunId;
    private final LogicalSide side;

    /**
     * Unlike TaCZ's kill event, this stub records neither whether the kill was a headshot nor the
     * headshot multiplier.
     */
    public EntityKillByGunEvent(Entity bullet, LivingEntity killedEntity, LivingEntity attacker, ResourceLocation gunId, LogicalSide side) {
        this.bullet = bullet;
        this.killedEntity = killedEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.side = side;
    }

    public Entity getBullet() {
        return bullet;
    }

    public LivingEntity getKilledEntity() {
        return killedEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }
}
