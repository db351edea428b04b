/*
 * Drives scripted player steps through TestGame to exercise the map setup commands beyond the
 * basics: Mystery Box spots, the Wonder Weapon and spawn weapon chest editors, Wunderfizz, the
 * jukebox and its parts, weapon ammo multipliers, Trial Stations and the options screen. Each test
 * checks the chat and screen text that `TestGame.shown` collects, and reads back the files written
 * under the config directory to prove the edits persist. TestGame is reset before and after every
 * test, and tests that change global settings put them back in a `finally` block.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.pelvarix.config.ZombiesConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Map setup jobs: box spots, wonder weapons, Wunderfizz, jukebox, music parts, spawn weapons, ammo, trials, options. */
class MapSetupMoreTest {
    /**
     * Runs on both sides of each test, so worlds, maps or menus left by one test, even a failed
     * one, never reach the next.
     */
    @BeforeEach
    @AfterEach
    void restore() {
        TestGame.reset();
    }

    /** Shift-clicks a slot of the open menu, as a player does in a chest screen. */
    private static void shiftClick(int slot) {
        var player = TestGame.game().player;
        player.containerMenu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
    }

    /**
     * Returns "" for a missing file, so a `contains` check on an unsaved config fails its
     * assertion instead of throwing.
     */
    private static String config(String relative) throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve(relative);
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /**
     * The box is expected to register itself as spot #1 and stay ACTIVE, and the separately placed
     * spot is listed after it as #2.
     */
    @Test
    void placingBoxAndSpotRegistersBothForTheSelectedMap() {
        String shown = TestGame.shown("/zombies map create more_box", "tp 300.5 0 0.5 0 30", "look 300.5 -0.5 3.5",
                "place pelvarix:mystery_box", "look 305.5 -0.5 3.5", "place pelvarix:mystery_box_spot", "/zombies mysterybox spotlist");
        assertTrue(shown.contains("Registered Mystery Box and relocation spot at 300, 0, 2."), shown);
        assertTrue(shown.contains("Added Mystery Box Spot at 304, 0, 2 facing east."), shown);
        assertTrue(shown.contains("#1: 300, 0, 2 facing south [ACTIVE]\n#2: 304, 0, 2 facing east"), shown);
    }

    @Test
    void busyBoxCannotBeBrokenAndBrokenHalvesForgetTheirLocation() {
        // The apple is added to box slot 1 before the box is rolled later in this test.
        String shown = TestGame.shown("/zombies map create more_busy", "tp 310.5 0 0.5 0 30", "look 310.5 -0.5 3.5",
                "place pelvarix:mystery_box", "look 315.5 -0.5 3.5", "place pelvarix:mystery_box_spot", "give minecraft:apple",
                "/zombies mysterybox add 1");
        assertTrue(shown.contains("Added Mystery Box Spot at 314, 0, 2 facing east."), shown);
        // The spot faces east, so its right half is one block south of the owner.
        shown = TestGame.shown("look 314.5 0.5 3.5", "break", "/zombies mysterybox spotlist");
        // Breaking either half of a spot unregisters it, so no listed spot keeps the 314 location.
        assertFalse(shown.contains("314, 0, 2"), shown);

        // Starts a box use, then tries to break the box while it is still running; the refusal
        // must leave both the listing and the block itself in place.
        shown = TestGame.shown("/zombies test mysterybox", "look 309.5 0.5 2.5", "break", "/zombies mysterybox spotlist");
        assertTrue(shown.contains("Wait for the Mystery Box to finish before breaking it."), shown);
        assertTrue(shown.contains("#1: 310, 0, 2 facing south [ACTIVE]"), shown);
        assertFalse(TestGame.game().player.level().getBlockState(new BlockPos(309, 0, 2)).isAir());

        // After 200 ticks the box is no longer busy, so the break goes through and takes the box's
        // own spot with it. The 314 spot is already gone, which is why the list ends up empty.
        shown = TestGame.shown("tick 200", "break", "/zombies mysterybox spotlist");
        assertTrue(shown.contains("No Mystery Box Spots are configured for map 'more_busy'."), shown);
    }

