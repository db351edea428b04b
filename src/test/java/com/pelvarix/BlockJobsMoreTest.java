/*
 * Drives a scripted game through TestGame command lines to check the mod's special blocks, the
 * Scrap Bench shop and its editor, the hover note on setup machines, and thrown or placed
 * equipment. Each test works in its own x column along z 1000, creates a map there, places blocks
 * with placeInFront and usually starts a game with startGame. It then reads the text
 * TestGame.shown returns, or checks block states, player stats and tagged item display entities.
 * TestGame.reset runs before and after every test, so each test begins from a reset game.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game's special blocks, the Scrap Bench, setup hover and equipment. */
class BlockJobsMoreTest {

    /**
     * Runs both before and after each test, so a test that fails midway still hands a reset game
     * to the next one.
     */
    @BeforeEach
    @AfterEach
    void leaveGameAsFound() {
        TestGame.reset();
    }

    // ------------------------------------------------------------------ helpers

    /** Stands at (x, 0, 1000), creates the map there (it is selected) and returns what was shown. */
    private static String createMapAt(String map, int x) {
        // Returns only the text printed by these two lines. Callers run it before placeInFront so
        // the blocks placed next are registered to the map just created.
        return TestGame.shown("tp " + x + " 0 1000 0 0", "/zombies map create " + map);
    }

    /** Standing at (x, 0, 1000) facing south, places the block on the floor at (x, 0, 1001). */
    private static String placeInFront(String block, int x) {
        // Aims below floor level, one cell past the target, so the ray meets the floor under (x,
        // 0, 1001) and the block is placed on it. For example, x = 2000 gives tp 2000 0 1000, then
        // look 2000.5 -1 1002.5.
        return TestGame.shown("tp " + x + " 0 1000 0 0", "look " + x + ".5 -1 1002.5", "place " + block);
    }

    /** Standing at (x, 0, 1000), aims at the block at (x, 0, 1001) (at height y inside it). */
    private static String aimAt(int x, double y) {
        // Returns a command line instead of running it, so callers can put it in a sequence. y is
        // an absolute height: 0.5 aims at the lower block half and 1.5 at the upper half of a
        // two-block machine.
        return "look " + x + ".5 " + y + " 1001.5";
    }

    /** Opens a lobby, picks the map in the map screen, joins and force-starts the game. */
    private static String startGame(String map) {
        // The lobby opens on /zombies start; the next line clicks the map's entry found by
        // TestGame.itemAt.
        StringBuilder shown = new StringBuilder(TestGame.shown("/zombies start"));
        shown.append(TestGame.shown("click " + TestGame.itemAt(map)));
        // After the forced start, 5 ticks pass and hotbar slot 8 is selected, which the tests
        // below use as an empty hand.
        shown.append(TestGame.shown("/zombies join", "/zombies forcestart", "tick 5", "slot 8"));
        // Fails the calling test at once if the force-start message never appeared, so later
        // checks never run against a lobby.
        assertTrue(shown.toString().contains("Game force-started!"), shown.toString());
        return shown.toString();
    }

    private static BlockState blockAt(int x, int y, int z) {
        // Reads from the current player's level, so the player must be in the world where the
        // blocks were placed.
        return TestGame.game().player.level().getBlockState(new BlockPos(x, y, z));
    }

    private static Path writeOgg(Path file) throws IOException {
        // 2000 bytes with the four-byte OggS capture pattern at the start. The tests then expect a
        // "[sound] stream playing" line, so this header-only file is handled as a playable song.
        byte[] bytes = new byte[2000];
        bytes[0] = 'O';
        bytes[1] = 'g';
        bytes[2] = 'g';
        bytes[3] = 'S';
        // Creates missing folders such as soundpack or jukebox first; Files.write replaces any
        // existing file of that name.
        Files.createDirectories(file.getParent());
        return Files.write(file, bytes);
    }

    private static Path configDir() {
        // Song files written by the tests go under the pelvarix folder of the FML config
        // directory.
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix");
    }

    // ------------------------------------------------------------------ power switch

