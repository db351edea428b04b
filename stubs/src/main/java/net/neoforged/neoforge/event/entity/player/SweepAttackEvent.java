// Stand-in for NeoForge 21.1: fired when a player's attack may sweep; change whether it does.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class SweepAttackEvent extends PlayerEvent implements ICancellableEvent {
    private final Entity target;
    private final boolean isVanillaSweep;
    private boolean isSweeping;

    public SweepAttackEvent(Player player, Entity target, boolean isVanillaSweep) {
        super(player);
        this.target = target;
        this.isVanillaSweep = isSweeping = isVanillaSweep;
    }

    public Entity getTarget() {
        return target;
    }

    public boolean isVanillaSweep() {
        return isVanillaSweep;
    }

    public boolean isSweeping() {
        return isSweeping;
    }

    public void setSweeping(boolean sweep) {
        this.isSweeping = sweep;
    }
}
