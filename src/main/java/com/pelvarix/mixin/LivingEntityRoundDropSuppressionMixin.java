/*
 * Cancels both death loot and experience drops, at the head of dropAllDeathLoot and
 * dropExperience, for entities that pelvarix$suppressDrops matches. Both hooks share one
 * predicate, so an entity loses either both kinds of drop or neither. Cancelling at HEAD skips the
 * whole body of each target method.
 */
package com.pelvarix.mixin;

import com.pelvarix.TaczCompatibility;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityRoundDropSuppressionMixin {
    /**
     * && binds tighter than ||, so each tag check applies only to its own type. A Zombie needs
     * "round_zombie", a Wolf needs "round_hellhound", and any entity TaczCompatibility
     * reports passes.
     */
    private boolean pelvarix$suppressDrops() {
        // The cast goes through Object because the mixin class is not a LivingEntity subtype at
        // compile time; at runtime this is the target instance.
        LivingEntity self = (LivingEntity)(Object)this;
        return self instanceof Zombie && self.getTags().contains("round_zombie")
                || self instanceof Wolf && self.getTags().contains("round_hellhound")
                || TaczCompatibility.isAlternateAmmoTurned(self);
    }

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void pelvarix$suppressRoundLoot(ServerLevel level, DamageSource source, CallbackInfo ci) {
        // Example: a Zombie tagged only round_hellhound matches only through TaczCompatibility,
        // since that tag is checked only for Wolf.
        if (pelvarix$suppressDrops()) {
            ci.cancel();
        }
    }

    @Inject(method = "dropExperience", at = @At("HEAD"), cancellable = true)
    private void pelvarix$suppressRoundExperience(Entity attacker, CallbackInfo ci) {
        if (pelvarix$suppressDrops()) {
            ci.cancel();
        }
    }
}
