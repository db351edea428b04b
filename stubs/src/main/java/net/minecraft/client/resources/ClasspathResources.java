// Stand-in for Minecraft 1.21.1: the client resource manager, reading assets/<namespace>/<path> from the classpath.
package net.minecraft.client.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResources {
    public record Resource(ResourceLocation location, URL url) {
        public InputStream open() throws IOException {
            return url.openStream();
        }
    }

    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ClasspathResources.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return Optional.ofNullable(url).map(u -> new Resource(location, u));
    }

    public InputStream open(ResourceLocation location) throws IOException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())).open();
    }
}
