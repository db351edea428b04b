/*
 * Plays lobby, game, inventory and admin commands through TestGame script lines. It asserts on the
 * chat, screen and HUD text they produce, on Dev's and a guest's inventory, health and position,
 * and on JSON files under the pelvarix config folder. map() creates each map at its own spot.
 * /zombies start opens a lobby and a map is picked by clicking its icon on the select screen;
 * players then join and /zombies forcestart begins round 1. A second player is logged in by name
 * and driven with "as" lines, and TestGame.reset runs before and after every test.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** B jobs: lobby, game and player commands, played by "Dev" (op) and a second player. */
class LobbyTest {
    /**
     * The second player; guest() logs it in, and "as" lines send the following commands from it.
     */
    private static final String GUEST = "LobbyGuest";

    @BeforeEach
    @AfterEach
    void cleanUp() {
        TestGame.reset();
    }

    /** Creates a map whose spawn is at x, 0, z and comes back to the origin. */
    private static void map(String name, int x, int z) {
        TestGame.play("tp " + x + " 0 " + z, "/zombies map create " + name, "tp 0 0 0");
    }

    /**
     * Forwards to TestGame.itemAt; the result is written after "click " in a script line.
     */
    private static String itemAt(String label) {
        return TestGame.itemAt(label);
    }

    private static ServerPlayer guest() {
        return guest(GUEST);
    }

    /**
     * Runs a login line on every call, then looks the player up on the server by name, so the
     * returned ServerPlayer is whichever one the server holds at that moment.
     */
    private static ServerPlayer guest(String name) {
        TestGame.play("login " + name);
        return TestGame.game().server.getPlayerList().getPlayerByName(name);
    }

    @Test
    void startOpensMapSelectWhereClickingModeAndMapOpensTheLobby() {
        map("lob_pick", 40, 40);
        // /zombies start both opens the map select screen and announces the lobby in chat.
        String opened = TestGame.shown("/zombies start");
        assertTrue(opened.contains("[screen] Select Zombies Map"), opened);
        assertTrue(opened.contains("[Zombies] Lobby opened, [Click here] to join. Map selection in progress."), opened);
        // Grief is clicked before the map, so the map is selected as Grief and joining assigns a
        // team.
        TestGame.play("click " + itemAt("Grief"));
        String picked = TestGame.shown("click " + itemAt("lob_pick"));
        assertTrue(picked.contains("[Zombies] lob_pick (Grief) selected."), picked);
        String joined = TestGame.shown("/zombies join");
        assertTrue(joined.contains("[Grief] Assigned to Team S.A.M."), joined);
        // Joining teleports Dev to the centre of the spawn block: 40 + 0.5 on both axes.
        assertEquals(40.5, TestGame.game().player.getX(), 1e-6);
        assertEquals(40.5, TestGame.game().player.getZ(), 1e-6);
        // Only one lobby or game can be open at a time.
        String again = TestGame.shown("/zombies start");
        assertTrue(again.contains("[Zombies] A game is already active."), again);
    }

    // Right-click edits the display name, right-click with an item on the cursor sets the icon.
    @Test
    void rightClickingAMapIconRenamesItOrSetsItsIcon() throws Exception {
        map("lob_name", 44, 40);
        TestGame.play("/zombies start");
        // The trailing 1 makes this the right-click that starts name editing.
        String editing = TestGame.shown("click " + itemAt("lob_name") + " 1");
        assertTrue(editing.contains("[Zombies] Editing 'lob_name'."), editing);
        // Eight backspaces clear the eight characters of "lob_name" before Crypt is typed.
        TestGame.play("key backspace", "key backspace", "key backspace", "key backspace", "key backspace",
                "key backspace", "key backspace", "key backspace");
        String saved = TestGame.shown("type Crypt", "key enter");
        assertTrue(saved.contains("[Zombies] Map display name updated. Internal ID: lob_name"), saved);
        // The display name is saved in the map's own JSON, while the internal ID stays lob_name.
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix/lob_name.json"));
        assertTrue(json.contains("\"menuDisplayName\": \"Crypt\""), json);

        TestGame.game().player.getInventory().add(new net.minecraft.world.item.ItemStack(Items.DIAMOND));
        // The first click lifts the diamond onto the cursor; right-clicking the map, now listed as
        // Crypt, makes it the icon.
        TestGame.play("click " + itemAt("Diamond"), "click " + itemAt("Crypt") + " 1");
        assertTrue(TestGame.shown("screen").contains("item 1 Crypt (minecraft:diamond)"));
    }

