// Stand-in for Minecraft 1.21.1: key codes (GLFW values) and named keys; key state is set by the host.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71,
            KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78, KEY_O = 79, KEY_P = 80,
            KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85, KEY_V = 86, KEY_W = 87, KEY_X = 88, KEY_Y = 89,
            KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
            KEY_INSERT = 260, KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265,
            KEY_PAGEUP = 266, KEY_PAGEDOWN = 267, KEY_HOME = 268, KEY_END = 269, KEY_NUMPADENTER = 335,
            KEY_LSHIFT = 340, KEY_LCONTROL = 341, KEY_LALT = 342, KEY_RSHIFT = 344, KEY_RCONTROL = 345, KEY_RALT = 346;
    public static final int KEY_F1 = 290, KEY_F2 = 291, KEY_F3 = 292, KEY_F5 = 294, KEY_F11 = 300;
    public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
    public static final int PRESS = 1, RELEASE = 0, REPEAT = 2;
    private static final Set<Integer> DOWN = new HashSet<>();
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Integer, String> SPECIAL = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    static {
        SPECIAL.put(KEY_SPACE, "space"); SPECIAL.put(KEY_ESCAPE, "escape"); SPECIAL.put(KEY_RETURN, "enter");
        SPECIAL.put(KEY_TAB, "tab"); SPECIAL.put(KEY_BACKSPACE, "backspace"); SPECIAL.put(KEY_DELETE, "delete");
        SPECIAL.put(KEY_RIGHT, "right"); SPECIAL.put(KEY_LEFT, "left"); SPECIAL.put(KEY_DOWN, "down");
        SPECIAL.put(KEY_UP, "up"); SPECIAL.put(KEY_HOME, "home"); SPECIAL.put(KEY_END, "end");
        SPECIAL.put(KEY_LSHIFT, "left.shift"); SPECIAL.put(KEY_RSHIFT, "right.shift");
        SPECIAL.put(KEY_LCONTROL, "left.control"); SPECIAL.put(KEY_RCONTROL, "right.control");
        SPECIAL.put(KEY_LALT, "left.alt"); SPECIAL.put(KEY_RALT, "right.alt");
        SPECIAL.put(KEY_PAGEUP, "page.up"); SPECIAL.put(KEY_PAGEDOWN, "page.down");
        for (int i = 0; i < 12; i++) SPECIAL.put(KEY_F1 + i, "f" + (i + 1));
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) return key;
        for (Type type : Type.values()) {
            for (int code = -1; code < 350; code++) {
                // The real method parses the number after the type's prefix; this one tries codes
                // -1 to 349 in each type and creates keys as it goes.
                if (type.getOrCreate(code).getName().equals(name)) return type.getOrCreate(code);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public static boolean isKeyDown(long window, int key) {
        // The window is ignored here; the real method asks GLFW for that window's key.
        return DOWN.contains(key);
    }

    /** Host-only: the stand-in keyboard (there is no window). */
    public static void hostSetKeyDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    static String nameOf(Type type, int value) {
        if (value == -1) return "key.keyboard.unknown";
        return switch (type) {
            case MOUSE -> "key.mouse." + (value == 0 ? "left" : value == 1 ? "right" : value == 2 ? "middle" : String.valueOf(value + 1));
            case SCANCODE -> "scancode." + value;
            // Printable codes take their lower-cased character as the name, giving punctuation
            // names such as key.keyboard.[ where the real table has words like
            // key.keyboard.left.bracket.
            case KEYSYM -> "key.keyboard." + (SPECIAL.containsKey(value) ? SPECIAL.get(value)
                    : (value >= 32 && value < 127 ? String.valueOf((char) Character.toLowerCase(value)) : "unknown." + value));
        };
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(nameOf(this, value), this, value);
                keys.put(value, key);
                BY_NAME.putIfAbsent(key.getName(), key);
            }
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            if (value == -1) return Component.literal("Not bound");
            // Builds a literal from the name's last part (key.keyboard.left.shift gives Shift, and
            // -1 gives Not bound); the real key gives a translatable or platform key name.
            return Component.literal(last.length() == 1 ? last.toUpperCase() : Character.toUpperCase(last.charAt(0)) + last.substring(1));
        }

        @Override
        public String toString() { return name; }
    }
}
