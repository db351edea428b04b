/*
 * Redirects each call to class_1799.method_31573 inside class_1657.method_7324. Calls with any tag
 * other than class_3489.field_42611, or made for a player that is not a class_3222, keep the
 * stack's own result. For a class_3222 and that tag, ZombiePerkManager can force the result to
 * true or to false.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombiePerkManager;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_6862;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_1657.class)
public abstract class PlayerSweepAttackMixin {
    @Redirect(
            method = "method_7324",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1799;method_31573(Lnet/minecraft/class_6862;)Z"),
            require = 0)
    private boolean pelvarix$meleeMacchiatoSweepGate(class_1799 stack, class_6862<class_1792> tag) {
        if (!tag.equals(class_3489.field_42611)) {
            return stack.method_31573(tag);
        }

        class_1657 self = (class_1657) (Object) this;
        if (!(self instanceof class_3222 serverPlayer)) {
            return stack.method_31573(tag);
        }
        // shouldSweepAttack is checked first, so when both perk checks would apply, the result is
        // true.
        if (ZombiePerkManager.shouldSweepAttack(serverPlayer)) {
            return true;
        }
        if (ZombiePerkManager.shouldSuppressVanillaSweep(serverPlayer)) {
            return false;
        }
        // Neither perk check applied, so the stack's own answer decides.
        return stack.method_31573(tag);
    }
}