    @Test
    void wonderWeaponEditorSavesTheChestOnClose() throws IOException {
        // The editor must write on close, with no separate save command; reopening it must then
        // show the saved sword again in slot 0.
        TestGame.play("/zombies map create more_ww", "give minecraft:diamond_sword", "/zombies wonderweapon open");
        shiftClick(54);
        String shown = TestGame.shown("close");
        assertTrue(shown.contains("Saved 1 Wonder Weapon for 'more_ww'."), shown);
        assertTrue(config("pelvarix/mystery_boxes/more_ww.json").contains("minecraft:diamond_sword"));

        TestGame.play("/zombies wonderweapon open");
        assertTrue(TestGame.game().player.containerMenu.getSlot(0).getItem().is(Items.DIAMOND_SWORD));
    }

    @Test
    void wunderfizzChestIsSetAndRemoved() throws IOException {
        TestGame.play("/zombies map create more_fizz", "tp 320.5 0 0.5 0 30", "look 320.5 -0.5 3.5", "place minecraft:chest",
                "look 320.5 0.5 2.5");
        // The looked-at chest is stored under the map's `wunderfizzChest` key.
        String shown = TestGame.shown("/zombies wunderfizz set");
        assertTrue(shown.contains("Wunderfizz chest set for map 'more_fizz' at 320, 0, 2. It remains hidden until Round 5,"), shown);
        assertTrue(config("pelvarix/more_fizz.json").contains("\"wunderfizzChest\""), config("pelvarix/more_fizz.json"));

        // Removing twice checks both outcomes: the first call clears the stored chest, and the
        // second reports that none is configured.
        shown = TestGame.shown("/zombies wunderfizz remove", "/zombies wunderfizz remove");
        assertTrue(shown.contains("Wunderfizz removed from map 'more_fizz' at 320, 0, 2."), shown);
        assertTrue(shown.contains("No Wunderfizz chest is configured for map 'more_fizz'."), shown);
        assertFalse(config("pelvarix/more_fizz.json").contains("\"wunderfizzChest\""));
    }

    @Test
    void wunderfizzRefusesAnythingButAChest() {
        // The dirt block fails the chest check. Looking up at the sky then fails the earlier check
        // that a block is being targeted at all.
        String shown = TestGame.shown("/zombies map create more_fizz2", "tp 325.5 0 0.5 0 30", "look 325.5 -0.5 3.5",
                "place minecraft:dirt", "look 325.5 0.5 2.5", "/zombies wunderfizz set", "look 325.5 30 30", "/zombies wunderfizz set");
        assertTrue(shown.contains("The block you are looking at must be a chest."), shown);
        assertTrue(shown.contains("Look directly at the chest you want to use for Wunderfizz."), shown);
    }

    @Test
    void jukeboxIsAddedForAKnownSongAndRemoved() throws IOException {
        // The song is created as a `.ogg` file in this folder first, because add rejects song
        // names with no matching file there (see `jukeboxRefusesAnUnknownSong`).
        Path songs = FMLPaths.CONFIGDIR.get().resolve("pelvarix/jukebox");
        Files.createDirectories(songs);
        Files.write(songs.resolve("more_tune.ogg"), new byte[] {'O', 'g', 'g', 'S'});
        TestGame.play("/zombies map create more_juke", "tp 330.5 0 0.5 0 30", "look 330.5 -0.5 3.5", "place minecraft:stone",
                "look 330.5 -0.5 -2.5", "place minecraft:stone", "look 330.5 0.5 2.5");
        String shown = TestGame.shown("/zombies jukebox add more_tune");
        assertTrue(shown.contains("Jukebox song 'more_tune' added at 330, 0, 2."), shown);
        assertTrue(config("pelvarix/more_juke.json").contains("\"songKey\": \"more_tune\""), config("pelvarix/more_juke.json"));

        // One jukebox per map: adding at a second block is refused while the first exists, and the
        // second remove finds nothing left.
        shown = TestGame.shown("look 330.5 0.5 -1.5", "/zombies jukebox add more_tune", "/zombies jukebox remove", "/zombies jukebox remove");
        assertTrue(shown.contains("This map already has a jukebox at 330, 0, 2. Remove it before setting another one."), shown);
        assertTrue(shown.contains("Jukebox removed from 330, 0, 2."), shown);
        assertTrue(shown.contains("There is no registered jukebox on map 'more_juke'."), shown);
    }

    @Test
    void jukeboxRefusesAnUnknownSong() {
        String shown = TestGame.shown("/zombies map create more_juke2", "/zombies jukebox add nosong", "/zombies jukebox set nosong");
        String folder = FMLPaths.CONFIGDIR.get().resolve("pelvarix/jukebox").toAbsolutePath().toString();
        // A split with limit -1 keeps the trailing empty piece, so n occurrences give n+1 pieces.
        // Two here means both the add and the set forms report the same unknown-song message with
        // the folder path.
        assertEquals(2, shown.split("Unknown song 'nosong'. Put a valid .ogg file in " + folder, -1).length - 1, shown);
    }

