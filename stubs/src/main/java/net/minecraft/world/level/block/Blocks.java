// Stand-in for Minecraft 1.21.1: the vanilla blocks this host knows, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Only a small set of blocks is registered, most as plain Block instances without the state
 * properties and block classes Minecraft gives them, such as the log's axis or TNT's behaviour.
 */
public class Blocks {
    public static final Block AIR = register("air", new AirBlock(props().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(props().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(props().mapColor(MapColor.GRASS).strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(props().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(props().mapColor(MapColor.STONE).strength(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(props().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD)));
    public static final Block BEDROCK = register("bedrock", new Block(props().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block SAND = register("sand", new Block(props().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(props().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block OAK_LOG = register("oak_log", new Block(props().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)));
    public static final Block GLASS = register("glass", new Block(props().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(props().mapColor(MapColor.SNOW).strength(0.8F).sound(SoundType.WOOL)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(props().mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(BlockBehaviour.Properties.ofFullCopy(OAK_PLANKS)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(BlockBehaviour.Properties.ofFullCopy(STONE)));
    public static final Block CHEST = register("chest", new ChestBlock(props().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(props().mapColor(MapColor.WOOD).noCollission().strength(1.0F).sound(SoundType.WOOD)));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(props().mapColor(MapColor.WOOD).noCollission().strength(1.0F).sound(SoundType.WOOD)));
    public static final Block BARRIER = register("barrier", new Block(props().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", new Block(props().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block TNT = register("tnt", new Block(props().mapColor(MapColor.FIRE).instabreak().sound(SoundType.GRASS)));
    public static final Block JUKEBOX = register("jukebox", new Block(props().mapColor(MapColor.DIRT).strength(2.0F, 6.0F)));
    public static final Block LIGHTNING_ROD = register("lightning_rod", new Block(props().mapColor(MapColor.COLOR_ORANGE).strength(3.0F, 6.0F)
            .sound(SoundType.METAL).noOcclusion()) {
        private static final VoxelShape SHAPE = Block.box(6, 0, 6, 10, 16, 10);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
    });
    public static final Block ZOMBIE_HEAD = register("zombie_head", new Block(props().strength(1.0F).pushReaction(PushReaction.DESTROY)) {
        private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 8, 12);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
    });
    /**
     * The shape is fixed to the wall head's north-facing box, where Minecraft picks it by facing.
     */
    public static final Block ZOMBIE_WALL_HEAD = register("zombie_wall_head", new Block(props().strength(1.0F).pushReaction(PushReaction.DESTROY)) {
        private static final VoxelShape SHAPE = Block.box(4, 4, 8, 12, 12, 16);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }
    });
    /**
     * No age property: the shape is always the mid-growth box, while Minecraft uses a smaller box
     * for the youngest bush.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(props().mapColor(MapColor.PLANT).randomTicks()
            .noCollission().sound(SoundType.SWEET_BERRY_BUSH).pushReaction(PushReaction.DESTROY)) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.box(1, 0, 1, 15, 16, 15);
        }
    });

    private static BlockBehaviour.Properties props() { return BlockBehaviour.Properties.of(); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

}
