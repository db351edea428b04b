/*
 * Keeps per-element HUD placement, scale, opacity, visibility and perk-column settings in a static
 * map, filled from a JSON file in the config directory on first access and written back only by
 * save(). Every public method reaches the map through get(), reset() or resetAll(), and each of
 * these calls ensureLoaded() first, so the file is read before any value is returned or changed.
 * Positions are stored as fractions of the screen in 0..1. A negative value means "use the
 * caller's legacy coordinate". The resolve methods turn these fractions back into clamped pixels
 * for the current screen size, and the rendered scale is also multiplied by a factor taken from
 * the running client's GUI scale.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Static per-element HUD layout, read lazily from config/pelvarix/hud_layout.json on first
 * access. Changes stay in memory until save() is called.
 */
public final class ZombieHudLayout {
    /**
     * The constant names, not the display names, are the JSON keys in save() and ensureLoaded().
     * Renaming a constant drops its saved settings, because valueOf then fails and that entry is
     * skipped on load.
     */
    public enum Element {
        ZOMBIES_REMAINING("Zombies Remaining"),
        ROUND_COUNTER("Round Counter"),
        SCOREBOARD("Tab Scoreboard"),
        PERKS("Perk Icons"),
        POWERUPS("Powerup Timers"),
        TRIAL_HUD("Trial HUD"),
        FIELD_UPGRADE("Field Upgrade"),
        GOBBLEGUMS("Gobblegums"),
        AMMO("Ammo HUD"),
        PLAYER_POINTS("Player Points"),
        POINT_POPUP("Point Popup"),
        INTERACTION_PROMPT("Interaction Prompt"),
        TAB_BUILDABLE_RECIPES("Tab Buildable Recipes"),
        TAB_SCRAP("Tab Scrap");

        private final String displayName;

        Element(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return this.displayName;
        }
    }

    /**
     * Gson writes and reads these fields by reflection, so the field names are the JSON keys.
     * Setting has a no-argument constructor, so keys missing from the file keep the initial values
     * shown here.
     */
    public static final class Setting {
        /**
         * Any negative x or y means no saved position, and the resolve methods fall back to the
         * legacy coordinate.
         */
        private double x = -1.0D;
        private double y = -1.0D;
        private double scale = 1.0D;
        private double opacity = 1.0D;
        private boolean visible = true;
        /**
         * True only after setPixelCenterPosition. While it is true, x and y hold the element's
         * centre rather than its top-left corner, and only the centre-anchored resolvers read it.
         */
        private boolean centerAnchored;
        private int perkColumns = 5;

        public double x() {
            return this.x;
        }

        public double y() {
            return this.y;
        }

        public double scale() {
            return this.scale;
        }

        public double opacity() {
            return this.opacity;
        }

        public boolean visible() {
            return this.visible;
        }

        public int perkColumns() {
            return this.perkColumns;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final EnumMap<Element, Setting> SETTINGS = new EnumMap<>(Element.class);
    /**
     * Set before the file is read, so a failed read is not retried and the defaults stay in place.
     */
    private static boolean loaded;

    private ZombieHudLayout() {
    }

    public static Setting get(Element element) {
        ensureLoaded();
        // Returns the live Setting held in the map, so the setters below change the stored state
        // by mutating it.
        return SETTINGS.computeIfAbsent(element, ignored -> new Setting());
    }

    public static boolean isVisible(Element element) {
        return get(element).visible;
    }

    public static float getScale(Element element) {
        return (float) clamp(get(element).scale, 0.5D, 2.0D);
    }

    public static float getRenderedScale(Element element) {
        // Example: a stored scale of 1.5 with a reference multiplier of 0.5 gives 0.75.
        return getScale(element) * getGuiSizeReferenceMultiplier();
    }

    /**
     * HUD positions and scales are authored against GUI size 4. Returns the
     * ratio of the selected GUI size to that reference (clamped to 0.25..2.0),
     * corrected for the scale Minecraft actually resolved.
     */
    public static float getGuiSizeReferenceMultiplier() {
        int guiSize = getSelectedGuiSize();
        // Example: GUI size 2 gives 2/4 = 0.5. GUI size 8 gives 2.0. GUI size 1 would give 0.25,
        // which is already the floor.
        float desiredVisibleRatio = (float) clamp((double) guiSize / 4.0D, 0.25D, 2.0D);
        return compensateForMinecraftGuiScale(desiredVisibleRatio);
    }

    public static int getSelectedGuiSize() {
        // Stays 4 when there is no client, no options, or any failure caught below.
        int guiSize = 4;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.options != null) {
                Integer configured = minecraft.options.guiScale().get();
                // A configured value of 0 is Minecraft's automatic GUI scale. In that case the
                // size the window actually resolved is used, rounded.
                if (configured != null && configured > 0) {
                    guiSize = configured;
                } else if (minecraft.getWindow() != null) {
                    guiSize = Math.max(1, (int) Math.round(minecraft.getWindow().getGuiScale()));
                }
            }
        } catch (Throwable ignored) {
        }
        return Math.max(1, guiSize);
    }

