// Stand-in for NeoForge's loader and the game's start: loads the mod as FML does, starts an integrated server with a client, and reads what the player does.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.javafmlmod.FMLModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Runs the mods' start-up and the game only on the calling thread. Mods get each lifecycle event
 * one after another, in the order they were found, whereas FML dispatches common setup, client
 * setup and load complete to mods in parallel. The server and client here tick in lockstep, one
 * step each, whereas the game's integrated server runs on a thread of its own.
 */
public final class Launcher {
    private final List<FMLModContainer> mods = new ArrayList<>();
    public final MinecraftServer server;
    public final Minecraft client;
    public ServerPlayer player;
    private boolean keyTapped;

    public static void main(String[] args) throws IOException {
        Launcher launcher = start(Path.of(System.getProperty("standin.gameDir", "run")), "Dev");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("Ready. Type a /command, or tick, tp, look, use, attack, place, break, give, hud, screen, quit ...");
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                launcher.run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("[error] " + e);
            }
        }
        launcher.server.stop();
    }

    /** Loads every mod on the classpath, starts the server and joins the client as playerName (an op). */
    public static Launcher start(Path gameDir, String playerName) {
        System.setProperty("standin.gameDir", gameDir.toString());
        return new Launcher(gameDir, playerName);
    }

    private Launcher(Path gameDir, String playerName) {
        bootstrapVanilla();
        loadLanguage("minecraft");
        List<Class<?>> classes = new ArrayList<>();
        for (Map.Entry<String, Path> mod : findMods().entrySet()) {
            FMLModContainer container = new FMLModContainer(mod.getKey());
            mods.add(container);
            loadLanguage(mod.getKey());
            classes.addAll(scanClasses(mod.getValue()));
        }
        for (FMLModContainer container : mods) {
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(container.getModId()) && onThisDist(mod.dist())) {
                    construct(type, container);
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // An empty modid matches every loaded mod here, so with several mods such a class
                // is subscribed once per mod (and its game-bus listeners fire once per mod). FML
                // instead ties a subscriber without a modid to the mod whose file holds it.
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(container.getModId()))
                        && onThisDist(subscriber.value())) {
                    subscribe(type, container.getEventBus(), subscriber.bus() == EventBusSubscriber.Bus.MOD);
                }
            }
        }
        fireRegistration();
        mods.forEach(ModContainer::loadConfigs);
        postToMods(c -> new FMLCommonSetupEvent(c));
        postToMods(c -> new RegisterPayloadHandlersEvent());
        // This and the client-only events that follow are posted whatever FMLEnvironment.dist is,
        // whereas NeoForge posts them only on a physical client.
        postToMods(c -> new FMLClientSetupEvent(c));
        postToMods(c -> new RegisterKeyMappingsEvent());
        Minecraft.getInstance().options.load();
        postToMods(c -> new RegisterGuiLayersEvent());
        postToMods(c -> new RegisterMenuScreensEvent());
        postToMods(c -> new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher renderers = Minecraft.getInstance().getEntityRenderDispatcher();
        renderers.hostReload();
        postToMods(c -> new EntityRenderersEvent.AddLayers(renderers.hostRenderers(), renderers.getSkinMap(), renderers.hostContext()));
        postToMods(c -> new ModelEvent.RegisterAdditional(new java.util.HashSet<>()));
        postToMods(c -> new FMLLoadCompleteEvent(c));

        server = new MinecraftServer(gameDir);
        server.start();
        client = Minecraft.getInstance();
        // The client connects before the login event, so what the server sends on login reaches it.
        server.getPlayerList().hostConnectClient = client::hostJoin;
        player = server.getPlayerList().login(playerName);
        server.getPlayerList().hostConnectClient = null;
    }

    private static void bootstrapVanilla() {
        for (String holder : List.of("net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes",
                "net.minecraft.core.component.DataComponents", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.level.block.Blocks",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.Items",
                "net.minecraft.world.inventory.MenuType", "net.minecraft.world.level.block.entity.BlockEntityType")) {
            try {
                Class.forName(holder, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        net.minecraft.world.item.enchantment.Enchantments.bootstrap();
        // Vanilla names read as their ids do: item.minecraft.diamond_sword is "Diamond Sword".
        Map<String, String> names = new LinkedHashMap<>();
        BuiltInRegistries.ITEM.keySet().forEach(id -> names.put("item." + id.getNamespace() + "." + id.getPath(), title(id.getPath())));
        BuiltInRegistries.BLOCK.keySet().forEach(id -> names.put("block." + id.getNamespace() + "." + id.getPath(), title(id.getPath())));
        BuiltInRegistries.ENTITY_TYPE.keySet().forEach(id -> names.put("entity." + id.getNamespace() + "." + id.getPath(), title(id.getPath())));
        Language.addEntries(names);
    }

    private static String title(String path) {
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            out.append(out.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** Each mod's id and the root (folder or jar) that holds its META-INF/neoforge.mods.toml. */
    private static Map<String, Path> findMods() {
        Map<String, Path> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> tomls = Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Config toml;
                try (InputStream in = url.openStream()) {
                    toml = new TomlParser().parse(in);
                }
                List<Config> modList = toml.get("mods");
                String spec = url.toString();
                Path root = spec.startsWith("jar:")
                        ? Path.of(java.net.URI.create(spec.substring(4, spec.indexOf("!/"))))
                        : Path.of(url.toURI()).getParent().getParent();
                for (Config mod : modList) {
                    found.put(mod.get("modId"), root);
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the mods' metadata", e);
        }
        return found;
    }

    private static void loadLanguage(String modId) {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in != null) {
                Language.loadFromJson(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The classes under a mod root, loaded without running their initialisers; mixins are left to the mixin system. */
    private static List<Class<?>> scanClasses(Path root) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(p -> p.toString().endsWith(".class"))
                            .forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - 6).replace('/', '.');
            if (className.contains(".mixin.")) {
                continue;
            }
            try {
                classes.add(Class.forName(className, false, Launcher.class.getClassLoader()));
            } catch (Throwable ignored) {
                // A class whose optional dependencies are absent is not a start class.
            }
        }
        return classes;
    }

    private static boolean onThisDist(Dist[] dists) {
        return dists.length == 0 || Arrays.asList(dists).contains(FMLEnvironment.dist);
    }

    /** Calls the @Mod class's constructor with the arguments it asks for: the mod bus, the container, the dist. */
    private static void construct(Class<?> type, FMLModContainer container) {
        // Only the first declared constructor is used, and any parameter type other than IEventBus
        // or Dist gets the container. FML, by contrast, rejects constructor parameter types it
        // does not support.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? container.getEventBus() : p == Dist.class ? FMLEnvironment.dist : container)
                .toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + type.getName(), e.getCause() == null ? e : e.getCause());
        }
    }

    /** Registers each static @SubscribeEvent method; a mod-bus event goes to the mod bus whatever the annotation says. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> type, IEventBus modBus, boolean modBusDeclared) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            Class eventType = method.getParameterTypes()[0];
            IEventBus bus = modBusDeclared || IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), eventType, (Consumer) event -> {
                try {
                    method.invoke(null, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    /** One RegisterEvent per registry, blocks and items first so that later entries can name them. */
    private void fireRegistration() {
        List<Registry<?>> registries = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(registries::add);
        List<String> first = List.of("sound_event", "data_component_type", "mob_effect", "attribute", "block", "entity_type", "item");
        registries.sort(java.util.Comparator.comparingInt(r -> {
            int index = first.indexOf(r.key().location().getPath());
            return index < 0 ? first.size() : index;
        }));
        for (Registry<?> registry : registries) {
            postToMods(c -> new RegisterEvent((ResourceKey) registry.key(), registry));
        }
    }

    private void postToMods(java.util.function.Function<ModContainer, Event> event) {
        for (FMLModContainer container : mods) {
            container.getEventBus().post(event.apply(container));
        }
    }

    // ------------------------------------------------------------------ the player's input

    /** Runs one input line: a chat line or command when it starts with '/', else an action of the player's hands and eyes. */
    public void run(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            settle();
            return;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                tick(n);
            }
            case "tp" -> {
                float yaw = a.length > 4 ? Float.parseFloat(a[4]) : player.getYRot();
                float pitch = a.length > 5 ? Float.parseFloat(a[5]) : player.getXRot();
                player.teleportTo(player.serverLevel(), d(a[1]), d(a[2]), d(a[3]), yaw, pitch);
            }
            case "look" -> lookAt(new Vec3(d(a[1]), d(a[2]), d(a[3])));
            case "use" -> {
                if (a.length > 1) {
                    holdUse(Integer.parseInt(a[1]));
                } else {
                    use();
                }
            }
            case "attack" -> {
                // Reach is a fixed 5 blocks for blocks and entities alike, whereas the game reads
                // the player's block interaction range attribute (4.5 by default) and entity
                // interaction range attribute (3 by default).
                HitResult hit = player.pick(5.0D, 1.0F, false);
                // As the game does, the attack key is offered to the mods first (a cancel ends it there).
                if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, client.options.keyAttack,
                        InteractionHand.MAIN_HAND)).isCanceled()) {
                    break;
                }
                if (hit instanceof EntityHitResult entityHit) {
                    player.gameMode.attack(entityHit.getEntity());
                } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
                    player.gameMode.startDestroy(blockHit.getBlockPos(), blockHit.getDirection());
                }
            }
            case "place" -> {
                // Unless already held, the block is held for this one use; what the hand held comes back after it.
                ItemStack held = player.getMainHandItem();
                Item item = BuiltInRegistries.ITEM.get(id(a[1]));
                ItemStack block = held.is(item) ? held : new ItemStack(item);
                player.setItemInHand(InteractionHand.MAIN_HAND, block);
                use();
                player.setItemInHand(InteractionHand.MAIN_HAND, held);
            }
            case "break" -> {
                if (player.pick(5.0D, 1.0F, false) instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                    player.gameMode.destroyBlock(hit.getBlockPos());
                }
            }
            case "give" -> player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(id(a[1])),
                    a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "slot" -> player.getInventory().selected = Integer.parseInt(a[1]);
            case "sneak" -> {
                // Held down or let go, as the sneak key itself; its binding follows (a slide's start lets go of that only).
                int shift = client.options.keyShift.getKey().getValue();
                boolean down = !InputConstants.isKeyDown(client.getWindow().getWindow(), shift);
                InputConstants.hostSetKeyDown(shift, down);
                client.options.keyShift.setDown(down);
                player.setShiftKeyDown(down);
            }
            case "sprint" -> {
                // Held down or let go, as the sprint key: the player sprints while it is down.
                client.options.keySprint.setDown(!client.options.keySprint.isDown());
                // Sprinting starts as soon as the key is down, without the game's conditions of
                // moving forward and having enough food.
                player.setSprinting(client.options.keySprint.isDown());
            }
            case "swap" -> player.gameMode.swapHands();
            case "drop" -> player.gameMode.drop(false);
            case "login" -> server.getPlayerList().login(a[1]);
            case "as" -> {
                player = server.getPlayerList().getPlayerByName(a[1]);
                client.hostJoin(player);
            }
            case "logout" -> {
                ServerPlayer leaving = server.getPlayerList().getPlayerByName(a[1]);
                server.getPlayerList().logout(leaving);
                if (leaving == player) {
                    client.hostLeave();
                }
            }
            case "hud" -> {
                // One frame: the level first (world renderers), then the HUD over it.
                List<String> world = client.hostRenderLevel();
                List<String> hud = client.hostRenderHud();
                world.forEach(l -> Console.show("", "world", l));
                hud.forEach(l -> Console.show("", "hud", l));
                if (world.isEmpty() && hud.isEmpty()) {
                    Console.show("", "hud", "(nothing drawn)");
                }
            }
            case "screen" -> client.hostRenderScreen().forEach(l -> Console.show("", "screen", l));
            case "click" -> client.hostClick(d(a[1]), d(a[2]), a.length > 3 ? Integer.parseInt(a[3]) : 0);
            case "type" -> client.hostType(line.substring(5));
            case "scroll" -> client.hostScroll(d(a[1]), d(a[2]), d(a[3]));
            case "drag" -> client.hostDrag(d(a[1]), d(a[2]), d(a[3]), d(a[4]));
            case "key" -> {
                // A tap is released after the next tick reads it; "key f 25" holds F for 25 ticks. As the frames drawn
                // before a key press do, the client first picks what is under the crosshair now (after a tp or look).
                client.gameRenderer.pick(1.0F);
                client.hostKey(keyCode(a[1]), 0);
                if (a.length > 2) {
                    tick(Integer.parseInt(a[2]));
                    client.hostReleaseKeys();
                } else {
                    keyTapped = true;
                }
            }
            case "close" -> {
                if (client.screen != null) {
                    client.screen.onClose();
                }
                if (player.containerMenu != player.inventoryMenu) {
                    player.closeContainer();
                }
            }
            default -> Console.show("", "error", "Unknown action '" + a[0] + "'");
        }
        settle();
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickOnce();
            client.tick();
            if (keyTapped) {
                client.hostReleaseKeys();
                keyTapped = false;
            }
            settle();
        }
    }

    /** Use held down for that many ticks, then let go, as the game releases it: a bow shoots, a charged throw flies. */
    private void holdUse(int ticks) {
        client.options.keyUse.setDown(true);
        use();
        tick(ticks);
        client.options.keyUse.setDown(false);
        client.gameMode.releaseUsingItem(client.player);
    }

    /** A right click: as the game does, each hand in turn until one does something. */
    private void use() {
        HitResult hit = player.pick(5.0D, 1.0F, false);
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hit instanceof EntityHitResult entityHit) {
                if (player.gameMode.interact(entityHit.getEntity(), hand, entityHit.getLocation()).consumesAction()) {
                    return;
                }
            } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK
                    && player.gameMode.useItemOn(player, player.level(), stack, hand, blockHit).consumesAction()) {
                return;
            }
            if (!stack.isEmpty() && player.gameMode.useItem(player, player.level(), stack, hand).consumesAction()) {
                return;
            }
        }
    }

    private void lookAt(Vec3 target) {
        Vec3 eye = player.getEyePosition();
        double dx = target.x - eye.x;
        double dy = target.y - eye.y;
        double dz = target.z - eye.z;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), yaw, pitch);
    }

    /** Brings the client up to date with the server: the player's state and, for a newly opened menu, its screen. */
    private void settle() {
        if (client.player == null) {
            return;
        }
        client.player.hostSyncFromServer();
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != player.inventoryMenu && client.player.containerMenu != menu) {
            MenuScreens.hostOpen(menu, player.hostMenuTitle);
        } else if (menu == player.inventoryMenu && client.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> open
                && open.getMenu() != client.player.inventoryMenu) {
            client.setScreen(null);
        }
    }

    private static ResourceLocation id(String text) {
        return ResourceLocation.parse(text);
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }

    /** GLFW key codes (compile-time constants, so the native library is never loaded). */
    private static int keyCode(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.length() == 1 && Character.isLetterOrDigit(upper.charAt(0))) {
            return upper.charAt(0);
        }
        return switch (upper) {
            case "ESCAPE", "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "SHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            default -> boundKey(name);
        };
    }

    /** The key bound to a key mapping, by its name (key.pelvarix.use_field_upgrade) or its last part (use_field_upgrade). */
    private static int boundKey(String name) {
        KeyMapping mapping = KeyMapping.hostFind(name);
        if (mapping == null || mapping.getKey().getType() != InputConstants.Type.KEYSYM || mapping.isUnbound()) {
            throw new IllegalArgumentException(mapping == null ? "Unknown key " + name : name + " is not bound to a key (options.txt)");
        }
        return mapping.getKey().getValue();
    }

    /** The entity the player looks at, if any (for tests). */
    public Entity lookedAtEntity() {
        return player.pick(5.0D, 1.0F, false) instanceof EntityHitResult hit ? hit.getEntity() : null;
    }
}
