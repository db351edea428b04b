/*
 * Builds small block layouts far from the origin and checks how players and round enemies are
 * stopped, let through or routed. Each test works in its own area (7000, 7100, 7200, 7300, 7400)
 * so their blocks never touch; wall lays a row of blocks and roundZombie summons a tagged zombie
 * and finds it again by its tag. Positions are checked to 1e-6 and pin the exact resting spot: a
 * player, 0.3 wide on each side of centre, stops 0.3 short of a wall's face. Tests that need round
 * logic start a game through ClientJobsTest.startGame.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Blocks stop players and round enemies sideways: the barricade barrier, a slide's wall, a step; walls and teleports take the speed. */
class CollisionJobsTest {

    /**
     * Resetting before and after keeps each test's game state apart.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        TestGame.reset();
    }

    /** Fills the blocks from x-3..x+3, y 0..top, z..z+depth-1 with the block. */
    private static void wall(Block block, int x, int top, int z, int depth) {
        // betweenClosed includes both ends, so the row is 7 blocks wide, top + 1 high and depth
        // deep: wall(stone, 7100, 0, 7102, 1) fills x 7097..7103 at y 0, z 7102.
        for (BlockPos pos : BlockPos.betweenClosed(x - 3, 0, z, x + 3, top, z + depth - 1)) {
            TestGame.game().player.serverLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        }
    }

    /** Summons a round zombie there and ticks; returns it. */
    private static Entity roundZombie(String at, int ticks) {
        // The co tag is what the loop below searches for; round_zombie is the tag these tests
        // treat as marking a round enemy.
        TestGame.play("/summon minecraft:zombie " + at + " {Tags:[\"round_zombie\",\"co\"]}", "tick " + ticks);
        for (Entity e : TestGame.game().player.serverLevel().getAllEntities()) {
            // Only a living entity with the co tag counts, so a dead or replaced zombie is
            // skipped; the first match is returned.
            if (e.getTags().contains("co") && e.isAlive()) {
                return e;
            }
        }
        throw new AssertionError("no zombie");
    }

    @Test
    void barrierStopsThePlayerButNotARoundZombie() {
        // The barrier row stands at z 7003, two blocks high (y 0 and 1).
        wall(ModRegistries.BARRICADE_BARRIER.get(), 7000, 1, 7003, 1);
        ClientJobsTest.startGame("co_barrier");
        ServerPlayer dev = TestGame.game().player;
        // Yaw 0 faces +z, so holding w for 20 ticks walks the player into the barrier: its face at
        // 7003 minus the 0.3 half-width gives 7002.7.
        TestGame.play("tp 7000.5 0 7000.5 0 0", "key w 20");
        assertEquals(7002.7, dev.getZ(), 1e-6, "the player stops at the barrier");
        TestGame.play("tp 7000.5 0 7000.5 0 0");
        // The zombie starts beyond the barrier at z 7006.5 and must be on the player's side, below
        // 7002, within 40 ticks.
        assertTrue(roundZombie("7000.5 0 7006.5", 40).getZ() < 7002, "the round zombie walks through it");
    }

    @Test
    void slideEndsAgainstAWall() {
        wall(Blocks.STONE, 7100, 0, 7102, 1);
        ServerPlayer dev = TestGame.game().player;
        // A one-high stone row at z 7102 lies ahead; the slide starts toward it.
        TestGame.play("tp 7100.5 0 7100.5 0 0", "tick", "sprint", "sneak", "tick 2");
        assertTrue(ZombieSlideManager.isSliding(dev.getUUID()), "sliding");
        TestGame.play("tick 5");
        // Five ticks later the wall has ended the slide, with the player resting at 7102 - 0.3 =
        // 7101.7.
        assertFalse(ZombieSlideManager.isSliding(dev.getUUID()), "the wall ends the slide");
        assertEquals(7101.7, dev.getZ(), 1e-6);
    }

    @Test
    void aWallAndATeleportTakeThePlayersSpeed() {
        wall(Blocks.STONE, 7300, 1, 7302, 1);
        ServerPlayer dev = TestGame.game().player;
        // The player is pressed against the wall at z 7302; once the wall is removed, no speed
        // kept toward it may move them, so 10 ticks leave them at 7301.7.
        TestGame.play("tp 7300.5 0 7300.5 0 0", "key w 20", "tick");
        wall(Blocks.AIR, 7300, 1, 7302, 1);
        TestGame.play("tick 10");
        assertEquals(7301.7, dev.getZ(), 1e-6, "no speed is left toward the wall once it is gone");
        // A teleport straight after walking must not carry the walking speed to the new spot, so z
        // stays exactly 7310.5.
        TestGame.play("key w 5", "tp 7310.5 0 7310.5", "tick 10");
        assertEquals(7310.5, dev.getZ(), 1e-6, "the player stands where the teleport put them");
    }

    @Test
    void roundZombieJumpsOntoAStep() {
        // A one-high stone step covers z 7203..7205; the player stands on it at y 1 facing -z,
        // back toward the zombie's start.
        wall(Blocks.STONE, 7200, 0, 7203, 3);
        ClientJobsTest.startGame("co_step");
        TestGame.play("tp 7200.5 1 7204.5 180 0");
        Entity zombie = roundZombie("7200.5 0 7199.5", 1);
        // Ticks until the zombie is on the ground above y 0.5 or 40 ticks pass; it must then stand
        // on the step's top at y 1.
        for (int i = 0; i < 40 && !(zombie.onGround() && zombie.getY() > 0.5); i++) {
            TestGame.play("tick");
        }
        assertEquals(1.0, zombie.getY(), 1e-6, "on the step");
    }

    @Test
    void aRoundZombieGoesRoundTheWallIntoAClosedRoomThroughItsWindow() {
        // An 11×11 stone room, 2 high, round 7400 0 7400; its one window (a barricade) is 3 blocks east of the line
        // from the zombie to the player.
        for (BlockPos pos : BlockPos.betweenClosed(7395, 0, 7395, 7405, 1, 7405)) {
            // A block is part of the outer wall when x or z is 5 from the centre, that is at 7395
            // or 7405.
            boolean wall = Math.abs(pos.getX() - 7400) == 5 || Math.abs(pos.getZ() - 7400) == 5;
            // The window is at (7403, 7395) in the north wall, while the zombie starts at z 7389.5
            // due north of the player at x 7400.5, so a straight walk meets stone.
            Block block = pos.getX() == 7403 && pos.getZ() == 7395 ? ModRegistries.BARRICADE_BARRIER.get() : wall ? Blocks.STONE : Blocks.AIR;
            TestGame.game().player.serverLevel().setBlockAndUpdate(pos, block.defaultBlockState());
        }
        ClientJobsTest.startGame("co_room");
        ServerPlayer dev = TestGame.game().player;
        TestGame.play("tp 7400.5 0 7400.5");
        Entity zombie = roundZombie("7400.5 0 7389.5", 1);
        boolean throughWindow = false;
        // Stops once the zombie is within 1.5 blocks; throughWindow records whether it ever stood
        // in the window block, so reaching the player any other way fails.
        for (int i = 0; i < 200 && zombie.distanceTo(dev) > 1.5; i++) {
            TestGame.play("tick");
            throughWindow |= zombie.blockPosition().equals(new BlockPos(7403, 0, 7395));
        }
        assertTrue(throughWindow && zombie.distanceTo(dev) <= 1.5, "in through the window to the player: " + zombie.position());
    }
}
