/*
 * Stores each personal-drop entity's visibility flag in ClientZombiesData and applies it to the
 * matching entity in the client level. apply stores the flag, then sets method_5648/method_5834 to
 * false/true when visible or true/false when hidden. tick re-applies the visible pair on each call
 * to every live entity whose id getPersonalDropEntityIds returns.
 */
package com.pelvarix;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;

@Environment(EnvType.CLIENT)
public final class PersonalDropClientVisuals {
	private PersonalDropClientVisuals() {
	}

	public static void apply(int entityId, boolean visible) {
		ClientZombiesData.setPersonalDropVisibility(entityId, visible);
		// The flag is stored before this check, so negative ids still reach ClientZombiesData but
		// are never looked up; with no level or no such entity, only the stored flag changes.
		if (entityId < 0) return;
		class_310 minecraft = class_310.method_1551();
		if (minecraft.field_1687 == null) return;
		class_1297 entity = minecraft.field_1687.method_8469(entityId);
		if (entity == null) return;
		if (visible) {
			applyOwnerVisuals(entity);
		} else {
			entity.method_5648(true);
			entity.method_5834(false);
		}
	}

	public static void tick(class_638 level) {
		if (level == null) return;
		for (Integer entityId : ClientZombiesData.getPersonalDropEntityIds()) {
			if (entityId == null) continue;
			class_1297 entity = level.method_8469(entityId);
			if (entity == null || entity.method_31481()) continue;
			applyOwnerVisuals(entity);
		}
	}

	private static void applyOwnerVisuals(class_1297 entity) {
		entity.method_5648(false);
		entity.method_5834(true);
	}
}
