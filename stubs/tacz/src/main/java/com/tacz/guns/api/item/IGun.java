// Stand-in for TaCZ: a gun item; its state (gun id, rounds loaded, dummy reserve and cap, fire mode, heat, attachments, lock) lives in the stack's data.
package com.tacz.guns.api.item;

import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.builder.AttachmentItemBuilder;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.index.CommonIndexes;
import java.util.function.Consumer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public interface IGun {
    ResourceLocation EMPTY_GUN = ResourceLocation.fromNamespaceAndPath("tacz", "empty");

    static IGun getIGunOrNull(ItemStack stack) {
        return stack != null && stack.getItem() instanceof IGun gun ? gun : null;
    }

    private static CompoundTag read(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void write(ItemStack stack, Consumer<CompoundTag> change) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, change);
    }

    default ResourceLocation getGunId(ItemStack gun) {
        String id = read(gun).getString("GunId");
        return id.isEmpty() ? EMPTY_GUN : ResourceLocation.parse(id);
    }

    default void setGunId(ItemStack gun, ResourceLocation id) {
        write(gun, tag -> tag.putString("GunId", id.toString()));
    }

    /** The gun's index entry's data, if its id is in the index. */
    default CommonGunIndex.GunData getGunData(ItemStack gun) {
        CommonGunIndex index = CommonIndexes.GUNS.get(getGunId(gun));
        return index == null ? null : index.getGunData();
    }

    default int getCurrentAmmoCount(ItemStack gun) {
        return read(gun).getInt("GunCurrentAmmoCount");
    }

    default void setCurrentAmmoCount(ItemStack gun, int count) {
        write(gun, tag -> tag.putInt("GunCurrentAmmoCount", Math.max(0, count)));
    }

    default FireMode getFireMode(ItemStack gun) {
        String mode = read(gun).getString("GunFireMode");
        CommonGunIndex.GunData data = getGunData(gun);
        return !mode.isEmpty() ? FireMode.valueOf(mode) : data != null ? data.getFireModes().get(0) : FireMode.UNKNOWN;
    }

    default void setFireMode(ItemStack gun, FireMode mode) {
        write(gun, tag -> tag.putString("GunFireMode", mode.name()));
    }

    /** A gun with a dummy reserve reloads from it; one without reloads from ammo items in the inventory. */
    default boolean useDummyAmmo(ItemStack gun) {
        return read(gun).contains("DummyAmmo");
    }

    default int getDummyAmmoAmount(ItemStack gun) {
        return read(gun).getInt("DummyAmmo");
    }

    default void setDummyAmmoAmount(ItemStack gun, int amount) {
        write(gun, tag -> tag.putInt("DummyAmmo", Math.max(0, amount)));
    }

    default int getMaxDummyAmmoAmount(ItemStack gun) {
        return read(gun).getInt("MaxDummyAmmo");
    }

    default void setMaxDummyAmmoAmount(ItemStack gun, int amount) {
        write(gun, tag -> tag.putInt("MaxDummyAmmo", Math.max(0, amount)));
    }

    default float getHeatAmount(ItemStack gun) {
        return read(gun).getFloat("HeatAmount");
    }

    default void setHeatAmount(ItemStack gun, float heat) {
        write(gun, tag -> tag.putFloat("HeatAmount", heat));
    }

    default boolean isOverheatLocked(ItemStack gun) {
        return read(gun).getBoolean("OverheatLocked");
    }

    default void setOverheatLocked(ItemStack gun, boolean locked) {
        write(gun, tag -> tag.putBoolean("OverheatLocked", locked));
    }

    default boolean hasAttachmentLock(ItemStack gun) {
        return read(gun).getBoolean("AttachmentLock");
    }

    default void setAttachmentLock(ItemStack gun, boolean locked) {
        write(gun, tag -> tag.putBoolean("AttachmentLock", locked));
    }

    default boolean allowAttachmentType(ItemStack gun, AttachmentType type) {
        CommonGunIndex.GunData data = getGunData(gun);
        return data != null && data.allows(type);
    }

    default boolean allowAttachment(ItemStack gun, ItemStack attachment) {
        CommonAttachmentIndex index = AttachmentItem.getIndex(attachment);
        return index != null && allowAttachmentType(gun, index.getType());
    }

    /**
     * The provider is ignored here, and only the attachment's id string is stored per slot, so the
     * stack handed back is a fresh one built from that id. TaCZ instead saves the whole attachment
     * stack on the gun and reads it back as it was.
     */
    default ItemStack getAttachment(HolderLookup.Provider provider, ItemStack gun, AttachmentType type) {
        String id = read(gun).getCompound("Attachments").getString(type.name());
        return id.isEmpty() ? ItemStack.EMPTY : AttachmentItemBuilder.create().setId(ResourceLocation.parse(id)).build();
    }

    /** Puts the attachment in its slot, unless editing is locked or the gun does not take it. */
    default void installAttachment(HolderLookup.Provider provider, ItemStack gun, ItemStack attachment) {
        CommonAttachmentIndex index = AttachmentItem.getIndex(attachment);
        if (index == null || hasAttachmentLock(gun) || !allowAttachment(gun, attachment)) {
            return;
        }
        String id = AttachmentItem.getAttachmentId(attachment).toString();
        write(gun, tag -> {
            CompoundTag slots = tag.getCompound("Attachments");
            slots.putString(index.getType().name(), id);
            tag.put("Attachments", slots);
        });
    }
}
