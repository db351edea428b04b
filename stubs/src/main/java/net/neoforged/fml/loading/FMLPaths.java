// Stand-in for FML: the game's well-known folders.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    MODSDIR,
    CONFIGDIR;

    public Path get() {
        // Recomputed each call from standin.gameDir; FML fixes these paths once at launch.
        Path game = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath().normalize();
        Path path = switch (this) {
            case GAMEDIR -> game;
            case MODSDIR -> game.resolve("mods");
            case CONFIGDIR -> game.resolve("config");
        };
        if (this != GAMEDIR) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return path;
    }

    public Path relative() {
        return GAMEDIR.get().relativize(get());
    }
}
