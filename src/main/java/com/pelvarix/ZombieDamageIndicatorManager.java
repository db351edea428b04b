/*
 * Decides on the server which player should see a floating damage number for a hit, and sends the
 * number to that player's client. The Pre damage event records the target's health before the hit.
 * The Post event pairs that health with the final damage and calls showDamageIndicator. That
 * method finds the responsible player and merges hits on the same enemy by the same player within
 * one game tick into a single pending entry. At the end of each server tick the pending entries
 * are sent as ZombieDamageIndicatorPayload packets and the static per-tick maps are emptied.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieDamageIndicatorManager {

    /**
     * Kept squared so it can be compared with distanceToSqr without a square root. A source
     * position more than 2 blocks from the player is treated as a separate impact point rather
     * than the player's own spot.
     */
    private static final double PLAYER_SOURCE_DISTANCE_SQR = 2.0 * 2.0;
    /**
     * Looks up, once per runtime class, the public no-argument getOwner and getShooter methods the
     * class exposes; a class with neither gets an empty list.
     */
    private static final ClassValue<List<Method>> OWNER_ACCESSORS = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            List<Method> methods = new ArrayList<>(2);
            for (String name : new String[]{"getOwner", "getShooter"}) {
                try {
                    methods.add(type.getMethod(name));
                } catch (NoSuchMethodException ignored) {
                    // The class has no accessor with this name.
                }
            }
            return List.copyOf(methods);
        }
    };
    /**
     * Filled in the Pre event and consumed in the Post event, so the indicator can cap the shown
     * damage at the health the enemy actually had.
     */
    private static final Map<UUID, Float> PRE_HIT_HEALTH = new HashMap<>();
    /**
     * Hits gathered during the current game tick, one entry per player and enemy pair.
     */
    private static final Map<PendingKey, PendingIndicator> PENDING_INDICATORS = new HashMap<>();
    /**
     * Attackers named through rememberExplicitAttacker; an entry only counts in the game tick it
     * was stored in, and the map is emptied at every server tick end.
     */
    private static final Map<UUID, ExplicitAttacker> EXPLICIT_ATTACKERS = new HashMap<>();

    private ZombieDamageIndicatorManager() {}

    /**
     * Negative health is clamped to zero, and a zero available health later makes
     * showDamageIndicator drop the hit; targets that fail the checks leave no entry.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBeforeDamageApplied(LivingDamageEvent.Pre event) {
        LivingEntity enemy = event.getEntity();
        if (enemy == null || !(enemy.level() instanceof ServerLevel) || !isIndicatorTargetAllowed(enemy)) {
            return;
        }

        PRE_HIT_HEALTH.put(enemy.getUUID(), Math.max(0.0f, enemy.getHealth()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamageApplied(LivingDamageEvent.Post event) {
        LivingEntity enemy = event.getEntity();
        // Removing the entry keeps the map from holding stale health. Without a Pre entry the
        // final damage stands in as available health, so no cap applies.
        Float preHitHealth = PRE_HIT_HEALTH.remove(enemy.getUUID());
        float finalDamage = event.getNewDamage();
        showDamageIndicator(enemy, event.getSource(), finalDamage, preHitHealth != null ? preHitHealth : finalDamage);
    }

    /**
     * Names the attacking player for damage whose source yields no player; the name is honoured
     * only for hits in the same game tick and the same level.
     */
    public static void rememberExplicitAttacker(LivingEntity enemy, ServerPlayer player) {
        if (enemy == null || player == null || player.level() != enemy.level()) {
            return;
        }
        EXPLICIT_ATTACKERS.put(enemy.getUUID(), new ExplicitAttacker(player, enemy.level().getGameTime()));
    }

    public static void showDamageIndicator(LivingEntity enemy, DamageSource source, float damage) {
        showDamageIndicator(enemy, source, damage, damage);
    }

    /**
     * Example: an enemy at 3 health takes 5 damage in one tick, so the pending entry holds a total
     * of 5 and an available health of 3, and sendPending later shows 3.
     */
    public static void showDamageIndicator(LivingEntity enemy, DamageSource source, float damage, float availableHealth) {
        if (enemy == null || source == null || !(enemy.level() instanceof ServerLevel)
                || !isIndicatorTargetAllowed(enemy)
                || !ZombiesConfig.INSTANCE.damageIndicatorsEnabled.get()
                || !Float.isFinite(damage)
                || !Float.isFinite(availableHealth)
                || damage <= 0.0f
                || availableHealth <= 0.0f) {
            return;
        }

        // A player found in the source wins; the explicit attacker is used only when the source
        // yields none and only if it was stored in this very game tick.
        ServerPlayer player = resolveResponsiblePlayer(source);
        if (player == null) {
            ExplicitAttacker explicit = EXPLICIT_ATTACKERS.get(enemy.getUUID());
            if (explicit != null && explicit.gameTime == enemy.level().getGameTime()) {
                player = explicit.player;
            }
        }
        if (player == null || player.level() != enemy.level()) {
            return;
        }
        // Test dummies always pass here; any other target needs a running game that includes this
        // player.
        if (!isTestDummy(enemy) && (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID()))) {
            return;
        }

        Vec3 hitPosition = resolveHitPosition(player, enemy, source);
        long gameTime = enemy.level().getGameTime();
        PendingKey key = new PendingKey(player.getUUID(), enemy.getUUID());
        PendingIndicator pending = PENDING_INDICATORS.get(key);
        // An entry left over from an earlier tick is sent and replaced before this hit is
        // recorded, so hits from different ticks are never merged.
        if (pending != null && pending.gameTime != gameTime) {
            sendPending(pending);
            PENDING_INDICATORS.remove(key);
            pending = null;
        }
        if (pending == null) {
            PENDING_INDICATORS.put(key, new PendingIndicator(player, hitPosition, damage, availableHealth, gameTime));
        } else {
            // Damage is summed, but available health keeps the maximum, since each later hit in
            // the tick sees lower pre-hit health. Example: hits of 4 at 10 health and 4 at 6
            // health give a total of 8 against 10. The latest hit position is kept.
            pending.totalDamage += damage;
            pending.availableHealth = Math.max(pending.availableHealth, availableHealth);
            pending.hitPosition = hitPosition;
        }
    }

    /**
     * Sends each pending entry once and then clears both per-tick maps, so no hit is reported
     * twice and explicit attackers never carry over into the next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerTickEnd(ServerTickEvent.Post event) {
        if (!PENDING_INDICATORS.isEmpty()) {
            for (PendingIndicator pending : PENDING_INDICATORS.values()) {
                sendPending(pending);
            }
            PENDING_INDICATORS.clear();
        }
        EXPLICIT_ATTACKERS.clear();
    }

    /**
     * Drops entries whose player was removed or whose numbers are not positive and finite, and
     * checks the config flag again at send time.
     */
    private static void sendPending(PendingIndicator pending) {
        if (pending == null || pending.player == null || pending.player.isRemoved()
                || pending.hitPosition == null
                || !Float.isFinite(pending.totalDamage)
                || !Float.isFinite(pending.availableHealth)
                || pending.totalDamage <= 0.0f
                || pending.availableHealth <= 0.0f
                || !ZombiesConfig.INSTANCE.damageIndicatorsEnabled.get()) {
            return;
        }

        // The shown damage never exceeds the health the enemy had, and it is rounded up, so a
        // capped 2.1 displays as 3.
        float cappedDamage = Math.min(pending.totalDamage, pending.availableHealth);
        if (cappedDamage <= 0.0f) {
            return;
        }
        float displayedDamage = (float) Math.ceil(cappedDamage);
        PacketDistributor.sendToPlayer(
                pending.player,
                new ZombieDamageIndicatorPayload(
                        pending.hitPosition.x,
                        pending.hitPosition.y,
                        pending.hitPosition.z,
                        displayedDamage));
    }

    /**
     * The stored game time lets readers tell whether the entry belongs to the current tick.
     */
    private static final class ExplicitAttacker {
        private final ServerPlayer player;
        private final long gameTime;

        private ExplicitAttacker(ServerPlayer player, long gameTime) {
            this.player = player;
            this.gameTime = gameTime;
        }
    }

    /**
     * Record equality on both UUIDs gives one merged entry per player per enemy.
     */
    private record PendingKey(UUID playerId, UUID enemyId) {}

    /**
     * Left mutable so later hits in the same tick update it in place; gameTime marks the tick it
     * belongs to.
     */
    private static final class PendingIndicator {
        private final ServerPlayer player;
        private Vec3 hitPosition;
        private float totalDamage;
        private float availableHealth;
        private final long gameTime;

        private PendingIndicator(ServerPlayer player, Vec3 hitPosition, float totalDamage, float availableHealth, long gameTime) {
            this.player = player;
            this.hitPosition = hitPosition;
            this.totalDamage = totalDamage;
            this.availableHealth = availableHealth;
            this.gameTime = gameTime;
        }
    }

    /**
     * Test dummies pass whatever the game state; other entities need a running game and acceptance
     * by TaczCompatibility.isZombiesDamageTarget.
     */
    private static boolean isIndicatorTargetAllowed(LivingEntity enemy) {
        if (enemy == null) {
            return false;
        }
        if (isTestDummy(enemy)) {
            return true;
        }
        return ZombieLobbyManager.isGameInProgress() && TaczCompatibility.isZombiesDamageTarget(enemy);
    }

    private static boolean isTestDummy(LivingEntity enemy) {
        return enemy != null && enemy.getTags().contains("zombies_test_dummy");
    }

    /**
     * Checks the causing entity first and the direct entity second, so a player-owned projectile
     * resolves through either route.
     */
    private static ServerPlayer resolveResponsiblePlayer(DamageSource source) {
        Entity causing = source.getEntity();
        ServerPlayer player = playerFromEntity(causing);
        if (player != null) {
            return player;
        }
        return playerFromEntity(source.getDirectEntity());
    }

    /**
     * Tries a direct player, then the owner of a standard Projectile, then reflective getOwner or
     * getShooter methods on other classes; a failed lookup returns null and a failed call moves on
     * to the next accessor.
     */
    private static ServerPlayer playerFromEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer player) {
            return player;
        }
        if (entity != null) {
            List<Method> accessors;
            try {
                accessors = OWNER_ACCESSORS.get(entity.getClass());
            } catch (RuntimeException ignored) {
                return null;
            }
            for (Method accessor : accessors) {
                try {
                    Object owner = accessor.invoke(entity);
                    if (owner instanceof ServerPlayer player) {
                        return player;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Accessor failed; try the next one.
                }
            }
        }
        return null;
    }

    /**
     * Picks a point on the enemy's slightly inflated hitbox. It first uses the point nearest a
     * direct entity other than the player, then the point nearest a source position more than 2
     * blocks from the player. Next comes the spot where the player's view ray enters the box, then
     * the point nearest any source position, and finally the box centre.
     */
    private static Vec3 resolveHitPosition(ServerPlayer player, LivingEntity enemy, DamageSource source) {
        AABB hitbox = enemy.getBoundingBox().inflate(0.035);
        Entity direct = source.getDirectEntity();
        if (direct != null && direct != player) {
            return closestPoint(hitbox, direct.position());
        }

        Vec3 sourcePosition = source.getSourcePosition();
        if (sourcePosition != null && sourcePosition.distanceToSqr(player.position()) > PLAYER_SOURCE_DISTANCE_SQR) {
            return closestPoint(hitbox, sourcePosition);
        }

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        // Keep the visual tied to the actual enemy hitbox instead of the point behind it.
        double traceDistance = Math.max(6.0, eye.distanceTo(hitbox.getCenter()) + 3.0);
        Optional<Vec3> intersection = hitbox.clip(eye, eye.add(look.scale(traceDistance)));
        if (intersection.isPresent()) {
            return intersection.get();
        }

        if (sourcePosition != null) {
            return closestPoint(hitbox, sourcePosition);
        }
        return hitbox.getCenter();
    }

    /**
     * Clamping each axis gives the point of the box nearest the given point, and a point already
     * inside the box comes back unchanged.
     */
    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(
                clamp(point.x, box.minX, box.maxX),
                clamp(point.y, box.minY, box.maxY),
                clamp(point.z, box.minZ, box.maxZ));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
