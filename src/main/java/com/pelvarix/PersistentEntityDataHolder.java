package com.pelvarix;

import net.minecraft.class_2487;

public interface PersistentEntityDataHolder {
	/**
	 * The pelvarix$ prefix keeps this method name distinct from other members on the
	 * implementing types.
	 */
	class_2487 pelvarix$getPersistentData();
}
