/*
 * After vanilla Camera.setup finishes, this replaces the camera's Y with an eye height supplied by
 * ZombieSlideClientHandler for first-person views of a client player, and keeps vanilla's X and Z.
 * It runs at TAIL so it overwrites the position vanilla has just computed.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieSlideClientHandler;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraSlideMixin {
    @Shadow
    public abstract net.minecraft.world.phys.Vec3 getPosition();
    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Inject(method = "setup", at = @At("TAIL"))
    private void pelvarix$positionSlidingCamera(BlockGetter level, Entity entity, boolean detached,
                                                  boolean mirrored, float partialTick, CallbackInfo callbackInfo) {
        // Third-person (detached) views and non-player entities keep vanilla camera placement.
        if (detached || !(entity instanceof AbstractClientPlayer player)) {
            return;
        }

        double eyeHeight = ZombieSlideClientHandler.getSlideCameraEyeHeight(player, partialTick);
        // A negative height from the handler leaves the vanilla position unchanged.
        if (eyeHeight < 0.0D) {
            return;
        }

        net.minecraft.world.phys.Vec3 position = getPosition();
        // Feet Y is interpolated between the previous and current tick by partialTick, so it stays
        // smooth between ticks: yo 64.0, getY 64.4 and partialTick 0.5 give 64.2, and eyeHeight is
        // added to that.
        double baseY = Mth.lerp(partialTick, player.yo, player.getY());
        setPosition(position.x, baseY + eyeHeight, position.z);
    }
}
