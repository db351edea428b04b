/*
 * Plays Zombies matches on a map built at X, Z through TestGame script lines, and asserts on the
 * server world, Dev's hand and the HUD text. startGame builds the map and starts a one-player
 * game; each test then checks one thing: the F key buying a door while grenades are held, powerup
 * timers leaving the HUD after /zombies stop, or a gobblegum second-spin cost saved on the options
 * screen being what the machine charges. TestGame.reset runs around every test.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Zombies interact key with equipment in hand, powerup timers after a stop, gum options the game reads. */
class InteractAndOptionsTest {
    private static final int X = 700;
    private static final int Z = 700;

    /**
     * Adds the offsets to the origin, so at("tp", 0.5, 0, 0.5) yields "tp 700.5 0.0 700.5"; the
     * doubles keep the half-block offsets.
     */
    private static String at(String action, double dx, double y, double dz) {
        return action + " " + (X + dx) + " " + y + " " + (Z + dz);
    }

    /** Builds the map with the given lines, then opens a lobby on it, joins and force-starts round 1. */
    private static void startGame(String map, String... build) {
        // Dev stands at the origin when the map is created, so its spawn is there; the build lines
        // that follow act on the selected map.
        TestGame.play(at("tp", 0.5, 0, 0.5) + " 0 30", "/zombies map create " + map, "/zombies map select " + map);
        TestGame.play(build);
        TestGame.play(at("tp", 0.5, 0, 0.5) + " 0 30", "/zombies start");
        // /zombies start opens the map select screen, so the map is chosen by clicking its icon
        // before joining and force-starting.
        TestGame.play("click " + TestGame.itemAt(map), "/zombies join", "/zombies forcestart", "tick 2");
        // Joining moves Dev to the map spawn; this last teleport and slot 0 give every test the
        // same position and held slot.
        TestGame.play(at("tp", 0.5, 0, 0.5) + " 0 30", "slot 0");
    }

    @BeforeEach
    @AfterEach
    void leaveGame() {
        TestGame.reset();
    }

    @Test
    void theInteractKeyBuysADoorOnceWithGrenadesInHand() {
        startGame("i10_door", at("look", 3.5, -0.1, 0.5), "place minecraft:oak_planks", at("look", 3.5, 0.5, 0.5),
                "/zombies door create 1 100");
        ItemStack held = TestGame.game().player.getMainHandItem();
        int grenades = held.getCount();
        assertTrue(held.is(ModRegistries.GRENADE_ITEM.get()), held.toString());
        assertTrue(TestGame.shown(at("look", 3.5, 0.5, 0.5), "hud").contains("Press F to open door (100)"));

        String shown = TestGame.shown("key f", "tick 2", "hud");
        // The door's block at X + 3, 0, Z is air once the door is bought.
        assertEquals(Blocks.AIR, TestGame.game().server.overworld().getBlockState(new BlockPos(X + 3, 0, Z)).getBlock());
        // Dev starts with 500 points, so the 100-point door leaves 400.
        assertTrue(shown.contains("\"400\"") && shown.contains("-100 pts"), shown);
        // F only bought the door: the grenade stack is unchanged.
        assertEquals(grenades, TestGame.game().player.getMainHandItem().getCount(), "no grenade thrown");
    }

    @Test
    void stoppingAGameClearsItsPowerupTimersOnTheHud() {
        startGame("i10_stop");
        String hud = TestGame.shown("/zombies test powerup doublepoints", at("tp", 0.5, 0, 2.5), "tick 2", "hud");
        assertTrue(hud.contains("\"30s\""), hud);
        hud = TestGame.shown("/zombies stop", "tick 2", "hud");
        assertFalse(hud.contains("doublepoints.png") || hud.contains("\"30s\""), hud);

        // A snapshot may name a timer by its type's ordinal alone: 1 is Fire Sale.
        record Snapshot(int timerOrdinal, int remainingTicks) {}
        PowerupTimerClientData.apply(new Snapshot(1, 200));
        assertTrue(PowerupTimerClientData.isActive(PowerupTimerClientData.TimerType.FIRE_SALE));
        // clear() keeps the Fire Sale timer from carrying into later tests.
        PowerupTimerClientData.clear();
    }

    @Test
    void theSecondSpinCostSavedInTheOptionsIsWhatTheMachineCharges() {
        try {
            // These clicks, backspaces and the typed 700 replace the second-spin cost, and "Config
            // updated." confirms the save.
            String saved = TestGame.shown("/zombies options", "click 182 51", "click 360 169", "key backspace",
                    "key backspace", "key backspace", "key backspace", "type 700", "click 70 218");
            assertTrue(saved.contains("[Zombies] Config updated."), saved);
            startGame("i10_gum", at("look", -2.5, -0.1, 3.5), "place pelvarix:gobblegum_machine");
            // The free spin and its claim, then the second spin.
            TestGame.play("/zombies test points 5000", at("look", -2.5, 0.5, 3.5), "hud", "key f", "tick 2", "key f", "tick 2");
            // After 5000 points, the free spin and its claim, this F press buys the second spin:
            // 5000 - 700 = 4300.
            String shown = TestGame.shown("hud", "key f", "tick 2", "hud");
            assertTrue(shown.contains("Press F to buy Gobblegum (Cost 700)"), shown);
            assertTrue(shown.contains("\"4300\"") && shown.contains("-700 pts"), shown);
        } finally {
            // The options screen saved 700 to the config file, so 1500 is set and saved back.
            ZombiesConfig.INSTANCE.gobblegumSecondSpinCost.set(1500);
            ZombiesConfig.SPEC.save();
        }
    }
}