    public static float compensateForMinecraftGuiScale(float desiredVisibleRatio) {
        // The 0.01 floor keeps the ratio positive even for a zero or negative input.
        double desired = Math.max(0.01D, desiredVisibleRatio);
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.options == null || minecraft.getWindow() == null) {
                // Without a client window, the ratio is returned without correction.
                return (float) desired;
            }

            double currentResolved = Math.max(1.0D, minecraft.getWindow().getGuiScale());
            boolean forceUnicode = Boolean.TRUE.equals(minecraft.options.forceUnicodeFont().get());
            // The scale Minecraft would resolve for GUI size 4 on this window, which is then
            // divided by the scale in effect now. Example: desired 0.5, GUI-4 scale 4, current
            // scale 2 gives 0.5 * 4 / 2 = 1.0.
            int gui4Resolved = Math.max(1, minecraft.getWindow().calculateScale(4, forceUnicode));
            return (float) (desired * (double) gui4Resolved / currentResolved);
        } catch (Throwable ignored) {
            return (float) desired;
        }
    }

    public static int getOpacityPercent(Element element) {
        // Opacity is kept as a fraction and rounded to whole percent. Example: 0.456 becomes 46,
        // and getOpacity then returns 0.46.
        return clampInt((int) Math.round(get(element).opacity * 100.0D), 0, 100);
    }

    public static float getOpacity(Element element) {
        return getOpacityPercent(element) / 100.0F;
    }

    public static boolean isTabElement(Element element) {
        return element == Element.SCOREBOARD
                || element == Element.TAB_BUILDABLE_RECIPES
                || element == Element.TAB_SCRAP;
    }

    public static int getPerkColumns() {
        return Math.max(1, Math.min(32, get(Element.PERKS).perkColumns));
    }

    /**
     * Example: x 0.5, screen 400, element 50 gives 200. x 1.0 gives 400, which is clamped to 350
     * so the element stays on screen. Math.max(0, ...) keeps the upper bound at least 0, so an
     * element wider than the screen lands at 0.
     */
    public static int resolveX(Element element, int screenWidth, int elementWidth, int legacyX) {
        Setting setting = get(element);
        if (setting.x < 0.0D) return legacyX;
        int x = (int) Math.round(setting.x * (double) screenWidth);
        return clampInt(x, 0, Math.max(0, screenWidth - elementWidth));
    }

    public static int resolveY(Element element, int screenHeight, int elementHeight, int legacyY) {
        Setting setting = get(element);
        if (setting.y < 0.0D) return legacyY;
        int y = (int) Math.round(setting.y * (double) screenHeight);
        return clampInt(y, 0, Math.max(0, screenHeight - elementHeight));
    }

    public static void setPixelPosition(Element element, int x, int y, int screenWidth, int screenHeight) {
        Setting setting = get(element);
        // Stores the top-left corner as a fraction of the screen. Math.max(1, ...) avoids dividing
        // by a zero size.
        setting.x = clamp((double) x / (double) Math.max(1, screenWidth), 0.0D, 1.0D);
        setting.y = clamp((double) y / (double) Math.max(1, screenHeight), 0.0D, 1.0D);
        // Clearing the flag makes the centre-anchored resolvers treat the stored point as a
        // top-left corner again, except for INTERACTION_PROMPT, which subtracts half its size
        // either way.
        if (usesCenterAnchor(element)) {
            setting.centerAnchored = false;
        }
    }

    public static boolean usesCenterAnchor(Element element) {
        return element == Element.PLAYER_POINTS || element == Element.INTERACTION_PROMPT;
    }

    /**
     * Unlike resolveX, the legacy position here is clamped to the screen as well.
     */
    public static int resolveCenterAnchoredX(Element element, int screenWidth, int elementWidth, int legacyX) {
        Setting setting = get(element);
        if (setting.x < 0.0D) {
            return clampInt(legacyX, 0, Math.max(0, screenWidth - elementWidth));
        }

        int savedX = (int) Math.round(setting.x * (double) screenWidth);
        // Position saved with setPixelPosition. INTERACTION_PROMPT still treats the saved point as
        // its centre, while other elements treat it as the top-left corner.
        if (!setting.centerAnchored) {
            if (element == Element.INTERACTION_PROMPT) {
                return clampInt(savedX - elementWidth / 2, 0, Math.max(0, screenWidth - elementWidth));
            }
            return clampInt(savedX, 0, Math.max(0, screenWidth - elementWidth));
        }

        int topLeft = savedX - elementWidth / 2;
        if (element == Element.PLAYER_POINTS) {
            // PLAYER_POINTS may hang half off any edge. Example: width 60, screen 400, saved x 0.0
            // gives top-left -30, within the range -30..370, so the element's centre sits on the
            // left edge.
            return clampInt(topLeft, -elementWidth / 2, screenWidth - elementWidth / 2);
        }
        return clampInt(topLeft, 0, Math.max(0, screenWidth - elementWidth));
    }

    /**
     * Same rules as resolveCenterAnchoredX, applied to height.
     */
    public static int resolveCenterAnchoredY(Element element, int screenHeight, int elementHeight, int legacyY) {
        Setting setting = get(element);
        if (setting.y < 0.0D) {
            return clampInt(legacyY, 0, Math.max(0, screenHeight - elementHeight));
        }

        int savedY = (int) Math.round(setting.y * (double) screenHeight);
        if (!setting.centerAnchored) {
            if (element == Element.INTERACTION_PROMPT) {
                return clampInt(savedY - elementHeight / 2, 0, Math.max(0, screenHeight - elementHeight));
            }
            // Other elements treat the saved Y value as the top-left render point.
            return clampInt(savedY, 0, Math.max(0, screenHeight - elementHeight));
        }

        int topLeft = savedY - elementHeight / 2;
        if (element == Element.PLAYER_POINTS) {
            return clampInt(topLeft, -elementHeight / 2, screenHeight - elementHeight / 2);
        }
        return clampInt(topLeft, 0, Math.max(0, screenHeight - elementHeight));
    }

    public static void setPixelCenterPosition(Element element, int centerX, int centerY, int screenWidth, int screenHeight) {
        Setting setting = get(element);
        setting.x = clamp((double) centerX / (double) Math.max(1, screenWidth), 0.0D, 1.0D);
        setting.y = clamp((double) centerY / (double) Math.max(1, screenHeight), 0.0D, 1.0D);
        // The flag is set for any element, but only the two centre-anchored resolvers read it.
        setting.centerAnchored = true;
    }

    public static void setScale(Element element, double scale) {
        get(element).scale = clamp(scale, 0.5D, 2.0D);
    }

    public static void setOpacity(Element element, double opacity) {
        // Rounded to whole percent. Example: 0.333 becomes 33, which is stored as 0.33.
        setOpacityPercent(element, (int) Math.round(opacity * 100.0D));
    }

    public static void setOpacityPercent(Element element, int percent) {
        int clampedPercent = clampInt(percent, 0, 100);
        get(element).opacity = (double) clampedPercent / 100.0D;
    }

    public static void setVisible(Element element, boolean visible) {
        get(element).visible = visible;
    }

    public static void setPerkColumns(int columns) {
        get(Element.PERKS).perkColumns = Math.max(1, Math.min(32, columns));
    }

    /**
     * ensureLoaded runs first so that a later first load cannot overwrite the fresh defaults put
     * here. The reset stays in memory until save().
     */
    public static void reset(Element element) {
        ensureLoaded();
        SETTINGS.put(element, new Setting());
    }

    public static void resetAll() {
        ensureLoaded();
        SETTINGS.clear();
        for (Element element : Element.values()) {
            SETTINGS.put(element, new Setting());
        }
    }

    public static void save() {
        ensureLoaded();
        HudLayoutFile layoutFile = new HudLayoutFile();
        // EnumMap iterates in declaration order, so the file lists elements in that order. Every
        // Setting field is written, including centerAnchored.
        for (Map.Entry<Element, Setting> entry : SETTINGS.entrySet()) {
            layoutFile.elements.put(entry.getKey().name(), entry.getValue());
        }

        File file = getFile();
        try {
            Path parent = file.toPath().getParent();
            if (parent != null) {
                // Creates the pelvarix config folder when it is missing.
                Files.createDirectories(parent);
            }
            try (FileWriter writer = new FileWriter(file)) {
                GSON.toJson(layoutFile, writer);
            }
        } catch (Exception exception) {
            // A failed write is only logged, and the in-memory settings are kept.
            PelvaRix.LOGGER.error("Unable to save HUD layout to {}.", file, exception);
        }
    }

    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;

        // Defaults go in first, so elements missing from the file, or a file that cannot be read,
        // still leave an entry for every element.
        for (Element element : Element.values()) {
            SETTINGS.put(element, new Setting());
        }

        File file = getFile();
        if (!file.isFile()) return;

        try (FileReader reader = new FileReader(file)) {
            HudLayoutFile loadedFile = GSON.fromJson(reader, HudLayoutFile.class);
            // Gson returns null for an empty file, and elements can be null if the JSON sets it
            // so. Either way the defaults stay.
            if (loadedFile == null || loadedFile.elements == null) return;
            for (Map.Entry<String, Setting> entry : loadedFile.elements.entrySet()) {
                try {
                    // Unknown keys make valueOf throw IllegalArgumentException, and that entry is
                    // skipped.
                    Element element = Element.valueOf(entry.getKey());
                    Setting setting = sanitize(entry.getValue());
                    SETTINGS.put(element, setting);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception exception) {
            // A parse or read error is logged, and the defaults put in above are kept.
            PelvaRix.LOGGER.error("Unable to load HUD layout from {}.", file, exception);
        }
    }

    private static Setting sanitize(Setting setting) {
        // A JSON null entry becomes a fresh default Setting.
        if (setting == null) return new Setting();
        // Negative x and y are left unchanged because they mark an unset position. Only real
        // fractions are clamped to 0..1.
        if (setting.x >= 0.0D) setting.x = clamp(setting.x, 0.0D, 1.0D);
        if (setting.y >= 0.0D) setting.y = clamp(setting.y, 0.0D, 1.0D);
        setting.scale = clamp(setting.scale, 0.5D, 2.0D);
        int opacityPercent = clampInt((int) Math.round(setting.opacity * 100.0D), 0, 100);
        setting.opacity = opacityPercent / 100.0D;
        setting.perkColumns = Math.max(1, Math.min(32, setting.perkColumns));
        return setting;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static int clampInt(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static File getFile() {
        // Resolves to config/pelvarix/hud_layout.json under the loader's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("hud_layout.json").toFile();
    }

    /**
     * Root shape of the JSON file: a single "elements" object that maps constant names to Setting
     * objects.
     */
    private static final class HudLayoutFile {
        private Map<String, Setting> elements = new LinkedHashMap<>();
    }
}
