/*
 * Final class with a private constructor and no other members.
 */
package com.pelvarix;

public final class ZombieSunlightHandler {
    private ZombieSunlightHandler() {}
}
