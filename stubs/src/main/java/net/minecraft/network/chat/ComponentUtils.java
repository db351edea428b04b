// Stand-in for Minecraft 1.21.1: component helpers (plus a host-only legacy-code renderer).
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.ChatFormatting;

public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent wrapInSquareBrackets(Component c) { return Component.translatable("chat.square_brackets", c); }

    public static <T> Component formatList(Collection<? extends T> items, Function<T, Component> f) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T t : items) {
            if (!first) out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            out.append(f.apply(t));
            first = false;
        }
        return out;
    }

    public static MutableComponent mergeStyles(MutableComponent c, Style style) { return c.setStyle(c.getStyle().applyTo(style)); }

    /** Host-only: the text with legacy section-sign codes for each piece's colour and formats. */
    public static String toLegacyString(Component c) {
        StringBuilder sb = new StringBuilder();
        c.visit((style, text) -> {
            if (text.isEmpty()) return Optional.empty();
            sb.append(ChatFormatting.RESET);
            if (style.getColor() != null) {
                // A colour code is added only when the colour exactly matches a named colour; any
                // other RGB colour is written with no colour code.
                for (ChatFormatting f : ChatFormatting.values()) {
                    if (f.isColor() && f.getColor() != null && f.getColor() == style.getColor().getValue()) { sb.append(f); break; }
                }
            }
            if (style.isBold()) sb.append(ChatFormatting.BOLD);
            if (style.isItalic()) sb.append(ChatFormatting.ITALIC);
            if (style.isUnderlined()) sb.append(ChatFormatting.UNDERLINE);
            if (style.isStrikethrough()) sb.append(ChatFormatting.STRIKETHROUGH);
            if (style.isObfuscated()) sb.append(ChatFormatting.OBFUSCATED);
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }
}
