/*
 * Tracks each player's field upgrade charge and runs the server side of the timed field upgrade
 * effects in the zombies game mode. Round enemy kills and per-tick credits from
 * ZombieAugmentManager feed addRecharge. tryActivate spends a full or banked charge, dispatches to
 * a per-type activate method, starts a HUD timer and pushes a FieldUpgradeSyncPayload to the
 * owning client. Most activations add a state record to a static list or map, and onServerTick
 * advances, damages with and expires those records once per tick while a game runs. Damage from
 * these effects is tagged for two ticks in FIELD_UPGRADE_DAMAGE_UNTIL_TICK so the death handler
 * grants no recharge for it. All state is static, shared by every player, and wiped by
 * clearTransientState when a game starts or ends.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Registering the class with EventBusSubscriber lets the static methods marked with SubscribeEvent
 * below receive game events without manual registration; the class itself is never instantiated.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class FieldUpgradeManager {
    /**
     * The constant order matters: sync sends selected.ordinal() to the client, so reordering or
     * inserting constants changes what the client decodes. The switch expressions in activate and
     * configuredActiveDurationTicks have no default branch, so a new constant needs a case in
     * both.
     */
    public enum FieldUpgradeType {
        AETHER_SHROUD("Aether Shroud", "Become invisible and completely hidden from enemies."),
        ENERGY_MINE("Energy Mine", "Place a mine that repeatedly detonates when enemies approach."),
        HEALING_AURA("Healing Aura", "Heal yourself and nearby players and revive downed teammates."),
        DARK_FLARE("Dark Flare", "Sustain a penetrating beam that damages enemies in its path."),
        RING_OF_FIRE("Ring of Fire", "Create a fire ring that damages enemies and boosts players inside."),
        TESLA_STORM("Tesla Storm", "Chain lightning between nearby players and damage enemies crossing the arcs."),
        TOXIC_GROWTH("Toxic Growth", "Place a thorn wall that damages and heavily slows enemies passing through it."),
        APOTHICON_SWORD("Apothicon Sword", "Wield a devastating blade, dash-slam, or let it orbit to strike nearby zombies.");

        /**
         * Shown in the action bar when the upgrade fires, through the message built in
         * tryActivate.
         */
        private final String displayName;
        private final String description;

        FieldUpgradeType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String displayName() {
            return displayName;
        }

        public String description() {
            return description;
        }
    }

    /**
     * Per-player charge bookkeeping keyed by UUID, created lazily by stateFor. It is cleared at
     * game start and end, and on logout only when no game is running, so a player who drops
     * mid-game keeps progress.
     */
    private static final Map<UUID, ChargeState> CHARGE_STATES = new HashMap<>();
    /**
     * Absolute game tick at which a player's shroud ends. isAetherShrouded compares against it,
     * and tickAetherShroud prunes entries once that tick is reached.
     */
    private static final Map<UUID, Long> AETHER_SHROUD_UNTIL = new HashMap<>();
    /**
     * Armor stand decoys spawned by the phantom decoy augment, advanced and expired in
     * tickAetherClones.
     */
    private static final List<AetherCloneState> AETHER_CLONES = new ArrayList<>();
    /**
     * Every live mine of every mode, including cluster children, in one list; tickEnergyMines
     * switches on each record's mode.
     */
    private static final List<EnergyMineState> ENERGY_MINES = new ArrayList<>();
    private static final List<DarkFlareState> DARK_FLARES = new ArrayList<>();
    /**
     * Moving orbs that replace the beam when the event horizon augment is active; see
     * tickHollowPurples.
     */
    private static final List<HollowPurpleState> HOLLOW_PURPLES = new ArrayList<>();
    /**
     * Inventory snapshots taken by captureHealingAuraDeathInventory and consumed when a Healing
     * Aura revives a bled-out teammate.
     */
    private static final java.util.Map<UUID, ZombieInventorySnapshot> HEALING_AURA_DEATH_INVENTORIES = new java.util.HashMap<>();
    /**
     * Tick until which damage this player deals to round enemies is multiplied in
     * onIncomingDamage; written by the battle remedy branch of the Healing Aura.
     */
    private static final Map<UUID, Long> GOLD_DUST_UNTIL = new HashMap<>();
    private static final List<RingOfFireState> RINGS_OF_FIRE = new ArrayList<>();
    private static final List<TeslaStormState> TESLA_STORMS = new ArrayList<>();
    private static final List<ToxicGrowthState> TOXIC_GROWTHS = new ArrayList<>();
    /**
     * Apple item entities dropped by the vital harvest augment, with their expiry, polled for
     * proximity pickup in tickLifeFruitDrops.
     */
    private static final List<LifeFruitDrop> LIFE_FRUIT_DROPS = new ArrayList<>();
    private static final List<RingFireballState> RING_FIREBALLS = new ArrayList<>();
    private static final List<FirePoolState> FIRE_POOLS = new ArrayList<>();
    /**
     * Enemy UUID to the wall owner who just hurt it, with a short expiry. tickToxicGrowth writes
     * it before dealing damage so that a kill inside that hurt call can be attributed in
     * onRoundEnemyDeath.
     */
    private static final Map<UUID, ToxicDamageCredit> TOXIC_DAMAGE_CREDITS = new HashMap<>();
    /**
     * Tick of the last gunshot that onGunFired handled for a player standing in their own ring;
     * onIncomingDamage reads it to avoid rolling the fireball proc twice for the same shot.
     */
    private static final Map<UUID, Long> RING_GUN_FIRE_TICKS = new HashMap<>();
    /**
     * Enemy UUID to the last tick at which damage to it counts as field upgrade damage. Entries
     * are set just before a hurt call and removed if the enemy survives, so a surviving entry
     * marks a kill made by an effect.
     */
    private static final Map<UUID, Long> FIELD_UPGRADE_DAMAGE_UNTIL_TICK = new HashMap<>();
    /**
     * Dust particle options built once and reused by the render helpers, instead of a new instance
     * for every particle call.
     */
    private static final DustParticleOptions DARK_FLARE_PURPLE =
            new DustParticleOptions(new Vector3f(0.55F, 0.08F, 0.95F), 1.05F);
    private static final DustParticleOptions ENERGY_CYAN =
            new DustParticleOptions(new Vector3f(0.10F, 0.72F, 1.0F), 0.95F);
    private static final DustParticleOptions ENERGY_WHITE =
            new DustParticleOptions(new Vector3f(0.92F, 0.98F, 1.0F), 0.85F);

    /**
     * Game state seen on the previous server tick; onServerTick compares it with the current state
     * to detect the start and end of a game.
     */
    private static boolean gameWasInProgress;

    private FieldUpgradeManager() {
    }

    /**
     * Charge needed for the next activation grows linearly with the number of activations already
     * made. The base is clamped to at least 1, the increment to at least 0 and a negative count to
     * 0; with base 10 and increment 2, the fourth activation (count 3) needs 10 + 3 * 2 = 16
     * kills.
     */
    public static double requiredCharge(int activationCount) {
        double base = Math.max(1, ZombiesConfig.INSTANCE.fieldUpgradeBaseKillsRequired.get());
        double extra = Math.max(0, ZombiesConfig.INSTANCE.fieldUpgradeExtraKillsPerActivation.get());
        return base + (Math.max(0, activationCount) * extra);
    }

    /**
     * Re-sending the state runs normalizeStoredCharges against the newly selected type, so banked
     * charges are clamped to that type's limit before the client sees them.
     */
    public static void onLoadoutSelectionChanged(ServerPlayer player) {
        sync(player);
    }

    /**
     * Scans joined players and returns on the first online one with a selected upgrade; joined
     * players who are offline resolve to null and are skipped.
     */
    public static boolean hasAnyEquippedFieldUpgrade(MinecraftServer server) {
        if (server == null) {
            return false;
        }

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null && ZombieAugmentManager.hasSelectedFieldUpgrade(player)) {
                return true;
            }
        }

        return false;
    }

    public static int fillAllEquippedFieldUpgrades(MinecraftServer server) {
        return fillAllEquippedFieldUpgrades(server, null);
    }

    /**
     * For each joined, online player that isTeamRecipient accepts for the collector and that has
     * an upgrade selected, a partial charge is topped up to the requirement; if it is already
     * full, one more charge is banked, up to max minus one. Every such player is synced and
     * counted even when nothing could be added, so with two slots a full player goes from banked 0
     * to 1 and a second call changes nothing but still counts.
     */
    public static int fillAllEquippedFieldUpgrades(MinecraftServer server, java.util.UUID collector) {
        if (server == null) {
            return 0;
        }

        int filled = 0;
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieLobbyManager.isTeamRecipient(collector, playerId)) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null || !ZombieAugmentManager.hasSelectedFieldUpgrade(player)) {
                continue;
            }

            ChargeState state = stateFor(player);
            FieldUpgradeType type = ZombieAugmentManager.getSelectedFieldUpgrade(player);
            if (type == null) {
                type = FieldUpgradeType.AETHER_SHROUD;
            }
            normalizeStoredCharges(player, state, type);
            int maxCharges = maxStoredCharges(player, type);
            double required = requiredCharge(state.activationCount);
            // The small epsilon treats a charge within floating-point error of the requirement as
            // full, the same tolerance used in tryActivate and addRecharge.
            if (state.charge + 0.000001D < required) {
                state.charge = required;
            } else if (state.bankedCharges < maxCharges - 1) {
                state.bankedCharges++;
            }
            sync(player);
            filled++;
        }

        return filled;
    }

    /**
     * Fills every slot at once: banked charges are set to max minus one and the current charge to
     * the requirement. It returns false without changes when no game is running or the player is
     * not in it.
     */
    public static boolean fillEquippedFieldUpgradeForTesting(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return false;
        }

        ChargeState state = stateFor(player);
        FieldUpgradeType type = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        if (type == null) {
            type = FieldUpgradeType.AETHER_SHROUD;
        }
        normalizeStoredCharges(player, state, type);
        int maxCharges = maxStoredCharges(player, type);
        state.bankedCharges = Math.max(0, maxCharges - 1);
        state.charge = requiredCharge(state.activationCount);
        sync(player);
        return true;
    }

    /**
     * Refuses activation for missing, dead, spectating, downed or bled-out players, and outside a
     * running game. Nothing is spent unless the per-type activation reports success.
     */
    public static void tryActivate(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !player.isAlive()
                || player.isSpectator()
                || ZombieSpectateHandler.isDowned(player.getUUID())
                || ZombieSpectateHandler.isBledOut(player.getUUID())) {
            return;
        }

        ChargeState state = stateFor(player);
        FieldUpgradeType type = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        if (type == null) {
            type = FieldUpgradeType.AETHER_SHROUD;
        }
        // Normalizing first keeps the banked count within the current type's limit before it is
        // read below.
        normalizeStoredCharges(player, state, type);

        // An upgrade whose HUD timer is still running cannot be fired again; types with zero
        // duration, such as Healing Aura, never start a timer and so never block here.
        if (activeRemainingTicks(player, state) > 0) {
            return;
        }

        double required = requiredCharge(state.activationCount);
        // A banked charge is spent before the current charge, so partial progress on the current
        // charge is kept when banking is available.
        boolean usingBankedCharge = state.bankedCharges > 0;
        if (!usingBankedCharge && state.charge + 0.000001D < required) {
            return;
        }

        // The local activate methods all return true; a false result can only come from
        // ApothiconSwordManager.activate, and then no charge is consumed.
        if (!activate(player, type)) {
            return;
        }

        // The prefix is a legacy section-sign color code applied to the name in the action bar.
        player.displayClientMessage(Component.literal("§b" + type.displayName()), true);
        // Spending a banked charge keeps the partial progress as a fraction of the old requirement
        // rescaled to the new one. With requirement 10, charge 5 and increment 2, the count goes
        // to 1, the new requirement is 12, and the charge becomes min(12, 0.5 * 12) = 6.
        if (usingBankedCharge) {
            state.bankedCharges--;
            // requiredCharge never returns less than 1, so this floor only restates that bound and
            // keeps the division defined.
            double oldRequired = Math.max(1.0D, required);
            state.activationCount++;
            double newRequired = requiredCharge(state.activationCount);
            state.charge = Math.min(newRequired, Math.max(0.0D, state.charge / oldRequired) * newRequired);
        } else {
            state.charge = 0.0D;
            state.activationCount++;
        }
        // The timer is set before sync so the payload already carries the remaining and total
        // active ticks.
        beginActiveHudTimer(player, state, type);
        sync(player);
    }

    /**
     * A null type falls back to Aether Shroud, as in every other caller. The Apothicon Sword is
     * delegated with its duration already adjusted by activeDurationTicks, and its manager decides
     * success.
     */
    private static boolean activate(ServerPlayer player, FieldUpgradeType type) {
        if (type == null) {
            type = FieldUpgradeType.AETHER_SHROUD;
        }

        return switch (type) {
            case AETHER_SHROUD -> activateAetherShroud(player);
            case ENERGY_MINE -> activateEnergyMine(player);
            case HEALING_AURA -> activateHealingAura(player);
            case DARK_FLARE -> activateDarkFlare(player);
            case RING_OF_FIRE -> activateRingOfFire(player);
            case TESLA_STORM -> activateTeslaStorm(player);
            case TOXIC_GROWTH -> activateToxicGrowth(player);
            case APOTHICON_SWORD -> ApothiconSwordManager.activate(player, activeDurationTicks(player, FieldUpgradeType.APOTHICON_SWORD));
        };
    }

    /**
     * Also false whenever no game is running, whatever the map holds; the comparison is strict, so
     * on the expiry tick itself the shroud is already over.
     */
    public static boolean isAetherShrouded(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()) {
            return false;
        }
        Long until = AETHER_SHROUD_UNTIL.get(player.getUUID());
        return until != null && player.serverLevel().getGameTime() < until;
    }

    /**
     * The duration comes from activeDurationTicks, so the lingering augment lengthens the shroud,
     * the phase rush speed buff, the teammates' shroud and the decoy's life alike. The three
     * augment branches are independent and can all fire in one activation.
     */
    private static boolean activateAetherShroud(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int durationTicks = activeDurationTicks(player, FieldUpgradeType.AETHER_SHROUD);
        applyAetherShroud(player, durationTicks, true);

        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "aether_phase_burst")) {
            // The radius is read three times; the box query is a cube, and the squared-distance
            // check below trims it to a sphere around the player.
            double radiusSqr = augDouble("aetherPhaseRushRadius", 6.0D) * augDouble("aetherPhaseRushRadius", 6.0D);
            AABB box = player.getBoundingBox().inflate(augDouble("aetherPhaseRushRadius", 6.0D));
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                if (enemy.distanceToSqr(player) <= radiusSqr) {
                    dealPercentMaxHealthDamage(level, player, enemy, augDouble("aetherPhaseRushDamageMaxHealthPercent", 35.0D));
                }
            }
            // Effect amplifiers are zero-based, so a configured level of 2 becomes amplifier 1;
            // levels below 1 clamp to amplifier 0.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, durationTicks,
                    Math.max(0, augInt("aetherPhaseRushSpeedLevel", 2) - 1), false, false, true));
            level.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 0.8D, player.getZ(),
                    120, augDouble("aetherPhaseRushRadius", 6.0D) * 0.45D, 1.2D,
                    augDouble("aetherPhaseRushRadius", 6.0D) * 0.45D, 0.18D);
        }

        // Teammates in the same game and team within the radius get the same duration with the
        // smaller particle burst; the activating player is skipped because it was shrouded above.
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "aether_shared_veil")) {
            double radiusSqr = augDouble("aetherPhantomThievesRadius", 16.0D) * augDouble("aetherPhantomThievesRadius", 16.0D);
            for (ServerPlayer teammate : level.players()) {
                if (teammate == player || !ZombieLobbyManager.isPlayerInGame(teammate.getUUID())
                        || !ZombieLobbyManager.sameTeam(player.getUUID(), teammate.getUUID())
                        || !teammate.isAlive() || teammate.isSpectator()
                        || teammate.distanceToSqr(player) > radiusSqr) {
                    continue;
                }
                applyAetherShroud(teammate, durationTicks, false);
            }
        }

        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "aether_phantom_decoy")) {
            spawnShadowClone(player, durationTicks);
        }
        // Always succeeds, so a charge is always spent once the gating in tryActivate passes.
        return true;
    }

    /**
     * Writes a fresh absolute expiry, replacing any earlier one, so re-applying resets the shroud
     * instead of adding to it. Invisibility is added with particles hidden but the HUD icon shown.
     */
    private static void applyAetherShroud(ServerPlayer player, int durationTicks, boolean activationBurst) {
        if (player == null || durationTicks <= 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long until = level.getGameTime() + durationTicks;
        AETHER_SHROUD_UNTIL.put(player.getUUID(), until);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, durationTicks, 0, false, false, true));
        level.sendParticles(
                ParticleTypes.PORTAL,
                player.getX(),
                player.getY() + 1.0D,
                player.getZ(),
                activationBurst ? 80 : 32,
                0.65D,
                0.9D,
                0.65D,
                0.15D);
        // Drops aggro from mobs anywhere in the level at the moment of activation; after that
        // tickAetherShroud keeps clearing targets within 36 blocks every tick.
        clearAllMobTargets(player);
    }

    /**
     * Lengthens only a shroud that is still running, then re-applies invisibility for the new
     * remaining time. With expiry 1000, now 900 and 20 extra ticks, the expiry becomes 1020 and
     * invisibility is reset to 120 ticks. The HUD timer is extended by the same amount only if it
     * is also still running.
     */
    private static void extendAetherShroud(ServerPlayer player, int extraTicks) {
        if (player == null || extraTicks <= 0) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        Long currentUntil = AETHER_SHROUD_UNTIL.get(player.getUUID());
        if (currentUntil == null || currentUntil <= now) {
            return;
        }
        long newUntil = currentUntil + extraTicks;
        AETHER_SHROUD_UNTIL.put(player.getUUID(), newUntil);
        // Clamps the long difference into int range before it becomes an effect duration.
        int remainingTicks = (int) Math.min(Integer.MAX_VALUE, newUntil - now);
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, Math.max(1, remainingTicks),
                0, false, false, true));
        ChargeState state = CHARGE_STATES.get(player.getUUID());
        if (state != null && state.activeUntilTick > now) {
            state.activeUntilTick += extraTicks;
            state.activeDurationTicks = Math.max(1, state.activeDurationTicks + extraTicks);
            sync(player);
        }
    }

    /**
     * Adds time to a running HUD timer for the sword; when no state exists or the timer has
     * already ended, nothing happens, so an expired timer cannot be revived.
     */
    public static void extendApothiconSwordTimer(ServerPlayer player, int additionalTicks) {
        if (player == null || additionalTicks <= 0) {
            return;
        }
        ChargeState state = CHARGE_STATES.get(player.getUUID());
        if (state == null || state.activeUntilTick <= player.serverLevel().getGameTime()) {
            return;
        }
        state.activeUntilTick += additionalTicks;
        state.activeDurationTicks = Math.max(1, state.activeDurationTicks + additionalTicks);
        sync(player);
    }

    /**
     * Builds the decoy by saving the armor stand to NBT, setting the vanilla flags and loading it
     * back, which applies them without separate setters. The stand is invulnerable, silent and
     * carries copies of the player's gear.
     */
    private static void spawnShadowClone(ServerPlayer player, int durationTicks) {
        if (player == null || durationTicks <= 0) {
            return;
        }
        ServerLevel level = player.serverLevel();
        ArmorStand clone = EntityType.ARMOR_STAND.create(level);
        if (clone == null) {
            return;
        }

        // The stand keeps the player's yaw but no pitch, and the position survives the save and
        // load below because it is part of the saved tag.
        clone.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
        CompoundTag tag = clone.saveWithoutId(new CompoundTag());
        tag.putBoolean("NoGravity", true);
        tag.putBoolean("ShowArms", true);
        tag.putBoolean("NoBasePlate", true);
        // Sets the bit for every equipment slot's filter flag in the vanilla DisabledSlots mask,
        // locking all slots of the stand.
        int disabledSlots = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            disabledSlots |= 1 << slot.getFilterFlag();
        }
        tag.putInt("DisabledSlots", disabledSlots);
        clone.load(tag);
        clone.setInvulnerable(true);
        clone.setSilent(true);
        clone.setCustomNameVisible(false);
        clone.addTag("aether_shadow_clone");

        // Each slot receives a copy of the player's stack, so the decoy looks like the player
        // without sharing item instances.
        copyCloneEquipment(player, clone, EquipmentSlot.HEAD);
        copyCloneEquipment(player, clone, EquipmentSlot.CHEST);
        copyCloneEquipment(player, clone, EquipmentSlot.LEGS);
        copyCloneEquipment(player, clone, EquipmentSlot.FEET);
        copyCloneEquipment(player, clone, EquipmentSlot.MAINHAND);
        copyCloneEquipment(player, clone, EquipmentSlot.OFFHAND);

        // If the level rejects the entity, no record is stored, so nothing will later tick or
        // discard it.
        if (!level.addFreshEntity(clone)) {
            return;
        }

        // The walking direction is fixed at spawn from the player's horizontal look;
        // tickAetherClones moves the stand along it until it has travelled its maximum distance
        // from the recorded start.
        Vec3 direction = horizontalLook(player);
        AETHER_CLONES.add(new AetherCloneState(
                clone.getUUID(),
                player.getUUID(),
                level.dimension(),
                level.getGameTime() + durationTicks,
                direction,
                clone.position()));
        level.sendParticles(
                ParticleTypes.PORTAL,
                clone.getX(),
                clone.getY() + 1.0D,
                clone.getZ(),
                45,
                0.45D,
                0.8D,
                0.45D,
                0.08D);
    }

    /**
     * Empty slots are skipped so the stand keeps its default empty equipment.
     */
    private static void copyCloneEquipment(ServerPlayer player, ArmorStand clone, EquipmentSlot slot) {
        ItemStack stack = player.getItemBySlot(slot);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        clone.setItemSlot(slot, stack.copy());
    }

    /**
     * Places one mine two blocks ahead at foot height, or with the orbital augment a ring of mines
     * around the player. Orbital takes precedence over the sentry and cluster augments; sentry
     * turns the single mine into a turret, and the cluster flag is read only by the normal-mode
     * pulse logic.
     */
    private static boolean activateEnergyMine(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 horizontal = horizontalLook(player);
        Vec3 position = player.position().add(horizontal.scale(2.0D)).add(0.0D, 0.08D, 0.0D);
        long now = level.getGameTime();
        boolean clusterBombs = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_cluster_burst");
        boolean turret = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_sentry_core");
        boolean orbital = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_orbital_mines");
        boolean spiritLure = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_magnetic_lure");
        boolean overclocked = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_overclocked_fuse");
        // The lifetime starts from the configured value rather than activeDurationTicks, but the
        // sentry-plus-overclock multiplier is applied the same way here, so the mine and the HUD
        // timer end together; a 600-tick lifetime with a 1.5 multiplier gives 900.
        int baseDuration = configuredActiveDurationTicks(FieldUpgradeType.ENERGY_MINE);
        int mineDuration = baseDuration;
        if (turret && overclocked) {
            mineDuration = Math.max(1, (int) Math.round(baseDuration * augDouble("energyOverclockTurretDurationMultiplier", 1.5D)));
        }
        long until = now + mineDuration;

        // Orbital mines all start at the player's position with the same expiry and differ only in
        // orbitIndex; tickEnergyMines spaces them evenly around the owner every tick, so no
        // particles are drawn here.
        if (orbital) {
            int orbitalCount = Math.max(1, augInt("energyOrbitalMineCount", 3));
            if (overclocked) {
                orbitalCount += Math.max(0, augInt("energyOverclockOrbitalExtraMines", 1));
            }
            for (int index = 0; index < orbitalCount; index++) {
                ENERGY_MINES.add(new EnergyMineState(player.getUUID(), level.dimension(), player.position(),
                        until, now, EnergyMineMode.ORBITAL, index, false, spiritLure, overclocked));
            }
            return true;
        }

        // A normal or turret mine is drawn once immediately so it is visible on the activation
        // tick.
        ENERGY_MINES.add(new EnergyMineState(player.getUUID(), level.dimension(), position,
                until, now, turret ? EnergyMineMode.TURRET : EnergyMineMode.NORMAL, 0,
                clusterBombs, spiritLure, overclocked));
        renderEnergyMine(level, position, false);
        return true;
    }

    /**
     * Reaches every in-game teammate within the configured radius. For each, a bled-out player may
     * be brought back, a downed one revived, and then anyone alive and not spectating is healed
     * and given augment buffs, so a player revived in this pass is also healed.
     */
    private static boolean activateHealingAura(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 source = player.position().add(0.0D, 1.0D, 0.0D);
        double healingRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeHealingAuraRadius.get());
        double healingRadiusSqr = healingRadius * healingRadius;
        float healAmount = (float) Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeHealingAuraHealAmount.get());
        boolean necromancy = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_second_wind");
        boolean mediarahan = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_rapid_recovery");
        boolean healingHand = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_perk_preservation");
        boolean overflowingLight = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_overflow");
        boolean goldDust = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_battle_remedy");
        boolean protectiveLight = ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "healing_fortified_recovery");

        // The distance is measured from the activating player, while the particle beam below
        // starts one block above that player's feet.
        for (ServerPlayer target : level.players()) {
            if (!ZombieLobbyManager.isPlayerInGame(target.getUUID())
                    || !ZombieLobbyManager.sameTeam(player.getUUID(), target.getUUID())
                    || target.distanceToSqr(player) > healingRadiusSqr) {
                continue;
            }

            // The stored snapshot is removed before the revive call, so it is used at most once
            // and a target with no snapshot is revived with null.
            if (necromancy && ZombieSpectateHandler.isBledOut(target.getUUID())) {
                ZombieInventorySnapshot snapshot = HEALING_AURA_DEATH_INVENTORIES.remove(target.getUUID());
                ZombieSpectateHandler.reviveBledOutFromFieldUpgrade(target, snapshot);
            }

            boolean revivedFromDowned = false;
            if (ZombieSpectateHandler.isDowned(target.getUUID())) {
                revivedFromDowned = ZombieSpectateHandler.reviveFromFieldUpgrade(player, target);
            }

            // Perks are restored up to the current count plus the configured number; a target
            // holding 2 perks with a setting of 1 is restored up to 3.
            if (revivedFromDowned && healingHand) {
                int currentPerks = ZombiePerkManager.getPerkCount(target);
                ZombiePerkManager.restoreLastDownedPerksUpTo(target,
                        currentPerks + augInt("healingHandPerksRestored", 1));
            }

            // Health is capped at maximum; the uncapped sum is kept to size the overflow
            // absorption.
            if (target.isAlive() && !target.isSpectator()) {
                float before = target.getHealth();
                float max = target.getMaxHealth();
                float rawAfter = before + healAmount;
                target.setHealth(Math.min(max, rawAfter));
                // Absorption level grows by one for every 4 points of overflow, zero-based and
                // capped at the configured maximum minus one. Health 18 of 20 healed by 10
                // overflows by 8, giving ceil(2) - 1 = amplifier 1; an overflow of 1 still gives
                // amplifier 0.
                if (overflowingLight && rawAfter > max) {
                    float overflow = rawAfter - max;
                    int amplifier = Math.max(0, Math.min(Math.max(0, augInt("healingOverflowMaxAbsorptionLevel", 5) - 1),
                            (int) Math.ceil(overflow / 4.0F) - 1));
                    target.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                            ticksFromSeconds(augDouble("healingOverflowDurationSeconds", 10.0D)),
                            amplifier, false, false, true));
                }
                if (mediarahan) {
                    target.addEffect(new MobEffectInstance(MobEffects.REGENERATION,
                            ticksFromSeconds(augDouble("healingMediarahanRegenSeconds", 5.0D)),
                            Math.max(0, augInt("healingMediarahanRegenLevel", 2) - 1), false, false, true));
                }
                // Stores an absolute tick that onIncomingDamage reads for the outgoing damage
                // bonus and onServerTick prunes once passed.
                if (goldDust) {
                    GOLD_DUST_UNTIL.put(target.getUUID(),
                            level.getGameTime() + ticksFromSeconds(augDouble("healingGoldDustDurationSeconds", 6.0D)));
                }
                if (protectiveLight) {
                    target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                            ticksFromSeconds(augDouble("healingProtectiveLightDurationSeconds", 6.0D)),
                            Math.max(0, augInt("healingProtectiveLightResistanceLevel", 1) - 1), false, false, true));
                }
            }

            // A particle line links the healer's chest to every target in range, including targets
            // that were dead or spectating and received no heal.
            Vec3 destination = target.position().add(0.0D, 1.0D, 0.0D);
            renderParticleLine(level, ParticleTypes.HAPPY_VILLAGER, source, destination, 0.45D);
        }

        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                player.getX(),
                player.getY() + 0.9D,
                player.getZ(),
                100,
                2.0D,
                1.0D,
                2.0D,
                0.02D);
        // Always succeeds, even when nobody was in range.
        return true;
    }

    /**
     * Stores a snapshot only when capture succeeded and produced one, replacing any earlier
     * snapshot for the same player; the Healing Aura necromancy branch later consumes it.
     */
    public static void captureHealingAuraDeathInventory(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        ZombieInventorySnapshot.CaptureResult capture = ZombieInventorySnapshot.capture(player);
        if (capture.success() && capture.snapshot() != null) {
            HEALING_AURA_DEATH_INVENTORIES.put(player.getUUID(), capture.snapshot());
        }
    }

    /**
     * With the event horizon augment the beam is replaced by a moving orb from the eyes along the
     * normalized look, travelling up to the configured beam length. Its lifetime from
     * activeDurationTicks is the time the orb needs to cover that length, so it expires about when
     * it arrives.
     */
    private static boolean activateDarkFlare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        int durationTicks = activeDurationTicks(player, FieldUpgradeType.DARK_FLARE);
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "dark_event_horizon")) {
            Vec3 direction = player.getLookAngle();
            // A zero-length look vector would not normalize, so straight ahead along +Z is used
            // instead.
            if (direction.lengthSqr() <= 0.00000001D) {
                direction = new Vec3(0.0D, 0.0D, 1.0D);
            } else {
                direction = direction.normalize();
            }
            HOLLOW_PURPLES.add(new HollowPurpleState(player.getUUID(), level.dimension(),
                    player.getEyePosition(), direction,
                    Math.max(1.0D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareLength.get()),
                    now + durationTicks));
            // This radius only sizes the launch particles; tickHollowPurples recomputes the hit
            // radius on every tick.
            double hollowRadius = augDouble("darkHollowPurpleHitRadius", 2.25D);
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "dark_wide_beam")) {
                hollowRadius *= augDouble("darkWiderBeamRadiusMultiplier", 2.5D);
            }
            renderHollowPurple(level, player.getEyePosition(), hollowRadius);
            return true;
        }
        // The standard flare stores only owner and expiry, so the beam follows the owner's current
        // eyes and look on every tick rather than a fixed line.
        DARK_FLARES.add(new DarkFlareState(player.getUUID(), level.dimension(),
                now + durationTicks));
        renderDarkFlare(level, player, true);
        return true;
    }

    /**
     * The ring is fixed where the player stood at activation, but its radius is re-read from
     * config on every use. With the backdraft augment, every round enemy in a box around the
     * player is launched outward horizontally from the center with a fixed upward kick.
     */
    private static boolean activateRingOfFire(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long until = level.getGameTime() + activeDurationTicks(player, FieldUpgradeType.RING_OF_FIRE);
        Vec3 center = player.position();
        RINGS_OF_FIRE.add(new RingOfFireState(player.getUUID(), level.dimension(), center, until));
        double radius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireRadius.get());
        renderFireRing(level, center, radius);
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "ring_backdraft")) {
            double knockRadius = radius + augDouble("ringHeatwaveExtraRadius", 2.5D);
            // The box is not trimmed by distance, so enemies in its corners are also pushed.
            AABB box = player.getBoundingBox().inflate(knockRadius);
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                Vec3 away = enemy.position().subtract(center);
                Vec3 horizontalAway = new Vec3(away.x, 0.0D, away.z);
                // An enemy standing exactly on the center has no outward direction and is pushed
                // along +Z instead.
                if (horizontalAway.lengthSqr() < 0.000001D) {
                    horizontalAway = new Vec3(0.0D, 0.0D, 1.0D);
                } else {
                    horizontalAway = horizontalAway.normalize();
                }
                enemy.setDeltaMovement(horizontalAway.scale(augDouble("ringHeatwaveHorizontalStrength", 1.15D))
                        .add(0.0D, augDouble("ringHeatwaveVerticalStrength", 0.35D), 0.0D));
            }
            level.sendParticles(ParticleTypes.FLAME, center.x, center.y + 0.5D, center.z,
                    120, knockRadius * 0.45D, 0.65D, knockRadius * 0.45D, 0.08D);
        }
        return true;
    }

    /**
     * The storm's first chain pulse is scheduled one pulse interval after activation, so that
     * augment never fires on the activation tick. The thunderclap augment deals its burst
     * immediately instead.
     */
    private static boolean activateTeslaStorm(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        TESLA_STORMS.add(new TeslaStormState(player.getUUID(), level.dimension(),
                now + activeDurationTicks(player, FieldUpgradeType.TESLA_STORM),
                now + ticksFromSeconds(augDouble("teslaChainPulseIntervalSeconds", 2.0D))));
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "tesla_thunderclap")) {
            AABB box = player.getBoundingBox().inflate(augDouble("teslaThunderclapRadius", 6.0D));
            double radiusSqr = augDouble("teslaThunderclapRadius", 6.0D) * augDouble("teslaThunderclapRadius", 6.0D);
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                if (enemy.distanceToSqr(player) > radiusSqr) {
                    continue;
                }
                dealPercentMaxHealthDamage(level, player, enemy, augDouble("teslaThunderclapDamagePercent", 25.0D));
                // Only enemies that survived the burst are stunned.
                if (enemy.isAlive()) {
                    ZombiePerkManager.applyElectricCherryStun(enemy,
                            ticksFromSeconds(augDouble("teslaThunderclapStunSeconds", 2.0D)));
                }
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 0.9D,
                    player.getZ(), 150, augDouble("teslaThunderclapRadius", 6.0D) * 0.55D,
                    1.0D, augDouble("teslaThunderclapRadius", 6.0D) * 0.55D, 0.16D);
        }
        return true;
    }

    /**
     * The wall is centered 3.5 blocks ahead and oriented by the player's horizontal look at
     * activation; the stored forward and right vectors keep that orientation fixed even as the
     * player turns. Its size is not stored and is recomputed from the owner's augments every time.
     */
    private static boolean activateToxicGrowth(ServerPlayer player) {
        Vec3 forward = horizontalLook(player);
        // Rotating the horizontal forward vector by a quarter turn gives the wall's crosswise
        // axis; normalizing keeps it unit length for the dot products in isInsideToxicGrowth.
        Vec3 right = new Vec3(-forward.z, 0.0D, forward.x).normalize();
        Vec3 center = player.position().add(forward.scale(3.5D));
        long until = player.serverLevel().getGameTime() + activeDurationTicks(player, FieldUpgradeType.TOXIC_GROWTH);
        ToxicGrowthState growth = new ToxicGrowthState(player.getUUID(), player.serverLevel().dimension(),
                center, forward, right, until);
        TOXIC_GROWTHS.add(growth);
        double halfWidth = toxicHalfWidth(player);
        double halfDepth = toxicHalfDepth(player);
        renderToxicGrowth(player.serverLevel(), center, forward, right, halfWidth, halfDepth);
        return true;
    }

    /**
     * Runs at lowest priority, after other handlers of the death. Processing order is wall
     * explosion, life fruit roll, then killer-based effects and recharge; the first two do not
     * need a player killer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRoundEnemyDeath(LivingDeathEvent event) {
        LivingEntity enemy = event.getEntity();
        if (!isRoundEnemy(enemy) || !(enemy.level() instanceof ServerLevel level)
                || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        long now = level.getGameTime();

        // The first active wall in this dimension whose owner has volatile spores and contains the
        // death position explodes, and the break stops overlapping walls from exploding for the
        // same death. Enemies killed by that blast enter this handler again and can set off
        // further explosions.
        for (ToxicGrowthState growth : List.copyOf(TOXIC_GROWTHS)) {
            if (!level.dimension().equals(growth.dimension) || now >= growth.expiresAtTick) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(growth.ownerId);
            if (owner != null
                    && ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_volatile_spores")
                    && isInsideToxicGrowth(enemy.position(), growth, owner)) {
                explodeToxicGrowthKill(level, owner, enemy.position(), enemy.getUUID());
                break;
            }
        }

        // The credit is removed whether it is used or not, so it cannot apply to a later death;
        // the expiry check is inclusive, matching the now plus 2 written in tickToxicGrowth.
        ToxicDamageCredit toxicCredit = TOXIC_DAMAGE_CREDITS.remove(enemy.getUUID());
        if (toxicCredit != null && toxicCredit.expiresAtTick >= now) {
            ServerPlayer toxicOwner = level.getServer().getPlayerList().getPlayer(toxicCredit.ownerId);
            if (toxicOwner != null
                    && ZombieAugmentManager.hasActiveFieldUpgradeAugment(toxicOwner, "toxic_vital_harvest")
                    && toxicOwner.getRandom().nextDouble() < augDouble("toxicLifeFruitDropChancePercent", 25.0D) / 100.0D) {
                spawnLifeFruit(level, enemy.position());
            }
        }

        // Everything below needs a player killer who is in the current game.
        ServerPlayer killer = resolvePlayer(event.getSource());
        if (killer == null || !ZombieLobbyManager.isPlayerInGame(killer.getUUID())) {
            return;
        }

        // A kill counts as direct melee only for player attack damage dealt by the killer's own
        // entity while holding nothing or a melee weapon; shots and field upgrade damage do not
        // qualify.
        boolean directMeleeKill = event.getSource().is(DamageTypes.PLAYER_ATTACK)
                && event.getSource().getDirectEntity() == killer
                && (killer.getMainHandItem().isEmpty()
                || ZombieWeaponAmmoManager.isMeleeWeapon(killer.getMainHandItem()));
        if (directMeleeKill && isAetherShrouded(killer)
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(killer, "aether_silent_reaper")) {
            extendAetherShroud(killer, ticksFromSeconds(
                    augDouble("aetherShadowAssassinExtensionSeconds", 1.0D)));
        }

        // Kills dealt by a field upgrade itself do not recharge it.
        Long fieldUpgradeDamageUntil = FIELD_UPGRADE_DAMAGE_UNTIL_TICK.remove(enemy.getUUID());
        // The tag is removed here even if stale, so it cannot suppress a later kill; within the
        // window the kill grants no recharge.
        if (fieldUpgradeDamageUntil != null && fieldUpgradeDamageUntil >= now) {
            return;
        }
        // Each qualifying kill is worth one unit before the recharge multipliers in addRecharge.
        addRecharge(killer, 1.0D);
    }

    /**
     * Runs at highest priority so later handlers do not see damage it cancels. Hits from a charmed
     * enemy are cancelled for every server player, shrouded or not, while a shrouded player only
     * ignores hits whose source entity is a round enemy.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onShroudedPlayerIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof LivingEntity livingAttacker && isToxicGrowthCharmed(livingAttacker)) {
            event.setCanceled(true);
            return;
        }
        if (!isAetherShrouded(player)) {
            return;
        }
        if (attacker instanceof LivingEntity living && isRoundEnemy(living)) {
            event.setCanceled(true);
        }
    }

    /**
     * Adjusts damage that players deal to round enemies. The gold dust bonus is applied first,
     * even to field upgrade damage; tagged field upgrade damage then returns early, so ring
     * multipliers and procs apply only to ordinary hits.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!isRoundEnemy(event.getEntity())) {
            return;
        }

        ServerPlayer attacker = resolvePlayer(event.getSource());
        if (attacker == null) {
            return;
        }

        // With the default multiplier of 1.15, a 10-point hit becomes 11.5.
        Long goldDustUntil = GOLD_DUST_UNTIL.get(attacker.getUUID());
        if (goldDustUntil != null && attacker.serverLevel().getGameTime() < goldDustUntil) {
            event.setAmount(event.getAmount() * (float) augDouble("healingGoldDustDamageMultiplier", 1.15D));
        }

        // dealPercentMaxHealthDamage tags the enemy before calling hurt, so its own damage is seen
        // here as tagged and skips the ring logic.
        Long taggedUntil = FIELD_UPGRADE_DAMAGE_UNTIL_TICK.get(event.getEntity().getUUID());
        if (taggedUntil != null && taggedUntil >= attacker.serverLevel().getGameTime()) {
            return;
        }

        if (RINGS_OF_FIRE.isEmpty()) {
            return;
        }

        long now = attacker.serverLevel().getGameTime();
        // The first active ring in the attacker's dimension that horizontally contains the
        // attacker applies, and the return after it keeps overlapping rings from stacking.
        for (RingOfFireState ring : RINGS_OF_FIRE) {
            if (!attacker.level().dimension().equals(ring.dimension) || now >= ring.expiresAtTick) {
                continue;
            }

            // Containment is horizontal only, so the attacker may stand at any height above or
            // below the ring.
            double ringRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireRadius.get());
            double horizontalSqr = horizontalDistanceSqr(attacker.position(), ring.center);
            if (horizontalSqr > ringRadius * ringRadius) {
                continue;
            }

            // The damage multiplier applies to any player standing in any ring, not only its
            // owner; the procs below require ownership.
            event.setAmount(event.getAmount()
                    * ZombiesConfig.INSTANCE.fieldUpgradeRingOfFirePlayerDamageMultiplier.get().floatValue());
            if (ring.ownerId.equals(attacker.getUUID())) {
                boolean directMelee = event.getSource().is(DamageTypes.PLAYER_ATTACK)
                        && event.getSource().getDirectEntity() == attacker
                        && (attacker.getMainHandItem().isEmpty()
                        || ZombieWeaponAmmoManager.isMeleeWeapon(attacker.getMainHandItem()));
                Long gunFireTick = RING_GUN_FIRE_TICKS.get(attacker.getUUID());
                // A gunshot handled by onGunFired in this tick or the one before has already
                // rolled its fireball; a shot recorded at tick 100 suppresses this roll at ticks
                // 100 and 101 but not at 102.
                boolean handledByGunFireHook = gunFireTick != null && now - gunFireTick <= 1L;
                if (!directMelee && !handledByGunFireHook
                        && ZombieAugmentManager.hasActiveFieldUpgradeAugment(attacker, "ring_ember_rounds")
                        && attacker.getRandom().nextDouble() < augDouble("ringAshenOneProcChancePercent", 20.0D) / 100.0D) {
                    // This fireball is aimed at the center of the enemy just hit, unlike the
                    // gunshot version, which follows the player's look.
                    spawnRingFireball(attacker, event.getEntity());
                }
                if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(attacker, "ring_scorched_earth")
                        && attacker.getRandom().nextDouble() < augDouble("ringFirekeeperProcChancePercent", 25.0D) / 100.0D) {
                    // The fire pool is placed at the damaged enemy's feet and is rolled
                    // independently of the fireball.
                    spawnFirePool(attacker, event.getEntity().position());
                }
            }
            return;
        }
    }

    /**
     * Sending state on login creates a fresh charge record if none exists, so the client HUD
     * starts populated.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /**
     * Outside a game the player's charge and shroud entries are dropped; during a game they are
     * kept so a reconnecting participant resumes where they left off.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        CHARGE_STATES.remove(player.getUUID());
        AETHER_SHROUD_UNTIL.remove(player.getUUID());
    }

    /**
     * Runs after each server tick. On the tick a game starts, all transient state is wiped and
     * every participant is synced with empty charge; on the tick it ends, sword state is reset and
     * the same wipe runs. Effects then tick only while a game is running.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        boolean inProgress = ZombieLobbyManager.isGameInProgress();
        if (inProgress && !gameWasInProgress) {
            clearTransientState(server);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                    sync(player);
                }
            }
        } else if (!inProgress && gameWasInProgress) {
            ApothiconSwordManager.resetAll(server);
            clearTransientState(server);
        }
        gameWasInProgress = inProgress;
        if (!inProgress) {
            return;
        }

        // HUD timers are expired before the effect ticks, so a timer that ends this tick is
        // cleared and synced before any effect runs.
        tickActiveHudTimers(server);

        // Overworld game time drives the cleanup. Damage tags and toxic credits are kept for two
        // ticks past expiry so a late death event can still read them, while gold dust entries are
        // dropped as soon as they expire.
        long cleanupTick = server.overworld().getGameTime();
        FIELD_UPGRADE_DAMAGE_UNTIL_TICK.entrySet().removeIf(entry -> entry.getValue() < cleanupTick - 2L);
        TOXIC_DAMAGE_CREDITS.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < cleanupTick - 2L);
        GOLD_DUST_UNTIL.entrySet().removeIf(entry -> entry.getValue() < cleanupTick);

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                continue;
            }
            // Charge credit accumulated elsewhere by ZombieAugmentManager is consumed once per
            // tick and fed through addRecharge, so it gets the same multipliers and caps as kills.
            double credit = ZombieAugmentManager.consumeFieldUpgradeChargeCredit(player);
            if (credit <= 0.0D) {
                continue;
            }
            addRecharge(player, credit);
        }

        // Each effect list is advanced once per tick in this fixed order, with the sword manager
        // last.
        tickAetherShroud(server);
        tickAetherClones(server);
        tickEnergyMines(server);
        tickDarkFlares(server);
        tickHollowPurples(server);
        tickRingsOfFire(server);
        tickRingFireballs(server);
        tickFirePools(server);
        tickTeslaStorms(server);
        tickToxicGrowth(server);
        tickLifeFruitDrops(server);
        ApothiconSwordManager.tick(server);
    }

    /**
     * A disconnected participant's entry is left alone, though the absolute expiry keeps counting
     * down in game time. Entries for players who are gone or out of the game are removed, and live
     * shrouds keep clearing nearby aggro every tick.
     */
    private static void tickAetherShroud(MinecraftServer server) {
        var iterator = AETHER_SHROUD_UNTIL.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (ZombieLobbyManager.isDisconnectedParticipant(entry.getKey())) {
                continue;
            }
            if (player == null || !ZombieLobbyManager.isPlayerInGame(entry.getKey())) {
                iterator.remove();
                continue;
            }

            long now = player.serverLevel().getGameTime();
            if (now >= entry.getValue()) {
                iterator.remove();
                continue;
            }

            clearMobTargets(player, 36.0D);
            // Masking the tick with 3 draws the ambient particles on every fourth tick only.
            if ((now & 3L) == 0L) {
                player.serverLevel().sendParticles(
                        ParticleTypes.PORTAL,
                        player.getX(),
                        player.getY() + 0.9D,
                        player.getZ(),
                        4,
                        0.35D,
                        0.55D,
                        0.35D,
                        0.02D);
            }
        }
    }

    /**
     * Drops records whose level or stand is gone; an expired stand first releases the mobs
     * targeting it and is then discarded. A live stand walks along its stored direction and pulls
     * round enemies onto itself every tick.
     */
    private static void tickAetherClones(MinecraftServer server) {
        var iterator = AETHER_CLONES.iterator();
        while (iterator.hasNext()) {
            AetherCloneState state = iterator.next();
            ServerLevel level = server.getLevel(state.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }

            Entity entity = level.getEntity(state.cloneId);
            if (!(entity instanceof ArmorStand clone) || !clone.isAlive()) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= state.expiresAtTick) {
                releaseCloneTargets(level, clone);
                clone.discard();
                iterator.remove();
                continue;
            }

            // Step length is blocks per second over 20 ticks; 3.6 gives 0.18 per tick, so a
            // 12-block cap is reached after about 67 ticks of unobstructed walking.
            double maxTravel = Math.max(0.0D, augDouble("aetherShadowCloneMaxTravelBlocks", 12.0D));
            double stepLength = Math.max(0.0D, augDouble("aetherShadowCloneSpeedBlocksPerSecond", 3.6D) / 20.0D);
            if (stepLength > 0.0D && clone.position().distanceToSqr(state.startPosition) < maxTravel * maxTravel) {
                Vec3 step = state.direction.scale(stepLength);
                AABB destinationBox = clone.getBoundingBox().move(step);
                // If the moved bounding box would collide, the stand simply stays put this tick
                // instead of sliding along the obstacle.
                if (level.noCollision(clone, destinationBox)) {
                    clone.move(MoverType.SELF, step);
                }
            }

            // Every round enemy mob within the attract radius is retargeted to the stand and
            // routed toward it on each tick, overriding whatever target it had.
            AABB attractBox = clone.getBoundingBox()
                    .inflate(augDouble("aetherShadowCloneAttractRadius", 24.0D));
            for (Mob mob : level.getEntitiesOfClass(Mob.class, attractBox)) {
                if (!isRoundEnemy(mob) || TaczCompatibility.isAlternateAmmoTurned(mob)) {
                    continue;
                }
                mob.setTarget(clone);
                mob.getNavigation().moveTo(clone, 1.2D);
            }

            if ((now & 3L) == 0L) {
                level.sendParticles(
                        ParticleTypes.PORTAL,
                        clone.getX(),
                        clone.getY() + 1.0D,
                        clone.getZ(),
                        3,
                        0.25D,
                        0.55D,
                        0.25D,
                        0.01D);
            }
        }
    }

    /**
     * The search extends 8 blocks beyond the attract radius so mobs that drifted slightly outside
     * still lose their target; only mobs aimed at this stand are changed.
     */
    private static void releaseCloneTargets(ServerLevel level, ArmorStand clone) {
        if (level == null || clone == null) {
            return;
        }
        AABB box = clone.getBoundingBox()
                .inflate(augDouble("aetherShadowCloneAttractRadius", 24.0D) + 8.0D);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box)) {
            if (mob.getTarget() == clone) {
                mob.setTarget(null);
            }
        }
    }

    /**
     * Returns the closest live decoy within the attract radius in the enemy's dimension, or null;
     * with equal distances the decoy later in the list wins because the comparison is inclusive.
     * Charmed enemies never get a decoy target.
     */
    public static LivingEntity getAetherCloneTarget(LivingEntity enemy) {
        if (enemy == null || !enemy.isAlive()
                || isToxicGrowthCharmed(enemy)
                || !(enemy.level() instanceof ServerLevel level)) {
            return null;
        }
        long now = level.getGameTime();
        double attractRadius = Math.max(0.0D, augDouble("aetherShadowCloneAttractRadius", 24.0D));
        double bestDistance = attractRadius * attractRadius;
        LivingEntity best = null;
        for (AetherCloneState state : AETHER_CLONES) {
            if (!level.dimension().equals(state.dimension) || now >= state.expiresAtTick) {
                continue;
            }
            Entity raw = level.getEntity(state.cloneId);
            if (!(raw instanceof ArmorStand clone) || !clone.isAlive()) {
                continue;
            }
            double distance = enemy.distanceToSqr(clone);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = clone;
            }
        }
        return best;
    }

    /**
     * Advances every mine by mode in one pass. Cluster children created during the pass go into a
     * separate list and are appended after the iterator finishes, since adding to ENERGY_MINES
     * mid-iteration would break the iterator. Owners recorded at the start who have no mine left
     * afterwards get their HUD timer ended.
     */
    private static void tickEnergyMines(MinecraftServer server) {
        var iterator = ENERGY_MINES.iterator();
        List<EnergyMineState> spawnedChildren = new ArrayList<>();
        Set<UUID> ownersWithMinesAtStart = new HashSet<>();
        for (EnergyMineState mine : ENERGY_MINES) {
            ownersWithMinesAtStart.add(mine.ownerId);
        }
        while (iterator.hasNext()) {
            EnergyMineState mine = iterator.next();
            ServerLevel level = server.getLevel(mine.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(mine.ownerId);
            // A disconnected participant's mines are skipped without checking expiry, so they stay
            // paused in the list until the owner returns or the game ends.
            if (ZombieLobbyManager.isDisconnectedParticipant(mine.ownerId)) {
                continue;
            }
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(mine.ownerId)) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= mine.expiresAtTick) {
                iterator.remove();
                continue;
            }

            // The orbital count is recomputed from the same settings used at activation so the
            // angular spacing matches. The angle advances 0.12 radians per tick, about 52 ticks
            // per orbit, and three mines sit about 2.09 radians apart.
            if (mine.mode == EnergyMineMode.ORBITAL) {
                int orbitalCount = Math.max(1, augInt("energyOrbitalMineCount", 3));
                if (mine.overclocked) {
                    orbitalCount += Math.max(0, augInt("energyOverclockOrbitalExtraMines", 1));
                }
                double angle = now * 0.12D + (mine.orbitIndex * (Math.PI * 2.0D / orbitalCount));
                mine.position = owner.position().add(Math.cos(angle) * augDouble("energyOrbitalRadius", 1.65D),
                        0.85D,
                        Math.sin(angle) * augDouble("energyOrbitalRadius", 1.65D));
                int interval = Math.max(1, augInt("energyOrbitalParticleIntervalTicks", 4));
                // Adding orbitIndex staggers the particle ticks so the orbiting mines do not all
                // flash on the same tick.
                if ((now + mine.orbitIndex) % interval == 0L) {
                    renderEnergyMine(level, mine.position, Math.max(0, augInt("energyOrbitalParticleCount", 2)));
                }
                // The lure is active only during the configured window after placement, even
                // though the mine lives longer.
                if (mine.spiritLure && now < mine.createdAtTick
                        + ticksFromSeconds(augDouble("energySpiritLureDurationSeconds", 5.0D))) {
                    applyEnergyMineLure(level, mine.position);
                }

                // Orbital mines use a trigger radius of at least 0.75 blocks, then detonate once
                // with reduced radius and damage and are removed.
                double triggerRadius = Math.max(0.75D, ZombiesConfig.INSTANCE.fieldUpgradeEnergyMineTriggerRadius.get());
                LivingEntity target = findNearestRoundEnemy(level, mine.position, triggerRadius);
                if (target != null) {
                    pulseEnergyMine(level, owner, mine.position,
                            augDouble("energyOrbitalBlastRadiusMultiplier", 0.6D),
                            augDouble("energyOrbitalDamageMultiplier", 0.8D));
                    iterator.remove();
                }
                continue;
            }

            // A cluster child first waits at the parent's position until its launch tick, then
            // drifts with its velocity decaying by 0.86 per tick until its detonation tick, then
            // pulses once and is removed. At 0.22 blocks per tick over an 8-tick fuse it drifts
            // about 1.1 blocks.
            if (mine.mode == EnergyMineMode.CLUSTER_CHILD) {
                if (now < mine.launchAtTick) {
                    if ((now + mine.orbitIndex) % 3L == 0L) {
                        renderEnergyMine(level, mine.position, 1);
                    }
                    continue;
                }
                if (now < mine.nextPulseTick) {
                    mine.position = mine.position.add(mine.velocity);
                    mine.velocity = mine.velocity.scale(0.86D);
                    if ((now + mine.orbitIndex) % 2L == 0L) {
                        renderEnergyMine(level, mine.position, 1);
                    }
                    continue;
                }
                pulseEnergyMine(level, owner, mine.position,
                        augDouble("energyClusterBlastRadiusMultiplier", 0.55D),
                        augDouble("energyClusterDamageMultiplier", 0.75D));
                iterator.remove();
                continue;
            }

            // A turret never detonates; on each firing tick it beams the nearest round enemy
            // within range, and the next shot is scheduled whether or not a target was found.
            // nextPulseTick starts at zero, so the first check passes immediately.
            if (mine.mode == EnergyMineMode.TURRET) {
                int interval = Math.max(1, augInt("energyTurretParticleIntervalTicks", 2));
                if (now % interval == 0L) {
                    renderEnergyMine(level, mine.position, Math.max(0, augInt("energyTurretParticleCount", 3)));
                }
                if (mine.spiritLure && now < mine.createdAtTick
                        + ticksFromSeconds(augDouble("energySpiritLureDurationSeconds", 5.0D))) {
                    applyEnergyMineLure(level, mine.position);
                }
                if (now >= mine.nextPulseTick) {
                    LivingEntity target = findNearestRoundEnemy(level, mine.position,
                            augDouble("energyTurretRange", 16.0D));
                    if (target != null) {
                        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
                        renderSpectralEnergyBeam(level, mine.position.add(0.0D, 0.35D, 0.0D), targetCenter,
                                augDouble("energyTurretBeamParticleSpacing", 0.55D));
                        dealPercentMaxHealthDamage(level, owner, target, augDouble("energyTurretDamagePercent", 14.0D));
                    }
                    // With the default half-second interval the turret fires at most once every 10
                    // ticks.
                    mine.nextPulseTick = now + ticksFromSeconds(augDouble("energyTurretFireIntervalSeconds", 0.5D));
                }
                continue;
            }

            // Normal mines arm when a round enemy enters the trigger radius and pulse on that same
            // tick, then repeat after the configured delay. A trigger radius of zero never arms,
            // because findNearestRoundEnemy returns null for it.
            renderEnergyMine(level, mine.position, mine.triggered
                    ? Math.max(0, augInt("energyActiveParticleCount", 5))
                    : Math.max(0, augInt("energyIdleParticleCount", 3)));
            if (mine.spiritLure && now < mine.createdAtTick
                    + ticksFromSeconds(augDouble("energySpiritLureDurationSeconds", 5.0D))) {
                applyEnergyMineLure(level, mine.position);
            }
            if (!mine.triggered) {
                double triggerRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeEnergyMineTriggerRadius.get());
                if (findNearestRoundEnemy(level, mine.position, triggerRadius) != null) {
                    mine.triggered = true;
                    mine.nextPulseTick = now;
                }
            }

            if (mine.triggered && now >= mine.nextPulseTick) {
                pulseEnergyMine(level, owner, mine.position, 1.0D, 1.0D);
                mine.pulsesFired++;
                // With the cluster augment, the first pulse replaces the mine with its children
                // instead of continuing to pulse.
                if (mine.clusterOnFirstPulse && mine.pulsesFired == 1) {
                    spawnClusterChildren(mine, now, spawnedChildren);
                    iterator.remove();
                    continue;
                }
                // A configured count of 3 with the default overclock bonus of 2 allows 5 pulses
                // before the mine is removed.
                int pulseCount = Math.max(1, ZombiesConfig.INSTANCE.fieldUpgradeEnergyMinePulseCount.get());
                if (mine.overclocked) {
                    pulseCount += Math.max(0, augInt("energyOverclockNormalExtraPulses", 2));
                }
                if (mine.pulsesFired >= pulseCount) {
                    iterator.remove();
                    continue;
                }
                mine.nextPulseTick = now + ticksFromSeconds(
                        ZombiesConfig.INSTANCE.fieldUpgradeEnergyMinePulseDelaySeconds.get());
            }
        }

        ENERGY_MINES.addAll(spawnedChildren);
        // The HUD timer is ended only if the player's selected type is still Energy Mine, because
        // endActiveHudTimer checks the expected type.
        for (UUID ownerId : ownersWithMinesAtStart) {
            boolean stillActive = ENERGY_MINES.stream()
                    .anyMatch(activeMine -> activeMine.ownerId.equals(ownerId));
            if (!stillActive) {
                endActiveHudTimer(server, ownerId, FieldUpgradeType.ENERGY_MINE);
            }
        }
    }

    /**
     * Children fan out at equal angles with a small upward tilt before normalization; 3 children
     * plus 1 from overclock point 90 degrees apart. Their expiry is 20 ticks after detonation, so
     * expiry cannot remove them before they pulse.
     */
    private static void spawnClusterChildren(EnergyMineState parent, long now, List<EnergyMineState> output) {
        int childCount = Math.max(1, augInt("energyClusterChildCount", 3));
        if (parent.overclocked) {
            childCount += Math.max(0, augInt("energyOverclockClusterExtraMines", 1));
        }
        // With the defaults, children launch 10 ticks after the parent's first pulse and detonate
        // 8 ticks after launch.
        long launchAt = now + ticksFromSeconds(augDouble("energyClusterScatterDelaySeconds", 0.5D));
        long detonateAt = launchAt + ticksFromSeconds(augDouble("energyClusterFuseSeconds", 0.4D));
        for (int index = 0; index < childCount; index++) {
            double angle = (Math.PI * 2.0D / childCount) * index;
            Vec3 direction = new Vec3(Math.cos(angle), 0.12D, Math.sin(angle)).normalize();
            EnergyMineState child = new EnergyMineState(parent.ownerId, parent.dimension, parent.position,
                    detonateAt + 20L, now, EnergyMineMode.CLUSTER_CHILD, index, false, false,
                    parent.overclocked);
            child.triggered = true;
            child.launchAtTick = launchAt;
            child.nextPulseTick = detonateAt;
            child.velocity = direction.scale(
                    augDouble("energyClusterChildSpeedBlocksPerSecond", 4.4D) / 20.0D);
            output.add(child);
        }
    }

    /**
     * Searches a cube and keeps the closest enemy whose feet are within the sphere; charmed
     * enemies are skipped. A non-positive radius or null level or center returns null.
     */
    private static LivingEntity findNearestRoundEnemy(ServerLevel level, Vec3 center, double radius) {
        if (level == null || center == null || radius <= 0.0D) {
            return null;
        }
        AABB box = new AABB(
                center.x - radius,
                center.y - radius,
                center.z - radius,
                center.x + radius,
                center.y + radius,
                center.z + radius);
        double bestDistance = radius * radius;
        LivingEntity best = null;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (isToxicGrowthCharmed(enemy)) {
                continue;
            }
            double distance = enemy.position().distanceToSqr(center);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = enemy;
            }
        }
        return best;
    }

    /**
     * The box spans the lure radius horizontally but only 4 blocks below and 6 above. Each call
     * clears the target of every round enemy mob in it and routes it to the mine, so a ticking
     * lure overrides aggro continuously; living entities that are not mobs are unaffected.
     */
    private static void applyEnergyMineLure(ServerLevel level, Vec3 position) {
        AABB box = new AABB(
                position.x - augDouble("energySpiritLureRadius", 12.0D),
                position.y - 4.0D,
                position.z - augDouble("energySpiritLureRadius", 12.0D),
                position.x + augDouble("energySpiritLureRadius", 12.0D),
                position.y + 6.0D,
                position.z + augDouble("energySpiritLureRadius", 12.0D));
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (isToxicGrowthCharmed(enemy)) {
                continue;
            }
            if (enemy instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().moveTo(position.x, position.y, position.z, 1.25D);
            }
        }
    }

    /**
     * Returns the nearest lure mine within the lure radius whose lure window and lifetime are
     * still running in the enemy's dimension, or null. The returned vector is the mine's current
     * position, which for orbital mines changes every tick.
     */
    public static Vec3 getEnergyMineLurePosition(LivingEntity enemy) {
        if (enemy == null || !enemy.isAlive() || isToxicGrowthCharmed(enemy)) {
            return null;
        }
        long now = enemy.level().getGameTime();
        Vec3 best = null;
        double bestDistance = augDouble("energySpiritLureRadius", 12.0D) * augDouble("energySpiritLureRadius", 12.0D);
        for (EnergyMineState mine : ENERGY_MINES) {
            if (!mine.spiritLure || now >= mine.createdAtTick
                    + ticksFromSeconds(augDouble("energySpiritLureDurationSeconds", 5.0D))
                    || !enemy.level().dimension().equals(mine.dimension)
                    || now >= mine.expiresAtTick) {
                continue;
            }
            double distance = enemy.position().distanceToSqr(mine.position);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = mine.position;
            }
        }
        return best;
    }

    /**
     * Blast radius and damage are the configured values scaled by the mode multipliers; the radius
     * multiplier is floored at 0.05. A configured radius of 5 with the cluster default of 0.55
     * gives 2.75 blocks. Particles are sent even when nothing is hit.
     */
    private static void pulseEnergyMine(
            ServerLevel level,
            ServerPlayer owner,
            Vec3 position,
            double radiusMultiplier,
            double damageMultiplier) {
        double blastRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeEnergyMineBlastRadius.get())
                * Math.max(0.05D, radiusMultiplier);
        double damagePercent = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeEnergyMineDamageMaxHealthPercent.get())
                * Math.max(0.0D, damageMultiplier);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, position.x, position.y + 0.4D, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y + 0.5D, position.z,
                120, blastRadius * 0.45D, 1.5D, blastRadius * 0.45D, 0.2D);
        // Enemies need both to lie within this box, 4 blocks below and 6 above, and to have feet
        // within the spherical radius.
        AABB box = new AABB(
                position.x - blastRadius,
                position.y - 4.0D,
                position.z - blastRadius,
                position.x + blastRadius,
                position.y + 6.0D,
                position.z + blastRadius);
        double radiusSqr = blastRadius * blastRadius;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (enemy.position().distanceToSqr(position) <= radiusSqr) {
                dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
            }
        }
    }

    /**
     * A flare ends early when its owner changes dimension, dies, spectates or is downed, and it
     * pauses for a disconnected participant. The beam is drawn every tick, with the heavier
     * overlay on even ticks.
     */
    private static void tickDarkFlares(MinecraftServer server) {
        var iterator = DARK_FLARES.iterator();
        while (iterator.hasNext()) {
            DarkFlareState flare = iterator.next();
            ServerLevel level = server.getLevel(flare.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(flare.ownerId);
            if (ZombieLobbyManager.isDisconnectedParticipant(flare.ownerId)) {
                continue;
            }
            if (level == null || owner == null || !owner.level().dimension().equals(flare.dimension)
                    || !ZombieLobbyManager.isPlayerInGame(flare.ownerId)
                    || !owner.isAlive()
                    || owner.isSpectator()
                    || ZombieSpectateHandler.isDowned(owner.getUUID())) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= flare.expiresAtTick) {
                iterator.remove();
                continue;
            }

            renderDarkFlare(level, owner, (now & 1L) == 0L);
            int damageIntervalTicks = ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareDamageIntervalSeconds.get());
            // Damage is aligned to the global tick count, not to activation, so the first hit can
            // come up to one interval minus one tick after firing; ticksFromSeconds never returns
            // 0, so the modulo is defined.
            if (now % damageIntervalTicks == 0L) {
                damageDarkFlare(level, owner);
            }
        }
    }

    /**
     * Draws the beam from the owner's eyes along the current look, at least one block long. The
     * wide beam adds four parallel lines offset right, left, up and half as far down, using the
     * unmultiplied hit radius times 1.5 with a 0.35 floor.
     */
    private static void renderDarkFlare(ServerLevel level, ServerPlayer owner, boolean renderElectric) {
        Vec3 start = owner.getEyePosition();
        Vec3 direction = owner.getLookAngle();
        if (direction.lengthSqr() <= 0.00000001D) {
            return;
        }
        direction = direction.normalize();
        double length = Math.max(1.0D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareLength.get());
        Vec3 end = start.add(direction.scale(length));
        renderParticleLine(level, DARK_FLARE_PURPLE, start, end, 0.58D);

        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_wide_beam")) {
            Vec3 right = new Vec3(-direction.z, 0.0D, direction.x);
            // Looking straight up or down gives no horizontal perpendicular, so the X axis is used
            // as the sideways offset.
            if (right.lengthSqr() <= 0.00000001D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                right = right.normalize();
            }
            Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
            double offset = Math.max(0.35D,
                    ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareHitRadius.get() * 1.5D);
            renderParticleLine(level, DARK_FLARE_PURPLE, start.add(right.scale(offset)),
                    end.add(right.scale(offset)), 0.58D);
            renderParticleLine(level, DARK_FLARE_PURPLE, start.add(right.scale(-offset)),
                    end.add(right.scale(-offset)), 0.58D);
            renderParticleLine(level, DARK_FLARE_PURPLE, start.add(up.scale(offset)),
                    end.add(up.scale(offset)), 0.58D);
            renderParticleLine(level, DARK_FLARE_PURPLE, start.add(up.scale(-offset * 0.5D)),
                    end.add(up.scale(-offset * 0.5D)), 0.58D);
        }

        if (renderElectric) {
            renderParticleLine(level, ParticleTypes.DRAGON_BREATH, start, end, 1.05D);
        }
    }

    /**
     * An enemy is hit when the center of its body lies within the hit radius of the beam segment;
     * the search box is padded one extra block so wide enemies at the edge are found. The wide
     * beam multiplies the radius here, unlike the drawn offset.
     */
    private static void damageDarkFlare(ServerLevel level, ServerPlayer owner) {
        Vec3 start = owner.getEyePosition();
        Vec3 direction = owner.getLookAngle();
        if (direction.lengthSqr() <= 0.00000001D) {
            return;
        }
        direction = direction.normalize();
        double length = Math.max(1.0D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareLength.get());
        double hitRadius = Math.max(0.05D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareHitRadius.get());
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_wide_beam")) {
            hitRadius *= augDouble("darkWiderBeamRadiusMultiplier", 2.5D);
        }
        double damagePercent = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareDamageMaxHealthPercent.get());
        Vec3 end = start.add(direction.scale(length));
        AABB search = new AABB(start, end).inflate(hitRadius + 1.0D);
        boolean slow = ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_gravitic_drag");

        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, search, FieldUpgradeManager::isRoundEnemy)) {
            Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegmentSqr(center, start, end) <= hitRadius * hitRadius) {
                dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
                if (slow && enemy.isAlive()) {
                    // The slow is added only to enemies that survived the hit; the configured
                    // level is converted to a zero-based amplifier.
                    enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                            ticksFromSeconds(augDouble("darkAlmightyPushSlowSeconds", 2.0D)),
                            Math.max(0, augInt("darkAlmightyPushSlowLevel", 3) - 1), false, false, true));
                }
            }
        }

        // Teammates whose body center lies in the beam are revived if downed and healed by a flat
        // amount on every damage pulse; they get particles even when already at full health.
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_umbral_rescue")) {
            for (ServerPlayer teammate : level.players()) {
                if (teammate == owner || !ZombieLobbyManager.isPlayerInGame(teammate.getUUID())
                        || !ZombieLobbyManager.sameTeam(owner.getUUID(), teammate.getUUID())
                        || teammate.isSpectator()) {
                    continue;
                }
                Vec3 center = teammate.position().add(0.0D, teammate.getBbHeight() * 0.5D, 0.0D);
                if (distanceToSegmentSqr(center, start, end) > hitRadius * hitRadius) {
                    continue;
                }
                if (ZombieSpectateHandler.isDowned(teammate.getUUID())) {
                    ZombieSpectateHandler.reviveFromFieldUpgrade(owner, teammate);
                }
                if (teammate.isAlive() && !teammate.isSpectator()) {
                    teammate.setHealth(Math.min(teammate.getMaxHealth(),
                            teammate.getHealth() + (float) augDouble("darkUmbralRescueHealPerPulse", 2.0D)));
                }
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, teammate.getX(), teammate.getY() + 1.0D,
                        teammate.getZ(), 8, 0.25D, 0.45D, 0.25D, 0.02D);
            }
        }
    }

    /**
     * The orb moves a fixed distance per tick and hits each enemy at most once through its
     * hitEntities set. Unlike the other effect lists, an orb is removed outright when its owner is
     * disconnected. Reaching the end distance or expiry triggers the explosion at the orb's
     * current position on the following tick.
     */
    private static void tickHollowPurples(MinecraftServer server) {
        var iterator = HOLLOW_PURPLES.iterator();
        while (iterator.hasNext()) {
            HollowPurpleState state = iterator.next();
            ServerLevel level = server.getLevel(state.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(state.ownerId);
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(state.ownerId)
                    || ZombieLobbyManager.isDisconnectedParticipant(state.ownerId)) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= state.expiresAtTick || state.distanceTravelled >= state.maxDistance) {
                explodeHollowPurple(level, owner, state.position);
                iterator.remove();
                continue;
            }

            // At 11 blocks per second the orb moves 0.55 blocks per tick, and the last step is
            // shortened so it stops exactly at the maximum distance.
            double step = Math.min(augDouble("darkHollowPurpleSpeedBlocksPerSecond", 11.0D) / 20.0D,
                    Math.max(0.0D, state.maxDistance - state.distanceTravelled));
            Vec3 previous = state.position;
            state.position = state.position.add(state.direction.scale(step));
            state.distanceTravelled += step;
            renderHollowPurple(level, state.position,
                    ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_wide_beam")
                            ? augDouble("darkHollowPurpleHitRadius", 2.25D)
                            * augDouble("darkWiderBeamRadiusMultiplier", 2.5D)
                            : augDouble("darkHollowPurpleHitRadius", 2.25D));

            double hitRadius = augDouble("darkHollowPurpleHitRadius", 2.25D);
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_wide_beam")) {
                hitRadius *= augDouble("darkWiderBeamRadiusMultiplier", 2.5D);
            }
            // The box spans the swept path from the previous position, so fast steps cannot skip
            // over an enemy between ticks.
            AABB box = new AABB(previous, state.position).inflate(hitRadius + 0.5D);
            boolean slow = ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_gravitic_drag");
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                if (state.hitEntities.contains(enemy.getUUID())) {
                    continue;
                }
                Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
                if (distanceToSegmentSqr(center, previous, state.position) <= hitRadius * hitRadius) {
                    state.hitEntities.add(enemy.getUUID());
                    dealPercentMaxHealthDamage(level, owner, enemy,
                            augDouble("darkHollowPurplePassDamagePercent", 20.0D));
                    if (slow && enemy.isAlive()) {
                        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                                ticksFromSeconds(augDouble("darkAlmightyPushSlowSeconds", 2.0D)),
                                Math.max(0, augInt("darkAlmightyPushSlowLevel", 3) - 1), false, false, true));
                    }
                }
            }
        }
    }

    /**
     * Particle spread scales with the radius, so the wide beam augment visibly enlarges the orb.
     */
    private static void renderHollowPurple(ServerLevel level, Vec3 position, double radius) {
        level.sendParticles(DARK_FLARE_PURPLE, position.x, position.y, position.z,
                26, radius * 0.45D, radius * 0.45D, radius * 0.45D, 0.03D);
        level.sendParticles(ParticleTypes.DRAGON_BREATH, position.x, position.y, position.z,
                12, radius * 0.32D, radius * 0.32D, radius * 0.32D, 0.02D);
    }

    /**
     * The explosion radius is multiplied by the wide beam augment like the pass radius; enemies
     * are chosen by the distance of their feet from the blast center.
     */
    private static void explodeHollowPurple(ServerLevel level, ServerPlayer owner, Vec3 position) {
        double explosionRadius = augDouble("darkHollowPurpleExplosionRadius", 5.0D);
        if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_wide_beam")) {
            explosionRadius *= augDouble("darkWiderBeamRadiusMultiplier", 2.5D);
        }
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, position.x, position.y, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(DARK_FLARE_PURPLE, position.x, position.y, position.z,
                160, explosionRadius * 0.55D, explosionRadius * 0.55D, explosionRadius * 0.55D, 0.08D);
        AABB box = new AABB(
                position.x - explosionRadius,
                position.y - explosionRadius,
                position.z - explosionRadius,
                position.x + explosionRadius,
                position.y + explosionRadius,
                position.z + explosionRadius);
        double radiusSqr = explosionRadius * explosionRadius;
        boolean slow = ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "dark_gravitic_drag");
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (enemy.position().distanceToSqr(position) > radiusSqr) {
                continue;
            }
            dealPercentMaxHealthDamage(level, owner, enemy,
                    augDouble("darkHollowPurpleExplosionDamagePercent", 50.0D));
            if (slow && enemy.isAlive()) {
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        ticksFromSeconds(augDouble("darkAlmightyPushSlowSeconds", 2.0D)),
                        Math.max(0, augInt("darkAlmightyPushSlowLevel", 3) - 1), false, false, true));
            }
        }
    }

    /**
     * The ring's flames are drawn on even ticks, and damage falls on global ticks divisible by the
     * configured interval. A hit needs the enemy within the ring horizontally and inside a box 2
     * blocks below to 4 above the center.
     */
    private static void tickRingsOfFire(MinecraftServer server) {
        var iterator = RINGS_OF_FIRE.iterator();
        while (iterator.hasNext()) {
            RingOfFireState ring = iterator.next();
            ServerLevel level = server.getLevel(ring.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(ring.ownerId);
            if (ZombieLobbyManager.isDisconnectedParticipant(ring.ownerId)) {
                continue;
            }
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(ring.ownerId)) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= ring.expiresAtTick) {
                iterator.remove();
                continue;
            }

            double ringRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireRadius.get());
            if ((now & 1L) == 0L) {
                renderFireRing(level, ring.center, ringRadius);
            }

            int damageIntervalTicks = ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireDamageIntervalSeconds.get());
            if (now % damageIntervalTicks != 0L) {
                continue;
            }

            AABB box = new AABB(
                    ring.center.x - ringRadius,
                    ring.center.y - 2.0D,
                    ring.center.z - ringRadius,
                    ring.center.x + ringRadius,
                    ring.center.y + 4.0D,
                    ring.center.z + ringRadius);
            double radiusSqr = ringRadius * ringRadius;
            double baseDamagePercent = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireDamageMaxHealthPercent.get());
            boolean ember = ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "ring_inferno_core");
            boolean burningSoul = ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "ring_heat_gradient");
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                double centerDistanceSqr = horizontalDistanceSqr(enemy.position(), ring.center);
                if (centerDistanceSqr > radiusSqr) {
                    continue;
                }
                double damagePercent = baseDamagePercent;
                if (ember) {
                    damagePercent *= augDouble("ringEmberContactDamageMultiplier", 3.0D);
                }
                // Heat gradient damage scales with closeness to the owner, not to the ring center.
                // With radius 6 and an enemy 1.5 blocks from the owner, closeness is 0.75 and the
                // damage is multiplied by 1.75 at the default maximum; at the radius or beyond,
                // the factor is 1.
                if (burningSoul && ringRadius > 0.0D) {
                    double playerDistance = Math.sqrt(horizontalDistanceSqr(enemy.position(), owner.position()));
                    double closeness = 1.0D - Math.min(1.0D, playerDistance / ringRadius);
                    damagePercent *= 1.0D + closeness * augDouble("ringBurningSoulMaxExtraMultiplier", 1.0D);
                }
                dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
            }
        }
    }

    /**
     * Called on each shot. Only an owner with the ember rounds augment who stands inside one of
     * their own active rings records the shot tick and rolls for a fireball along their look; the
     * first matching ring ends the search.
     */
    public static void onGunFired(ServerPlayer player) {
        if (player == null || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())
                || !ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "ring_ember_rounds")) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        for (RingOfFireState ring : RINGS_OF_FIRE) {
            if (!ring.ownerId.equals(player.getUUID())
                    || !ring.dimension.equals(player.level().dimension())
                    || now >= ring.expiresAtTick) {
                continue;
            }
            double radius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireRadius.get());
            if (horizontalDistanceSqr(player.position(), ring.center) > radius * radius) {
                continue;
            }

            RING_GUN_FIRE_TICKS.put(player.getUUID(), now);
            if (player.getRandom().nextDouble() < augDouble("ringAshenOneProcChancePercent", 20.0D) / 100.0D) {
                spawnRingFireball(player, player.getLookAngle());
            }
            return;
        }
    }

    /**
     * Launches a fireball from the eyes along the given direction with a fixed 40-tick life; a
     * zero direction launches nothing.
     */
    private static void spawnRingFireball(ServerPlayer owner, Vec3 direction) {
        if (owner == null || direction == null || direction.lengthSqr() <= 0.00000001D) {
            return;
        }
        RING_FIREBALLS.add(new RingFireballState(owner.getUUID(), owner.serverLevel().dimension(),
                owner.getEyePosition(), direction.normalize(),
                owner.serverLevel().getGameTime() + 40L));
    }

    /**
     * Launches a fireball from the eyes toward the target's body center; a dead target or a target
     * at eye position launches nothing.
     */
    private static void spawnRingFireball(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null || !target.isAlive()) {
            return;
        }
        Vec3 start = owner.getEyePosition();
        Vec3 targetCenter = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
        Vec3 direction = targetCenter.subtract(start);
        if (direction.lengthSqr() <= 0.00000001D) {
            return;
        }
        RING_FIREBALLS.add(new RingFireballState(owner.getUUID(), owner.serverLevel().dimension(),
                start, direction.normalize(), owner.serverLevel().getGameTime() + 40L));
    }

    /**
     * Fireballs move 0.8 blocks per tick at the default speed, so an unobstructed one explodes
     * after 40 ticks about 32 blocks out. Contact is any round enemy whose body center lies within
     * 0.75 blocks of this tick's swept segment; damage comes only from the explosion.
     */
    private static void tickRingFireballs(MinecraftServer server) {
        var iterator = RING_FIREBALLS.iterator();
        while (iterator.hasNext()) {
            RingFireballState fireball = iterator.next();
            ServerLevel level = server.getLevel(fireball.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(fireball.ownerId);
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(fireball.ownerId)) {
                iterator.remove();
                continue;
            }
            long now = level.getGameTime();
            if (now >= fireball.expiresAtTick) {
                explodeRingFireball(level, owner, fireball.position);
                iterator.remove();
                continue;
            }
            Vec3 previous = fireball.position;
            fireball.position = fireball.position.add(
                    fireball.direction.scale(augDouble("ringAshenOneFireballSpeedBlocksPerSecond", 16.0D) / 20.0D));
            renderParticleLine(level, ParticleTypes.FLAME, previous, fireball.position, 0.2D);
            AABB search = new AABB(previous, fireball.position).inflate(0.75D);
            boolean hit = false;
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, search, FieldUpgradeManager::isRoundEnemy)) {
                Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
                if (distanceToSegmentSqr(center, previous, fireball.position) <= 0.75D * 0.75D) {
                    hit = true;
                    break;
                }
            }
            if (hit) {
                explodeRingFireball(level, owner, fireball.position);
                iterator.remove();
            }
        }
    }

    /**
     * The blast box is a cube, trimmed to a sphere by distance from enemy feet; every enemy inside
     * takes the configured percentage of its own maximum health.
     */
    private static void explodeRingFireball(ServerLevel level, ServerPlayer owner, Vec3 position) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, position.x, position.y, position.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.FLAME, position.x, position.y, position.z,
                70, augDouble("ringAshenOneFireballBlastRadius", 2.5D) * 0.45D, 0.6D,
                augDouble("ringAshenOneFireballBlastRadius", 2.5D) * 0.45D, 0.08D);
        AABB box = new AABB(
                position.x - augDouble("ringAshenOneFireballBlastRadius", 2.5D),
                position.y - augDouble("ringAshenOneFireballBlastRadius", 2.5D),
                position.z - augDouble("ringAshenOneFireballBlastRadius", 2.5D),
                position.x + augDouble("ringAshenOneFireballBlastRadius", 2.5D),
                position.y + augDouble("ringAshenOneFireballBlastRadius", 2.5D),
                position.z + augDouble("ringAshenOneFireballBlastRadius", 2.5D));
        double radiusSqr = augDouble("ringAshenOneFireballBlastRadius", 2.5D)
                * augDouble("ringAshenOneFireballBlastRadius", 2.5D);
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (enemy.position().distanceToSqr(position) <= radiusSqr) {
                dealPercentMaxHealthDamage(level, owner, enemy,
                        augDouble("ringAshenOneFireballDamagePercent", 18.0D));
            }
        }
    }

    /**
     * The pool is raised slightly above the given point and lasts the configured seconds from now.
     */
    private static void spawnFirePool(ServerPlayer owner, Vec3 position) {
        if (owner == null || position == null) {
            return;
        }
        FIRE_POOLS.add(new FirePoolState(owner.getUUID(), owner.serverLevel().dimension(),
                new Vec3(position.x, position.y + 0.05D, position.z),
                owner.serverLevel().getGameTime()
                        + ticksFromSeconds(augDouble("ringFirekeeperPoolDurationSeconds", 4.0D))));
    }

    /**
     * Flames are drawn on even ticks, and damage falls on global ticks divisible by 10, that is
     * twice a second, to enemies within the pool's horizontal radius and 1 block below to 2 above
     * its center.
     */
    private static void tickFirePools(MinecraftServer server) {
        var iterator = FIRE_POOLS.iterator();
        while (iterator.hasNext()) {
            FirePoolState pool = iterator.next();
            ServerLevel level = server.getLevel(pool.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(pool.ownerId);
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(pool.ownerId)) {
                iterator.remove();
                continue;
            }
            long now = level.getGameTime();
            if (now >= pool.expiresAtTick) {
                iterator.remove();
                continue;
            }
            if ((now & 1L) == 0L) {
                level.sendParticles(ParticleTypes.FLAME, pool.center.x, pool.center.y + 0.15D, pool.center.z,
                        10, augDouble("ringFirekeeperPoolRadius", 1.8D) * 0.45D, 0.08D,
                        augDouble("ringFirekeeperPoolRadius", 1.8D) * 0.45D, 0.01D);
            }
            if (now % 10L != 0L) {
                continue;
            }
            AABB box = new AABB(
                    pool.center.x - augDouble("ringFirekeeperPoolRadius", 1.8D),
                    pool.center.y - 1.0D,
                    pool.center.z - augDouble("ringFirekeeperPoolRadius", 1.8D),
                    pool.center.x + augDouble("ringFirekeeperPoolRadius", 1.8D),
                    pool.center.y + 2.0D,
                    pool.center.z + augDouble("ringFirekeeperPoolRadius", 1.8D));
            double radiusSqr = augDouble("ringFirekeeperPoolRadius", 1.8D)
                    * augDouble("ringFirekeeperPoolRadius", 1.8D);
            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                if (horizontalDistanceSqr(enemy.position(), pool.center) <= radiusSqr) {
                    dealPercentMaxHealthDamage(level, owner, enemy,
                            augDouble("ringFirekeeperPoolDamagePercent", 4.0D));
                }
            }
        }
    }

    /**
     * Each tick the storm gathers its participants: the owner plus same-team, in-game,
     * non-spectating, non-downed players within the link radius of the owner. Two or more
     * participants form arcs between every pair; alone, the owner gets a damaging circle instead.
     */
    private static void tickTeslaStorms(MinecraftServer server) {
        var iterator = TESLA_STORMS.iterator();
        while (iterator.hasNext()) {
            TeslaStormState storm = iterator.next();
            ServerLevel level = server.getLevel(storm.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(storm.ownerId);
            if (ZombieLobbyManager.isDisconnectedParticipant(storm.ownerId)) {
                continue;
            }
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(storm.ownerId)) {
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= storm.expiresAtTick) {
                iterator.remove();
                continue;
            }

            double linkRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormLinkRadius.get());
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "tesla_long_reach")) {
                linkRadius *= augDouble("teslaLongerSignalRangeMultiplier", 1.5D);
            }
            double hitRadius = Math.max(0.05D, ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormHitRadius.get());
            double soloRadius = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormSoloRadius.get());
            double damagePercent = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormDamageMaxHealthPercent.get());
            int damageIntervalTicks = ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormDamageIntervalSeconds.get());
            // Damage timing uses the global tick count, so all storms with the same interval hit
            // on the same ticks.
            boolean damageTick = now % damageIntervalTicks == 0L;

            List<ServerPlayer> participants = new ArrayList<>();
            for (ServerPlayer player : level.players()) {
                if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())
                        || !ZombieLobbyManager.sameTeam(owner.getUUID(), player.getUUID())
                        || player.isSpectator()
                        || ZombieSpectateHandler.isDowned(player.getUUID())) {
                    continue;
                }
                if (player.distanceToSqr(owner) <= linkRadius * linkRadius) {
                    participants.add(player);
                }
            }
            // The owner is added even when downed or spectating, and the contains check avoids a
            // second entry when the loop already included them.
            if (!participants.contains(owner)) {
                participants.add(owner);
            }

            // The 12-tick speed effect is refreshed every tick, so it lapses shortly after a
            // participant leaves the storm.
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "tesla_live_wire")) {
                for (ServerPlayer participant : participants) {
                    participant.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12,
                            Math.max(0, augInt("teslaAmpedUpSpeedLevel", 1) - 1), false, false, true));
                }
            }
            // Each extra participant adds a fixed share of damage; three participants at the
            // default 0.35 multiply damage by 1 + 2 * 0.35 = 1.7.
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "tesla_conductive_network")
                    && participants.size() > 1) {
                damagePercent *= 1.0D + ((participants.size() - 1)
                        * augDouble("teslaConductiveDamagePerAllyMultiplier", 0.35D));
            }
            // The chain pulse is rescheduled before damage is dealt, so it fires at most once per
            // interval no matter how many enemies it hits.
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "tesla_chain_pulse")
                    && now >= storm.nextChainPulseTick) {
                storm.nextChainPulseTick = now + ticksFromSeconds(augDouble("teslaChainPulseIntervalSeconds", 2.0D));
                AABB pulseBox = owner.getBoundingBox().inflate(augDouble("teslaChainPulseRadius", 7.0D));
                double pulseRadiusSqr = augDouble("teslaChainPulseRadius", 7.0D)
                        * augDouble("teslaChainPulseRadius", 7.0D);
                for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, pulseBox, FieldUpgradeManager::isRoundEnemy)) {
                    if (enemy.distanceToSqr(owner) > pulseRadiusSqr) {
                        continue;
                    }
                    dealPercentMaxHealthDamage(level, owner, enemy,
                            augDouble("teslaChainPulseDamagePercent", 12.0D));
                    if (enemy.isAlive()) {
                        ZombiePerkManager.applyElectricCherryStun(enemy,
                                ticksFromSeconds(augDouble("teslaChainPulseStunSeconds", 1.5D)));
                    }
                }
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, owner.getX(), owner.getY() + 0.9D,
                        owner.getZ(), 90, augDouble("teslaChainPulseRadius", 7.0D) * 0.5D,
                        0.8D, augDouble("teslaChainPulseRadius", 7.0D) * 0.5D, 0.12D);
            }

            Set<UUID> damaged = new HashSet<>();
            // Every pair of participants gets an arc, so four players make six; the shared damaged
            // set means an enemy crossing several arcs is hit once per damage tick.
            if (participants.size() >= 2) {
                for (int i = 0; i < participants.size(); i++) {
                    for (int j = i + 1; j < participants.size(); j++) {
                        Vec3 a = participants.get(i).position().add(0.0D, 1.0D, 0.0D);
                        Vec3 b = participants.get(j).position().add(0.0D, 1.0D, 0.0D);
                        if ((now & 1L) == 0L) {
                            renderParticleLine(level, ParticleTypes.ELECTRIC_SPARK, a, b, 0.85D);
                        }
                        if (damageTick) {
                            damageAlongSegment(level, owner, a, b, hitRadius, damagePercent, damaged);
                        }
                    }
                }
            } else {
                Vec3 center = owner.position().add(0.0D, 0.9D, 0.0D);
                if ((now & 1L) == 0L) {
                    renderElectricCircle(level, center, soloRadius);
                }
                if (damageTick) {
                    AABB box = owner.getBoundingBox().inflate(soloRadius);
                    for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                        if (enemy.distanceToSqr(owner) <= soloRadius * soloRadius) {
                            dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each wall draws its spores, drives its charmed enemy, then on damage ticks slows and damages
     * enemies inside it. Walls whose owner left or whose time ran out release their charm before
     * removal; a disconnected participant's wall pauses.
     */
    private static void tickToxicGrowth(MinecraftServer server) {
        var iterator = TOXIC_GROWTHS.iterator();
        while (iterator.hasNext()) {
            ToxicGrowthState growth = iterator.next();
            ServerLevel level = server.getLevel(growth.dimension);
            ServerPlayer owner = server.getPlayerList().getPlayer(growth.ownerId);
            if (ZombieLobbyManager.isDisconnectedParticipant(growth.ownerId)) {
                continue;
            }
            if (level == null || owner == null || !ZombieLobbyManager.isPlayerInGame(growth.ownerId)) {
                releaseToxicCharm(level, growth);
                iterator.remove();
                continue;
            }

            long now = level.getGameTime();
            if (now >= growth.expiresAtTick) {
                releaseToxicCharm(level, growth);
                iterator.remove();
                continue;
            }

            // Size is recomputed from the owner's augments every tick, so gaining or losing deep
            // roots resizes an existing wall.
            double halfWidth = toxicHalfWidth(owner);
            double halfDepth = toxicHalfDepth(owner);
            if ((now & 1L) == 0L) {
                renderToxicGrowth(level, growth.center, growth.forward, growth.right, halfWidth, halfDepth);
            }

            tickToxicCharm(level, owner, growth, now);

            int damageIntervalTicks = ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthDamageIntervalSeconds.get());
            boolean damageTick = now % damageIntervalTicks == 0L;
            // The wall can be rotated, so the search box uses the larger half-extent plus 2 blocks
            // on both horizontal axes to contain it at any angle.
            double extent = Math.max(halfWidth, halfDepth) + 2.0D;
            AABB box = new AABB(
                    growth.center.x - extent,
                    growth.center.y - 2.0D,
                    growth.center.z - extent,
                    growth.center.x + extent,
                    growth.center.y + 4.0D,
                    growth.center.z + extent);
            int slowTicks = ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthSlowDurationSeconds.get());
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_deep_roots")) {
                // Deep roots scales the slow duration; a 2-second slow is 40 ticks, doubled to 80
                // with the default multiplier.
                slowTicks = Math.max(1, (int) Math.round(slowTicks
                        * augDouble("toxicDeepRootsLingeringSlowMultiplier", 2.0D)));
            }
            int slowAmplifier = Math.max(0, ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthSlowAmplifier.get());
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_entangling_vines")) {
                // Entangling vines adds levels directly to the zero-based amplifier.
                slowAmplifier += augInt("toxicEntanglingVinesExtraSlowLevels", 2);
            }
            double damagePercent = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthDamageMaxHealthPercent.get());

            for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
                if (!isInsideToxicGrowth(enemy.position(), growth, owner)) {
                    continue;
                }

                // With the thornbound augment, the first enemy found inside the wall is charmed:
                // it is tagged friendly, loses its target and stops moving. charmClaimed is never
                // reset, so each wall charms at most one enemy.
                if (!growth.charmClaimed
                        && ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_thornbound")) {
                    growth.charmClaimed = true;
                    growth.charmedEnemyId = enemy.getUUID();
                    enemy.addTag("zombies_friendly_toxic_growth");
                    if (enemy instanceof Mob mob) {
                        mob.setTarget(null);
                        mob.getNavigation().stop();
                    }
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, enemy.getX(), enemy.getY() + enemy.getBbHeight() * 0.55D,
                            enemy.getZ(), 24, 0.35D, 0.55D, 0.35D, 0.04D);
                    continue;
                }

                if (growth.charmedEnemyId != null && growth.charmedEnemyId.equals(enemy.getUUID())) {
                    continue;
                }

                // Outside damage ticks enemies inside the wall are left alone; the charm check
                // above still runs on every tick.
                if (!damageTick) {
                    continue;
                }
                enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        slowTicks, slowAmplifier, false, true, true));
                // The credit is written before the damage so a kill during the hurt call is
                // attributed to the owner, and it is removed again if the enemy survives.
                TOXIC_DAMAGE_CREDITS.put(enemy.getUUID(), new ToxicDamageCredit(owner.getUUID(), now + 2L));
                dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
                if (enemy.isAlive() && !enemy.isRemoved()) {
                    TOXIC_DAMAGE_CREDITS.remove(enemy.getUUID());
                }
            }
        }
    }

    /**
     * Half the wall's width across the player's look, scaled by deep roots; negative settings
     * clamp to 0.
     */
    private static double toxicHalfWidth(ServerPlayer owner) {
        double width = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthHalfWidth.get());
        if (owner != null && ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_deep_roots")) {
            width *= augDouble("toxicDeepRootsSizeMultiplier", 1.5D);
        }
        return width;
    }

    /**
     * Half the wall's thickness along the player's look, scaled by the same deep roots multiplier
     * as the width.
     */
    private static double toxicHalfDepth(ServerPlayer owner) {
        double depth = Math.max(0.0D, ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthHalfDepth.get());
        if (owner != null && ZombieAugmentManager.hasActiveFieldUpgradeAugment(owner, "toxic_deep_roots")) {
            depth *= augDouble("toxicDeepRootsSizeMultiplier", 1.5D);
        }
        return depth;
    }

    /**
     * Projects the offset from the center onto the wall's right and forward axes, giving an
     * oriented rectangle with a 3-block vertical tolerance. With half-width 3 and half-depth 0.75,
     * a point 2 blocks to the side and 0.5 ahead is inside; 1 block ahead is not.
     */
    private static boolean isInsideToxicGrowth(Vec3 position, ToxicGrowthState growth, ServerPlayer owner) {
        if (position == null || growth == null) {
            return false;
        }
        Vec3 delta = position.subtract(growth.center);
        double lateral = delta.dot(growth.right);
        double depth = delta.dot(growth.forward);
        return Math.abs(lateral) <= toxicHalfWidth(owner)
                && Math.abs(depth) <= toxicHalfDepth(owner)
                && Math.abs(delta.y) <= 3.0D;
    }

    /**
     * The charm lives in an entity tag, so the check works for any entity without consulting the
     * wall list.
     */
    public static boolean isToxicGrowthCharmed(Entity entity) {
        return entity != null && entity.getTags().contains("zombies_friendly_toxic_growth");
    }

    /**
     * Drives the charmed enemy at the closest other round enemy within the search radius: it is
     * retargeted each tick and re-pathed every fifth tick, staggered by entity id, or whenever its
     * path ends. It hits only in reach and once per attack interval.
     */
    private static void tickToxicCharm(ServerLevel level, ServerPlayer owner, ToxicGrowthState growth, long now) {
        if (growth.charmedEnemyId == null) {
            return;
        }
        Entity raw = level.getEntity(growth.charmedEnemyId);
        if (!(raw instanceof LivingEntity charmed) || !charmed.isAlive() || charmed.isRemoved()) {
            return;
        }

        LivingEntity target = null;
        double charmSearchRadius = Math.max(1.0D, augDouble("toxicCharmingThornsSearchRadius", 20.0D));
        double bestDistance = charmSearchRadius * charmSearchRadius;
        AABB search = charmed.getBoundingBox().inflate(charmSearchRadius);
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, search, FieldUpgradeManager::isRoundEnemy)) {
            if (candidate == charmed || isToxicGrowthCharmed(candidate)) {
                continue;
            }
            double distance = candidate.distanceToSqr(charmed);
            if (distance < bestDistance) {
                bestDistance = distance;
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }

        if (charmed instanceof Mob mob) {
            mob.setTarget(target);
            mob.setAggressive(true);
            if ((now + charmed.getId()) % 5L == 0L || mob.getNavigation().isDone()) {
                mob.getNavigation().moveTo(target, 1.25D);
            }
        }

        // Reach grows with both entities' widths with a floor of 1.25; two 0.6-wide mobs give 1.2
        // * 0.55 + 0.55 = 1.21, so the floor of 1.25 applies.
        double reach = Math.max(1.25D, (charmed.getBbWidth() + target.getBbWidth()) * 0.55D + 0.55D);
        if (charmed.distanceToSqr(target) > reach * reach) {
            return;
        }
        // charmLastHitTick starts far in the past, so the first hit is never delayed and the
        // subtraction cannot overflow.
        if (now - growth.charmLastHitTick < ticksFromSeconds(augDouble("toxicCharmingThornsAttackIntervalSeconds", 1.0D))) {
            return;
        }
        growth.charmLastHitTick = now;
        float damage = (float) Math.max(0.0D, target.getMaxHealth()
                * (augDouble("toxicCharmingThornsAttackDamagePercent", 12.0D) / 100.0D));
        if (damage > 0.0F) {
            // The target is tagged for two ticks so a kill by the charmed enemy counts as field
            // upgrade damage and grants no recharge.
            FIELD_UPGRADE_DAMAGE_UNTIL_TICK.put(target.getUUID(), now + 2L);
            target.hurt(level.damageSources().mobAttack(charmed), damage);
            if (target.isAlive() && !target.isRemoved()) {
                FIELD_UPGRADE_DAMAGE_UNTIL_TICK.remove(target.getUUID());
            }
        }
    }

    /**
     * Removes the friendly tag and clears the enemy's target and path, then by default kills it if
     * still alive. charmedEnemyId is cleared but charmClaimed stays set, so the wall never charms
     * a new enemy.
     */
    private static void releaseToxicCharm(ServerLevel level, ToxicGrowthState growth) {
        if (level == null || growth == null || growth.charmedEnemyId == null) {
            return;
        }
        Entity raw = level.getEntity(growth.charmedEnemyId);
        if (raw instanceof LivingEntity charmed) {
            charmed.removeTag("zombies_friendly_toxic_growth");
            if (charmed instanceof Mob mob) {
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            if (charmed.isAlive() && augBool("toxicCharmingThornsKillWhenCharmEnds", true)) {
                charmed.kill();
            }
        }
        growth.charmedEnemyId = null;
    }

    /**
     * The blast centers on the dead enemy, damages and slows every other round enemy within the
     * radius, and skips the dead enemy's own UUID.
     */
    private static void explodeToxicGrowthKill(ServerLevel level, ServerPlayer owner, Vec3 center, UUID deadEnemyId) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, center.x, center.y + 0.4D, center.z,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, center.x, center.y + 0.6D, center.z,
                80, augDouble("toxicHollownestExplosionRadius", 4.0D) * 0.5D, 0.8D,
                augDouble("toxicHollownestExplosionRadius", 4.0D) * 0.5D, 0.08D);
        AABB box = new AABB(
                center.x - augDouble("toxicHollownestExplosionRadius", 4.0D),
                center.y - augDouble("toxicHollownestExplosionRadius", 4.0D),
                center.z - augDouble("toxicHollownestExplosionRadius", 4.0D),
                center.x + augDouble("toxicHollownestExplosionRadius", 4.0D),
                center.y + augDouble("toxicHollownestExplosionRadius", 4.0D),
                center.z + augDouble("toxicHollownestExplosionRadius", 4.0D));
        double radiusSqr = augDouble("toxicHollownestExplosionRadius", 4.0D)
                * augDouble("toxicHollownestExplosionRadius", 4.0D);
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (nearby.getUUID().equals(deadEnemyId) || nearby.position().distanceToSqr(center) > radiusSqr) {
                continue;
            }
            dealPercentMaxHealthDamage(level, owner, nearby,
                    augDouble("toxicHollownestExplosionDamagePercent", 20.0D));
            if (nearby.isAlive()) {
                nearby.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                        ticksFromSeconds(augDouble("toxicHollownestSlowSeconds", 3.0D)),
                        Math.max(0, augInt("toxicHollownestSlowLevel", 3) - 1), false, true, true));
            }
        }
    }

    /**
     * Drops a glowing apple whose pickup delay of 32767 is the vanilla value for never picking up,
     * so the fruit is consumed only through the proximity check in tickLifeFruitDrops. No record
     * is kept if the level rejects the item.
     */
    private static void spawnLifeFruit(ServerLevel level, Vec3 position) {
        ItemStack stack = new ItemStack(Items.APPLE);
        ItemEntity item = new ItemEntity(level, position.x, position.y + 0.35D, position.z, stack);
        item.setPickUpDelay(32767);
        item.setGlowingTag(true);
        item.addTag("pelvarix_life_fruit");
        if (!level.addFreshEntity(item)) {
            return;
        }
        LIFE_FRUIT_DROPS.add(new LifeFruitDrop(item.getUUID(), level.dimension(),
                level.getGameTime() + ticksFromSeconds(augDouble("toxicLifeFruitLifetimeSeconds", 30.0D))));
    }

    /**
     * Fruit that expired or whose item vanished is discarded and forgotten. Otherwise the first
     * live, non-spectating participant within 1.5 blocks, in the level's player order, receives
     * absorption, and the fruit is removed.
     */
    private static void tickLifeFruitDrops(MinecraftServer server) {
        var iterator = LIFE_FRUIT_DROPS.iterator();
        while (iterator.hasNext()) {
            LifeFruitDrop drop = iterator.next();
            ServerLevel level = server.getLevel(drop.dimension);
            if (level == null) {
                iterator.remove();
                continue;
            }
            Entity raw = level.getEntity(drop.entityId);
            if (!(raw instanceof ItemEntity item) || item.isRemoved() || level.getGameTime() >= drop.expiresAtTick) {
                if (raw != null) {
                    raw.discard();
                }
                iterator.remove();
                continue;
            }

            if ((level.getGameTime() & 1L) == 0L) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER, item.getX(), item.getY() + 0.2D, item.getZ(),
                        3, 0.18D, 0.18D, 0.18D, 0.01D);
            }

            for (ServerPlayer player : level.players()) {
                if (!ZombieLobbyManager.isPlayerInGame(player.getUUID()) || player.isSpectator() || !player.isAlive()) {
                    continue;
                }
                if (player.distanceToSqr(item) <= 1.5D * 1.5D) {
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,
                            ticksFromSeconds(augDouble("toxicLifeFruitOverhealthSeconds", 30.0D)),
                            Math.max(0, augInt("toxicLifeFruitAbsorptionLevel", 2) - 1), false, false, true));
                    level.sendParticles(ParticleTypes.HAPPY_VILLAGER, item.getX(), item.getY() + 0.3D, item.getZ(),
                            18, 0.3D, 0.35D, 0.3D, 0.04D);
                    item.discard();
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Damages enemies whose body center lies within the radius of the segment. The shared set both
     * filters and records victims, so callers that pass the same set across segments hit each
     * enemy at most once per call sequence.
     */
    private static void damageAlongSegment(
            ServerLevel level,
            ServerPlayer owner,
            Vec3 start,
            Vec3 end,
            double radius,
            double damagePercent,
            Set<UUID> alreadyDamaged) {
        AABB box = new AABB(start, end).inflate(radius + 1.0D);
        double radiusSqr = radius * radius;
        for (LivingEntity enemy : level.getEntitiesOfClass(LivingEntity.class, box, FieldUpgradeManager::isRoundEnemy)) {
            if (alreadyDamaged.contains(enemy.getUUID())) {
                continue;
            }
            Vec3 center = enemy.position().add(0.0D, enemy.getBbHeight() * 0.5D, 0.0D);
            if (distanceToSegmentSqr(center, start, end) <= radiusSqr) {
                alreadyDamaged.add(enemy.getUUID());
                dealPercentMaxHealthDamage(level, owner, enemy, damagePercent);
            }
        }
    }

    /**
     * Walks every entity in the level, not just nearby ones, and clears only targets aimed at this
     * player.
     */
    private static void clearAllMobTargets(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }
    }

    /**
     * Clears targets aimed at the player among mobs in a box inflated by the radius around the
     * player's bounding box.
     */
    private static void clearMobTargets(ServerPlayer player, double radius) {
        ServerLevel level = player.serverLevel();
        AABB box = player.getBoundingBox().inflate(radius);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, box)) {
            if (mob.getTarget() == player) {
                mob.setTarget(null);
            }
        }
    }

    /**
     * Picks the active or idle particle count from the augment settings and delegates to the
     * count-based overload.
     */
    private static void renderEnergyMine(ServerLevel level, Vec3 position, boolean triggered) {
        renderEnergyMine(level, position, triggered
                ? Math.max(0, augInt("energyActiveParticleCount", 5))
                : Math.max(0, augInt("energyIdleParticleCount", 3)));
    }

    /**
     * Roughly half the particles are cyan, rounded up, with the rest white, plus one spark when
     * the count is at least 2; a count of 5 yields 3 cyan, 2 white and a spark. A count of zero or
     * less draws nothing.
     */
    private static void renderEnergyMine(ServerLevel level, Vec3 position, int count) {
        if (level == null || position == null || count <= 0) {
            return;
        }
        int cyanCount = Math.max(1, (count + 1) / 2);
        int whiteCount = Math.max(0, count - cyanCount);
        level.sendParticles(ENERGY_CYAN, position.x, position.y + 0.22D, position.z,
                cyanCount, 0.24D, 0.08D, 0.24D, 0.01D);
        if (whiteCount > 0) {
            level.sendParticles(ENERGY_WHITE, position.x, position.y + 0.27D, position.z,
                    whiteCount, 0.18D, 0.07D, 0.18D, 0.008D);
        }
        if (count >= 2) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, position.x, position.y + 0.24D, position.z,
                    1, 0.12D, 0.04D, 0.12D, 0.01D);
        }
    }

    /**
     * Places a point every spacing step, floored at 0.1 blocks, with the last point clamped to the
     * end. Every third point is white instead of cyan and every fifth adds a spark.
     */
    private static void renderSpectralEnergyBeam(ServerLevel level, Vec3 start, Vec3 end, double spacing) {
        if (level == null || start == null || end == null) {
            return;
        }
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length <= 0.000001D) {
            return;
        }
        Vec3 direction = delta.scale(1.0D / length);
        double step = Math.max(0.1D, spacing);
        int points = Math.max(1, (int) Math.ceil(length / step));
        for (int index = 0; index <= points; index++) {
            Vec3 point = start.add(direction.scale(Math.min(length, index * step)));
            level.sendParticles(index % 3 == 0 ? ENERGY_WHITE : ENERGY_CYAN,
                    point.x, point.y, point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            if (index % 5 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, point.x, point.y, point.z,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Particle count grows with circumference: 12 per block of radius with a minimum of 20, so a
     * radius of 6 draws 72 flames.
     */
    private static void renderFireRing(ServerLevel level, Vec3 center, double radius) {
        int particleCount = Math.max(20, (int) Math.round(radius * 12.0D));
        for (int index = 0; index < particleCount; index++) {
            double angle = (Math.PI * 2.0D * index) / particleCount;
            level.sendParticles(
                    ParticleTypes.FLAME,
                    center.x + Math.cos(angle) * radius,
                    center.y + 0.18D,
                    center.z + Math.sin(angle) * radius,
                    1,
                    0.0D,
                    0.03D,
                    0.0D,
                    0.0D);
        }
    }

    /**
     * Always draws 28 sparks evenly around the circle at the center's height.
     */
    private static void renderElectricCircle(ServerLevel level, Vec3 center, double radius) {
        for (int index = 0; index < 28; index++) {
            double angle = (Math.PI * 2.0D * index) / 28.0D;
            level.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    center.x + Math.cos(angle) * radius,
                    center.y,
                    center.z + Math.sin(angle) * radius,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D);
        }
    }

    /**
     * Fills the wall's rectangle with a grid of about 0.45-block spacing; with half-width 3 there
     * are ceil(6 / 0.45) = 14 steps, giving 15 columns. Berry bush particles appear on alternate
     * grid cells in a checkerboard.
     */
    private static void renderToxicGrowth(
            ServerLevel level,
            Vec3 center,
            Vec3 forward,
            Vec3 right,
            double halfWidth,
            double halfDepth) {
        double width = Math.max(0.0D, halfWidth);
        double depth = Math.max(0.0D, halfDepth);
        int widthSteps = Math.max(2, (int) Math.ceil(width * 2.0D / 0.45D));
        int depthSteps = Math.max(1, (int) Math.ceil(depth * 2.0D / 0.45D));
        for (int widthIndex = 0; widthIndex <= widthSteps; widthIndex++) {
            double across = -width + (width * 2.0D * widthIndex) / widthSteps;
            for (int depthIndex = 0; depthIndex <= depthSteps; depthIndex++) {
                double along = -depth + (depth * 2.0D * depthIndex) / depthSteps;
                Vec3 point = center.add(right.scale(across)).add(forward.scale(along));
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, point.x, point.y + 0.55D, point.z,
                        2, 0.14D, 0.5D, 0.14D, 0.0D);
                if (((widthIndex + depthIndex) & 1) == 0) {
                    level.sendParticles(
                            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SWEET_BERRY_BUSH.defaultBlockState()),
                            point.x,
                            point.y + 0.35D,
                            point.z,
                            1,
                            0.10D,
                            0.25D,
                            0.10D,
                            0.02D);
                }
            }
        }
    }

    /**
     * Emits count + 1 evenly spaced points with spacing floored at 0.15, so the last can overshoot
     * the end; a 1-block line at 0.45 spacing places points at 0, 0.45, 0.9 and 1.35.
     */
    private static void renderParticleLine(
            ServerLevel level,
            ParticleOptions particle,
            Vec3 start,
            Vec3 end,
            double spacing) {
        Vec3 delta = end.subtract(start);
        double length = delta.length();
        if (length <= 0.00001D) {
            return;
        }
        Vec3 step = delta.normalize().scale(Math.max(0.15D, spacing));
        int count = Math.max(1, (int) Math.ceil(length / Math.max(0.15D, spacing)));
        Vec3 cursor = start;
        for (int index = 0; index <= count; index++) {
            level.sendParticles(particle, cursor.x, cursor.y, cursor.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            cursor = cursor.add(step);
        }
    }

    /**
     * Damage is a percentage of the enemy's maximum health, so 14 percent of 20 is 2.8. It is
     * dealt as a player attack credited to the owner, so resolvePlayer finds the owner in the
     * damage and death handlers.
     */
    private static void dealPercentMaxHealthDamage(
            ServerLevel level,
            ServerPlayer owner,
            LivingEntity enemy,
            double maxHealthPercent) {
        if (enemy == null || !enemy.isAlive() || maxHealthPercent <= 0.0D) {
            return;
        }

        float damage = (float) Math.max(0.0D, enemy.getMaxHealth() * (maxHealthPercent / 100.0D));
        if (damage <= 0.0F) {
            return;
        }

        // Tag kept only if the hit kills, so the death handler can tell field upgrade kills apart.
        FIELD_UPGRADE_DAMAGE_UNTIL_TICK.put(enemy.getUUID(), level.getGameTime() + 2L);
        enemy.hurt(level.damageSources().playerAttack(owner), damage);
        if (enemy.isAlive() && !enemy.isRemoved()) {
            FIELD_UPGRADE_DAMAGE_UNTIL_TICK.remove(enemy.getUUID());
        }
    }

    /**
     * A duration of zero or less, as for Healing Aura, leaves activeUntilTick at 0, which means no
     * timer: it does not block reactivation and is never synced as running.
     */
    private static void beginActiveHudTimer(ServerPlayer player, ChargeState state, FieldUpgradeType type) {
        int durationTicks = activeDurationTicks(player, type);
        state.activeDurationTicks = durationTicks;
        state.activeUntilTick = durationTicks <= 0 ? 0L : player.serverLevel().getGameTime() + durationTicks;
    }

    /**
     * Adjusts the configured duration for augments by type. With event horizon, the flare's
     * duration is the orb's travel time: a 20-block length at 11 blocks per second (0.55 per tick)
     * gives ceil(36.4) = 37 ticks.
     */
    private static int activeDurationTicks(ServerPlayer player, FieldUpgradeType type) {
        int base = configuredActiveDurationTicks(type);
        if (player == null || type == null) {
            return base;
        }
        if (type == FieldUpgradeType.AETHER_SHROUD
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "aether_lingering_shroud")) {
            return Math.max(1, (int) Math.round(base * augDouble("aetherLingeringShroudDurationMultiplier", 1.5D)));
        }
        if (type == FieldUpgradeType.DARK_FLARE) {
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "dark_event_horizon")) {
                double length = Math.max(1.0D, ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareLength.get());
                return Math.max(1, (int) Math.ceil(length
                        / (augDouble("darkHollowPurpleSpeedBlocksPerSecond", 11.0D) / 20.0D)));
            }
            if (ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "dark_endless_night")) {
                return Math.max(1, (int) Math.round(base * augDouble("darkEndlessNightDurationMultiplier", 2.0D)));
            }
        }
        if (type == FieldUpgradeType.ENERGY_MINE
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_sentry_core")
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_overclocked_fuse")) {
            return Math.max(1, (int) Math.round(base * augDouble("energyOverclockTurretDurationMultiplier", 1.5D)));
        }
        if (type == FieldUpgradeType.RING_OF_FIRE
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "ring_sustained_burn")) {
            return Math.max(1, (int) Math.round(base * augDouble("ringLongerFlameDurationMultiplier", 1.5D)));
        }
        if (type == FieldUpgradeType.TESLA_STORM
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "tesla_extended_circuit")) {
            return Math.max(1, (int) Math.round(base * augDouble("teslaLongerStormDurationMultiplier", 1.5D)));
        }
        return base;
    }

    /**
     * Healing Aura is instant and has no duration; every other type converts its configured
     * seconds, which yields at least one tick.
     */
    private static int configuredActiveDurationTicks(FieldUpgradeType type) {
        if (type == null) {
            return 0;
        }
        return switch (type) {
            case AETHER_SHROUD -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeAetherShroudDurationSeconds.get());
            case ENERGY_MINE -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeEnergyMineLifetimeSeconds.get());
            case HEALING_AURA -> 0;
            case DARK_FLARE -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeDarkFlareDurationSeconds.get());
            case RING_OF_FIRE -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeRingOfFireDurationSeconds.get());
            case TESLA_STORM -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeTeslaStormDurationSeconds.get());
            case TOXIC_GROWTH -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeToxicGrowthDurationSeconds.get());
            case APOTHICON_SWORD -> ticksFromSeconds(ZombiesConfig.INSTANCE.fieldUpgradeApothiconSwordDurationSeconds.get());
        };
    }

    /**
     * One charge plus augment extras for the four types that support banking, never below 1.
     * Double veil with the default extra of 1 allows 2, meaning one banked charge beside the
     * current one.
     */
    private static int maxStoredCharges(ServerPlayer player, FieldUpgradeType type) {
        if (player == null || type == null) {
            return 1;
        }
        int extra = 0;
        if (type == FieldUpgradeType.AETHER_SHROUD
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "aether_double_veil")) {
            extra = augInt("aetherDoubleVeilExtraCharges", 1);
        } else if (type == FieldUpgradeType.DARK_FLARE
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "dark_deep_reserve")) {
            extra = augInt("darkReservedDarknessExtraCharges", 1);
        } else if (type == FieldUpgradeType.ENERGY_MINE
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "mine_extra_payload")) {
            extra = augInt("energyExtraMinesExtraCharges", 1);
        } else if (type == FieldUpgradeType.TOXIC_GROWTH
                && ZombieAugmentManager.hasActiveFieldUpgradeAugment(player, "toxic_second_bloom")) {
            extra = augInt("toxicSecondBloomExtraCharges", 1);
        }
        return Math.max(1, 1 + Math.max(0, extra));
    }

    /**
     * When the type allows only one charge but banked charges exist, for example after switching
     * types, the current charge is filled to the requirement and every banked charge beyond that
     * is discarded. Otherwise the banked count is clamped between 0 and max minus one.
     */
    private static void normalizeStoredCharges(ServerPlayer player, ChargeState state, FieldUpgradeType type) {
        if (player == null || state == null) {
            return;
        }
        int maxCharges = maxStoredCharges(player, type);
        if (maxCharges <= 1 && state.bankedCharges > 0) {
            state.charge = Math.max(state.charge, requiredCharge(state.activationCount));
            state.bankedCharges = 0;
            return;
        }
        state.bankedCharges = Math.max(0, Math.min(maxCharges - 1, state.bankedCharges));
    }

    /**
     * Clears timers whose end tick has passed and syncs the player; disconnected participants and
     * players not in the game are skipped, so their timers are left until later.
     */
    private static void tickActiveHudTimers(MinecraftServer server) {
        if (server == null || CHARGE_STATES.isEmpty()) {
            return;
        }
        for (var entry : CHARGE_STATES.entrySet()) {
            ChargeState state = entry.getValue();
            if (state == null || state.activeUntilTick <= 0L) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (ZombieLobbyManager.isDisconnectedParticipant(entry.getKey())) {
                continue;
            }
            if (player == null || !ZombieLobbyManager.isPlayerInGame(entry.getKey())) {
                continue;
            }
            if (player.serverLevel().getGameTime() >= state.activeUntilTick) {
                state.activeUntilTick = 0L;
                state.activeDurationTicks = 0;
                sync(player);
            }
        }
    }

    /**
     * Clears the HUD timer only when the player still has the expected type selected, so ending
     * one type's effects cannot clear the timer of a different, newly selected upgrade.
     */
    private static void endActiveHudTimer(MinecraftServer server, UUID playerId, FieldUpgradeType expectedType) {
        if (server == null || playerId == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null || !ZombieLobbyManager.isPlayerInGame(playerId)) {
            return;
        }
        FieldUpgradeType selected = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        if (expectedType != null && selected != expectedType) {
            return;
        }
        ChargeState state = CHARGE_STATES.get(playerId);
        if (state == null) {
            return;
        }
        state.activeUntilTick = 0L;
        state.activeDurationTicks = 0;
        sync(player);
    }

    /**
     * Reads a named augment setting from the config; the fallback passed at each call site is the
     * value used when no setting is present.
     */
    private static double augDouble(String key, double fallback) {
        return ZombiesConfig.INSTANCE.fieldUpgradeAugmentDouble(key, fallback);
    }

    private static int augInt(String key, int fallback) {
        return ZombiesConfig.INSTANCE.fieldUpgradeAugmentInt(key, fallback);
    }

    private static boolean augBool(String key, boolean fallback) {
        return ZombiesConfig.INSTANCE.fieldUpgradeAugmentBoolean(key, fallback);
    }

    /**
     * Converts seconds to ticks at 20 per second; negatives become 0, and the result is at least
     * 1. So 0.4 seconds gives 8 ticks and 0.01 gives 1, which keeps the tick-modulo checks from
     * dividing by zero.
     */
    private static int ticksFromSeconds(double seconds) {
        return Math.max(1, (int) Math.round(Math.max(0.0D, seconds) * 20.0D));
    }

    /**
     * Lets callers outside this class tag a target for the same two-tick window, so kills by their
     * damage also grant no recharge.
     */
    public static void markFieldUpgradeDamage(LivingEntity target) {
        if (target != null) {
            FIELD_UPGRADE_DAMAGE_UNTIL_TICK.put(target.getUUID(), target.level().getGameTime() + 2L);
        }
    }

    /**
     * A round enemy here must be recognised by RoundEnemySpawnManager and must not be a trial
     * enemy, turned by alternate ammo, or charmed by a toxic wall.
     */
    private static boolean isRoundEnemy(LivingEntity entity) {
        return entity != null
                && RoundEnemySpawnManager.isAnyRoundEnemy(entity)
                && !TrialManager.isTrialEnemy(entity)
                && !TaczCompatibility.isAlternateAmmoTurned(entity)
                && !isToxicGrowthCharmed(entity);
    }

    /**
     * Attribution checks the causing entity, then the direct entity, then the owner of a direct
     * projectile, returning the first player found.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        if (source == null) {
            return null;
        }
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        if (source.getDirectEntity() instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    /**
     * Flattens the look onto the ground plane and normalizes it; looking straight up or down falls
     * back to +Z.
     */
    private static Vec3 horizontalLook(ServerPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        if (horizontal.lengthSqr() < 0.000001D) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return horizontal.normalize();
    }

    /**
     * Squared distance on the ground plane only; heights are ignored.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Projects the point onto the segment and clamps the parameter to the ends. From (0,0,0) to
     * (10,0,0), the point (12,1,0) clamps to the end, giving 4 + 1 = 5.
     */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSqr = segment.lengthSqr();
        if (lengthSqr <= 0.00000001D) {
            return point.distanceToSqr(start);
        }

        double t = point.subtract(start).dot(segment) / lengthSqr;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 closest = start.add(segment.scale(t));
        return point.distanceToSqr(closest);
    }

    /**
     * Multiplies the base amount by the augment and gobblegum recharge multipliers, each clamped
     * at zero, and adds it to the charge capped at the requirement. A full charge with free bank
     * space is banked and the charge reset to zero, discarding any excess; with requirement 10,
     * charge 9.5 and a 1.5 gain, one charge is banked and progress restarts at 0.
     */
    private static void addRecharge(ServerPlayer player, double baseAmount) {
        if (player == null || baseAmount <= 0.0D || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }

        ChargeState state = stateFor(player);
        FieldUpgradeType type = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        if (type == null) {
            type = FieldUpgradeType.AETHER_SHROUD;
        }
        normalizeStoredCharges(player, state, type);
        double required = requiredCharge(state.activationCount);
        int maxCharges = maxStoredCharges(player, type);
        // No gain is processed once every bank slot and the current charge are full.
        if (state.bankedCharges >= maxCharges - 1 && state.charge >= required) {
            return;
        }

        double multiplier = Math.max(0.0D, ZombieAugmentManager.getFieldUpgradeRechargeMultiplier(player))
                * Math.max(0.0D, GobblegumManager.getFieldUpgradeRechargeMultiplier(player));
        double gained = Math.max(0.0D, baseAmount) * multiplier;
        if (gained <= 0.0D) {
            return;
        }

        state.charge = Math.min(required, state.charge + gained);
        if (maxCharges > 1 && state.bankedCharges < maxCharges - 1 && state.charge + 0.000001D >= required) {
            state.bankedCharges++;
            state.charge = 0.0D;
        }
        sync(player);
    }

    /**
     * Creates an empty record on first use, so any caller may read fields without a null check.
     */
    private static ChargeState stateFor(ServerPlayer player) {
        return CHARGE_STATES.computeIfAbsent(player.getUUID(), ignored -> new ChargeState());
    }

    /**
     * Remaining active ticks relative to the player's level time, 0 when no timer is running or it
     * has passed, clamped into int range.
     */
    private static int activeRemainingTicks(ServerPlayer player, ChargeState state) {
        if (player == null || state == null || state.activeUntilTick <= 0L) {
            return 0;
        }
        long remaining = state.activeUntilTick - player.serverLevel().getGameTime();
        if (remaining <= 0L) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Normalizes and sends the full HUD state: selected type ordinal, charge, requirement,
     * activation count, remaining and total active ticks, banked count and maximum. It creates a
     * record if missing, and a null selection is sent as Aether Shroud.
     */
    public static void sync(ServerPlayer player) {
        if (player == null) {
            return;
        }

        ChargeState state = stateFor(player);
        FieldUpgradeType selected = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        if (selected == null) {
            selected = FieldUpgradeType.AETHER_SHROUD;
        }
        normalizeStoredCharges(player, state, selected);
        double required = requiredCharge(state.activationCount);
        int maxCharges = maxStoredCharges(player, selected);
        PacketDistributor.sendToPlayer(
                player,
                new FieldUpgradeSyncPayload(selected.ordinal(), state.charge, required, state.activationCount,
                        activeRemainingTicks(player, state),
                        Math.max(0, state.activeDurationTicks), state.bankedCharges, maxCharges));
    }

    /**
     * World entities are cleaned up first: decoys release their mobs and are discarded, charms are
     * released, which may kill the charmed enemy, and fruit items are removed. Then every map and
     * list is emptied, including charge progress, so each game starts from zero charge.
     */
    private static void clearTransientState(MinecraftServer server) {
        if (server != null) {
            for (AetherCloneState state : AETHER_CLONES) {
                ServerLevel level = server.getLevel(state.dimension);
                if (level == null) {
                    continue;
                }
                Entity entity = level.getEntity(state.cloneId);
                if (entity instanceof ArmorStand clone) {
                    releaseCloneTargets(level, clone);
                    clone.discard();
                }
            }
            for (ToxicGrowthState growth : TOXIC_GROWTHS) {
                releaseToxicCharm(server.getLevel(growth.dimension), growth);
            }
            for (LifeFruitDrop drop : LIFE_FRUIT_DROPS) {
                ServerLevel level = server.getLevel(drop.dimension);
                if (level == null) {
                    continue;
                }
                Entity fruit = level.getEntity(drop.entityId);
                if (fruit != null) {
                    fruit.discard();
                }
            }
        }
        CHARGE_STATES.clear();
        AETHER_SHROUD_UNTIL.clear();
        AETHER_CLONES.clear();
        ENERGY_MINES.clear();
        DARK_FLARES.clear();
        HOLLOW_PURPLES.clear();
        RINGS_OF_FIRE.clear();
        TESLA_STORMS.clear();
        TOXIC_GROWTHS.clear();
        LIFE_FRUIT_DROPS.clear();
        RING_FIREBALLS.clear();
        FIRE_POOLS.clear();
        TOXIC_DAMAGE_CREDITS.clear();
        RING_GUN_FIRE_TICKS.clear();
        FIELD_UPGRADE_DAMAGE_UNTIL_TICK.clear();
        HEALING_AURA_DEATH_INVENTORIES.clear();
        GOLD_DUST_UNTIL.clear();
    }

    /**
     * charge is progress toward the current requirement, bankedCharges holds extra ready charges
     * up to max minus one, activationCount drives the requirement, activeUntilTick is an absolute
     * tick with 0 meaning no timer, and activeDurationTicks is the total shown on the HUD.
     */
    private static final class ChargeState {
        private double charge;
        private int bankedCharges;
        private int activationCount;
        private long activeUntilTick;
        private int activeDurationTicks;
    }

    /**
     * startPosition caps how far the decoy walks, and direction is the fixed walking direction
     * chosen at spawn.
     */
    private record AetherCloneState(
            UUID cloneId,
            UUID ownerId,
            ResourceKey<Level> dimension,
            long expiresAtTick,
            Vec3 direction,
            Vec3 startPosition) {
    }

    /**
     * Selects which branch of tickEnergyMines drives a mine; CLUSTER_CHILD records are only
     * created by spawnClusterChildren.
     */
    private enum EnergyMineMode {
        NORMAL,
        TURRET,
        ORBITAL,
        CLUSTER_CHILD
    }

    /**
     * One record type serves every mine mode. position changes for orbital mines and cluster
     * children; nextPulseTick is the next pulse for normal mines, the next shot for turrets and
     * the detonation tick for children; launchAtTick defaults to creation and is only delayed for
     * children; velocity is only set for children.
     */
    private static final class EnergyMineState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final long expiresAtTick;
        private final long createdAtTick;
        private final EnergyMineMode mode;
        private final int orbitIndex;
        private final boolean clusterOnFirstPulse;
        private final boolean spiritLure;
        private final boolean overclocked;
        private boolean triggered;
        private int pulsesFired;
        private long nextPulseTick;
        private long launchAtTick;
        private Vec3 velocity = Vec3.ZERO;

        private EnergyMineState(
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 position,
                long expiresAtTick,
                long createdAtTick,
                EnergyMineMode mode,
                int orbitIndex,
                boolean clusterOnFirstPulse,
                boolean spiritLure,
                boolean overclocked) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.expiresAtTick = expiresAtTick;
            this.createdAtTick = createdAtTick;
            this.mode = mode;
            this.orbitIndex = orbitIndex;
            this.clusterOnFirstPulse = clusterOnFirstPulse;
            this.spiritLure = spiritLure;
            this.overclocked = overclocked;
            this.launchAtTick = createdAtTick;
        }
    }

    /**
     * Stores only owner, dimension and expiry, because the beam is rebuilt from the owner's
     * current eyes and look on every tick.
     */
    private record DarkFlareState(UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick) {
    }

    /**
     * hitEntities belongs to each orb, so an enemy can be hit once by each of several orbs but
     * only once by the same orb.
     */
    private static final class HollowPurpleState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final Vec3 direction;
        private final double maxDistance;
        private final long expiresAtTick;
        private double distanceTravelled;
        private final Set<UUID> hitEntities = new HashSet<>();

        private HollowPurpleState(
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 position,
                Vec3 direction,
                double maxDistance,
                long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.direction = direction;
            this.maxDistance = maxDistance;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * The center is fixed at activation; the radius is not stored and is re-read from config on
     * every use.
     */
    private record RingOfFireState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick) {
    }

    /**
     * position advances each tick along the normalized direction until contact or the 40-tick
     * expiry.
     */
    private static final class RingFireballState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final Vec3 direction;
        private final long expiresAtTick;

        private RingFireballState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, Vec3 direction,
                                  long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.direction = direction;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * center is already lifted slightly above the triggering enemy's position by spawnFirePool.
     */
    private record FirePoolState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center, long expiresAtTick) {
    }

    /**
     * nextChainPulseTick is mutable so each pulse can schedule the next one.
     */
    private static final class TeslaStormState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        private long nextChainPulseTick;

        private TeslaStormState(UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
                                long nextChainPulseTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextChainPulseTick = nextChainPulseTick;
        }
    }

    /**
     * forward and right form the wall's fixed basis; charmClaimed and charmedEnemyId track the
     * single charm per wall, and charmLastHitTick rate-limits its attacks.
     */
    private static final class ToxicGrowthState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final Vec3 center;
        private final Vec3 forward;
        private final Vec3 right;
        private final long expiresAtTick;
        private boolean charmClaimed;
        private UUID charmedEnemyId;
        private long charmLastHitTick = Long.MIN_VALUE / 4L;

        private ToxicGrowthState(
                UUID ownerId,
                ResourceKey<Level> dimension,
                Vec3 center,
                Vec3 forward,
                Vec3 right,
                long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.center = center;
            this.forward = forward;
            this.right = right;
            this.expiresAtTick = expiresAtTick;
        }
    }

    /**
     * Records who last damaged an enemy through a toxic wall, valid through expiresAtTick
     * inclusive.
     */
    private record ToxicDamageCredit(UUID ownerId, long expiresAtTick) {
    }

    /**
     * Locates the fruit item by UUID in its dimension and ends it at the stored expiry tick.
     */
    private record LifeFruitDrop(UUID entityId, ResourceKey<Level> dimension, long expiresAtTick) {
    }
}
