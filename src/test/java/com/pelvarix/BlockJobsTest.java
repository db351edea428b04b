/*
 * Builds one shared map, blocks_a, around (300, 0, 300) and checks the machines used in a game:
 * doors, the wall buy, the Mystery Box, the perk machine, both Wunderfizz kinds, Pack-a-Punch with
 * alternate ammo, the Gobblegum machine, the shield bench, and the electric trap with its switch.
 * buildMap runs the long setup script only while built is false, then sets it. After that, tests
 * reuse the placed blocks, and TestGame.reset runs before and after each test. Most tests call
 * startGame, aim with at() using offsets from the spawn, and check printed text, the HUD, or block
 * and inventory state.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The map's blocks used during a game, on map "blocks_a" built at X0, Z0. */
class BlockJobsTest {
    /**
     * Map spawn; every position used below is an offset from (X0, 0, Z0).
     */
    private static final int X0 = 300;
    private static final int Z0 = 300;
    private static final String MAP = "blocks_a";
    /**
     * Static, so the setup script runs once and every later test reuses the built map.
     */
    private static boolean built;

    /** A line with coordinates relative to the map spawn, e.g. at("look", 3.5, 0.5, 0.5). */
    private static String at(String action, double dx, double y, double dz) {
        // x and z are offsets but y is absolute: at("look", 3.5, 0.5, 0.5) gives "look 303.5 0.5
        // 300.5".
        return action + " " + (X0 + dx) + " " + y + " " + (Z0 + dz);
    }

    private static String home() {
        // Spawn block centre, with yaw 0 and pitch 30 appended to the tp line.
        return at("tp", 0.5, 0, 0.5) + " 0 30";
    }

    private static BlockState block(int dx, int y, int dz) {
        // Reads from the server's overworld, not from the player's level.
        return TestGame.game().server.overworld().getBlockState(new BlockPos(X0 + dx, y, Z0 + dz));
    }

    private static String blockId(int dx, int y, int dz) {
        return BuiltInRegistries.BLOCK.getKey(block(dx, y, dz).getBlock()).toString();
    }

    /** Builds the map once: every machine of the D jobs around the spawn, set up as an op does. */
    private static void buildMap() {
        if (built) {
            return;
        }
        // Each place line follows a look just below floor level (y -0.1) at the target cell. Each
        // configuring command acts on the block aimed at just before it, for example the door at
        // (3, 0, 0) set to cost 100 and the Mystery Box given a diamond sword at cost 10.
        TestGame.play(home(), "/zombies map create " + MAP, "/zombies map select " + MAP,
                at("look", 3.5, -0.1, 0.5), "place minecraft:oak_planks", at("look", 3.5, 0.5, 0.5), "/zombies door create 1 100",
                at("look", 0.5, -0.1, 3.5), "place minecraft:stone", at("look", 0.5, 0.5, 2.99), "/zombies wallbuy create",
                "/zombies wallbuy cost weapon 100", "slot 0", "give minecraft:bow", "/zombies wallbuy open", "click 141 187", "click 141 60", "close",
                at("look", 0.5, -0.1, -2.5), "place pelvarix:mystery_box", "slot 0", "give minecraft:diamond_sword",
                "/zombies mysterybox add 1", "/zombies mysterybox cost 10",
                at("look", -2.5, -0.1, 0.5), "place minecraft:chest", at("look", -2.5, 0.4, 0.5), "/zombies wunderfizz set",
                at("look", 3.5, -0.1, 3.5), "place pelvarix:juggernog",
                at("look", -2.5, -0.1, 3.5), "place pelvarix:gobblegum_machine",
                at("look", -2.5, -0.1, -2.5), "place pelvarix:wunderfizzclassic",
                // Second area, ten blocks east: bench, shield parts and an electric trap.
                at("tp", 10.5, 0, 0.5) + " 0 30",
                at("look", 10.5, -0.1, -2.5), "place pelvarix:buildablebench",
                at("look", 9.5, -0.1, 3.5), "place pelvarix:shieldpart1cellbars",
                at("look", 10.5, -0.1, 3.5), "place pelvarix:shieldpart2trolley",
                at("look", 11.5, -0.1, 3.5), "place pelvarix:shieldpart3clamp",
                at("look", 13.5, -0.1, 0.5), "place pelvarix:trap",
                at("look", 7.5, -0.1, 0.5), "place pelvarix:electrictrap",
                // Third area, twenty blocks east: the Pack-a-Punch.
                at("tp", 20.5, 0, 0.5) + " 0 30", at("look", 22.5, -0.1, 0.5), "place pelvarix:packapunch");
        // Clears the bow and sword given during setup, so tests hold only what the game hands out.
        TestGame.game().player.getInventory().clearContent();
        built = true;
    }

