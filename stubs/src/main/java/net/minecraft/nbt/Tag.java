// Stand-in for Minecraft 1.21.1: the NBT tag interface.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Tag contract; sizeInBytes defaults to 8, unlike the game's per-type sizes.
 */
public interface Tag {
    int OBJECT_HEADER = 8;
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12,
            TAG_ANY_NUMERIC = 99;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    default String getAsString() { return SnbtWriter.write(this); }

    default int sizeInBytes() { return 8; }
}
