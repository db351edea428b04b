package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * All maps and lists are static and shared by every dimension. Each tick method skips entries from
 * other dimensions and leaves them for that level's own pass.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    /**
     * Nothing stops one enemy from having several entries; each one keeps its own timer and
     * damage.
     */
    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    /**
     * Parent and child links are kept in both directions. unlinkTurnedChild removes both sides and
     * drops a parent's set once it is empty.
     */
    private static final Map<UUID, Set<UUID>> TURNED_CHILDREN_BY_PARENT = new HashMap<>();
    private static final Map<UUID, UUID> TURNED_PARENT_BY_CHILD = new HashMap<>();
    private static final Map<UUID, HealingOrbState> HEALING_ORBS = new HashMap<>();
    /**
     * The check at 118 allows at most one live pool per owner per dimension.
     */
    private static final List<FirePoolState> BLAST_FIRE_POOLS = new ArrayList<>();

    private record BlastFurnaceSpreadState(Vec3 center, UUID ownerId, int spreadsRemaining) {}

    private record TurnedSpreadRequest(UUID ownerId, ResourceKey<Level> dimension, Vec3 center) {}

    /**
     * Keeps only joined players in this level who are alive, not spectating, not downed and not
     * bled out. The list is empty when none qualify.
     */
    private static List<ServerPlayer> findLightMendRecipients(ServerLevel level, Vec3 sourcePosition) {
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer candidate = level.getServer().getPlayerList().getPlayer(playerId);
            if (candidate == null || candidate.level() != level || !candidate.isAlive() || candidate.isSpectator()
                    || ZombieSpectateHandler.isDowned(playerId) || ZombieSpectateHandler.isBledOut(playerId)) {
                continue;
            }
            players.add(candidate);
        }
        // Injured players first, then nearest to the source.
        players.sort(Comparator.comparing((ServerPlayer recipient) -> recipient.getHealth() >= recipient.getMaxHealth())
                .thenComparingDouble(recipient -> recipient.distanceToSqr(sourcePosition)));
        return players;
    }

    /**
     * The first hit lands one interval after the call, not at once. The -1 spread count means this
     * state never spreads. Example: at tick 1000 with duration 100 and interval 20, hits land at
     * 1020, 1040, 1060 and 1080; at 1100 the state expires before it can hit.
     */
    private static void addTimedDamage(
            ServerLevel level, LivingEntity enemy, UUID ownerId, TwoByTwoModelBlock.AlternateAmmoType type,
            int durationTicks, int intervalTicks, float damage, ParticleOptions particle, boolean keepBurning) {
        TIMED_DAMAGE_STATES.add(new TimedDamageState(enemy.getUUID(), ownerId, type, level.dimension(),
                level.getGameTime() + durationTicks, level.getGameTime() + intervalTicks, intervalTicks, damage,
                particle, keepBurning, -1));
    }

    /**
     * An offline owner gets multipliers of 1.0. Duration and interval are both at least one tick,
     * and the spread count is at least 0. Example: a base of 100 ticks with a 1.5 multiplier gives
     * 150 ticks.
     */
    private static void addBlastFurnaceTimedDamage(
            ServerLevel level, LivingEntity enemy, UUID ownerId, int spreadsRemaining) {
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        double durationMultiplier = owner == null ? 1.0D : ZombieAugmentManager.getBlastFurnaceDurationMultiplier(owner);
        double damageMultiplier = owner == null ? 1.0D : ZombieAugmentManager.getBlastFurnaceDamageMultiplier(owner);
        int durationTicks = Math.max(1, (int) Math.round(secondsToTicks(ZombiesConfig.INSTANCE.blastFurnaceDurationSeconds.get())
                * durationMultiplier));
        TIMED_DAMAGE_STATES.add(new TimedDamageState(enemy.getUUID(), ownerId, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                level.dimension(), level.getGameTime() + durationTicks,
                level.getGameTime() + Math.max(1, ZombiesConfig.INSTANCE.blastFurnaceDamageIntervalTicks.get()),
                Math.max(1, ZombiesConfig.INSTANCE.blastFurnaceDamageIntervalTicks.get()),
                (float) (ZombiesConfig.INSTANCE.blastFurnaceDamagePerTick.get() * damageMultiplier), ParticleTypes.FLAME, true,
                Math.max(0, spreadsRemaining)));
    }

    private static void tickTimedDamage(ServerLevel level) {
        long gameTime = level.getGameTime();
        List<BlastFurnaceSpreadState> pendingSpreads = new ArrayList<>();
        Iterator<TimedDamageState> iterator = TIMED_DAMAGE_STATES.iterator();
        while (iterator.hasNext()) {
            TimedDamageState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) continue;
            Entity rawEntity = level.getEntity(state.entityId);
            // An entity that is missing, not living or removed ends its state without any death
            // effects.
            if (!(rawEntity instanceof LivingEntity enemy) || rawEntity.isRemoved()) {
                iterator.remove();
                continue;
            }
            if (!enemy.isAlive()) {
                // Death of a burning enemy may trigger Blast Furnace augments and further spreads.
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
                if (state.type == TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE && owner != null) {
                    Vec3 deathCenter = enemy.position().add(0.0D, 0.7D, 0.0D);
                    if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                            ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_DEATH_EXPLOSION)) {
                        double radius = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorDeathExplosionRadius.get();
                        float damage = ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorDeathExplosionDamage.get().floatValue();
                        level.sendParticles(ParticleTypes.FLAME, deathCenter.x, deathCenter.y, deathCenter.z, 35,
                                radius * 0.4D, 0.6D, radius * 0.4D, 0.08D);
                        for (LivingEntity nearby : findNearbyRoundEnemies(level, deathCenter, radius)) {
                            hurtWithAlternateAmmoCredit(level, nearby, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                                    level.damageSources().playerAttack(owner), damage);
                        }
                    }
                    if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE,
                            ZombieAugmentManager.AugmentId.BLAST_FURNACE_MAJOR_FIRE_POOL)) {
                        boolean alreadyHasPool = BLAST_FIRE_POOLS.stream().anyMatch(pool ->
                                pool.ownerId().equals(owner.getUUID())
                                        && pool.dimension().equals(level.dimension())
                                        && pool.expiresAtTick() > gameTime);
                        if (!alreadyHasPool) {
                            long expires = gameTime + secondsToTicks(ZombiesConfig.INSTANCE.augmentBlastFurnaceMajorFirePoolDurationSeconds.get());
                            // The single-element array lets the record hold a changing next-damage
                            // tick. Starting it at gameTime makes the first hit due at once.
                            BLAST_FIRE_POOLS.add(new FirePoolState(owner.getUUID(), level.dimension(), deathCenter,
                                    expires, new long[]{gameTime}));
                        }
                    }
                }
                // Spreads are queued even when the owner is offline. Each hop carries one fewer,
                // so a state with 2 queues a spread with 1, and a state at 0 or -1 stops.
                if (state.blastFurnaceSpreadsRemaining > 0) {
                    pendingSpreads.add(new BlastFurnaceSpreadState(enemy.position().add(0.0D, 0.8D, 0.0D),
                            state.ownerId, state.blastFurnaceSpreadsRemaining - 1));
                }
                iterator.remove();
                continue;
            }
            // Expiry is checked before damage, so no hit lands on the expiry tick itself.
            if (gameTime >= state.expiresAtTick) {
                iterator.remove();
                continue;
            }
            if (state.keepBurning) {
                // Re-igniting every tick keeps the fire going, and it dies out within 40 ticks
                // once the state ends.
                enemy.igniteForTicks(40);
            }
            if (gameTime % 5L == 0L) {
                level.sendParticles(state.particle, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55D,
                        enemy.getZ(), 3, enemy.getBbWidth() * 0.35D, enemy.getBbHeight() * 0.3D,
                        enemy.getBbWidth() * 0.35D, 0.015D);
            }
            if (gameTime < state.nextDamageTick) continue;
            // The next hit is counted from now, not from the tick it was due, so a late tick never
            // causes catch-up hits.
            state.nextDamageTick = gameTime + state.intervalTicks;
            hurtWithAlternateAmmoCredit(level, enemy, state.ownerId, state.type, level.damageSources().generic(), state.damage);
        }
        // Spreads are applied only after the loop ends. Anything they add to TIMED_DAMAGE_STATES
        // while its iterator is live would cause a ConcurrentModificationException.
        for (BlastFurnaceSpreadState spread : pendingSpreads) {
            spreadBlastFurnace(level, spread.center, spread.ownerId,
                    ZombiesConfig.INSTANCE.blastFurnaceSpreadRadius.get() * (level.getServer().getPlayerList().getPlayer(spread.ownerId) == null
                            ? 1.0D : ZombieAugmentManager.getBlastFurnaceSpreadRadiusMultiplier(level.getServer().getPlayerList().getPlayer(spread.ownerId))),
                    spread.spreadsRemaining, false);
        }
    }

    private static void tickTurnedEnemies(ServerLevel level) {
        long gameTime = level.getGameTime();
        List<TurnedSpreadRequest> unusedSpreads = new ArrayList<>();
        Iterator<TurnedState> iterator = TURNED_ENEMIES.values().iterator();
        while (iterator.hasNext()) {
            TurnedState state = iterator.next();
            if (!state.dimension.equals(level.dimension())) continue;
            Entity rawEntity = level.getEntity(state.entityId);
            if (!(rawEntity instanceof Mob mob) || rawEntity.isRemoved()) {
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            // finishTurnedAugments must run before unlinkTurnedChild, because it skips children by
            // checking TURNED_PARENT_BY_CHILD. Unlinking first would let a child fire the
            // parent-only explosion.
            if (!mob.isAlive()) {
                finishTurnedAugments(level, owner, mob, state, unusedSpreads);
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            // Children never run the toxic cloud or explosive augments; only a root turned mob
            // does.
            boolean child = TURNED_PARENT_BY_CHILD.containsKey(state.entityId);
            if (!child && state.applyTurnedAugments && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                    TwoByTwoModelBlock.AlternateAmmoType.TURNED, ZombieAugmentManager.AugmentId.TURNED_MAJOR_TOXIC_CLOUD)
                    && gameTime % Math.max(1, ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudIntervalTicks.get()) == 0L) {
                double radius = ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentTurnedMajorToxicCloudDamage.get().floatValue();
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, mob.getX(), mob.getY() + 0.6D, mob.getZ(), 24,
                        radius * 0.45D, 0.6D, radius * 0.45D, 0.01D);
                for (LivingEntity enemy : findNearbyRoundEnemies(level, mob.position(), radius)) {
                    hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                            level.damageSources().playerAttack(owner), damage);
                }
            }
            LivingEntity currentTarget = findNearestTurnedTarget(level, mob);
            mob.setTarget(currentTarget);
            double moveSpeed = ZombiesConfig.INSTANCE.turnedMoveSpeed.get();
            if (!child && state.applyTurnedAugments && owner != null && ZombieAugmentManager.hasActiveAatAugment(owner,
                    TwoByTwoModelBlock.AlternateAmmoType.TURNED, ZombieAugmentManager.AugmentId.TURNED_MAJOR_EXPLOSIVE)) {
                long chargeTicks = secondsToTicks(ZombiesConfig.INSTANCE.augmentTurnedMajorExplosiveChargeSeconds.get());
                // Example: expiry at 1200 with a 60-tick charge speeds the mob up from tick 1140.
                // A multiplier below 1 is raised to 1, so the charge never slows it.
                if (state.expiresAtTick - gameTime <= chargeTicks) {
                    moveSpeed *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMajorExplosiveMoveSpeedMultiplier.get());
                    if (gameTime % 3L == 0L) {
                        level.sendParticles(ParticleTypes.SMOKE, mob.getX(), mob.getY() + 0.5D, mob.getZ(), 4, 0.2D, 0.3D, 0.2D, 0.02D);
                    }
                }
            }
            if (currentTarget != null) {
                mob.getNavigation().moveTo(currentTarget, moveSpeed);
            } else {
                mob.getNavigation().stop();
            }
            // Wolf anger and sitting are cleared every tick so they cannot override the target set
            // above.
            if (mob instanceof Wolf wolf) {
                wolf.setPersistentAngerTarget(null);
                wolf.setRemainingPersistentAngerTime(0);
                wolf.setOrderedToSit(false);
            }
            // Expiry runs the augments once and drops the state in the same tick, so the later
            // death from kill() cannot reach the dead branch and explode a second time. The round
            // tags are cleared first so the mob no longer carries them when it dies.
            if (gameTime >= state.expiresAtTick) {
                finishTurnedAugments(level, owner, mob, state, unusedSpreads);
                terminateTurnedChildren(level, state.entityId);
                unlinkTurnedChild(state.entityId);
                mob.removeTag("round_zombie");
                mob.removeTag("round_hellhound");
                mob.setTarget(null);
                mob.getNavigation().stop();
                mob.kill();
                startTurnedCooldown(gameTime, state.entityId);
                iterator.remove();
                continue;
            }
            if (gameTime % 8L == 0L) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, mob.getX(), mob.getY() + mob.getBbHeight() * 0.65D,
                        mob.getZ(), 2, mob.getBbWidth() * 0.3D, mob.getBbHeight() * 0.25D,
                        mob.getBbWidth() * 0.3D, 0.01D);
            }
        }
    }

    /**
     * Only the parent's child set is removed. Each child keeps its child-to-parent link, so when
     * its own dead state is handled later it still counts as a child and triggers no augments. The
     * copy guards the loop against changes to the set while children are killed.
     */
    private static void terminateTurnedChildren(ServerLevel level, UUID parentId) {
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.remove(parentId);
        if (children == null || children.isEmpty()) return;
        for (UUID childId : new HashSet<>(children)) {
            Entity raw = level.getEntity(childId);
            if (raw instanceof Mob child && child.isAlive() && !child.isRemoved()) {
                child.removeTag("round_zombie");
                child.removeTag("round_hellhound");
                child.setTarget(null);
                child.getNavigation().stop();
                child.kill();
            }
        }
    }

    private static void unlinkTurnedChild(UUID childId) {
        UUID parent = TURNED_PARENT_BY_CHILD.remove(childId);
        if (parent == null) return;
        Set<UUID> children = TURNED_CHILDREN_BY_PARENT.get(parent);
        if (children != null) {
            children.remove(childId);
            if (children.isEmpty()) TURNED_CHILDREN_BY_PARENT.remove(parent);
        }
    }

    private static void finishTurnedAugments(
            ServerLevel level, ServerPlayer owner, Mob mob, TurnedState state, List<TurnedSpreadRequest> spreads) {
        // Only a root turned mob with augments enabled and an online owner does anything here.
        if (!state.applyTurnedAugments || owner == null || TURNED_PARENT_BY_CHILD.containsKey(state.entityId)) return;
        Vec3 center = mob.position().add(0.0D, 0.6D, 0.0D);
        if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                ZombieAugmentManager.AugmentId.TURNED_MAJOR_EXPLOSIVE)) {
            double radius = ZombiesConfig.INSTANCE.augmentTurnedMajorExplosionRadius.get();
            float damage = ZombiesConfig.INSTANCE.augmentTurnedMajorExplosionDamage.get().floatValue();
            level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y, center.z, 8, radius * 0.25D, 0.5D, radius * 0.25D, 0.02D);
            for (LivingEntity enemy : findNearbyRoundEnemies(level, center, radius)) {
                hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(), TwoByTwoModelBlock.AlternateAmmoType.TURNED,
                        level.damageSources().playerAttack(owner), damage);
            }
        }
    }

    /**
     * NaN marks an attribute that was not recorded and is left alone.
     */
    private static void restoreTurnedIdentity(Entity entity, TurnedState state) {
        entity.removeTag("pelvarix_aat_turned");
        entity.setCustomName(state.originalCustomName);
        entity.setCustomNameVisible(state.originalCustomNameVisible);
        if (!(entity instanceof LivingEntity living)) return;
        if (!Double.isNaN(state.originalAttackDamage)) {
            AttributeInstance attackDamage = living.getAttribute(Attributes.ATTACK_DAMAGE);
            if (attackDamage != null) attackDamage.setBaseValue(state.originalAttackDamage);
        }
        if (!Double.isNaN(state.originalMaxHealth)) {
            AttributeInstance maxHealth = living.getAttribute(Attributes.MAX_HEALTH);
            if (maxHealth != null) {
                maxHealth.setBaseValue(state.originalMaxHealth);
                // Health is clamped after the max drops. Example: 30 health with the max restored
                // from 40 to 20 ends at 20.
                living.setHealth(Math.min(living.getHealth(), living.getMaxHealth()));
            }
        }
    }

    /**
     * The search area is a box, so candidates in its corners can lie past the radius. Squared
     * distances are enough for the comparison. Returns null when no valid target is found.
     */
    private static LivingEntity findNearestTurnedTarget(ServerLevel level, Mob turned) {
        double radius = ZombiesConfig.INSTANCE.turnedTargetRadius.get();
        AABB area = turned.getBoundingBox().inflate(radius);
        LivingEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, entity ->
                entity != turned && entity.isAlive()
                        && isZombiesDamageTarget(entity)
                        && !isAlternateAmmoTurned(entity))) {
            double distance = turned.distanceToSqr(candidate);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Returns false, and records no orb, if the display cannot be created or added.
     */
    private static boolean spawnHealingOrb(ServerLevel level, Vec3 position, ServerPlayer target, ServerPlayer owner) {
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) return false;
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        tag.putString("item_display", "fixed");
        CompoundTag brightness = new CompoundTag();
        brightness.putInt("block", 15);
        brightness.putInt("sky", 15);
        tag.put("brightness", brightness);
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, 0.0F, 0.0F));
        transformation.put("left_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        transformation.put("scale", floatList(0.55F, 0.55F, 0.55F));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        // load() also reads the saved position, which is the fresh entity's default, so setPos has
        // to come after it.
        display.load(tag);
        display.getSlot(0).set(new ItemStack(Items.GHAST_TEAR));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(true);
        display.addTag("pelvarix_light_mend_orb");
        display.setPos(position.x, position.y, position.z);
        if (!level.addFreshEntity(display)) return false;
        HEALING_ORBS.put(display.getUUID(), new HealingOrbState(display.getUUID(), target.getUUID(), owner.getUUID(),
                level.dimension(), level.getGameTime() + secondsToTicks(ZombiesConfig.INSTANCE.lightMendOrbLifetimeSeconds.get()), new HashSet<>()));
        return true;
    }

    /**
     * NaN in the original attribute fields means no value was stored.
     */
    private record TurnedState(
            UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick, Component originalCustomName,
            boolean originalCustomNameVisible, double originalAttackDamage, double originalMaxHealth,
            boolean applyTurnedAugments) {
    }

    private record HealingOrbState(
            UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
            Set<UUID> damagedEnemies) {
    }

    private record FirePoolState(
            UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick, long[] nextDamageTick) {
    }
}