    /** Opens a lobby on the map, joins the given players (Dev first) and force-starts round 1. */
    private static String startGame(String... others) {
        buildMap();
        // Everything starts as Dev, in case an earlier test left another player active.
        TestGame.play("as Dev", home(), "/zombies start");
        TestGame.play("click " + TestGame.itemAt(MAP));
        StringBuilder shown = new StringBuilder();
        // Each extra player logs in and joins, then control returns to Dev before Dev joins and
        // force-starts.
        for (String other : others) {
            shown.append(TestGame.shown("login " + other, "as " + other, "/zombies join", "as Dev"));
        }
        shown.append(TestGame.shown("/zombies join", "/zombies forcestart", "tick 2"));
        // After the start, the extra players are moved to (0.5, 0, 8.5), apart from the machines
        // Dev aims at.
        for (String other : others) {
            TestGame.play("as " + other, at("tp", 0.5, 0, 8.5), "as Dev");
        }
        TestGame.play(home(), "slot 5");
        return shown.toString();
    }

    @BeforeEach
    @AfterEach
    void leaveGame() {
        TestGame.reset();
    }

    @Test
    void buyingADoorOpensItForItsCost() {
        assertTrue(startGame().contains("ROUND 1 START"));
        // hud prints the HUD. The 400 left after paying 100 for the door matches a starting
        // balance of 500.
        String shown = TestGame.shown(at("look", 3.5, 0.5, 0.5), "use", "hud");
        assertEquals("minecraft:air", blockId(3, 0, 0));
        assertTrue(shown.contains("-100 pts") && shown.contains("\"400\""), shown);
    }

    @Test
    void doorRefusesBystandersAndPoorPlayers() {
        startGame();
        // 50 points is below the door's cost of 100.
        String poor = TestGame.shown("/zombies test points 50", at("look", 3.5, 0.5, 0.5), "use", "hud");
        assertTrue(poor.contains("Not enough points!"), poor);
        // Bob is logged in but has not joined, so the door refuses him and stays oak planks.
        String bystander = TestGame.shown("login Bob", "as Bob", at("tp", 1.5, 0, 1.5), at("look", 3.5, 0.5, 0.5), "use");
        assertTrue(bystander.contains("Join the Zombies game before buying a door."), bystander);
        assertEquals("minecraft:oak_planks", blockId(3, 0, 0));
    }

    @Test
    void wallBuySellsTheWeaponThenRefusesDuplicatesAndFullAmmo() {
        startGame();
        // The first use buys the bow and the second is refused as a duplicate. attack asks for
        // ammo, which is refused because the new bow's reserve is full.
        String shown = TestGame.shown(at("look", 0.5, 0.5, 2.9), "use", "use", "attack");
        assertTrue(shown.contains("Bow has been purchased for 100"), shown);
        assertTrue(shown.contains("You already have this weapon. Buy ammo instead."), shown);
        assertTrue(shown.contains("That weapon's reserve ammo is already full."), shown);
        assertEquals(1, TestGame.game().player.getInventory().countItem(net.minecraft.world.item.Items.BOW));
    }

