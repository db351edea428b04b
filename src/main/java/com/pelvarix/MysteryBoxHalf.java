/*
 * Two constants, LEFT and RIGHT, whose serialized form is the lowercase name, as used when
 * StringRepresentable values are written out.
 */
package com.pelvarix;

import net.minecraft.util.StringRepresentable;

public enum MysteryBoxHalf implements StringRepresentable {
    LEFT("left"),
    RIGHT("right");

    private final String serializedName;

    MysteryBoxHalf(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return this.serializedName;
    }
}
