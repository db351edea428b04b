// Stand-in for Minecraft 1.21.1: chat text (contents + style + siblings).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import org.jetbrains.annotations.Nullable;

public interface Component extends FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    FormattedCharSequence getVisualOrderText();

    @Override default String getString() { return FormattedText.super.getString(); }

    default String getString(int maxLength) {
        String s = getString();
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }

    default MutableComponent copy() { return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle()); }

    @Override default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> o = getContents().visit(consumer, style);
        if (o.isPresent()) return o;
        for (Component c : getSiblings()) {
            o = c.visit(consumer, style);
            if (o.isPresent()) return o;
        }
        return Optional.empty();
    }

    @Override default <T> Optional<T> visit(ContentConsumer<T> consumer) {
        Optional<T> o = getContents().visit(consumer);
        if (o.isPresent()) return o;
        for (Component c : getSiblings()) {
            o = c.visit(consumer);
            if (o.isPresent()) return o;
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() { return toFlatList(Style.EMPTY); }

    default List<Component> toFlatList(Style style) {
        List<Component> out = new ArrayList<>();
        visit((s, text) -> { if (!text.isEmpty()) out.add(literal(text).withStyle(s)); return Optional.empty(); }, style);
        return out;
    }

    static Component nullToEmpty(@Nullable String text) { return text != null ? literal(text) : CommonComponents.EMPTY; }

    static MutableComponent literal(String text) { return MutableComponent.create(PlainTextContents.create(text)); }

    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }

    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS)); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    /**
     * In this stub the arguments pass through unchanged, whereas Minecraft's translatableEscape
     * turns any argument that is not a component, number, boolean or string into its string form
     * first.
     */
    static MutableComponent translatableEscape(String key, Object... args) { return translatable(key, args); }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