    @Test
    void wallBuyRefusesAPoorPlayer() {
        startGame();
        // 10 points is below the weapon cost of 100.
        String shown = TestGame.shown("/zombies test points 10", at("look", 0.5, 0.5, 2.9), "use");
        assertTrue(shown.contains("[Zombies] Not enough points."), shown);
    }

    @Test
    void mysteryBoxRollsAWeaponOnlyTheRollerCanTake() {
        startGame();
        // 110 ticks let the roll finish before the weapon can be taken.
        String roll = TestGame.shown(at("look", 0.5, 0.5, -2.5), "use", "tick 110");
        // Bob, who did not roll, is refused, then moved away, and control returns to Dev.
        String other = TestGame.shown("login Bob", "as Bob", at("tp", 1.5, 0, 0.5), at("look", 0.5, 0.5, -2.5), "use",
                at("tp", 0.5, 0, 8.5), "as Dev");
        assertTrue(other.contains("Only the player who rolled this weapon can take it."), other);
        String claim = TestGame.shown(at("look", 0.5, 0.5, -2.5), "use");
        assertTrue(TestGame.game().player.getInventory().countItem(net.minecraft.world.item.Items.DIAMOND_SWORD) == 1,
                roll + "\n" + claim);

        // A Fire Sale ends with the game, and the box keeps its own cost.
        String sale = TestGame.shown(home(), "/zombies test powerup firesale", at("tp", 0.5, 0, 2.5), "tick 2",
                "/zombies stop", "/zombies mysterybox list");
        assertTrue(sale.contains("Fire Sale has been activated.") && sale.contains("Cost: 10 points"), sale);
    }

    @Test
    void mysteryBoxNeedsAGame() {
        buildMap();
        // No game is running, so the box refuses.
        String shown = TestGame.shown(home(), at("look", 0.5, 0.5, -2.5), "use");
        assertTrue(shown.contains("A Zombies game must be in progress to use the Mystery Box."), shown);
    }

    @Test
    void perkMachineSellsItsPerkAndRefusesThePoor() {
        startGame();
        // The starting points are not enough; with a million points the next use buys the perk.
        String poor = TestGame.shown(at("look", 3.5, 0.5, 3.5), "use");
        assertTrue(poor.contains("points to purchase Juggernog."), poor);
        String shown = TestGame.shown("/zombies test points 1000000", "use", "use");
        assertTrue(shown.contains("Juggernog"), shown);
        assertTrue(ZombiePerkManager.hasPerk(TestGame.game().player, ZombiePerkManager.PerkType.JUGGERNOG), shown);
    }

    @Test
    void wunderfizzChestOpensItsMenuOnceAvailable() {
        startGame();
        // Jumps to round 5000 before using the chest, where the menu is expected to list
        // Juggernog.
        String shown = TestGame.shown("/zombies round select 5000", "tick 2", home(), at("look", -2.5, 0.4, 0.5), "use", "screen");
        assertTrue(shown.contains("button \"Juggernog - "), shown);
        // With a million points, the click in the menu must end with Juggernog owned.
        String bought = TestGame.shown("/zombies test points 1000000", "click 40 40", "close");
        assertTrue(ZombiePerkManager.hasPerk(TestGame.game().player, ZombiePerkManager.PerkType.JUGGERNOG), bought);
    }

