// Stand-in for Minecraft 1.21.1: the client's shared buffer sources.
package net.minecraft.client.renderer;

/**
 * Unlike Minecraft, this stub has no outline, fixed or section buffers.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public MultiBufferSource.BufferSource crumblingBufferSource() { return crumblingBufferSource; }
}
