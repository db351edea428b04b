// Stand-in for Minecraft 1.21.1: vanilla item tags (members chosen by id in this host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> STAIRS = create("stairs");
    public static final TagKey<Item> SLABS = create("slabs");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> PLANKS = create("planks");

    static {
        // Tool and arrow tags match only vanilla ids here, while the block-item tags below match
        // any namespace; the game reads all of them from data packs.
        TagKey.addRule(SWORDS, id -> id.getNamespace().equals("minecraft") && id.getPath().endsWith("_sword"));
        TagKey.addRule(AXES, id -> id.getNamespace().equals("minecraft") && id.getPath().endsWith("_axe") && !id.getPath().endsWith("_pickaxe"));
        TagKey.addRule(PICKAXES, id -> id.getNamespace().equals("minecraft") && id.getPath().endsWith("_pickaxe"));
        TagKey.addRule(SHOVELS, id -> id.getNamespace().equals("minecraft") && id.getPath().endsWith("_shovel"));
        TagKey.addRule(HOES, id -> id.getNamespace().equals("minecraft") && id.getPath().endsWith("_hoe"));
        TagKey.addRule(ARROWS, id -> id.getNamespace().equals("minecraft") && id.getPath().matches("(spectral_|tipped_)?arrow"));
        TagKey.addRule(STAIRS, id -> id.getPath().endsWith("_stairs"));
        TagKey.addRule(SLABS, id -> id.getPath().endsWith("_slab"));
        TagKey.addRule(WOOL, id -> id.getPath().endsWith("_wool"));
        TagKey.addRule(PLANKS, id -> id.getPath().endsWith("_planks"));
    }

    private ItemTags() {}

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
