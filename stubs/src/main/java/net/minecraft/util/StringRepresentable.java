// Stand-in for Minecraft 1.21.1: something with a serialized name (block-state values, enums).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();

    default String getRemappedEnumConstantName() { return getSerializedName(); }
}
