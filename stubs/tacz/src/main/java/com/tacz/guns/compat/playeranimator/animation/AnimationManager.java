// Stand-in for TaCZ: third-person poses of players holding guns.
package com.tacz.guns.compat.playeranimator.animation;

import net.minecraft.client.player.AbstractClientPlayer;

public final class AnimationManager {
    /** The upper-body loop animation last chosen, by player name. */
    public static final java.util.Map<String, String> UPPER_LOOPS = new java.util.HashMap<>();

    private AnimationManager() {
    }

    public static boolean isFlying(AbstractClientPlayer player) {
        return player.getAbilities().flying;
    }

    /** Chooses the upper-body loop: fly, run (sprinting) or walk. */
    public static void playLoopUpperAnimation(AbstractClientPlayer player) {
        String loop = isFlying(player) ? "fly" : player.isSprinting() ? "run" : "walk";
        UPPER_LOOPS.put(player.getGameProfile().getName(), loop);
    }
}
