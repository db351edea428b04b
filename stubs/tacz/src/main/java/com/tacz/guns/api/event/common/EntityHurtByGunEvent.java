// Stand-in for TaCZ: a bullet hurting an entity; Pre comes before the hurt (its base amount is what is dealt), Post after.
package com.tacz.guns.api.event.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.LogicalSide;

public abstract class EntityHurtByGunEvent extends Event {
    private final Entity bullet;
    private final Entity hurtEntity;
    private final LivingEntity attacker;
    private final ResourceLocation gunId;
    protected float baseAmount;
    private final LogicalSide side;

    /**
     * This stub carries no headshot flag or headshot multiplier, which TaCZ's hurt event also
     * holds and lets Pre listeners change.
     */
    protected EntityHurtByGunEvent(Entity bullet, Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId,
            float baseAmount, LogicalSide side) {
        this.bullet = bullet;
        this.hurtEntity = hurtEntity;
        this.attacker = attacker;
        this.gunId = gunId;
        this.baseAmount = baseAmount;
        this.side = side;
    }

    public Entity getBullet() {
        return bullet;
    }

    public Entity getHurtEntity() {
        return hurtEntity;
    }

    public LivingEntity getAttacker() {
        return attacker;
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    public float getBaseAmount() {
        return baseAmount;
    }

    public LogicalSide getLogicalSide() {
        return side;
    }

    public static class Pre extends EntityHurtByGunEvent implements ICancellableEvent {
        public Pre(Entity bullet, Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId, float baseAmount, LogicalSide side) {
            super(bullet, hurtEntity, attacker, gunId, baseAmount, side);
        }

        public void setBaseAmount(float baseAmount) {
            this.baseAmount = baseAmount;
        }
    }

    public static class Post extends EntityHurtByGunEvent {
        public Post(Entity bullet, Entity hurtEntity, LivingEntity attacker, ResourceLocation gunId, float amount, LogicalSide side) {
            super(bullet, hurtEntity, attacker, gunId, amount, side);
        }
    }
}
