// Stand-in for Minecraft 1.21.1: the server's level (ticks, players, particles, scheduled block ticks, saving).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import org.jetbrains.annotations.Nullable;
import standin.Console;

public class ServerLevel extends Level implements WorldGenLevel {
    /** Host: how many particles were sent (they are shown only with -Dstandin.particles=true). */
    public static long particlesSent;

    private final MinecraftServer server;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private BlockPos sharedSpawnPos = new BlockPos(0, FLOOR_Y + 1, 0);
    private float sharedSpawnAngle;
    public boolean noSave;

    private record ScheduledTick(BlockPos pos, Block block, long dueTick) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    /**
     * Always 0 in this stub; Minecraft returns the world's seed.
     */
    @Override
    public long getSeed() { return 0L; }

    @Override
    public RegistryAccess registryAccess() { return server != null ? server.registryAccess() : super.registryAccess(); }

    @Override
    public Scoreboard getScoreboard() { return server != null ? server.getScoreboard() : super.getScoreboard(); }

    public void setDayTime(long time) { storage.dayTime = time; }

    /** Host: sets the game time (e.g. to restore a saved world). */
    public void setGameTime(long time) { storage.gameTime = time; }

    public BlockPos getSharedSpawnPos() { return sharedSpawnPos; }

    public float getSharedSpawnAngle() { return sharedSpawnAngle; }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    /** One server tick: LevelTickEvent.Pre, time, scheduled block ticks, entities, block entities, LevelTickEvent.Post. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, this));
        storage.gameTime++;
        // Day time advances every tick here, unlike Minecraft, where it stops when the
        // doDaylightCycle game rule is off.
        storage.dayTime++;
        runScheduledTicks();
        tickEntities();
        tickBlockEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, this));
    }

    private void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.dueTick() <= getGameTime()) {
                due.add(t);
                it.remove();
            }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos key = pos.immutable();
        for (ScheduledTick t : scheduledTicks) if (t.pos().equals(key) && t.block() == block) return;
        scheduledTicks.add(new ScheduledTick(key, block, getGameTime() + Math.max(1, delay)));
    }

    // ---- entities and players

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entitySnapshot()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return entitySnapshot(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitySnapshot()) if (e instanceof ServerPlayer p && !p.isRemoved()) out.add(p);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> predicate) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (predicate.test(p)) out.add(p);
        return out;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> list = players();
        // Players who are dead but not removed can be chosen here; Minecraft picks only among
        // living players.
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    /** Adds a player (login); posts EntityJoinLevelEvent like any entity. */
    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity);
    }

    public void addRespawnedPlayer(ServerPlayer player) { addPlayer(player); }

    private void addPlayer(ServerPlayer player) {
        if (entitySnapshot().contains(player)) return;
        Entity existing = getEntity(player.getUUID());
        if (existing != null) removeEntityNow(existing);
        player.setLevel(this);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
        storage.entities.put(player.getUUID(), player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        // The reason is ignored here; Minecraft passes it on to the player's removal.
        removeEntityNow(player);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        // Only this entity's own UUID is checked here; Minecraft also refuses when any of its
        // passengers' UUIDs is already loaded.
        if (getEntity(entity.getUUID()) != null) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }

    // ---- saving

    /** Host: the level as one tag: time, blocks (with their states), block entities and entities (their saved NBT). */
    public CompoundTag hostSave() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", storage.gameTime);
        tag.putLong("DayTime", storage.dayTime);
        ListTag blocks = new ListTag();
        storage.blocks.forEach((pos, state) -> {
            CompoundTag block = NbtUtils.writeBlockState(state);
            block.put("Pos", NbtUtils.writeBlockPos(pos));
            blocks.add(block);
        });
        tag.put("Blocks", blocks);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : storage.blockEntities.values()) {
            if (!blockEntity.isRemoved()) blockEntities.add(blockEntity.saveWithFullMetadata(registryAccess()));
        }
        tag.put("BlockEntities", blockEntities);
        ListTag entities = new ListTag();
        for (Entity entity : entitySnapshot()) {
            CompoundTag saved = new CompoundTag();
            if (entity.save(saved)) entities.add(saved);
        }
        tag.put("Entities", entities);
        return tag;
    }

    /** Host: loads what hostSave wrote, as the chunks' loading does: block entities get onLoad, entities EntityJoinLevelEvent (from disk). */
    public void hostLoad(CompoundTag tag) {
        storage.gameTime = tag.getLong("Time");
        storage.dayTime = tag.getLong("DayTime");
        ListTag blocks = tag.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            NbtUtils.readBlockPos(block, "Pos").ifPresent(pos -> storage.blocks.put(pos, NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), block)));
        }
        ListTag blockEntities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag saved = blockEntities.getCompound(i);
            BlockPos pos = new BlockPos(saved.getInt("x"), saved.getInt("y"), saved.getInt("z"));
            BlockState state = getBlockState(pos);
            BlockEntity blockEntity = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (blockEntity != null) {
                blockEntity.loadWithComponents(saved, registryAccess());
                setBlockEntity(blockEntity);
            }
        }
        ListTag entities = tag.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            EntityType.create(entities.getCompound(i), this).ifPresent(entity -> {
                if (!NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, true)).isCanceled()) storage.entities.put(entity.getUUID(), entity);
            });
        }
    }

    // ---- particles

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xOffset, double yOffset, double zOffset, double speed) {
        particlesSent += Math.max(1, count);
        if (Boolean.getBoolean("standin.particles")) {
            Console.show("", "particle", BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType())
                    + " x" + count + String.format(" at %.1f %.1f %.1f", x, y, z));
        }
        // Offsets and speed are ignored here, and every player is counted whatever the distance;
        // Minecraft sends only to players within range and returns how many received it.
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x, double y, double z,
                                                             int count, double xOffset, double yOffset, double zOffset, double speed) {
        // The player and longDistance are ignored here, and the result is always true; Minecraft
        // sends only to that player, when in range, and reports whether it did.
        sendParticles(particle, x, y, z, count, xOffset, yOffset, zOffset, speed);
        return true;
    }
}
