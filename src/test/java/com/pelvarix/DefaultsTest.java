/*
 * Plays solo games on the default config values and checks the points economy and the features
 * that wait for later rounds. No config value is changed here, so the defaults apply throughout.
 * startSolo builds a map with one spawn point and starts it, and swordRound plays a whole round by
 * hitting whatever enemy comes close while counting the hits. One test checks three rounds pay for
 * the listed purchases and charge the field upgrade; the other checks a Wunderfizz chest hidden in
 * round 1 returns, and a trial station appears, by round five.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;

/** A solo game on the shipped ZombiesConfig defaults plays as the code means it. */
class DefaultsTest {

    /**
     * Reset around each test; the defaults are never overridden in this class.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        TestGame.reset();
    }

    /** Creates the map at (x, 0, 0) with a zombie spawn 10 blocks east and force-starts a solo game on it. */
    private static void startSolo(String map, int x) {
        // The map is created while standing at (x, 0, 0), spawn point 0 is set 10 blocks east, and
        // after the start the player is sent back to the map's spawn.
        TestGame.play("tp " + x + " 0 0", "/zombies map create " + map, "tp " + (x + 10) + " 0 0", "/zombies spawns 0");
        ClientJobsTest.startGame(map);
        TestGame.play("tp " + x + " 0 0");
    }

    /** With a sword, hits every enemy that comes into reach until the round ends; returns the number of hits. */
    private static int swordRound(int round) {
        int hits = 0;
        // 6000 ticks is five minutes of game time; a round not over by then fails the test.
        for (int tick = 0; tick < 6000; tick++) {
            String shown = TestGame.shown("tick 1");
            // The completion message for this round ends the loop before any further hit.
            if (shown.contains("Round " + round + " Completed!")) {
                return hits;
            }
            ServerPlayer player = TestGame.game().player;
            for (Entity e : player.serverLevel().getAllEntities()) {
                // Only the first living mob within 2.5 blocks is hit each tick, aimed at 0.8 of
                // its height, so at most one hit lands per tick.
                if (e instanceof Mob mob && mob.isAlive() && mob.distanceTo(player) < 2.5F) {
                    TestGame.play("look " + mob.getX() + " " + (mob.getY() + mob.getBbHeight() * 0.8) + " " + mob.getZ(), "attack");
                    hits++;
                    break;
                }
            }
        }
        throw new AssertionError("round " + round + " did not end");
    }

    @Test
    void theFirstRoundsPayForADoorAPerkAndAGumAndChargeTheFieldUpgrade() {
        startSolo("df_solo", 700);
        TestGame.play("give minecraft:diamond_sword", "slot 1");
        int kills = 0;
        int hits = 0;
        // Kills credited per round: 6 + 9 + 13 = 28, so the hits may not exceed 84.
        int[] enemies = {6, 9, 13};
        for (int round = 1; round <= enemies.length; round++) {
            hits += swordRound(round);
            kills += enemies[round - 1];
            // 220 ticks, 11 s, pass between rounds before swordRound waits on the next one.
            TestGame.play("tick 220");
        }
        assertTrue(hits <= 3 * kills, hits + " sword hits for " + kills + " round enemies");
        int points = ZombiePlayerStats.getPoints(TestGame.game().player);
        // At least 4000 points must be held: 1000 for a door, 2500 for a perk and 500 for a gum
        // spin.
        assertTrue(points >= 1000 + 2500 + 500, "a door, a perk and a gum spin: " + points);
        // The console is emptied first so only output caused by the use payload is searched.
        Console.drain();
        PacketDistributor.sendToServer(new FieldUpgradeUsePayload());
        assertTrue(String.join("\n", Console.drain()).contains("[actionbar] Aether Shroud"), "charged by the kills");
    }

    @Test
    void theWunderfizzAndATrialStationComeAtRoundFive() {
        // Standing at (760.5, 0, 0.5), a chest is placed and made the Wunderfizz, and a trial
        // station block is placed two blocks east, all before the game starts.
        TestGame.play("tp 760.5 0 0.5 0 30", "/zombies map create df_fizz", "look 760.5 -0.5 3.5", "place minecraft:chest",
                "look 760.5 0.5 2.5", "/zombies wunderfizz set", "give pelvarix:trial_station", "look 762.5 -0.5 0.5",
                "place pelvarix:trial_station");
        ClientJobsTest.startGame("df_fizz");
        TestGame.play("tp 760.5 0 0.5 0 30");
        BlockPos chest = new BlockPos(760, 0, 2);
        // In round 1 the Wunderfizz chest at (760, 0, 2) is gone from the world.
        assertFalse(TestGame.game().player.level().getBlockState(chest).is(Blocks.CHEST), "hidden in round 1");
        // Four skips take the game from round 1 to round 5; 100 ticks let that round start and the
        // station appear.
        String shown = TestGame.shown("/zombies round skip", "/zombies round skip", "/zombies round skip", "/zombies round skip",
                "tick 100");
        assertTrue(shown.contains("Trial Station has appeared at"), shown);
        assertTrue(TestGame.game().player.level().getBlockState(chest).is(Blocks.CHEST), "the Wunderfizz chest is back");
    }
}
