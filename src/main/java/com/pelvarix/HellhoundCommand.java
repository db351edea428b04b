/*
 * Holds no behavior: a final class whose private constructor blocks instantiation.
 */
package com.pelvarix;

public final class HellhoundCommand {

    private HellhoundCommand() {
    }
}
