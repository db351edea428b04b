package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Server-side augment effects; all per-player state lives in static maps keyed by UUID and is
 * shared across every level on the server.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {

    /**
     * Each value carries its owner's UUID, so counting one owner's wolves means scanning every
     * entry.
     */
    private static final Map<UUID, FriendlyCompanionState> BABY_WOLVES = new HashMap<>();
    /**
     * An owner is added only when downed while holding the enraged augment and an active Luna.
     */
    private static final Set<UUID> ENRAGED_LUNA_OWNERS = new HashSet<>();

    /**
     * Each multiplier getter returns a neutral 1.0 without the augment and clamps the config to at
     * least 1.0, so a low setting can never weaken the player.
     */
    public static double getPhdExplosionDamageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_EXPLOSION_POWER)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorExplosionDamageMultiplier.get())
                : 1.0D;
    }

    public static double getPhdExplosionRadiusMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_EXPLOSION_RADIUS)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorExplosionRadiusMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideDurationMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.PHD_MINOR_SLIDE_BOOST)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideDurationMultiplier.get())
                : 1.0D;
    }

    private static final ResourceLocation PHD_SLIDER_MARKER_ID = PelvaRix.loc("augment_phd_slider_marker");
    private static final ResourceLocation PHD_LONG_SLIDE_MARKER_ID = PelvaRix.loc("augment_phd_long_slide_marker");
    private static final ResourceLocation SPEED_COLA_WEAPON_SWAP_MARKER_ID = PelvaRix.loc("augment_speed_cola_weapon_swap_marker");

    /**
     * On the server the augment itself decides; elsewhere only the synced luck marker is visible.
     */
    public static boolean isPhdSliderActiveForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.PHD_MAJOR_SLIDE_EXPLOSION);
        }
        return hasLuckMarker(player, PHD_SLIDER_MARKER_ID);
    }

    public static double getPhdSlideSpeedMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getPhdSlideSpeedMultiplier(serverPlayer);
        }
        // Off the server one long-slide marker drives both speed and duration, matching the
        // server, where PHD_MINOR_SLIDE_BOOST gates both.
        return hasLuckMarker(player, PHD_LONG_SLIDE_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getPhdSlideDurationMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getPhdSlideDurationMultiplier(serverPlayer);
        }
        return hasLuckMarker(player, PHD_LONG_SLIDE_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentPhdMinorSlideDurationMultiplier.get())
                : 1.0D;
    }

    public static double getSpeedColaWeaponSwapMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP)
                    ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get())
                    : 1.0D;
        }
        return hasLuckMarker(player, SPEED_COLA_WEAPON_SWAP_MARKER_ID)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get())
                : 1.0D;
    }

    // Off the server, augment state is read from marker modifiers on the luck attribute.
    private static boolean hasLuckMarker(LivingEntity player, ResourceLocation markerId) {
        // A null player or one without a luck attribute counts as having no marker.
        if (player == null) {
            return false;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(markerId) != null;
    }

    public static double getElectricCherryStunDurationMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.ELECTRIC_CHERRY_MINOR_STUN_DURATION)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentElectricCherryMinorStunDurationMultiplier.get())
                : 1.0D;
    }

    /**
     * Never negative, so callers can add it to a base allowance directly.
     */
    public static int getExtraSelfReviveCraftAllowance(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.QUICK_REVIVE_MINOR_EXTRA_SELF_REVIVE)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentQuickReviveMinorExtraSelfReviveCrafts.get())
                : 0;
    }

    /**
     * Every bonus depends on the reviver's augments, not the revived player's, and applies only
     * inside an active game between teammates.
     */
    public static void onTeammateRevived(ServerPlayer reviver, ServerPlayer revived) {
        if (reviver == null || revived == null || !isPlayerInActiveGame(reviver)
                || !ZombieLobbyManager.sameTeam(reviver.getUUID(), revived.getUUID())) {
            return;
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MAJOR_PERK_PRESERVE)) {
            // At least one perk is restored even if the config is zero or negative.
            int count = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorPerkPreserveMaxPerks.get());
            ZombiePerkManager.restoreLastDownedPerksUpTo(revived, count);
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MINOR_POST_REVIVE_SPEED)) {
            // Seconds become ticks at 20 per second, e.g. 3.5 s gives 70 ticks, with at least 1
            // tick.
            int duration = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentQuickReviveMinorPostReviveSpeedDurationSeconds.get() * 20.0D));
            // Config levels are 1-based and effect amplifiers 0-based: level 2 gives amplifier 1,
            // and level 0 or less acts as level 1.
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMinorPostReviveSpeedLevel.get()) - 1;
            MobEffectInstance swiftness = new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, false, true, true);
            reviver.addEffect(swiftness);
            revived.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, false, true, true));
        }

        if (hasActiveAugment(reviver, AugmentId.QUICK_REVIVE_MINOR_HEAL_REVIVER)) {
            reviver.setHealth(reviver.getMaxHealth());
        }
    }

    /**
     * These effects last only 12 ticks, so they end soon after the condition stops unless this
     * runs again.
     */
    private static void tickQuickReviveAugments(ServerPlayer player) {
        if (player == null || !isPlayerInActiveGame(player)) {
            return;
        }

        if (hasActiveAugment(player, AugmentId.QUICK_REVIVE_MAJOR_DOWNED_SUPPORT)) {
            double radius = Math.max(1.0D, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportRadius.get());
            boolean nearbyDowned = false;
            // Only players in the same level are checked.
            for (ServerPlayer other : player.serverLevel().players()) {
                if (other == player || !ZombieLobbyManager.sameTeam(player.getUUID(), other.getUUID()) || !ZombieSpectateHandler.isDowned(other.getUUID())) {
                    continue;
                }
                // Compares squared distances, e.g. radius 4 against 16.
                if (player.distanceToSqr(other) <= radius * radius) {
                    nearbyDowned = true;
                    break;
                }
            }
            if (nearbyDowned) {
                int speed = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportSpeedLevel.get()) - 1;
                int resistance = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorDownedSupportResistanceLevel.get()) - 1;
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 12, speed, false, false, true));
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 12, resistance, false, false, true));
            }
        }

        if (hasActiveAugment(player, AugmentId.QUICK_REVIVE_MAJOR_REVIVE_SLOW) && ZombieSpectateHandler.isActivelyReviving(player)) {
            // inflate grows the box by the radius on every side, so the area is a box, not a
            // sphere.
            double radius = Math.max(0.5D, ZombiesConfig.INSTANCE.augmentQuickReviveMajorReviveSlowRadius.get());
            int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentQuickReviveMajorReviveSlowLevel.get()) - 1;
            for (LivingEntity entity : player.serverLevel().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(radius), TaczCompatibility::isZombiesDamageTarget)) {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 12, amplifier, false, false));
            }
        }
    }

    private static final Map<UUID, Long> WIDOW_SLOW_FIELD_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> WIDOW_WAIL_NEXT_CHARGE_TICK = new HashMap<>();

    public static boolean hasWintersWail(ServerPlayer player) {
        return player != null && hasActiveAugment(player, AugmentId.WIDOWS_WINE_MAJOR_SLOW_FIELD);
    }

    public static int getExtraWidowsWineGrenades(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_EXTRA_GRENADE)
                ? Math.max(0, ZombiesConfig.INSTANCE.augmentWidowsWineMinorExtraGrenades.get())
                : 0;
    }

    /**
     * Winter's Wail fixes the base at 3 and ignores the config base; the result is capped by the
     * carry limit, e.g. 3 + 1 extra against a carry of 3 gives 3.
     */
    public static int getWidowsWineMaximumGrenades(ServerPlayer player) {
        int baseMaximum = hasWintersWail(player)
                ? 3
                : Math.max(0, ZombiesConfig.INSTANCE.widowsWineMaxGrenades.get());
        int perkMaximum = Math.max(0, baseMaximum + getExtraWidowsWineGrenades(player));
        int equipmentMaximum = Math.max(0, ZombiesConfig.INSTANCE.widowsWineGrenadeMaxCarry.get());
        return Math.min(perkMaximum, equipmentMaximum);
    }

    /**
     * Using a charge restarts the Winter's Wail regeneration cooldown as well as the slow field.
     */
    public static void onWidowsWineChargeUsed(ServerPlayer player) {
        if (player == null || !isPlayerInActiveGame(player)) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        if (hasWintersWail(player)) {
            double durationSeconds = ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldDurationSeconds.get();
            if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_STUN_DURATION)) {
                durationSeconds *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMinorStunDurationMultiplier.get());
            }
            // E.g. 4 s times a 1.5 multiplier is 6 s, or 120 ticks.
            long duration = Math.max(1L, Math.round(durationSeconds * 20.0D));
            WIDOW_SLOW_FIELD_UNTIL.put(player.getUUID(), now + duration);
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(player.getUUID(), now + getWintersWailChargeCooldownTicks(player));
        }

        // nextDouble() * 100 below a clamped percent p succeeds p% of the time.
        if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MAJOR_SPIDER)
                && player.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentWidowsWineMajorSpiderChancePercent.get())) {
            spawnFriendlySpider(player, now);
        }
    }

    /**
     * The base is at least 1 s; the multiplier is held to 0.05 to 1, so it only shortens, e.g. 30
     * s times 0.5 gives 300 ticks.
     */
    private static long getWintersWailChargeCooldownTicks(ServerPlayer player) {
        double seconds = Math.max(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMajorSlowFieldChargeCooldownSeconds.get());
        if (hasActiveAugment(player, AugmentId.WIDOWS_WINE_MINOR_DROP_CHANCE)) {
            seconds *= Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentWidowsWineMinorChargeCooldownMultiplier.get()));
        }
        return Math.max(1L, Math.round(seconds * 20.0D));
    }

    private static void syncWidowsWineChargeNames(ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Names are literal text, so they show the same in every language.
        String desiredName = hasWintersWail(player) ? "Winter's Wail Charge" : "Widow's Wine Grenade";
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get())) {
                continue;
            }
            // Renames only on mismatch, so the broadcast below runs only when something changed.
            if (!desiredName.equals(stack.getHoverName().getString())) {
                stack.set(DataComponents.CUSTOM_NAME, Component.literal(desiredName));
                changed = true;
            }
        }

        if (changed) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            // An open container other than the inventory also needs a sync, or its view shows the
            // old names.
            if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
        }
    }

    /**
     * Removing the entry when the augment is lost makes a later grant start a fresh cooldown.
     */
    private static void tickWintersWailCharges(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        if (!hasWintersWail(player)) {
            WIDOW_WAIL_NEXT_CHARGE_TICK.remove(id);
            return;
        }

        int maximum = getWidowsWineMaximumGrenades(player);
        int current = ZombieExplosiveManager.countOwnedGrenades(player);
        long cooldown = getWintersWailChargeCooldownTicks(player);
        // While full, the timer keeps being pushed forward, so regeneration starts one full
        // cooldown after dropping below the maximum.
        if (maximum <= 0 || current >= maximum) {
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + cooldown);
            return;
        }

        // Covers the first tick after the augment appears.
        long next = WIDOW_WAIL_NEXT_CHARGE_TICK.computeIfAbsent(id, ignored -> now + cooldown);
        if (now < next) {
            return;
        }

        ItemStack charge = new ItemStack(ModRegistries.WIDOWS_WINE_GRENADE_ITEM.get());
        if (player.getInventory().add(charge)) {
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
                player.containerMenu.broadcastChanges();
            }
            player.serverLevel().sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 1.0D, player.getZ(),
                    10, 0.3D, 0.45D, 0.3D, 0.01D);
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + cooldown);
        } else {
            // Inventory full: retry in one second.
            WIDOW_WAIL_NEXT_CHARGE_TICK.put(id, now + 20L);
        }
    }

    /**
     * Does nothing unless the owner has the equipment-slow augment; the level is 1-based like the
     * others.
     */
    public static void applyWidowsEquipmentSlow(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null || !hasActiveAugment(owner, AugmentId.WIDOWS_WINE_MAJOR_EQUIPMENT_SLOW)) {
            return;
        }

        int ticks = Math.max(1, (int) Math.round(ZombiesConfig.INSTANCE.augmentWidowsWineMajorEquipmentSlowDurationSeconds.get() * 20.0D));
        int amplifier = Math.max(1, ZombiesConfig.INSTANCE.augmentWidowsWineMajorEquipmentSlowLevel.get()) - 1;
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, amplifier, false, false));
        if (target.level() instanceof ServerLevel level) {
            // Particles sit at 55% of the target's height and spread with its hitbox size.
            level.sendParticles(ParticleTypes.POOF, target.getX(), target.getY() + target.getBbHeight() * 0.55D,
                    target.getZ(), 12, target.getBbWidth() * 0.42D, target.getBbHeight() * 0.28D, target.getBbWidth() * 0.42D, 0.01D);
        }
    }


    /**
     * Luna kill counters per owner, cleared whenever that owner's Luna spawns.
     */
    private static final Map<UUID, Integer> BLOOD_WOLF_BABY_KILL_COUNTS = new HashMap<>();
    private static final List<BloodMendOrbState> BLOOD_MEND_ORBS = new ArrayList<>();

    /**
     * One pending heal orb. Only the position can change; the heal and the absolute expiry tick
     * are fixed when it is made.
     */
    private static final class BloodMendOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private Vec3 position;
        private final float healAmount;
        private final long expiresAtTick;

        private BloodMendOrbState(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, float healAmount, long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.healAmount = healAmount;
            this.expiresAtTick = expiresAtTick;
        }

        UUID ownerId() { return ownerId; }
        ResourceKey<Level> dimension() { return dimension; }
        float healAmount() { return healAmount; }
        long expiresAtTick() { return expiresAtTick; }
    }

    public static void onPlayerDowned(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (hasActiveAugment(player, AugmentId.BLOOD_WOLF_MINOR_ENRAGED) && ZombiePerkManager.hasActiveLuna(player)) {
            ENRAGED_LUNA_OWNERS.add(player.getUUID());
        }
    }

    public static boolean isLunaEnraged(UUID ownerId) {
        return ownerId != null && ENRAGED_LUNA_OWNERS.contains(ownerId);
    }


    /**
     * E.g. base 10 with a reduction of 3 needs 7; the result never drops below 1, even for a
     * non-positive base or a large reduction.
     */
    public static int getBloodWolfKillsRequired(ServerPlayer player, int baseRequired) {
        int required = Math.max(1, baseRequired);
        if (hasActiveAugment(player, AugmentId.BLOOD_WOLF_MINOR_FEWER_KILLS)) {
            required -= Math.max(0, ZombiesConfig.INSTANCE.augmentBloodWolfMinorKillsReduction.get());
        }
        return Math.max(1, required);
    }

    public static void onLunaSpawned(ServerPlayer owner) {
        if (owner == null) {
            return;
        }
        BLOOD_WOLF_BABY_KILL_COUNTS.remove(owner.getUUID());
    }

    public static void onLunaDamagedEnemy(ServerPlayer owner, LivingEntity target) {
        if (owner == null || target == null) {
            return;
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_BLEED)) {
            applyBleed(owner, target, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedDurationSeconds.get(),
                    ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedIntervalTicks.get(),
                    ZombiesConfig.INSTANCE.augmentBloodWolfMajorBleedDamage.get().floatValue());
        }
    }

    public static void onLunaKill(ServerPlayer owner, LivingEntity killedEnemy) {
        if (owner == null || killedEnemy == null) {
            return;
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_BABY_WOLVES)) {
            // The count keeps rising across spawns; a wolf comes on every killsPerSpawn-th kill,
            // e.g. kills 3, 6 and 9 when the setting is 3.
            int kills = BLOOD_WOLF_BABY_KILL_COUNTS.merge(owner.getUUID(), 1, Integer::sum);
            int killsPerSpawn = Math.max(1, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfKillsPerSpawn.get());
            if (kills % killsPerSpawn == 0) {
                // The cap is held to 1 to 5. A kill at the cap still counts, and that spawn is
                // skipped, not deferred.
                int cap = Math.max(1, Math.min(5, ZombiesConfig.INSTANCE.augmentBloodWolfMajorBabyWolfCount.get()));
                long active = BABY_WOLVES.values().stream().filter(state -> state.ownerId().equals(owner.getUUID())).count();
                if (active < cap) {
                    spawnBabyWolf(owner, killedEnemy.position());
                }
            }
        }
        if (hasActiveAugment(owner, AugmentId.BLOOD_WOLF_MAJOR_LIFE_MEND)
                && owner.getRandom().nextDouble() * 100.0D < clampPercent(ZombiesConfig.INSTANCE.augmentBloodWolfMajorLifeMendChancePercent.get())) {
            // E.g. a base heal of 4 times 1.5 gives 6; a zero multiplier makes no orb.
            float heal = (float) (ZombiesConfig.INSTANCE.lightMendHealAmount.get()
                    * Math.max(0.0D, ZombiesConfig.INSTANCE.augmentBloodWolfMajorLifeMendHealMultiplier.get()));
            if (heal > 0.0F) {
                // The orb sits at 60% of the victim's height, uses the owner's dimension, and
                // expires 160 ticks (8 s) later.
                BLOOD_MEND_ORBS.add(new BloodMendOrbState(owner.getUUID(), owner.serverLevel().dimension(),
                        killedEnemy.position().add(0.0D, killedEnemy.getBbHeight() * 0.6D, 0.0D),
                        heal, owner.serverLevel().getGameTime() + 160L));
            }
        }
    }

}
