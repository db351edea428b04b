// Stand-in for Minecraft 1.21.1: the client's view of a level: shares its server level's blocks/entities, plus client-only entities (the LocalPlayer); other players are RemotePlayers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ClientLevel extends Level {
    private final Map<UUID, Entity> clientEntities = new LinkedHashMap<>();
    private final Map<UUID, RemotePlayer> remotePlayers = new LinkedHashMap<>();

    /** Host-only constructor: a client view over the given server level. */
    public ClientLevel(Level serverLevel) {
        super(serverLevel.dimension(), true, serverLevel);
    }

    public void addEntity(Entity entity) {
        entity.setLevel(this);
        clientEntities.put(entity.getUUID(), entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        clientEntities.values().removeIf(e -> {
            if (e.getId() != id) return false;
            e.setRemoved(reason);
            return true;
        });
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        addEntity(entity);
        return true;
    }

    /** Every entity the client knows: client-only ones replace server ones of the same UUID. */
    public Iterable<Entity> entitiesForRendering() {
        return known();
    }

    private List<Entity> known() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : super.entitySnapshot()) {
            if (!clientEntities.containsKey(e.getUUID())) out.add(e instanceof ServerPlayer player ? remotePlayer(player) : e);
        }
        clientEntities.values().removeIf(Entity::isRemoved);
        out.addAll(clientEntities.values());
        return out;
    }

    /** The client's copy of another player, up to date with its server player. */
    private RemotePlayer remotePlayer(ServerPlayer player) {
        RemotePlayer remote = remotePlayers.computeIfAbsent(player.getUUID(), id -> new RemotePlayer(this, player.getGameProfile()));
        remote.hostSyncFromServer();
        return remote;
    }

    @Override
    public List<Entity> entitySnapshot() {
        return known();
    }

    @Override
    public Entity getEntity(int id) {
        for (Entity e : clientEntities.values()) if (e.getId() == id) return e;
        for (Entity e : known()) if (e.getId() == id) return e;
        return null;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : known()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(area) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : known()) {
            if (clazz.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(area) && predicate.test(clazz.cast(e))) {
                out.add(clazz.cast(e));
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : known()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    /** Host-only: the block entities the client would have loaded (all of the shared level's). */
    public List<net.minecraft.world.level.block.entity.BlockEntity> hostBlockEntities() {
        List<net.minecraft.world.level.block.entity.BlockEntity> out = new ArrayList<>();
        for (var be : storage.blockEntities.values()) if (!be.isRemoved()) out.add(be);
        return out;
    }

    @Override
    public void tickEntities() {
        // Server entities tick on the server; client-only entities are moved by their owners.
    }
}
