/*
 * Attaches a pack_a_punch_level item property to each sword and axe item. Its value is
 * TwoByTwoModelBlock.getPackAPunchLevel for the stack, so item models can switch on it.
 */
package com.pelvarix;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.SwordItem;

public final class ZombiePackAPunchSkins {
	public static final ResourceLocation PACK_A_PUNCH_LEVEL_PROPERTY =
		ResourceLocation.fromNamespaceAndPath("pelvarix", "pack_a_punch_level");

	private ZombiePackAPunchSkins() {
	}

	public static void registerVanillaMeleeWeaponProperty() {
		// Only items already in the registry when this runs get the property; other item types are
		// skipped.
		for (var item : BuiltInRegistries.ITEM) {
			if (!(item instanceof SwordItem) && !(item instanceof AxeItem)) {
				continue;
			}
			ItemProperties.register(item, PACK_A_PUNCH_LEVEL_PROPERTY,
				(stack, level, entity, seed) -> TwoByTwoModelBlock.getPackAPunchLevel(stack));
		}
	}
}
