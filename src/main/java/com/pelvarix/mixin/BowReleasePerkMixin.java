/*
 * Lets ZombiePerkManager rewrite the first int argument of class_1753.method_7840 before the
 * method body reads it, so the body works with the adjusted remaining-tick count.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombiePerkManager;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1753.class)
public abstract class BowReleasePerkMixin {
    @ModifyVariable(method = "method_7840", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private int pelvarix$adjustBowReleaseCharge(int timeLeft, class_1799 stack, class_1937 level, class_1309 user) {
        // Only class_1657 users are adjusted; any other living user keeps its original timeLeft
        // unchanged.
        if (user instanceof class_1657 player) {
            return ZombiePerkManager.adjustBowReleaseRemainingTicks(player, stack, timeLeft);
        }
        return timeLeft;
    }
}
