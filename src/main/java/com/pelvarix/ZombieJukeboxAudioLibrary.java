/*
 * Maps song keys to OGG files in one folder under the mod loader's config directory, and reads,
 * lists and checks those files. A key is trimmed, lowercased and stripped of a trailing ".ogg",
 * then matched against a pattern before any path is built from it. resolveSong is the single gate
 * that hasSong, readSong and listSongKeys go through. It first calls ensureFolder, so the folder
 * and its README exist before any lookup, then requires the file to sit inside the folder, be a
 * regular file and be 1 byte to 64 MiB.
 */
package com.pelvarix;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

public final class ZombieJukeboxAudioLibrary
{
    /**
     * A key starts with a lowercase letter or digit, followed by up to 63 letters, digits,
     * underscores or hyphens, so it is 1 to 64 characters long; "easter_egg_song" matches, while
     * "_song" and "my.song" do not.
     */
    private static final Pattern VALID_KEY =
            Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes, the same cap the client applies when reassembling
     * chunks.
     */
    private static final long MAX_SONG_BYTES = 64L * 1024L * 1024L;
    private static final String README_NAME = "README.txt";

    private ZombieJukeboxAudioLibrary()
    {
    }

    public static Path getSongFolder()
    {
        return FMLPaths.CONFIGDIR.get()
                .resolve("pelvarix")
                .resolve("jukebox");
    }

    /**
     * Failures are logged rather than thrown, so callers carry on and later lookups simply find no
     * songs.
     */
    public static void ensureFolder()
    {
        Path folder = getSongFolder();
        try
        {
            Files.createDirectories(folder);
            Path readme = folder.resolve(README_NAME);
            if (!Files.exists(readme))
            {
                // CREATE_NEW makes the write fail rather than overwrite if the README appears
                // after the exists check; that IOException is logged like any other.
                Files.writeString(
                        readme,
                        "Zombies Mod custom jukebox songs\n\n"
                                + "Place OGG Vorbis files in this folder.\n"
                                + "Valid names use lowercase letters, numbers, underscores, "
                                + "and hyphens.\n"
                                + "Example: custom_song.ogg or easter_egg_song.ogg\n"
                                + "Commands use the filename without .ogg.\n\n"
                                + "Dedicated servers send the selected OGG to joined clients "
                                + "at play time.\n"
                                + "Single-player uses this same config folder through the "
                                + "integrated server.\n",
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW
                );
            }
        }
        catch (IOException exception)
        {
            PelvaRix.LOGGER.error(
                    "Unable to create Zombies jukebox song folder at {}",
                    folder,
                    exception
            );
        }
    }

    /**
     * Lowercases before matching, so "Custom_Song" passes, but whitespace and a ".ogg" suffix are
     * not stripped here, so " song" and "song.ogg" fail.
     */
    public static boolean isValidSongKey(String songKey)
    {
        if (songKey == null)
            return false;

        return VALID_KEY.matcher(songKey.toLowerCase(Locale.ROOT)).matches();
    }

    public static String normalizeSongKey(String songKey)
    {
        if (songKey == null)
            return "";

        // For example, "  Custom_Song.OGG " becomes "custom_song"; only one suffix is removed, so
        // "a.ogg.ogg" becomes "a.ogg", which then fails the pattern.
        String normalized = songKey.trim().toLowerCase(Locale.ROOT);
        if (normalized.endsWith(".ogg"))
            normalized = normalized.substring(0, normalized.length() - 4);

        return normalized;
    }

    /**
     * Returns null for an invalid key, a missing or non-regular file, a path outside the folder, a
     * size of 0 or above the cap, or an error reading the size.
     */
    public static Path resolveSong(String songKey)
    {
        ensureFolder();

        String normalized = normalizeSongKey(songKey);
        if (!isValidSongKey(normalized))
            return null;

        // Both paths are made absolute and normalized so startsWith compares like with like; the
        // key pattern already excludes slashes and dots, and this check is a second guard on
        // containment.
        Path folder = getSongFolder().toAbsolutePath().normalize();
        Path candidate = folder
                .resolve(normalized + ".ogg")
                .toAbsolutePath()
                .normalize();

        if (!candidate.startsWith(folder) || !Files.isRegularFile(candidate))
            return null;

        try
        {
            long size = Files.size(candidate);
            return size > 0L && size <= MAX_SONG_BYTES ? candidate : null;
        }
        catch (IOException ignored)
        {
            return null;
        }
    }

    public static boolean hasSong(String songKey)
    {
        return resolveSong(songKey) != null;
    }

    public static byte[] readSong(String songKey) throws IOException
    {
        Path path = resolveSong(songKey);
        if (path == null)
            throw new IOException(
                    "Unknown or invalid jukebox song '" + songKey + "'."
            );

        // The size is checked again because the file can change after resolveSong returned.
        long size = Files.size(path);
        if (size <= 0L || size > MAX_SONG_BYTES)
            throw new IOException("Jukebox song is empty or larger than 64 MiB.");

        return Files.readAllBytes(path);
    }

    /**
     * Returns a sorted, unmodifiable list; if the scan fails partway, the keys collected so far
     * are still returned.
     */
    public static List<String> listSongKeys()
    {
        ensureFolder();

        List<String> keys = new ArrayList<>();
        Path folder = getSongFolder();

        try (DirectoryStream<Path> stream =
                     Files.newDirectoryStream(folder, "*.ogg"))
        {
            for (Path path : stream)
            {
                if (!Files.isRegularFile(path))
                    continue;

                String fileName = path.getFileName().toString();
                // A bare ".ogg" is skipped because it would leave an empty key.
                if (fileName.length() <= 4)
                    continue;

                String key = fileName
                        .substring(0, fileName.length() - 4)
                        .toLowerCase(Locale.ROOT);

                // The key is lowercased before lookup, so on a case-sensitive filesystem
                // "Song.ogg" gives "song", resolveSong finds no "song.ogg", and the file is left
                // out.
                if (isValidSongKey(key) && resolveSong(key) != null)
                    keys.add(key);
            }
        }
        catch (IOException exception)
        {
            PelvaRix.LOGGER.warn(
                    "Unable to scan Zombies jukebox song folder at {}",
                    folder,
                    exception
            );
        }

        Collections.sort(keys);
        return List.copyOf(keys);
    }
}
