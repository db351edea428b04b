// Stand-in for Minecraft 1.21.1: one baked quad: packed vertex ints (position floats first, 8 ints a vertex).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final boolean shade;

    /**
     * This stub drops the sprite argument, unlike Minecraft, which keeps it as the quad's texture.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, Object sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int[] getVertices() { return vertices; }
    public boolean isTinted() { return tintIndex != -1; }
    public int getTintIndex() { return tintIndex; }
    public Direction getDirection() { return direction; }
    public boolean isShade() { return shade; }
}
