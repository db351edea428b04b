/*
 * Stops a bullet at a glass block instead of letting onHitBlock run. This applies only when the
 * projectile's method_24921 is a class_3222, a game is in progress and that player is in it. The
 * block's id string from method_12832 is tested for the substring glass. On a match, the
 * projectile gets method_31472 and the rest of onHitBlock is cancelled.
 */
package com.pelvarix.mixin;

import com.pelvarix.ZombieRuntimeHooks;

import net.minecraft.class_1676;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/tacz/guns/entity/EntityKineticBullet", remap = false)
public abstract class TaczGlassBulletProtectionMixin {
    @Inject(method = "onHitBlock", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void pelvarix$protectMatchGlass(
            class_3965 result,
            class_243 start,
            class_243 end,
            CallbackInfo callback
    ) {
        class_1676 projectile = (class_1676) (Object) this;
        if (!(projectile.method_24921() instanceof class_3222 player)) {
            return;
        }
        // result is null-checked after the game checks and before its first use below.
        if (!ZombieRuntimeHooks.isGameInProgress() || !ZombieRuntimeHooks.isPlayerInGame(player.method_5667()) || result == null) {
            return;
        }

        class_2680 state = projectile.method_37908().method_8320(result.method_17777());
        class_2960 blockId = class_7923.field_41175.method_10221(state.method_26204());
        // A plain substring test: for example, a string such as stained_glass_pane contains glass
        // and matches, while the id's other part is not checked.
        if (blockId != null && blockId.method_12832().contains("glass")) {
            projectile.method_31472();
            callback.cancel();
        }
    }
}
