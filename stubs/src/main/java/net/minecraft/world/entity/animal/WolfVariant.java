// Stand-in for Minecraft 1.21.1: WolfVariant, a wolf's look (its textures).
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public final class WolfVariant {
    private final ResourceLocation wildTexture, tameTexture, angryTexture;
    public WolfVariant(ResourceLocation wild, ResourceLocation tame, ResourceLocation angry) { wildTexture = wild; tameTexture = tame; angryTexture = angry; }
    public ResourceLocation wildTexture() { return wildTexture; }
    public ResourceLocation tameTexture() { return tameTexture; }
    public ResourceLocation angryTexture() { return angryTexture; }
}
