// Stand-in for TaCZ: posted on the server when a bullet hits a block (cancel: the block is left as it is).
package com.tacz.guns.api.event.server;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AmmoHitBlockEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final BlockHitResult hitResult;
    private final BlockState state;
    private final Projectile ammo;

    public AmmoHitBlockEvent(Level level, BlockHitResult hitResult, BlockState state, Projectile ammo) {
        this.level = level;
        this.hitResult = hitResult;
        this.state = state;
        this.ammo = ammo;
    }

    public Level getLevel() {
        return level;
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }

    public BlockState getState() {
        return state;
    }

    public Projectile getAmmo() {
        return ammo;
    }
}
