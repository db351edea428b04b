package com.pelvarix;

import net.minecraft.nbt.CompoundTag;

public interface PersistentEntityDataHolder {
	/**
	 * The pelvarix$ prefix keeps this method name distinct from other members on the
	 * implementing types.
	 */
	CompoundTag pelvarix$getPersistentData();
}
