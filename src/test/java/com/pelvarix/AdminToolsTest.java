/*
 * Drives the op-only "/zombies test" and "/zombies clear" commands through the TestGame harness,
 * which runs command strings and returns the chat, action bar and screen text they produce. Each
 * test asserts on substrings of that text, then reads game state directly through
 * ZombiePerkManager, ZombiePlayerStats, TwoByTwoModelBlock or nearby entities. Tests that need a
 * running game call playOn, and each test uses its own coordinates, so maps and entity searches
 * from different tests do not overlap.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C jobs: the op's test, debug and clear commands. */
class AdminToolsTest {

    @BeforeEach
    void setUp() {
        TestGame.reset();
    }

    @AfterEach
    void cleanUp() {
        // Reset first, then undo what the tests may have left behind: mid-round editing is saved
        // to a config file by the first test, and perks, gums, dummies and powerups are cleared,
        // with one tick for the removals to go through before the final reset.
        TestGame.reset();
        TestGame.play("/zombies test augments disable", "/zombies clear perk", "/zombies clear gobblegum",
                "/zombies clear testdummy", "/zombies clear powerup", "tick 1");
        TestGame.reset();
    }

    /** Opens a lobby on a fresh map at x, 0, z (spawn facing +z), joins it and force-starts it. */
    private static String playOn(String map, int x, int z) {
        // Yaw and pitch 0 make the player face +z, which later tests rely on when they walk to or
        // look at spots a little further along z.
        TestGame.play("tp " + x + " 0 " + z + " 0 0", "/zombies map create " + map, "/zombies start");
        // Clicking the item TestGame.itemAt gives for the map selects it, then the player joins
        // and force-starts without waiting for more players.
        return TestGame.shown("click " + TestGame.itemAt(map), "/zombies join", "/zombies forcestart");
    }

    private static List<Entity> near(double x, double z) {
        var player = TestGame.game().player;
        // Searches a box 8 blocks wide and 6 high around (x, z), leaving out the player, so
        // near(120, 120) covers x and z from 116 to 124.
        return player.serverLevel().getEntities((Entity) null,
                new net.minecraft.world.phys.AABB(x - 4, -2, z - 4, x + 4, 4, z + 4), e -> e != player);
    }

    @Test
    void midRoundLoadoutEditingToggleIsSavedAndOpensTheLoadoutInAGame() throws Exception {
        String enabled = TestGame.shown("/zombies test augments enable");
        assertTrue(enabled.contains("[Zombies] Mid-round augment editing enabled."), enabled);
        // Enabling writes the flag straight to the config file, so the saved JSON is checked as
        // well as the message.
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix/augment_loadouts.json"));
        assertTrue(json.contains("\"midRoundAugmentEditingEnabled\": true"), json);
        playOn("ad_loadout", 100, 80);
        assertTrue(TestGame.shown("/zombies loadout").contains("[screen] Zombies Loadout"));
        TestGame.play("close");
        // Both commands run in one call, so the output holds the disable message and then the
        // refusal from the loadout command.
        String disabled = TestGame.shown("/zombies test augments disable", "/zombies loadout");
        assertTrue(disabled.contains("[Zombies] Mid-round augment editing disabled."), disabled);
        assertTrue(disabled.contains("Changing your loadout during the game is disabled."), disabled);
    }

