/*
 * Checks that a map built in one run of the game is still playable in the next run, and that
 * placing a mystery box is refused while the placer is joined or while a game is running. It also
 * checks that the quick-use grenade animation, and another player's shield and wind-up, appear
 * among the printed [world] lines. The persistence test starts two separate JVMs on one temporary
 * game directory. The other tests drive the shared in-process TestGame, which reset clears before
 * and after every test.
 */
package com.pelvarix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world kept between starts, block placing refused in a game, and the hands and other players drawn in the world frame. */
class WorldKeptAndDrawnTest {

    @BeforeEach
    @AfterEach
    void reset() {
        // Running both before and after each test means a test that fails midway still leaves a
        // cleared game for the next one.
        TestGame.reset();
    }

    /**
     * One start of the game with the README's start command (the launcher's main in a JVM of its own on gameDir):
     * the lines typed, then quit; returns what it printed.
     */
    private static String start(Path gameDir, String... lines) throws IOException, InterruptedException {
        // With this JVM's mixin agent, as the start command has.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElse("-Dno.agent");
        // If this JVM has no -javaagent argument, -Dno.agent takes its position. Errors are merged
        // into the output, so the single read below captures everything printed.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent,
                "-cp", System.getProperty("java.class.path"), "-Dstandin.gameDir=" + gameDir, "standin.Launcher")
                .redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(game.getOutputStream(), UTF_8)) {
            in.write(String.join("\n", lines) + "\nquit\n");
        }
        // Blocks until the game closes its output, normally when it exits, so the 60-second wait
        // below only starts after that.
        String shown = new String(game.getInputStream().readAllBytes(), UTF_8);
        assertTrue(game.waitFor(60, TimeUnit.SECONDS), shown);
        return shown;
    }

    /** Opens a lobby on a new map, joins the other players then Dev, force-starts round 1 and empties every inventory. */
    private static void startGame(String map, String... others) {
        TestGame.play("/zombies map create " + map, "tp 0 0 0", "/zombies start");
        TestGame.play("click " + TestGame.itemAt(map));
        for (String other : others) {
            TestGame.play("login " + other, "as " + other, "/zombies join", "as Dev");
        }
        TestGame.play("/zombies join", "/zombies forcestart", "tick");
        for (ServerPlayer player : TestGame.game().server.getPlayerList().getPlayers()) {
            player.getInventory().clearContent();
        }
        // An earlier test's quick-use animation may still be playing: it runs on the wall clock.
        EquipmentQuickUseClientState.clear();
    }

    /** Runs the lines (the quick-use key is G in the test game's options.txt) with a grenade wind-up of 40 ticks (2 s), long enough to be drawn. */
    private static String withQuickUseKey(String... lines) {
        ModConfigSpec.DoubleValue windup = ZombiesConfig.INSTANCE.grenadeWindupDurationMultiplier;
        // The earlier value is kept so the finally block can restore it even when a line throws,
        // which leaves later tests with the configured value.
        double multiplier = windup.get();
        windup.set(5.0D);
        try {
            return TestGame.shown(lines);
        } finally {
            windup.set(multiplier);
        }
    }

    @Test
    void aMapBuiltIsPlayedAfterTheGameIsStartedAgain() throws Exception {
        // Both runs get this directory, so the second run finds what the first one saved.
        Path gameDir = Files.createTempDirectory("pelvarix-kept");
        // In the first run, oak planks become door #1 with 100 given, stone gets a wall buy with
        // weapon cost 100, and the bow put in slot 0 becomes its contents through the wall-buy
        // screen.
        String built = start(gameDir, "/zombies map create kept", "tp 0.5 0 0.5 0 30",
                "look 3.5 -0.1 0.5", "place minecraft:oak_planks", "look 3.5 0.5 0.5", "/zombies door create 1 100",
                "look 0.5 -0.1 3.5", "place minecraft:stone", "look 0.5 0.5 2.99", "/zombies wallbuy create",
                "/zombies wallbuy cost weapon 100", "slot 0", "give minecraft:bow", "/zombies wallbuy open", "click 141 187",
                "click 141 60", "close");
        assertTrue(built.contains("Door #1 saved") && built.contains("weapon wall buy contents saved."), built);
        String played = start(gameDir, "/zombies start", "click 141 44", "/zombies join", "/zombies forcestart", "tick 2",
                "/zombies test points 500", "tp 0.5 0 0.5 0 30", "slot 5", "look 3.5 0.5 0.5", "use", "hud", "look 0.5 0.5 2.9", "use");
        // Round 1 starting, -100 pts on the HUD after using the door, and the bow bought for 100
        // together show that both came back in the new JVM.
        assertTrue(played.contains("--- ROUND 1 START ---") && played.contains("[hud] text \"-100 pts\"")
                && played.contains("Bow has been purchased for 100"), "the door is bought and the wall buy used: " + played);
    }

    @Test
    void aMysteryBoxPlacementRegistersOnlyWhereItStands() {
        TestGame.play("/zombies map create kept_box", "tp 0 0 0", "/zombies start");
        TestGame.play("click " + TestGame.itemAt("kept_box"));
        // While Dev is joined, neither a registration message nor the spot 0, 0, 2 may appear.
        String joined = TestGame.shown("/zombies join", "look 0.5 -0.1 2.5", "place pelvarix:mystery_box", "/zombies mysterybox spotlist");
        assertFalse(joined.contains("Registered") || joined.contains("0, 0, 2"), "a joined player's placement registers nothing: " + joined);
        assertTrue(TestGame.game().server.overworld().getBlockState(new BlockPos(0, 0, 2)).isAir(), "the box is taken back");
        // There is no look line here: the direction set earlier still aims at 0, 0, 2, which now
        // registers as spot #1.
        String alone = TestGame.shown("/zombies leave", "place pelvarix:mystery_box", "/zombies mysterybox spotlist");
        assertTrue(alone.contains("Registered Mystery Box and relocation spot at 0, 0, 2.") && alone.contains("#1: 0, 0, 2"), alone);
    }

    @Test
    void aPlayerNotJoinedPlacingAMysteryBoxInAGameIsRefused() {
        startGame("kept_box_game", "Bob");
        // Dev leaves first, so the refusal comes from the running game that Bob is still in, not
        // from Dev being joined.
        String shown = TestGame.shown("look 0.5 -0.1 -2.5", "/zombies leave", "place pelvarix:mystery_box");
        assertTrue(shown.contains("Mystery Boxes cannot be configured while a game is running."), shown);
    }

    @Test
    void theQuickUseHandAnimationIsDrawn() {
        startGame("kept_hand");
        TestGame.play("give pelvarix:grenade");
        // Selecting slot 5 leaves the main hand empty, so the frame draws the bare right arm.
        assertTrue(TestGame.shown("slot 5", "hud").contains("[world] hand right arm"), "an empty main hand shows the arm");
        // One tick after pressing G, the lengthened wind-up is still under way, and the grenade is
        // drawn in first person in place of the arm.
        String frame = withQuickUseKey("slot 5", "key g", "tick 1", "hud");
        assertTrue(frame.contains("[world] item 1 Grenade (FIRST_PERSON_RIGHT_HAND)"), frame);
        assertFalse(frame.contains("[world] hand right arm"), "the animation takes the hand's place: " + frame);
    }

    @Test
    void anotherPlayersShieldOnTheBackAndWindupAreDrawn() {
        startGame("kept_bob", "Bob");
        // Bob stands 3 blocks ahead of Dev and both face +z, so Dev looks at Bob's back, where the
        // shield is expected.
        withQuickUseKey("as Bob", "tp 0.5 0 3.5 0 -90", "give pelvarix:zombieshield",
                "give pelvarix:grenade", "slot 0", "use", "slot 5", "key g", "tick 1",
                "as Dev", "tp 0.5 0 0.5 0 0");
        String frame = TestGame.shown("hud");
        assertTrue(frame.contains("[world] entity minecraft:player \"Bob\""), frame);
        assertTrue(frame.contains("[world] item 1 Zombie Shield (FIXED)"), "the shield on Bob's back: " + frame);
        assertTrue(frame.contains("[world] item 1 Grenade (THIRD_PERSON_RIGHT_HAND)"), "Bob's wind-up: " + frame);
    }
}