    @Test
    void powerSwitchTurnsPowerOnOnceAndOnlyForItsMap() {
        // The switch at 2004 is placed while bjm_pw_other is selected. bjm_pw is then created and
        // selected, so the switch at 2000 belongs to bjm_pw, the map that gets started.
        createMapAt("bjm_pw_other", 2000);
        placeInFront("pelvarix:powerswitchoff", 2004);
        createMapAt("bjm_pw", 2000);
        placeInFront("pelvarix:powerswitchoff", 2000);
        startGame("bjm_pw");

        // The switch at 2004 belongs to a map that is not running, so its use is refused.
        String foreign = TestGame.shown("tp 2004 0 1000 0 0", aimAt(2004, 0.5), "use");
        assertTrue(foreign.contains("This Power Switch is not configured for this map"), foreign);
        // Two uses in the same tick: the first turns the power on, and the second must not print
        // "already on".
        String on = TestGame.shown("tp 2000 0 1000 0 0", aimAt(2000, 1.5), "use", "use");
        assertTrue(on.contains("[actionbar] Power is on!"), on);
        assertFalse(on.contains("already on"), "the same click handled twice in one tick is silent: " + on);
        // A tick passes first so the use counts as a new click; once on, the power stays on.
        String again = TestGame.shown("tick", aimAt(2000, 0.5), "use");
        assertTrue(again.contains("Power is already on"), again);
    }

    // ------------------------------------------------------------------ ammo crate

    @Test
    void ammoCrateSellsAReserveOnlyForAHeldGunThePlayerCanPay() {
        createMapAt("bjm_ammo", 2040);
        placeInFront("pelvarix:ammocrate", 2040);
        startGame("bjm_ammo");
        ServerPlayer player = TestGame.game().player;
        // Points are set to 0 first, so the first purchase attempt must fail.
        TestGame.play("/zombies test points 0", "tp 2040 0 1000 0 0", aimAt(2040, 0.5), "give minecraft:bow");
        // Finds where give put the bow so the test can select it by that slot index.
        int bowSlot = player.getInventory().findSlotMatchingItem(new net.minecraft.world.item.ItemStack(
                BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("minecraft:bow"))));
        TestGame.play("slot " + bowSlot, "use");
        assertEquals(0, ZombieWeaponAmmoManager.getWeaponMaximumReserve(player.getMainHandItem()),
                "a player without points gets no reserve");

        // Slot 8 is empty, so using the crate with 600000 points must leave the balance unchanged.
        TestGame.play("/zombies test points 600000", "slot 8", "use");
        assertEquals(600000, ZombiePlayerStats.getPoints(player), "an empty hand buys nothing");

