// Stand-in for Minecraft 1.21.1: a player on the server (messages, game mode, menus, teleport, respawn data).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import standin.Console;

public class ServerPlayer extends Player implements CommandSource {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private int containerCounter;
    /** Host: the title of the menu opened last (the launcher opens the client screen with it). */
    public Component hostMenuTitle = Component.empty();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    // ---- what the player sees

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        Console.show(getGameProfile().getName(), overlay ? "actionbar" : "chat", message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        Console.show(getGameProfile().getName(), "sound", String.valueOf(sound.getLocation()));
    }

    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return true; }

    // ---- permissions and commands

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    @Override
    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getName().getString(),
                getDisplayName(), server, this);
    }

    // ---- game mode

    public boolean setGameMode(GameType type) {
        // No PlayerChangeGameModeEvent is posted here, unlike NeoForge, where listeners can cancel
        // or change the new mode.
        if (!gameMode.changeGameModeForPlayer(type)) {
            return false;
        }
        if (type == GameType.SPECTATOR) {
            stopRiding();
        }
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    // ---- movement

    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (newLevel != level()) {
            serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            moveTo(x, y, z, yRot, xRot);
            newLevel.addDuringTeleport(this);
            gameMode.setLevel(newLevel);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        setYHeadRot(yRot);
        if (connection != null) {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    // ---- hands on entities

    /** A melee hit: AttackEntityEvent first (cancel stops it), then Player.attack. */
    @Override
    public void attack(Entity target) {
        // A spectator's hit does nothing here; Minecraft makes the target the spectator's camera.
        if (gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        super.attack(target);
    }

    /** A right click on an entity: EntityInteract (cancel stops it), the entity's interact, then the held item's. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        if (isSpectator()) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            ItemStack used = isCreative() ? stack.copy() : stack;
            InteractionResult itemResult = used.interactLivingEntity(this, living, hand);
            if (itemResult.consumesAction()) {
                if (used.isEmpty() && !isCreative()) {
                    setItemInHand(hand, ItemStack.EMPTY);
                }
                return itemResult;
            }
        }
        return InteractionResult.PASS;
    }

    // ---- menus

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            if (isSpectator()) {
                displayClientMessage(Component.literal("You can't open that while in spectator mode"), true);
            }
            return OptionalInt.empty();
        }
        containerMenu = menu;
        hostMenuTitle = provider.getDisplayName();
        Console.show(getGameProfile().getName(), "screen", provider.getDisplayName().getString());
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        doCloseContainer();
    }

    public void doCloseContainer() {
        AbstractContainerMenu menu = containerMenu;
        menu.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, menu));
        containerMenu = inventoryMenu;
    }

    // ---- dropping items (Q)

    /** Q / Ctrl+Q: drops one item or the whole selected stack, posting ItemTossEvent; true if it left the hand. */
    public boolean drop(boolean fullStack) {
        Inventory inventory = getInventory();
        ItemStack selected = inventory.getSelected();
        if (selected.isEmpty()) {
            return false;
        }
        ItemStack removed = inventory.removeFromSelected(fullStack);
        if (removed.isEmpty()) {
            return false;
        }
        // Player.drop(stack, true) posts ItemTossEvent and adds the item to the level unless it is cancelled.
        drop(removed, true);
        return true;
    }

    // ---- death and respawn

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (isDeadOrDying()) {
            Component message = source.getLocalizedDeathMessage(this);
            // The death message is always broadcast here; Minecraft checks the showDeathMessages
            // game rule first.
            server.getPlayerList().broadcastSystemMessage(message, false);
            Console.show(getGameProfile().getName(), "screen", "You Died!");
        }
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public boolean isRespawnForced() { return respawnForced; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnPosition = null;
            this.respawnDimension = Level.OVERWORLD;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        if (sendMessage && !pos.equals(respawnPosition)) {
            sendSystemMessage(Component.literal("Respawn point set"));
        }
        this.respawnPosition = pos.immutable();
        this.respawnDimension = dimension;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** Copies what survives a respawn from the old player, then posts PlayerEvent.Clone. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        // The keepInventory game rule is not read here, though Minecraft also keeps the inventory
        // when it is on; the ender chest is never carried over here, though Minecraft always
        // copies it.
        boolean keepInventory = keepEverything || that.isSpectator();
        if (keepInventory) {
            Inventory from = that.getInventory();
            Inventory to = getInventory();
            for (int i = 0; i < from.getContainerSize(); i++) {
                to.setItem(i, from.getItem(i).copy());
            }
            to.selected = from.selected;
        }
        if (keepEverything) {
            setHealth(that.getHealth());
        }
        CompoundTag old = that.getPersistentData();
        if (old.contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, old.get(PERSISTED_NBT_TAG).copy());
        }
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }
}
