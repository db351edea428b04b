// Stand-in for Minecraft 1.21.1: one sound channel; streamed audio is read and counted, not played.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import net.minecraft.client.sounds.AudioStream;
import standin.Console;

public class Channel {
    public static final int BUFFER_SIZE = 65536;
    final Library.Pool pool;
    private final Library library;
    private AudioStream stream;
    private boolean playing;
    private boolean stopped;
    private boolean looping;
    private boolean attenuation = true;
    private float volume = 1;
    private float pitch = 1;
    private long bytesRead;

    Channel(Library library, Library.Pool pool) {
        this.library = library;
        this.pool = pool;
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
        pump(4);
    }

    public void updateStream() {
        if (playing && stream != null) pump(1);
    }

    private void pump(int buffers) {
        try {
            for (int i = 0; i < buffers && stream != null; i++) {
                ByteBuffer data = stream.read(BUFFER_SIZE);
                if (data == null || !data.hasRemaining()) {
                    if (playing) stop();
                    return;
                }
                bytesRead += data.remaining();
            }
        } catch (IOException e) {
            stop();
        }
    }

    public void play() {
        playing = true;
        Console.show("", "sound", "stream playing (volume " + volume + ")");
    }

    public void pause() { playing = false; }
    public void unpause() { if (!stopped) playing = true; }

    public void stop() {
        if (stopped) return;
        stopped = true;
        playing = false;
        // Only this stub releases the channel here; the real stop leaves releasing to the pool.
        library.releaseChannel(this);
        Console.show("", "sound", "stream stopped after " + bytesRead + " bytes");
    }

    public boolean playing() { return playing; }
    public boolean stopped() { return stopped; }
    public void setVolume(float volume) { this.volume = volume; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public void disableAttenuation() { attenuation = false; }
    /**
     * The range is ignored here; the real one sets OpenAL's linear attenuation from it.
     */
    public void linearAttenuation(float range) { attenuation = true; }
    /**
     * Empty here; the real one sets OpenAL's source-relative flag.
     */
    public void setRelative(boolean relative) { }
    /**
     * Empty here; the real one sets the OpenAL source position.
     */
    public void setSelfPosition(net.minecraft.world.phys.Vec3 pos) { }
    public long bytesRead() { return bytesRead; }
    public float volume() { return volume; }
}
