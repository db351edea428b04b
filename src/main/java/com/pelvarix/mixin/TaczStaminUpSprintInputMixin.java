/*
 * Changes the client's local-player sprint processing by redirecting two reads in
 * getProcessedSprintStatus: the static stopSprint flag and the synced-aiming call. When the compat
 * helper is enabled for this player, both read as false, so neither feeds into the processed
 * sprint status; otherwise the original values pass through unchanged.
 */
package com.pelvarix.mixin;

import com.pelvarix.TaczSprintFireCompat;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.tacz.guns.client.gameplay.LocalPlayerSprint", remap = false)
public abstract class TaczStaminUpSprintInputMixin {

    @Shadow
    @Final
    private LocalPlayer player;

    @Shadow
    public static boolean stopSprint;

    /**
     * Opcode 178 is GETSTATIC, so only reads are replaced; writes to stopSprint elsewhere still
     * happen and the flag keeps its real value, only this method's view of it changes.
     */
    @Redirect(method = "getProcessedSprintStatus", at = @At(value = "FIELD", target = "Lcom/tacz/guns/client/gameplay/LocalPlayerSprint;stopSprint:Z", opcode = 178), remap = false, require = 0, expect = 0)
    private boolean pelvarix$keepSprintingWhileFiring() {
        return stopSprint && !TaczSprintFireCompat.isEnabled(this.player);
    }

    @Redirect(method = "getProcessedSprintStatus", at = @At(value = "INVOKE", target = "Lcom/tacz/guns/api/entity/IGunOperator;getSynIsAiming()Z"), remap = false, require = 0, expect = 0)
    private boolean pelvarix$keepSprintingWhileAiming(@Coerce Object gunOperator) {
        // Checking the helper first means the operator is not read at all while enabled.
        if (TaczSprintFireCompat.isEnabled(this.player)) {
            return false;
        }
        return TaczSprintFireCompat.readSyncedAiming(gunOperator);
    }
}