    @Test
    void musicPartsAreSetListedAndRemoved() {
        // Runs set, duplicate set, list, remove, list on empty, remove on empty, and finally set
        // while looking at the sky, so each message below comes from exactly one step.
        String shown = TestGame.shown("/zombies map create more_parts", "tp 340.5 0 0.5 0 30", "look 340.5 -0.5 3.5",
                "place minecraft:stone", "look 340.5 0.5 2.5", "/zombies musicparts set", "/zombies musicparts set",
                "/zombies musicparts list", "/zombies musicparts remove", "/zombies musicparts list", "/zombies musicparts remove",
                "look 340.5 30 30", "/zombies musicparts set");
        assertTrue(shown.contains("Jukebox part set at 340, 0, 2."), shown);
        assertTrue(shown.contains("That jukebox part is already registered for this map."), shown);
        assertTrue(shown.contains("Jukebox parts (1): 1: 340, 0, 2"), shown);
        assertTrue(shown.contains("Jukebox part removed from 340, 0, 2."), shown);
        assertTrue(shown.contains("No jukebox parts are registered for this map."), shown);
        assertTrue(shown.contains("There is no registered jukebox part at 340, 0, 2."), shown);
        assertTrue(shown.contains("Look directly at the placed block you want to use as a jukebox part."), shown);
    }

    @Test
    void spawnWeaponsEditorSavesTheKitAndAmmo() throws IOException {
        TestGame.play("/zombies map create more_kit", "give minecraft:bow", "/zombies spawnweapons");
        shiftClick(54);
        // Ammo without a slot number picks the only ranged weapon in the kit, which is slot 1 (the
        // bow).
        String shown = TestGame.shown("close", "/zombies spawnweapons ammo 12");
        assertTrue(shown.contains("Spawn weapons for 'more_kit' saved with 1 occupied slot."), shown);
        assertTrue(shown.contains("Spawn Weapons slot 1 reserve ammo set to 12."), shown);
        // Reopening and closing keeps the reserve of a slot that still holds the same weapon.
        TestGame.play("/zombies spawnweapons open", "close");
        String kit = config("pelvarix/starter_kits/more_kit.json");
        assertTrue(kit.contains("minecraft:bow") && kit.contains("\"reserveAmmo\": 12"), kit);
    }

    @Test
    void spawnWeaponsAmmoNeedsOneRangedWeaponInTheSlot() {
        TestGame.play("/zombies map create more_kit2", "give minecraft:diamond_sword", "/zombies spawnweapons");
        shiftClick(54);
        // With only a sword saved, three commands fail for three reasons: no ranged weapon at all,
        // slot 1 is not ranged, and slot 5 is empty.
        String shown = TestGame.shown("close", "/zombies spawnweapons ammo 10", "/zombies spawnweapons ammo 10 1",
                "/zombies spawnweapons ammo 10 5");
        assertTrue(shown.contains("This map has no ranged spawn weapon configured."), shown);
        assertTrue(shown.contains("Spawn Weapons slot 1 is not a supported ranged weapon."), shown);
        assertTrue(shown.contains("Spawn Weapons slot 5 is empty."), shown);

        // Once the kit holds two ranged weapons, the amount-only form can no longer choose a slot
        // and asks for one.
        TestGame.play("give minecraft:bow", "give minecraft:crossbow", "/zombies spawnweapons");
        shiftClick(54);
        shiftClick(55);
        shown = TestGame.shown("close", "/zombies spawnweapons ammo 10");
        assertTrue(shown.contains("This map has multiple ranged spawn weapons. Use /zombies spawnweapons ammo <amount> <slot>."), shown);
    }

    @Test
    void weaponMultiplierIsSavedForTheHeldBow() throws IOException {
        // The first command runs with an empty hand and must be refused. The second, holding the
        // bow, saves the multiplier under the `item/<id>` key.
        String shown = TestGame.shown("/zombies weapon 7", "give minecraft:bow", "/zombies weapon 7");
        assertTrue(shown.contains("Hold the gun, bow, crossbow, or compatible ranged weapon you want to configure."), shown);
        assertTrue(shown.contains("Bow Max Ammo multiplier set to 7"), shown);
        assertTrue(shown.contains("Config key: item/minecraft:bow"), shown);
        assertTrue(config("pelvarix/weapon_ammo.json").contains("item/minecraft:bow"), config("pelvarix/weapon_ammo.json"));
    }

