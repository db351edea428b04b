/*
 * Runs a timed sword power for players in a running game. activate swaps a sword item into a
 * hotbar slot, keeps a copy of what it replaced, and spawns an item display entity that shows the
 * blade whenever it is not held. The attack, kill and toss event handlers and tick drive the
 * sword's actions: sweeping swings, dashes that end in a landing slam, a soul-reaper vortex, a
 * thrown blade that flies out and back, and a released blade that roams and strikes by itself. All
 * state sits in static collections keyed by player UUID. Expiry, leaving the game, death or logout
 * put the saved item back and discard the display, and resetAll clears everything.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "pelvarix")
public final class ApothiconSwordManager {
    /**
     * One ActiveSword per player UUID. An existing entry makes activate refuse, and tick removes
     * the entry once the player is offline or the sword ends.
     */
    private static final Map<UUID, ActiveSword> ACTIVE = new HashMap<>();
    /**
     * Maps an enemy UUID to the striking player only while a single hurt call in strike runs, so a
     * death event fired inside that call can find the sword's owner.
     */
    private static final Map<UUID, UUID> SWORD_DAMAGE_OWNERS = new HashMap<>();

    /**
     * Healing globes dropped by kills, expired or collected in tickSoulGlobes.
     */
    private static final List<SoulGlobe> SOUL_GLOBES = new ArrayList<>();
    /**
     * Purple dust used for every trail, ring and pickup effect here; the colour parts are floats
     * from 0 to 1 and 0.85 is the particle scale.
     */
    private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.54F, 0.07F, 0.91F), 0.85F);

    private ApothiconSwordManager() {
    }

    /**
     * Augment ids are the string keys checked for the active field upgrade.
     */
    private static boolean augment(ServerPlayer player, String id) {
        return ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, id);
    }

    /**
     * Seconds to ticks at 20 per second, rounded and never below 1: 2.5 s gives 50, and 0.02 s
     * gives round(0.4) = 0, which is raised to 1.
     */
    private static int ticks(double seconds) {
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    /**
     * Returns false and changes nothing for a null player, a player who already has a sword, or
     * one not in a game. Otherwise it uses the first empty hotbar slot (0 to 8), falling back to
     * the selected slot, whose item is copied for restore.
     */
    public static boolean activate(ServerPlayer player, int durationTicks) {
        if (player == null || ACTIVE.containsKey(player.getUUID())
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return false;
        }
        // Kept so restore can switch the selection back if the sword took a different slot.
        int previousSelected = player.getInventory().selected;
        int slot = previousSelected;
        for (int i = 0; i < 9; i++) {
            if (player.getInventory().getItem(i).isEmpty()) {
                slot = i;
                break;
            }
        }

        // The duration is at least 20 ticks. Shadowman's blessing multiplies it and rounds up,
        // then applies the same floor: 300 ticks times 1.5 gives 450, and 10 ticks becomes 20
        // before and after.
        int totalDuration = Math.max(20, durationTicks);
        if (augment(player, "apothicon_shadowmans_blessing")) {
            totalDuration = Math.max(20, (int) Math.ceil(totalDuration
                    * ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordShadowmanDurationMultiplier.get()));
        }
        long now = player.serverLevel().getGameTime();
        // The copy is taken before setItem overwrites the slot, so restore gets the original stack
        // back.
        ItemStack previous = player.getInventory().getItem(slot).copy();
        ActiveSword active = new ActiveSword(slot, previous, now, now + totalDuration, previousSelected);
        // The released or thrown blade starts at about chest height above the player.
        active.roamingPosition = player.position().add(0.0D, 1.2D, 0.0D);
        ACTIVE.put(player.getUUID(), active);

        // Setting selected and sending the carried-item packet makes the client hold the sword at
        // once instead of keeping its old selection.
        player.getInventory().setItem(slot, new ItemStack(ModRegistries.APOTHICON_SWORD.get()));
        player.getInventory().selected = slot;
        player.connection.send(new ClientboundSetCarriedItemPacket(slot));
        player.getInventory().setChanged();

        // Creation can fail. displayId then stays null, and both the display updates in tick and
        // removeBlade skip it.
        Display.ItemDisplay blade = EntityType.ITEM_DISPLAY.create(player.serverLevel());
        if (blade != null) {
            // Settings are applied by saving the entity to NBT, editing two keys and loading it
            // back, so the other saved fields stay as they were.
            CompoundTag tag = blade.saveWithoutId(new CompoundTag());
            // Fixed item transform with a short teleport interpolation so the roaming blade moves smoothly.
            tag.putString("item_display", "fixed");
            tag.putInt("teleport_duration", 2);
            blade.load(tag);
            // The display starts empty because the sword is in hand; tick fills it the first time
            // the sword is not equipped, since wasUnequipped starts false.
            blade.getSlot(0).set(ItemStack.EMPTY);
            blade.moveTo(player.getX(), player.getY() + 1.2D, player.getZ(), 0.0F, 0.0F);
            // displayId is recorded only when the spawn succeeds.
            if (player.serverLevel().addFreshEntity(blade)) {
                active.displayId = blade.getUUID();
            }
        }
        return true;
    }

    /**
     * Works only while the unreleased, unexpired sword is held. With the soul reaper augment the
     * ability places a vortex instead of dashing, under its own cooldown.
     */
    public static void startDash(ServerPlayer player) {
        ActiveSword sword = ACTIVE.get(player.getUUID());
        if (sword == null || sword.released || !player.getMainHandItem().is(ModRegistries.APOTHICON_SWORD.get())) return;
        long now = player.serverLevel().getGameTime();
        if (now >= sword.expiresAt) return;

        if (augment(player, "apothicon_soul_reaper")) {
            if (now < sword.holeCooldown) return;
            Vec3 eye = player.getEyePosition();
            // Casts 10 blocks along the look vector against block colliders, ignoring fluids; the
            // vortex sits at the first block hit or at full range.
            Vec3 destination = eye.add(player.getLookAngle().scale(10.0D));
            BlockHitResult hit = player.serverLevel().clip(new ClipContext(eye, destination, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, player));
            if (hit.getType() != HitResult.Type.MISS) {
                destination = hit.getLocation();
            }
            sword.holePosition = destination;
            sword.holeUntil = now + ticks(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulReaperDurationSeconds.get());
            sword.holeCooldown = now + ticks(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulReaperCooldownSeconds.get());
            // Damage starts on the next tickSoulReaper call, because holeNextDamageTick is not in
            // the future.
            sword.holeNextDamageTick = now;
            return;
        }
        // Needs the cooldown to have passed and no dash already running.
        if (now < sword.dashCooldown || sword.dashing) return;
        sword.dashCooldown = now + ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordDashCooldownTicks.get();
        sword.dashing = true;
        sword.dashStart = now;
        Vec3 look = player.getLookAngle();
        // Only the horizontal part of the look is used. A squared length under 0.01 (under 0.1
        // blocks, looking nearly straight up or down) falls back to +Z.
        Vec3 forward = new Vec3(look.x, 0.0D, look.z);
        if (forward.lengthSqr() < 0.01D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        // The 0.47 upward boost lifts the player off the ground; tick later ends the dash on
        // landing with a slam.
        player.setDeltaMovement(forward.normalize().scale(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordDashSpeed.get())
                .add(0.0D, 0.47D, 0.0D));
        // hurtMarked makes the server send the new velocity to the client.
        player.hurtMarked = true;
    }

    /**
     * Turns a melee hit on a round enemy with the held sword into a sweep. The event is not
     * cancelled; the sweep is gated by its own swing cooldown.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSwordAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof LivingEntity target)
                || !RoundEnemySpawnManager.isAnyRoundEnemy(target)
                || !player.getMainHandItem().is(ModRegistries.APOTHICON_SWORD.get())
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) return;
        ActiveSword sword = ACTIVE.get(player.getUUID());
        if (sword == null || sword.released) return;
        long now = player.serverLevel().getGameTime();
        if (now >= sword.expiresAt || now < sword.swingCooldown) return;
        sword.swingCooldown = now + ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSwingIntervalTicks.get();

        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 facing = new Vec3(look.x, 0.0D, look.z);
        // Same fallback to +Z as the dash when the look has almost no horizontal part.
        if (facing.lengthSqr() < 1.0E-5D) facing = new Vec3(0.0D, 0.0D, 1.0D);
        facing = facing.normalize();
        double radius = ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSweepRadius.get();
        double damage = ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSwingDamage.get();
        // The clicked target is struck first and counts as hit 1.
        strike(player, target, damage);
        int hits = 1;
        // The box reaches radius blocks sideways and 2 up and down. Enemies are then dropped if
        // they are beyond the flat radius, in the player's own column (no direction can be
        // normalised there), or behind the player: a dot product below -0.2 is about more than 101
        // degrees off facing. An enemy straight behind (dot -1) is skipped and one directly to the
        // side (dot 0) is hit.
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(radius, 2.0D, radius), e -> e.isAlive() && e != target
                        && RoundEnemySpawnManager.isAnyRoundEnemy(e))) {
            Vec3 offset = enemy.position().subtract(player.position());
            Vec3 flat = new Vec3(offset.x, 0.0D, offset.z);
            if (flat.lengthSqr() > radius * radius || flat.lengthSqr() < 1.0E-6D
                    || flat.normalize().dot(facing) < -0.2D) continue;
            strike(player, enemy, damage);
            // At most 24 enemies per swing, the clicked target included.
            if (++hits >= 24) break;
        }
        // Effects are placed 1.5 and 2 blocks ahead along the look.
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX() + look.x * 1.5D, player.getY() + 1.0D,
                player.getZ() + look.z * 1.5D, 7, 0.8D, 0.4D, 0.8D, 0.02D);
        level.sendParticles(PURPLE, player.getX() + look.x * 2.0D, player.getY() + 1.0D, player.getZ() + look.z * 2.0D,
                12, radius * 0.5D, 0.4D, radius * 0.5D, 0.02D);
    }

    /**
     * Rewards kills of round enemies. The owner comes from SWORD_DAMAGE_OWNERS, set when the kill
     * happens inside strike, and otherwise from a player damage source. Nothing happens unless
     * that owner's sword is unexpired; it may be released or thrown.
     */
    @SubscribeEvent
    public static void onSwordKill(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !RoundEnemySpawnManager.isAnyRoundEnemy(event.getEntity())) return;
        UUID ownerId = SWORD_DAMAGE_OWNERS.get(event.getEntity().getUUID());
        ServerPlayer owner = ownerId == null ? null : level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null && event.getSource().getEntity() instanceof ServerPlayer player) owner = player;
        if (owner == null) return;
        ActiveSword sword = ACTIVE.get(owner.getUUID());
        if (sword == null || owner.serverLevel().getGameTime() >= sword.expiresAt) return;

        if (augment(owner, "apothicon_unlimited_blade_works")) {
            // Seconds times 20, rounded. Zero or negative results add nothing; otherwise the same
            // ticks extend both this sword and FieldUpgradeManager's timer.
            int extraTicks = (int) Math.round(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordUnlimitedBladeExtensionSeconds
                    .get() * 20.0D);
            if (extraTicks > 0) {
                sword.expiresAt += extraTicks;
                FieldUpgradeManager.extendApothiconSwordTimer(owner, extraTicks);
            }
        }
        // The chance is a percent: with 25, nextDouble times 100 is below 25 for about a quarter
        // of kills. The globe floats 0.7 blocks above the corpse for 400 ticks.
        if (augment(owner, "apothicon_soul_globes")
                && level.random.nextDouble() * 100.0D < ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulGlobesChancePercent
                .get()) {
            SOUL_GLOBES.add(new SoulGlobe(owner.getUUID(), event.getEntity().position().add(0.0D, 0.7D, 0.0D),
                    level.getGameTime() + 400L));
        }
    }

    /**
     * Dropping the sword never leaves an item in the world: the toss is cancelled and the item
     * entity discarded. With azure blitz the blade is thrown; otherwise it is released to roam.
     */
    @SubscribeEvent
    public static void onSwordToss(ItemTossEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !event.getEntity().getItem().is(ModRegistries.APOTHICON_SWORD.get())) return;
        ActiveSword sword = ACTIVE.get(player.getUUID());
        if (sword == null) return;
        event.setCanceled(true);
        event.getEntity().discard();
        if (augment(player, "apothicon_azure_blitz")) {
            launchAzureBlitz(player, sword);
        } else {
            release(player, sword, true);
        }
    }

    /**
     * Does nothing if the sword is released or already flying. The flight starts 0.4 blocks ahead
     * of the eyes and runs the configured distance along the look. If a block is in the way it
     * stops 0.35 blocks short of the hit, so the blade does not end up inside the block.
     */
    private static void launchAzureBlitz(ServerPlayer player, ActiveSword sword) {
        if (sword.released || sword.azureInFlight) return;
        sword.dashing = false;
        Vec3 direction = player.getLookAngle().normalize();
        sword.azureDirection = direction;
        sword.azureStart = player.getEyePosition().add(direction.scale(0.4D));
        Vec3 destination = sword.azureStart.add(direction.scale(
                ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordAzureFlightDistance.get()));
        BlockHitResult collision = player.serverLevel().clip(new ClipContext(sword.azureStart, destination,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (collision.getType() != HitResult.Type.MISS) {
            destination = collision.getLocation().subtract(direction.scale(0.35D));
        }
        sword.azureDestination = destination;
        // The display blade starts its flight at the launch point.
        sword.roamingPosition = sword.azureStart;
        sword.azureReturning = false;
        sword.azureInFlight = true;
        // Only the original slot is cleared, and only if it holds the sword; tick removes copies
        // from every slot while the blade is in flight.
        if (player.getInventory().getItem(sword.originalSlot).is(ModRegistries.APOTHICON_SWORD.get())) {
            player.getInventory().setItem(sword.originalSlot, ItemStack.EMPTY);
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Releasing lasts for the rest of this activation, since nothing here sets released back to
     * false. The hotbar copies (slots 0 to 8) are removed, and from then on tick moves the blade
     * with moveRoamingSword.
     */
    private static void release(ServerPlayer player, ActiveSword sword, boolean droppedByQ) {
        sword.released = true;
        sword.dashing = false;
        for (int slot = 0; slot < 9; slot++) {
            if (player.getInventory().getItem(slot).is(ModRegistries.APOTHICON_SWORD.get())) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
        }
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Soul globes are handled first, then each active sword. Entries are removed through the
     * iterator so the map can shrink during the loop.
     */
    public static void tick(MinecraftServer server) {
        tickSoulGlobes(server);
        Iterator<Map.Entry<UUID, ActiveSword>> iterator = ACTIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ActiveSword> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // An offline player's inventory cannot be restored, so only the display blade is
            // removed before the entry is dropped.
            if (player == null) {
                removeBlade(server, entry.getValue());
                iterator.remove();
                continue;
            }
            ActiveSword sword = entry.getValue();
            long now = player.serverLevel().getGameTime();
            // The sword ends on expiry, when no game is running, when the player is out of the
            // game, or on death: the inventory is restored, the blade removed and the entry
            // dropped.
            if (now >= sword.expiresAt || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID()) || !player.isAlive()) {
                restore(player, sword);
                removeBlade(player, sword);
                iterator.remove();
                continue;
            }

            // A dash ends with a slam on the first grounded tick more than 3 ticks after it
            // started; the gap keeps the takeoff tick, still on the ground, from ending it. After
            // 35 ticks without landing it ends with no slam.
            if (sword.dashing && now > sword.dashStart + 3L && player.onGround()) {
                sword.dashing = false;
                slam(player);
            } else if (sword.dashing && now > sword.dashStart + 35L) {
                sword.dashing = false;
            }

            // Equipped means held in the main hand, not released and not flying.
            boolean equipped = !sword.released && !sword.azureInFlight
                    && player.getMainHandItem().is(ModRegistries.APOTHICON_SWORD.get());
            // Switching the hand away from the sword counts like a toss: it is thrown with azure
            // blitz, otherwise released for good.
            if (!equipped && !sword.released && !sword.azureInFlight) {
                if (augment(player, "apothicon_azure_blitz")) {
                    launchAzureBlitz(player, sword);
                } else {
                    release(player, sword, false);
                }
            }
            // While the blade flies, every inventory slot is cleared of sword items, not just the
            // hotbar.
            if (sword.azureInFlight) {
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    if (player.getInventory().getItem(i).is(ModRegistries.APOTHICON_SWORD.get())) {
                        player.getInventory().setItem(i, ItemStack.EMPTY);
                    }
                }
            }
            // The vortex runs whether or not the sword is held.
            tickSoulReaper(player, sword, now);
            Vec3 bladePosition = sword.roamingPosition;
            // Off-hand states move the blade through the flight or roaming path and store the
            // result as the new roaming position.
            if (!equipped) {
                if (sword.azureInFlight) {
                    bladePosition = moveAzureBlitz(player, sword);
                } else if (sword.released) {
                    bladePosition = moveRoamingSword(player, sword, now);
                }
                sword.roamingPosition = bladePosition;
                // Trail particles appear every third tick.
                if (now % 3L == 0L) {
                    player.serverLevel().sendParticles(PURPLE, bladePosition.x, bladePosition.y, bladePosition.z,
                            3, 0.12D, 0.12D, 0.12D, 0.0D);
                }
            }
            if (sword.displayId != null && player.serverLevel().getEntity(sword.displayId)
                    instanceof Display.ItemDisplay display) {
                // The display's item changes only when the equipped state flips, rather than being
                // set again every tick. It shows the sword while unequipped and nothing while the
                // sword is held.
                if (sword.wasUnequipped != !equipped) {
                    display.getSlot(0).set(equipped ? ItemStack.EMPTY : new ItemStack(ModRegistries.APOTHICON_SWORD.get()));
                    sword.wasUnequipped = !equipped;
                }
                if (!equipped && bladePosition != null) {
                    // The yaw spins 22 degrees per game tick, wrapped to 0 to 360.
                    display.moveTo(bladePosition.x, bladePosition.y, bladePosition.z,
                            (float) ((now * 22.0D) % 360.0D), 0.0F);
                }
            }
        }
    }

    /**
     * Targets the round enemy nearest the blade, searching a box 15 blocks around the player and
     * keeping only enemies under 15 blocks from the blade (225 is 15 squared). With no target the
     * blade wanders around the player on sine and cosine paths. With a target it aims at 62
     * percent of the enemy's height and tries to strike once within the square root of 3, about
     * 1.73 blocks.
     */
    private static Vec3 moveRoamingSword(ServerPlayer player, ActiveSword sword, long now) {
        Vec3 current = sword.roamingPosition == null ? player.position().add(0.0D, 1.5D, 0.0D) : sword.roamingPosition;
        LivingEntity target = null;
        double bestDistance = 225.0D;
        for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(15.0D), e -> e.isAlive()
                        && RoundEnemySpawnManager.isAnyRoundEnemy(e))) {
            double distance = enemy.distanceToSqr(current);
            if (distance < bestDistance) {
                bestDistance = distance;
                target = enemy;
            }
        }
        // At 0.067 radians per tick, sin(t) repeats about every 94 ticks; the other factors give
        // the x, y and z paths different periods, so the wander does not repeat quickly.
        double t = now * 0.067D;
        Vec3 desired = target == null
                ? player.position().add(Math.sin(t) * 2.5D + Math.sin(t * 0.41D), 1.5D + Math.cos(t * 0.7D) * 0.45D,
                Math.cos(t * 0.71D) * 2.3D)
                : target.position().add(0.0D, target.getBbHeight() * 0.62D, 0.0D);
        Vec3 next = moveTowards(current, desired, ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordReleasedMoveSpeed.get());
        if (target != null && next.distanceToSqr(desired) < 3.0D) {
            strikeAroundBlade(player, sword, next, now);
        }
        return next;
    }

    /**
     * Flies out to azureDestination, then back to a point 1.5 blocks above the player, trying to
     * strike at every step. Arrival means a squared distance under 0.12 (about 0.35 blocks). The
     * first arrival turns the blade around; the second ends the flight.
     */
    private static Vec3 moveAzureBlitz(ServerPlayer player, ActiveSword sword) {
        Vec3 current = sword.roamingPosition;
        if (current == null) current = sword.azureStart;
        Vec3 desired = sword.azureReturning ? player.position().add(0.0D, 1.5D, 0.0D) : sword.azureDestination;
        Vec3 next = moveTowards(current, desired,
                ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordAzureFlightSpeed.get());
        strikeAroundBlade(player, sword, next, player.serverLevel().getGameTime());
        if (next.distanceToSqr(desired) >= 0.12D) return next;

        if (!sword.azureReturning) {
            sword.azureReturning = true;
        } else {
            sword.azureInFlight = false;
            sword.azureReturning = false;
            // The item returns only if the sword is still active. It goes back into the original
            // slot if that slot is empty; otherwise it goes elsewhere and the hotbar is searched
            // for it. If it is not found there, originalSlot stays selected.
            if (!sword.released && player.serverLevel().getGameTime() < sword.expiresAt) {
                int swordSlot = sword.originalSlot;
                if (player.getInventory().getItem(sword.originalSlot).isEmpty()) {
                    player.getInventory().setItem(sword.originalSlot, new ItemStack(ModRegistries.APOTHICON_SWORD.get()));
                } else {
                    player.getInventory().placeItemBackInInventory(new ItemStack(ModRegistries.APOTHICON_SWORD.get()));
                    for (int i = 0; i < 9; i++) {
                        if (player.getInventory().getItem(i).is(ModRegistries.APOTHICON_SWORD.get())) {
                            swordSlot = i;
                            break;
                        }
                    }
                }
                player.getInventory().selected = swordSlot;
                player.connection.send(new ClientboundSetCarriedItemPacket(swordSlot));
                player.getInventory().setChanged();
                player.inventoryMenu.broadcastChanges();
            }
        }
        return next;
    }

    /**
     * Moves at most speed blocks and snaps onto the target once within one step, so it never
     * overshoots. From (0,0,0) toward (3,4,0), speed 2 gives (1.2,1.6,0), and speed 6 lands
     * exactly on (3,4,0).
     */
    private static Vec3 moveTowards(Vec3 from, Vec3 to, double speed) {
        Vec3 change = to.subtract(from);
        return change.lengthSqr() <= speed * speed ? to : from.add(change.normalize().scale(speed));
    }

    /**
     * The hit timer is shared by roaming and flight. Mugen style divides the interval, rounds it
     * and keeps it at least 1: 10 ticks with a multiplier of 2 gives 5. Each hit strikes up to 6
     * enemies inside a cube 1.85 blocks out from the blade.
     */
    private static void strikeAroundBlade(ServerPlayer player, ActiveSword sword, Vec3 position, long now) {
        if (now < sword.nextAutonomousHitTick) return;
        int interval = ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordReleasedAttackIntervalTicks.get();
        if (augment(player, "apothicon_mugen_style")) {
            interval = Math.max(1, (int) Math.round(interval
                    / ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordMugenAttackMultiplier.get()));
        }
        // The timer moves on even when nothing is in range, so an empty check still uses up the
        // interval.
        sword.nextAutonomousHitTick = now + interval;
        int count = 0;
        for (LivingEntity enemy : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                new AABB(position, position).inflate(1.85D), e -> e.isAlive()
                        && RoundEnemySpawnManager.isAnyRoundEnemy(e))) {
            strike(player, enemy, ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordReleasedDamage.get());
            if (++count >= 6) break;
        }
        if (count > 0) {
            player.serverLevel().sendParticles(ParticleTypes.SWEEP_ATTACK, position.x, position.y, position.z,
                    3, 0.4D, 0.2D, 0.4D, 0.0D);
        }
    }

    /**
     * Clears an expired vortex. Otherwise it pulls round enemies within radius toward the centre:
     * mobs drop their target and path there at speed 1.35, and every enemy gains 0.12 of velocity
     * inward. Damage lands on pulses 10 ticks apart.
     */
    private static void tickSoulReaper(ServerPlayer player, ActiveSword sword, long now) {
        Vec3 position = sword.holePosition;
        if (position == null || now >= sword.holeUntil) {
            sword.holePosition = null;
            return;
        }
        ServerLevel level = player.serverLevel();
        double radius = ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulReaperRadius.get();
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, position.x, position.y, position.z, 32,
                radius * 0.38D, radius * 0.24D, radius * 0.38D, 0.3D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, position.x, position.y, position.z, 12,
                radius * 0.22D, radius * 0.17D, radius * 0.22D, 0.06D);
        // The spinning ring is drawn on even ticks, with 12 points PI/6 (30 degrees) apart and a
        // radius of at least 0.9 blocks.
        if ((now & 1L) == 0L) {
            double angle = now * 0.38D;
            for (int i = 0; i < 12; i++) {
                double a = angle + i * Math.PI / 6.0D;
                double ring = Math.max(0.9D, radius * 0.38D);
                level.sendParticles(PURPLE, position.x + Math.cos(a) * ring,
                        position.y + 0.25D + Math.sin(a * 2.0D) * 0.45D, position.z + Math.sin(a) * ring, 1, 0.02D,
                        0.02D, 0.02D, 0.0D);
            }
        }
        boolean pulse = now >= sword.holeNextDamageTick;
        if (pulse) sword.holeNextDamageTick = now + 10L;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(position, position).inflate(radius), e -> e.isAlive()
                        && RoundEnemySpawnManager.isAnyRoundEnemy(e))) {
            Vec3 delta = position.subtract(enemy.position());
            double distance = delta.length();
            // Enemies almost exactly at the centre are skipped, since their pull direction cannot
            // be normalised.
            if (distance > radius || distance < 0.01D) continue;
            if (enemy instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().moveTo(position.x, position.y, position.z, 1.35D);
            }
            enemy.setDeltaMovement(enemy.getDeltaMovement().add(delta.normalize().scale(0.12D)));
            enemy.hurtMarked = true;
            if (pulse) {
                strike(player, enemy, ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulReaperDamage.get());
            }
        }
    }

    /**
     * Globes vanish when the owner is offline, out of the game, or past the expiry time. The owner
     * collects one when a point 1 block above the owner's feet is within about 1.58 blocks of it
     * (2.5 squared).
     */
    private static void tickSoulGlobes(MinecraftServer server) {
        Iterator<SoulGlobe> iterator = SOUL_GLOBES.iterator();
        while (iterator.hasNext()) {
            SoulGlobe globe = iterator.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(globe.owner);
            if (owner == null || owner.serverLevel().getGameTime() >= globe.expiresAt
                    || !ZombieLobbyManager.isPlayerInGame(globe.owner)) {
                iterator.remove();
                continue;
            }
            if (owner.position().add(0.0D, 1.0D, 0.0D).distanceToSqr(globe.position) < 2.5D) {
                owner.heal(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSoulGlobesHealing.get().floatValue());
                owner.serverLevel().sendParticles(PURPLE, globe.position.x, globe.position.y, globe.position.z,
                        12, 0.3D, 0.25D, 0.3D, 0.03D);
                iterator.remove();
            } else if ((owner.serverLevel().getGameTime() & 3L) == 0L) {
                owner.serverLevel().sendParticles(PURPLE, globe.position.x, globe.position.y, globe.position.z,
                        6, 0.15D, 0.16D, 0.15D, 0.0D);
            }
        }
    }

    /**
     * Hits round enemies within 6 blocks of the landing point (36 squared), taking candidates from
     * a box 6 out and 2 up and down, at most 35 of them. The ring is 32 particle bursts PI/16
     * apart on a 5-block circle.
     */
    private static void slam(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 impact = player.position();
        int hits = 0;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(6.0D, 2.0D, 6.0D), e -> e.isAlive()
                        && RoundEnemySpawnManager.isAnyRoundEnemy(e))) {
            if (enemy.distanceToSqr(impact) > 36.0D) continue;
            strike(player, enemy, ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordSlamDamage.get());
            if (++hits >= 35) break;
        }
        for (int n = 0; n < 32; n++) {
            double theta = n * Math.PI / 16.0D;
            level.sendParticles(PURPLE, impact.x + Math.cos(theta) * 5.0D, impact.y + 0.15D,
                    impact.z + Math.sin(theta) * 5.0D, 2, 0.16D, 0.12D, 0.16D, 0.02D);
        }
    }

    /**
     * Non-positive damage and dead enemies are ignored, and damage is capped at 100000. The owner
     * entry is removed in finally, so it goes away even if marking or hurt throws.
     */
    private static void strike(ServerPlayer player, LivingEntity enemy, double damage) {
        if (damage <= 0.0D || !enemy.isAlive()) return;
        SWORD_DAMAGE_OWNERS.put(enemy.getUUID(), player.getUUID());
        try {
            FieldUpgradeManager.markFieldUpgradeDamage(enemy);
            enemy.hurt(player.damageSources().playerAttack(player), (float) Math.min(100000.0D, damage));
        } finally {
            SWORD_DAMAGE_OWNERS.remove(enemy.getUUID());
        }
    }

    /**
     * Online players get their inventory restored and blade removed; entries of offline players
     * are dropped. All three collections are then emptied.
     */
    public static void resetAll(MinecraftServer server) {
        for (Map.Entry<UUID, ActiveSword> entry : ACTIVE.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null) continue;
            restore(player, entry.getValue());
            removeBlade(player, entry.getValue());
        }
        ACTIVE.clear();
        SWORD_DAMAGE_OWNERS.clear();
        SOUL_GLOBES.clear();
    }

    /**
     * Restores while the leaving player's inventory is still reachable, and drops that player's
     * globes.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ActiveSword sword = ACTIVE.remove(player.getUUID());
        if (sword != null) {
            restore(player, sword);
            removeBlade(player, sword);
        }
        SOUL_GLOBES.removeIf(globe -> globe.owner.equals(player.getUUID()));
    }

    private static void removeBlade(ServerPlayer player, ActiveSword sword) {
        removeBlade(player.getServer(), sword);
    }

    /**
     * Searches every level because the display may not be in the player's current dimension; it
     * stops at the first match.
     */
    private static void removeBlade(MinecraftServer server, ActiveSword sword) {
        if (sword.displayId == null) return;
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(sword.displayId);
            if (entity != null) {
                entity.discard();
                return;
            }
        }
    }

    /**
     * First removes every sword item from the whole inventory. The saved stack then goes into the
     * original slot if that slot is empty; otherwise a non-empty saved stack is placed elsewhere.
     * The selection moves back only if it is still on the sword's slot and the player had a
     * different slot selected before.
     */
    private static void restore(ServerPlayer player, ActiveSword sword) {
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(ModRegistries.APOTHICON_SWORD.get())) {
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }
        if (inventory.getItem(sword.originalSlot).isEmpty()) {
            inventory.setItem(sword.originalSlot, sword.previous.copy());
        } else if (!sword.previous.isEmpty()) {
            player.getInventory().placeItemBackInInventory(sword.previous.copy());
        }
        if (inventory.selected == sword.originalSlot && sword.previousSelectedSlot != sword.originalSlot) {
            inventory.selected = sword.previousSelectedSlot;
            player.connection.send(new ClientboundSetCarriedItemPacket(sword.previousSelectedSlot));
        }
        inventory.setChanged();
    }

    /**
     * Owner, position and absolute expiry time of one healing globe; all fixed once made.
     */
    private static final class SoulGlobe {
        final UUID owner;
        final Vec3 position;
        final long expiresAt;

        SoulGlobe(UUID owner, Vec3 position, long expiresAt) {
            this.owner = owner;
            this.position = position;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * State for one activation. Every time field holds an absolute game time, compared against
     * getGameTime.
     */
    private static final class ActiveSword {
        final int originalSlot;
        final int previousSelectedSlot;
        final ItemStack previous;
        final long initialExpiry;
        final long initialDuration;
        /**
         * Not final because unlimited blade works pushes it later on kills.
         */
        long expiresAt;
        long dashCooldown;
        long swingCooldown;
        long dashStart;
        boolean dashing;
        /**
         * Last state shown by the display, so its item changes only on a flip.
         */
        boolean wasUnequipped;
        boolean released;
        UUID displayId;
        Vec3 roamingPosition;
        /**
         * Shared rate limit for strikes made by the roaming and the thrown blade.
         */
        long nextAutonomousHitTick;
        /**
         * Null when no vortex is active.
         */
        Vec3 holePosition;
        long holeUntil;
        long holeNextDamageTick;
        long holeCooldown;
        boolean azureInFlight;
        boolean azureReturning;
        Vec3 azureDirection;
        Vec3 azureStart;
        Vec3 azureDestination;

        ActiveSword(int slot, ItemStack item, long start, long until, int selectedBefore) {
            originalSlot = slot;
            previousSelectedSlot = selectedBefore;
            previous = item;
            initialExpiry = until;
            initialDuration = until - start;
            expiresAt = until;
        }
    }
}
