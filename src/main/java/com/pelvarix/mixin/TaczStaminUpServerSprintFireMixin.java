package com.pelvarix.mixin;

import com.pelvarix.TaczCompatibility;

import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When sprint fire is enabled for the shooter, TACZ reads a sprint time of zero while
 * shooting; otherwise the real sprint time is used.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityShoot", remap = false)
public abstract class TaczStaminUpServerSprintFireMixin {
    @Shadow
    @Final
    private LivingEntity shooter;

    @Redirect(method = "shoot", at = @At(value = "FIELD",
            target = "Lcom/tacz/guns/entity/shooter/ShooterDataHolder;sprintTimeS:F",
            opcode = Opcodes.GETFIELD), remap = false, require = 0, expect = 0)
    private float pelvarix$allowSprintFire(@Coerce Object holder) {
        // When gunsUp is off, the real value is read through TaczCompatibility rather than from
        // the field directly.
        return TaczCompatibility.gunsUpIsEnabled(shooter) ? 0.0F
                : TaczCompatibility.gunsUpReadSprintTime(holder);
    }
}
