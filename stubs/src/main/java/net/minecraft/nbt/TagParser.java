// Stand-in for Minecraft 1.21.1: parses SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Recursive-descent SNBT parser that moves one cursor, pos, through a String, where the game's
 * constructor takes a brigadier StringReader. readValue dispatches on the first character, and
 * unquoted tokens are typed by the suffix patterns, falling back to a string.
 */
public class TagParser {
    private static final Pattern DOUBLE_NS = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_S = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String s;
    private int pos;

    public TagParser(String s) { this.s = s; }

    /** Parses a compound; malformed text throws (an unchecked SnbtException in this host). */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        return new TagParser(text).readSingleStruct();
    }

    public CompoundTag readSingleStruct() {
        CompoundTag c = readStruct();
        skipWs();
        if (pos < s.length()) throw error("Unexpected trailing data");
        return c;
    }

    public Tag readValue() {
        skipWs();
        if (pos >= s.length()) throw error("Expected value");
        char c = s.charAt(pos);
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String raw = readUnquoted();
        if (raw.isEmpty()) throw error("Expected value");
        return typed(raw);
    }

    private Tag typed(String raw) {
        try {
            if (FLOAT.matcher(raw).matches()) return FloatTag.valueOf(Float.parseFloat(raw.substring(0, raw.length() - 1)));
            if (BYTE.matcher(raw).matches()) return ByteTag.valueOf(Byte.parseByte(raw.substring(0, raw.length() - 1)));
            if (LONG.matcher(raw).matches()) return LongTag.valueOf(Long.parseLong(raw.substring(0, raw.length() - 1)));
            if (SHORT.matcher(raw).matches()) return ShortTag.valueOf(Short.parseShort(raw.substring(0, raw.length() - 1)));
            if (INT.matcher(raw).matches()) return IntTag.valueOf(Integer.parseInt(raw));
            if (DOUBLE_S.matcher(raw).matches()) return DoubleTag.valueOf(Double.parseDouble(raw.substring(0, raw.length() - 1)));
            if (DOUBLE_NS.matcher(raw).matches()) return DoubleTag.valueOf(Double.parseDouble(raw));
            if ("true".equalsIgnoreCase(raw)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(raw)) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
        }
        return StringTag.valueOf(raw);
    }

    private CompoundTag readStruct() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        while (peek() != '}') {
            skipWs();
            String key = peek() == '"' || peek() == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!comma()) break;
        }
        expect('}');
        return tag;
    }

    private Tag readList() {
        expect('[');
        skipWs();
        if (pos + 1 < s.length() && s.charAt(pos + 1) == ';' && "BIL".indexOf(s.charAt(pos)) >= 0) {
            char kind = s.charAt(pos);
            pos += 2;
            List<Number> nums = new ArrayList<>();
            skipWs();
            while (peek() != ']') {
                Tag t = readValue();
                // Any numeric element is narrowed to the array type, so [B;300] gives 44; the game
                // rejects elements whose tag type differs from the array's.
                if (!(t instanceof NumericTag n)) throw error("Invalid array element");
                nums.add(n.getAsNumber());
                if (!comma()) break;
            }
            expect(']');
            if (kind == 'B') { byte[] b = new byte[nums.size()]; for (int i = 0; i < b.length; i++) b[i] = nums.get(i).byteValue(); return new ByteArrayTag(b); }
            if (kind == 'I') { int[] b = new int[nums.size()]; for (int i = 0; i < b.length; i++) b[i] = nums.get(i).intValue(); return new IntArrayTag(b); }
            long[] b = new long[nums.size()]; for (int i = 0; i < b.length; i++) b[i] = nums.get(i).longValue(); return new LongArrayTag(b);
        }
        ListTag list = new ListTag();
        while (peek() != ']') {
            Tag t = readValue();
            if (!list.addTag(list.size(), t)) throw error("Can't insert mixed types into a list");
            if (!comma()) break;
        }
        expect(']');
        return list;
    }

    private boolean comma() {
        skipWs();
        if (peek() == ',') { pos++; skipWs(); return true; }
        return false;
    }

    private String readQuoted() {
        char q = s.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            // Any escaped character is kept literally, so \n reads as n; the game's reader allows
            // only a backslash or the closing quote there and throws otherwise.
            if (c == '\\' && pos < s.length()) sb.append(s.charAt(pos++));
            else if (c == q) return sb.toString();
            else sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipWs();
        int start = pos;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' || c == '-' || c == '.' || c == '+') pos++;
            else break;
        }
        return s.substring(start, pos);
    }

    private char peek() { skipWs(); return pos < s.length() ? s.charAt(pos) : '\0'; }

    private void expect(char c) {
        skipWs();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private void skipWs() { while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++; }

    private RuntimeException error(String msg) { return new SnbtException(msg + " at position " + pos + ": " + s); }

    public static class SnbtException extends IllegalArgumentException {
        public SnbtException(String msg) { super(msg); }
    }
}
