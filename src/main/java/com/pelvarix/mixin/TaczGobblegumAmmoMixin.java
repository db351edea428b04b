/*
 * Applies server-side ammo rules to TACZ's reduceAmmoOnce for players in a running zombies game.
 * The rules are checked in a fixed order: the Infinite Ammo powerup, then the Free Fire gobblegum
 * (except on defined wonder weapons), then Stock Option, which takes one round through
 * TaczCompatibility.consumeWeaponReserve. Whichever rule matches first returns true to the caller
 * and skips TACZ's own method body.
 */
package com.pelvarix.mixin;

import com.pelvarix.GobblegumManager;
import com.pelvarix.MysteryBoxManager;
import com.pelvarix.PowerupManager;
import com.pelvarix.TaczCompatibility;
import com.pelvarix.ZombieLobbyManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.tacz.guns.item.ModernKineticGunScriptAPI", remap = false)
public abstract class TaczGobblegumAmmoMixin {
    @Shadow(remap = false)
    public abstract LivingEntity getShooter();

    @Shadow(remap = false)
    public abstract ItemStack getItemStack();

    @Inject(method = "reduceAmmoOnce()Z", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private void pelvarix$applyGobblegumAmmoRules(CallbackInfoReturnable<Boolean> callback) {
        LivingEntity shooter = getShooter();
        ItemStack gunStack = getItemStack();
        // Anyone who is not a server player in the running game, and any missing or empty gun,
        // gets unmodified TACZ behaviour.
        if (!(shooter instanceof ServerPlayer player)
                || gunStack == null
                || gunStack.isEmpty()
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        // Infinite Ammo is checked first, so it covers wonder weapons as well.
        if (PowerupManager.isInfiniteAmmoActive(player)) {
            callback.setReturnValue(true);
            return;
        }
        // Wonder weapons are excluded from Free Fire and fall through to the Stock Option check.
        if (GobblegumManager.isFreeFireActive(player)
                && !MysteryBoxManager.isDefinedWonderWeapon(player, gunStack)) {
            callback.setReturnValue(true);
            return;
        }
        // When consumeWeaponReserve returns false, the callback is left alone and TACZ runs its
        // normal reduction.
        if (GobblegumManager.isStockOptionActive(player)
                && TaczCompatibility.consumeWeaponReserve(gunStack, 1)) {
            callback.setReturnValue(true);
        }
    }
}
