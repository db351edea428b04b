/*
 * Checks the game's rules as they apply to TaCZ guns: Max Ammo multipliers, perks, augments,
 * alternate ammo types, gobblegums, powerups, the gun limit, quick use and the starting weapon.
 * Every test uses the setup, teardown and helpers from TaczGunJobsTest, so it runs on the same
 * once-built map. Config changes also go through TaczGunJobsTest.set, so they are restored in the
 * same teardown. The one kind of change that set does not track is an augment selection, which the
 * tests clear themselves in finally blocks.
 */
package com.pelvarix;

import static com.pelvarix.TaczGunJobsTest.at;
import static com.pelvarix.TaczGunJobsTest.buyRifle;
import static com.pelvarix.TaczGunJobsTest.held;
import static com.pelvarix.TaczGunJobsTest.set;
import static com.pelvarix.TaczGunJobsTest.slotOf;
import static com.pelvarix.TaczGunJobsTest.startGame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game's rules on guns with the stand-in TaCZ present. */
class TaczGunRulesTest {
    @BeforeEach
    void startClean() {
        // This also skips the test when TaCZ is missing, because setUpGame makes that assumption.
        TaczGunJobsTest.setUpGame();
    }

    @AfterEach
    void leaveGame() {
        // Restores the config values changed through set in these tests as well, since they share
        // the same saved map.
        TaczGunJobsTest.tearDownGame();
    }

    @Test
    void perWeaponMultiplierSetsTheGunsReserve() {
        startGame();
        buyRifle();
        // The finally block sets the multiplier back to 10 even if an assertion fails, because the
        // weapon command changes a setting that set does not track.
        try {
            String shown = TestGame.shown("/zombies weapon 4");
            assertTrue(shown.contains("R30 Rifle Max Ammo multiplier set to 4 (120 reserve at its current magazine size). "
                    + "Config key: tacz/tacz:rifle"), shown);
            // The multiplier 4 times the 30-round magazine gives a reserve of 120.
            assertEquals(120, TaczCompatibility.getCurrentWeaponReserve(held()));
        } finally {
            TestGame.play("/zombies weapon 10");
        }
    }

    @Test
    void doubleTapShortensTheGunsFireInterval() {
        set(ZombiesConfig.INSTANCE.doubleTapFireRateMultiplier, 2.0);
        startGame();
        buyRifle();
        // The rifle fires every 100 ms (2 ticks): one tick after a shot it is still cooling down.
        TestGame.play(at("look", 10, 1, 0.5), "attack", "tick 1", "attack", "tick 2");
        // Only the first attack fired: the second came one tick later, during the cooldown, so 30
        // becomes 29.
        assertEquals(29, TaczCompatibility.getLoadedAmmoCount(held()));
        // With the perk, each attack a tick apart fires, so 29 becomes 27.
        TestGame.play("/zombies test perk Double Tap", "tick 1", "attack", "tick 1", "attack", "tick 1");
        assertEquals(27, TaczCompatibility.getLoadedAmmoCount(held()), "with Double Tap it fires again a tick later");
    }

