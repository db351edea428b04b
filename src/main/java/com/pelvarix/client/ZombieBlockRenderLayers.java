/*
 * Assigns client render layers to the mod's machine blocks in two batches. The seven blocks in the
 * first call share the layer from class_1921.method_23581, and the five in the second, ending with
 * ELEMPTOP, share the layer from method_23583. register is static and is called from
 * PelvaRixFabricClient during client setup.
 */
package com.pelvarix.client;

import com.pelvarix.ModRegistries;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;

@Environment(EnvType.CLIENT)
public final class ZombieBlockRenderLayers {
    private ZombieBlockRenderLayers() {
    }

    public static void register() {
        BlockRenderLayerMap.INSTANCE.putBlocks(class_1921.method_23581(),
                ModRegistries.QUICK_REVIVE_MACHINE.get(),
                ModRegistries.JUGGERNOG_MACHINE.get(),
                ModRegistries.DOUBLE_TAP_MACHINE.get(),
                ModRegistries.STAMIN_UP_MACHINE.get(),
                ModRegistries.VULTURE_AID_MACHINE.get(),
                ModRegistries.SPEED_COLA_MACHINE.get(),
                ModRegistries.PHD_FLOPPER_MACHINE.get());
        // A block listed in neither call keeps whatever layer it has by default, so a new machine
        // must be added to one of these lists to render in either layer.
        BlockRenderLayerMap.INSTANCE.putBlocks(class_1921.method_23583(),
                ModRegistries.DEADSHOT_DAIQUIRI_MACHINE.get(),
                ModRegistries.BLOOD_WOLF_BITE_MACHINE.get(),
                ModRegistries.WIDOWS_WINE_MACHINE.get(),
                ModRegistries.MULE_KICK_MACHINE.get(),
                ModRegistries.ELEMPTOP.get());
    }
}
