// Stand-in for TaCZ: picks the texture a gun is drawn with.
package com.tacz.guns.client.renderer.item;

import com.tacz.guns.api.item.IGun;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GunItemRendererWrapper {
    public ResourceLocation getTextureLocation(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return ResourceLocation.fromNamespaceAndPath("tacz", "textures/gun/" + (gun == null ? "empty" : gun.getGunId(stack).getPath()) + ".png");
    }
}
