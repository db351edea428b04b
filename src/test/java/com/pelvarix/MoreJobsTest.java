/*
 * Exercises assorted gameplay features by scripting TestGame and inspecting entities, inventories,
 * block states and shown text. Config changes go through set. set records only the first original
 * value of each setting in an insertion-ordered map. After each test, held keys are released, the
 * game is reset and those values are written back. Helpers start games (optionally in Grief mode
 * with Bob), land lethal hits while capturing console output, find tagged entities within 40
 * blocks, count and hold items, and read a test dummy's health from its synced name. Tests that
 * place blocks or files remove them in finally blocks.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;

/** Jobs without a test elsewhere: scrap, session reset, door hold, self-revive kit, quick use, more equipment, Grief wins, Luna skins. */
class MoreJobsTest {
    /**
     * Keyed by config value, in the order first set, so leaveGameAsFound restores settings in that
     * order.
     */
    private final Map<ModConfigSpec.ConfigValue<Object>, Object> saved = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        // putIfAbsent keeps the value from before the first set in this test, so setting the same
        // value twice still restores the original. The unchecked cast lets values of any type
        // share one map.
        saved.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(to);
    }

    @BeforeEach
    void start() {
        // Releasing keys before the reset means no key held from an earlier test is still down.
        TestGame.game().client.hostReleaseKeys();
        TestGame.reset();
    }

    @AfterEach
    void leaveGameAsFound() {
        TestGame.game().client.hostReleaseKeys();
        TestGame.reset();
        saved.forEach(ModConfigSpec.ConfigValue::set);
        saved.clear();
    }

    /** Opens a lobby on map (spawn at x 0 z), Dev and Bob join, force-started. Grief when grief. */
    private static String startWithBob(String map, int x, int z, boolean grief) {
        // The map is created with its player spawn at x 0 z, and /zombies start opens the menu
        // whose items are clicked next.
        TestGame.play("tp " + x + " 0 " + z, "/zombies map create " + map, "/zombies start");
        if (grief) {
            // In Grief mode the Grief item is clicked before the map's item.
            TestGame.play("click " + TestGame.itemAt("Grief"));
        }
        TestGame.play("click " + TestGame.itemAt(map), "/zombies join", "login Bob", "as Bob", "/zombies join", "as Dev");
        // forcestart skips the lobby wait. The text shown over the next 2 ticks is returned.
        return TestGame.shown("/zombies forcestart", "tick 2");
    }

    private static ServerPlayer player(String name) {
        return TestGame.game().server.getPlayerList().getPlayerByName(name);
    }

    /** What is shown when a lethal blow lands on the victim, and in the tick after. */
    private static String lethalHit(ServerPlayer victim) {
        // The first drain discards earlier console output, so the result starts at the blow.
        Console.drain();
        victim.hurt(victim.damageSources().generic(), 100.0F);
        // Joins the console lines printed while hurt ran with the text shown in the following
        // tick.
        return String.join("\n", Console.drain()) + "\n" + TestGame.shown("tick 1");
    }

    private static List<Entity> tagged(String tag) {
        ServerPlayer p = TestGame.game().player;
        // Searches a 40-block inflation of the player's box, excluding the player, for entities
        // carrying the tag that are not removed.
        return p.level().getEntities(p, p.getBoundingBox().inflate(40), e -> e.getTags().contains(tag) && !e.isRemoved());
    }

    private static int count(String itemId) {
        return TestGame.game().player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)));
    }

    /** Gives the item and holds it. */
    private static void hold(String itemId) {
        ServerPlayer p = TestGame.game().player;
        TestGame.play("give " + itemId);
        // Scans hotbar slots 0 to 8 and selects each one holding the item, so the last matching
        // slot ends up selected. If none match, the selection stays as it was.
        for (int i = 0; i < 9; i++) {
            if (p.getInventory().getItem(i).is(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)))) {
                TestGame.play("slot " + i);
            }
        }
    }

    @Test
    void lunaSkinSpawnsWithItsShippedWolfVariant() {
        ClientJobsTest.startGame("more2_luna");
        String shown = TestGame.shown("/zombies test luna 1");
        assertTrue(shown.contains("[Zombies] Spawned Luna skin 1 for the normal configured Luna duration."), shown);
        ServerPlayer player = TestGame.game().player;
        // Takes the first wolf within 10 blocks of the player.
        Wolf luna = (Wolf) player.level().getEntities(player, player.getBoundingBox().inflate(10), e -> e instanceof Wolf).get(0);
        assertTrue(luna.getVariant().is(PelvaRix.loc("luna_amaterasu")), String.valueOf(luna.getVariant()));
    }

    @Test
    void griefEndsWhenOneTeamIsDown() {
        startWithBob("more2_grief", 3000, 3000, true);
        // Downing Bob, the only player on his team, must end the Grief game, and both players get
        // the win message.
        String shown = lethalHit(player("Bob"));
        assertTrue(shown.contains("Dev [chat] [Grief] Team S.A.M. wins! GAME OVER."), shown);
        assertTrue(shown.contains("Bob [chat] [Grief] Team S.A.M. wins! GAME OVER."), shown);
    }

    @Test
    void aKillDropsPersonalScrapThatIsPickedUpIntoTheTabScrap() {
        set(ZombiesConfig.INSTANCE.scrapDropChancePercent, 100.0);
        set(ZombiesConfig.INSTANCE.zombieHealthMultiplier, 0.1);
        set(ZombiesConfig.INSTANCE.zombieDamageMultiplier, 0.0);
        // The map's player spawn is at 3200, and enemy spawn point 0 is 4 blocks east at 3204.
        TestGame.play("tp 3200 0 3000", "/zombies map create more2_scrap", "tp 3204 0 3000", "/zombies spawns 0");
        ClientJobsTest.startGame("more2_scrap");
        TestGame.play("tp 3200 0 3000", "give minecraft:diamond_sword", "slot 5");
        ServerPlayer player = TestGame.game().player;
        Mob zombie = null;
        // For at most 150 ticks, each tick takes the last living zombie found in the level, until
        // one is within 3 blocks of the player.
        for (int i = 0; i < 150 && (zombie == null || zombie.distanceTo(player) > 3); i++) {
            TestGame.play("tick 1");
            for (Entity e : player.serverLevel().getAllEntities()) {
                if (e instanceof Zombie z && z.isAlive()) {
                    zombie = z;
                }
            }
        }
        assertTrue(zombie != null, "a zombie comes");
        // Aims at head height (1.5 above the zombie's feet) and swings the sword from slot 5.
        TestGame.play("look " + zombie.getX() + " " + (zombie.getY() + 1.5) + " " + zombie.getZ(), "attack", "tick 1");
        List<Entity> scrap = tagged("zombies_scrap_drop");
        assertEquals(1, scrap.size(), "the kill left one scrap drop");
        // The owner sees the drop glowing and not invisible, unlike the invisible view another
        // player gets.
        assertTrue(scrap.get(0).isCurrentlyGlowing() && !scrap.get(0).isInvisible(), "shown to its owner");
        // Standing on the drop's x and z picks it up within 2 ticks.
        String picked = TestGame.shown("tp " + scrap.get(0).getX() + " 0 " + scrap.get(0).getZ(), "tick 2");
        assertTrue(tagged("zombies_scrap_drop").isEmpty(), "picked up");
        String tab = TestGame.shown("key tab", "hud");
        // The tab overlay shows both the +50 pickup and a 50 scrap total.
        assertTrue(tab.contains("\"+50 Scrap\"") && tab.contains("\"Scrap: 50\""), picked + tab);
    }

    @Test
    void loggingOutStopsTheJukeboxSong() throws Exception {
        // A file named more2_song.ogg is written to the config jukebox folder so the play command
        // finds a song.
        Path song = FMLPaths.CONFIGDIR.get().resolve("pelvarix/jukebox/more2_song.ogg");
        Files.createDirectories(song.getParent());
        Files.write(song, "OggS-song-bytes".getBytes());
        try {
            assertTrue(TestGame.shown("/zombies jukebox play more2_song", "tick 2").contains("[sound] stream playing"));
            assertTrue(TestGame.shown("logout Dev").contains("[sound] stream stopped"));
        } finally {
            // Dev is logged back in and made the controlled player again, and the song file is
            // deleted, whether or not the assertions passed.
            TestGame.play("login Dev", "as Dev");
            Files.deleteIfExists(song);
        }
    }

    @Test
    void holdingFOnADoorPaysHalfAndATeammateTheRest() {
        set(ZombiesConfig.INSTANCE.multiplayerDoorSplitPaymentEnabled, true);
        ServerLevel level = TestGame.game().player.serverLevel();
        // The door is the planks block 3 blocks east of the player spawn at 3100.
        BlockPos door = new BlockPos(3103, 0, 3000);
        try {
            // Planks are placed by aiming at the floor in front of 3103, then the view is raised
            // to the planks. The map is created and the door is made there, priced at 100, as the
            // (50/100) message confirms.
            TestGame.play("tp 3100 0 3000 0 0", "look 3103.5 -0.1 3000.5", "place minecraft:oak_planks", "look 3103.5 0.5 3000.5",
                    "/zombies map create more2_door", "/zombies door create 1 100");
            startWithBob("more2_door", 3100, 3000, false);
            // Holding F for 25 ticks while looking at the door pays Dev's half.
            String dev = TestGame.shown("tp 3101 0 3000.5", "look 3103.5 0.5 3000.5", "hud", "key f 25");
            assertTrue(dev.contains("Dev [actionbar] Paid 50 points toward the door. (50/100)"), dev);
            assertTrue(level.getBlockState(door).is(Blocks.OAK_PLANKS), "half paid: still closed");
            // Bob stands one block over, holds F on the same door, pays the remaining 50, and the
            // planks turn to air.
            String bob = TestGame.shown("as Bob", "tp 3101 0 3001", "look 3103.5 0.5 3000.5", "hud", "key f 25", "as Dev");
            assertTrue(bob.contains("Bob [actionbar] Paid 50 points. Door opened."), bob);
            assertTrue(level.getBlockState(door).isAir());
        } finally {
            // The door block is cleared even if the test fails partway.
            level.setBlockAndUpdate(door, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void holdingFWhileDownedUsesTheSelfReviveKit() {
        set(ZombiesConfig.INSTANCE.selfReviveKitUseSeconds, 1.0);
        ClientJobsTest.startGame("more2_kit");
        // The kit is in the inventory before the lethal hit, so the solo player is downed instead
        // of ending the game.
        TestGame.play("give pelvarix:selfrvive");
        assertTrue(lethalHit(TestGame.game().player).contains("You are downed"), "the kit keeps a solo player from game over");
        // Holding F for 25 ticks with a 1-second kit use shows the 50% progress and completes the
        // revive.
        String shown = TestGame.shown("key f 25");
        assertTrue(shown.contains("Self Revive Kit: 50%") && shown.contains("[Zombies] You have been revived!"), shown);
        assertEquals(0, count("pelvarix:selfrvive"), "the kit is used up");
    }

    @Test
    void quickUseKeyThrowsTheFirstEquipment() {
        ClientJobsTest.startGame("more2_quick");
        // Bound to G in the test game's options.txt.
        int grenades = count("pelvarix:grenade");
        // Slot 5 is selected before the key press, so the grenade is thrown without being held.
        TestGame.play("slot 5", "key g", "tick 40");
        assertEquals(grenades - 1, count("pelvarix:grenade"), "a grenade from the hotbar is thrown without holding it");
    }

    @Test
    void moreEquipmentIsThrownOrPlacedAndPickedUp() {
        ClientJobsTest.startGame("more2_equip");
        // Each device is used at its own x, 100 blocks apart, so earlier devices fall outside the
        // 40-block tagged searches.
        TestGame.play("tp 3300 0 3000 0 0");
        hold("pelvarix:widows_wine_grenade");
        // Aims 10 blocks ahead and 2 up to throw.
        TestGame.play("look 3300.5 2 3010", "use", "tick 2");
        assertEquals(1, tagged("zombies_widows_wine_grenade").size());
        assertTrue(TestGame.shown("tick 100").contains("[sound] minecraft:entity.generic.explode"), "Widow's Wine goes off");

        TestGame.play("tp 3400 0 3000 0 0");
        hold("pelvarix:monkeybomb");
        TestGame.play("look 3400.5 2 3010", "use", "tick 2");
        assertEquals(0, count("pelvarix:monkeybomb"));
        assertEquals(1, tagged("zombies_monkey_bomb").size());
        assertTrue(TestGame.shown("tick 200").contains("[sound] minecraft:entity.generic.explode"), "the monkey bomb goes off");

        TestGame.play("tp 3500 0 3000 0 0");
        hold("pelvarix:gersh_device");
        TestGame.play("look 3500.5 2 3010", "use", "tick 2");
        assertEquals(1, tagged("zombies_gersh_device").size());

        TestGame.play("tp 3600 0 3000 0 0");
        hold("pelvarix:bouncing_betty");
        // Aims at the floor 2.5 blocks ahead so the item is placed rather than thrown.
        TestGame.play("look 3600.5 -1 3002.5", "use", "tick 2");
        assertEquals(0, count("pelvarix:bouncing_betty"));
        assertEquals(1, tagged("zombies_bouncing_betty").size());

        TestGame.play("tp 3700 0 3000 0 0");
        hold("pelvarix:shittyliltramplesteam");
        TestGame.play("look 3700.5 -1 3002.5", "use", "tick 2");
        assertEquals(1, tagged("zombies_trample_steam").size(), "Trample Steam is placed");
        // The first sneak is pressed before using the placed Trample Steam, which picks it back
        // up, and the second follows the pickup.
        TestGame.play("sneak", "look 3700.5 0.2 3001.5", "use", "sneak", "tick 2");
        assertEquals(1, count("pelvarix:shittyliltramplesteam"), "and picked back up");
        assertTrue(tagged("zombies_trample_steam").isEmpty());
    }

    // ---------------------------------------------------------------- compact equipment (ZombieEquipmentManager)

    /** Round zombies near the player. */
    private static List<Mob> roundZombies() {
        // Living zombies tagged round_zombie within 80 blocks of the player's box.
        ServerPlayer p = TestGame.game().player;
        return p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(80),
                m -> m instanceof Zombie && m.isAlive() && m.getTags().contains("round_zombie"));
    }

    /** Creates map (player spawn at x 0 z) with an enemy spawn point at spawnX, starts it and stands at x 0 z. */
    private static void startWithSpawnAt(String map, int x, int z, int spawnX) {
        // The map gets its player spawn at x, and enemy spawn point 0 is set at spawnX on the same
        // z.
        TestGame.play("tp " + x + " 0 " + z, "/zombies map create " + map, "tp " + spawnX + " 0 " + z, "/zombies spawns 0");
        ClientJobsTest.startGame(map);
        // The player is put back on the player spawn, facing yaw 0.
        TestGame.play("tp " + x + " 0 " + z + " 0 0");
    }

    /** Ticks one at a time until the shown text contains what (at most max ticks); returns whether it did. */
    private static boolean tickUntilShown(String what, int max) {
        for (int i = 0; i < max; i++) {
            if (TestGame.shown("tick 1").contains(what)) {
                return true;
            }
        }
        return false;
    }

    /** The remaining health a stationary test dummy shows in its synced name. */
    private static double dummyHealth(Entity dummy) {
        // Removes the sync prefix from the custom name and parses the rest as a number; with no
        // custom name this throws.
        return Double.parseDouble(dummy.getCustomName().getString().substring(ZombiePointHandler.TEST_DUMMY_SYNC_PREFIX.length()));
    }

    private static Entity spawnDummy() {
        // Returns the first entity tagged zombies_test_dummy within 5 blocks of the player.
        assertTrue(TestGame.shown("/zombies test testdummy").contains("Spawned stationary 100,000 HP test dummy."));
        ServerPlayer p = TestGame.game().player;
        return p.serverLevel().getEntities(p, p.getBoundingBox().inflate(5), e -> e.getTags().contains("zombies_test_dummy")).get(0);
    }

    @Test
    void flashbangStunsTheRoundEnemiesInItsRadiusWhenItsFuseEnds() {
        set(ZombiesConfig.INSTANCE.stunFuseSeconds, 1.0);
        set(ZombiesConfig.INSTANCE.stunRadius, 64.0);
        set(ZombiesConfig.INSTANCE.stunDurationSeconds, 10.0);
        // The enemy spawn is 40 blocks east, inside the 64-block stun radius set above.
        startWithSpawnAt("eq2_flash", 5000, 5000, 5040);
        for (int i = 0; i < 80 && roundZombies().isEmpty(); i++) {
            TestGame.play("tick 1");
        }
        assertFalse(roundZombies().isEmpty(), "a round zombie comes");
        hold("pelvarix:flashbang");
        // Throws the flashbang toward a point 10 blocks east.
        TestGame.play("look 5010 1 5000.5", "use");
        // The firework blast sound marks the end of the 1-second fuse; up to 80 ticks are allowed
        // for it.
        assertTrue(tickUntilShown("[sound] minecraft:entity.firework_rocket.blast", 80), "the flashbang goes off after its fuse");
        assertEquals(0, count("pelvarix:flashbang"));
        // Positions are recorded right after the blast. Every zombie must move less than 0.01 over
        // the next 20 ticks, well within the 10-second stun.
        Map<Mob, net.minecraft.world.phys.Vec3> before = new LinkedHashMap<>();
        roundZombies().forEach(z -> before.put(z, z.position()));
        TestGame.play("tick 20");
        before.forEach((zombie, at) -> assertTrue(zombie.position().distanceTo(at) < 0.01,
                "a stunned zombie stands still: " + at + " -> " + zombie.position()));
        assertTrue(tagged("zombies_flashbang").isEmpty(), "the flashbang is gone");
    }

    @Test
    void decoyDrawsTheRoundEnemiesForItsLifetime() {
        set(ZombiesConfig.INSTANCE.decoyLifetimeSeconds, 8.0);
        set(ZombiesConfig.INSTANCE.decoyAttractRadius, 64.0);
        set(ZombiesConfig.INSTANCE.zombieSpeedMultiplier, 5.0);
        // Round zombies spawn 40 blocks east and move at 5 times normal speed, so they reach the
        // decoy quickly.
        startWithSpawnAt("eq2_decoy", 5100, 5000, 5140);
        hold("pelvarix:decoy");
        // The decoy is thrown 8 blocks ahead, and 30 ticks let it land.
        TestGame.play("look 5100.5 0 5008", "use", "tick 30");
        assertEquals(0, count("pelvarix:decoy"));
        List<Entity> decoy = tagged("zombies_decoy");
        assertEquals(1, decoy.size(), "the decoy lies on the floor");
        ServerPlayer player = TestGame.game().player;
        // Each of 80 ticks checks that every round zombie stays more than 2 blocks from the
        // player.
        for (int i = 0; i < 80; i++) {
            TestGame.play("tick 1");
            assertTrue(roundZombies().stream().allMatch(z -> z.distanceTo(player) > 2), "no zombie goes for the player");
        }
        List<Mob> zombies = roundZombies();
        assertFalse(zombies.isEmpty(), "round zombies came");
        Mob nearest = zombies.stream().min(java.util.Comparator.comparingDouble(z -> z.distanceTo(decoy.get(0)))).get();
        assertTrue(nearest.distanceTo(decoy.get(0)) < 1.5, "they go to the decoy: " + nearest.position());
        assertEquals(player.getMaxHealth(), player.getHealth(), "nobody hurt the player");
        // This brings the time since the throw to 30 + 80 + 100 = 210 ticks, past the 8-second
        // (160-tick) lifetime.
        TestGame.play("tick 100");
        assertTrue(tagged("zombies_decoy").isEmpty(), "the decoy is gone after its lifetime");
    }

    @Test
    void tomahawkHitsTheFirstEnemyStickInAWallAndIsPickedBackUp() {
        ServerLevel level = TestGame.game().player.serverLevel();
        BlockPos wall = new BlockPos(5200, 0, 5004);
        try {
            // A planks block is placed 4 blocks ahead at z 5004 to act as the wall.
            TestGame.play("tp 5200 0 5000 0 0", "look 5200.5 -0.1 5004.5", "place minecraft:oak_planks");
            TestGame.game().player.getInventory().clearContent();
            assertTrue(level.getBlockState(wall).is(Blocks.OAK_PLANKS));
            ClientJobsTest.startGame("eq2_hawk");
            TestGame.play("tp 5200 0 5000 0 0");
            Entity dummy = spawnDummy();
            hold("pelvarix:tomahawk");
            // The first throw aims at the wall and must hit the dummy standing between the player
            // and the wall.
            TestGame.play("look 5200.5 0.5 5004", "use", "tick 40");
            assertEquals(0, count("pelvarix:tomahawk"));
            assertTrue(dummyHealth(dummy) < 100000.0, "the dummy in front of the wall took the hit");
            // The dummy and the thrown equipment are cleared so the second throw reaches the wall.
            TestGame.play("/zombies clear testdummy", "/zombies clear equipment");

            hold("pelvarix:tomahawk");
            TestGame.play("look 5200.5 0.5 5004", "use", "tick 40");
            List<Entity> stuck = tagged("zombies_tomahawk");
            assertEquals(1, stuck.size());
            // A z between 5003.5 and 5004 puts the tomahawk at the wall's near face.
            assertTrue(stuck.get(0).getZ() > 5003.5 && stuck.get(0).getZ() < 5004, "it sticks in the wall: " + stuck.get(0).position());
            // After 20 ticks, right-clicking just in front of the wall returns the tomahawk. Both
            // its entity and its interaction entity are then gone.
            TestGame.play("tick 20", "look 5200.5 0.5 5003.9", "use", "tick 1");
            assertEquals(1, count("pelvarix:tomahawk"), "a right-click on it gives it back");
            assertTrue(tagged("zombies_tomahawk").isEmpty() && tagged("zombies_tomahawk_interaction").isEmpty());
        } finally {
            // The reset and the removal of the wall block run even if an assertion fails.
            TestGame.reset();
            level.removeBlock(wall, false);
        }
    }

    @Test
    void semtexSticksToTheEnemyItHitsAndExplodesAfterItsFuse() {
        set(ZombiesConfig.INSTANCE.semtexFuseSeconds, 2.0);
        set(ZombiesConfig.INSTANCE.semtexRadius, 3.0);
        set(ZombiesConfig.INSTANCE.semtexDamage, 500.0);
        ClientJobsTest.startGame("eq2_semtex");
        TestGame.play("tp 5300 0 5000 0 0");
        Entity dummy = spawnDummy();
        hold("pelvarix:semtex");
        // Aims at 1.2 height, 2.5 blocks ahead, at the dummy. After 25 ticks the charge must be
        // thrown and still live within its 2-second (40-tick) fuse.
        TestGame.play("look 5300 1.2 5002.5", "use", "tick 25");
        assertEquals(0, count("pelvarix:semtex"));
        List<Entity> semtex = tagged("zombies_semtex");
        assertEquals(1, semtex.size());
        // Higher than 0.5 and inside the dummy's box inflated by 0.5 means it stuck to the dummy
        // and not the floor.
        assertTrue(semtex.get(0).getY() > 0.5 && dummy.getBoundingBox().inflate(0.5).contains(semtex.get(0).position()), "stuck on the dummy: " + semtex.get(0).position());
        // Up to 40 more ticks cover the rest of the fuse.
        assertTrue(tickUntilShown("[sound] minecraft:entity.generic.explode", 40), "it explodes after its fuse");
        assertTrue(dummyHealth(dummy) < 100000.0, "the explosion hurt the dummy");
        assertTrue(tagged("zombies_semtex").isEmpty());
    }
}
