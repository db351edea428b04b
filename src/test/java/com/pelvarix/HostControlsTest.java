package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the stand-in host does for every player: sneaking crouches, `sneak` follows its key, options.txt, chests. */
class HostControlsTest {
    private static final Pattern EYES = Pattern.compile("camera at [\\d.-]+,([\\d.-]+),");

    @BeforeEach
    @AfterEach
    void reset() {
        TestGame.reset();
    }

    /** The camera's height in the frame drawn after the lines (Dev stands on the floor at y 0). */
    private static String eyes(String... lines) {
        Matcher camera = EYES.matcher(TestGame.shown(lines));
        assertTrue(camera.find());
        return camera.group(1);
    }

    @Test
    void sneakingCrouchesAndLettingGoAfterASlideAllowsASecondOne() {
        UUID dev = TestGame.game().player.getUUID();
        assertEquals("1.27", eyes("sneak", "tick", "hud"));
        assertEquals("1.62", eyes("sneak", "tick", "hud"));
        for (int slide = 1; slide <= 2; slide++) {
            TestGame.play("sprint", "sneak", "tick 2");
            assertTrue(ZombieSlideManager.isSliding(dev), "slide " + slide);
            TestGame.play("sneak", "sprint", "tick 40");
        }
        assertEquals("1.62", eyes("hud"));
    }

    @Test
    void aBadOptionsLineIsSkippedAndTheBindingsAfterItHold() {
        // TestGame's options.txt names the unknown key "vv" first; the launcher's key line fails on an unbound binding.
        assertDoesNotThrow(() -> TestGame.play("key use_field_upgrade", "key quick_use_equipment", "tick"));
    }

    @Test
    void aChestOpensOutsideAGameAndNotForAPlayerInAGame() {
        TestGame.play("tp 6000.5 0 0.5 0 30", "look 6000.5 -0.5 3.5", "place minecraft:chest");
        String[] open = {"tp 6000.5 0 0.5 0 30", "look 6000.5 0.5 2.5", "use", "screen"};
        assertTrue(TestGame.shown(open).contains("[screen] screen \"Chest\" (ContainerScreen)"));
        TestGame.play("close");
        ClientJobsTest.startGame("hc_chest");
        assertFalse(TestGame.shown(open).contains("Chest"));
    }
}
