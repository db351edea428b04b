package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** HUD layers, key bindings and client->server payloads (F, G), played through the stand-in client. */
class HudAndPayloadTest {

    @AfterEach
    void stop() {
        TestGame.play("/zombies stop", "close", "tp 0 0 0");
        TestGame.game().player.getInventory().clearContent();
    }

    @Test
    void f1HudDrawsTheGameOnlyWhileItRuns() {
        ClientJobsTest.startGame("hp_hud");
        String hud = TestGame.shown("hud");
        assertTrue(hud.contains("\"Round 1\"") && hud.contains("\"Zombies Remaining: ") && hud.contains("\"Dev:\"")
                && hud.contains("\"500\""), hud);
        TestGame.play("/zombies test trial give melee");
        assertTrue(TestGame.shown("hud").contains("\"TRIALS\""), "the trial HUD layer draws too");
        TestGame.play("/zombies stop", "tick");
        hud = TestGame.shown("hud");
        assertFalse(hud.contains("Round") || hud.contains("Zombies Remaining") || hud.contains("TRIALS"), hud);
    }

    @Test
    void f2f5g10GobblegumHudAndUseKey() {
        ClientJobsTest.startGame("hp_gum");
        TestGame.play("/zombies test gobblegum Stock Option", "tick");
        String hud = TestGame.shown("hud");
        assertTrue(hud.contains("\"Press O to activate.\"") && hud.contains("\"[O]\""), hud);
        TestGame.play("key o", "tick 2");
        assertTrue(TestGame.shown("hud").contains("\"1:00\""), "the O key activated the held gum");
    }

    @Test
    void g2OptionsScreenSavesAndClampsConfig() {
        try {
            TestGame.play("/zombies options", "click 400 140", "key backspace", "key backspace", "key backspace", "type 90");
            assertTrue(TestGame.shown("click 70 218").contains("Config updated."));
            assertEquals(90, ZombiesConfig.INSTANCE.maxConcurrentZombies.get());
            TestGame.play("/zombies options", "click 400 140", "key backspace", "key backspace", "type 9999", "click 70 218");
            assertEquals(200, ZombiesConfig.INSTANCE.maxConcurrentZombies.get(), "clamped to the range");
        } finally {
            ZombiesConfig.INSTANCE.maxConcurrentZombies.set(100);
        }
    }

    @Test
    void g4SoundPackStatusReachesChat() {
        String shown = TestGame.shown("/zombies sounds", "tick");
        assertTrue(shown.contains("Server soundpack status (") && shown.contains("Missing:"), shown);
    }

    @Test
    void g11MapSelectModeButtonPicksGrief() {
        TestGame.play("/zombies map create hp_grief", "/zombies start");
        String screen = TestGame.shown("screen");
        java.util.regex.Matcher tnt = java.util.regex.Pattern.compile("item 1 Grief \\(minecraft:tnt\\) at (\\d+),(\\d+)").matcher(screen);
        java.util.regex.Matcher map = java.util.regex.Pattern.compile("item 1 hp_grief \\(.*\\) at (\\d+),(\\d+)").matcher(screen);
        assertTrue(tnt.find() && map.find(), screen);
        TestGame.play("click " + (Integer.parseInt(tnt.group(1)) + 8) + " " + (Integer.parseInt(tnt.group(2)) + 8));
        String shown = TestGame.shown("click " + (Integer.parseInt(map.group(1)) + 8) + " " + (Integer.parseInt(map.group(2)) + 8));
        assertTrue(shown.contains("hp_grief (Grief) selected."), shown);
    }
}
