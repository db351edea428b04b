/*
 * Holds an item id, a count and the stack's SNBT; the constructor keeps count at least 1 and SNBT
 * non-null.
 */
package com.pelvarix.config;

public class MysteryBoxItemData {
    public String itemId;
    public int count = 1;
    public String stackSnbt = "";

    public MysteryBoxItemData() {
    }

    public MysteryBoxItemData(String itemId, int count, String stackSnbt) {
        this.itemId = itemId;
        this.count = Math.max(1, count);
        this.stackSnbt = stackSnbt == null ? "" : stackSnbt;
    }
}