    @Test
    void joiningBacksUpAndClearsTheInventoryAndLeavingGivesItBack() {
        // Both commands answer with a message rather than failing when no lobby exists.
        String noLobby = TestGame.shown("/zombies join");
        assertTrue(noLobby.contains("No lobby is currently open. An admin needs to run /zombies start first."), noLobby);
        String notIn = TestGame.shown("/zombies leave");
        assertTrue(notIn.contains("[Zombies] You aren't currently in a game."), notIn);

        map("lob_join", 48, 40);
        // Three diamonds are backed up on join: the count goes from 3 to 0 in the lobby and back
        // to 3 after leaving.
        TestGame.play("give minecraft:diamond 3", "/zombies start", "close");
        String joined = TestGame.shown("/zombies join");
        // Only "(1/" is matched, so the lobby's capacity does not matter.
        assertTrue(joined.contains("Dev has joined! (1/"), joined);
        assertTrue(joined.contains("Edit your loadout [Click here]"), joined);
        assertEquals(0, TestGame.game().player.getInventory().countItem(Items.DIAMOND));
        String twice = TestGame.shown("/zombies join");
        assertTrue(twice.contains("[Zombies] You have already joined."), twice);

        String left = TestGame.shown("/zombies leave");
        assertTrue(left.contains("You left the game. Your inventory was restored and verified."), left);
        assertEquals(3, TestGame.game().player.getInventory().countItem(Items.DIAMOND));
        // An empty lobby stays open.
        assertTrue(TestGame.shown("/zombies join").contains("has joined!"));
    }

    @Test
    void forceStartBeginsTheGameOnlyForAJoinedPlayerWithAMap() {
        // The checks are met in this order: no lobby, then not joined, then no map selected.
        String noLobby = TestGame.shown("/zombies forcestart");
        assertTrue(noLobby.contains("[Zombies] No lobby is currently open."), noLobby);
        map("lob_force", 52, 40);
        TestGame.play("/zombies start", "close");
        String notJoined = TestGame.shown("/zombies forcestart");
        assertTrue(notJoined.contains("You must be in the lobby (use /zombies join) to force start."), notJoined);
        TestGame.play("/zombies join");
        String noMap = TestGame.shown("/zombies forcestart");
        assertTrue(noMap.contains("Select a map before force-starting the game."), noMap);

        // Stopping closes the lobby that has no map; a fresh start reopens map select so a map can
        // be clicked.
        TestGame.play("/zombies stop", "/zombies start");
        TestGame.play("click " + itemAt("lob_force"), "/zombies join");
        String started = TestGame.shown("/zombies forcestart");
        // A successful force start also begins round 1 within the same command.
        assertTrue(started.contains("[Zombies] Game starting!"), started);
        assertTrue(started.contains("--- ROUND 1 START ---"), started);
        assertTrue(started.contains("[Zombies] Game force-started!"), started);
        // The last player leaving a running match ends it.
        TestGame.play("/zombies leave");
        // Dev was the only player, so after the leave there is no game left to stop.
        assertTrue(TestGame.shown("/zombies stop").contains("[Zombies] No game is currently running."));
    }

    @Test
    void griefTeamsAreChosenInAGriefLobbyAndBothMustBeFilledToStart() {
        // The team command is refused before any lobby exists.
        String outside = TestGame.shown("/zombies team sam");
        assertTrue(outside.contains("[Grief] Team changes are only available in a Grief lobby."), outside);
        map("lob_grief", 56, 40);
        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("Grief"));
        TestGame.play("click " + itemAt("lob_grief"));
        String notJoined = TestGame.shown("/zombies team richtofen");
        assertTrue(notJoined.contains("[Grief] Join the lobby before choosing a team."), notJoined);
        TestGame.play("/zombies join");
        String switched = TestGame.shown("/zombies team richtofen");
        assertTrue(switched.contains("[Grief] You are now on Team Richtofen."), switched);

