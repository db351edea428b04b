package com.pelvarix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import standin.Console;
import standin.Launcher;

/**
 * The one game every test plays in: the mod started by the stand-in host's launcher, as the README's start
 * command does, with one op player "Dev".
 */
final class TestGame {
    private static Launcher game;

    private TestGame() {
    }

    static synchronized Launcher game() {
        if (game == null) {
            try {
                Console.sink = line -> { };
                Path dir = Files.createTempDirectory("pelvarix-test");
                // The player's key bindings, read by the client at start: the mod's two unbound keys on V and G, after a
                // line naming no key ("vv"), which the start skips.
                Files.writeString(dir.resolve("options.txt"), "key_key.pelvarix.use_field_upgrade:key.keyboard.vv\n"
                        + "key_key.pelvarix.use_field_upgrade:key.keyboard.v\nkey_key.pelvarix.quick_use_equipment:key.keyboard.g\n");
                game = Launcher.start(dir, "Dev");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return game;
    }

    /**
     * Puts the game back as a test expects to find it: Dev alone and played, no lobby or game, no screen, keys up,
     * no HUD popup or overlay, an empty inventory on hotbar slot 0, survival, no effects, standing at the origin facing south.
     */
    static void reset() {
        Launcher launcher = game();
        ServerPlayer dev = launcher.server.getPlayerList().getPlayerByName("Dev");
        if (launcher.player != dev || launcher.client.player == null) {
            launcher.run("as Dev");
        }
        // One tick while a game still runs lets every manager see it running: some clean up only on the tick a
        // running game stops (e.g. a trial started and stopped without a tick in between stays active).
        KeyMapping.releaseAll();
        launcher.run("tick 1");
        // Stopped while other players are still online, so their inventories come back too.
        launcher.run("/zombies stop");
        launcher.run("close");
        for (ServerPlayer other : List.copyOf(launcher.server.getPlayerList().getPlayers())) {
            if (other != dev) {
                launcher.run("logout " + other.getGameProfile().getName());
            }
        }
        if (InputConstants.isKeyDown(0L, InputConstants.KEY_LSHIFT)) {
            launcher.run("sneak");
        }
        dev.setSprinting(false);
        dev.setGameMode(GameType.SURVIVAL);
        dev.getInventory().clearContent();
        dev.getInventory().selected = 0;
        dev.setHealth(dev.getMaxHealth());
        dev.removeAllEffects();
        launcher.run("tp 0 0 0 0 0");
        launcher.run("tick 2");
        ZombieHUDOverlay.clearTransientState();
        Console.drain();
    }

    /**
     * Where the open screen draws the item labelled so, as "x y" for a click. The map screen shows 45 maps a page,
     * so it is paged on with its "Next page" arrow until the item shows up.
     */
    static String itemAt(String label) {
        Matcher item = Pattern.compile("item \\d+ " + Pattern.quote(label) + " \\(.*\\) at (-?\\d+),(-?\\d+)").matcher("");
        Matcher next = Pattern.compile("item 1 Next page \\(.*\\) at (-?\\d+),(-?\\d+)").matcher("");
        List<String> lines = List.of();
        for (int page = 0; page < 10; page++) {
            lines = play("screen");
            String nextAt = null;
            for (String line : lines) {
                if (item.reset(line).find()) {
                    return (Integer.parseInt(item.group(1)) + 8) + " " + (Integer.parseInt(item.group(2)) + 8);
                }
                if (next.reset(line).find()) {
                    nextAt = (Integer.parseInt(next.group(1)) + 8) + " " + (Integer.parseInt(next.group(2)) + 8);
                }
            }
            if (nextAt == null) {
                break;
            }
            play("click " + nextAt);
        }
        throw new AssertionError(label + " is not on the screen: " + lines);
    }

    /** Runs the lines as the player types them and returns what was shown meanwhile. */
    static List<String> play(String... lines) {
        Launcher launcher = game();
        Console.drain();
        for (String line : lines) {
            launcher.run(line);
        }
        return new ArrayList<>(Console.drain());
    }

    /** What was shown, as one text. */
    static String shown(String... lines) {
        return String.join("\n", play(lines));
    }
}
