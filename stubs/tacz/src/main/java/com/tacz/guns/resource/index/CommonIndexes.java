// Stand-in for TaCZ: loads the gun and attachment indexes from the data files under data/tacz/index/ on the class path.
package com.tacz.guns.resource.index;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public final class CommonIndexes {
    public static final Map<ResourceLocation, CommonGunIndex> GUNS = load("guns", CommonGunIndex::new);
    public static final Map<ResourceLocation, CommonAttachmentIndex> ATTACHMENTS = load("attachments", CommonAttachmentIndex::new);

    private CommonIndexes() {
    }

    private static <T> Map<ResourceLocation, T> load(String kind, Function<JsonObject, T> reader) {
        Map<ResourceLocation, T> index = new TreeMap<>();
        String folder = "data/tacz/index/" + kind;
        try {
            // Only files on the class path are read, unlike TaCZ, which loads its gun packs from
            // the game's tacz folder.
            URL url = CommonIndexes.class.getClassLoader().getResource(folder);
            if (url == null) {
                return index;
            }
            URI uri = url.toURI();
            Path dir;
            if ("jar".equals(uri.getScheme())) {
                FileSystem jar;
                try {
                    jar = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    jar = FileSystems.getFileSystem(uri);
                }
                dir = jar.getPath(folder);
            } else {
                dir = Path.of(uri);
            }
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    String name = file.getFileName().toString();
                    try (Reader in = Files.newBufferedReader(file)) {
                        index.put(ResourceLocation.fromNamespaceAndPath("tacz", name.substring(0, name.length() - 5)),
                                reader.apply(JsonParser.parseReader(in).getAsJsonObject()));
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the TaCZ " + kind + " index", e);
        }
        return index;
    }
}
