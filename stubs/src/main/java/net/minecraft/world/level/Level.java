// Stand-in for Minecraft 1.21.1: a world (one flat floor) storing block states, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;
import standin.Console;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** Host: the y of the single floor layer (bedrock); everything else starts as air. Players stand at y = FLOOR_Y + 1 = 0. */
    public static final int FLOOR_Y = -1;
    public static final int MAX_ENTITY_SPAWN_Y = 20000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    protected final Storage storage;
    private DamageSources damageSources;
    private Scoreboard scoreboard;
    private RegistryAccess registryAccess;
    /** NeoForge: while true, each setBlock first records what stood there. */
    public boolean captureBlockSnapshots;
    public final List<net.neoforged.neoforge.common.util.BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    /** Host: what a level holds; a client level may share its server level's storage. */
    protected static final class Storage {
        public final Map<BlockPos, BlockState> blocks = new HashMap<>();
        public final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
        public final Map<UUID, Entity> entities = new LinkedHashMap<>();
        public long gameTime;
        public long dayTime;
    }

    /** Host constructor (the real one takes level data, registries and a dimension type). */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, isClientSide, null);
    }

    /** Host constructor: shareWith != null makes this level read and write that level's blocks, block entities, entities and time. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide, @Nullable Level shareWith) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.storage = shareWith != null ? shareWith.storage : new Storage();
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    @Nullable
    public MinecraftServer getServer() { return null; }

    @Override
    public RandomSource getRandom() { return random; }

    @Override
    public RegistryAccess registryAccess() {
        if (registryAccess == null) registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registryAccess;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public Scoreboard getScoreboard() {
        if (scoreboard == null) scoreboard = new Scoreboard();
        return scoreboard;
    }

    // ---- time

    @Override
    public long getGameTime() { return storage.gameTime; }

    @Override
    public long getDayTime() { return storage.dayTime; }

    public boolean isDay() {
        // Decides by clock alone: ticks below 12300 or above 23850 of the 24000-tick day are day,
        // so 18000 is night; Minecraft judges by sky darkness, which rain and thunder also raise,
        // and its fixed-time dimensions never count as day.
        long t = Math.floorMod(getDayTime(), 24000L);
        return t < 12300L || t > 23850L;
    }

    public boolean isNight() { return !isDay(); }

    /**
     * Always false here, as is isThundering below; Minecraft reads the level's rain and thunder
     * strength.
     */
    public boolean isRaining() { return false; }

    public boolean isThundering() { return false; }

    /**
     * One fixed value for every position; Minecraft derives it from the difficulty setting, game
     * time and the chunk's inhabited time.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(2.0F); }

    // ---- blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState state = storage.blocks.get(pos);
        if (state != null) return state;
        return pos.getY() == FLOOR_Y ? Blocks.BEDROCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    private static BlockState generated(BlockPos pos) {
        return pos.getY() == FLOOR_Y ? Blocks.BEDROCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /**
     * Every position inside the build height counts as loaded; Minecraft asks whether its chunk is
     * loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000; }

    /**
     * Makes a new chunk object on each call, where Minecraft returns the chunk it holds, so two
     * calls for one chunk give different objects.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    /**
     * Unlike Minecraft, no lighting is updated and sendBlockUpdated is never called, so nothing is
     * passed on to clients.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (captureBlockSnapshots && !isClientSide) capturedBlockSnapshots.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(dimension, this, key, flags));
        if (state == generated(key)) storage.blocks.remove(key); else storage.blocks.put(key, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, key, state, moved);
        } else if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) {
            removeBlockEntity(key);
        }
        if (getBlockState(key) != state) return true; // changed again by onRemove
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = storage.blockEntities.get(key);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(key, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, key, old, moved);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(key, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = key.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, key);
                if (updated != neighbor) {
                    if (updated.isAir()) destroyBlock(neighborPos, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                    else setBlock(neighborPos, updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, net.minecraft.world.item.ItemStack.EMPTY);
        // Always leaves air, where Minecraft leaves the block's fluid, such as water from a
        // waterlogged block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        if (!isClientSide) getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = storage.blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity old = storage.blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = storage.blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Host: runs every block entity's ticker (EntityBlock.getTicker) once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(storage.blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock entityBlock) || !be.getType().isValid(state)) continue;
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    /**
     * Empty, so scheduled ticks never happen; Minecraft runs the block's tick after the delay.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    // ---- events, sounds, particles

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void globalLevelEvent(int type, BlockPos pos, int data) {
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /**
     * Prints the sound to the console, on the server side only, ignoring player, volume and pitch;
     * Minecraft sends it to players nearby except the given player.
     */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (isClientSide) return;
        Console.show("", "sound", sound.getLocation() + String.format(" at %.1f %.1f %.1f", x, y, z));
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(player, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    // ---- explosions

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                             double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // BLOCK, MOB and TNT all destroy here; Minecraft reads game rules on mob griefing and on
        // drop decay to pick KEEP, DESTROY or DESTROY_WITH_DECAY.
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
            default -> Explosion.BlockInteraction.DESTROY;
        };
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks);
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    // ---- entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || storage.entities.containsKey(entity.getUUID())) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        storage.entities.put(entity.getUUID(), entity);
        return true;
    }

    /** Host: takes an entity out of this level at once. */
    public void removeEntityNow(Entity entity) {
        storage.entities.remove(entity.getUUID());
    }

    /** Host: every entity stored here (a copy). */
    public List<Entity> entitySnapshot() { return new ArrayList<>(storage.entities.values()); }

    /** Host: ticks every entity once; entities removed (discard/kill/remove) leave the level first. */
    public void tickEntities() {
        for (Entity entity : entitySnapshot()) {
            if (entity.isRemoved()) {
                storage.entities.remove(entity.getUUID());
                continue;
            }
            entity.tick();
        }
        storage.entities.values().removeIf(Entity::isRemoved);
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : storage.entities.values()) if (e.getId() == id) return e;
        return null;
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : storage.entities.values()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : storage.entities.values()) {
            if (clazz.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area)) {
                T t = clazz.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : storage.entities.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /**
     * Empty; Minecraft's level closes its chunk source here.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
