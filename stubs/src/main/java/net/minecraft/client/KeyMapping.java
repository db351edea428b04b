// Stand-in for Minecraft 1.21.1: a named key binding; the host presses and releases it (no keyboard).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
    }

    public static void click(InputConstants.Key key) {
        // Minecraft looks up a single mapping per key, so one press reaches one mapping; this stub
        // counts the click, and set below changes the state, on every mapping bound to the key.
        for (KeyMapping m : ALL.values()) if (m.key.equals(key) && m.key != InputConstants.UNKNOWN) m.clickCount++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(key) && m.key != InputConstants.UNKNOWN) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isUnbound() { return key == InputConstants.UNKNOWN; }
    public String saveString() { return key.getName(); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    protected void release() {
        clickCount = 0;
        setDown(false);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == -1 ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Minecraft orders categories by a fixed registration order and names by their translated
        // text; this stub compares the raw category and name strings alphabetically.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    /** Host-only: presses (down + one click) or releases this mapping, as a key press would. */
    public void hostPress(boolean down) {
        if (down && !isDown) clickCount++;
        setDown(down);
    }

    /** Host-only: finds a mapping by its name ("key.jump") or by its key's short name ("o", "space"). */
    public static KeyMapping hostFind(String name) {
        KeyMapping m = ALL.get(name);
        if (m != null) return m;
        for (KeyMapping k : ALL.values()) {
            if (k.name.endsWith("." + name) || k.key.getName().equals("key.keyboard." + name)) return k;
        }
        return null;
    }
}
