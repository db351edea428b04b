// Stand-in for Minecraft 1.21.1: the text font; every character is 6 px wide, lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Measures and wraps text as if every visible character were 6 px wide, while the game uses each
 * glyph's own width. Drawing records only the text and its transformed position, and only into a
 * recording buffer source; the display mode, background colour and light are ignored.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            w += CHAR_WIDTH;
        }
        return w;
    }

    public int width(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean fromTail) {
        if (fromTail) {
            int start = text.length();
            while (start > 0 && width(text.substring(start - 1)) <= maxWidth) start--;
            return text.substring(start);
        }
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Wraps at spaces (or mid-word when one word is too long) so that every line fits maxWidth. */
    public List<String> wrapLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (width(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) lines.add(line.toString());
                line.setLength(0);
                while (width(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = plainSubstrByWidth(word, maxWidth);
                    lines.add(head);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    public List<String> wrapLines(Component text, int maxWidth) {
        return wrapLines(text.getString(), maxWidth);
    }

    public int wordWrapHeight(String text, int maxWidth) {
        return lineHeight * wrapLines(text, maxWidth).size();
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return wordWrapHeight(text.getString(), maxWidth);
    }

    /**
     * Fixed false here; the game takes this from the current language's direction.
     */
    public boolean isBidirectional() {
        return false;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            Vector3f at = pose.transformPosition(x, y, 0, new Vector3f());
            source.recordText(text, at.x(), at.y(), at.z(), color);
        }
        return (int) x + width(text) + (shadow ? 1 : 0);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
