/*
 * Runs the five compact equipment items from use to effect. A stim heals at once. Every other kind
 * spawns an item display and records a ThrownEquipment in THROWN, and each server tick advances
 * every tracked piece by kind: semtex and flashbang fly until their fuse ends, decoys pull nearby
 * round enemies, and tomahawks fly, hit and stick until picked up or expired. STUNNED_ENEMIES and
 * DECOYED_ENEMIES feed the handler that cancels those enemies' damage to players, and
 * PICKUP_INTERACTIONS links a tomahawk's hit-box to its display. When a game stops being active,
 * everything tracked or tagged is cleared once. The class also holds the in-game carry limits for
 * all equipment items.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaternionf;

/**
 * Compact equipment: stim, semtex, flashbang (STUNS item), tomahawk and decoy. The sibling of
 * ZombieExplosiveManager, with the same conventions: thrown pieces are item displays moved by the
 * server every tick, tracked in memory by display UUID and tagged so that they can be found again
 * after the maps are gone.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieEquipmentManager {
    /**
     * Marks pickup Interaction entities, so clearAllPlacedEquipment can find them without the
     * in-memory maps.
     */
    private static final String TOMAHAWK_INTERACTION_TAG = "zombies_tomahawk_interaction";

    /**
     * Subtracted from the vertical velocity of lobbed pieces each tick; THROW_AIR_DRAG then scales
     * only the horizontal part.
     */
    private static final double THROW_GRAVITY = 0.055;
    private static final double THROW_AIR_DRAG = 0.985;
    /** tomahawkGravity (0-1) times this is the tomahawk's fall acceleration per tick. */
    private static final double TOMAHAWK_GRAVITY_SCALE = 0.1;
    /**
     * Measured in ageTicks: 400 ticks is 20 seconds at 20 ticks per second, after which a tomahawk
     * still in flight is removed.
     */
    private static final int TOMAHAWK_MAX_FLIGHT_TICKS = 400;
    /**
     * Radians added to the tomahawk's Z rotation on each tick it flies.
     */
    private static final float TOMAHAWK_SPIN_PER_TICK = 0.7F;
    /**
     * Each side of an enemy's box grows by this much in findEnemyOnPath, which semtex uses as
     * well.
     */
    private static final double TOMAHAWK_HIT_INFLATE = 0.3;
    /**
     * Width and height of the pickup Interaction, which is centred on the stuck display.
     */
    private static final float TOMAHAWK_PICKUP_SIZE = 0.6F;
    /**
     * The client check looks this far around the Interaction's box for the display; the display
     * sits at the box's centre.
     */
    private static final double PICKUP_SEARCH_INFLATE = 0.75;
    /**
     * Speed modifier passed to moveTo for enemies walking to a decoy.
     */
    private static final double DECOY_PATH_SPEED = 1.35;
    /**
     * Slowness amplifier applied by a flashbang, on top of the navigation stop in tickStuns.
     */
    private static final int STUN_AMPLIFIER = 10;

    /**
     * Display UUID to flight state. An entry goes when its display is missing, when it finishes,
     * when a tomahawk is picked up, or on clearAllPlacedEquipment; nothing here saves it to disk.
     */
    private static final Map<UUID, ThrownEquipment> THROWN = new HashMap<>();
    /** Tomahawk pickup Interaction UUID to the stuck tomahawk display's UUID. */
    private static final Map<UUID, UUID> PICKUP_INTERACTIONS = new HashMap<>();
    /** Flashbang-stunned enemy UUID to the game tick its stun ends. */
    private static final Map<UUID, Long> STUNNED_ENEMIES = new HashMap<>();
    /** Enemies walking to a decoy during the latest tick; rebuilt every tick. */
    private static final Set<UUID> DECOYED_ENEMIES = new HashSet<>();
    /**
     * Reset to false while a game is active. It also starts false, so the first tick with no
     * active game after a start clears any tagged leftovers.
     */
    private static boolean placedEquipmentCleanupComplete;

    private ZombieEquipmentManager() {
    }

    private enum Kind {
        /**
         * STIM has no tag because it never spawns a display; the other tags mark displays for the
         * cleanup scan.
         */
        STIM(null), SEMTEX("zombies_semtex"), FLASHBANG("zombies_flashbang"), TOMAHAWK("zombies_tomahawk"), DECOY("zombies_decoy");

        private final String tag;

        Kind(String tag) {
            this.tag = tag;
        }
    }

    /**
     * Null for empty, null or unrelated stacks; callers use null to mean the item is not compact
     * equipment.
     */
    private static Kind kindOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        if (stack.is(ModRegistries.STIM_ITEM.get())) return Kind.STIM;
        if (stack.is(ModRegistries.SEMTEX_ITEM.get())) return Kind.SEMTEX;
        if (stack.is(ModRegistries.STUNS_ITEM.get())) return Kind.FLASHBANG;
        if (stack.is(ModRegistries.TOMAHAWK_ITEM.get())) return Kind.TOMAHAWK;
        if (stack.is(ModRegistries.DECOY_ITEM.get())) return Kind.DECOY;
        return null;
    }

    /**
     * Returns true for any of the five compact items even when nothing happens, so the caller
     * treats the input as handled. Returns false only for other items.
     */
    public static boolean tryQuickUseEquipment(ServerPlayer player, ItemStack held) {
        Kind kind = kindOf(held);
        if (kind == null) {
            return false;
        }
        // A null player or a non-server level still counts as handled, but nothing is used.
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return true;
        }
        if (kind == Kind.STIM) {
            useStim(player, level, held);
        } else {
            throwEquipment(player, level, held, kind);
        }
        return true;
    }

    /**
     * A held stim, semtex, flashbang, tomahawk or decoy starts the same wind-up as the equipment
     * hotkey. Both sides cancel so the item's own use never runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        ItemStack held = event.getEntity().getItemInHand(event.getHand());
        // Only items that EquipmentQuickUseManager treats as wind-up equipment are intercepted;
        // any others keep their normal use.
        if (kindOf(held) == null || !EquipmentQuickUseManager.isWindupEquipment(held)) {
            return;
        }
        // The event is cancelled before the side check, so the item's own use runs neither on the
        // client nor on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        EquipmentQuickUseManager.tryUseHeldEquipment(player, held);
    }

    private static void useStim(ServerPlayer player, ServerLevel level, ItemStack held) {
        // At full health the stim is refused with a message and none is consumed.
        if (player.getHealth() >= player.getMaxHealth()) {
            player.displayClientMessage(Component.literal("You are already at full health."), true);
            return;
        }
        // The configured amount is clamped to 0 and Float.MAX_VALUE before the cast, so a negative
        // value heals nothing and a huge one does not become infinity.
        float amount = (float) Math.max(0.0D, Math.min(ZombiesConfig.INSTANCE.stimHealAmount.get(), Float.MAX_VALUE));
        player.heal(amount);
        level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.2D, player.getZ(), 6, 0.35D, 0.35D, 0.35D, 0.02D);
        level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.8F, 1.4F);
        ZombieExplosiveManager.consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    private static void throwEquipment(ServerPlayer player, ServerLevel level, ItemStack held, Kind kind) {
        // If the display cannot be created, the throw does nothing and the item is kept.
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }
        Vec3 look = player.getLookAngle().normalize();
        // Same spawn point as ZombieExplosiveManager's throws: 0.32 ahead of the eyes, 0.12 lower.
        Vec3 spawn = player.getEyePosition().add(look.scale(0.32D)).add(0.0D, -0.12D, 0.0D);
        // A fresh stack of the item, count 1, is shown instead of the held stack itself.
        ZombieExplosiveManager.configureItemDisplay(display, new ItemStack(held.getItem()), "fixed");
        // Gravity is turned off because moveLobbed and tickTomahawk move the display by hand every
        // tick.
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag(kind.tag);
        display.setPos(spawn.x, spawn.y, spawn.z);
        // A tomahawk is yawed by 90 degrees and the other kinds by 180 degrees from the player's
        // yaw.
        display.setYRot(player.getYRot() + (kind == Kind.TOMAHAWK ? 90.0F : 180.0F));
        // This quaternion is stored in ThrownEquipment and rotated in place each tick while a
        // tomahawk spins.
        Quaternionf orientation = new Quaternionf();
        ZombieExplosiveManager.applyDisplayTransformation(display, orientation, 1.0F);

        // A tomahawk flies straight along the look vector at the configured speed; looking
        // straight up, a lobbed piece starts at (0, 0.5, 0).
        Vec3 velocity = kind == Kind.TOMAHAWK
                ? look.scale(ZombiesConfig.INSTANCE.tomahawkThrowSpeed.get())
                // A level look along +X gives (0.85, 0.14, 0), like the other lobbed equipment.
                : new Vec3(look.x * 0.85D, look.y * 0.36D + 0.14D, look.z * 0.85D);
        // A fuse or lifetime under one tick still becomes at least one tick through
        // secondsToTicks.
        int fuseTicks = switch (kind) {
            case SEMTEX -> secondsToTicks(ZombiesConfig.INSTANCE.semtexFuseSeconds.get());
            case FLASHBANG -> secondsToTicks(ZombiesConfig.INSTANCE.stunFuseSeconds.get());
            case DECOY -> secondsToTicks(ZombiesConfig.INSTANCE.decoyLifetimeSeconds.get());
            default -> 0; // a tomahawk's flight is limited by ageTicks instead
        };
        // The item is consumed only after the display is in the world.
        if (!level.addFreshEntity(display)) {
            return;
        }
        // The owner's UUID keeps the thrower out of enemy hits and out of semtex damage.
        THROWN.put(display.getUUID(), new ThrownEquipment(display.getUUID(), player.getUUID(), level.dimension(),
                kind, velocity, fuseTicks, orientation));
        ZombieExplosiveManager.consumeOne(player, held);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Cleared once for all levels, then refilled level by level by directEnemiesToDecoys.
        DECOYED_ENEMIES.clear();
        // Like ZombieExplosiveManager: clear once each time the game goes from active to inactive.
        if (ZombieLobbyManager.isGameActive()) {
            placedEquipmentCleanupComplete = false;
        } else if (!placedEquipmentCleanupComplete) {
            clearAllPlacedEquipment(server);
            placedEquipmentCleanupComplete = true;
        }
        // Every level is visited, but tickThrown skips pieces of other dimensions, so each piece
        // advances once per tick.
        for (ServerLevel level : server.getAllLevels()) {
            tickThrown(level);
            tickStuns(level);
        }
    }

    private static void tickThrown(ServerLevel level) {
        Iterator<ThrownEquipment> iterator = THROWN.values().iterator();
        while (iterator.hasNext()) {
            ThrownEquipment thrown = iterator.next();
            // A piece's display can only be looked up in its own level.
            if (!thrown.dimension.equals(level.dimension())) {
                continue;
            }
            Entity entity = level.getEntity(thrown.entityId);
            // A display that is not found in its level, or is removed, ends the piece along with
            // any pickup hit-box.
            if (!(entity instanceof Display.ItemDisplay display) || display.isRemoved()) {
                discardPickup(level, thrown);
                iterator.remove();
                continue;
            }
            // Age is counted before the kind's tick, so on a piece's first tick ageTicks is
            // already 1.
            thrown.ageTicks++;
            boolean finished = switch (thrown.kind) {
                case TOMAHAWK -> tickTomahawk(level, display, thrown);
                case DECOY -> tickDecoy(level, display, thrown);
                default -> tickFusedThrowable(level, display, thrown);
            };
            // A finished piece loses its hit-box, its display and its THROWN entry together.
            if (finished) {
                discardPickup(level, thrown);
                display.discard();
                iterator.remove();
            }
        }
        // Runs after every piece has moved, so enemies head for the decoys' current positions.
        directEnemiesToDecoys(level);
    }

    /** Semtex and flashbang: fly, then go off where they are when the fuse ends. */
    private static boolean tickFusedThrowable(ServerLevel level, Display.ItemDisplay display, ThrownEquipment thrown) {
        moveLobbed(level, display, thrown, thrown.kind == Kind.SEMTEX);
        // The fuse is decremented after the move: a fuse of 40 goes off on the piece's 40th tick,
        // wherever it is then.
        thrown.fuseTicks--;
        if (thrown.fuseTicks > 0) {
            return false;
        }
        Vec3 position = display.position();
        if (thrown.kind == Kind.SEMTEX) {
            // The owner is not hurt: the configured radius is far larger than a grenade's.
            ZombieExplosiveManager.explodeEquipment(level, position, thrown.ownerId, false,
                    ZombiesConfig.INSTANCE.semtexRadius.get(),
                    (float) Math.min(ZombiesConfig.INSTANCE.semtexDamage.get(), Float.MAX_VALUE));
        } else {
            detonateFlashbang(level, position);
        }
        return true;
    }

    private static void detonateFlashbang(ServerLevel level, Vec3 center) {
        level.sendParticles(ParticleTypes.FLASH, center.x, center.y + 0.2D, center.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.2D, center.z, 30, 0.6D, 0.6D, 0.6D, 0.15D);
        level.playSound(null, BlockPos.containing(center), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 3.0F, 0.8F);
        double radius = ZombiesConfig.INSTANCE.stunRadius.get();
        int duration = secondsToTicks(ZombiesConfig.INSTANCE.stunDurationSeconds.get());
        // The stun end is inclusive; tickStuns drops an entry only when the game time is past it.
        long until = level.getGameTime() + duration;
        // The query takes a cube around the center; the loop then keeps only enemies whose box
        // centre is within the radius.
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius),
                ZombieExplosiveManager::isRoundEnemy)) {
            if (!enemy.isAlive() || enemy.getBoundingBox().getCenter().distanceTo(center) > radius) {
                continue;
            }
            // Merging with max means a second flashbang can lengthen a stun but never shorten it.
            STUNNED_ENEMIES.merge(enemy.getUUID(), until, Math::max);
            // The effect is neither ambient nor shows particles.
            enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, STUN_AMPLIFIER, false, false));
            if (enemy instanceof Mob mob) {
                mob.setTarget(null);
                mob.setAggressive(false);
                mob.getNavigation().stop();
            }
        }
    }

    /** Stunned enemies keep no target and stand still until the stun ends. */
    private static void tickStuns(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<Map.Entry<UUID, Long>> iterator = STUNNED_ENEMIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            Entity entity = level.getEntity(entry.getKey());
            // Expired stuns go even when the enemy is gone; an enemy in another level is kept.
            if (now > entry.getValue() || (entity != null && !entity.isAlive())) {
                iterator.remove();
                continue;
            }
            if (entity == null) {
                continue;
            }
            // The target is cleared and navigation stopped again every tick, so an enemy that
            // picks a new target loses it at once.
            if (entity instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
        }
    }

    private static boolean tickDecoy(ServerLevel level, Display.ItemDisplay display, ThrownEquipment thrown) {
        moveLobbed(level, display, thrown, false);
        thrown.fuseTicks--;
        // When its lifetime ends the decoy puffs and is removed by tickThrown.
        if (thrown.fuseTicks <= 0) {
            level.sendParticles(ParticleTypes.POOF, display.getX(), display.getY() + 0.2D, display.getZ(), 12, 0.2D, 0.2D, 0.2D, 0.02D);
            return true;
        }
        // A burst of sparks once every 20 ticks of age while the decoy lasts.
        if (thrown.ageTicks % 20 == 0) {
            level.sendParticles(ParticleTypes.FIREWORK, display.getX(), display.getY() + 0.3D, display.getZ(), 4, 0.15D, 0.15D, 0.15D, 0.05D);
        }
        return false;
    }

    /** Round enemies within decoyAttractRadius of a live decoy drop their target and walk to the nearest one. */
    private static void directEnemiesToDecoys(ServerLevel level) {
        // Looks for a decoy in this level first, so the scan over every entity is skipped when
        // there is none.
        boolean any = false;
        for (ThrownEquipment thrown : THROWN.values()) {
            if (thrown.kind == Kind.DECOY && thrown.dimension.equals(level.dimension())) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }
        double radius = ZombiesConfig.INSTANCE.decoyAttractRadius.get();
        for (Entity entity : level.getAllEntities()) {
            // Stunned enemies are skipped, so a stun wins over a decoy; enemies that
            // TaczCompatibility reports as alternate-ammo turned are left alone too.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !ZombieExplosiveManager.isRoundEnemy(mob)
                    || TaczCompatibility.isAlternateAmmoTurned(mob) || STUNNED_ENEMIES.containsKey(mob.getUUID())) {
                continue;
            }
            Display.ItemDisplay nearest = null;
            // Starting at radius squared means only decoys within the radius qualify, the boundary
            // included: with radius 10, a decoy exactly 10 away (100 <= 100) is chosen.
            double nearestSqr = radius * radius;
            for (ThrownEquipment thrown : THROWN.values()) {
                if (thrown.kind != Kind.DECOY || !thrown.dimension.equals(level.dimension())) {
                    continue;
                }
                if (level.getEntity(thrown.entityId) instanceof Display.ItemDisplay decoy && !decoy.isRemoved()) {
                    double distanceSqr = mob.distanceToSqr(decoy);
                    if (distanceSqr <= nearestSqr) {
                        nearestSqr = distanceSqr;
                        nearest = decoy;
                    }
                }
            }
            if (nearest == null) {
                continue;
            }
            // Being in this set makes onControlledEnemyDamage cancel this enemy's hits on players
            // until the next tick's rebuild.
            DECOYED_ENEMIES.add(mob.getUUID());
            mob.setTarget(null);
            mob.setAggressive(false);
            // Re-issued every tick like the monkey bomb's order: the tracking handler re-targets the
            // player each tick, so a throttled order would lose to the chase.
            mob.getNavigation().moveTo(nearest.getX(), nearest.getY(), nearest.getZ(), DECOY_PATH_SPEED);
            mob.getLookControl().setLookAt(nearest, 30.0F, 30.0F);
        }
    }

    /**
     * Gravity, drag and block collision for lobbed equipment. Landing on a top face grounds it,
     * other faces bounce it. Sticky equipment (semtex) sticks to the first block or round enemy hit.
     */
    private static void moveLobbed(ServerLevel level, Display.ItemDisplay display, ThrownEquipment thrown, boolean sticky) {
        // A semtex stuck to an enemy follows it each tick at its stored offset and skips all
        // physics.
        if (thrown.stuckEntityId != null) {
            Entity host = level.getEntity(thrown.stuckEntityId);
            if (host != null && host.isAlive()) {
                Vec3 position = host.position().add(thrown.stuckOffset);
                display.setPos(position.x, position.y, position.z);
                return;
            }
            // The enemy it stuck to is gone: fall from where it was.
            thrown.stuckEntityId = null;
            thrown.grounded = false;
            thrown.velocity = Vec3.ZERO;
        }
        // A grounded piece stays where it is.
        if (thrown.grounded) {
            return;
        }
        // Gravity first, then drag on the horizontal part only: (0.85, 0.14, 0) becomes (0.837,
        // 0.085, 0).
        Vec3 velocity = thrown.velocity.add(0.0D, -THROW_GRAVITY, 0.0D);
        velocity = new Vec3(velocity.x * THROW_AIR_DRAG, velocity.y, velocity.z * THROW_AIR_DRAG);
        Vec3 start = display.position();
        Vec3 end = start.add(velocity);
        // For semtex the enemy check uses the whole step, before the block ray is cast.
        if (sticky) {
            EnemyHit enemyHit = findEnemyOnPath(level, display, start, end, thrown.ownerId);
            if (enemyHit != null) {
                display.setPos(enemyHit.point.x, enemyHit.point.y, enemyHit.point.z);
                thrown.stuckEntityId = enemyHit.enemy.getUUID();
                // The offset is taken from the enemy's position, so the piece rides along at the
                // same spot.
                thrown.stuckOffset = enemyHit.point.subtract(enemyHit.enemy.position());
                thrown.grounded = true;
                return;
            }
        }
        // The ray uses block collision shapes and ignores fluids.
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, display));
        if (hit.getType() != HitResult.Type.BLOCK) {
            display.setPos(end.x, end.y, end.z);
            thrown.velocity = velocity;
            return;
        }
        Direction face = hit.getDirection();
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // The piece is pushed 0.08 off the face it hit, so the next ray does not start inside the
        // block.
        Vec3 safe = hit.getLocation().add(normal.scale(0.08D));
        display.setPos(safe.x, safe.y, safe.z);
        // Semtex sticks to any face; other lobbed pieces only come to rest on a top face.
        if (sticky || face == Direction.UP) {
            thrown.grounded = true;
            thrown.velocity = Vec3.ZERO;
            return;
        }
        // The part of the velocity going into the face is reversed at a quarter of its speed, and
        // the whole result is scaled by 0.55: (0.5, 0, 0) against a west face becomes (-0.069, 0,
        // 0).
        double normalSpeed = velocity.dot(normal);
        thrown.velocity = normalSpeed < 0.0D
                ? velocity.subtract(normal.scale(1.25D * normalSpeed)).scale(0.55D)
                : velocity.scale(0.55D);
    }

    /**
     * A flying tomahawk spins, hits the first round enemy on its path (tomahawkDamage) and then
     * drops; hitting a block sticks it there as a recoverable pickup for tomahawkWallStickSeconds.
     */
    private static boolean tickTomahawk(ServerLevel level, Display.ItemDisplay display, ThrownEquipment thrown) {
        // A stuck tomahawk counts ticks until the configured stick time ends; tickThrown then
        // removes it and its hit-box.
        if (thrown.grounded) {
            thrown.stuckTicks++;
            return thrown.stuckTicks >= secondsToTicks(ZombiesConfig.INSTANCE.tomahawkWallStickSeconds.get());
        }
        // A tomahawk still in flight after 400 ticks disappears, with no pickup.
        if (thrown.ageTicks > TOMAHAWK_MAX_FLIGHT_TICKS) {
            return true;
        }
        // There is no drag: with tomahawkGravity 0.5 it loses 0.05 blocks per tick of vertical
        // speed.
        Vec3 velocity = thrown.velocity.add(0.0D, -ZombiesConfig.INSTANCE.tomahawkGravity.get() * TOMAHAWK_GRAVITY_SCALE, 0.0D);
        Vec3 start = display.position();
        Vec3 end = start.add(velocity);
        BlockHitResult blockHit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, display));
        // The enemy search stops where the block ray hit, so enemies behind a wall are not struck.
        Vec3 blockEnd = blockHit.getType() == HitResult.Type.BLOCK ? blockHit.getLocation() : end;
        // A throw damages at most one enemy; after that it only falls.
        if (!thrown.hitEnemy) {
            EnemyHit enemyHit = findEnemyOnPath(level, display, start, blockEnd, thrown.ownerId);
            if (enemyHit != null) {
                thrown.hitEnemy = true;
                damageWithTomahawk(level, enemyHit.enemy, thrown.ownerId);
                display.setPos(enemyHit.point.x, enemyHit.point.y, enemyHit.point.z);
                // The enemy stops the throw; the tomahawk drops from there.
                thrown.velocity = new Vec3(0.0D, Math.min(0.0D, velocity.y), 0.0D);
                return false;
            }
        }
        if (blockHit.getType() == HitResult.Type.BLOCK) {
            Direction face = blockHit.getDirection();
            // Stuck 0.1 off the face; this path runs for thrown tomahawks and for those falling
            // after an enemy hit.
            Vec3 safe = blockHit.getLocation().add(new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()).scale(0.1D));
            display.setPos(safe.x, safe.y, safe.z);
            thrown.grounded = true;
            thrown.velocity = Vec3.ZERO;
            // If the hit-box cannot be spawned this is null, and only clicking the display itself
            // recovers the tomahawk.
            thrown.pickupInteractionId = createPickupInteraction(level, display.getUUID(), safe);
            level.playSound(null, blockHit.getBlockPos(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 0.6F);
            return false;
        }
        // The spin advances only on ticks when the tomahawk moves freely.
        display.setPos(end.x, end.y, end.z);
        thrown.velocity = velocity;
        thrown.orientation.rotateZ(-TOMAHAWK_SPIN_PER_TICK);
        ZombieExplosiveManager.applyDisplayTransformation(display, thrown.orientation, 1.0F);
        return false;
    }

    private static void damageWithTomahawk(ServerLevel level, LivingEntity enemy, UUID ownerId) {
        // When the owner is offline or unknown, the hit uses a generic damage source instead of a
        // player attack.
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        DamageSource source = owner == null ? level.damageSources().generic() : level.damageSources().playerAttack(owner);
        // Clamped the same way as the stim's heal amount.
        float damage = (float) Math.max(0.0D, Math.min(ZombiesConfig.INSTANCE.tomahawkDamage.get(), Float.MAX_VALUE));
        // Flagged like explosive equipment, so kill credit and equipment trials treat it as equipment, not melee.
        ZombieExplosiveManager.hurtWithNonWeaponExplosionDamage(enemy, source, damage);
    }

    private record EnemyHit(LivingEntity enemy, Vec3 point) {
    }

    /** Closest round enemy whose (slightly inflated) box the segment crosses; the owner is never hit. */
    private static EnemyHit findEnemyOnPath(ServerLevel level, Entity mover, Vec3 start, Vec3 end, UUID ownerId) {
        // The segment's box, grown by one block, picks the candidates; the exact test is the clip
        // against each enemy's inflated box.
        AABB swept = new AABB(start, end).inflate(1.0D);
        EnemyHit best = null;
        double bestSqr = Double.MAX_VALUE;
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, swept,
                candidate -> candidate.isAlive() && candidate != mover && !candidate.getUUID().equals(ownerId) && ZombieExplosiveManager.isRoundEnemy(candidate));
        for (LivingEntity candidate : candidates) {
            // Among the enemies crossed, the one whose entry point is nearest the start wins.
            Optional<Vec3> clipped = candidate.getBoundingBox().inflate(TOMAHAWK_HIT_INFLATE).clip(start, end);
            if (clipped.isEmpty()) {
                continue;
            }
            double distanceSqr = start.distanceToSqr(clipped.get());
            if (distanceSqr < bestSqr) {
                bestSqr = distanceSqr;
                best = new EnemyHit(candidate, clipped.get());
            }
        }
        return best;
    }

    /**
     * The pickup hit-box is a silent Interaction centred on the stuck display, which is exactly
     * what the client's isTomahawkPickupInteractionEntity recognises.
     */
    private static UUID createPickupInteraction(ServerLevel level, UUID displayId, Vec3 center) {
        Interaction interaction = EntityType.INTERACTION.create(level);
        if (interaction == null) {
            return null;
        }
        // Width, height and the response flag are written into the entity's saved tag and loaded
        // back.
        CompoundTag tag = interaction.saveWithoutId(new CompoundTag());
        tag.putFloat("width", TOMAHAWK_PICKUP_SIZE);
        tag.putFloat("height", TOMAHAWK_PICKUP_SIZE);
        tag.putBoolean("response", true);
        interaction.load(tag);
        interaction.setNoGravity(true);
        interaction.setInvulnerable(true);
        interaction.setSilent(true);
        interaction.addTag(TOMAHAWK_INTERACTION_TAG);
        // The Interaction's position is the bottom centre of its box, so lowering it by half its
        // height centres it on the point.
        interaction.setPos(center.x, center.y - TOMAHAWK_PICKUP_SIZE / 2.0D, center.z);
        if (!level.addFreshEntity(interaction)) {
            return null;
        }
        // Lets resolveStuckTomahawk get from a clicked hit-box to its display.
        PICKUP_INTERACTIONS.put(interaction.getUUID(), displayId);
        return interaction.getUUID();
    }

    private static void discardPickup(ServerLevel level, ThrownEquipment thrown) {
        if (thrown == null || thrown.pickupInteractionId == null) {
            return;
        }
        // The map entry is removed even when the Interaction entity is no longer found in the
        // level.
        PICKUP_INTERACTIONS.remove(thrown.pickupInteractionId);
        Entity interaction = level.getEntity(thrown.pickupInteractionId);
        if (interaction != null) {
            interaction.discard();
        }
        thrown.pickupInteractionId = null;
    }

    /**
     * Client-safe: true for a non-removed, silent Interaction with an item display showing the
     * tomahawk within 0.75 blocks. Uses only synced entity state, no server maps or tags.
     */
    public static boolean isTomahawkPickupInteractionEntity(Entity entity) {
        // The client only has synced state, so the silent flag is the first filter before looking
        // for a nearby tomahawk display.
        if (!(entity instanceof Interaction interaction) || interaction.isRemoved() || !interaction.isSilent()) {
            return false;
        }
        return !interaction.level().getEntitiesOfClass(Display.ItemDisplay.class,
                interaction.getBoundingBox().inflate(PICKUP_SEARCH_INFLATE),
                display -> !display.isRemoved() && display.getSlot(0).get().is(ModRegistries.TOMAHAWK_ITEM.get())).isEmpty();
    }

    /** Right-clicking (the interact key on) a stuck tomahawk or its hit-box picks it up. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTomahawkPickup(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Entity target = event.getTarget();
        // Other entity types are ignored before any side or level checks.
        if (!(target instanceof Interaction) && !(target instanceof Display.ItemDisplay)) {
            return;
        }
        if (event.getLevel().isClientSide() || !(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Display.ItemDisplay display = resolveStuckTomahawk(level, target);
        if (display == null) {
            return;
        }
        // The click is cancelled before the carry check, so a refused pickup does nothing else
        // either.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        ItemStack recovered = new ItemStack(ModRegistries.TOMAHAWK_ITEM.get());
        // Creative players skip the carry limit.
        if (!player.getAbilities().instabuild && !canReceiveEquipment(player, recovered)) {
            return;
        }
        // Stops tracking the tomahawk and removes its hit-box before the display is discarded.
        discardPickup(level, THROWN.remove(display.getUUID()));
        display.discard();
        // Creative players get no item back, as with recovered explosives.
        if (!player.getAbilities().instabuild && !player.getInventory().add(recovered)) {
            player.drop(recovered, false);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.0F);
        player.swing(InteractionHand.MAIN_HAND, true);
    }

    /**
     * The display itself or its mapped hit-box, while the tomahawk is tracked and stuck. Untracked
     * leftovers (after a restart) are removed by the first tick's cleanup instead.
     */
    private static Display.ItemDisplay resolveStuckTomahawk(ServerLevel level, Entity target) {
        // An Interaction missing from PICKUP_INTERACTIONS gives a null id and so no tomahawk.
        UUID displayId = target instanceof Display.ItemDisplay ? target.getUUID() : PICKUP_INTERACTIONS.get(target.getUUID());
        ThrownEquipment thrown = displayId == null ? null : THROWN.get(displayId);
        // Only stuck tomahawks can be picked up; ones in flight or falling after a hit cannot.
        if (thrown == null || thrown.kind != Kind.TOMAHAWK || !thrown.grounded) {
            return null;
        }
        return level.getEntity(displayId) instanceof Display.ItemDisplay display && !display.isRemoved() ? display : null;
    }

    /** Players take no damage from enemies that are flashbang-stunned or walking to a decoy. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onControlledEnemyDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        // The entity responsible for the damage is preferred, and the direct entity is the
        // fallback.
        Entity attacker = event.getSource().getEntity();
        if (attacker == null) {
            attacker = event.getSource().getDirectEntity();
        }
        if (attacker == null) {
            return;
        }
        Long stunnedUntil = STUNNED_ENEMIES.get(attacker.getUUID());
        // The stun check includes the end tick, matching when tickStuns drops the entry.
        if ((stunnedUntil != null && attacker.level().getGameTime() <= stunnedUntil)
                || DECOYED_ENEMIES.contains(attacker.getUUID())) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes every thrown, stuck or armed piece of this manager's equipment in all levels (tracked
     * or only tagged). Returns the number of tracked pieces, as ZombieExplosiveManager does.
     */
    public static int clearAllPlacedEquipment(MinecraftServer server) {
        // The count is taken before clearing; pieces found only by tag are removed but not
        // counted.
        int removed = THROWN.size();
        THROWN.clear();
        PICKUP_INTERACTIONS.clear();
        DECOYED_ENEMIES.clear();
        for (ServerLevel level : server.getAllLevels()) {
            List<Entity> pieces = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                Set<String> tags = entity.getTags();
                boolean ours = tags.contains(TOMAHAWK_INTERACTION_TAG);
                for (Kind kind : Kind.values()) {
                    // Kind tags count only on item displays, and STIM's null tag is skipped; the
                    // pickup tag counts on any entity.
                    ours |= kind.tag != null && entity instanceof Display.ItemDisplay && tags.contains(kind.tag);
                }
                if (ours) {
                    pieces.add(entity);
                }
            }
            // Entities are gathered first and discarded afterwards, so the level's entity list is
            // not changed while it is being walked.
            pieces.forEach(Entity::discard);
        }
        return removed;
    }

    /** Max Carry During Games for a piece of equipment; negative for anything else (no limit). */
    public static int getConfiguredInGameCarryLimit(ItemStack stack) {
        // Besides the five compact items, this covers the explosives and the self-revive kit; any
        // other stack returns -1.
        if (stack == null || stack.isEmpty()) return -1;
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        if (stack.is(ModRegistries.STIM_ITEM.get())) return config.stimMaxCarry.get();
        if (stack.is(ModRegistries.SEMTEX_ITEM.get())) return config.semtexMaxCarry.get();
        if (stack.is(ModRegistries.STUNS_ITEM.get())) return config.flashbangMaxCarry.get();
        if (stack.is(ModRegistries.TOMAHAWK_ITEM.get())) return config.tomahawkMaxCarry.get();
        if (stack.is(ModRegistries.DECOY_ITEM.get())) return config.decoyMaxCarry.get();
        if (stack.is(ModRegistries.CLAYMORE_ITEM.get())) return config.claymoreMaxCarry.get();
        if (stack.is(ModRegistries.BOUNCING_BETTY_ITEM.get())) return config.bouncingBettyMaxCarry.get();
        if (stack.is(ModRegistries.GERSH_DEVICE_ITEM.get())) return config.gershDeviceMaxCarry.get();
        if (stack.is(ModRegistries.MONKEY_BOMB_ITEM.get())) return config.monkeyBombMaxCarry.get();
        if (stack.is(ModRegistries.GRENADE_ITEM.get())) return config.grenadeMaxCarry.get();
        if (stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) return config.widowsWineGrenadeMaxCarry.get();
        if (stack.is(ZombieModelRegistries.SELFRVIVE_ITEM.get())) return config.selfReviveKitMaxCarry.get();
        return -1;
    }

    /**
     * Whether the player can take the whole stack without going over its carry limit. The limit
     * only applies to players in a running game; on refusal the player is told why.
     */
    public static boolean canReceiveEquipment(ServerPlayer player, ItemStack stack) {
        int limit = getConfiguredInGameCarryLimit(stack);
        // The limit applies only while a game is in progress and only to players in it.
        if (player == null || limit < 0 || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return true;
        }
        // Every inventory slot plus the stack on the cursor is counted: with a limit of 3, owning
        // 2 and taking 1 passes, while owning 3 is refused.
        int owned = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack carried = player.getInventory().getItem(slot);
            if (!carried.isEmpty() && carried.is(stack.getItem())) {
                owned += carried.getCount();
            }
        }
        ItemStack cursor = player.containerMenu == null ? ItemStack.EMPTY : player.containerMenu.getCarried();
        if (!cursor.isEmpty() && cursor.is(stack.getItem())) {
            owned += cursor.getCount();
        }
        if (owned + stack.getCount() <= limit) {
            return true;
        }
        player.displayClientMessage(Component.literal("You can only carry " + limit + " "
                + stack.getHoverName().getString() + " during games."), true);
        return false;
    }

    private static int secondsToTicks(double seconds) {
        // Rounded to the nearest tick with a floor of 1: 2.5 seconds gives 50, and 0 or 0.02
        // seconds gives 1.
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    /** Per-piece state keyed by display UUID in THROWN, held only in memory. */
    private static final class ThrownEquipment {
        private final UUID entityId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Kind kind;
        /**
         * Rotated in place while a tomahawk spins, then reapplied to the display.
         */
        private final Quaternionf orientation;
        private Vec3 velocity;
        /** Fuse for semtex/flashbang, remaining lifetime for a decoy. */
        private int fuseTicks;
        /**
         * Incremented on every tick the display is found; tomahawks end and decoys emit particles
         * by it.
         */
        private int ageTicks;
        /**
         * Counted only while a tomahawk is grounded, toward its configured stick time.
         */
        private int stuckTicks;
        /**
         * Once true, moveLobbed and the tomahawk's flight stop moving the piece unless its stuck
         * enemy dies.
         */
        private boolean grounded;
        /**
         * Set after a tomahawk's first enemy hit, so later ticks do not search for enemies again.
         */
        private boolean hitEnemy;
        /**
         * The enemy a semtex rides on; null when it is not attached to one.
         */
        private UUID stuckEntityId;
        private Vec3 stuckOffset = Vec3.ZERO;
        /**
         * The tomahawk's pickup Interaction, also a key in PICKUP_INTERACTIONS; null until it
         * sticks or when spawning failed.
         */
        private UUID pickupInteractionId;

        private ThrownEquipment(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, Kind kind,
                                Vec3 velocity, int fuseTicks, Quaternionf orientation) {
            this.entityId = entityId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.kind = kind;
            this.velocity = velocity;
            this.fuseTicks = fuseTicks;
            this.orientation = orientation;
        }
    }
}
