/*
 * Registers ELEMPTOP and the three machine blocks from ModRegistries with the render layer
 * returned by class_1921.method_23583(), through Fabric's BlockRenderLayerMap, on the client only.
 */
package com.pelvarix;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;
import net.minecraft.class_2248;

@Environment(EnvType.CLIENT)
public final class ZombieBlockRenderLayers {
	private ZombieBlockRenderLayers() {
	}

	public static void register() {
		BlockRenderLayerMap.INSTANCE.putBlocks(
			class_1921.method_23583(),
			new class_2248[]{
				ModRegistries.ELEMPTOP.get(),
				ModRegistries.BLOOD_WOLF_BITE_MACHINE.get(),
				ModRegistries.WIDOWS_WINE_MACHINE.get(),
				ModRegistries.MULE_KICK_MACHINE.get()});
	}
}
