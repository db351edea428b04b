// Stand-in for Minecraft 1.21.1: a texture (no GPU id here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected boolean blur;
    protected boolean mipmap;

    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        return System.identityHashCode(this);
    }

    @Override
    public void close() {
    }
}
