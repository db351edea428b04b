package com.pelvarix;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
                game = Launcher.start(Files.createTempDirectory("pelvarix-test"), "Dev");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return game;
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
