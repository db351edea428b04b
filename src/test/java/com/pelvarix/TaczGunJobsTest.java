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

/** The gun jobs with the stand-in TaCZ on the class path (run by the tacz-test execution): D2, D3, D7/C2, D13, E7/C3. */
class TaczGunJobsTest {
    static final int X = 300;
    static final int Z = 300;
    private static final String MAP = "guns";
    private static boolean built;
    private static final Map<ModConfigSpec.ConfigValue<Object>, Object> SAVED = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    static <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        SAVED.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(to);
    }

    /** A line with coordinates relative to the map spawn, e.g. at("look", 3.5, 0.5, 0.5). */
    static String at(String action, double dx, double y, double dz) {
        return action + " " + (X + dx) + " " + y + " " + (Z + dz);
    }

    static String home() {
        return at("tp", 0.5, 0, 0.5) + " 0 30";
    }

    @BeforeEach
    void startClean() {
        // -Dtest=<this class> runs it in both surefire executions; only the tacz-test one has TaCZ.
        assumeTrue(TaczCompatibility.isTaczAvailable(), "TaCZ is not on this class path");
        TestGame.reset();
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        set(c.zombieSpawnAmountMultiplier, 0.1);
        set(c.zombieHealthMultiplier, 10.0);
        set(c.zombieDamageMultiplier, 0.1);
        set(c.zombiePlayerKnockbackMultiplier, 0.0);
        set(c.pointsPerHit, 10);
        set(c.pointsPerKill, 60);
        set(c.powerupRandomDropChancePercent, 0.0);
        set(c.powerupMaxDropsPerRound, 0);
        set(c.roundDelaySeconds, 1);
        buildMap();
    }

    @AfterEach
    void leaveGame() {
        TestGame.reset();
        SAVED.forEach(ModConfigSpec.ConfigValue::set);
        SAVED.clear();
    }

    /**
     * The map, once: a zombie spawn 10 blocks east, a wall buy selling the rifle (north of the spawn), a Mystery Box with
     * the pistol (south), an ammo crate (west) and a Pack-a-Punch (20 blocks east).
     */
    private static void buildMap() {
        if (built) {
            return;
        }
        TestGame.play(home(), "/zombies map create " + MAP, at("tp", 10, 0, 0), "/zombies spawns 0", home(),
                at("look", 0.5, -0.1, 3.5), "place minecraft:stone", at("look", 0.5, 0.5, 2.99), "/zombies wallbuy create",
                "/zombies wallbuy cost weapon 100", "/zombies wallbuy cost ammo 50", "slot 0", "/tacz gun tacz:rifle",
                "/zombies wallbuy open", "click 141 187", "click 141 60", "close",
                at("look", 0.5, -0.1, -2.5), "place pelvarix:mystery_box", "/tacz gun tacz:pistol",
                "/zombies mysterybox add 1", "/zombies mysterybox cost 10",
                at("look", -2.5, -0.1, 0.5), "place pelvarix:ammocrate",
                at("tp", 20.5, 0, 0.5) + " 0 30", at("look", 22.5, -0.1, 0.5), "place pelvarix:packapunch");
        TestGame.game().player.getInventory().clearContent();
        built = true;
    }

    /** Opens a lobby on the map, joins, force-starts round 1 and stands at the spawn. */
    static String startGame() {
        TestGame.play(home(), "/zombies map select " + MAP, "/zombies start");
        TestGame.play("click " + TestGame.itemAt(MAP));
        String shown = TestGame.shown("/zombies join", "/zombies forcestart", "tick 2", home());
        assertTrue(shown.contains("ROUND 1 START"), shown);
        return shown;
    }

    /** Buys the rifle at the wall and holds it. */
    static String buyRifle() {
        String shown = TestGame.shown(at("look", 0.5, 0.5, 2.9), "use");
        TestGame.play("slot " + slotOf("tacz:rifle"));
        return shown;
    }

    static int slotOf(String gunId) {
        ServerPlayer player = TestGame.game().player;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (ResourceLocation.parse(gunId).equals(TaczCompatibility.getGunDefinitionId(player.getInventory().getItem(slot)))) {
                return slot;
            }
        }
        throw new AssertionError(gunId + " is not in the inventory");
    }

    static ItemStack held() {
        return TestGame.game().player.getMainHandItem();
    }

    /** Waits until a round enemy is near, aims at its chest and pulls the trigger (with attack), a tick apart each time. */
    static String shootEnemy(int shots) {
        ServerPlayer player = TestGame.game().player;
        Mob enemy = null;
        for (int i = 0; i < 200 && enemy == null; i++) {
            TestGame.play("tick 1");
            enemy = player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(40.0D), Mob::isAlive).stream()
                    .min(Comparator.comparingDouble(m -> m.distanceTo(player))).orElse(null);
        }
        assertTrue(enemy != null, "no round enemy came");
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < shots; i++) {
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
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()), "ten magazines of reserve");

        String shot = shootEnemy(2) + TestGame.shown("hud");
        assertTrue(shot.contains("+10 pts"), shot);
        assertEquals(28, TaczCompatibility.getLoadedAmmoCount(held()));

        TestGame.play("key r", "tick 45");
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
        assertEquals(298, TaczCompatibility.getCurrentWeaponReserve(held()), "the reload came from the reserve");

        String refill = TestGame.shown("slot 8", at("tp", 0.5, 0, 2.2), at("look", 0.5, 0.5, 2.9), "attack");
        assertTrue(refill.contains("Max Ammo: R30 Rifle for 50"), refill);
        TestGame.play("slot " + slotOf("tacz:rifle"));
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()));
    }
}