    @Test
    void classicWunderfizzRollsAPerkForOnePlayerAtATime() {
        startGame("Bob");
        // Dev starts a roll; Bob's use during it is refused.
        String shown = TestGame.shown("/zombies test points 1000000", at("look", -2.5, 0.5, -2.5), "use");
        assertTrue(shown.contains("In Progress"), shown);
        String other = TestGame.shown("as Bob", "slot 5", at("tp", -0.5, 0, -0.5), at("look", -2.5, 0.5, -2.5), "use",
                at("tp", 0.5, 0, 8.5), "as Dev");
        assertTrue(other.contains("Der Wunderfizz is currently in use."), other);
        // 100 ticks later the rolled perk waits for Dev to take it.
        String ready = TestGame.shown("tick 100");
        assertTrue(ready.contains("Interact with the machine again to take it."), ready);
        String taken = TestGame.shown(home(), at("look", -2.5, 0.5, -2.5), "use");
        assertTrue(taken.contains("taken from Der Wunderfizz [Classic]."), taken);
    }

    @Test
    void packAPunchUpgradesThenBuysAnAlternateAmmoType() {
        startGame();
        // Four uses, each followed by one tick. The held sword must end at level 3, and alternate
        // ammo must have been offered.
        String shown = TestGame.shown("/zombies test points 1000000", "give minecraft:diamond_sword", "slot 1",
                at("tp", 20.5, 0, 0.5), at("look", 22.5, 0.5, 0.5), "use", "tick 1", "use", "tick 1", "use", "tick 1", "use", "tick 1");
        ItemStack sword = TestGame.game().player.getMainHandItem();
        assertEquals(3, TwoByTwoModelBlock.getPackAPunchLevel(sword), shown);
        assertTrue(shown.contains("Alternate Ammo: "), shown);
    }

    @Test
    void alternateAmmoRefusesAPoorPlayer() {
        startGame();
        // The test command sets the held sword to level 3 directly; 10 points is too few for
        // alternate ammo.
        String shown = TestGame.shown("give minecraft:diamond_sword", "slot 1", "/zombies test packapunch 3",
                "/zombies test points 10", at("tp", 20.5, 0, 0.5), at("look", 22.5, 0.5, 0.5), "use");
        assertTrue(shown.contains("Not enough points for an Alternate Ammo Type."), shown);
    }

    @Test
    void gobblegumMachineRollsThenHandsOverTheGum() {
        startGame();
        // The first roll is free; once it is claimed, the next use rolls the second gum of the round for 1500.
        String shown = TestGame.shown("/zombies test points 10000", at("look", -2.5, 0.5, 3.5), "use", "tick 1", "use", "tick 1",
                "hud", "use", "tick 1", "hud");
        // The HUD shows 10000 after the free roll is claimed, then -1500 and 8500 after the paid
        // roll: 10000 - 1500 = 8500.
        assertTrue(shown.contains("\"10000\""), shown);
        assertTrue(shown.contains("-1500 pts") && shown.contains("\"8500\""), shown);
    }

    @Test
    void heldGobblegumIsUsedWithTheKey() {
        startGame();
        // Idle Eyes has two charges; the second cannot start while the first one's timer runs.
        String shown = TestGame.shown("/zombies test gobblegum Idle Eyes", "tick 1", "key o", "tick 1", "hud");
        assertTrue(shown.contains("[O] 15s"), shown);
        String again = TestGame.shown("key o", "tick 1");
        assertTrue(again.contains("Idle Eyes is still active. Wait for it to end before activating it again."), again);
    }

    @Test
    void buildableBenchCraftsTheShieldFromItsParts() {
        startGame();
        // Picks up the three shield parts, then uses the bench, waits 2 ticks and uses it again.
        // The shield ends in armor slot 2, the chest slot.
        String shown = TestGame.shown("/zombies test points 1000000", at("tp", 10.5, 0, 0.5) + " 0 30",
                at("look", 9.5, 0.5, 3.5), "use", at("look", 10.5, 0.5, 3.5), "use", at("look", 11.61, 0.08, 3.65), "use",
                at("look", 10.5, 1.0, -2.6), "use", "tick 2", "use");
        assertTrue(shown.contains("Picked up Shield Cell Bars") && shown.contains("Picked up Shield Clamp"), shown);
        assertEquals("pelvarix:zombieshield",
                BuiltInRegistries.ITEM.getKey(TestGame.game().player.getInventory().getArmor(2).getItem()).toString(), shown);
    }

