// Stand-in for Minecraft 1.21.1: packed overlay coordinates (hurt flash / white flash).
package net.minecraft.client.renderer.texture;

/**
 * Only the static packing helpers are kept here; unlike Minecraft's class, this stub builds no
 * overlay texture and binds nothing.
 */
public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(0, 10);

    public static int u(float whiteOverlay) {
        return (int) (whiteOverlay * 15.0F);
    }

    public static int v(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float u, boolean hurt) {
        return pack(u(u), v(hurt));
    }
}
