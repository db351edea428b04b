// Stand-in for Minecraft 1.21.1: the current language's translation table.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static final Map<String, String> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Starts with no entries until addEntries or loadFromJson fills it; Minecraft's default loads
     * its bundled en_us table.
     */
    private static volatile Language instance = new Language() {
        @Override public String getOrDefault(String key, String fallback) { return ENTRIES.getOrDefault(key, fallback); }
        @Override public boolean has(String key) { return ENTRIES.containsKey(key); }
        @Override public boolean isDefaultRightToLeft() { return false; }
        @Override public FormattedCharSequence getVisualOrder(FormattedText text) { return FormattedCharSequence.fromText(text); }
    };

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** Host-only: adds translation entries (the launcher loads assets/<ns>/lang/en_us.json here). */
    public static void addEntries(Map<String, String> entries) { ENTRIES.putAll(entries); }

    /** Host-only: reads a lang JSON object (key -> text) and adds its entries. */
    public static void loadFromJson(InputStream in) {
        loadFromJson(in, ENTRIES::put);
    }

    /**
     * Values are kept as read; Minecraft rewrites %d and %f codes to %s and rejects non-string
     * values this skips.
     */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) output.accept(e.getKey(), e.getValue().getAsString());
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);
}
