// Stand-in for Minecraft 1.21.1: read access to the entities of a level.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area, Predicate<? super T> predicate);

    default List<Entity> getEntities(@Nullable Entity except, AABB area) { return getEntities(except, area, e -> !e.isSpectator()); }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB area) { return getEntitiesOfClass(clazz, area, e -> !e.isSpectator()); }

    List<? extends Player> players();

    @Nullable
    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (uuid.equals(p.getUUID())) return p;
        return null;
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, @Nullable Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = -1;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0 || d < maxDistance * maxDistance) && (best == null || d < bestSq)) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double maxDistance) {
        // Leaves out the entity itself, unlike Minecraft, whose version calls the overload below
        // with creative players allowed, so a player passed in can come back as its own nearest
        // player.
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, e -> e != entity && !e.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeExcluded) {
        return getNearestPlayer(x, y, z, maxDistance, e -> !e.isSpectator() && !(creativeExcluded && e instanceof Player p && p.isCreative()));
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players()) if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < distance * distance) return true;
        return false;
    }
}
