// Stand-in for Minecraft 1.21.1: the integrated server (one overworld, players, commands, a tick at a time).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import standin.Console;

public class MinecraftServer implements CommandSource, Executor {
    /**
     * Every tick gets this as its has-time check, so it always answers yes, where Minecraft's
     * check turns false once the tick's time budget is spent.
     */
    private static final BooleanSupplier ALWAYS_TIME = () -> true;

    private final Path gameDirectory;
    private final Path worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final Scoreboard scoreboard = new Scoreboard();
    private RegistryAccess.Frozen registryAccess;
    private Commands commands;
    private Thread serverThread;
    private int tickCount;
    private boolean running;

    /** Host: a server whose game directory is gameDirectory; its world lives in gameDirectory/saves/world. */
    public MinecraftServer(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.worldDirectory = gameDirectory.resolve("saves").resolve("world");
        this.playerList = new PlayerList(this);
    }

    /** Host: loads the commands (posting RegisterCommandsEvent), makes the overworld, posts the start events. */
    public void start() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.currentServer = this;
        try {
            java.nio.file.Files.createDirectories(worldDirectory);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        commands = new Commands(Commands.CommandSelection.INTEGRATED, CommandBuildContext.empty());
        loadDataPacks();
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
        // Only the overworld is made, where Minecraft also makes the nether and the end.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        try {
            if (java.nio.file.Files.exists(savedOverworld())) {
                overworld().hostLoad(NbtIo.readCompressed(savedOverworld(), NbtAccounter.unlimitedHeap()));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Could not load the world", e);
        }
        running = true;
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Host: loads the data packs on the classpath: each data/<namespace>/wolf_variant/<name>.json into WOLF_VARIANT. */
    private void loadDataPacks() {
        Registry<WolfVariant> variants = registryAccess().registryOrThrow(Registries.WOLF_VARIANT);
        try {
            java.util.Enumeration<java.net.URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        java.nio.file.FileSystems.newFileSystem(uri, Map.of());
                    } catch (java.nio.file.FileSystemAlreadyExistsException ignored) {
                    }
                }
                try (var dirs = java.nio.file.Files.list(Path.of(uri))) {
                    for (Path ns : dirs.toList()) {
                        Path dir = ns.resolve("wolf_variant");
                        if (!java.nio.file.Files.isDirectory(dir)) {
                            continue;
                        }
                        try (var files = java.nio.file.Files.list(dir)) {
                            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                                String name = file.getFileName().toString();
                                JsonObject json = JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
                                // Only the three texture fields are read, and the file name less
                                // ".json" becomes the path, where Minecraft decodes the whole
                                // variant, biomes included.
                                Registry.register(variants, ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""),
                                        name.substring(0, name.length() - 5)), new WolfVariant(texture(json, "wild_texture"),
                                        texture(json, "tame_texture"), texture(json, "angry_texture")));
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not load the data packs", e);
        }
    }

    private static ResourceLocation texture(JsonObject json, String field) {
        return ResourceLocation.parse(json.get(field).getAsString());
    }

    /** Host: one server tick: queued tasks, ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickOnce() {
        runPendingTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(ALWAYS_TIME, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick(ALWAYS_TIME);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(ALWAYS_TIME, this));
    }

    /** Host: runs the tasks queued with execute/submit/tell (a real server runs them between ticks). */
    public void runPendingTasks() {
        Runnable task;
        int guard = 0;
        // All queued tasks run, including ones queued while running, up to 100,000 per call, where
        // Minecraft may hold a TickTask back for a later tick when the tick's time is short.
        while ((task = pollTask()) != null && guard++ < 100_000) {
            task.run();
        }
    }

    private synchronized Runnable pollTask() {
        return pendingTasks.poll();
    }

    public void stopServer() {
        if (!running) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        try {
            NbtIo.writeCompressed(overworld().hostSave(), savedOverworld());
        } catch (java.io.IOException e) {
            System.err.println("Could not save the world: " + e);
        }
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.currentServer == this) {
            ServerLifecycleHooks.currentServer = null;
        }
    }

    /** Host: stops the server (ServerStoppingEvent, players logged out, the overworld saved, ServerStoppedEvent). */
    public void stop() {
        stopServer();
    }

    public void halt(boolean waitForShutdown) {
        // The flag is ignored: this stub stops at once on the calling thread, where Minecraft asks
        // its server loop to end and joins that thread only when the flag is true.
        stopServer();
    }

    public boolean isRunning() { return running; }
    public boolean isStopped() { return !running; }

    // ---- tasks on the game thread

    @Override
    public synchronized void execute(Runnable task) {
        // Tasks are always queued, even from the server thread, where Minecraft runs a task at
        // once when called on its own thread.
        pendingTasks.add(task);
    }

    public void tell(TickTask task) {
        execute(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // Like execute, this always queues, where Minecraft completes the future at once when
        // called on the server thread.
        execute(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public void executeIfPossible(Runnable task) {
        // This queues even after the server has stopped, where Minecraft throws
        // RejectedExecutionException once the server is stopped.
        execute(task);
    }

    public boolean isSameThread() {
        // Before start sets the thread, any thread counts as the server thread, where Minecraft
        // compares with its running thread alone.
        return serverThread == null || Thread.currentThread() == serverThread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    // ---- levels

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public Scoreboard getScoreboard() { return scoreboard; }

    public RegistryAccess.Frozen registryAccess() {
        if (registryAccess == null) {
            // Built only from the built-in registries, where Minecraft layers in the registries
            // loaded from data packs.
            registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        }
        return registryAccess;
    }

    // ---- files

    public Path getServerDirectory() { return gameDirectory; }

    /** Host: the one file the overworld is saved in (blocks, block entities, entities). */
    private Path savedOverworld() {
        return worldDirectory.resolve("overworld.dat");
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId());
    }

    // ---- kind, players, permissions

    public boolean isDedicatedServer() { return false; }
    public boolean isSingleplayer() { return true; }
    public boolean isPublished() { return false; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public int getMaxPlayers() { return playerList.getMaxPlayers(); }
    public String[] getPlayerNames() { return playerList.getPlayerNamesArray(); }
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getFunctionCompilationLevel() { return 2; }

    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile.getId());
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // Ownership here is an op level of at least 4, where Minecraft compares the profile's name
        // with the singleplayer owner's.
        return playerList.getOpLevel(profile.getId()) >= 4;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level == null ? BlockPos.ZERO : level.getSharedSpawnPos();
        // The source sits at the spawn block's centre on x and z, where Minecraft uses the block's
        // lower corner.
        return new CommandSourceStack(this, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), level, 4, "Server",
                Component.literal("Server"), this, null);
    }

    // ---- the console as a command source

    @Override
    public void sendSystemMessage(Component component) {
        Console.show("", "server", component.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }
}
