/*
 * Describes a wall buy: an item frame UUID string, weapon and ammo prices, an ammo amount, and
 * lists of weapon items and ammo items. ItemEntry stores each item as an id and count plus the
 * full stack as SNBT, and converts between that form and ItemStack through the registry lookup.
 * When toStack reads an entry back it tries the SNBT first, then the id and count, and returns an
 * empty stack when neither yields an item.
 */
package com.pelvarix.config;

import com.pelvarix.TaczCompatibility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class WallBuyData {
    public String itemFrameUUID;
    public int weaponCost;
    public int ammoCost;
    public int ammoAmount;
    public List<ItemEntry> weaponItems = new ArrayList<>();
    public List<ItemEntry> ammoItems = new ArrayList<>();

    public WallBuyData() {
    }

    public WallBuyData(String itemFrameUUID) {
        this.itemFrameUUID = itemFrameUUID;
    }

    public static class ItemEntry {
        public String itemId;
        public int count = 1;
        public String stackSnbt = "";

        public ItemEntry() {
        }

        public ItemEntry(String itemId, int count) {
            this(itemId, count, "");
        }

        public ItemEntry(String itemId, int count, String stackSnbt) {
            this.itemId = itemId;
            this.count = Math.max(1, count);
            this.stackSnbt = stackSnbt == null ? "" : stackSnbt;
        }

        /**
         * Works on a copy, so the caller's stack is left as it is. If saving the stack throws, the
         * SNBT stays empty and the entry keeps only the id and count.
         */
        public static ItemEntry fromStack(ItemStack original, HolderLookup.Provider registries) {
            ItemStack stack = original.copy();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            String snbt = "";

            try {
                Tag saved = stack.save(registries);
                snbt = saved.toString();
            } catch (Exception ignored) {
            }

            return new ItemEntry(id.toString(), stack.getCount(), snbt);
        }

        public ItemStack toStack(HolderLookup.Provider registries) {
            // SNBT is used only when it decodes to a non-empty stack; a parse error or an empty
            // result falls through to the id lookup below.
            if (this.stackSnbt != null && !this.stackSnbt.isBlank()) {
                try {
                    CompoundTag tag = TagParser.parseTag(this.stackSnbt);
                    ItemStack decoded = ItemStack.parseOptional(registries, tag);
                    if (!decoded.isEmpty()) {
                        return decoded;
                    }
                } catch (Exception ignored) {
                }
            }

            if (this.itemId == null || this.itemId.isBlank()) {
                return ItemStack.EMPTY;
            }

            try {
                // The item registry gives air for an id it does not know, so such an id yields
                // EMPTY; a malformed id makes ResourceLocation.parse throw, which also yields
                // EMPTY.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(this.itemId));
                if (item == Items.AIR) {
                    return ItemStack.EMPTY;
                }
                // A stored count below 1 still produces a stack of 1.
                return new ItemStack(item, Math.max(1, this.count));
            } catch (Exception ignored) {
                return ItemStack.EMPTY;
            }
        }

        /**
         * Names the decoded stack through TaczCompatibility when one resolves; otherwise it falls
         * back to the raw item id, or to "Unknown Item" when the id is null.
         */
        public String getDisplayName(HolderLookup.Provider registries) {
            ItemStack stack = this.toStack(registries);
            if (!stack.isEmpty()) {
                return TaczCompatibility.getWeaponDisplayName(stack);
            }

            return this.itemId == null ? "Unknown Item" : this.itemId;
        }
    }
}
