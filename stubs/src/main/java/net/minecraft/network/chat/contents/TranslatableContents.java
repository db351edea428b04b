// Stand-in for Minecraft 1.21.1: translated text, looked up in Language when read, with %s / %n$s arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    @Nullable public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    /**
     * Reads Language and parses the pattern again on every visit, where Minecraft keeps the parts
     * until the language changes.
     */
    private List<FormattedText> decompose() {
        Language lang = Language.getInstance();
        String pattern = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0, next = 0;
        while (m.find()) {
            if (m.start() > last) parts.add(FormattedText.of(pattern.substring(last, m.start())));
            last = m.end();
            String type = m.group(2);
            if ("%".equals(type)) { parts.add(FormattedText.of("%")); continue; }
            // Any specifier other than s, including a lone % at the end, stays in the output as
            // literal text; Minecraft instead shows the whole pattern unformatted.
            if (!"s".equals(type)) { parts.add(FormattedText.of(m.group())); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            parts.add(argument(index));
        }
        if (last < pattern.length()) parts.add(FormattedText.of(pattern.substring(last)));
        return parts;
    }

    private FormattedText argument(int index) {
        // An index outside args gives empty text here, where Minecraft falls back to the whole
        // unformatted pattern.
        if (index < 0 || index >= args.length) return FormattedText.of("");
        Object a = args[index];
        if (a instanceof Component c) return c;
        return FormattedText.of(a == null ? "null" : String.valueOf(a));
    }

    @Override public <T> Optional<T> visit(FormattedText.ContentConsumer<T> c) {
        for (FormattedText p : decompose()) { Optional<T> o = p.visit(c); if (o.isPresent()) return o; }
        return Optional.empty();
    }

    @Override public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> c, Style s) {
        for (FormattedText p : decompose()) { Optional<T> o = p.visit(c, s); if (o.isPresent()) return o; }
        return Optional.empty();
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && t.key.equals(key) && java.util.Objects.equals(t.fallback, fallback) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
