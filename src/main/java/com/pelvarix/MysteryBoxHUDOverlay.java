/*
 * An empty class that cannot be instantiated, marked deprecated but not for removal.
 */
package com.pelvarix;

@Deprecated(forRemoval = false)
public final class MysteryBoxHUDOverlay {
    private MysteryBoxHUDOverlay() {
    }
}
