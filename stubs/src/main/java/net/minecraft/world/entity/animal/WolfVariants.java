// Stand-in for Minecraft 1.21.1: WolfVariants, the keys of the vanilla wolf variants.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WolfVariants {
    public static final ResourceKey<WolfVariant> PALE = key("pale");
    public static final ResourceKey<WolfVariant> SPOTTED = key("spotted");
    public static final ResourceKey<WolfVariant> SNOWY = key("snowy");
    public static final ResourceKey<WolfVariant> BLACK = key("black");
    public static final ResourceKey<WolfVariant> ASHEN = key("ashen");
    public static final ResourceKey<WolfVariant> RUSTY = key("rusty");
    public static final ResourceKey<WolfVariant> WOODS = key("woods");
    public static final ResourceKey<WolfVariant> CHESTNUT = key("chestnut");
    public static final ResourceKey<WolfVariant> STRIPED = key("striped");
    public static final ResourceKey<WolfVariant> DEFAULT = PALE;

    private static ResourceKey<WolfVariant> key(String name) { return ResourceKey.create(Registries.WOLF_VARIANT, ResourceLocation.withDefaultNamespace(name)); }
}
