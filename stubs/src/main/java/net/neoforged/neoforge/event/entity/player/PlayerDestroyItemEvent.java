// Stand-in for NeoForge 21.1: fired when an item a player holds or uses breaks.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public class PlayerDestroyItemEvent extends PlayerEvent {
    private final InteractionHand hand;

    public PlayerDestroyItemEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    /** The hand that held the item, or null for an armor piece. */
    public InteractionHand getHand() {
        return hand;
    }
}
