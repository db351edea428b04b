// Stand-in for Minecraft 1.21.1: the overridable behaviour of blocks, their Properties builder and the state base.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    public Properties properties() { return properties; }

    protected abstract Block asBlock();

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }

    /**
     * Gives 15 for any occluding non-air state and 0 otherwise; the game gives the level's maximum
     * only for solid-render states, else 0 or 1 by skylight propagation.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude && !state.isAir() ? 15 : 0;
    }

    /**
     * Decided by the occlusion flag alone, where the game requires a non-full shape and no fluid.
     */
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !properties.canOcclude;
    }

    /**
     * Ignores the player's tool and dig speed and always divides by 30, where the game multiplies
     * by dig speed and uses 100 without the right tool; hardness 1.5 gives 1 / 1.5 / 30, about
     * 0.022 per tick, 45 ticks to break, and hardness 0 gives 1.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        return 1.0F / hardness / 30.0F;
    }

    /**
     * Passes a null getter, and answers water and air alike by missing collision, where the game
     * uses an empty getter, tests water by fluid state and treats air like land.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return type == PathComputationType.LAND ? !state.isCollisionShapeFullBlock(null, BlockPos.ZERO) : !hasCollision;
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || context.getItemInHand().getItem() != asBlock().asItem());
    }

    protected PushReaction getPistonPushReaction(BlockState state) { return properties.pushReaction; }

    public static class Properties {
        public MapColor mapColor = MapColor.NONE;
        Function<BlockState, MapColor> mapColorFn;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean replaceable;
        public boolean isAir;
        public boolean noLootTable;
        public boolean requiresCorrectToolForDrops;
        public boolean randomTicks;
        public boolean dynamicShape;
        public float destroyTime;
        public float explosionResistance;
        public float friction = 0.6F;
        public float speedFactor = 1.0F;
        public float jumpFactor = 1.0F;
        public SoundType soundType = SoundType.STONE;
        public PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        public StatePredicate isSuffocating = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isViewBlocking = (s, l, p) -> s.blocksMotion() && s.isCollisionShapeFullBlock(l, p);
        public StatePredicate isRedstoneConductor = (s, l, p) -> s.isCollisionShapeFullBlock(l, p);

        private Properties() {
        }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties src = block.properties;
            Properties p = new Properties();
            p.mapColor = src.mapColor; p.mapColorFn = src.mapColorFn; p.hasCollision = src.hasCollision; p.canOcclude = src.canOcclude;
            p.replaceable = src.replaceable; p.isAir = src.isAir; p.noLootTable = src.noLootTable;
            p.requiresCorrectToolForDrops = src.requiresCorrectToolForDrops; p.randomTicks = src.randomTicks; p.dynamicShape = src.dynamicShape;
            p.destroyTime = src.destroyTime; p.explosionResistance = src.explosionResistance; p.friction = src.friction;
            p.speedFactor = src.speedFactor; p.jumpFactor = src.jumpFactor; p.soundType = src.soundType; p.pushReaction = src.pushReaction;
            p.lightEmission = src.lightEmission; p.isSuffocating = src.isSuffocating; p.isViewBlocking = src.isViewBlocking;
            p.isRedstoneConductor = src.isRedstoneConductor;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) { return ofFullCopy(block); }

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }

        public Properties mapColor(Function<BlockState, MapColor> fn) { this.mapColorFn = fn; return this; }

        public Properties noCollission() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties friction(float f) { this.friction = f; return this; }

        public Properties speedFactor(float f) { this.speedFactor = f; return this; }

        public Properties jumpFactor(float f) { this.jumpFactor = f; return this; }

        public Properties sound(SoundType type) { this.soundType = type; return this; }

        public Properties lightLevel(ToIntFunction<BlockState> fn) { this.lightEmission = fn; return this; }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties destroyTime(float t) { this.destroyTime = t; return this; }

        public Properties explosionResistance(float r) { this.explosionResistance = Math.max(0.0F, r); return this; }

        public Properties randomTicks() { this.randomTicks = true; return this; }

        public Properties dynamicShape() { this.dynamicShape = true; return this; }

        public Properties noLootTable() { this.noLootTable = true; return this; }

        public Properties air() { this.isAir = true; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectToolForDrops = true; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties isSuffocating(StatePredicate p) { this.isSuffocating = p; return this; }

        public Properties isViewBlocking(StatePredicate p) { this.isViewBlocking = p; return this; }

        public Properties isRedstoneConductor(StatePredicate p) { this.isRedstoneConductor = p; return this; }

        /**
         * This and the next four return the builder unchanged, while the game records a flag for
         * each.
         */
        public Properties forceSolidOn() { return this; }

        public Properties forceSolidOff() { return this; }

        public Properties ignitedByLava() { return this; }

        public Properties noTerrainParticles() { return this; }

        public Properties liquid() { return this; }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return owner.isInTag(tag); }

        public boolean isAir() { return owner.properties().isAir; }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        public boolean canBeReplaced() { return owner.properties().replaceable; }

        public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(asState(), context); }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }

        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }

        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
            return owner.useWithoutItem(asState(), level, hitResult.getBlockPos(), player, hitResult);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
            return owner.useItemOn(stack, asState(), level, hitResult.getBlockPos(), player, hand, hitResult);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getVisualShape(asState(), level, pos, context);
        }

        /**
         * True once any single box covers the unit cube, even if others stick out; the game needs
         * the whole shape to equal a full cube.
         */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape shape = getCollisionShape(level, pos);
            if (shape.isEmpty()) return false;
            for (AABB box : shape.toAabbs()) {
                if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) return true;
            }
            return false;
        }

        /**
         * Needs one box to cover the whole face on its own, so a face closed by several boxes is
         * not sturdy, unlike the game, which tests the shape's face as a whole.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape shape = getCollisionShape(level, pos);
            if (shape.isEmpty()) return false;
            double eps = 1.0E-7;
            for (AABB b : shape.toAabbs()) {
                boolean covers = switch (face.getAxis()) {
                    case X -> b.minY <= eps && b.maxY >= 1 - eps && b.minZ <= eps && b.maxZ >= 1 - eps
                            && (face == Direction.EAST ? b.maxX >= 1 - eps : b.minX <= eps);
                    case Y -> b.minX <= eps && b.maxX >= 1 - eps && b.minZ <= eps && b.maxZ >= 1 - eps
                            && (face == Direction.UP ? b.maxY >= 1 - eps : b.minY <= eps);
                    case Z -> b.minX <= eps && b.maxX >= 1 - eps && b.minY <= eps && b.maxY >= 1 - eps
                            && (face == Direction.SOUTH ? b.maxZ >= 1 - eps : b.minZ <= eps);
                };
                if (covers) return true;
            }
            return false;
        }

        /**
         * Any non-air state with collision counts as solid; the game derives this from the shape's
         * size unless the properties force it on or off.
         */
        public boolean isSolid() { return owner.hasCollision && !isAir(); }

        public boolean blocksMotion() { return owner.hasCollision && !isAir(); }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return owner.properties().canOcclude && isCollisionShapeFullBlock(level, pos);
        }

        public boolean canOcclude() { return owner.properties().canOcclude; }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) { return owner.properties().isSuffocating.test(asState(), level, pos); }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) { return owner.properties().isViewBlocking.test(asState(), level, pos); }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) { return owner.properties().isRedstoneConductor.test(asState(), level, pos); }

        public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(asState()); }

        public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(asState(), level, pos); }

        public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(asState()); }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) { return owner.propagatesSkylightDown(asState(), level, pos); }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

        public boolean isPathfindable(PathComputationType type) { return owner.isPathfindable(asState(), type); }

        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }

        public BlockState mirror(Mirror mirror) { return owner.mirror(asState(), mirror); }

        public PushReaction getPistonPushReaction() { return owner.getPistonPushReaction(asState()); }

        /**
         * A color function, once set, wins over a later mapColor(MapColor) call; in the game the
         * later call replaces it.
         */
        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            Properties p = owner.properties();
            return p.mapColorFn != null ? p.mapColorFn.apply(asState()) : p.mapColor;
        }

        public SoundType getSoundType() { return owner.getSoundType(asState()); }

        public boolean isRandomlyTicking() { return owner.properties().randomTicks; }

        public float getFriction() { return owner.properties().friction; }
    }
}
