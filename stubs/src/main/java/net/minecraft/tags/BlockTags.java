// Stand-in for Minecraft 1.21.1: vanilla block tags (members chosen by id in this host).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> STAIRS = create("stairs");
    public static final TagKey<Block> SLABS = create("slabs");
    public static final TagKey<Block> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Block> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Block> DOORS = create("doors");
    public static final TagKey<Block> TRAPDOORS = create("trapdoors");
    public static final TagKey<Block> FENCES = create("fences");
    public static final TagKey<Block> WALLS = create("walls");
    public static final TagKey<Block> BUTTONS = create("buttons");
    public static final TagKey<Block> SIGNS = create("signs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> PLANKS = create("planks");
    public static final TagKey<Block> WOOL = create("wool");

    static {
        // Membership is decided here by id suffix, in any namespace, unlike the game, which loads
        // block tags from data packs.
        TagKey.addRule(STAIRS, id -> id.getPath().endsWith("_stairs"));
        TagKey.addRule(SLABS, id -> id.getPath().endsWith("_slab"));
        TagKey.addRule(DOORS, id -> id.getPath().endsWith("_door"));
        TagKey.addRule(TRAPDOORS, id -> id.getPath().endsWith("_trapdoor"));
        TagKey.addRule(FENCES, id -> id.getPath().endsWith("_fence"));
        TagKey.addRule(WALLS, id -> id.getPath().endsWith("_wall"));
        TagKey.addRule(BUTTONS, id -> id.getPath().endsWith("_button"));
        TagKey.addRule(SIGNS, id -> id.getPath().endsWith("_sign") && !id.getPath().endsWith("hanging_sign"));
        TagKey.addRule(LEAVES, id -> id.getPath().endsWith("_leaves"));
        // Hyphae ids fail this rule, though the game's logs tag holds crimson and warped hyphae.
        TagKey.addRule(LOGS, id -> id.getPath().endsWith("_log") || id.getPath().endsWith("_wood") || id.getPath().endsWith("_stem"));
        TagKey.addRule(PLANKS, id -> id.getPath().endsWith("_planks"));
        TagKey.addRule(WOOL, id -> id.getPath().endsWith("_wool"));
        java.util.function.Predicate<ResourceLocation> wood = id -> id.getPath().matches("(oak|spruce|birch|jungle|acacia|dark_oak|mangrove|cherry|bamboo|crimson|warped)_.*");
        TagKey.addRule(WOODEN_STAIRS, id -> id.getPath().endsWith("_stairs") && wood.test(id));
        TagKey.addRule(WOODEN_SLABS, id -> id.getPath().endsWith("_slab") && wood.test(id));
    }

    private BlockTags() {}

    private static TagKey<Block> create(String name) { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)); }
}
