package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** HUD layers, key bindings and client->server payloads (F, G), played through the stand-in client. */
class HudAndPayloadTest {

    @BeforeEach
    @AfterEach
    void stop() {
        TestGame.reset();
    }

    @Test
    void hudDrawsTheGameOnlyWhileItRuns() {
        ClientJobsTest.startGame("hp_hud");
        String hud = TestGame.shown("hud");
        // Dev's points read 500 right after round 1 begins; each label is matched with its quotes,
        // so only a drawn text element counts.
        assertTrue(hud.contains("\"Round 1\"") && hud.contains("\"Zombies Remaining: ") && hud.contains("\"Dev:\"")
                && hud.contains("\"500\""), hud);
        TestGame.play("/zombies test trial give melee");
        assertTrue(TestGame.shown("hud").contains("\"TRIALS\""), "the trial HUD layer draws too");
        TestGame.play("/zombies stop", "tick");
        hud = TestGame.shown("hud");
        // The tick after /zombies stop lets the client drop the game layers, and none of the three
        // labels may be left.
        assertFalse(hud.contains("Round") || hud.contains("Zombies Remaining") || hud.contains("TRIALS"), hud);
    }

    @Test
    void f2f5g10GobblegumHudAndUseKey() {
        ClientJobsTest.startGame("hp_gum");
        TestGame.play("/zombies test gobblegum Stock Option", "tick");
        String hud = TestGame.shown("hud");
        assertTrue(hud.contains("\"Press O to activate.\"") && hud.contains("\"[O]\""), hud);
        // Pressing O and ticking twice activates the held Stock Option gum, whose HUD timer then
        // reads 1:00.
        TestGame.play("key o", "tick 2");
        assertTrue(TestGame.shown("hud").contains("\"1:00\""), "the O key activated the held gum");
    }

    @Test
    void optionsScreenSavesAndClampsConfig() {
        try {
            // The field starts at 100, so three backspaces empty it before 90 is typed; the second
            // pass below needs only two backspaces, for the two digits of 90.
            TestGame.play("/zombies options", "click 400 140", "key backspace", "key backspace", "key backspace", "type 90");
            assertTrue(TestGame.shown("click 70 218").contains("Config updated."));
            assertEquals(90, ZombiesConfig.INSTANCE.maxConcurrentZombies.get());
            TestGame.play("/zombies options", "click 400 140", "key backspace", "key backspace", "type 9999", "click 70 218");
            // 9999 is above the allowed range, so the saved value is 200.
            assertEquals(200, ZombiesConfig.INSTANCE.maxConcurrentZombies.get(), "clamped to the range");
        } finally {
            // Set back to 100 so a later run again finds the three-digit value the backspace count
            // depends on.
            ZombiesConfig.INSTANCE.maxConcurrentZombies.set(100);
        }
    }

    @Test
    void soundPackStatusReachesChat() {
        String shown = TestGame.shown("/zombies sounds", "tick");
        assertTrue(shown.contains("Server soundpack status (") && shown.contains("Missing:"), shown);
    }

    @Test
    void mapSelectModeButtonPicksGrief() {
        TestGame.play("/zombies map create hp_grief", "/zombies start");
        assertTrue(TestGame.shown("screen").contains("item 1 Grief (minecraft:tnt)"), "the mode button is a TNT");
        // The mode is picked before the map icon is clicked, so the map is then selected as Grief.
        TestGame.play("click " + TestGame.itemAt("Grief"));
        String shown = TestGame.shown("click " + TestGame.itemAt("hp_grief"));
        assertTrue(shown.contains("hp_grief (Grief) selected."), shown);
    }
}
