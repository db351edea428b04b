// Stand-in for Minecraft 1.21.1: Ogg stream; checks the Ogg page header and hands the bytes out in chunks (no decoding).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final byte[] data;
    private int position;
    private boolean closed;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.data = input.readAllBytes();
        if (data.length < 4 || data[0] != 'O' || data[1] != 'g' || data[2] != 'g' || data[3] != 'S') {
            throw new IOException("Failed to read Ogg stream: missing page header");
        }
    }

    @Override
    public AudioFormat getFormat() {
        // Always reports 44.1 kHz, 16-bit, stereo, little-endian here, whatever the file holds;
        // the game takes the rate and channel count from the Vorbis header.
        return new AudioFormat(44100, 16, 2, true, false);
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        if (closed) throw new IOException("Stream closed");
        int n = Math.min(size, data.length - position);
        ByteBuffer out = ByteBuffer.wrap(data, position, Math.max(n, 0)).slice();
        position += Math.max(n, 0);
        return out;
    }

    public int bytesRead() {
        return position;
    }

    @Override
    public void close() throws java.io.IOException {
        closed = true;
    }
}
