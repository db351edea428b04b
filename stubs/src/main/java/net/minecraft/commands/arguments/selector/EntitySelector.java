// Stand-in for Minecraft 1.21.1: a parsed target (player name, UUID or @p/@a/@r/@s, optional limit/name).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final char kind;
    private final String playerName;
    private final UUID entityUUID;
    private final int maxResults;
    private final String nameFilter;

    /** kind: 'p', 'a', 'r', 's', or 0 for a plain name / UUID. */
    public EntitySelector(char kind, String playerName, UUID entityUUID, int maxResults, String nameFilter) {
        this.kind = kind;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.maxResults = maxResults;
        this.nameFilter = nameFilter;
    }

    public int getMaxResults() { return maxResults; }
    /**
     * Fixed to false, unlike Minecraft, where the parsed selector decides whether non-player
     * entities count.
     */
    public boolean includesEntities() { return false; }
    public boolean isSelfSelector() { return kind == 's'; }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return players.get(0);
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> entities = findEntities(source);
        if (entities.isEmpty()) {
            throw EntityArgument.NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }

    /**
     * Returns players only, while Minecraft's version also gathers non-player entities when the
     * selector includes them.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        return findPlayers(source);
    }

    /**
     * No permission check runs here, whereas Minecraft rejects @-selectors from sources without
     * the required permission level before it searches.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> result = new ArrayList<>();
        if (playerName != null) {
            for (ServerPlayer player : online) {
                if (player.getGameProfile().getName().equalsIgnoreCase(playerName)) {
                    result.add(player);
                }
            }
            return result;
        }
        if (entityUUID != null) {
            for (ServerPlayer player : online) {
                if (player.getUUID().equals(entityUUID)) {
                    result.add(player);
                }
            }
            return result;
        }
        if (kind == 's') {
            if (source.getEntity() instanceof ServerPlayer self && matches(self)) {
                result.add(self);
            }
            return result;
        }
        for (ServerPlayer player : online) {
            if (player.isAlive() || kind == 'a') {
                if (matches(player)) {
                    result.add(player);
                }
            }
        }
        Vec3 origin = source.getPosition();
        if (kind == 'p') {
            result.sort(Comparator.comparingDouble(p -> p.distanceToSqr(origin)));
        } else if (kind == 'r') {
            java.util.Collections.shuffle(result);
        }
        return result.size() > maxResults ? new ArrayList<>(result.subList(0, maxResults)) : result;
    }

    private boolean matches(ServerPlayer player) {
        if (nameFilter == null) {
            return true;
        }
        boolean negate = nameFilter.startsWith("!");
        String name = negate ? nameFilter.substring(1) : nameFilter;
        return player.getGameProfile().getName().equals(name) != negate;
    }
}
