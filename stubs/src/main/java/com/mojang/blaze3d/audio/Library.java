// Stand-in for Minecraft 1.21.1: the sound library; hands out silent channels (no sound device).
package com.mojang.blaze3d.audio;

public class Library {
    public static final int MAX_STREAMING = 8;
    public static final int MAX_STATIC = 247;
    private int streaming, statics;

    public Channel acquireChannel(Pool pool) {
        if (pool == Pool.STREAMING ? streaming >= MAX_STREAMING : statics >= MAX_STATIC) return null;
        if (pool == Pool.STREAMING) streaming++; else statics++;
        return new Channel(this, pool);
    }

    public void releaseChannel(Channel channel) {
        // Only decrements the count; the real pool also destroys the channel's source.
        if (channel.pool == Pool.STREAMING) streaming--; else statics--;
    }

    public int activeStreaming() { return streaming; }

    public enum Pool {
        STATIC, STREAMING
    }
}
