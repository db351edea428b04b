/*
 * Maps zombie-mode sound groups to vanilla SoundSource categories, so each group follows the
 * matching volume setting: ambient, records or blocks.
 */
package com.pelvarix;

import net.minecraft.sounds.SoundSource;

public final class ZombieSoundCategories {
    public static final SoundSource ROUND_CHANGE = SoundSource.AMBIENT;
    public static final SoundSource POWERUP = SoundSource.AMBIENT;
    public static final SoundSource HELLHOUND = SoundSource.AMBIENT;
    public static final SoundSource JUKEBOX = SoundSource.RECORDS;
    public static final SoundSource MYSTERY_BOX = SoundSource.BLOCKS;

    private ZombieSoundCategories() {
    }
}
