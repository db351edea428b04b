// Stand-in for TaCZ: a shooter's gun state; timestamps are game time in milliseconds (a tick is 50 ms).
package com.tacz.guns.entity.shooter;

import com.tacz.guns.api.entity.ReloadState;
import java.util.function.Supplier;
import net.minecraft.world.item.ItemStack;

public class ShooterDataHolder {
    /** The drawn gun (null = nothing drawn). */
    public Supplier<ItemStack> currentGunItem;
    /** The drawn gun's properties (null = not drawn yet). */
    public Object cacheProperty;
    public long shootTimestamp = Long.MIN_VALUE / 2;
    public long reloadTimestamp;
    public long drawTimestamp;
    public ReloadState.StateType reloadStateType = ReloadState.StateType.NOT_RELOADING;
    /** Seconds left before a gun can fire after sprinting. */
    public float sprintTimeS;
    public boolean isAiming;
}
