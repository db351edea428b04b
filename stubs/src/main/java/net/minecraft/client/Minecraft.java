// Stand-in for Minecraft 1.21.1: the client (no window, no GPU, no sound device); its player mirrors a server player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.ClasspathResources;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import standin.Console;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private Entity cameraEntity;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer(this);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemInHandRenderer);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(this);
    public final LevelRenderer levelRenderer = new LevelRenderer(this, entityRenderDispatcher, blockEntityRenderDispatcher, renderBuffers);
    private final ClasspathResources resourceManager = new ClasspathResources();
    private final List<Runnable> pending = new ArrayList<>();
    private final List<Integer> heldKeys = new ArrayList<>();
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
    private int mouseX, mouseY;

    private Minecraft() {
        instance = this;
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this, itemInHandRenderer);
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public SoundManager getSoundManager() { return soundManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public ClasspathResources getResourceManager() { return resourceManager; }
    public User getUser() { return user; }
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }
    public boolean isSameThread() { return true; }
    public boolean isPaused() { return false; }
    public boolean isLocalServer() { return true; }
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity.isCurrentlyGlowing();
    }

    public void execute(Runnable task) {
        task.run();
    }

    public void tell(Runnable task) {
        pending.add(task);
    }

    public void setScreen(Screen next) {
        Screen old = this.screen;
        if (old != null && next != old) old.removed();
        this.screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            Console.show(who(), "screen", next.getTitle() == null ? next.getClass().getSimpleName() : next.getTitle().getString());
        } else if (old != null) {
            Console.show(who(), "screen", "closed");
        }
    }

    private String who() {
        return player != null ? player.getGameProfile().getName() : user.getName();
    }

    public void tick() {
        options.hostAddMappings(RegisterKeyMappingsEvent.mappings());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        tasks.forEach(Runnable::run);
        if (player != null) player.hostSyncFromServer();
        if (player != null && screen == null) player.hostMoveInput(options);
        // As the game does each tick, before key bindings are handled.
        gameRenderer.pick(1.0F);
        if (screen != null) screen.tick();
        else if (player != null) handleKeybinds();
        soundManager.tick(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (player != null) player.hostSendMotion();
    }

    /** As the game does for key bindings pressed in the world: here the inventory key opens the inventory screen. */
    private void handleKeybinds() {
        while (options.keyInventory.consumeClick()) setScreen(new InventoryScreen(player));
    }

    // ---------------- host-only entry points ----------------

    /**
     * Host-only: connects the client to a server player: a ClientLevel over its level, a LocalPlayer with the same UUID.
     * Coming from no connection posts LoggingIn; switching between connected players keeps the session.
     */
    public LocalPlayer hostJoin(ServerPlayer serverPlayer) {
        boolean connecting = player == null;
        ServerLevel serverLevel = serverPlayer.serverLevel();
        this.user = new User(serverPlayer.getGameProfile().getName(), serverPlayer.getUUID());
        this.level = new ClientLevel(serverLevel);
        this.player = new LocalPlayer(level, serverPlayer.getGameProfile());
        this.level.addEntity(player);
        this.gameMode = new MultiPlayerGameMode(this);
        options.hostAddMappings(RegisterKeyMappingsEvent.mappings());
        player.hostSyncFromServer();
        if (connecting) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        return player;
    }

    /** Host-only: disconnects the client (closes any screen), posting LoggingOut. */
    public void hostLeave() {
        if (screen != null) setScreen(null);
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
    }

    /** Host-only: renders the open screen once and returns what it drew (title first). */
    public List<String> hostRenderScreen() {
        List<String> out = new ArrayList<>();
        if (screen == null) return out;
        GuiGraphics graphics = new GuiGraphics(this);
        screen.render(graphics, mouseX, mouseY, 1.0F);
        out.add("screen \"" + screen.getTitle().getString() + "\" (" + screen.getClass().getSimpleName() + ")");
        out.addAll(graphics.lines());
        return out;
    }

    /** Host-only: renders the level once, as a frame does before its HUD, and returns what the world renderers drew. */
    public List<String> hostRenderLevel() {
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        buffers.endBatch();
        buffers.drawn.clear();
        PoseStack view = new PoseStack();
        gameRenderer.renderLevel(1.0F, view);
        List<String> out = new ArrayList<>(buffers.drawn);
        buffers.drawn.clear();
        if (level != null && getCameraEntity() != null) {
            Camera camera = gameRenderer.getMainCamera();
            net.minecraft.world.phys.Vec3 eye = camera.getPosition();
            boolean bobbed = view.last().pose().getTranslation(new org.joml.Vector3f()).length() > 1.0E-3F;
            out.add(0, String.format("camera at %.2f,%.2f,%.2f, view %s, yaw %.2f pitch %.2f", eye.x, eye.y, eye.z,
                    bobbed ? "bobbing" : "still", camera.getYRot(), camera.getXRot()));
        }
        return out;
    }

    /** Host-only: renders the HUD once and returns what it drew. */
    public List<String> hostRenderHud() {
        GuiGraphics graphics = new GuiGraphics(this);
        gui.render(graphics, DeltaTracker.ONE);
        return graphics.lines();
    }

    /** Host-only: a left (0) / right (1) click at GUI coordinates on the open screen. */
    public boolean hostClick(double x, double y, int button) {
        hostMoveMouse((int) x, (int) y);
        if (screen == null) return false;
        Screen target = screen;
        boolean handled = press(target, x, y, button);
        if (screen == target) target.mouseReleased(x, y, button);
        return handled;
    }

    private boolean press(Screen target, double x, double y, int button) {
        return NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(target, x, y, button)).isCanceled() || target.mouseClicked(x, y, button);
    }

    /** Host-only: the mouse wheel at GUI coordinates: to the open screen, else (unless cancelled) it moves the hotbar selection. */
    public void hostScroll(double x, double y, double amount) {
        hostMoveMouse((int) x, (int) y);
        if (screen != null) {
            screen.mouseScrolled(x, y, 0.0, amount);
        } else if (player != null && !NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0.0, amount, false, false, false, x, y)).isCanceled()) {
            player.hostServerPlayer().getInventory().selected = Math.floorMod(player.getInventory().selected - (int) Math.signum(amount), 9);
        }
    }

    /** Host-only: the left button pressed at x1,y1, moved to x2,y2 and released there, sent to the open screen as the game does. */
    public void hostDrag(double x1, double y1, double x2, double y2) {
        if (screen == null) return;
        hostMoveMouse((int) x1, (int) y1);
        Screen target = screen;
        press(target, x1, y1, 0);
        hostMoveMouse((int) x2, (int) y2);
        target.mouseDragged(x2, y2, 0, x2 - x1, y2 - y1);
        target.mouseReleased(x2, y2, 0);
    }

    /** Host-only: moves the mouse pointer (for hover and tooltips); a frame is drawn there, as before any click in the game. */
    public void hostMoveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (screen != null) {
            screen.mouseMoved(x, y);
            screen.render(new GuiGraphics(this), x, y, 1.0F);
        }
    }

    /** Host-only: types text into the open screen (one charTyped per character). */
    public void hostType(String text) {
        if (screen == null) return;
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /** Host-only: a key press and release (GLFW key code): to the open screen, else to the key mappings. */
    public void hostKey(int keyCode, int modifiers) {
        InputConstants.Key key = InputConstants.getKey(keyCode, 0);
        InputConstants.hostSetKeyDown(keyCode, true);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, InputConstants.PRESS, modifiers));
        if (screen != null) {
            Screen target = screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(target, keyCode, 0, modifiers)).isCanceled()) {
                target.keyPressed(keyCode, 0, modifiers);
            }
        } else {
            // In the game the key stays down: its release comes with hostReleaseKeys.
            KeyMapping.click(key);
            KeyMapping.set(key, true);
            heldKeys.add(keyCode);
            return;
        }
        InputConstants.hostSetKeyDown(keyCode, false);
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, InputConstants.RELEASE, modifiers));
        if (screen != null) screen.keyReleased(keyCode, 0, modifiers);
    }

    /** Host-only: releases every key held down by hostKey (call after the tick that read them). */
    public void hostReleaseKeys() {
        for (int keyCode : heldKeys) {
            KeyMapping.set(InputConstants.getKey(keyCode, 0), false);
            InputConstants.hostSetKeyDown(keyCode, false);
            NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, 0, InputConstants.RELEASE, 0));
        }
        heldKeys.clear();
    }
}
