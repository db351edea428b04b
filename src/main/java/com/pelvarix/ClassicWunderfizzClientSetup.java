/*
 * On the client, puts the classic Wunderfizz block on the cutout render layer, so fully
 * transparent texels render as holes rather than as opaque pixels. The call is queued with
 * enqueueWork, which runs it on the main thread after parallel mod setup.
 */
package com.pelvarix;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "pelvarix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClassicWunderfizzClientSetup {
    private ClassicWunderfizzClientSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> ItemBlockRenderTypes.setRenderLayer(
                ZombieModelRegistries.CLASSIC_WUNDERFIZZ.get(),
                RenderType.cutout()));
    }
}