        // Holding the bow again, the same use is now paid: points drop below 600000 and the bow's
        // maximum reserve rises above 0.
        TestGame.play("slot " + bowSlot, "use");
        assertTrue(ZombiePlayerStats.getPoints(player) < 600000, "the refill is paid");
        assertTrue(ZombieWeaponAmmoManager.getWeaponMaximumReserve(player.getMainHandItem()) > 0,
                "the held bow got its reserve");
    }

    // ------------------------------------------------------------------ barricade barrier

    @Test
    void barricadeCanOnlyBeTargetedByACreativePlayerWithAnEmptyHand() {
        // No map is created here; the barrier is placed outside any map setup.
        placeInFront("pelvarix:barricade_barrier", 2080);
        ServerPlayer player = TestGame.game().player;
        assertTrue(blockAt(2080, 0, 1001).is(ModRegistries.BARRICADE_BARRIER.get()));
        // Slot 8 is empty, and the player has not been switched to creative yet.
        TestGame.play("tp 2080 0 1000 0 0", aimAt(2080, 0.5), "slot 8");
        assertFalse(targetsBarrier(player), "a survival player looks through the barrier");
        player.setGameMode(GameType.CREATIVE);
        // give puts stone in slot 0, which is then selected, so the hand is no longer empty.
        TestGame.play("give minecraft:stone", "slot 0");
        assertFalse(targetsBarrier(player), "a creative player holding an item looks through it");
        TestGame.play("slot 8");
        assertTrue(targetsBarrier(player), "a creative player with an empty hand targets it");
        // break acts on the targeted block, which works only now that the barrier can be picked.
        TestGame.play("break");
        assertTrue(blockAt(2080, 0, 1001).isAir(), "and can break it");
    }

    /**
     * Casts a 5-block ray from the eye with partial tick 1, ignoring fluids. It is true only for a
     * block hit on a barricade barrier, so a ray that passes through the barrier to something
     * behind it gives false.
     */
    private static boolean targetsBarrier(ServerPlayer player) {
        HitResult hit = player.pick(5.0D, 1.0F, false);
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                && player.level().getBlockState(block.getBlockPos()).is(ModRegistries.BARRICADE_BARRIER.get());
    }

    // ------------------------------------------------------------------ trial station

    @Test
    void trialStationIsSavedHiddenInGameAndStartsAPaidTrial() {
        createMapAt("bjm_trial", 2120);
        String placed = placeInFront("pelvarix:trial_station", 2120);
        // Placing the station while a map is selected saves its position to that map; the message
        // also reports the number of saved locations.
        assertTrue(placed.contains("Trial Station location saved for map 'bjm_trial' (1 locations)."), placed);
        startGame("bjm_trial");
        // The station check runs every 10 game ticks.
        TestGame.play("tick 10");
        assertTrue(blockAt(2120, 0, 1001).isAir(), "the setup station is hidden during a game");

        // The test command makes the station appear during the game. With 0 points the use is
        // refused.
        String refused = TestGame.shown("/zombies test trial spawn", "/zombies test points 0",
                "tp 2120 0 1000 0 0", aimAt(2120, 0.5), "use");
        assertTrue(refused.contains("Trial Station has appeared at"), refused);
        assertTrue(refused.contains("Not enough points to start a trial."), refused);
        // The tick before each use makes it count as a click separate from the previous one.
        String started = TestGame.shown("/zombies test points 60000", "tick", "use");
        assertTrue(started.contains("Trial started: "), started);
        String twice = TestGame.shown("tick", "use");
        assertTrue(twice.contains("You already have an active trial."), twice);
    }

    // ------------------------------------------------------------------ teddy bear

    @Test
    void teddyBearSingsOnTheTwentiethClickAndGrowsTallOnTheFiftieth() throws IOException {
        // The bear's song is read from soundpack/teddybear.ogg, so the file is written before the
        // test and deleted in finally.
        Path sound = writeOgg(configDir().resolve("soundpack/teddybear.ogg"));
        try {
            placeInFront("pelvarix:teddy_bear", 2160);
            TestGame.play("tp 2160 0 1000 0 0", aimAt(2160, 0.3), "slot 8");
            // Nineteen uses must not start the song; the twentieth must.
            String[] nineteen = new String[19];
            java.util.Arrays.fill(nineteen, "use");
            assertFalse(TestGame.shown(nineteen).contains("stream playing"));
            assertTrue(TestGame.shown("use").contains("[sound] stream playing"), "20th click plays the song");
            // Another 30 uses take the count from 20 to 50, the value RIGHT_CLICKS then holds.
            String[] thirty = new String[30];
            java.util.Arrays.fill(thirty, "use");
            TestGame.play(thirty);
            assertEquals(50, blockAt(2160, 0, 1001).getValue(TeddyBearBlock.RIGHT_CLICKS), "tall at 50");
            // A further use while at 50 leaves the value at 50.
            TestGame.play("use");
            assertEquals(50, blockAt(2160, 0, 1001).getValue(TeddyBearBlock.RIGHT_CLICKS), "frozen while tall");
            // After 101 ticks the value is back at 0, so the tall phase lasts 100 ticks.
            TestGame.play("tick 101");
            assertEquals(0, blockAt(2160, 0, 1001).getValue(TeddyBearBlock.RIGHT_CLICKS), "back after 100 ticks");
        } finally {
            Files.deleteIfExists(sound);
        }
    }

    // ------------------------------------------------------------------ rampage inducer

    @Test
    void rampageInducerTogglesWithACooldownOnlyOnItsMap() {
        // Same pattern as the power switch: the inducer at 2204 belongs to bjm_rage_other, and the
        // one at 2200 belongs to bjm_rage.
        createMapAt("bjm_rage_other", 2200);
        placeInFront("pelvarix:rampageinducer", 2204);
        createMapAt("bjm_rage", 2200);
        placeInFront("pelvarix:rampageinducer", 2200);
        // With a lobby open and its screen closed, placing a third inducer at 2208 is refused, and
        // no block appears.
        String lobby = TestGame.shown("/zombies start", "close", "tp 2208 0 1000 0 0", "look 2208.5 -1 1002.5",
                "place pelvarix:rampageinducer");
        assertTrue(lobby.contains("Stop the current Zombies lobby/game before placing a Rampage Inducer."), lobby);
        assertTrue(blockAt(2208, 0, 1001).isAir());
        // Stops the lobby and waits 2 ticks before the real game starts.
        TestGame.play("/zombies stop", "tick 2");
        startGame("bjm_rage");

        String foreign = TestGame.shown("tp 2204 0 1000 0 0", aimAt(2204, 0.5), "use");
        assertTrue(foreign.contains("This Rampage Inducer is not configured for the active map."), foreign);
        String on = TestGame.shown("tp 2200 0 1000 0 0", aimAt(2200, 0.5), "use");
        assertTrue(on.contains("Rampage Inducer activated!"), on);
        assertTrue(RampageInducerBlock.isRampageActive());
        // After 20 ticks the toggle is refused with 4.0 s left. At 20 ticks per second this fits a
        // 100-tick cooldown: 100 - 20 = 80 ticks = 4.0 s.
        String cooling = TestGame.shown("tick 20", "use");
        assertTrue(cooling.contains("Rampage Inducer cooldown: 4.0s"), cooling);
        // Another 80 ticks reach the 100 ticks since activation, so this use switches it off.
        String off = TestGame.shown("tick 80", "use");
        assertTrue(off.contains("Rampage Inducer deactivated!"), off);
        assertFalse(RampageInducerBlock.isRampageActive());
    }

    // ------------------------------------------------------------------ jukebox

    @Test
    void jukeboxPlaysItsSongThenMakesOthersWaitAndForgetsABrokenBlock() throws IOException {
        // The file name under config jukebox/ must match the song name given to /zombies jukebox
        // add.
        Path song = writeOgg(configDir().resolve("jukebox/bjm_tune.ogg"));
        try {
            createMapAt("bjm_juke", 2240);
            // A plain stone block serves as the jukebox; the add command registers the block being
            // aimed at.
            placeInFront("minecraft:stone", 2240);
            String added = TestGame.shown(aimAt(2240, 0.5), "/zombies jukebox add bjm_tune");
            assertTrue(added.contains("Jukebox song 'bjm_tune' added"), added);
            startGame("bjm_juke");
            String played = TestGame.shown("/zombies test points 5000", "tp 2240 0 1000 0 0", aimAt(2240, 0.5), "use");
            assertTrue(played.contains("Now Playing [bjm_tune]"), played);
            assertTrue(played.contains("[sound] stream playing"), played);
            // 20 ticks later the song is still playing, so a second use is told to wait.
            String busy = TestGame.shown("tick 20", "use");
            assertTrue(busy.contains("A song is already playing. Come back in "), busy);

            // After the game stops, the stone is broken. The map config reloaded from disk must
            // then list no jukebox.
            TestGame.play("/zombies stop", "tick 2", "tp 2240 0 1000 0 0", aimAt(2240, 0.5), "break");
            assertTrue(com.pelvarix.config.ZombieMapConfig.loadMap("bjm_juke").jukeboxes.isEmpty(),
                    "breaking the block unregisters the jukebox");
        } finally {
            Files.deleteIfExists(song);
        }
    }

    // ------------------------------------------------------------------ music parts

    @Test
    void musicPartsPlayTheSongOnlyOnceEveryPartIsClicked() throws IOException {
        Path song = writeOgg(configDir().resolve("jukebox/bjm_meteor.ogg"));
        try {
            createMapAt("bjm_parts", 2280);
            placeInFront("minecraft:stone", 2280);
            placeInFront("minecraft:stone", 2284);
            // Both stone blocks are marked as music parts, then the meteor song is set for the
            // map.
            String set = TestGame.shown("tp 2280 0 1000 0 0", aimAt(2280, 0.5), "/zombies musicparts set",
                    "tp 2284 0 1000 0 0", aimAt(2284, 0.5), "/zombies musicparts set", "/zombies jukebox set bjm_meteor");
            assertTrue(set.contains("Meteor song set to 'bjm_meteor'."), set);
            startGame("bjm_parts");
            // Clicking only the first part must not play the song.
            String first = TestGame.shown("tp 2280 0 1000 0 0", aimAt(2280, 0.5), "use");
            assertFalse(first.contains("Now playing"), first);
            String both = TestGame.shown("tp 2284 0 1000 0 0", aimAt(2284, 0.5), "use");
            assertTrue(both.contains("Now playing: bjm_meteor."), both);
            assertTrue(both.contains("[sound] stream playing"), both);
            // Clicking both parts again right away plays nothing, because the parts rest between
            // plays.
            String cooldown = TestGame.shown("tp 2280 0 1000 0 0", aimAt(2280, 0.5), "use",
                    "tp 2284 0 1000 0 0", aimAt(2284, 0.5), "use");
            assertFalse(cooldown.contains("Now playing"), "parts rest for some rounds: " + cooldown);
        } finally {
            Files.deleteIfExists(song);
        }
    }

    // ------------------------------------------------------------------ scrap bench

    @Test
    void scrapBenchEditorSetsAnItemAndCostThatPlayersBuyWithScrap() {
        createMapAt("bjm_scrap", 2320);
        placeInFront("pelvarix:scrapbench", 2320);
        // Slot 0 holds 5 diamonds when the editor opens. The clicks that follow must leave the
        // cost at 110 Scrap on screen.
        TestGame.play("tp 2320 0 1000 0 0", aimAt(2320, 0.5), "slot 0", "give minecraft:diamond 5");
        // screen prints the open screen's title and widgets, which the asserts search.
        String editor = TestGame.shown("use", "click 145 219", "click 145 33", "click 245 115", "click 212 115", "screen");
        assertTrue(editor.contains("[screen] Scrap Bench Editor - bjm_scrap"), editor);
        assertTrue(editor.contains("text \"Cost: 110 Scrap\""), editor);
        // Closing the editor saves the shop to the selected map.
        String saved = TestGame.shown("close");
        assertTrue(saved.contains("Scrap Bench shop saved."), saved);

        startGame("bjm_scrap");
        ServerPlayer player = TestGame.game().player;
        // With 100 scrap and a cost of 110, the buy click does nothing, and scrap stays at 100.
        TestGame.play("/zombies test scrap 100", "tp 2320 0 1000 0 0", aimAt(2320, 0.5), "use", "click 145 33");
        String poor = TestGame.shown("screen", "click 245 115");
        assertTrue(poor.contains("Cost: 110 Scrap"), poor);
        assertFalse(poor.contains("Purchased"), poor);
        assertEquals(100, ZombiePlayerStats.getScrap(player));
        TestGame.play("close");
        // With 1000 scrap the same clicks buy the diamond: 1000 - 110 = 890 left.
        String bought = TestGame.shown("/zombies test scrap 1000", "use", "click 145 33", "click 245 115");
        assertTrue(bought.contains("Purchased Diamond for 110 Scrap"), bought);
        assertEquals(890, ZombiePlayerStats.getScrap(player));
    }

    @Test
    void scrapBenchEditorIsForOperatorsWithASelectedMap() {
        createMapAt("bjm_scrap_op", 2360);
        placeInFront("pelvarix:scrapbench", 2360);
        try {
            // The guest logs in at z 995, becomes the acting player, then moves to the bench and
            // uses it. As a non-operator, the guest gets only the refusal and no editor screen.
            String refused = TestGame.shown("tp 2360 0 995 0 0", "login BjmGuest", "as BjmGuest", "tp 2360 0 1000 0 0", aimAt(2360, 0.5), "use");
            assertTrue(refused.contains("Only an operator can edit the Scrap Bench shop."), refused);
            assertFalse(refused.contains("[screen] Scrap Bench"), refused);
        } finally {
            // Switches back to Dev and logs the guest out even if an assertion failed, so later
            // tests do not see the guest.
            TestGame.play("as Dev", "logout BjmGuest");
        }
    }

    // ------------------------------------------------------------------ setup hover

    @Test
    void hoverTellsWhichMapAMachineBelongsTo() {
        createMapAt("bjm_hover", 2400);
        // The Juggernog is aimed at y 1.5 to check its upper half; the trap switch at 2404 is
        // aimed at its lower half.
        placeInFront("pelvarix:juggernog", 2400);
        placeInFront("pelvarix:trap", 2404);
        // 15 ticks are run so the hover check gets a chance to print to the action bar.
        String machine = TestGame.shown("tp 2400 0 1000 0 0", aimAt(2400, 1.5), "tick 15");
        assertTrue(machine.contains("[actionbar] Configured for (bjm_hover)."), "upper half counts: " + machine);
        String trap = TestGame.shown("tp 2404 0 1000 0 0", aimAt(2404, 0.5), "tick 15");
        assertTrue(trap.contains("[actionbar] Configured for (bjm_hover)."), "a trap switch is looked up by its own spot: " + trap);
        // Once a game runs, the same look must print no hover text.
        startGame("bjm_hover");
        String inGame = TestGame.shown("tp 2400 0 1000 0 0", aimAt(2400, 0.5), "tick 15");
        assertFalse(inGame.contains("Configured for"), "no hover during a game: " + inGame);
    }

    // ------------------------------------------------------------------ equipment

    @Test
    void grenadeIsThrownAndExplodesClaymoreIsPlacedAndPickedUp() {
        createMapAt("bjm_equip", 2440);
        startGame("bjm_equip");
        ServerPlayer player = TestGame.game().player;
        // Slot 0 holds the starter kit's grenades, as the next asserts check.
        TestGame.play("tp 2440 0 1000 0 0", "slot 0");
        int grenades = player.getMainHandItem().getCount();
        assertTrue(player.getMainHandItem().is(ModRegistries.GRENADE_ITEM.get()), "the starter kit has grenades");
        // Aims up and ahead, then throws; the stack shrinks by one.
        TestGame.play("look 2440.5 3 1010", "use");
        assertEquals(grenades - 1, player.getMainHandItem().getCount());
        // 80 ticks are given for the fuse to run out and the explosion sound to play.
        assertTrue(TestGame.shown("tick 80").contains("[sound] minecraft:entity.generic.explode"));

        // Two claymores are given. Placing one on the floor leaves 1 in the inventory and one
        // tagged item display in the world.
        TestGame.play("slot 1", "give pelvarix:claymore 2", "look 2440.5 -1 1002.5", "use");
        assertEquals(1, player.getInventory().countItem(ModRegistries.CLAYMORE_ITEM.get()));
        assertTrue(countTagged(player, "zombies_claymore") == 1, "one claymore lies on the floor");
        // Sneak is sent before and after the use; the use on the placed claymore while sneaking
        // puts it back in the inventory.
        TestGame.play("sneak", "look 2440.5 0.3 1001.5", "use", "sneak");
        assertEquals(2, player.getInventory().countItem(ModRegistries.CLAYMORE_ITEM.get()), "picked back up");
        assertEquals(0, countTagged(player, "zombies_claymore"));
    }

    @Test
    void compactEquipmentStimRefusesAtFullHealthAndPlacedSemtexIsClearedWhenTheGameEnds() {
        createMapAt("bjm_equip2", 2480);
        startGame("bjm_equip2");
        ServerPlayer player = TestGame.game().player;
        // Health is full right after the start, so using the stim is refused, and the stim stays
        // in the inventory.
        TestGame.play("tp 2480 0 1000 0 0", "look 2480.5 3 1010", "slot 3", "give pelvarix:stim");
        String full = TestGame.shown("slot " + player.getInventory().findSlotMatchingItem(
                new net.minecraft.world.item.ItemStack(ModRegistries.STIM_ITEM.get())), "use", "tick 30");
        assertTrue(full.contains("You are already at full health."), full);
        assertEquals(1, player.getInventory().countItem(ModRegistries.STIM_ITEM.get()));

        // Using the semtex removes it from the inventory and leaves one tagged display in the
        // world until the game stops.
        TestGame.play("give pelvarix:semtex");
        TestGame.play("slot " + player.getInventory().findSlotMatchingItem(
                new net.minecraft.world.item.ItemStack(ModRegistries.SEMTEX_ITEM.get())), "use", "tick 40");
        assertEquals(0, player.getInventory().countItem(ModRegistries.SEMTEX_ITEM.get()));
        assertEquals(1, countTagged(player, "zombies_semtex"), "the semtex lies waiting on its fuse");
        TestGame.play("/zombies stop", "tick 2");
        assertEquals(0, countTagged(player, "zombies_semtex"), "ending the game clears placed equipment");
    }

    /**
     * Counts item display entities within 40 blocks of the player's box that carry the tag and are
     * not removed. Placed claymores and semtex are found this way.
     */
    private static int countTagged(ServerPlayer player, String tag) {
        int count = 0;
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().inflate(40), e -> e instanceof Display.ItemDisplay)) {
            if (entity.getTags().contains(tag) && !entity.isRemoved()) {
                count++;
            }
        }
        return count;
    }
}
