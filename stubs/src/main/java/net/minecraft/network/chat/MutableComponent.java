// Stand-in for Minecraft 1.21.1: a component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) { return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY); }

    @Override public ComponentContents getContents() { return contents; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public Style getStyle() { return style; }
    @Override public FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.fromText(this); }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }
    public MutableComponent append(String text) { return append(Component.literal(text)); }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }
    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }
    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }
    public MutableComponent withStyle(ChatFormatting format) { return setStyle(style.applyFormat(format)); }
    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && m.contents.equals(contents) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(contents, style, siblings); }
    /**
     * Gives only the flattened plain text in this stub, whereas Minecraft's
     * MutableComponent.toString describes the contents, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
