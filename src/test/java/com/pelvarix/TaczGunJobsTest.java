/*
 * Drives the shared test game through whole gun jobs with TaCZ present: buying at a wall, firing
 * for points, reloading, refilling, Pack-a-Punch, the Mystery Box, the ammo crate and the Death
 * Machine powerup. setUpGame skips the tests when TaCZ is absent, resets the game, changes the
 * config through set and builds the map once. tearDownGame clears test dummies and powerups,
 * resets the game and restores every config value it changed. Each test calls startGame before any
 * buying or shooting, because buyRifle, shootEnemy and spawnDummy aim from the lobby, round and
 * spawn position that startGame leaves. Positions are given relative to the map spawn through at,
 * and the static helpers are shared with TaczGunRulesTest.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelvarix.config.ZombiesConfig;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The gun jobs with the stand-in TaCZ on the class path (run by the tacz-test execution). */
class TaczGunJobsTest {
    /**
     * The map spawn's block coordinates; every position built by at is an offset from X and Z.
     */
    static final int X = 300;
    static final int Z = 300;
    private static final String MAP = "guns";
    /**
     * Static, so the map is built once for all tests that run in the one shared game.
     */
    private static boolean built;
    /**
     * Holds each changed config value's value from before the test, in the order the values were
     * first changed, so that tearDownGame can put them back.
     */
    private static final Map<ModConfigSpec.ConfigValue<Object>, Object> SAVED = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    static <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        // putIfAbsent keeps the first value seen, so a value set twice in one test (for example in
        // setUpGame and again in the test) is still restored to its value from before the test.
        SAVED.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(to);
    }

    /** A line with coordinates relative to the map spawn, e.g. at("look", 3.5, 0.5, 0.5). */
    static String at(String action, double dx, double y, double dz) {
        // X and Z are ints but dx is a double, so the sums print as decimals: at("tp", 10, 0, 0)
        // gives "tp 310.0 0.0 300.0".
        return action + " " + (X + dx) + " " + y + " " + (Z + dz);
    }

    static String home() {
        // Gives "tp 300.5 0.0 300.5 0 30", the centre of the spawn block followed by the two
        // numbers after the coordinates.
        return at("tp", 0.5, 0, 0.5) + " 0 30";
    }

    @BeforeEach
    void startClean() {
        setUpGame();
    }

    @AfterEach
    void leaveGame() {
        tearDownGame();
    }

    /** Before each gun test: a clean game with short, gentle rounds, and the map built. */
    static void setUpGame() {
        // -Dtest=<a Tacz*Test class> runs it in both surefire executions; only the tacz-test one has TaCZ.
        assumeTrue(TaczCompatibility.isTaczAvailable(), "TaCZ is not on this class path");
        // The reset comes before the config changes, so the game that was just reset is not
        // running while they are applied.
        TestGame.reset();
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.zombieSpawnAmountMultiplier, 0.1);
        set(c.zombieHealthMultiplier, 10.0);
        set(c.zombieDamageMultiplier, 0.1);
        set(c.zombieSpeedMultiplier, 0.1);
        set(c.zombiePlayerKnockbackMultiplier, 0.0);
        set(c.pointsPerHit, 10);
        set(c.pointsPerKill, 60);
        set(c.powerupRandomDropChancePercent, 0.0);
        set(c.powerupMaxDropsPerRound, 0);
        set(c.roundDelaySeconds, 1);
        // Building runs after the reset, so the map is made by a player in a clean state. On later
        // tests buildMap returns at once.
        buildMap();
    }

    static void tearDownGame() {
        // The dummies and powerups spawned by one test would otherwise stay in the world and be
        // counted as round enemies by the next test's shootEnemy scan.
        TestGame.play("/zombies clear testdummy", "/zombies clear powerup");
        TestGame.reset();
        // Restores in insertion order. The map is then cleared, so the next test's set calls
        // record fresh values from before that test.
        SAVED.forEach(ModConfigSpec.ConfigValue::set);
        SAVED.clear();
    }

    /**
     * The map, once: a zombie spawn 10 blocks east, wall buys selling the rifle and (3 blocks east of it) the minigun south
     * of the spawn, a Mystery Box with the pistol (north), an ammo crate (west) and a Pack-a-Punch (20 blocks east).
     */
    private static void buildMap() {
        // The map stays in the shared game between tests, so building it again would create the
        // map a second time.
        if (built) {
            return;
        }
        // Teleports 10 blocks east to set the zombie spawn, then places a stone block under each
        // wall buy and puts the buy on the block's face at z 2.99. The wall buy's clicks and close
        // happen while the gun given by the /tacz line is held. The box and the Pack-a-Punch are
        // placed by looking at the spot where they should go.
        TestGame.play(home(), "/zombies map create " + MAP, at("tp", 10, 0, 0), "/zombies spawns 0", home(),
                at("look", 0.5, -0.1, 3.5), "place minecraft:stone", at("look", 0.5, 0.5, 2.99), "/zombies wallbuy create",
                "/zombies wallbuy cost weapon 100", "/zombies wallbuy cost ammo 50", "slot 0", "/tacz gun tacz:rifle",
                "/zombies wallbuy open", "click 141 187", "click 141 60", "close",
                at("look", 3.5, -0.1, 3.5), "place minecraft:stone", at("look", 3.5, 0.5, 2.99), "/zombies wallbuy create",
                "/zombies wallbuy cost weapon 100", "/tacz gun tacz:minigun", "/zombies wallbuy open", "click 141 187", "click 141 60", "close",
                at("look", 0.5, -0.1, -2.5), "place pelvarix:mystery_box", "/tacz gun tacz:pistol",
                "/zombies mysterybox add 1", "/zombies mysterybox cost 10",
                at("look", -2.5, -0.1, 0.5), "place pelvarix:ammocrate",
                at("tp", 20.5, 0, 0.5) + " 0 30", at("look", 22.5, -0.1, 0.5), "place pelvarix:packapunch");
        // The /tacz gun lines put guns into the inventory during building. Clearing it means that
        // each player's guns come only from what a test buys.
        TestGame.game().player.getInventory().clearContent();
        built = true;
    }

    /** Opens a lobby on the map, joins, force-starts round 1 and stands at the spawn. */
    static String startGame() {
        TestGame.play(home(), "/zombies map select " + MAP, "/zombies start");
        // /zombies start opens the map screen; itemAt pages through it until the "guns" entry
        // shows and returns where to click.
        TestGame.play("click " + TestGame.itemAt(MAP));
        // Two ticks after forcestart are enough for the round to begin. home() then puts the
        // player back at the spawn, facing the same way for every test.
        String shown = TestGame.shown("/zombies join", "/zombies forcestart", "tick 2", home());
        assertTrue(shown.contains("ROUND 1 START"), shown);
        return shown;
    }

    /** Buys the rifle at the wall and draws it (a gun is drawn in the tick after it is taken in hand). */
    static String buyRifle() {
        // Looks just in front of the rifle's wall buy at z 2.99 and uses it. The purchase text is
        // in what the use shows.
        String shown = TestGame.shown(at("look", 0.5, 0.5, 2.9), "use");
        // The rifle lands in some free slot. It is found by its gun id and selected, and then one
        // tick draws it.
        TestGame.play("slot " + slotOf("tacz:rifle"), "tick 1");
        return shown;
    }

    static int slotOf(String gunId) {
        ServerPlayer player = TestGame.game().player;
        // Scans the whole inventory, not only the hotbar, and returns the first slot whose gun id
        // matches; for example "tacz:rifle" matches the bought rifle.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (ResourceLocation.parse(gunId).equals(TaczCompatibility.getGunDefinitionId(player.getInventory().getItem(slot)))) {
                return slot;
            }
        }
        // Throws an AssertionError, so a missing gun fails the test where it is looked up instead
        // of giving a bad slot.
        throw new AssertionError(gunId + " is not in the inventory");
    }

    static ItemStack held() {
        return TestGame.game().player.getMainHandItem();
    }

    /** Waits until a round enemy is near, aims at its chest and pulls the trigger (with attack), four ticks apart each time. */
    static String shootEnemy(int shots) {
        ServerPlayer player = TestGame.game().player;
        Mob enemy = null;
        // Polls one tick at a time, for up to 200 ticks, until a live mob is within 40 blocks. The
        // spawn 10 blocks east is well inside that range.
        for (int i = 0; i < 200 && enemy == null; i++) {
            TestGame.play("tick 1");
            // Takes the mob nearest the player, so with several enemies the shots go to the first
            // one that arrives.
            enemy = player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40.0D), Mob::isAlive).stream()
                    .min(Comparator.comparingDouble(m -> m.distanceTo(player))).orElse(null);
        }
        assertTrue(enemy != null, "no round enemy came");
        return shootAt(enemy, shots);
    }

    /** Spawns the test dummy 2.5 blocks south of (0.5, 10.5), away from where round enemies walk, and faces it. */
    static Mob spawnDummy() {
        TestGame.play(at("tp", 0.5, 0, 10.5) + " 0 0", "/zombies test testdummy");
        ServerPlayer player = TestGame.game().player;
        // Only mobs carrying the dummy tag and within 5 blocks are taken. If there are none,
        // get(0) throws and the test fails.
        return player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(5.0D),
                m -> m.getTags().contains("zombies_test_dummy")).get(0);
    }

    /** The damage one shot at the test dummy deals (it keeps its own health count). */
    static float shotDamage(Mob dummy) {
        // The dummy counts its health in persistent data, so the damage is the drop in that number
        // over exactly one shot.
        double before = dummy.getPersistentData().getDouble("pelvarix_test_dummy_health");
        shootAt(dummy, 1);
        return (float) (before - dummy.getPersistentData().getDouble("pelvarix_test_dummy_health"));
    }

    static String shootAt(Mob enemy, int shots) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < shots; i++) {
            // Aims at 60% of the mob's height. A mob 2 blocks tall standing at y 64 is aimed at y
            // 65.2. Each shot is followed by 4 ticks so that the gun's fire interval has passed;
            // the text from all shots is joined without separators.
            shown.append(TestGame.shown("look " + enemy.getX() + " " + (enemy.getY() + enemy.getBbHeight() * 0.6) + " " + enemy.getZ(),
                    "attack", "tick 4"));
        }
        return shown.toString();
    }

    @Test
    void wallBuyGunFiresForPointsReloadsAndRefillsAtTheWall() {
        startGame();
        String bought = buyRifle();
        assertTrue(bought.contains("R30 Rifle has been purchased for 100"), bought);
        // A freshly bought rifle has a full 30-round magazine.
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
        // 300 is ten times the 30-round magazine.
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()), "ten magazines of reserve");

        // With zombie health times 10, two rifle hits do not kill, so only the hit reward of
        // pointsPerHit (10) is shown.
        String shot = shootEnemy(2) + TestGame.shown("hud");
        assertTrue(shot.contains("+10 pts"), shot);
        // Two shots take the magazine from 30 to 28.
        assertEquals(28, TaczCompatibility.getLoadedAmmoCount(held()));

        // 45 ticks is longer than the rifle's reload, so the reload has finished.
        TestGame.play("key r", "tick 45");
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
        // The two rounds that refilled the magazine come from the reserve: 300 minus 2 gives 298.
        assertEquals(298, TaczCompatibility.getCurrentWeaponReserve(held()), "the reload came from the reserve");

        // Stands 0.7 blocks from the wall buy and attacks it with slot 8 selected. The ammo price
        // of 50 was set during building.
        String refill = TestGame.shown("slot 8", at("tp", 0.5, 0, 2.2), at("look", 0.5, 0.5, 2.9), "attack");
        assertTrue(refill.contains("Max Ammo: R30 Rifle for 50"), refill);
        TestGame.play("slot " + slotOf("tacz:rifle"));
        // The refill restores the full ten magazines.
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()));
    }

    @Test
    void packAPunchUpgradesTheGunItsMagazineAndItsHits() {
        startGame();
        set(ZombiesConfig.INSTANCE.packAPunch1DamageMultiplier, 2.0);
        buyRifle();
        Mob dummy = spawnDummy();
        float plain = shotDamage(dummy);
        // The one measuring shot leaves 29 rounds, which shows that the magazine was not full
        // before the upgrade.
        assertEquals(29, TaczCompatibility.getLoadedAmmoCount(held()));

        // The points make sure the player can pay the Pack-a-Punch cost. The player then faces the
        // machine placed 2 blocks east of the landing spot and uses it.
        String shown = TestGame.shown("/zombies test points 100000", at("tp", 20.5, 0, 0.5), at("look", 22.5, 0.5, 0.5), "use");
        assertEquals(1, TwoByTwoModelBlock.getPackAPunchLevel(held()), shown);
        // The upgrade doubles the magazine from 30 to 60 and fills it, even though 29 rounds were
        // loaded.
        assertEquals(60, TaczCompatibility.getLoadedAmmoCount(held()), "the magazine is filled to twice its size");
        // The reserve is rebuilt as ten of the new 60-round magazines.
        assertEquals(600, TaczCompatibility.getCurrentWeaponReserve(held()), "ten of the doubled magazines");
        String drawn = TestGame.shown("hud");
        assertTrue(drawn.contains("item R30 Rifle [pelvarix:textures/item/packapunch1.png]"), "the Pack-a-Punch skin: " + drawn);
        // Gives the upgraded gun time to settle before the second measuring shot.
        TestGame.play("tick 5");
        // The same dummy health check, against a new dummy, must show double the plain damage,
        // within 0.01.
        assertEquals(plain * 2.0F, shotDamage(spawnDummy()), 0.01F, "Pack-a-Punch I doubles a gun hit");

        TestGame.play("key r", "tick 45");
        assertEquals(60, TaczCompatibility.getLoadedAmmoCount(held()), "a reload fills the doubled magazine");

        // Level 2 keeps the doubled 60-round magazine.
        TestGame.play("/zombies test packapunch 2");
        assertEquals(2, TwoByTwoModelBlock.getPackAPunchLevel(held()));
        assertEquals(60, TaczCompatibility.getLoadedAmmoCount(held()));
    }

    @Test
    void mysteryBoxGunComesWithRandomAttachmentsLocked() {
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        // Each attachment chance is set to 100%, so the box gun gets every kind of attachment,
        // including the extended magazine that the capacity check relies on.
        for (ModConfigSpec.DoubleValue chance : java.util.List.of(c.mysteryBoxTaczScopeChancePercent, c.mysteryBoxTaczMuzzleChancePercent,
                c.mysteryBoxTaczStockChancePercent, c.mysteryBoxTaczGripChancePercent, c.mysteryBoxTaczLaserChancePercent,
                c.mysteryBoxTaczExtendedMagChancePercent)) {
            set(chance, 100.0);
        }
        startGame();
        // Uses the box with empty slot 5 in hand, waits 110 ticks for the roll to finish, and uses
        // the box again to take the gun.
        String shown = TestGame.shown("slot 5", at("look", 0.5, 0.5, -2.5), "use", "tick 110", "use");
        ItemStack pistol = TestGame.game().player.getInventory().getItem(slotOf("tacz:pistol"));
        // The pistol's 12 rounds plus 10 from the extended magazine give 22.
        assertEquals(22, TaczCompatibility.getMagazineCapacity(pistol), "12 rounds and an extended magazine's 10: " + shown);
        assertTrue(TaczCompatibility.hasGameAttachmentLockMarker(pistol), shown);
    }

    @Test
    void ammoCrateRefillsTheHeldGunsReserve() {
        set(ZombiesConfig.INSTANCE.ammoCrateUnpackedCost, 250);
        startGame();
        buyRifle();
        TestGame.play("/zombies test points 1000");
        // Removes 100 from the reserve before using the crate, so the crate has something to
        // refill.
        TaczCompatibility.consumeWeaponReserve(held(), 100);
        TestGame.play(at("look", -2.5, 0.5, 0.5), "use");
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()));
        // 750 is the 1000 given minus the crate cost of 250 set at the start of the test.
        assertEquals(750, ZombiePlayerStats.getPoints(TestGame.game().player));
    }

    @Test
    void deathMachineHandsOverTheMinigunForItsTime() {
        set(ZombiesConfig.INSTANCE.packAPunch3DamageMultiplier, 3.0);
        startGame();
        // Spawns the powerup with the empty slot 5 in hand, walks onto it at 2.5 blocks south to
        // pick it up, and returns to the spawn.
        String shown = TestGame.shown("slot 5", "/zombies test powerup deathmachine", "tick 2", at("tp", 0.5, 0, 2.5), "tick 2",
                at("tp", 0.5, 0, 0.5), "tick 1");
        assertEquals(ResourceLocation.parse("tacz:minigun"), TaczCompatibility.getGunDefinitionId(held()), shown);
        assertEquals(200, TaczCompatibility.getLoadedAmmoCount(held()));
        assertEquals(9999, TaczCompatibility.getCurrentWeaponReserve(held()));
        // The minigun deals 8 per hit, and with the Pack-a-Punch III multiplier set to 3 one hit
        // is expected to deal 24.
        assertEquals(8.0F * 3.0F, shotDamage(spawnDummy()), 0.01F, "the minigun (8 a hit) hits as a Pack-a-Punch III gun");
    }
}
