/*
 * Drives whole Zombies games through typed client commands and clicks via TestGame, then checks
 * chat, HUD, screen text, inventory and the world against the game's rules. startGame is the
 * shared way in: it makes the map, opens the map-select screen, clicks the map's icon, joins and
 * force-starts. The collision and defaults job classes use it too. TestGame.reset runs before and
 * after every test so no lobby or game carries over, and tests that write blocks or sound files
 * undo them in finally blocks.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Game-loop jobs played through the stand-in client. */
class ClientJobsTest {

    /** Opens a lobby on the map (created if new) by clicking it in the map-select screen, joins and force-starts. */
    static String startGame(String map) {
        // Map creation comes before /zombies start so the map-select screen it opens already has
        // an icon for the map, which TestGame.itemAt then locates.
        TestGame.play("/zombies map create " + map, "tp 0 0 0", "/zombies start");
        // Returns what the click, join, force-start and one tick showed, so a caller can check
        // output from the game's first tick, such as the round-start sound cue.
        return TestGame.shown("click " + TestGame.itemAt(map), "/zombies join", "/zombies forcestart", "tick");
    }

    /**
     * Running reset both before and after keeps a game left by a failed test from reaching the
     * next one.
     */
    @BeforeEach
    @AfterEach
    void stopAndClear() {
        TestGame.reset();
    }

    @Test
    void trialShowsOnTheTrialHud() {
        startGame("cl_trial");
        // The trial is started by the test command and must then appear on the HUD as a TRIALS
        // entry with its name and a kill counter.
        assertTrue(TestGame.shown("/zombies test trial give melee").contains("Trial started: Melee Kills"));
        String hud = TestGame.shown("hud");
        assertTrue(hud.contains("\"TRIALS\"") && hud.contains("\"Melee Kills\"") && hud.contains(" kills\""), hud);
    }

    @Test
    void trialMistakes() {
        // The first call has no game running and is refused for that reason; once a game runs, an
        // unknown trial kind gets its own refusal.
        assertTrue(TestGame.shown("/zombies test trial give").contains("Trial test give requires an active Zombies game."));
        startGame("cl_trial");
        assertTrue(TestGame.shown("/zombies test trial give nosuchkind").contains("Could not start that Trial type."));
    }

    @Test
    void weaponsCannotBeDroppedOrSwappedInAGame() {
        startGame("cl_weapons");
        var inventory = TestGame.game().player.getInventory();
        // Emptying the inventory first makes the bow the only item, so slot 0 holds it and no
        // other stack can satisfy the checks.
        inventory.clearContent();
        TestGame.play("give minecraft:bow", "slot 0");
        assertTrue(TestGame.shown("drop").contains("Weapons cannot be dropped during a Zombies game."));
        assertTrue(inventory.contains(Items.BOW.getDefaultInstance()), "the bow is kept");
        // The offhand staying empty shows the swap key was refused.
        TestGame.play("swap");
        assertTrue(TestGame.game().player.getOffhandItem().isEmpty(), "no swapping into the offhand");
    }

