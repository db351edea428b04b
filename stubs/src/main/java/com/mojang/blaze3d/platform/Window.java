// Stand-in for Minecraft 1.21.1: the game window; here a fixed 854x480 framebuffer (427x240 GUI at scale 2).
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 854;
    private final int height = 480;
    private double guiScale = 2;

    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) { guiScale = scale; }
    public double getGuiScale() { return guiScale; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    /**
     * Always 0 here; the real window returns its GLFW handle.
     */
    public long getWindow() { return 0L; }
    public boolean isFullscreen() { return false; }
}
