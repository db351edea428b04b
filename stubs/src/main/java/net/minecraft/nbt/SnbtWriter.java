// Stand-in for Minecraft 1.21.1: SNBT text writer used by the tags' toString/getAsString (host helper).
package net.minecraft.nbt;

import java.util.regex.Pattern;

/**
 * Renders a tag as one-line SNBT, recursing into compounds and lists.
 */
final class SnbtWriter {
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9._+-]+");

    private SnbtWriter() {}

    static String write(Tag tag) {
        StringBuilder sb = new StringBuilder();
        append(sb, tag);
        return sb.toString();
    }

    /**
     * Always double-quoted; the game uses single quotes when the text's first quote character is a
     * double quote.
     */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void append(StringBuilder sb, Tag tag) {
        if (tag instanceof CompoundTag c) {
            sb.append('{');
            boolean first = true;
            // Keys keep the compound's own order; the game's writer sorts them.
            for (String k : c.getAllKeys()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(PLAIN.matcher(k).matches() ? k : quote(k)).append(':');
                append(sb, c.get(k));
            }
            sb.append('}');
        } else if (tag instanceof ListTag l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                append(sb, l.get(i));
            }
            sb.append(']');
        } else if (tag instanceof ByteArrayTag a) {
            sb.append("[B;");
            byte[] v = a.getAsByteArray();
            for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]).append('B');
            sb.append(']');
        } else if (tag instanceof IntArrayTag a) {
            sb.append("[I;");
            int[] v = a.getAsIntArray();
            for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]);
            sb.append(']');
        } else if (tag instanceof LongArrayTag a) {
            sb.append("[L;");
            long[] v = a.getAsLongArray();
            for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "," : "").append(v[i]).append('L');
            sb.append(']');
        } else if (tag instanceof StringTag s) {
            sb.append(quote(s.value));
        } else if (tag instanceof ByteTag b) {
            sb.append(b.getAsByte()).append('b');
        } else if (tag instanceof ShortTag s) {
            sb.append(s.getAsShort()).append('s');
        } else if (tag instanceof IntTag i) {
            sb.append(i.getAsInt());
        } else if (tag instanceof LongTag l) {
            sb.append(l.getAsLong()).append('L');
        } else if (tag instanceof FloatTag f) {
            sb.append(f.getAsFloat()).append('f');
        } else if (tag instanceof DoubleTag d) {
            sb.append(d.getAsDouble()).append('d');
        } else if (tag instanceof EndTag) {
            sb.append("END");
        }
    }
}