    @Test
    void trialStationIsSavedRenamedAndForgotten() {
        // The rename argument has leading, inner and trailing spaces; the outer spaces are trimmed
        // and the inner one is kept, giving 'Lab One'.
        String shown = TestGame.shown("/zombies map create more_trial", "tp 350.5 0 0.5 0 30", "look 350.5 -0.5 3.5",
                "place pelvarix:trial_station", "look 350.5 1.5 2.5", "/zombies trials rename  Lab One ", "/zombies trials list");
        assertTrue(shown.contains("Trial Station location saved for map 'more_trial' (1 locations)."), shown);
        assertTrue(shown.contains("Trial Station named 'Lab One' for more_trial."), shown);
        assertTrue(shown.contains("1. Lab One - 350, 0, 2 (minecraft:overworld)"), shown);

        // 65 characters is one over the 64 limit. Breaking the station then removes its saved
        // location, so a later rename has no Trial Station to look at.
        shown = TestGame.shown("/zombies trials rename " + "x".repeat(65), "break", "/zombies trials list",
                "/zombies trials rename Lab");
        assertTrue(shown.contains("Trial location name must be at most 64 characters."), shown);
        assertTrue(shown.contains("Trial Station location removed from map 'more_trial'."), shown);
        assertTrue(shown.contains("No Trial Stations are configured for map 'more_trial'."), shown);
        assertTrue(shown.contains("Look directly at a Trial Station."), shown);
    }

    @Test
    void optionsScreenSavesTheTypedValue() throws IOException {
        try {
            // The click focuses the field, and three backspaces clear its "100" before 150 is
            // typed. The click at (30, 218) is where the screen's save action is expected.
            String shown = TestGame.shown("/zombies options", "screen", "click 400 140", "key backspace", "key backspace",
                    "key backspace", "type 150", "click 30 218");
            assertTrue(shown.contains("editbox \"100\""), shown);
            assertTrue(shown.contains("[Zombies] Config updated."), shown);
            assertTrue(config("pelvarix-common.toml").contains("maxConcurrentZombies = 150"), config("pelvarix-common.toml"));
        } finally {
            // Puts the setting back to 100 and writes the spec to disk, so later tests start from
            // the same value and the same file.
            ZombiesConfig.INSTANCE.maxConcurrentZombies.set(100);
            ZombiesConfig.SPEC.save();
        }
    }

    @Test
    void optionsClampsOutOfRangeAndSkipsTextThatIsNoNumber() {
        try {
            // 99999 is clamped to 200, and reopening the screen shows the stored value of 200.
            String shown = TestGame.shown("/zombies options", "click 400 140", "key backspace", "key backspace", "key backspace",
                    "type 99999", "click 30 218", "/zombies options", "screen");
            assertTrue(shown.contains("editbox \"200\" at 305,133"), shown);
            // Text that is not a number still gives "Config updated.", but the stored value stays
            // at 200 from the step before.
            shown = TestGame.shown("click 400 140", "key backspace", "key backspace", "key backspace", "type abc",
                    "click 30 218", "/zombies options", "screen");
            assertTrue(shown.contains("Config updated."), shown);
            assertTrue(shown.contains("editbox \"200\" at 305,133"), shown);
        } finally {
            ZombiesConfig.INSTANCE.maxConcurrentZombies.set(100);
            ZombiesConfig.SPEC.save();
        }
    }

    @Test
    void optionsPowerupToggleIsFoundBySearchAndSaved() throws IOException {
        try {
            // Opens the powerup page, searches "nuke", toggles its button, saves, then reopens and
            // searches again so the screen dump shows the stored state.
            String shown = TestGame.shown("/zombies options", "click 300 70", "click 380 215", "type nuke", "click 310 140",
                    "click 30 218", "/zombies options", "click 300 70", "click 380 215", "type nuke", "screen");
            assertTrue(shown.contains("text \"Nuke Enabled\" at 12,136"), shown);
            assertTrue(shown.contains("button \"false\" at 305,132"), shown);
            assertTrue(config("pelvarix/powerups.json").contains("\"nuke\": false"), config("pelvarix/powerups.json"));
        } finally {
            // Turns the Nuke powerup back on, since the toggle above writes it to `powerups.json`
            // for every later test.
            PowerupManager.setPowerupEnabled(PowerupManager.PowerupType.NUKE, true);
        }
    }
}
