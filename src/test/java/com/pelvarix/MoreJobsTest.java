package com.pelvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvarix.config.ZombiesConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;

/** Jobs without a test elsewhere: scrap, session reset, door hold, self-revive kit, quick use, more equipment, Grief wins, Luna skins. */
class MoreJobsTest {
    private final Map<ModConfigSpec.ConfigValue<Object>, Object> saved = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    private <T> void set(ModConfigSpec.ConfigValue<T> value, T to) {
        saved.putIfAbsent((ModConfigSpec.ConfigValue<Object>) value, value.get());
        value.set(to);
    }

    @BeforeEach
    void start() {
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

    /** Where the open screen draws the item labelled label, as "x y" for a click. */
    private static String itemAt(String label) {
        Matcher m = Pattern.compile("item \\d+ " + Pattern.quote(label) + " \\(.*\\) at (-?\\d+),(-?\\d+)").matcher(TestGame.shown("screen"));
        assertTrue(m.find(), label + " is not on the screen");
        return (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 8);
    }

    /** Opens a lobby on map (spawn at x 0 z), Dev and Bob join, force-started. Grief when grief. */
    private static String startWithBob(String map, int x, int z, boolean grief) {
        TestGame.play("tp " + x + " 0 " + z, "/zombies map create " + map, "/zombies start");
        if (grief) {
            TestGame.play("click " + itemAt("Grief"));
        }
        TestGame.play("click " + itemAt(map), "/zombies join", "login Bob", "as Bob", "/zombies join", "as Dev");
        return TestGame.shown("/zombies forcestart", "tick 2");
    }

    private static ServerPlayer player(String name) {
        return TestGame.game().server.getPlayerList().getPlayerByName(name);
    }

    /** What is shown when a lethal blow lands on the victim, and in the tick after. */
    private static String lethalHit(ServerPlayer victim) {
        Console.drain();
        victim.hurt(victim.damageSources().generic(), 100.0F);
        return String.join("\n", Console.drain()) + "\n" + TestGame.shown("tick 1");
    }

    private static List<Entity> tagged(String tag) {
        ServerPlayer p = TestGame.game().player;
        return p.level().getEntities(p, p.getBoundingBox().inflate(40), e -> e.getTags().contains(tag) && !e.isRemoved());
    }

    @Test
    void c3LunaSkinSpawnsWithItsShippedWolfVariant() {
        ClientJobsTest.startGame("more2_luna");
        String shown = TestGame.shown("/zombies test luna 1");
        assertTrue(shown.contains("[Zombies] Spawned Luna skin 1 for the normal configured Luna duration."), shown);
        ServerPlayer player = TestGame.game().player;
        Wolf luna = (Wolf) player.level().getEntities(player, player.getBoundingBox().inflate(10), e -> e instanceof Wolf).get(0);
        assertTrue(luna.getVariant().is(PelvaRix.loc("luna_amaterasu")), String.valueOf(luna.getVariant()));
    }

    @Test
    void xE6() {
        System.out.println("E6 start: " + startWithBob("more2_grief", 3000, 3000, true));
        System.out.println("E6 hit: " + lethalHit(player("Bob")) + TestGame.shown("tick 2"));
    }

    @Test
    void xG6() {
        set(ZombiesConfig.INSTANCE.multiplayerDoorSplitPaymentEnabled, true);
        TestGame.play("tp 3100 0 3000 0 0", "look 3103.5 -0.1 3000.5", "place minecraft:oak_planks", "look 3103.5 0.5 3000.5", "/zombies map create more2_door");
        System.out.println("G6 door: " + TestGame.shown("/zombies door create 1 100"));
        System.out.println("G6 start: " + startWithBob("more2_door", 3100, 3000, false));
        System.out.println("G6 dev: " + TestGame.shown("tp 3101 0 3000.5", "look 3103.5 0.5 3000.5", "hud", "key f 25"));
        System.out.println("G6 bob: " + TestGame.shown("as Bob", "tp 3101 0 3001", "look 3103.5 0.5 3000.5", "hud", "key f 25", "as Dev"));
        System.out.println("G6 block: " + TestGame.game().player.level().getBlockState(new net.minecraft.core.BlockPos(3103, 0, 3000)));
    }

    @Test
    void xG7() {
        set(ZombiesConfig.INSTANCE.selfReviveKitUseSeconds, 1.0);
        ClientJobsTest.startGame("more2_kit");
        TestGame.play("give pelvarix:selfrvive");
        System.out.println("G7 down: " + lethalHit(TestGame.game().player));
        System.out.println("G7 hold: " + TestGame.shown("key f 25"));
        System.out.println("G7 downed: " + ZombieSpectateHandler.isDowned(TestGame.game().player.getUUID()));
    }

    @Test
    void xG8() {
        ClientJobsTest.startGame("more2_quick");
        KeyMapping key = KeyMapping.hostFind("key.pelvarix.quick_use_equipment");
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_G));
        try {
            ServerPlayer p = TestGame.game().player;
            System.out.println("G8 inv: " + p.getInventory().getItem(0) + " sel " + p.getInventory().selected);
            TestGame.play("slot 5");
            System.out.println("G8 key: " + TestGame.shown("key g", "tick 40"));
            System.out.println("G8 inv: " + p.getInventory().getItem(0));
        } finally {
            key.setKey(InputConstants.UNKNOWN);
        }
    }

    @Test
    void xE17() {
        set(ZombiesConfig.INSTANCE.scrapDropChancePercent, 100.0);
        set(ZombiesConfig.INSTANCE.zombieHealthMultiplier, 0.1);
        set(ZombiesConfig.INSTANCE.zombieDamageMultiplier, 0.0);
        TestGame.play("tp 3200 0 3000", "/zombies map create more2_scrap", "tp 3204 0 3000", "/zombies spawns 0", "tp 3200 0 3000");
        ClientJobsTest.startGame("more2_scrap");
        TestGame.play("tp 3200 0 3000", "give minecraft:diamond_sword", "slot 5", "tick 45");
        net.minecraft.world.entity.Mob z = null;
        for (int i = 0; i < 80 && (z == null || z.distanceTo(TestGame.game().player) > 3); i++) {
            TestGame.play("tick 1");
            for (Entity e : TestGame.game().player.serverLevel().getAllEntities()) if (e instanceof net.minecraft.world.entity.monster.Zombie m && m.isAlive()) z = m;
        }
        System.out.println("E17 z " + z);
        System.out.println("E17 kill: " + TestGame.shown("look " + z.getX() + " " + (z.getY() + 1.5) + " " + z.getZ(), "attack", "tick 1"));
        List<Entity> scrap = tagged("zombies_scrap_drop");
        System.out.println("E17 scrap: " + scrap + " " + TestGame.shown("hud"));
        if (!scrap.isEmpty()) {
            Entity s = scrap.get(0);
            System.out.println("E17 pick: " + TestGame.shown("tp " + s.getX() + " 0 " + s.getZ(), "tick 2", "key tab", "hud"));
        }
    }

    @Test
    void xF6() throws Exception {
        java.nio.file.Path song = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("pelvarix/jukebox/more2_song.ogg");
        java.nio.file.Files.createDirectories(song.getParent());
        java.nio.file.Files.write(song, "OggS-song-bytes".getBytes());
        try {
            System.out.println("F6 play: " + TestGame.shown("/zombies jukebox play more2_song", "tick 2"));
            System.out.println("F6 out: " + TestGame.shown("logout Dev"));
            System.out.println("F6 in: " + TestGame.shown("login Dev", "as Dev", "tick 2"));
        } finally {
            java.nio.file.Files.deleteIfExists(song);
        }
    }

    @Test
    void xD22() {
        ClientJobsTest.startGame("more2_equip");
        ServerPlayer p = TestGame.game().player;
        String[] items = {"pelvarix:widows_wine_grenade", "pelvarix:bouncing_betty", "pelvarix:monkeybomb", "pelvarix:gersh_device",
                "pelvarix:shittyliltramplesteam", "pelvarix:flashbang", "pelvarix:tomahawk", "pelvarix:decoy"};
        int x = 3300;
        for (String item : items) {
            TestGame.play("tp " + x + " 0 3000 0 0", "slot 6", "give " + item, "slot " + p.getInventory().findSlotMatchingItem(
                    new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(item)))));
            String look = item.contains("betty") || item.contains("trample") ? "look " + x + ".5 -1 3002.5" : "look " + x + ".5 2 3010";
            System.out.println("D22 " + item + " held " + p.getMainHandItem() + ": " + TestGame.shown(look, "use", "tick 5"));
            StringBuilder tags = new StringBuilder();
            for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(30), e -> !e.getTags().isEmpty())) tags.append(e.getTags()).append(' ');
            System.out.println("D22 " + item + " tags " + tags + " after40: " + TestGame.shown("tick 40"));
            x += 40;
        }
    }
}
