/*
 * Client-side hook into a class named by string; @Pseudo lets the mixin load when that class is
 * absent. Just before tickAimingProgress calls getCommonGunIndex, it makes the aim state follow
 * the physical aim key. Downed players are forced out of aim. Otherwise, when hold-to-aim is on
 * and the stack from method_6047 is an IGun item, aim is set to whether the key or a bound mouse
 * button is held. Each class and field of the other mod is reached only by reflection.
 */
package com.pelvarix.mixin;

import com.pelvarix.ClientZombiesData;
import com.pelvarix.EquipmentQuickUseClientState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "com/tacz/guns/client/gameplay/LocalPlayerAim", remap = false)
public abstract class TaczAdsInputRecoveryMixin {
    @Shadow
    @Final
    private class_746 player;

    @Shadow
    public abstract void aim(boolean isAim);

    @Shadow
    public abstract boolean isAim();

    /**
     * Cached key binding; it stays null after a failed lookup, and pelvarix$aimKeyLookupAttempted
     * then stops any further tries.
     */
    @Unique
    private static class_304 pelvarix$aimKey;

    @Unique
    private static boolean pelvarix$aimKeyLookupAttempted;

    /**
     * Null both before the first lookup and after a failed one; pelvarix$iGunLookupAttempted tells
     * the two cases apart.
     */
    @Unique
    private static Class<?> pelvarix$iGunClass;

    @Unique
    private static boolean pelvarix$iGunLookupAttempted;

    /**
     * Cached only after a successful lookup, so a missing config class is looked up again on every
     * call.
     */
    @Unique
    private static Field pelvarix$holdToAimField;

    @Inject(method = "tickAimingProgress", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/api/TimelessAPI;getCommonGunIndex(Lnet/minecraft/class_2960;)Ljava/util/Optional;", shift = At.Shift.BEFORE), remap = false, require = 0)
    private void pelvarix$recoverPhysicalAds(CallbackInfo callbackInfo) {
        class_310 minecraft = class_310.method_1551();
        // Each guard leaves aim untouched: no client instance, this aim object belongs to a player
        // other than field_1724, field_1755 is non-null, or method_7325 is true.
        if (minecraft == null || player == null || minecraft.field_1724 != player || minecraft.field_1755 != null || player.method_7325()) {
            return;
        }
        // The downed state overrides every later check, even when the item is not a gun or
        // hold-to-aim is off.
        if (ClientZombiesData.isDowned()) {
            if (isAim()) {
                aim(false);
            }
            return;
        }
        // Blocked weapon use leaves aim as it is, unlike the downed case, which forces it off.
        if (EquipmentQuickUseClientState.isWeaponUseBlocked(player.method_5667())) {
            return;
        }
        if (!pelvarix$isHoldToAim() || !pelvarix$isTaczGun(player.method_6047())) {
            return;
        }

        boolean physicalAimDown = pelvarix$isPhysicalAimDown(minecraft);
        // aim is called only on a mismatch, so a steady key state causes no call from tick to
        // tick.
        if (isAim() != physicalAimDown) {
            aim(physicalAimDown);
        }
    }

    @Unique
    private static boolean pelvarix$isPhysicalAimDown(class_310 minecraft) {
        class_304 aimKey = pelvarix$getAimKey();
        if (aimKey == null) {
            return false;
        }
        // If method_1434 reports false, mouse buttons 1 to 8 are each checked against the binding
        // and the live GLFW window state, so a mouse-bound key still counts when held.
        if (aimKey.method_1434()) {
            return true;
        }
        long window = minecraft.method_22683().method_4490();
        for (int button = GLFW.GLFW_MOUSE_BUTTON_1; button <= GLFW.GLFW_MOUSE_BUTTON_8; button++) {
            if (aimKey.method_1433(button) && GLFW.glfwGetMouseButton(window, button) == GLFW.GLFW_PRESS) {
                return true;
            }
        }
        return false;
    }

    @Unique
    private static class_304 pelvarix$getAimKey() {
        if (pelvarix$aimKey != null) {
            return pelvarix$aimKey;
        }
        if (pelvarix$aimKeyLookupAttempted) {
            return null;
        }

        // The flag is set before the attempt, so a lookup that throws is never retried.
        pelvarix$aimKeyLookupAttempted = true;
        try {
            Class<?> aimKeyClass = Class.forName("com.tacz.guns.client.input.AimKey");
            Object value = aimKeyClass.getField("AIM_KEY").get(null);
            // A value of any other type leaves the cache null, and with the flag already set,
            // later calls return null at once.
            if (value instanceof class_304 keyBinding) {
                pelvarix$aimKey = keyBinding;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
        return pelvarix$aimKey;
    }

    @Unique
    private static boolean pelvarix$isTaczGun(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }

        if (!pelvarix$iGunLookupAttempted) {
            pelvarix$iGunLookupAttempted = true;
            try {
                pelvarix$iGunClass = Class.forName("com.tacz.guns.api.item.IGun");
            } catch (ClassNotFoundException | LinkageError ignored) {
                pelvarix$iGunClass = null;
            }
        }

        // isInstance also accepts subclasses and implementers of the interface, tested against the
        // object from method_7909.
        return pelvarix$iGunClass != null && pelvarix$iGunClass.isInstance(stack.method_7909());
    }

    @Unique
    private static boolean pelvarix$isHoldToAim() {
        try {
            if (pelvarix$holdToAimField == null) {
                Class<?> keyConfigClass = Class.forName("com.tacz.guns.config.client.KeyConfig");
                pelvarix$holdToAimField = keyConfigClass.getField("HOLD_TO_AIM");
            }

            // A null config value counts as hold-to-aim on.
            Object configValue = pelvarix$holdToAimField.get(null);
            if (configValue == null) {
                return true;
            }

            Method getter = configValue.getClass().getMethod("get");
            Object result = getter.invoke(configValue);
            // A result that is not a Boolean, or any reflection failure, also counts as on; only a
            // Boolean false turns it off.
            return !(result instanceof Boolean value) || value;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return true;
        }
    }
}