    @Test
    void noPlacingOrBreakingInAGame() {
        var level = TestGame.game().player.serverLevel();
        // The stone is laid before the game starts so the break attempt hits a real block.
        BlockPos wall = new BlockPos(2, 0, 0);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        try {
            startGame("cl_rules");
            // Looking at the centre of the stone at (2, 0, 0) from the origin aims the break at
            // it.
            TestGame.play("tp 0 0 0", "look 2.5 0.5 0.5", "break");
            assertTrue(level.getBlockState(wall).is(Blocks.STONE), "breaking is refused");
            // Aiming at (1.5, -0.1, 1.5) targets the top face of the block under (1, 0, 1), so a
            // placement would land at (1, 0, 1), which must stay air.
            TestGame.play("look 1.5 -0.1 1.5", "place minecraft:oak_planks");
            assertTrue(level.getBlockState(new BlockPos(1, 0, 1)).isAir(), "placing is refused");
        } finally {
            // Both positions are cleared even when an assertion fails, because other tests share
            // this world.
            level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(1, 0, 1), Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void joinBacksUpAndLeaveRestoresTheInventory() {
        // Five diamonds given before joining must vanish on join, and all five must come back when
        // the game stops.
        TestGame.play("give minecraft:diamond 5");
        startGame("cl_backup");
        assertFalse(TestGame.game().player.getInventory().contains(Items.DIAMOND.getDefaultInstance()), "joining clears");
        TestGame.play("/zombies stop");
        assertEquals(5, TestGame.game().player.getInventory().countItem(Items.DIAMOND), "ending restores");
    }

    @Test
    void starterKitReplacesTheInventoryAtStart() {
        // Creates and selects the map, puts an iron sword in the inventory, then opens the
        // spawn-weapons screen for the selected map.
        TestGame.play("/zombies map create cl_kit", "/zombies map select cl_kit", "give minecraft:iron_sword", "/zombies spawnweapons");
        String screen = TestGame.shown("screen");
        // The screen dump lists items and text with their positions; the sword's and the title's
        // coordinates are read from it.
        Matcher sword = Pattern.compile("item 1 Iron Sword \\(minecraft:iron_sword\\) at (\\d+),(\\d+)").matcher(screen);
        Matcher title = Pattern.compile("text \"Spawn Weapons: cl_kit\" at (\\d+),(\\d+)").matcher(screen);
        assertTrue(sword.find() && title.find(), screen);
        // The screen origin is taken as 8 left and 6 up of the title: a title at 120,40 gives left
        // 112 and top 34.
        int left = Integer.parseInt(title.group(1)) - 8;
        int top = Integer.parseInt(title.group(2)) - 6;
        // The first click lands 8 past the sword's drawn position in each axis; the second clicks
        // 16 right and 26 down of the origin, and the close message confirms one slot was filled.
        TestGame.play("click " + (Integer.parseInt(sword.group(1)) + 8) + " " + (Integer.parseInt(sword.group(2)) + 8),
                "click " + (left + 16) + " " + (top + 26));
        assertTrue(TestGame.shown("close").contains("Spawn weapons for 'cl_kit' saved with 1 occupied slot."));
        // A diamond given after saving must not survive the start, while the saved sword is handed
        // out exactly once.
        TestGame.play("give minecraft:diamond");
        startGame("cl_kit");
        var inventory = TestGame.game().player.getInventory();
        assertEquals(1, inventory.countItem(Items.IRON_SWORD));
        assertEquals(0, inventory.countItem(Items.DIAMOND));
    }

    @Test
    void soundPackCuePlaysOnlyWhenTheFileExists() throws Exception {
        // Writing a file at the round-start cue path under the config directory makes the cue
        // available for the first round.
        Path cue = FMLPaths.CONFIGDIR.get().resolve("pelvarix/soundpack/roundstart.ogg");
        Files.createDirectories(cue.getParent());
        Files.write(cue, "OggS-cue-bytes".getBytes());
        try {
            // The first round plays the cue as a stream; after the file is deleted, skipping a
            // round and ticking 5 times must play nothing.
            assertTrue(startGame("cl_sound").contains("[sound] stream playing"));
            Files.delete(cue);
            assertFalse(TestGame.shown("/zombies round skip", "tick 5").contains("stream playing"), "missing file = silence");
        } finally {
            // deleteIfExists covers both a failure before the delete and the normal path where the
            // file is already gone.
            Files.deleteIfExists(cue);
        }
    }

    @Test
    void jukeboxSongStreamsAndSkipStopsIt() throws Exception {
        // The song file is named after the map it plays on, under the jukebox folder of the config
        // directory.
        Path song = FMLPaths.CONFIGDIR.get().resolve("pelvarix/jukebox/cl_song.ogg");
        Files.createDirectories(song.getParent());
        Files.write(song, "OggS-song-bytes".getBytes());
        try {
            // Skipping works on the selected map.
            TestGame.play("/zombies map create cl_song");
            // Two ticks let the stream start before the output is read.
            String played = TestGame.shown("/zombies jukebox play cl_song", "tick 2");
            assertTrue(played.contains("[sound] stream playing"), played);
            String skipped = TestGame.shown("/zombies jukebox skip", "tick 2");
            assertTrue(skipped.contains("[sound] stream stopped"), skipped);
        } finally {
            Files.deleteIfExists(song);
        }
    }

    @Test
    void sneakWhileSprintingStartsASlide() {
        var player = TestGame.game().player;
        // The first tick settles the player before sprinting; sneaking while sprinting then starts
        // a slide, which the server-side slide manager reports after two ticks.
        TestGame.play("tick", "sprint", "sneak", "tick 2");
        assertTrue(ZombieSlideManager.isSliding(player.getUUID()), "the server runs the slide");
        // Sending sneak and sprint again and running 40 ticks lets the slide finish before the
        // reset, so no slide carries into another test.
        TestGame.play("sneak", "sprint", "tick 40");
    }
}
