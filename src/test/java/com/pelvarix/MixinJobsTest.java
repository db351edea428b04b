/*
 * Checks game behaviour the mod adds through its mixins by driving a scripted game with TestGame
 * command strings and reading back the text frames it renders. Before each test the game is reset
 * and Dev is put at 5000 0 5000 in daytime. After each test the game is reset again and every
 * config change made through set is rolled back. startGame creates the shared map only on its
 * first call in a run and then starts a lobby that Dev and Bob join. The camera and roundZombie
 * helpers parse a frame's camera line and poll for a living round zombie.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs done only by the mod's mixins, which the stand-in host applies as NeoForge does. */
class MixinJobsTest {
    private static final String MAP = "mx_mixins";
    /**
     * Groups 1 to 3 are the camera coordinates, each an optional minus sign followed by digits and
     * dots. Group 4 is a single word for the view state, which the tests compare with "bobbing"
     * and "still".
     */
    private static final Pattern CAMERA = Pattern.compile("camera at (-?[\\d.]+),(-?[\\d.]+),(-?[\\d.]+), view (\\w+)");
    /**
     * This flag is static, so it survives JUnit creating a new instance for each test method. Once
     * it is true, later startGame calls skip recreating the map.
     */
    private static boolean mapReady;
    /**
     * Restore actions, newest first, run by restore() after each test.
     */
    private final List<Runnable> undo = new ArrayList<>();

