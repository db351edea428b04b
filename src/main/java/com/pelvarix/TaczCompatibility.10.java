package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private static Method getGunIdMethod;
    /**
     * Holds one entry per player for the last shot. Readers treat an entry older than 40 ticks as
     * stale.
     */
    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    private static final Map<UUID, HealingOrbState> HEALING_ORBS = new HashMap<>();

    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon,
            long firedAtTick) {
    }

    private record HealingOrbState(UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension,
            long expiresAtTick, Set<UUID> damagedEnemies) {
    }

    /**
     * Only orbs in this level's dimension are handled; the rest wait for their own level's tick.
     * Removal goes through the iterator so the map is not modified mid-iteration.
     */
    private static void tickHealingOrbs(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<HealingOrbState> iterator = HEALING_ORBS.values().iterator();
        while (iterator.hasNext()) {
            HealingOrbState orb = iterator.next();
            if (!orb.dimension().equals(level.dimension())) {
                continue;
            }

            var entity = level.getEntity(orb.displayId());
            // The display is gone from this level, so only the state is dropped. There is no
            // entity left to discard.
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                iterator.remove();
                continue;
            }

            ServerPlayer target = level.getServer().getPlayerList().getPlayer(orb.targetPlayerId());
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(orb.ownerId());
            // The orb ends on expiry, or when either player is offline, the target is in another
            // level, dead, spectating, downed or bled out. The display is discarded with it.
            if (now >= orb.expiresAtTick() || target == null || owner == null || target.level() != level
                    || !target.isAlive() || target.isSpectator()
                    || ZombieSpectateHandler.isDowned(target.getUUID())
                    || ZombieSpectateHandler.isBledOut(target.getUUID())) {
                display.discard();
                iterator.remove();
                continue;
            }

            Vec3 targetPos = target.position().add(0.0D, 1.0D, 0.0D);
            Vec3 orbPos = display.position();
            Vec3 toTarget = targetPos.subtract(orbPos);
            double distance = toTarget.length();
            // The orb aims one block above the target's feet and is delivered within 0.70 blocks
            // of that point.
            if (distance <= 0.70D) {
                float heal = (float) (ZombiesConfig.INSTANCE.lightMendHealAmount.get().doubleValue()
                        * ZombieAugmentManager.getLightMendHealMultiplier(owner, target));
                // Clamped so a negative multiplier can never turn the heal into nothing worse than
                // zero.
                target.heal(Math.max(0.0F, heal));
                double absorptionHearts = Math.max(0.0,
                        ZombiesConfig.INSTANCE.lightMendAbsorptionHearts.get().doubleValue()
                                * ZombieAugmentManager.getLightMendAbsorptionMultiplier(owner));
                if (absorptionHearts > 0.0) {
                    // Each absorption level adds two hearts, so the configured hearts are halved
                    // and rounded up, and the level is made zero-based. For example, 5 hearts
                    // gives ceil(2.5) = 3, which is amplifier 2. Any positive value gives at least
                    // amplifier 0.
                    int amplifier = Math.max(0, (int) Math.ceil(absorptionHearts / 2.0) - 1);
                    target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                            secondsToTicks(
                                    ZombiesConfig.INSTANCE.lightMendAbsorptionDurationSeconds.get().doubleValue()),
                            amplifier,
                            false, true));
                }
                if (ZombieAugmentManager.hasActiveAatAugment(owner,
                        TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                        ZombieAugmentManager.AugmentId.LIGHT_MEND_MAJOR_BUFF)) {
                    int duration = secondsToTicks(ZombiesConfig.INSTANCE.augmentLightMendMajorBuffDurationSeconds.get());
                    // Config levels are one-based and raised to at least 1, so level 2 becomes
                    // amplifier 1.
                    int speedAmplifier = Math.max(1,
                            ZombiesConfig.INSTANCE.augmentLightMendMajorBuffSpeedLevel.get()) - 1;
                    int damageAmplifier = Math.max(1,
                            ZombiesConfig.INSTANCE.augmentLightMendMajorBuffDamageLevel.get()) - 1;
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, speedAmplifier, false, true));
                    target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, duration, damageAmplifier, false, true));
                    ZombieAugmentManager.markLightMendRecipientBuff(target, duration);
                }
                level.sendParticles(ParticleTypes.HEART, target.getX(), target.getY() + 1.0D, target.getZ(), 8,
                        0.35D, 0.45D, 0.35D, 0.02D);
                level.playSound(null, target.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                        0.8F, 1.5F);
                display.discard();
                iterator.remove();
                continue;
            }

            // The speed starts at 0.13 blocks per tick and adds 0.025 per block of distance,
            // capped at 0.35 before the augment multiplier. For example, 4 blocks gives 0.23, and
            // the cap is reached at 8.8 blocks. Distance is above 0.70 here, so normalize never
            // sees a zero vector.
            double speed = Math.min(0.35D, 0.13D + distance * 0.025D)
                    * ZombieAugmentManager.getLightMendTravelSpeedMultiplier(owner);
            Vec3 next = orbPos.add(toTarget.normalize().scale(speed));
            if (ZombieAugmentManager.hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                    ZombieAugmentManager.AugmentId.LIGHT_MEND_MAJOR_DAMAGE_TRAIL)) {
                double radius = ZombiesConfig.INSTANCE.augmentLightMendMajorDamageTrailRadius.get();
                float damage = ZombiesConfig.INSTANCE.augmentLightMendMajorDamageTrailDamage.get().floatValue();
                // The box is centred on the orb's next position and inflated by the radius on
                // every axis, so the area is a cube, not a sphere.
                AABB damageArea = new AABB(next, next).inflate(radius);
                for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, damageArea,
                        TaczCompatibility::isZombiesDamageTarget)) {
                    // Set.add returns false for an enemy already hit, so each enemy takes trail
                    // damage at most once per orb.
                    if (orb.damagedEnemies().add(enemy.getUUID())) {
                        hurtWithAlternateAmmoCredit(level, enemy, owner.getUUID(),
                                TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND,
                                level.damageSources().playerAttack(owner), damage);
                    }
                }
            }
            display.setPos(next.x, next.y, next.z);
            display.setYRot(display.getYRot() + 12.0F);
            level.sendParticles(ParticleTypes.END_ROD, next.x, next.y, next.z, 2, 0.05D, 0.05D, 0.05D, 0.005D);
        }
    }

    /**
     * The point is inside when the three edge signs never disagree. Zero signs count as inside, so
     * points on an edge are included, and either winding order works.
     */
    private static boolean isPointInsideTriangleXZ(Vec3 point, Vec3 a, Vec3 b, Vec3 c) {
        double d1 = triangleSignXZ(point, a, b);
        double d2 = triangleSignXZ(point, b, c);
        double d3 = triangleSignXZ(point, c, a);

        boolean hasNegative = d1 < 0.0D || d2 < 0.0D || d3 < 0.0D;
        boolean hasPositive = d1 > 0.0D || d2 > 0.0D || d3 > 0.0D;
        return !(hasNegative && hasPositive);
    }

    private static double triangleSignXZ(Vec3 point, Vec3 a, Vec3 b) {
        // This is twice the signed XZ area of the triangle (point, a, b). Its sign tells which
        // side of line a-b the point lies on.
        return (point.x - b.x) * (a.z - b.z) - (a.x - b.x) * (point.z - b.z);
    }

    /**
     * Returns the squared XZ distance from the point to segment a-b, ignoring height. A
     * near-zero-length segment is treated as point a.
     */
    private static double distanceToSegmentSqrXZ(Vec3 point, Vec3 a, Vec3 b) {
        double abX = b.x - a.x;
        double abZ = b.z - a.z;
        double lengthSqr = abX * abX + abZ * abZ;
        if (lengthSqr <= 1.0E-9D) {
            double dx = point.x - a.x;
            double dz = point.z - a.z;
            return dx * dx + dz * dz;
        }
        double t = ((point.x - a.x) * abX + (point.z - a.z) * abZ) / lengthSqr;
        // Clamping t keeps the closest point on the segment. For example, a=(0,0), b=(4,0),
        // p=(6,3) gives t=1.5, clamped to 1, closest (4,0), result 4+9=13.
        t = Math.max(0.0D, Math.min(1.0D, t));
        double closestX = a.x + abX * t;
        double closestZ = a.z + abZ * t;
        double dx = point.x - closestX;
        double dz = point.z - closestZ;
        return dx * dx + dz * dz;
    }

    private static void spawnParticleLine(ServerLevel level, ParticleOptions particle,
            Vec3 start, Vec3 end,
            int points) {
        // Draws count+1 evenly spaced particles including both endpoints. At least 2 segments are
        // used, so a line always has 3 or more particles.
        int count = Math.max(2, points);
        Vec3 delta = end.subtract(start);
        for (int i = 0; i <= count; i++) {
            double t = i / (double) count;
            Vec3 point = start.add(delta.scale(t));
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.02D, 0.02D, 0.02D, 0.0D);
        }
    }

    /**
     * The check tries three ways in turn: a registry key in the tacz namespace, then the
     * description id, then the class name. Null is never a target.
     */
    public static boolean isHumanoidTarget(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (type != null && "tacz".equals(type.getNamespace())) {
            String path = type.getPath().toLowerCase(Locale.ROOT);
            if (path.equals("humanoid_target")
                    || path.equals("humanoidtarget")
                    || path.contains("humanoid_target")
                    || path.contains("humanoid-target")
                    || (path.contains("humanoid") && path.contains("target"))) {
                return true;
            }
        }

        String descriptionId = entity.getType().getDescriptionId().toLowerCase(Locale.ROOT);
        if (descriptionId.contains("tacz") && descriptionId.contains("humanoid") && descriptionId.contains("target")) {
            return true;
        }

        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("tacz") && className.contains("humanoid") && className.contains("target");
    }

    public static boolean isZombiesDamageTarget(Entity entity) {
        return isRoundEnemy(entity) || isHumanoidTarget(entity)
                || (entity != null && entity.getTags().contains("zombies_test_dummy"));
    }

    private static boolean isRoundEnemy(Entity entity) {
        return (entity instanceof Zombie zombie && zombie.getTags().contains("round_zombie"))
                || TrialManager.isTrialEnemy(entity)
                || (entity instanceof Wolf wolf && wolf.getTags().contains("round_hellhound"));
    }

    /**
     * Converts seconds to ticks at 20 per second, with a floor of 0.05 s so the result is at least
     * 1. For example, 1.5 s gives 30 ticks.
     */
    private static int secondsToTicks(double seconds) {
        return Math.max(1, (int) Math.round(Math.max(0.05D, seconds) * 20.0D));
    }

    /**
     * A hit counts as wonder weapon damage if the held item is a defined wonder weapon, or the
     * player's last shot within 40 ticks was one. A negative age rejects a record whose tick is
     * ahead of this level's clock.
     */
    public static boolean isWonderWeaponDamage(ServerPlayer player, DamageSource source) {
        if (player == null) {
            return false;
        }

        ItemStack held = player.getMainHandItem();
        if (MysteryBoxManager.isDefinedWonderWeapon(player, held)) {
            return true;
        }

        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        if (fired == null) {
            return false;
        }
        long age = player.serverLevel().getGameTime() - fired.firedAtTick;
        return age >= 0L && age <= 40L && fired.wonderWeapon;
    }

    /**
     * Finds the pack level of the gun that produced this damage. The projectile's gun id is
     * matched against the hands and the whole inventory.
     */
    public static int getPackAPunchLevelForWeaponExplosion(ServerPlayer player, DamageSource source) {
        if (player == null || source == null) {
            return 0;
        }

        int heldLevel = TwoByTwoModelBlock.getPackAPunchLevel(player.getMainHandItem());
        Entity directEntity = source.getDirectEntity();
        if (directEntity == null) {
            return getRecentFiredPackLevel(player, heldLevel);
        }

        ResourceLocation sourceGunId = null;
        try {
            // Entities without a public getGunId throw here; that is caught, and the recent-shot
            // fallback is used.
            Object rawGunId = directEntity.getClass().getMethod("getGunId").invoke(directEntity);
            if (rawGunId instanceof ResourceLocation id) {
                sourceGunId = id;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        if (sourceGunId == null) {
            return getRecentFiredPackLevel(player, heldLevel);
        }

        boolean foundMatchingGun = false;
        int bestMatchingLevel = 0;
        ItemStack mainHand = player.getMainHandItem();
        if (matchesGunId(mainHand, sourceGunId)) {
            foundMatchingGun = true;
            bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(mainHand));
        }

        ItemStack offhand = player.getOffhandItem();
        if (matchesGunId(offhand, sourceGunId)) {
            foundMatchingGun = true;
            bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(offhand));
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (matchesGunId(candidate, sourceGunId)) {
                foundMatchingGun = true;
                bestMatchingLevel = Math.max(bestMatchingLevel, TwoByTwoModelBlock.getPackAPunchLevel(candidate));
            }
        }

        // When several copies of the gun are carried, the highest pack level wins. With no match,
        // the last shot within 40 ticks is used, then the held item's level.
        return foundMatchingGun ? bestMatchingLevel : getRecentFiredPackLevel(player, heldLevel);
    }

    private static int getRecentFiredPackLevel(ServerPlayer player, int fallback) {
        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        if (fired == null) {
            return fallback;
        }
        long age = player.serverLevel().getGameTime() - fired.firedAtTick;
        if (age < 0L || age > 40L) {
            return fallback;
        }
        return Math.max(0, fired.packLevel);
    }

    /**
     * Lookup order is the exact weapon id from a recent matching shot, then the main hand, the
     * offhand, and the inventory. The main hand is returned as a last resort even when it does not
     * match.
     */
    private static ItemStack resolveFiredWeapon(ServerPlayer player, ResourceLocation eventGunId) {
        LastFiredGun fired = LAST_FIRED_GUNS.get(player.getUUID());
        long gameTime = player.serverLevel().getGameTime();
        // Prefer the exact weapon recorded by the last shot when it matches the event's gun.
        if (fired != null && gameTime - fired.firedAtTick <= 40L && (eventGunId == null || eventGunId.equals(fired.gunId))) {
            ItemStack exact = findWeaponByAlternateAmmoId(player, fired.weaponId);
            if (!exact.isEmpty()) {
                return exact;
            }
        }

        ItemStack mainHand = player.getMainHandItem();
        if (matchesGunId(mainHand, eventGunId)) {
            return mainHand;
        }

        ItemStack offhand = player.getOffhandItem();
        if (matchesGunId(offhand, eventGunId)) {
            return offhand;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            // Unlike the hands, inventory slots count only when they carry an alternate ammo type.
            if (TwoByTwoModelBlock.getAlternateAmmoType(candidate) != null && matchesGunId(candidate, eventGunId)) {
                return candidate;
            }
        }

        return mainHand;
    }

    /**
     * Returns EMPTY for a null id or when no carried stack has that weapon id.
     */
    private static ItemStack findWeaponByAlternateAmmoId(ServerPlayer player, UUID weaponId) {
        if (weaponId == null) {
            return ItemStack.EMPTY;
        }

        ItemStack mainHand = player.getMainHandItem();
        if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(mainHand).filter(weaponId::equals).isPresent()) {
            return mainHand;
        }

        ItemStack offhand = player.getOffhandItem();
        if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(offhand).filter(weaponId::equals).isPresent()) {
            return offhand;
        }

        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (TwoByTwoModelBlock.getAlternateAmmoWeaponId(candidate).filter(weaponId::equals).isPresent()) {
                return candidate;
            }
        }

        return ItemStack.EMPTY;
    }

    private static boolean matchesGunId(ItemStack stack, ResourceLocation expectedGunId) {
        if (stack == null || stack.isEmpty() || !isTaczGun(stack)) {
            return false;
        }
        // A null expected id accepts any TACZ gun.
        if (expectedGunId == null) {
            return true;
        }
        return expectedGunId.equals(getTaczGunId(stack));
    }

    /**
     * Throws when the event has no public getGunId. Any non-ResourceLocation result becomes null.
     */
    private static ResourceLocation getEventGunId(Object event) throws ReflectiveOperationException {
        Object raw = event.getClass().getMethod("getGunId").invoke(event);
        return raw instanceof ResourceLocation id ? id : null;
    }

    private static ResourceLocation getTaczGunId(ItemStack stack) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return null;
        }
        try {
            // getGunIdMethod is invoked on the gun object with the stack as its argument.
            // Invocation failures yield null.
            return (ResourceLocation) getGunIdMethod.invoke(gun, stack);
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }

    private static boolean isEventCanceled(Object event) {
        try {
            // Events without an isCanceled method are treated as not canceled.
            return (Boolean) event.getClass().getMethod("isCanceled").invoke(event);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static void setEventCanceled(Object event, boolean canceled) throws ReflectiveOperationException {
        event.getClass().getMethod("setCanceled", boolean.class).invoke(event, canceled);
    }
}
