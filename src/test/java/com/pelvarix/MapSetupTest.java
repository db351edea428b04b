/*
 * Drives an op through the core map setup commands with scripted TestGame steps: creating,
 * selecting, teleporting to and removing maps; spawn points and their door rules; the spawn
 * composition screen and its server-side checks; doors built from a looked-at wall; wall buys; the
 * Mystery Box; and the lock that applies while a game runs. Each test reads the saved map JSON
 * under `config/pelvarix` through `saved` and checks both the chat text and the world blocks.
 * `buildWall` builds a fixed three-plank wall so the door tests can target it, and TestGame is
 * reset around every test.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Map setup by an op: maps, spawn points, the spawn menu, doors, wall buys and the Mystery Box. */
class MapSetupTest {

    /**
     * Runs before and after every test, so maps, open menus or a running game never carry from one
     * test to another.
     */
    @BeforeEach
    @AfterEach
    void leaveTheGameAsFound() {
        TestGame.reset();
    }

    /**
     * Parses a file under `config/pelvarix` as a JSON object. A missing file throws `IOException`,
     * and a file that is not an object throws from `getAsJsonObject`.
     */
    private static JsonObject saved(String file) throws IOException {
        return JsonParser.parseString(Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve(file))).getAsJsonObject();
    }

    private static boolean isPlanks(int x, int y, int z) {
        return TestGame.game().player.serverLevel().getBlockState(new BlockPos(x, y, z)).is(Blocks.OAK_PLANKS);
    }

    /** Stands at (x+0.5, 0, z+0.5) and builds a three-plank wall three blocks east: (x+3,0,z), (x+3,0,z+1), (x+3,1,z). */
    private static void buildWall(int x, int z) {
        // Centre of the column three blocks east. Aiming at y -0.01 hits the ground top under it,
        // aiming at y 1.0 hits the top of the first plank, and the last look leaves the player
        // facing the wall's middle for the door commands.
        double wx = x + 3.5;
        TestGame.play("tp " + (x + 0.5) + " 0 " + (z + 0.5),
                "look " + wx + " -0.01 " + (z + 0.5), "place minecraft:oak_planks",
                "look " + wx + " -0.01 " + (z + 1.5), "place minecraft:oak_planks",
                "look " + wx + " 1.0 " + (z + 0.5), "place minecraft:oak_planks",
                "look " + wx + " 0.5 " + (z + 0.5));
    }

    @Test
    void mapIsCreatedAtTheOpSelectedTeleportedToAndRemoved() throws IOException {
        // The map is created as 'Setup_TP' but is then found as 'setup_tp', so names are matched
        // and saved in lower case.
        String shown = TestGame.shown("tp 310.5 0 310.5", "/zombies map create Setup_TP", "tp 0 0 0",
                "/zombies map teleport setup_tp", "/zombies map select setup_tp", "/zombies map teleport nosuchmap");
        assertTrue(shown.contains("Map 'Setup_TP' created with spawn point at: 310, 0, 310 and selected for editing."), shown);
        assertTrue(shown.contains("Teleported to map 'setup_tp' spawn."), shown);
        assertTrue(shown.contains("Now editing map 'setup_tp'"), shown);
        assertTrue(shown.contains("Map 'nosuchmap' does not exist!"), shown);
        // The spawn is saved as block 310 (see `startPos.x`), and teleport puts the player at the
        // block centre, 310.5.
        assertEquals(310.5, TestGame.game().player.getX());
        assertEquals(310.5, TestGame.game().player.getZ());
        assertEquals(310, saved("setup_tp.json").getAsJsonObject("startPos").get("x").getAsInt());

        shown = TestGame.shown("/zombies map remove setup_tp", "/zombies map remove setup_tp");
        assertTrue(shown.contains("Map 'setup_tp' has been removed."), shown);
        assertTrue(shown.contains("Map 'setup_tp' could not be found."), shown);

        // A map file that cannot be read is left as it is by later edits.
        Path broken = FMLPaths.CONFIGDIR.get().resolve("pelvarix/setup_broken.json");
        // Truncated JSON that cannot be parsed.
        Files.writeString(broken, "{ \"mapName\": \"setup_broken\", \"doors\": [");
        TestGame.play("/zombies map create setup_broken", "/zombies spawns 0", "tick 2");
        // Create and `spawns 0` both touch this map, yet the unreadable file must come back byte
        // for byte.
        assertEquals("{ \"mapName\": \"setup_broken\", \"doors\": [", Files.readString(broken));
    }

    @Test
    void spawnPointsAreSavedWithTheirDoorsListedAndRemoved() throws IOException {
        // Door requirement 0 is the always-active spawn room. `1 power2` means the point opens
        // with door 1 or Power Door 2; each point is saved where the player stands.
        String shown = TestGame.shown("tp 300 0 330", "/zombies map create setup_spawns", "/zombies spawns 0",
                "tp 310 0 330", "/zombies spawns 1 power2", "tp 320 0 330", "/zombies spawns 2", "/zombies spawns list");
        assertTrue(shown.contains("Spawn point saved on map 'setup_spawns' at 310, 0, 330 (1 OR power2)."), shown);
        assertTrue(shown.contains(" - 300, 0, 330 (spawn room (always active))"), shown);
        assertTrue(shown.contains(" - 320, 0, 330 (2)"), shown);
        JsonArray points = saved("setup_spawns.json").getAsJsonArray("spawnPoints");
        assertEquals(3, points.size());

        // Standing 3 blocks off the point at 310 removes that one only.
        shown = TestGame.shown("tp 313 0 330", "/zombies spawns remove", "/zombies spawns list");
        assertTrue(shown.contains("Spawn point removed from map 'setup_spawns'"), shown);
        assertFalse(shown.contains("310, 0, 330"), shown);
        assertTrue(shown.contains("300, 0, 330"), shown);

        // `removeall` must also empty the saved `spawnPoints` array, not just the in-memory list.
        shown = TestGame.shown("/zombies spawns removeall", "/zombies spawns list");
        assertTrue(shown.contains("All spawn points have been cleared for map 'setup_spawns'!"), shown);
        assertTrue(shown.contains("No spawn points saved for map 'setup_spawns'."), shown);
        assertEquals(0, saved("setup_spawns.json").getAsJsonArray("spawnPoints").size());
    }

    @Test
    void spawnPointDoorNamesAreChecked() throws IOException {
        // Each bad argument hits a different rule: a name that is neither a number nor power<n>,
        // route 0 with an alternate door, two equal requirements, and a power number below 1. None
        // of them saves a point.
        String shown = TestGame.shown("tp 300 0 340", "/zombies map create setup_badspawns", "/zombies spawns abc",
                "/zombies spawns 0 1", "/zombies spawns 3 3", "/zombies spawns power0");
        assertTrue(shown.contains("Door names must be a number or power<number>."), shown);
        assertTrue(shown.contains("Route 0 is always active and cannot use an alternate door."), shown);
        assertTrue(shown.contains("The two spawn-point door requirements must be different."), shown);
        assertTrue(shown.contains("Power Door number must be 1 or greater."), shown);
        assertEquals(0, saved("setup_badspawns.json").getAsJsonArray("spawnPoints").size());
    }

    @Test
    void spawnMenuSavesTheEnemiesChosenOnItsScreen() throws IOException {
        String shown = TestGame.shown("/zombies map create setup_menu", "/zombies spawns menu", "screen");
        assertTrue(shown.contains("Spawn Composition - setup_menu"), shown);
        assertTrue(shown.contains("button \"Save & Close\""), shown);

        // Search "chicken", tick its row, raise its weight by one step (100 -> 125), then Save & Close.
        shown = TestGame.shown("click 20 40", "type chicken", "click 15 80", "click 115 97", "screen", "click 200 222");
        // The screen shows the weight as 125 while the file stores 1.25, so the screen value is
        // the saved weight times 100.
        assertTrue(shown.contains("\"125\""), shown);
        assertTrue(shown.contains("1 shown"), shown);
        JsonArray spawns = saved("setup_menu.json").getAsJsonArray("roundEnemySpawns");
        JsonObject chicken = null;
        for (var entry : spawns) {
            if (entry.getAsJsonObject().get("entityId").getAsString().equals("minecraft:chicken")) {
                chicken = entry.getAsJsonObject();
            }
        }
        assertTrue(chicken != null && chicken.get("enabled").getAsBoolean(), spawns.toString());
        assertEquals(1.25, chicken.get("baseWeight").getAsDouble());
        // Saving keeps the other enemy entries, such as the round zombie, next to the edited
        // chicken.
        assertTrue(spawns.toString().contains("pelvarix:round_zombie"), spawns.toString());
    }

    @Test
    void spawnMenuSaveIsCheckedAndClampedByTheServer() throws IOException {
        TestGame.play("/zombies map create setup_clamp");
        // The payload is sent directly rather than through the screen, so the server has to check
        // it alone. It carries a zombie entry with a negative weight, a NaN and tiny or large
        // values, an arrow entry, and an update for a map that does not exist.
        PacketDistributor.sendToServer(new SpawnMenuUpdatePayload("setup_clamp", List.of(
                new SpawnMenuUpdatePayload.Entry("minecraft:zombie", true, -5, 0, 0, false, 50, Double.NaN, 3, 0.001, 1, 1),
                new SpawnMenuUpdatePayload.Entry("minecraft:arrow", true, 1, 0, 1, true, 1, 20, 3, 1, 20, 3))));
        PacketDistributor.sendToServer(new SpawnMenuUpdatePayload("setup_nosuchmap", List.of(
                new SpawnMenuUpdatePayload.Entry("minecraft:zombie", true, 1, 0, 1, true, 1, 20, 3, 1, 20, 3))));
        // One tick lets the server handle both payloads before the file is read.
        TestGame.play("tick");

        JsonArray spawns = saved("setup_clamp.json").getAsJsonArray("roundEnemySpawns");
        // Only the zombie entry is kept, so the arrow entry is rejected. The checks below show
        // each bad value clamped: weight to 0, minimum round to 1, both speeds to 10 and both
        // healths to 20.
        assertEquals(1, spawns.size(), spawns.toString());
        JsonObject zombie = spawns.get(0).getAsJsonObject();
        assertEquals(0.0, zombie.get("baseWeight").getAsDouble());
        assertEquals(1, zombie.get("minimumRound").getAsInt());
        assertEquals(10.0, zombie.get("startSpeed").getAsDouble());
        assertEquals(10.0, zombie.get("maxSpeed").getAsDouble());
        assertEquals(20.0, zombie.get("startHealth").getAsDouble());
        assertEquals(20.0, zombie.get("maxHealth").getAsDouble());
        // An update for an unknown map must not create a file for it.
        assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("pelvarix/setup_nosuchmap.json")));
    }

    @Test
    void doorIsSavedFromTheLookedAtWallAndEdited() throws IOException {
        TestGame.play("/zombies map create setup_door");
        buildWall(300, 350);
        // Create collects the three connected planks of the looked-at wall. `door power 1` then
        // adds a second door, power1, so two doors are saved.
        String shown = TestGame.shown("/zombies door create 1 750", "/zombies door cost 1 500", "/zombies door power 1",
                "/zombies door list");
        assertTrue(shown.contains("Door #1 saved on map 'setup_door' (cost: 750, material: minecraft:oak_planks, blocks: 3)."), shown);
        assertTrue(shown.contains("door 1 cost set to 500."), shown);
        assertTrue(shown.contains("Power Door power1 saved on map 'setup_door'"), shown);
        assertTrue(shown.contains("Doors on 'setup_door': 1 (cost 500, closed, material minecraft:oak_planks) power1 (Power Door, closed"), shown);
        JsonArray doors = saved("setup_door.json").getAsJsonArray("doors");
        assertEquals(2, doors.size());
        assertEquals(3, doors.get(0).getAsJsonObject().getAsJsonArray("blocks").size());

        // power1 is removed by name; the bare `remove` takes the door being looked at, here door
        // 1.
        shown = TestGame.shown("/zombies door remove power1", "/zombies door remove", "/zombies door list");
        assertTrue(shown.contains("power1 removed from map 'setup_door'."), shown);
        assertTrue(shown.contains("door 1 removed from map 'setup_door'."), shown);
        assertTrue(shown.contains("No doors saved on map 'setup_door'."), shown);
    }

    @Test
    void doorCommandsRefuseWhatTheyCannotDo() {
        TestGame.play("/zombies map create setup_baddoor");
        buildWall(300, 360);
        // `door power 2` succeeds on the wall, and the player then looks up. From the sky, create
        // fails the look check, cost 99 finds no door, power2 refuses a point cost, power0 is
        // below 1, and the bare remove has no door in sight.
        String shown = TestGame.shown("/zombies door power 2", "look 303.5 40 360.5", "/zombies door create 1 10",
                "/zombies door cost 99 10", "/zombies door cost power2 5", "/zombies door remove power0",
                "/zombies door remove");
        assertTrue(shown.contains("You must be looking directly at a door material block."), shown);
        assertTrue(shown.contains("No door 99 found on map 'setup_baddoor'."), shown);
        assertTrue(shown.contains("power2 is a Power Door and does not use a point cost."), shown);
        assertTrue(shown.contains("Power Door number must be 1 or greater."), shown);
        assertTrue(shown.contains("Look directly at a configured door and run /zombies door remove."), shown);
    }

    @Test
    void doorsOpenAndCloseByHand() throws IOException {
        TestGame.play("/zombies map create setup_hand");
        buildWall(300, 370);
        // Opening removes the three planks; a second open is refused.
        String shown = TestGame.shown("/zombies door create 1 100", "/zombies door open 1", "/zombies door open 1");
        assertTrue(shown.contains("door 1 opened (3 blocks destroyed)."), shown);
        assertTrue(shown.contains("door 1 is already open."), shown);
        assertFalse(isPlanks(303, 0, 370) || isPlanks(303, 0, 371) || isPlanks(303, 1, 370));

        // Closing puts the planks back, and the checks read the world at the three spots
        // `buildWall` used.
        shown = TestGame.shown("/zombies door close 1", "/zombies door close 1");
        assertTrue(shown.contains("door 1 closed."), shown);
        assertTrue(shown.contains("door 1 is already closed."), shown);
        assertTrue(isPlanks(303, 0, 370) && isPlanks(303, 0, 371) && isPlanks(303, 1, 370));

        shown = TestGame.shown("/zombies door openall");
        assertTrue(shown.contains("All doors on 'setup_hand' have been opened."), shown);
        assertFalse(isPlanks(303, 1, 370));
        // `openall` also writes `open: true` into the saved door, not just the world state.
        assertTrue(saved("setup_hand.json").getAsJsonArray("doors").get(0).getAsJsonObject().get("open").getAsBoolean());
        shown = TestGame.shown("/zombies door closeall");
        assertTrue(shown.contains("All doors on 'setup_hand' have been closed."), shown);
        assertTrue(isPlanks(303, 1, 370));
    }

    @Test
    void wallBuyShowsAndSavesTheWeaponPutInItsEditor() throws IOException {
        // The first remove runs before any wall buy exists. Create puts a frame on the face of the
        // stone at x 303. Looking at x 302.95 stops the ray just short of that face, so it hits
        // the frame for the cost commands.
        String shown = TestGame.shown("tp 300.5 0 380.5", "/zombies map create setup_wall", "/zombies wallbuy remove",
                "look 303.5 -0.01 380.5", "place minecraft:stone", "look 303.5 0.5 380.5", "/zombies wallbuy create",
                "look 302.95 0.5 380.5", "/zombies wallbuy cost weapon 1200", "/zombies wallbuy cost ammo 600");
        assertTrue(shown.contains("You must be looking directly at a wall buy item frame."), shown);
        assertTrue(shown.contains("Wall buy created."), shown);
        assertTrue(shown.contains("Weapon cost set to 1200."), shown);
        ItemFrame frame = assertInstanceOf(ItemFrame.class, TestGame.game().lookedAtEntity());
        // The frame must be invisible and invulnerable, so players cannot see it as a frame or
        // break it.
        assertTrue(frame.isInvisible() && frame.isInvulnerable());

        // The editor is a chest screen: pick the sword up from the first hotbar slot, drop it in the first chest slot, close.
        TestGame.play("give minecraft:diamond_sword");
        // The clicks at (134, 180) and (134, 55) pick up the sword from the screen's first hotbar
        // slot and drop it into the first chest slot. Closing saves the contents and puts the
        // sword on the frame.
        shown = TestGame.shown("/zombies wallbuy open", "click 134 180", "click 134 55", "close");
        assertTrue(shown.contains("[screen] Weapon Wall Buy Contents"), shown);
        assertTrue(shown.contains("weapon wall buy contents saved."), shown);
        assertTrue(frame.getItem().is(Items.DIAMOND_SWORD));
        JsonObject wallBuy = saved("setup_wall.json").getAsJsonArray("wallBuys").get(0).getAsJsonObject();
        assertEquals(1200, wallBuy.get("weaponCost").getAsInt());
        assertEquals(600, wallBuy.get("ammoCost").getAsInt());
        assertTrue(wallBuy.getAsJsonArray("weaponItems").toString().contains("minecraft:diamond_sword"), wallBuy.toString());

        // The tick lets the frame's removal take effect before `isRemoved` is checked.
        shown = TestGame.shown("/zombies wallbuy remove", "tick");
        assertTrue(shown.contains("Wall buy removed."), shown);
        assertTrue(frame.isRemoved());
        assertEquals(0, saved("setup_wall.json").getAsJsonArray("wallBuys").size());
    }

    @Test
    void mysteryBoxSlotsOddsAndCostAreEdited() throws IOException {
        // The first add runs before a box exists. After `drop` empties the hand, the second add
        // has nothing to hold. The bow then goes to slot 1, and the crossbow, held in hotbar slot
        // 1, goes to slot 2.
        String shown = TestGame.shown("tp 300.5 0 390.5", "/zombies map create setup_box", "slot 0",
                "give minecraft:bow", "/zombies mysterybox add 1", "look 303.5 -0.01 390.5", "place pelvarix:mystery_box",
                "drop", "/zombies mysterybox add 1", "give minecraft:bow", "/zombies mysterybox add 1",
                "give minecraft:crossbow", "slot 1", "/zombies mysterybox add 2",
                "/zombies mysterybox odds 1 300", "/zombies mysterybox cost 1200", "/zombies mysterybox list");
        assertTrue(shown.contains("No Mystery Box is registered for this map. Place a Mystery Box first."), shown);
        assertTrue(shown.contains("Hold the item stack you want to add in your main hand."), shown);
        assertTrue(shown.contains("Added item1 (roulette item1) to Slot #1: Bow x1."), shown);
        assertTrue(shown.contains("Added item1 (roulette item1) to Slot #2: Crossbow x1."), shown);
        assertTrue(shown.contains("Cost: 1200 points"), shown);
        // Odds are each weight over the total: 300 / (300 + 10) = 96.77% and 10 / 310 = 3.23%. The
        // crossbow slot keeps its weight of 10 because only slot 1's odds were changed.
        assertTrue(shown.contains("Slot #1 (Bow) [weight 300, 96.77%]"), shown);
        assertTrue(shown.contains("Slot #2 (Crossbow) [weight 10, 3.23%]"), shown);

        shown = TestGame.shown("/zombies mysterybox odds 99", "/zombies mysterybox remove 1", "/zombies mysterybox list");
        assertTrue(shown.contains("Slot #99 does not exist."), shown);
        assertTrue(shown.contains("Removed Slot #1"), shown);
        // Slot numbers are not renumbered after a removal: the crossbow stays Slot #2 and now
        // holds all of the weight, 100.00%.
        assertTrue(shown.contains("Slot #2 (Crossbow) [weight 10, 100.00%]"), shown);
        JsonObject box = saved("mystery_boxes/setup_box.json").getAsJsonArray("boxes").get(0).getAsJsonObject();
        assertEquals(1200, box.get("cost").getAsInt());
        assertEquals(1, box.getAsJsonArray("slots").size());
        // Breaks the placed box so it does not stay in the world.
        TestGame.play("look 303.5 0.5 390.5", "break");
    }

    @Test
    void setupIsLockedWhileAGameRuns() {
        TestGame.play("tp 300.5 0 400.5", "/zombies map create setup_lock");
        try {
            // Open a lobby, click this map's icon where the map screen shows it, join and force-start.
            TestGame.play("/zombies start");
            // `TestGame.itemAt` gives the click position of this map's icon on the lobby map
            // screen.
            String shown = TestGame.shown("click " + TestGame.itemAt("setup_lock"), "/zombies join", "/zombies forcestart");
            assertTrue(shown.contains("Game force-started!"), shown);

            shown = TestGame.shown("/zombies map create setup_locked", "/zombies map remove setup_lock", "/zombies spawns 0",
                    "/zombies door create 1 5", "/zombies wallbuy create", "/zombies spawns list", "/zombies mysterybox list");
            // The five commands that would change setup are each refused with "Game is in
            // progress.", while the two list commands still answer.
            assertEquals(5, shown.split("Game is in progress\\.", -1).length - 1, shown);
            assertTrue(shown.contains("No spawn points saved for map 'setup_lock'."), shown);
            assertTrue(shown.contains("Mystery Box configuration is locked while a game is in progress."), shown);
            assertFalse(Files.exists(FMLPaths.CONFIGDIR.get().resolve("pelvarix/setup_locked.json")));
        } finally {
            // Stops the game even when an assertion fails, so the reset and later tests do not run
            // against a live game.
            TestGame.play("/zombies stop");
        }
    }
}