    /** Sets a config value for this test; it is put back after. */
    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        // The old value is read before the new one is written. Each restore action goes to the
        // front of the list, so restore runs them in reverse. For example, with 5 set to 6 and
        // then to 7, restore writes 6 and then 5, ending on the true original.
        T was = value.get();
        undo.add(0, () -> value.set(was));
        value.set(to);
    }

    @BeforeEach
    void home() {
        TestGame.reset();
        TestGame.play("tp 5000 0 5000 0 0", "/time set day");
    }

    @AfterEach
    void restore() {
        // The game is reset before the config values are put back, and the list is emptied after
        // running.
        TestGame.reset();
        undo.forEach(Runnable::run);
        undo.clear();
    }

    /** A game on this class's map with Dev (and Bob, so that Dev can be downed): one weak round zombie 10 blocks east. */
    private void startGame() {
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.lobbyDurationSeconds, 5);
        set(c.zombieSpawnAmountMultiplier, 0.1);
        set(c.zombieHealthMultiplier, 0.1);
        set(c.zombiePlayerKnockbackMultiplier, 0.0);
        // The map is created where Dev stands (5000, 0, 5000). Dev is then moved 10 blocks east to
        // 5010 so that enemy spawn point 0 is set there, and is then moved back.
        if (!mapReady) {
            TestGame.play("/zombies map create " + MAP, "tp 5010 0 5000", "/zombies spawns 0", "tp 5000 0 5000");
            mapReady = true;
        }
        // /zombies start opens a menu, and clicking this map's item picks it. Bob logs in and
        // joins, control returns to Dev, and 100 ticks (5 seconds at 20 ticks a second) cover the
        // 5-second lobby set above.
        TestGame.play("/zombies start");
        TestGame.play("click " + TestGame.itemAt(MAP));
        TestGame.play("/zombies join", "login Bob", "as Bob", "/zombies join", "as Dev", "tick 100");
    }

    /** The camera line of one world frame: x, y, z and whether the view bobbed. */
    private static Matcher camera(String frame) {
        Matcher m = CAMERA.matcher(frame);
        // find searches anywhere in the frame; on failure the whole frame is the assertion
        // message.
        assertTrue(m.find(), frame);
        return m;
    }

    /** Waits for the round's zombie to spawn. */
    private static Zombie roundZombie() {
        // Polls for up to 100 ticks, advancing one tick after each full scan. It returns the first
        // living zombie tagged round_zombie in Dev's server level.
        for (int i = 0; i < 100; i++) {
            for (Entity e : TestGame.game().player.serverLevel().getAllEntities()) {
                if (e instanceof Zombie z && z.isAlive() && z.getTags().contains("round_zombie")) {
                    return z;
                }
            }
            TestGame.play("tick 1");
        }
        throw new AssertionError("no round zombie");
    }

    @Test
    void aRoundZombieDoesNotBurnInDaylightWhileAnUntaggedZombieDoes() {
        startGame();
        roundZombie();
        // The untagged zombie is summoned 6 blocks toward negative z, and the frame is taken after
        // 2 daylight ticks, while both zombies exist.
        String frame = TestGame.shown("/summon minecraft:zombie ~ ~ ~-6 {Tags:[\"mx_untagged\"]}", "tick 2", "hud");
        // The summoned zombie is discarded once the frame is captured, so it does not stay in the
        // world after the test.
        TestGame.game().player.serverLevel().getAllEntities().forEach(e -> {
            if (e.getTags().contains("mx_untagged")) {
                e.discard();
            }
        });
        // Splitting on the marker counts its occurrences as parts minus one. For example, two
        // zombie entries give three parts, so 2.
        assertEquals(2, frame.split("entity minecraft:zombie").length - 1, frame);
        // Exactly one burning mark: the untagged zombie burns and the round zombie does not.
        assertEquals(1, frame.split(" burning").length - 1, frame);
    }

    @Test
    void aWispTeaOrbStaysOnItsOwnersShoulder() {
        String id = TestGame.game().player.getUUID().toString();
        // The marked orb's name carries Dev's UUID and a shoulder tag. A second, unnamed orb is
        // summoned at the same spot, and 40 ticks pass before the frame.
        String frame = TestGame.shown("/summon minecraft:experience_orb ~ ~ ~2 {CustomName:\"zombies_wisp_tea_visual:" + id + ":shoulder\"}",
                "/summon minecraft:experience_orb ~ ~ ~2", "tick 40", "hud");
        // The plain orb drifted to Dev and was collected; the marked one sits 1.4 up, 0.45 to the side, 0.08 ahead.
        Matcher orb = Pattern.compile("entity minecraft:experience_orb \"[^\"]*\" at ([\\d.]+),([\\d.]+),([\\d.]+)").matcher(frame);
        assertTrue(orb.find(), frame);
        assertEquals(5000.45, Double.parseDouble(orb.group(1)), 0.06);
        assertEquals(1.40, Double.parseDouble(orb.group(2)), 0.06);
        assertEquals(5000.08, Double.parseDouble(orb.group(3)), 0.06);
        // A second match would mean the plain orb was still in the world.
        assertFalse(orb.find(), frame);
    }

    @Test
    void slidingMakesNoStepSoundsWhileWalkingDoes() {
        set(ZombiesConfig.INSTANCE.slideOutsideZombiesGamesEnabled, true);
        // Holding W while walking on stone produces the stone step sound, which is the baseline
        // for the slide check.
        assertTrue(TestGame.shown("key w 10").contains("[sound] minecraft:block.stone.step"));
        String slid = TestGame.shown("sprint", "key shift", "tick 15");
        // The slide must still be running after 15 ticks, so the missing step sounds belong to the
        // slide and not to standing still.
        assertTrue(ZombieSlideManager.isSliding(TestGame.game().player.getUUID()), "still sliding");
        assertFalse(slid.contains(".step"), slid);
        // Leaves 40 ticks for the slide to end before the after-test reset.
        TestGame.play("sprint", "tick 40");
    }

    @Test
    void theSlideLowersTheCameraAndStopsTheBob() {
        set(ZombiesConfig.INSTANCE.slideOutsideZombiesGamesEnabled, true);
        Matcher walking = camera(TestGame.shown("key w 10", "hud"));
        // 1.62 is the camera height at y 0 while walking upright.
        assertEquals("1.62", walking.group(2));
        assertEquals("bobbing", walking.group(4));
        Matcher sliding = camera(TestGame.shown("sprint", "key shift", "tick 3", "hud"));
        // While sliding, the camera must sit below 1.2, and bobbing must stop.
        assertTrue(Double.parseDouble(sliding.group(2)) < 1.2, sliding.group());
        assertEquals("still", sliding.group(4));
        TestGame.play("sprint", "tick 40");
    }

    @Test
    void aPersonalDropGlowsForItsOwnerAndNotForAnotherPlayer() {
        set(ZombiesConfig.INSTANCE.scrapEnabled, true);
        set(ZombiesConfig.INSTANCE.scrapDropChancePercent, 100.0);
        startGame();
        // Bob's kill, while the client here is Dev's: only Bob is sent the packet that shows his drop.
        ServerPlayer bob = TestGame.game().server.getPlayerList().getPlayerByName("Bob");
        // The damage source is Bob's player attack, so the kill and its personal drop belong to
        // Bob. A damage of 1000 is far above the weakened zombie's health.
        roundZombie().hurt(bob.damageSources().playerAttack(bob), 1000.0F);
        TestGame.play("tick 2");
        // From Dev's client, Bob's drop is present but shown as invisible.
        assertTrue(TestGame.shown("hud").matches("(?s).*entity minecraft:item_display \"[^\"]*\" at [\\d.,]+ invisible.*"));
        // 300 ticks let the next round's zombie appear; the loop below then waits up to 100 ticks
        // for it to come within 3 blocks of Dev.
        TestGame.play("tick 300");
        Zombie enemy = roundZombie();
        for (int i = 0; i < 100 && enemy.distanceTo(TestGame.game().player) > 3.0F; i++) {
            TestGame.play("tick 1");
        }
        // Dev steps back from the zombie, which walks up to the middle of his block, and hits its head.
        TestGame.play("tp " + (enemy.getX() - 1.5) + " " + enemy.getY() + " " + enemy.getZ(),
                "look " + enemy.getX() + " " + (enemy.getY() + 1.5) + " " + enemy.getZ(), "attack", "tp 5000 0 4996", "tick 2");
        String frame = TestGame.shown("hud");
        assertTrue(frame.matches("(?s).*entity minecraft:item_display \"[^\"]*\" at [\\d.,]+ glowing.*"), frame);
        // Both drops must be in the same frame: Dev's own drop glowing and Bob's still invisible.
        assertTrue(frame.matches("(?s).*entity minecraft:item_display \"[^\"]*\" at [\\d.,]+ invisible.*"), frame);
    }

    @Test
    void aDownedPlayerCannotJumpWhileAStandingOneCan() {
        set(ZombiesConfig.INSTANCE.zombieDamageMultiplier, 10.0);
        // With zombie damage multiplied by 10, the round zombie downs Dev within the 300-tick wait
        // below.
        startGame();
        double standing = Double.parseDouble(camera(TestGame.shown("hud")).group(2));
        // A standing jump must raise the camera by more than 0.3 within one tick.
        assertTrue(Double.parseDouble(camera(TestGame.shown("key space", "tick 1", "hud")).group(2)) > standing + 0.3);
        String downed = "";
        // Output is accumulated tick by tick, for at most 300 ticks, until Dev's downed chat line
        // appears.
        for (int i = 0; i < 300 && !downed.contains("Dev [chat] You are downed"); i++) {
            downed += TestGame.shown("tick 1");
        }
        assertTrue(downed.contains("You are downed"), downed);
        TestGame.play("tick 2");
        double before = Double.parseDouble(camera(TestGame.shown("hud")).group(2));
        // After being downed, pressing space must leave the camera height within 0.01 of where it
        // was.
        assertEquals(before, Double.parseDouble(camera(TestGame.shown("key space", "tick 1", "hud")).group(2)), 0.01);
    }

    @Test
    void anotherPlayerHoldingEquipmentIsDrawnThroughTheHandLayer() throws InterruptedException {
        set(ZombiesConfig.INSTANCE.grenadeWindupDurationMultiplier, 5.0D);
        // The grenade windup is multiplied by 5 so the quick-use animation is still running when
        // the frame is captured.
        startGame();
        EquipmentQuickUseClientState.clear();
        // Client quick-use state and every inventory are cleared, so Bob holds only the items
        // given below.
        TestGame.game().server.getPlayerList().getPlayers().forEach(p -> p.getInventory().clearContent());
        // Bob holds a sword and quick-uses a grenade (key G in the test game's options.txt).
        TestGame.play("as Bob", "tp 5000.5 0 5003.5 0 -90", "give minecraft:diamond_sword", "give pelvarix:grenade", "slot 0",
                "key g", "tick 1", "as Dev", "tp 5000.5 0 5000.5 0 0");
        UUID bob = TestGame.game().server.getPlayerList().getPlayerByName("Bob").getUUID();
        // The sword is holstered first; the animation runs on the wall clock.
        for (int i = 0; i < 100 && !EquipmentQuickUseClientState.getFrame(bob).showingEquipment(); i++) {
            // Polls the wall clock for at most 100 × 20 ms (2 seconds) until Bob's client frame
            // shows equipment.
            Thread.sleep(20);
        }
        String frame = TestGame.shown("hud");
        assertTrue(frame.contains("Grenade (THIRD_PERSON_RIGHT_HAND)"), frame);
        assertFalse(frame.contains("Diamond Sword"), "the grenade replaces the sword in Bob's hand: " + frame);
    }
}