        // Team S.A.M. is empty: force start closes the whole lobby.
        String empty = TestGame.shown("/zombies forcestart");
        assertTrue(empty.contains("[Grief] Both teams need at least one player before starting."), empty);
        assertTrue(TestGame.shown("/zombies join").contains("No lobby is currently open."));

        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("Grief"));
        TestGame.play("click " + itemAt("lob_grief"), "/zombies join");
        // No team is chosen this time: Dev ends up on Team S.A.M. and the guest on Team Richtofen,
        // so both teams are filled.
        guest();
        TestGame.play("as " + GUEST, "/zombies join", "as Dev");
        String started = TestGame.shown("/zombies forcestart");
        // Each chat line carries the receiving player's name, so both players' messages can be
        // matched in one output.
        assertTrue(started.contains("Dev [chat] [Zombies] Game starting! Your team: Team S.A.M."), started);
        assertTrue(started.contains(GUEST + " [chat] [Zombies] Game starting! Your team: Team Richtofen"), started);
    }

    @Test
    void aParticipantWhoReconnectsRejoinsWithTheirHealth() {
        String noGame = TestGame.shown("/zombies rejoin");
        assertTrue(noGame.contains("No game is currently in progress to rejoin."), noGame);
        map("lob_rejoin", 60, 40);
        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("lob_rejoin"), "/zombies join");
        guest();
        TestGame.play("as " + GUEST, "/zombies join", "as Dev", "/zombies forcestart");
        // Dev is still in the running game, so there is nothing for Dev to rejoin.
        String notEligible = TestGame.shown("/zombies rejoin");
        assertTrue(notEligible.contains("You aren't eligible to rejoin this game."), notEligible);

        // Inside the match the guest is set to 7 health and given a blaze rod, then logs out.
        guest().setHealth(7.0F);
        guest().getInventory().add(new net.minecraft.world.item.ItemStack(Items.BLAZE_ROD));
        TestGame.play("logout " + GUEST);
        // The player found after the new login is checked: health 7 and the one blaze rod came
        // back with the reconnect.
        ServerPlayer back = guest();
        assertEquals(7.0F, back.getHealth(), 1e-4);
        assertEquals(1, back.getInventory().countItem(Items.BLAZE_ROD));
        // Logging in already rejoined the match, so the command has nothing left to do.
        String again = TestGame.shown("as " + GUEST, "/zombies rejoin");
        assertTrue(again.contains("You aren't eligible to rejoin this game."), again);
        // "as" still points at the guest, so this is the guest leaving, and "(1/" shows only Dev
        // remains.
        String left = TestGame.shown("/zombies leave");
        assertTrue(left.contains(GUEST + " has left the game. (1/"), left);
    }

    @Test
    void theHostReplaysAFinishedGameWithItsPlayers() {
        map("lob_replay", 64, 40);
        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("lob_replay"), "/zombies join", "/zombies forcestart");
        ServerPlayer dev = TestGame.game().player;
        TestGame.play();
        // 1000 damage on Dev, the only player, ends the game. The hit is dealt on the server
        // player and not through a script line, so its output is read from standin.Console.drain.
        dev.hurt(dev.damageSources().generic(), 1000.0F);
        String over = String.join("\n", standin.Console.drain());
        assertTrue(over.contains("[Click here] to replay."), over);
        guest();
        // The guest never played this game, and only its host may replay it.
        String other = TestGame.shown("as " + GUEST, "/zombies replay", "as Dev");
        assertTrue(other.contains("Only the host of the finished game can replay it."), other);
        String replay = TestGame.shown("/zombies replay");
        // Only Dev took part, so one player rejoins the replay lobby.
        assertTrue(replay.contains("[Zombies] Replay lobby opened on lob_replay (1 player(s) rejoined)."), replay);
        assertTrue(replay.contains("Dev has joined!"), replay);
    }

    @Test
    void stopEndsTheLobbyAndRestoresInventories() {
        map("lob_stop", 68, 40);
        // Two emeralds go into the backup on join (0 left in the lobby) and return on stop.
        TestGame.play("give minecraft:emerald 2", "/zombies start", "close", "/zombies join");
        assertEquals(0, TestGame.game().player.getInventory().countItem(Items.EMERALD));
        String stopped = TestGame.shown("/zombies stop");
        assertTrue(stopped.contains("[Zombies] Game ended - inventories restored, doors reset."), stopped);
        assertEquals(2, TestGame.game().player.getInventory().countItem(Items.EMERALD));
        // A second stop finds nothing to end.
        String none = TestGame.shown("/zombies stop");
        assertTrue(none.contains("[Zombies] No game is currently running."), none);
    }

    @Test
    void roundCommandsJumpRoundsAndReviveDownedPlayers() {
        String noGame = TestGame.shown("/zombies round skip");
        assertTrue(noGame.contains("[Zombies] No game is currently in progress."), noGame);
        map("lob_round", 72, 40);
        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("lob_round"), "/zombies join");
        ServerPlayer guest = guest();
        TestGame.play("as " + GUEST, "/zombies join", "as Dev", "/zombies forcestart");
        // Dev is still standing, so lethal damage downs the guest instead of ending the game.
        guest.hurt(guest.damageSources().generic(), 1000.0F);
        assertTrue(ZombieSpectateHandler.isDowned(guest.getUUID()));
        String skipped = TestGame.shown("/zombies round skip");
        assertTrue(skipped.contains("--- ROUND 2 START ---"), skipped);
        assertTrue(skipped.contains("[Zombies] Skipped to Round 2!"), skipped);
        // Skipping to the next round revives downed players.
        assertFalse(ZombieSpectateHandler.isDowned(guest.getUUID()));
        // round select jumps straight to the given round and starts it.
        String selected = TestGame.shown("/zombies round select 7");
        assertTrue(selected.contains("--- ROUND 7 START ---"), selected);
        assertTrue(selected.contains("[Zombies] Set and started Round 7!"), selected);
    }

    @Test
    void inventoryToolsReportAndRestoreTheJournal() {
        // A player who never joined a game has no backup: backups stay on disk, so not the guest other tests use.
        guest("LobbyNewcomer");
        String none = TestGame.shown("as LobbyNewcomer", "/zombies inventory restore");
        assertTrue(none.contains("No inventory backup exists at active.nbt."), none);
        // The "as" from the line before still applies, so this runs as the non-op newcomer:
        // restore previous is refused as a bad argument, and then control returns to Dev.
        String notOp = TestGame.shown("/zombies inventory restore previous", "as Dev");
        assertTrue(notOp.contains("Incorrect argument for command"), notOp);

        map("lob_inv", 76, 40);
        // Four gold ingots go into the backup when Dev joins.
        TestGame.play("give minecraft:gold_ingot 4", "/zombies start", "close", "/zombies join");
        String status = TestGame.shown("/zombies inventory status");
        assertTrue(status.contains("[Zombies] Game: ACTIVE /"), status);
        String blocked = TestGame.shown("/zombies inventory emergencyrestore confirm");
        assertTrue(blocked.contains("Emergency recovery is blocked while you are still registered in a Zombies game."), blocked);
        // Plain restore has no in-game guard.
        String restored = TestGame.shown("/zombies inventory restore");
        assertTrue(restored.contains("Inventory restored, verified, saved, and the recovery file was retained."), restored);
        assertEquals(4, TestGame.game().player.getInventory().countItem(Items.GOLD_INGOT));
        assertTrue(TestGame.shown("/zombies inventory status").contains("Game: RESTORED /"));

        // A second join archives the journal as previous.nbt; restore previous brings that inventory back.
        TestGame.play("/zombies leave", "/zombies stop", "/zombies start", "close");
        // The inventory is cleared and one ingot given, so the new backup holds 1 while the
        // archived journal holds 4; restoring previous gives back 4.
        TestGame.game().player.getInventory().clearContent();
        TestGame.play("give minecraft:gold_ingot 1", "/zombies join");
        String previous = TestGame.shown("/zombies inventory restore previous");
        assertTrue(previous.contains("Inventory restored, verified"), previous);
        assertEquals(4, TestGame.game().player.getInventory().countItem(Items.GOLD_INGOT));
    }

    @Test
    void loadoutScreenSavesTheChosenAugmentButIsLockedInAGame() throws Exception {
        // These clicks lead to the Juggernog Augments page, which the next assertion checks.
        TestGame.play("/zombies loadout", "click 110 100", "click 110 100", "click 30 75");
        String page = TestGame.shown("screen");
        assertTrue(page.contains("text \"Juggernog Augments\""), page);
        TestGame.play("click 60 75");
        // Picking the augment writes it at once to augment_loadouts.json as the major choice.
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix/augment_loadouts.json"));
        assertTrue(json.contains("\"major\": \"JUGGERNOG_MAJOR_EXTRA_HEARTS\""), json);
        TestGame.play("click 60 75", "close");

        map("lob_loadout", 80, 40);
        TestGame.play("/zombies start");
        TestGame.play("click " + itemAt("lob_loadout"), "/zombies join", "/zombies forcestart");
        // Once the match runs, /zombies loadout only answers in chat and opens no screen.
        String locked = TestGame.shown("/zombies loadout");
        assertTrue(locked.contains("Changing your loadout during the game is disabled."), locked);
        assertFalse(locked.contains("[screen] Zombies Loadout"), locked);
    }

    @Test
    void hudScreenScalesTheSelectedElementAndSavesTheLayout() throws Exception {
        String opened = TestGame.shown("/zombies hud", "screen");
        assertTrue(opened.contains("[screen] HUD Customization"), opened);
        assertTrue(opened.contains("button \"Done\""), opened);
        TestGame.play("click 375 185", "screen", "click 365 223", "click 40 223");
        // Done closes the screen, and the layout has been written to hud_layout.json.
        assertEquals(null, TestGame.game().client.screen);
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix/hud_layout.json"));
        var round = com.google.gson.JsonParser.parseString(json).getAsJsonObject()
                .getAsJsonObject("elements").getAsJsonObject("ROUND_COUNTER");
        // After the clicks, the ROUND_COUNTER element is saved with scale 1.1.
        assertEquals(1.1, round.get("scale").getAsDouble(), 1e-6, json);
        TestGame.play("/zombies hud", "click 100 223", "click 40 223");
    }

    @Test
    void soundsListsInstalledAndMissingSoundPackFiles() throws Exception {
        // A three-byte nuke.ogg is enough for the file to count as installed.
        Path file = FMLPaths.CONFIGDIR.get().resolve("pelvarix/soundpack/nuke.ogg");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1, 2, 3});
        try {
            String shown = TestGame.shown("/zombies sounds refresh");
            assertTrue(shown.contains("[Zombies] Server soundpack refreshed."), shown);
            // One of sixteen files is present: nuke.ogg is installed, and the others, such as
            // roundstart.ogg, are listed as missing.
            assertTrue(shown.contains("[Zombies] Server soundpack status (1/16 installed)"), shown);
            assertTrue(shown.contains("Installed: nuke.ogg"), shown);
            assertTrue(shown.contains("Missing: roundstart.ogg"), shown);
        } finally {
            // Deleting the file and refreshing again means later tests see the soundpack without
            // it.
            Files.deleteIfExists(file);
            TestGame.play("/zombies sounds refresh");
        }
    }

    @Test
    void freaktofenShowsTheOverlayToTheChosenPlayer() {
        // With no argument, the overlay goes to Dev and is drawn on the HUD as the freaktofen
        // texture.
        assertTrue(TestGame.shown("/freaktofen", "hud").contains("pelvarix:textures/gui/freaktofen.png"));
        String unknown = TestGame.shown("/freaktofen Nobody");
        assertTrue(unknown.contains("No player was found"), unknown);
        guest();
        String notOp = TestGame.shown("as " + GUEST, "/freaktofen Dev");
        // The guest is not an op, so naming a target is refused as a bad argument.
        assertTrue(notOp.contains("Incorrect argument for command"), notOp);
    }

    @Test
    void giveRefusesGameplayOnlyItemsButNotOtherModItems() {
        String refused = TestGame.shown("/give Dev pelvarix:maxammo", "/give @s pelvarix:scrap 5");
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts the
        // refusals: both maxammo and scrap were refused.
        assertEquals(2, refused.split("That Zombies Mod item is gameplay-only and cannot be obtained with /give.", -1).length - 1, refused);
        String given = TestGame.shown("/give Dev pelvarix:grenade 2");
        assertTrue(given.contains("Gave 2"), given);
        assertEquals(2, TestGame.game().player.getInventory().countItem(ModRegistries.GRENADE_ITEM.get()));
        // The refused maxammo never reached the inventory.
        assertEquals(0, TestGame.game().player.getInventory().countItem(ModRegistries.MAX_AMMO_ITEM.get()));
    }
}
