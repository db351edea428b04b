// Stand-in for Minecraft 1.21.1: the NBT string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Immutable string tag: getAsString gives the raw text, toString the quoted SNBT.
 */
public class StringTag implements Tag {
    final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public String getAsString() { return value; }
    @Override public String toString() { return SnbtWriter.write(this); }
    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag t && t.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
}
