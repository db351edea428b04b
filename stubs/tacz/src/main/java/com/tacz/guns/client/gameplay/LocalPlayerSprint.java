// Stand-in for TaCZ: whether the local player may keep sprinting with a gun (not right after firing, not while aiming).
package com.tacz.guns.client.gameplay;

import com.tacz.guns.api.entity.IGunOperator;
import net.minecraft.client.player.LocalPlayer;

public class LocalPlayerSprint {
    /** Set when the local player fires; cleared each client tick once the player no longer fires. */
    public static boolean stopSprint;
    private final LocalPlayer player;

    public LocalPlayerSprint(LocalPlayer player) {
        this.player = player;
    }

    public boolean getProcessedSprintStatus(boolean sprinting) {
        IGunOperator operator = IGunOperator.fromLivingEntity(player);
        return sprinting && !stopSprint && !operator.getSynIsAiming();
    }
}
