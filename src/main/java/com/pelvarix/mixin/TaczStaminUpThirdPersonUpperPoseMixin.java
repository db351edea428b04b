/*
 * Makes the gun mod's third-person upper-body loop animation treat a sprinting entity as not
 * sprinting whenever the compat helper is enabled for it, so playLoopUpperAnimation takes its
 * non-sprint branch. Three redirects cover the isSprinting call being compiled against
 * AbstractClientPlayer, Player or LivingEntity, since an INVOKE target must name the exact owner
 * class in bytecode; with require = 0, the ones that match nothing are skipped. Handlers are
 * static to match the static target method.
 */
package com.pelvarix.mixin;

import com.pelvarix.TaczSprintFireCompat;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.tacz.guns.compat.playeranimator.animation.AnimationManager", remap = false)
public abstract class TaczStaminUpThirdPersonUpperPoseMixin {

    @Redirect(method = "playLoopUpperAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;isSprinting()Z"), remap = false, require = 0, expect = 0)
    private static boolean pelvarix$useWalkUpperPoseAbstract(AbstractClientPlayer player) {
        // isSprinting runs first, so the helper is only asked about entities that are really
        // sprinting; a sprinting player with compat enabled gives true && !true = false.
        return player.isSprinting() && !TaczSprintFireCompat.isEnabled(player);
    }

    @Redirect(method = "playLoopUpperAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;isSprinting()Z"), remap = false, require = 0, expect = 0)
    private static boolean pelvarix$useWalkUpperPosePlayer(Player player) {
        return player.isSprinting() && !TaczSprintFireCompat.isEnabled(player);
    }

    @Redirect(method = "playLoopUpperAnimation", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isSprinting()Z"), remap = false, require = 0, expect = 0)
    private static boolean pelvarix$useWalkUpperPoseLiving(LivingEntity livingEntity) {
        return livingEntity.isSprinting() && !TaczSprintFireCompat.isEnabled(livingEntity);
    }
}
