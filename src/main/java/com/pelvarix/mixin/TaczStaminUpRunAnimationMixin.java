/*
 * Rewrites the state name passed to TACZ's AnimationStateMachine.trigger at HEAD. Only the exact
 * string "run" is considered, and it becomes "walk" while TaczSprintFireCompat reports sprint fire
 * enabled for the local player. @Pseudo, with require and expect at zero, lets the mixin load even
 * when the target cannot be applied.
 */
package com.pelvarix.mixin;

import com.pelvarix.TaczSprintFireCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While sprint fire is enabled for the local player, this changes the client's TACZ
 * animation trigger from "run" to "walk".
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.api.client.animation.statemachine.AnimationStateMachine", remap = false)
public abstract class TaczStaminUpRunAnimationMixin {
    @ModifyVariable(method = "trigger(Ljava/lang/String;)V", at = @At("HEAD"),
            argsOnly = true, ordinal = 0, remap = false, require = 0, expect = 0)
    private String pelvarix$useWalkWeaponStateDuringSprint(String target) {
        // The constant-first equals handles a null target, and every name other than "run" passes
        // through unchanged.
        if (!"run".equals(target)) {
            return target;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && TaczSprintFireCompat.isEnabled(player)) {
            // The client bypass is applied on every rewritten run trigger, before "walk" is
            // returned.
            TaczSprintFireCompat.applyClientBypass(player);
            return "walk";
        }
        return target;
    }
}
