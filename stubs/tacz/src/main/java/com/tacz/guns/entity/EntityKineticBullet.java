// Stand-in for TaCZ: a gun's bullet, owned by its shooter; it flies straight along the shooter's look (hitscan) and hits the first entity or block.
package com.tacz.guns.entity;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.event.common.EntityHurtByGunEvent;
import com.tacz.guns.api.event.common.EntityKillByGunEvent;
import com.tacz.guns.api.event.server.AmmoHitBlockEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.common.NeoForge;

public class EntityKineticBullet extends Projectile {
    private static final double RANGE = 64.0D;
    private ResourceLocation gunId;

    public EntityKineticBullet(EntityType<? extends EntityKineticBullet> type, Level level) {
        super(type, level);
    }

    public ResourceLocation getGunId() {
        return gunId;
    }

    /** One bullet from the shooter's eyes: hurts the entity it hits (EntityHurtByGunEvent.Pre first), or hits the block. */
    public static void shootFrom(LivingEntity shooter, ResourceLocation gunId, float damage) {
        EntityKineticBullet bullet = new EntityKineticBullet(GunMod.BULLET.get(), shooter.level());
        bullet.gunId = gunId;
        bullet.setOwner(shooter);
        bullet.setPos(shooter.getEyePosition());
        HitResult hit = shooter.pick(RANGE, 1.0F, false);
        if (hit instanceof EntityHitResult entityHit) {
            bullet.hitEntity(entityHit.getEntity(), shooter, damage);
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            bullet.hitBlock(blockHit);
        }
    }

    private void hitEntity(Entity target, LivingEntity attacker, float damage) {
        EntityHurtByGunEvent.Pre pre = new EntityHurtByGunEvent.Pre(this, target, attacker, gunId, damage, LogicalSide.SERVER);
        if (NeoForge.EVENT_BUS.post(pre).isCanceled()) {
            return;
        }
        // Bullets are not held up by the target's cooldown after a hit.
        target.invulnerableTime = 0;
        if (!target.hurt(damageSources().mobProjectile(this, attacker), pre.getBaseAmount())) {
            return;
        }
        NeoForge.EVENT_BUS.post(new EntityHurtByGunEvent.Post(this, target, attacker, gunId, pre.getBaseAmount(), LogicalSide.SERVER));
        if (target instanceof LivingEntity killed && killed.isDeadOrDying()) {
            NeoForge.EVENT_BUS.post(new EntityKillByGunEvent(this, killed, attacker, gunId, LogicalSide.SERVER));
        }
    }

    /** Glass breaks under a bullet unless the hit is cancelled; other blocks stop it. */
    private void hitBlock(BlockHitResult hit) {
        BlockState state = level().getBlockState(hit.getBlockPos());
        if (!NeoForge.EVENT_BUS.post(new AmmoHitBlockEvent(level(), hit, state, this)).isCanceled()
                && BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("glass")) {
            level().destroyBlock(hit.getBlockPos(), false);
        }
    }
}
