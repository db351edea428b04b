// Stand-in for TaCZ: the gun item renderer: draws the gun in first person (with its running animation) and plays its draw and put-away.
package com.tacz.guns.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public class AnimateGeoItemRenderer {
    private final GunItemRendererWrapper wrapper = new GunItemRendererWrapper();
    private ResourceLocation initialisedGun;
    /** What the renderer does now: "draw", "put_away" (until putAwayEndMs) or nothing. */
    private String phase = "";
    private long putAwayEndMs;

    public static AnimateGeoItemRenderer of(ItemStack stack) {
        return IClientItemExtensions.of(stack).getCustomRenderer() instanceof AnimateGeoItemRenderer renderer ? renderer : null;
    }

    /** Milliseconds the gun takes to be put away. */
    public long getPutAwayTime(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        CommonGunIndex.GunData data = gun == null ? null : gun.getGunData(stack);
        return data == null ? 0L : data.getPutAwayTime();
    }

    public void tryExit(ItemStack stack, long putAwayTimeMs) {
        phase = "put_away";
        putAwayEndMs = System.currentTimeMillis() + putAwayTimeMs;
        initialisedGun = null;
    }

    public void tryInit(ItemStack stack, Player player, float partialTick) {
        IGun gun = IGun.getIGunOrNull(stack);
        initialisedGun = gun == null ? null : gun.getGunId(stack);
        phase = "draw";
    }

    /** True when the gun in the stack is not the one this renderer last drew (it is drawn again first). */
    public boolean needReInit(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun != null && !gun.getGunId(stack).equals(initialisedGun);
    }

    public void renderFirstPerson(LocalPlayer player, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, float partialTick) {
        if (needReInit(stack)) {
            tryInit(stack, player, partialTick);
        }
        if (bufferSource instanceof MultiBufferSource.BufferSource buffers) {
            String animation = TimelessAPI.getGunDisplay(stack).map(display -> display.getAnimationStateMachine().getAnimationController().getAnimation(0))
                    .map(name -> " " + name).orElse("");
            buffers.recordItem(stack.getHoverName().getString() + " [" + wrapper.getTextureLocation(stack) + "] " + phase + animation, 0.0F, 0.0F, 0.0F);
        }
    }

    public String getPhase() {
        return phase;
    }

    public long getPutAwayEndMs() {
        return putAwayEndMs;
    }
}