    @Test
    void electricTrapActivatesOncePerCycleOnItsChannel() {
        startGame();
        // Two uses in one call: the first activates the trap, and the second reports it is already
        // active.
        String shown = TestGame.shown("/zombies test points 1000000", at("tp", 10.5, 0, 0.5) + " 0 30",
                at("look", 13.5, 0.5, 0.5), "use", "use");
        assertTrue(shown.contains("Electric Trap activated"), shown);
        assertTrue(shown.contains("Electric Trap is already active"), shown);
    }

    @Test
    void electricTrapOverABarricadeWindowHitsTheRoundZombieInIt() {
        buildMap();
        // A trap on channel 1, placed at y 2 against a stone, over a window filled by two barricade barriers.
        ServerLevel level = TestGame.game().server.overworld();
        level.setBlockAndUpdate(new BlockPos(X0 + 16, 2, Z0 - 5), Blocks.STONE.defaultBlockState());
        // Yaw 180 faces north, toward the stone at z -5, so the trap is placed at y 2 against it.
        TestGame.play("/zombies map select " + MAP, at("tp", 16.5, 0, -1.5) + " 180 0", at("look", 16.5, 2.5, -4.1),
                "place pelvarix:electrictrap");
        // Barriers at y 0 and 1 of (16, y, -4) form the window under the trap.
        for (int y = 0; y < 2; y++) {
            level.setBlockAndUpdate(new BlockPos(X0 + 16, y, Z0 - 4), ModRegistries.BARRICADE_BARRIER.get().defaultBlockState());
        }
        startGame();
        // The zombie is summoned inside the window with the round_zombie tag.
        TestGame.play("/zombies test points 1000000", at("/summon minecraft:zombie", 16.5, 0, -3.5) + " {Tags:[\"round_zombie\"]}");
        // Takes the first zombie touching the window's lower block; get(0) fails the test if there
        // is none.
        Entity zombie = level.getEntitiesOfClass(Zombie.class, new AABB(new BlockPos(X0 + 16, 0, Z0 - 4))).get(0);
        // The switch at (13, 0, 0) drives channel 1, so it fires the trap over the window, and the
        // zombie must be dead within 2 ticks.
        String shown = TestGame.shown(at("tp", 10.5, 0, 0.5) + " 0 30", at("look", 13.5, 0.5, 0.5), "use", "tick 2");
        assertTrue(shown.contains("Electric Trap activated") && !zombie.isAlive(), shown);
    }

    @Test
    void trapSwitchCyclesChannelsOutsideAGameAndFindsNoTrapOnAnother() {
        buildMap();
        // Outside a game, using the switch moves its channel from 1 to 2.
        String cycled = TestGame.shown("/zombies map select " + MAP, at("tp", 10.5, 0, 0.5) + " 0 30",
                at("look", 13.5, 0.5, 0.5), "use");
        assertTrue(cycled.contains("Channel (2)"), cycled);
        try {
            startGame();
            // In the game the switch is on channel 2, and no trap is linked to that channel.
            String shown = TestGame.shown(at("tp", 10.5, 0, 0.5) + " 0 30", at("look", 13.5, 0.5, 0.5), "use");
            assertTrue(shown.contains("No Electric Trap is linked to Channel (2)"), shown);
        } finally {
            // Channels wrap after 99: cycle the switch back to channel 1 (breaking it would leave a dropped item).
            TestGame.play("/zombies stop", "/zombies map select " + MAP, at("tp", 10.5, 0, 0.5) + " 0 30", at("look", 13.5, 0.5, 0.5));
            // From channel 2, 98 uses go through 3 to 99 and wrap to 1: 2 + 98 = 100, one past 99.
            for (int i = 0; i < 98; i++) {
                TestGame.play("use");
            }
        }
    }
}
