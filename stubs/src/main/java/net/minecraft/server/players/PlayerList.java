// Stand-in for Minecraft 1.21.1: the players online, their op levels, login/logout and respawn.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /** What the game keeps of a player who left (their playerdata), loaded again when they come back. */
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    /**
     * Fixed at 8 in this stub, unlike the game, where the player limit comes from the server's
     * settings.
     */
    private final int maxPlayers = 8;
    /** Host: connects a client to a joining player before PlayerLoggedInEvent, as the game sends the login packet first (null: no client). */
    public java.util.function.Consumer<ServerPlayer> hostConnectClient;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID uuid) { return playersByUUID.get(uuid); }
    public int getPlayerCount() { return players.size(); }
    public int getMaxPlayers() { return maxPlayers; }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).getGameProfile().getName();
        }
        return names;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.sendSystemMessage(message, overlay);
        }
    }

    // ---- operators

    public boolean isOp(GameProfile profile) {
        return getOpLevel(profile.getId()) > 0;
    }

    public void op(GameProfile profile) {
        setOpLevel(profile.getId(), server.getOperatorUserPermissionLevel());
    }

    public void deop(GameProfile profile) {
        setOpLevel(profile.getId(), 0);
    }

    /** Host: a player's op level (0 = not op). */
    public int getOpLevel(UUID uuid) {
        return opLevels.getOrDefault(uuid, 0);
    }

    /** Host: sets a player's op level (0 removes it). */
    public void setOpLevel(UUID uuid, int level) {
        if (level <= 0) {
            opLevels.remove(uuid);
        } else {
            opLevels.put(uuid, level);
        }
    }

    /**
     * Does nothing in this stub, unlike the game, which writes each online player's data to disk.
     */
    public void saveAll() {
    }

    // ---- joining and leaving

    /** Host: the UUID an offline-mode player of this name gets. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Host: a player joins: made in the overworld at spawn, added, PlayerLoggedInEvent posted. The first one is op level 4. */
    public ServerPlayer login(String name) {
        ServerPlayer existing = getPlayerByName(name);
        if (existing != null) {
            return existing;
        }
        GameProfile profile = new GameProfile(offlineUUID(name), name);
        if (opLevels.isEmpty() && players.isEmpty()) {
            setOpLevel(profile.getId(), 4);
        }
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(server, player);
        BlockPos spawn = level.getSharedSpawnPos();
        player.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, level.getSharedSpawnAngle(), 0.0F);
        CompoundTag saved = playerData.get(profile.getId());
        if (saved != null) {
            player.load(saved);
        }
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        if (hostConnectClient != null) {
            hostConnectClient.accept(player);
        }
        // A literal English line here, where the game broadcasts a translatable join message.
        broadcastSystemMessage(Component.literal(name + " joined the game"), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Host: a player leaves (PlayerLoggedOutEvent, then removed from the level and the list). */
    public void logout(ServerPlayer player) {
        remove(player);
    }

    public void remove(ServerPlayer player) {
        if (!players.contains(player)) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        // Player data is kept only in memory here, unlike the game, which saves it to the world's
        // playerdata files.
        playerData.put(player.getUUID(), player.saveWithoutId(new CompoundTag()));
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) {
            playersByUUID.remove(player.getUUID());
        }
        // Here remove sends a literal English leave line; the game sends a translatable one from
        // the connection's disconnect handling.
        broadcastSystemMessage(Component.literal(player.getGameProfile().getName() + " left the game"), false);
    }

    public void removeAll() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            remove(player);
        }
    }

    /** A new ServerPlayer replaces a dead (or returning) one: PlayerEvent.Clone, then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.serverLevel().removePlayerImmediately(old, reason);
        ServerLevel level = server.getLevel(old.getRespawnDimension());
        if (level == null) {
            level = server.overworld();
        }
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, keepAllPlayerData);
        // The stored respawn position is used as it is, unlike the game, which checks that the bed
        // or respawn anchor still allows respawning and otherwise falls back to world spawn.
        BlockPos pos = old.getRespawnPosition() != null ? old.getRespawnPosition() : level.getSharedSpawnPos();
        float angle = old.getRespawnPosition() != null ? old.getRespawnAngle() : level.getSharedSpawnAngle();
        player.connection.teleport(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, angle, 0.0F);
        level.addRespawnedPlayer(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.setHealth(player.getMaxHealth());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepAllPlayerData));
        return player;
    }
}
