// Stand-in for Minecraft 1.21.1: render state calls; with no GPU they only keep the state values.
package com.mojang.blaze3d.systems;

import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[12];
    private static boolean blend, depthTest = true, cull = true, depthMask = true;

    private RenderSystem() {
    }

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    /**
     * Empty here; the real one sets the standard alpha blend function.
     */
    public static void defaultBlendFunc() { }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableCull() { cull = true; }
    public static void disableCull() { cull = false; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static boolean isBlendEnabled() { return blend; }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int unit, ResourceLocation texture) {
        TEXTURES[unit] = texture;
    }

    public static boolean isOnRenderThread() { return true; }
    public static void assertOnRenderThread() { }
    /**
     * Runs the call at once; the real one queues calls made from other threads.
     */
    public static void recordRenderCall(Runnable call) { call.run(); }
}
