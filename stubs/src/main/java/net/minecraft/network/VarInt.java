// Stand-in for Minecraft 1.21.1: variable-length int encoding (7 bits per byte).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {}

    public static int getByteSize(int v) {
        for (int i = 1; i < MAX_VARINT_SIZE; i++) if ((v & -1 << i * 7) == 0) return i;
        return MAX_VARINT_SIZE;
    }

    public static int read(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int v) {
        while ((v & -128) != 0) {
            buf.writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
        return buf;
    }
}
