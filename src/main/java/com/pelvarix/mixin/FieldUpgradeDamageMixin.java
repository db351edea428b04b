/*
 * Passes every damage amount given to class_1309.method_5643 through a fixed chain of eight
 * modifiers before the method body runs, and the body then uses the final value in place of its
 * argument. Each manager receives the same entity and source plus the previous manager's output,
 * so the order decides which value each one sees.
 */
package com.pelvarix.mixin;

import com.pelvarix.FieldUpgradeManager;
import com.pelvarix.GobblegumManager;
import com.pelvarix.PowerupManager;
import com.pelvarix.TaczCompatibility;
import com.pelvarix.ZombieAugmentManager;
import com.pelvarix.ZombiePerkManager;
import com.pelvarix.ZombiePointHandler;
import com.pelvarix.ZombieRoundManager;

import net.minecraft.class_1282;
import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1309.class)
public abstract class FieldUpgradeDamageMixin {
    @ModifyVariable(method = "method_5643", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private float pelvarix$modifyFieldUpgradeDamage(float amount, class_1282 source) {
        // Worked example: a hit of 10 reaches PowerupManager as 10; if it returns 6,
        // GobblegumManager sees 6, and so on down the chain. ZombieRoundManager's return value is
        // the amount the method uses. Reordering changes the result whenever two steps do not
        // commute, such as a flat reduction and a multiplier.
        float modified = PowerupManager.modifyIncomingDamage((class_1309) (Object) this, source, amount);
        modified = GobblegumManager.modifyIncomingDamage((class_1309) (Object) this, source, modified);
        modified = ZombiePointHandler.modifyIncomingDamage((class_1309) (Object) this, source, modified);
        modified = FieldUpgradeManager.modifyIncomingDamage((class_1309) (Object) this, source, modified);
        modified = ZombiePerkManager.modifyIncomingDamage((class_1309) (Object) this, source, modified);
        modified = ZombieAugmentManager.modifyIncomingDamage((class_1309) (Object) this, source, modified);
        modified = TaczCompatibility.modifyAatIncomingDamage((class_1309) (Object) this, source, modified);
        return ZombieRoundManager.modifyIncomingDamage((class_1309) (Object) this, source, modified);
    }
}
