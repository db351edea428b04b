/*
 * Checks the [world] lines printed for one frame. It looks for a floating damage number after
 * hitting a test dummy, a name and health bar only over the aimed dummy, and a mystery box whose
 * beacon beam shows only during a game and only far from the box. Each test uses its own
 * coordinates, and cleanUp afterwards stops any game, clears test dummies, closes screens and
 * empties the inventory.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The world renderers (one frame of the level before the HUD, printed as [world] lines) and melee damage. */
class WorldRenderTest {

    @AfterEach
    void cleanUp() {
        TestGame.play("/zombies stop", "/zombies clear testdummy", "close", "tp 0 0 0 0 0");
        TestGame.game().player.getInventory().clearContent();
    }

    /** A stationary dummy 3 blocks ahead of the player, who stands at x,0,z looking along +z. */
    private static void dummyAhead(int x, int z) {
        TestGame.play("tp " + x + ".5 0 " + z + ".5 0 0", "/zombies test testdummy", "tick 20");
    }

    @Test
    void hitShowsAFloatingDamageNumber() {
        dummyAhead(300, -300);
        String frame = TestGame.shown("attack", "tick 1", "hud");
        // A white (FFFFFFFF) number must be drawn with a z of 2.x, not the world z near -300.5.
        assertTrue(Pattern.compile("\\[world] text \"\\d+\" at [-0-9.]+,[-0-9.]+,2\\.\\d colour FFFFFFFF").matcher(frame).find(), frame);
    }

    @Test
    void healthBarOverTheAimedDummyHidesItsMarkerName() {
        dummyAhead(300, -320);
        String aimed = TestGame.shown("hud");
        assertTrue(aimed.contains("[world] text \"Test Dummy\""), aimed);
        assertTrue(aimed.contains("[world] batch debug_quads"), "the bar's quads are drawn: " + aimed);
        assertFalse(aimed.contains("text \"pelvarix:test_dummy:"), "the looked-at dummy's marker name never shows as a name tag");
        // From z -320.5, looking toward z -330 turns away from the dummy near z -317.5, so nothing
        // is aimed at.
        String away = TestGame.shown("look 300.5 1.6 -330", "hud");
        assertFalse(away.contains("Test Dummy"), "no bar when the dummy is not aimed at: " + away);
    }

    @Test
    void mysteryBoxAndItsBeaconBeamRender() {
        var level = TestGame.game().player.serverLevel();
        try {
            TestGame.play("tp 200 0 200 0 0", "/zombies map create wr_box", "look 202.5 -0.1 200.5", "place pelvarix:mystery_box");
            String near = TestGame.shown("hud");
            Matcher box = Pattern.compile("\\[world] block entity pelvarix:mystery_box at 20\\d,0,200: (\\d+) vertices").matcher(near);
            assertTrue(box.find() && Integer.parseInt(box.group(1)) > 0, near);
            assertFalse(near.contains("beacon beam"), "no beam outside a game");
            ClientJobsTest.startGame("wr_box");
            // The box is at z 200: from z 210 no beam is drawn, and from z 260 it is.
            assertFalse(TestGame.shown("tp 200 0 210", "hud").contains("beacon beam"), "the beam hides near the box");
            String far = TestGame.shown("tp 200 0 260", "hud");
            assertTrue(far.contains("[world] beacon beam minecraft:textures/entity/beacon_beam.png"), far);
        } finally {
            // Runs even after a failed assertion: it stops the game and sets a 7x7 square around
            // the box (x 199-205, z 197-203, y 0) back to air.
            TestGame.play("/zombies stop");
            for (int x = 199; x <= 205; x++) {
                for (int z = 197; z <= 203; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }
}