    @Test
    void testGrantsPutPerksAatsAndPackAPunchOnThePlayerAndClearTakesThemOff() {
        String unknown = TestGame.shown("/zombies test perk foo", "/zombies test aat foo");
        assertTrue(unknown.contains("Unknown perk 'foo'. Valid perks: Juggernog, Stamin-Up"), unknown);
        assertTrue(unknown.contains("[Zombies] Unknown AAT 'foo'."), unknown);
        // Points and gums are refused outside a game, while the perk and AAT commands above and
        // below work without one.
        String outside = TestGame.shown("/zombies test points 5", "/zombies test gobblegum Perkaholic");
        assertTrue(outside.contains("You can only set points during an active game."), outside);
        assertTrue(outside.contains("Gobblegums can only be received during an active Zombies game."), outside);

        var player = TestGame.game().player;
        String notOwned = TestGame.shown("/zombies clear perk Juggernog");
        assertTrue(notOwned.contains("You do not currently own Juggernog."), notOwned);
        assertTrue(TestGame.shown("/zombies test perk Juggernog").contains("[Zombies] Juggernog granted."));
        assertTrue(ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.JUGGERNOG));
        assertTrue(TestGame.shown("/zombies clear perk Juggernog").contains("Juggernog and its perk effects were cleared."));
        assertFalse(ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.JUGGERNOG));

        // The AAT and Pack-a-Punch commands act on the held item, so the sword is given and
        // captured before they run.
        TestGame.play("give minecraft:diamond_sword");
        ItemStack sword = player.getMainHandItem();
        String applied = TestGame.shown("/zombies test aat deadwire", "/zombies test packapunch 2");
        assertTrue(applied.contains("[Zombies] Applied Dead Wire to the held weapon."), applied);
        assertTrue(applied.contains("[Zombies] Set held weapon Pack-a-Punch level to 2."), applied);
        // Parsing "deadwire" with fromInput must give the same type that was stored on the sword.
        assertEquals(TwoByTwoModelBlock.AlternateAmmoType.fromInput("deadwire"), TwoByTwoModelBlock.getAlternateAmmoType(sword));
        assertEquals(2, TwoByTwoModelBlock.getPackAPunchLevel(sword));
        assertTrue(TestGame.shown("/zombies clear aat").contains("Removed Dead Wire from the held weapon."));
        // A second clear on the same sword has nothing to remove, so it reports that there is no
        // AAT.
        String plain = TestGame.shown("/zombies clear aat");
        assertTrue(plain.contains("[Zombies] The held weapon does not have an AAT."), plain);
    }

    @Test
    void inAGameTestGrantsSetPointsScrapGumsAndFieldUpgradeCharge() {
        playOn("ad_grant", 100, 90);
        var player = TestGame.game().player;
        String shown = TestGame.shown("/zombies test points 1234", "/zombies test scrap 50",
                "/zombies test gobblegum Perkaholic", "/zombies test fieldupgrade");
        assertTrue(shown.contains("[Zombies] Your points have been set to 1234."), shown);
        assertTrue(shown.contains("[Zombies] Your Scrap has been set to 50."), shown);
        assertTrue(shown.contains("[Zombies] Perkaholic granted."), shown);
        // Only the end of the field upgrade message is checked.
        assertTrue(shown.contains("fully charged."), shown);
        assertEquals(1234, ZombiePlayerStats.getPoints(player));
        assertEquals(50, ZombiePlayerStats.getScrap(player));
        String unknownGum = TestGame.shown("/zombies test gobblegum foo");
        assertTrue(unknownGum.contains("[Zombies] Unknown Gobblegum 'foo'."), unknownGum);
        String cleared = TestGame.shown("/zombies clear gobblegum");
        assertTrue(cleared.contains("Your Gobblegum, timers, and Gobblegum status effects were cleared."), cleared);
    }

    @Test
    void testDummyAndPowerupDropsAppearInFrontAndClearRemovesThem() {
        // No map is created here, since the dummy and powerup commands work outside a game.
        TestGame.play("tp 120 0 120 0 0");
        String spawned = TestGame.shown("/zombies test testdummy", "/zombies test powerup nuke");
        assertTrue(spawned.contains("Spawned stationary 100,000 HP test dummy."), spawned);
        assertTrue(spawned.contains("[Zombies] Dropped Nuke in front of you."), spawned);
        LivingEntity dummy = (LivingEntity) near(120, 120).stream()
                .filter(e -> e.getTags().contains(ZombiePointHandler.TEST_DUMMY_TAG)).findFirst().orElseThrow();
        // Hits come off its own 100,000 HP pool and never kill it.
        TestGame.play("give minecraft:diamond_sword", "look 120 1.5 122.5", "attack", "tick 1");
        // The dummy keeps its own health in persistent data. One sword hit must lower it from
        // 100,000 without dropping below 99,000, and the dummy must stay alive.
        double left = dummy.getPersistentData().getDouble("pelvarix_test_dummy_health");
        assertTrue(dummy.isAlive() && left < 100000.0 && left > 99000.0, "left " + left);

        String unknown = TestGame.shown("/zombies test powerup foo");
        assertTrue(unknown.contains("Unknown Powerup 'foo'. Valid Powerups: instakill, nuke, firesale"), unknown);
        // Luna commands need an active game, so both are refused here and tried again in the
        // in-game test.
        String outside = TestGame.shown("/zombies test luna 99", "/zombies test bloodwolfbite");
        assertTrue(outside.contains("Luna skin testing requires an active Zombies game."), outside);
        assertTrue(outside.contains("Blood Wolf Bite testing requires an active Zombies game."), outside);

        // The tick lets the removals go through before the area is checked for leftover entities.
        String cleared = TestGame.shown("/zombies clear testdummy", "/zombies clear powerup", "tick 1");
        assertTrue(cleared.contains("Removed 1 test dummy."), cleared);
        assertTrue(cleared.contains("[Zombies] Cleared 1 Powerup from the ground."), cleared);
        // The supplier builds the failure message only when the assert fails.
        assertTrue(near(120, 120).isEmpty(), () -> near(120, 120).toString());
    }

    // In a game: a Death Machine drop without the gun mod, and Luna
    @Test
    void inAGameDeathMachineNeedsTheGunModAndBloodWolfBiteSpawnsLuna() {
        playOn("ad_drop", 100, 100);
        // The drop lands in front of the player, so moving 2.5 blocks along +z and ticking 3 times
        // picks it up. Without the gun mod, this only gives the action bar refusal.
        TestGame.play("/zombies test powerup deathmachine");
        String picked = TestGame.shown("tp 100.5 0 102.5", "tick 3");
        assertTrue(picked.contains("[actionbar] Death Machine requires TaCZ."), picked);
        String luna = TestGame.shown("/zombies test bloodwolfbite");
        assertTrue(luna.contains("[Zombies] Spawned Luna exactly as a Blood Wolf Bite activation."), luna);
        // Luna is spawned near the player as a Wolf entity.
        assertTrue(near(100.5, 102.5).stream().anyMatch(e -> e instanceof net.minecraft.world.entity.animal.Wolf));
        String skin = TestGame.shown("/zombies test luna 99");
        // Skin 99 is out of range, and the reply lists the valid skins 1-2.
        assertTrue(skin.contains("[Zombies] Unknown Luna skin 99. Available skins: 1-2."), skin);
    }

    @Test
    void testTrialsNeedAGameAndAKnownType() {
        // Without a game, spawn is refused, and give with the unknown type "foo" cannot start a
        // Trial.
        String noGame = TestGame.shown("/zombies test trial spawn", "/zombies test trial give foo");
        assertTrue(noGame.contains("[Zombies] Trial test spawn requires an active Zombies game."), noGame);
        assertTrue(noGame.contains("[chat] Could not start that Trial type."), noGame);
        playOn("ad_trial", 100, 110);
        String started = TestGame.shown("/zombies test trial give melee");
        assertTrue(started.contains("Trial started: Melee Kills"), started);
        // The fresh map has no Trial Station spot saved, so spawning still fails even in a game.
        String noSpot = TestGame.shown("/zombies test trial spawn");
        assertTrue(noSpot.contains("Make sure the active map has a Trial Station spot saved."), noSpot);
    }

    @Test
    void testMysteryBoxRollsTheBoxOnlyWithNoLobby() {
        TestGame.play("tp 130 0 130", "/zombies map create ad_box");
        // The map exists but has no box yet, so the roll is refused.
        String noBox = TestGame.shown("/zombies test mysterybox");
        assertTrue(noBox.contains("No Mystery Box is registered for this map. Place a Mystery Box first."), noBox);
        // The box is placed on the block the player looks at, just below ground level. It is
        // registered with index 1, then a lobby is opened and its screen closed.
        TestGame.play("look 132.5 -0.1 130.5", "place pelvarix:mystery_box", "give minecraft:diamond_sword",
                "/zombies mysterybox add 1", "/zombies start", "close");
        String busy = TestGame.shown("/zombies test mysterybox");
        // The box test is refused while a lobby or game is open, so the lobby is stopped first.
        assertTrue(busy.contains("[Zombies] Stop the current lobby/game before testing the Mystery Box."), busy);
        TestGame.play("/zombies stop");
        // 200 ticks give the spin time to finish in the same call that starts it.
        String rolled = TestGame.shown("/zombies test mysterybox", "tick 200");
        assertTrue(rolled.contains("[Zombies] Mystery Box test spinning..."), rolled);
        assertTrue(rolled.contains("[Zombies] Mystery Box test result: Diamond Sword (no item awarded)"), rolled);
        // The roll awards nothing, so only the sword given earlier is in the inventory.
        assertEquals(1, TestGame.game().player.getInventory().countItem(Items.DIAMOND_SWORD));
    }

    // Ground drops and equipment
    @Test
    void clearDropsAndEquipmentReportWhatTheyRemoved() {
        var player = TestGame.game().player;
        // A zombie killed far from the player left a scrap drop.
        assertTrue(ZombiePlayerStats.spawnScrapDrop(player.serverLevel(), new net.minecraft.world.phys.Vec3(140.5, 0, 140.5), player));
        String shown = TestGame.shown("/zombies clear drops", "/zombies clear equipment");
        assertTrue(shown.contains("[Zombies] Cleared 1 ground drop. (Scrap: 1, point/ammo pouches: 0)"), shown);
        // The drop may still show up in the search for a moment after clearing, so it passes if it
        // is gone or marked removed.
        assertTrue(near(140.5, 140.5).isEmpty() || near(140.5, 140.5).stream().allMatch(Entity::isRemoved));
        // No equipment was placed in this test, so the count is 0.
        assertTrue(shown.contains("[Zombies] Cleared 0 placed pieces of equipment."), shown);
    }
}
