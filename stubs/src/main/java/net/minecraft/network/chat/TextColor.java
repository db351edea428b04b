// Stand-in for Minecraft 1.21.1: an RGB text colour (optionally named after a ChatFormatting).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class TextColor {
    private final int value;
    @Nullable private final String name;

    private TextColor(int value, @Nullable String name) { this.value = value & 0xFFFFFF; this.name = name; }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    /**
     * Builds a new instance on each call, where Minecraft returns one cached instance per
     * formatting colour; equal values still compare equal.
     */
    @Nullable public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.isColor() && f.getColor() != null ? new TextColor(f.getColor(), f.getName()) : null;
    }

    @Nullable public static TextColor parseColorOrNull(String s) {
        if (s.startsWith("#")) {
            try { return fromRgb(Integer.parseInt(s.substring(1), 16)); } catch (NumberFormatException e) { return null; }
        }
        ChatFormatting f = ChatFormatting.getByName(s);
        return f == null ? null : fromLegacyFormat(f);
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : formatValue(); }
    public String formatValue() { return String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return this == o || o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return Integer.hashCode(value); }
    @Override public String toString() { return serialize(); }
}