    @Test
    void staminUpsGunsUpAugmentLetsTheGunFireWhileSprinting() {
        set(ZombiesConfig.INSTANCE.augmentStaminUpMajorSprintFireEnabled, true);
        // The augment is chosen before the game starts. Selecting it does not by itself let the
        // gun fire while sprinting, because the perk still has to be held.
        ZombieAugmentManager.setSelected(TestGame.game().player, ZombiePerkManager.PerkType.STAMIN_UP, ZombieAugmentManager.Tier.MAJOR,
                ZombieAugmentManager.AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE);
        startGame();
        buyRifle();
        try {
            TestGame.play("sprint", "tick 2", at("look", 10, 1, 0.5), "attack", "tick 1");
            // Without the perk the augment does nothing, and the attack while sprinting does not
            // fire.
            assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()), "a sprinting player's gun is lowered");
            TestGame.play("/zombies test perk Stamin-Up", "tick 2", "attack", "tick 1");
            assertEquals(29, TaczCompatibility.getLoadedAmmoCount(held()), "with Guns Up it fires while sprinting");
        } finally {
            // Toggles sprinting back off, stops the game and clears the augment, so later tests do
            // not inherit it.
            TestGame.play("sprint", "/zombies stop");
            ZombieAugmentManager.setSelected(TestGame.game().player, ZombiePerkManager.PerkType.STAMIN_UP, ZombieAugmentManager.Tier.MAJOR, null);
        }
    }

    @Test
    void deadshotsSteadyHandsLowersTheCameraKickOfAShot() {
        set(ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier, 0.5);
        ZombieAugmentManager.setSelected(TestGame.game().player, ZombiePerkManager.PerkType.DEADSHOT, ZombieAugmentManager.Tier.MINOR,
                ZombieAugmentManager.AugmentId.DEADSHOT_MINOR_RECOIL);
        startGame();
        buyRifle();
        try {
            float plain = cameraKick();
            TestGame.play("/zombies test perk Deadshot Daiquiri", "tick 2");
            float steady = cameraKick();
            // The 0.5 multiplier should about halve the kick. Checking for under 60% leaves a
            // margin; a plain kick of 2.0 degrees must drop below 1.2. A plain kick over 1 degree
            // shows that the shot kicked at all.
            assertTrue(plain > 1.0F && steady < plain * 0.6F, "the kick without and with Steady Hands: " + plain + ", " + steady);
        } finally {
            ZombieAugmentManager.setSelected(TestGame.game().player, ZombiePerkManager.PerkType.DEADSHOT, ZombieAugmentManager.Tier.MINOR, null);
        }
    }

    /** How far one shot kicks the camera up (degrees of pitch), as the next frame shows it. */
    private static float cameraKick() {
        // Takes the pitch before the shot minus the pitch after it. Pitch falls as the view turns
        // up, so a kick upward gives a positive result.
        return cameraPitch(at("look", 10, 1, 0.5), "tick 3") - cameraPitch("attack");
    }

    private static float cameraPitch(String... lines) {
        TestGame.play(lines);
        // Reads the pitch from the HUD dump's camera line; a missing line fails the test rather
        // than giving zero.
        Matcher pitch = Pattern.compile("camera at .* pitch (-?[\\d.]+)").matcher(TestGame.shown("hud"));
        assertTrue(pitch.find(), "no camera drawn");
        return Float.parseFloat(pitch.group(1));
    }

    @Test
    void speedColaReloadsTheGunFaster() {
        startGame();
        buyRifle();
        TestGame.play(at("look", 10, 1, 0.5), "attack", "tick 3");
        // The rifle reloads in 2 s (40 ticks); Speed Cola's 2x plays and fills it on both sides in about 20.
        assertTrue(TestGame.shown("key r", "tick 25", "hud").contains("] draw reload"), "still reloading");
        // The magazine is filled only when the reload ends, so it still holds the 29 rounds left
        // after the shot.
        assertEquals(29, TaczCompatibility.getLoadedAmmoCount(held()));
        // 20 more ticks finish the first reload (45 ticks in total). After the perk is given, one
        // shot brings the magazine back to 29, so the next reload has something to fill.
        TestGame.play("tick 20", "/zombies test perk Speed Cola", "tick 2", at("look", 10, 1, 0.5), "attack", "tick 3");
        assertTrue(TestGame.shown("key r", "tick 25", "hud").contains("] draw idle"), "the reload has played out");
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()), "the magazine is full");
    }

    @Test
    void electricCherryShocksEnemiesOnAReload() {
        startGame();
        buyRifle();
        Mob dummy = TaczGunJobsTest.spawnDummy();
        // Three shots leave the magazine short, so the reload that follows actually happens and
        // can trigger the shock.
        TaczGunJobsTest.shootAt(dummy, 3);
        TestGame.play("/zombies test perk Electric Cherry", "tick 1", "key r", "tick 1");
        assertTrue(dummy.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "the reload shocks the dummy");
    }

    @Test
    void alternateAmmoOnAGunTriggersOnItsHits() {
        set(ZombiesConfig.INSTANCE.gobblegumLuckyCritChancePercent, 100.0);
        startGame();
        buyRifle();
        // Lucky Crit makes every AAT roll succeed for the round.
        TestGame.play("/zombies test aat dead_wire", "/zombies test gobblegum Lucky Crit", "tick 1");
        Mob dummy = TaczGunJobsTest.spawnDummy();
        TaczGunJobsTest.shootAt(dummy, 1);
        // One hit is enough, because with the 100% Lucky Crit chance the alternate ammo roll does
        // not fail.
        assertTrue(dummy.hasEffect(MobEffects.MOVEMENT_SLOWDOWN), "Dead Wire slows what the gun hits");
    }

    @Test
    void alternateAmmoOnAGunTriggersOnItsKills() {
        set(ZombiesConfig.INSTANCE.gobblegumLuckyCritChancePercent, 100.0);
        set(ZombiesConfig.INSTANCE.zombieHealthMultiplier, 0.1);
        startGame();
        buyRifle();
        TestGame.play("/zombies test aat blast_furnace", "/zombies test gobblegum Lucky Crit", "tick 1");
        String shown = TaczGunJobsTest.shootEnemy(1);
        // The kill must both end the round and play the blaze sound, which shows that Blast
        // Furnace triggered on a kill rather than on a hit.
        assertTrue(shown.contains("Round 1 Completed!") && shown.contains("[sound] minecraft:entity.blaze.shoot"), "Blast Furnace on the kill: " + shown);
    }

    @Test
    void gunLimitRefusesAThirdGunAndReplacesTheHeldOne() {
        startGame();
        buyRifle();
        // Buys the minigun at the second wall buy, 3 blocks east, so the player holds two guns.
        // The player then moves to the empty slot 5 and is given points for the box.
        TestGame.play(at("look", 3.5, 0.5, 2.9), "use", "slot 5", "/zombies test points 1000");
        // The box roll is refused while an empty slot is in hand.
        String full = TestGame.shown(at("look", 0.5, 0.5, -2.5), "use", "tick 110", "use");
        assertTrue(full.contains("You already have the maximum number of guns."), full);
        // Still facing the box, selects the rifle and uses the box again; this time the rolled gun
        // replaces the gun in hand.
        String replaced = TestGame.shown("slot " + slotOf("tacz:rifle"), "use");
        assertEquals("tacz:pistol", String.valueOf(TaczCompatibility.getGunDefinitionId(held())), replaced);
        // slotOf throws if the minigun is gone, so this checks that only the held gun was
        // replaced.
        slotOf("tacz:minigun");
    }

    @Test
    void infiniteAmmoKeepsTheMagazineFullAndMaxAmmoRefillsTheReserve() {
        startGame();
        buyRifle();
        TaczCompatibility.consumeWeaponReserve(held(), 100);
        // Picks up the powerup by walking onto it 2.5 blocks south, just as the Death Machine test
        // does; the reserve goes back from 200 to 300.
        TestGame.play("/zombies test powerup maxammo", "tick 2", at("tp", 0.5, 0, 2.5), "tick 2");
        assertEquals(300, TaczCompatibility.getCurrentWeaponReserve(held()));
        // Returns to the spawn before spawning the second powerup, so it is picked up the same
        // way. Two shots follow, the second after the cooldown has passed.
        TestGame.play(TaczGunJobsTest.home(), "/zombies test powerup infiniteammo", "tick 2", at("tp", 0.5, 0, 2.5), "tick 2",
                at("look", 10, 1, 0.5), "attack", "tick 3", "attack", "tick 1");
        // Both shots fired, yet the magazine stays at 30.
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
    }

    @Test
    void stockOptionTakesTheGunsRoundsFromItsReserve() {
        startGame();
        buyRifle();
        // Key O activates the gum, and one shot is then fired.
        TestGame.play("/zombies test gobblegum Stock Option", "tick 1", "key o", "tick 1", at("look", 10, 1, 0.5), "attack", "tick 1");
        assertEquals(30, TaczCompatibility.getLoadedAmmoCount(held()));
        // The round came from the reserve (300 minus 1), not from the magazine.
        assertEquals(299, TaczCompatibility.getCurrentWeaponReserve(held()));
    }

    @Test
    void quickUseHolstersTheGunForItsPutAwayTimeAndBlocksIt() {
        startGame();
        buyRifle();
        // buyRifle has just selected the rifle, so the selected slot is the rifle's slot.
        int rifleSlot = TestGame.game().player.getInventory().selected;
        try {
            int emptyHanded = ticksUntilGrenadeThrown("slot 5");
            int holdingRifle = ticksUntilGrenadeThrown("slot " + rifleSlot);
            // Both runs share the same throw time, so the difference isolates how long the rifle
            // takes to holster: 6 ticks.
            assertEquals(6, holdingRifle - emptyHanded, "the rifle's 400 ms put-away, quickened, is 6 holster ticks");
        } finally {
            // The client plays the quick use in real time, which the test's ticks outrun.
            EquipmentQuickUseClientState.clear();
        }
    }

    /** From the slot, presses quick use (G in the test game's options) and ticks until a grenade has left; a shot meanwhile is refused. */
    private static int ticksUntilGrenadeThrown(String slot) {
        net.minecraft.world.entity.player.Inventory inventory = TestGame.game().player.getInventory();
        int grenades = inventory.countItem(ModRegistries.GRENADE_ITEM.get());
        int loaded = TaczCompatibility.getLoadedAmmoCount(inventory.getItem(slotOf("tacz:rifle")));
        // Presses quick use and then tries to fire. The rifle's magazine count shows whether that
        // shot was refused.
        TestGame.play(slot, "tick 1", "key g", "tick 1", at("look", 10, 1, 0.5), "attack");
        // The count starts at 1 for the tick after the key press. The loop stops when the grenade
        // count changes or after 60 ticks, so a grenade that never leaves gives 60 instead of
        // hanging.
        int ticks = 1;
        while (inventory.countItem(ModRegistries.GRENADE_ITEM.get()) == grenades && ticks < 60) {
            TestGame.play("tick 1");
            ticks++;
        }
        // Extra ticks let any shot that was delayed fire before the magazine is checked.
        TestGame.play("tick 20");
        assertEquals(loaded, TaczCompatibility.getLoadedAmmoCount(inventory.getItem(slotOf("tacz:rifle"))), "no shot during a quick use");
        return ticks;
    }

    @Test
    void matchStartDrawsTheStarterGunReadyToFire() {
        // Builds a second map 40 blocks east of the first. The pistol is held when the spawn
        // weapons screen opens.
        TestGame.play(at("tp", 40.5, 0, 0.5), "/zombies map create guns_kit", "/tacz gun tacz:pistol", "/zombies spawnweapons");
        // Quick-moves menu slot 54 in the open spawn weapons screen before it is closed.
        TestGame.game().player.containerMenu.clicked(54, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, TestGame.game().player);
        TestGame.play("close", "/zombies start");
        TestGame.play("click " + TestGame.itemAt("guns_kit"));
        String shown = TestGame.shown("/zombies join", "/zombies forcestart", "tick 5", "hud");
        // Five ticks after forcestart, the HUD already shows the kit pistol being drawn and a full
        // 12-round magazine.
        assertTrue(shown.contains("item P12 Pistol [tacz:textures/gun/pistol.png] draw"), shown);
        assertTrue(shown.contains("P12 Pistol  12 / "), shown);
        TestGame.play(at("look", 50, 1, 0.5), "attack", "tick 1");
        // One shot takes 12 down to 11, which shows the pistol can fire right after the match
        // starts.
        assertEquals(11, TaczCompatibility.getLoadedAmmoCount(held()));
    }

    @Test
    void ephemeralEnhancementPacksTheHeldGunForItsTime() {
        set(ZombiesConfig.INSTANCE.gobblegumEphemeralEnhancementPackLevel, 2);
        set(ZombiesConfig.INSTANCE.gobblegumEphemeralEnhancementDurationSeconds, 2.0);
        startGame();
        buyRifle();
        // Key O activates the gum on the rifle in hand.
        TestGame.play("/zombies test gobblegum Ephemeral Enhancement", "tick 1", "key o", "tick 1");
        assertEquals(2, TwoByTwoModelBlock.getPackAPunchLevel(held()));
        // 50 ticks is more than the gum's 2 seconds (40 ticks).
        TestGame.play("tick 50");
        assertEquals(0, TwoByTwoModelBlock.getPackAPunchLevel(held()), "back to its own level when the gum ends");
    }
}
