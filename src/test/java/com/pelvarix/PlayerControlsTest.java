/*
 * Drives the player's controls through TestGame input commands (bound keys, held use, scrolling,
 * dragging, clicks and game mode) and checks the outcome in blocks, inventory, saved config files
 * and shown text. A single reset method runs both before and after every test. Config values are
 * saved and restored by hand in try/finally blocks. X (5000) is the x coordinate for the tests
 * that build or move in the world.
 */
package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What a player does with the launcher's controls: bound keys, held use, scroll, drag, game mode, inventory. */
class PlayerControlsTest {
    private static final int X = 5000;

    @BeforeEach
    @AfterEach
    void reset() {
        TestGame.reset();
    }

    private static String blockId(int x, int y, int z) {
        // Reads the registry key of the overworld block at the position, for example
        // "minecraft:air".
        return BuiltInRegistries.BLOCK.getKey(TestGame.game().server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    private static int count(String itemId) {
        return TestGame.game().player.getInventory().countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)));
    }

    /** Gives the item and holds it. */
    private static void hold(String itemId) {
        TestGame.play("give " + itemId);
        // Selects the first inventory slot whose item matches the given one.
        TestGame.play("slot " + TestGame.game().player.getInventory().findSlotMatchingItem(
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId)))));
    }

    @Test
    void fieldUpgradeIsUsedWithItsBoundKey() {
        ClientJobsTest.startGame("pc_upgrade");
        assertTrue(TestGame.shown("/zombies test fieldupgrade").contains("Aether Shroud fully charged."));
        // The field upgrade is charged by the test command first, so pressing its bound key V
        // activates it at once.
        String shown = TestGame.shown("key v", "tick 1");
        assertTrue(shown.contains("[actionbar] Aether Shroud"), shown);
    }

    @Test
    void bowIsDrawnAndShotAtARoundEnemyForPointsAndAnArrow() {
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        // The three values are saved, overridden and restored in finally. 10 points per hit
        // matches the "+10 pts" checked below.
        int hit = c.pointsPerHit.get();
        double health = c.zombieHealthMultiplier.get();
        double damage = c.zombieDamageMultiplier.get();
        c.pointsPerHit.set(10);
        c.zombieHealthMultiplier.set(10.0);
        c.zombieDamageMultiplier.set(0.1);
        try {
            // The map's player spawn is at X, and enemy spawn point 0 is 8 blocks east at X + 8.
            TestGame.play("tp " + X + " 0 0", "/zombies map create pc_bow", "tp " + (X + 8) + " 0 0", "/zombies spawns 0");
            ClientJobsTest.startGame("pc_bow");
            hold("minecraft:bow");
            // A Max Ammo dropped two blocks ahead and walked over fills the bow's reserve.
            TestGame.play("tp " + X + " 0 0 0 0", "/zombies test powerup maxammo", "tp " + X + " 0 2", "tick 2");
            // The player then stands on the enemy's way from the spawn point and waits until it is
            // 6 blocks off: the bow is drawn while it walks on, and the arrow's first tick meets it.
            TestGame.play("tp " + (X + 0.5) + " 0 0.5");
            ServerPlayer player = TestGame.game().player;
            // The bow's reserve after the Max Ammo, used below to check that exactly one arrow is
            // spent.
            int reserve = ZombieWeaponAmmoManager.getReserve(player.getMainHandItem());
            List<Mob> enemies = List.of();
            // Polls for up to 200 ticks until any Mob is within a 6-block inflation of the
            // player's box.
            for (int i = 0; i < 200 && enemies.isEmpty(); i++) {
                enemies = player.serverLevel().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(6));
                TestGame.play("tick 1");
            }
            Mob enemy = enemies.get(0);
            // Aims one block above the enemy's feet, holds use for 20 ticks to draw, and then lets
            // 5 more ticks pass.
            String shown = TestGame.shown("look " + enemy.getX() + " " + (enemy.getY() + 1) + " " + enemy.getZ(), "use 20", "tick 5", "hud");
            assertTrue(shown.contains("minecraft:entity.arrow.shoot") && shown.contains("+10 pts"), shown);
            assertEquals(reserve - 1, ZombieWeaponAmmoManager.getReserve(player.getMainHandItem()), "one arrow used");
        } finally {
            c.pointsPerHit.set(hit);
            c.zombieHealthMultiplier.set(health);
            c.zombieDamageMultiplier.set(damage);
        }
    }

    @Test
    void tomahawkIsChargedWhileUseIsHeldAndThrownOnRelease() {
        ClientJobsTest.startGame("pc_tomahawk");
        hold("pelvarix:tomahawk");
        // Use is held for 20 ticks while aiming ahead; the tomahawk is still in the inventory at
        // that point.
        TestGame.play("look 0 1.5 10", "use 20");
        assertEquals(1, count("pelvarix:tomahawk"), "held while charging");
        TestGame.play("tick 10");
        // Ten ticks after the hold ends, the tomahawk has left the inventory.
        assertEquals(0, count("pelvarix:tomahawk"), "thrown on release");
    }

    @Test
    void optionBelowTheFoldIsReachedByScrollingAndSaved() throws Exception {
        // A known value of 30 lets the test find the edit box by its text.
        ZombiesConfig.INSTANCE.roundDelaySeconds.set(30);
        try {
            // One scroll step down at 200,150 brings the option below the fold into view.
            String shown = TestGame.shown("/zombies options", "scroll 200 150 -1", "screen");
            assertTrue(shown.contains("editbox \"30\" at 305,179"), shown);
            // Clicks the edit box and deletes the two characters of "30". It then types 12 and
            // clicks at 30,218, after which the TOML file must contain the new value.
            TestGame.play("click 400 185", "key backspace", "key backspace", "type 12", "click 30 218");
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix-common.toml")).contains("roundDelaySeconds = 12"));
        } finally {
            // Puts 30 back and saves the spec, so 12 does not persist in the config file.
            ZombiesConfig.INSTANCE.roundDelaySeconds.set(30);
            ZombiesConfig.SPEC.save();
        }
    }

    @Test
    void hudElementIsDraggedAndSaved() throws Exception {
        // The drag from 380,185 to 200,100 moves the element by -180,-85. Its corner goes from
        // 369,182 to 189,97, and the click at 40,223 saves the layout.
        TestGame.play("/zombies hud", "screen", "drag 380 185 200 100", "click 40 223");
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("pelvarix/hud_layout.json"));
        var round = com.google.gson.JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("elements").getAsJsonObject("ROUND_COUNTER");
        // The round counter's corner goes from 369,182 to 189,97 of the 427x240 GUI.
        assertEquals(189 / 427.0, round.get("x").getAsDouble(), 1e-6, json);
        assertEquals(97 / 240.0, round.get("y").getAsDouble(), 1e-6, json);
        TestGame.play("/zombies hud", "click 100 223", "click 40 223");
    }

    @Test
    void barricadeIsTargetedInCreativeAndLookedThroughInSurvival() {
        // Stone goes 4 blocks east and a barricade 3 blocks east, both placed by aiming at the
        // floor, and the view ends on the barricade.
        TestGame.play("tp " + X + " 0 100", "look " + (X + 4.5) + " -0.1 100.5", "place minecraft:stone",
                "look " + (X + 3.5) + " -0.1 100.5", "place pelvarix:barricade_barrier", "look " + (X + 3.5) + " 0.5 100.5");
        // In survival, break passes through the barricade, breaks the stone behind it and leaves
        // the barricade standing.
        TestGame.play("break");
        assertEquals("pelvarix:barricade_barrier", blockId(X + 3, 0, 100), "survival: the look passes through");
        assertEquals("minecraft:air", blockId(X + 4, 0, 100));
        // The stone is replaced and the game mode switched to creative before breaking again at
        // the barricade.
        TestGame.play("look " + (X + 4.5) + " -0.1 100.5", "place minecraft:stone", "/gamemode creative",
                "look " + (X + 3.5) + " 0.5 100.5", "break");
        assertEquals("minecraft:air", blockId(X + 3, 0, 100), "creative with an empty hand: targeted and broken");
        assertEquals("minecraft:stone", blockId(X + 4, 0, 100));
    }

    @Test
    void shieldCannotBeTakenOutOfTheChestSlotDuringAGame() {
        ClientJobsTest.startGame("pc_shield");
        // The tick lets the given shield settle into the chest slot before the inventory screen
        // opens.
        TestGame.play("give pelvarix:zombieshield", "tick 1");
        String shown = TestGame.shown("key e", "tick 1", "screen");
        assertTrue(shown.contains("item 1 Zombie Shield (pelvarix:zombieshield) at 133,63"), shown);
        // The first click lands on the shield's slot at 133,63 plus half a 16-pixel slot (141,71).
        // The second tries to drop it lower in the inventory.
        TestGame.play("click 141 71", "click 141 150", "tick 1");
        ServerPlayer player = TestGame.game().player;
        assertEquals("pelvarix:zombieshield", BuiltInRegistries.ITEM.getKey(player.getItemBySlot(EquipmentSlot.CHEST).getItem()).toString());
        // Only one shield exists, and it is still the one worn in the chest slot.
        assertEquals(1, player.getInventory().countItem(player.getItemBySlot(EquipmentSlot.CHEST).getItem()), "only the worn one");
    }
}
