package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    public enum Tier {
        MAJOR, MINOR
    }

    /**
     * These ids mark luck-attribute modifiers that let the non-server side detect active augments.
     */
    private static final ResourceLocation SPEED_COLA_RELOAD_SPEED_MARKER_ID = PelvaRix.loc("augment_speed_cola_reload_speed_marker");
    private static final ResourceLocation DEADSHOT_RECOIL_MARKER_ID = PelvaRix.loc("augment_deadshot_recoil_marker");
    private static final ResourceLocation STAMIN_UP_SPRINT_FIRE_MARKER_ID =
            PelvaRix.loc("augment_stamin_up_sprint_fire_marker");

    /**
     * Keyed by player UUID. An entry stays until it is consumed.
     */
    private static final Map<UUID, Double> FIELD_UPGRADE_CHARGE_CREDITS = new HashMap<>();
    // Rotten flesh pickups spawned by the Turned augment, keyed by display entity UUID.
    private static final Map<UUID, TurnedFleshDrop> TURNED_FLESH_DROPS = new HashMap<>();

    private record TurnedFleshDrop(UUID entityId, UUID ownerId, ResourceKey<Level> dimension,
                                   long expiresAtTick) {
    }

    /**
     * The augment must be in an active game, enabled in config, backed by the owned perk and
     * selected for its tier.
     */
    public static boolean hasActiveAugment(ServerPlayer player, AugmentId augment) {
        if (player == null || augment == null || augment.perk() == null) {
            return false;
        }
        if (!isPlayerInActiveGame(player) || !isEnabled(augment) || !ZombiePerkManager.hasPerk(player, augment.perk())) {
            return false;
        }
        // Owning the perk is not enough. The augment counts only when it is the one selected for
        // that perk and tier.
        return getSelected(player, augment.perk(), augment.tier()) == augment;
    }

    public static boolean hasActiveAatAugment(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat,
            AugmentId augment
    ) {
        // The augment must belong to the given ammo type. Unlike perk augments, no perk ownership
        // is checked here.
        if (player == null || aat == null || augment == null || augment.aat() != aat) {
            return false;
        }
        if (!isPlayerInActiveGame(player) || !isEnabled(augment)) {
            return false;
        }
        return getAatSelected(player, aat, augment.tier()) == augment;
    }

    public static int getEnabledMask(ZombiePerkManager.PerkType perk, Tier tier) {
        AugmentId[] choices = getAugments(perk, tier);
        int mask = 0;
        // The loop stops at index 30 so the highest bit set is 1 << 30. The mask therefore stays
        // non-negative, and any augment past the 31st choice never appears in it.
        for (int i = 0; i < choices.length && i < 31; i++) {
            if (isEnabled(choices[i])) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    public static int getAatEnabledMask(TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        AugmentId[] choices = getAatAugments(aat, tier);
        int mask = 0;
        // Capped at 31 entries for the same reason as the perk mask: 1 << 31 would set the sign
        // bit.
        for (int i = 0; i < choices.length && i < 31; i++) {
            if (isEnabled(choices[i])) {
                mask |= (1 << i);
            }
        }
        return mask;
    }

    public static void restoreAfterReconnect(ServerPlayer player) {
        updateExtraHealthModifier(player);
        // The sprint-fire marker is re-applied according to whether the augment is still active
        // after reconnecting.
        updateMarkerModifier(
                player,
                STAMIN_UP_SPRINT_FIRE_MARKER_ID,
                hasActiveAugment(player, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE)
        );
    }

    public static boolean canFireWhileSprintingForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return hasActiveAugment(serverPlayer, AugmentId.STAMIN_UP_MAJOR_SPRINT_FIRE);
        }
        if (player == null) {
            return false;
        }
        // Off the server, the augment is signalled by a marker modifier on the luck attribute.
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(STAMIN_UP_SPRINT_FIRE_MARKER_ID) != null;
    }

    public static double getAatCooldownMultiplier(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat
    ) {
        if (player == null || aat == null) {
            return 1.0D;
        }
        return switch (aat) {
            // The multiplier is clamped to the range 0.05 to 1.0, so it can only shorten the
            // cooldown, never remove it. A config value of 0 becomes 0.05, and 1.3 becomes 1.0.
            case TURNED -> hasActiveAatAugment(player, aat, AugmentId.TURNED_MINOR_COOLDOWN)
                    ? Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMinorCooldownMultiplier.get()))
                    : 1.0D;
            case DEAD_WIRE -> hasActiveAatAugment(player, aat, AugmentId.DEAD_WIRE_MINOR_COOLDOWN)
                    ? Math.max(0.05D, Math.min(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorCooldownMultiplier.get()))
                    : 1.0D;
            default -> 1.0D;
        };
    }

    public static int getAatCooldownReductionTicks(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat
    ) {
        if (player == null || aat == null) {
            return 0;
        }
        if (aat == TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS
                && hasActiveAatAugment(player, aat, AugmentId.FIREWORKS_MINOR_COOLDOWN)) {
            double seconds = Math.max(0.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorCooldownReductionSeconds.get());
            // Seconds are turned into ticks at 20 per second, so 1.5 becomes 30 ticks. A negative
            // config value gives 0.
            return Math.max(0, (int) Math.round(seconds * 20.0D));
        }
        return 0;
    }

    public static float getAatTriggerChance(
            ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat,
            float baseChance
    ) {
        // The base chance is clamped before scaling and again after. With 0.4 and a multiplier of
        // 3, the product 1.2 is returned as 1.0.
        double chance = Math.max(0.0D, Math.min(1.0D, baseChance));
        if (aat == TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE
                && hasActiveAatAugment(player, aat, AugmentId.CRYO_FREEZE_MINOR_CHANCE)) {
            // The floor of 1.0 means the augment can never lower the trigger chance.
            chance *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentCryoFreezeMinorChanceMultiplier.get());
        }
        return (float) Math.max(0.0D, Math.min(1.0D, chance));
    }

    public static int getFireworksExtraWaves(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DURATION)) {
            return 0;
        }
        // Floored at 0, so a negative setting cannot take waves away.
        return Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMinorExtraWaves.get());
    }

    public static int getFireworksExtraKillsPerWave(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DAMAGE)) {
            return 0;
        }
        return Math.max(0, ZombiesConfig.INSTANCE.augmentFireworksMinorExtraKillsPerWave.get());
    }

    public static double getFireworksDurationMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DURATION)) {
            return 1.0D;
        }
        // Like the other boost multipliers here, this is floored at 1.0, so a config value below 1
        // leaves the effect as it is instead of weakening it.
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorDurationMultiplier.get());
    }

    public static double getFireworksDamageMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS, AugmentId.FIREWORKS_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentFireworksMinorDamageMultiplier.get());
    }

    public static double getTurnedDamageMultiplier(ServerPlayer player) {
        if (!hasActiveAatAugment(player, TwoByTwoModelBlock.AlternateAmmoType.TURNED, AugmentId.TURNED_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentTurnedMinorDamageMultiplier.get());
    }

    public static double getLightMendTravelSpeedMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_SPEED)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorSpeedMultiplier.get());
    }

    public static double getLightMendHealMultiplier(ServerPlayer owner, ServerPlayer recipient) {
        double multiplier = 1.0D;
        if (hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_HEAL)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorHealMultiplier.get());
        }
        // The positive max-health check keeps the division below from dividing by zero.
        if (recipient != null
                && recipient.getMaxHealth() > 0.0F
                && hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MAJOR_EMERGENCY_HEAL)) {
            // Percent becomes a fraction. A setting of 25 means 0.25, so a recipient at 5 of 20
            // health qualifies because the test is inclusive.
            double criticalFraction = ZombiesConfig.INSTANCE.augmentLightMendMajorEmergencyHealthPercent.get() / 100.0D;
            double currentFraction = recipient.getHealth() / recipient.getMaxHealth();
            if (currentFraction <= criticalFraction) {
                // The boosts stack by multiplying. A heal boost of 1.5 with an emergency boost of
                // 2 gives 3.
                multiplier *= Math.max(
                        1.0D,
                        ZombiesConfig.INSTANCE.augmentLightMendMajorEmergencyHealMultiplier.get()
                );
            }
        }
        return multiplier;
    }

    public static double getLightMendAbsorptionMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND, AugmentId.LIGHT_MEND_MINOR_HEAL)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentLightMendMinorAbsorptionMultiplier.get());
    }

    public static double getBlastFurnaceDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorDurationMultiplier.get());
    }

    public static double getBlastFurnaceSpreadRadiusMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_SPREAD)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorSpreadRadiusMultiplier.get());
    }

    public static int getBlastFurnaceExtraSpreadGenerations(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_SPREAD)) {
            return 0;
        }
        return Math.max(0, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorExtraSpreadGenerations.get());
    }

    public static double getBlastFurnaceDamageMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE, AugmentId.BLAST_FURNACE_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentBlastFurnaceMinorDamageMultiplier.get());
    }

    public static double getCryoDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE, AugmentId.CRYO_FREEZE_MINOR_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentCryoFreezeMinorDurationMultiplier.get());
    }

    public static double getDeadWireDurationMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, AugmentId.DEAD_WIRE_MINOR_STUN_DURATION)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorStunDurationMultiplier.get());
    }

    public static double getDeadWireDamageMultiplier(ServerPlayer owner) {
        if (!hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE, AugmentId.DEAD_WIRE_MINOR_DAMAGE)) {
            return 1.0D;
        }
        return Math.max(1.0D, ZombiesConfig.INSTANCE.augmentDeadWireMinorDamageMultiplier.get());
    }

    public static void addFieldUpgradeChargeCredit(ServerPlayer player, double amount) {
        if (player == null || amount <= 0.0D) {
            return;
        }
        // Credits add up across calls until consumed. Zero or negative amounts are ignored, so a
        // stored credit is always positive.
        FIELD_UPGRADE_CHARGE_CREDITS.merge(player.getUUID(), amount, Double::sum);
    }

    public static double consumeFieldUpgradeChargeCredit(ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        // Removing the entry means each credit is paid out once. A player with no entry gets 0.
        Double amount = FIELD_UPGRADE_CHARGE_CREDITS.remove(player.getUUID());
        return amount == null ? 0.0D : amount;
    }

    public static void spawnTurnedRottenFlesh(ServerPlayer owner, Vec3 position) {
        if (owner == null
                || position == null
                || !hasActiveAatAugment(owner, TwoByTwoModelBlock.AlternateAmmoType.TURNED, AugmentId.TURNED_MINOR_ROTTEN_FLESH)) {
            return;
        }

        double chance = clampPercent(ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshChancePercent.get());
        // The roll falls in [0, 100). A chance of 25 spawns the flesh only on rolls below 25,
        // about one time in four, and 0 never spawns it.
        if ((owner.getRandom().nextDouble() * 100.0D) >= chance) {
            return;
        }

        ServerLevel level = owner.serverLevel();
        // Entity creation can yield null, in which case nothing is spawned or tracked.
        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        display.getSlot(0).set(new ItemStack(Items.ROTTEN_FLESH));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(true);
        display.addTag("pelvarix_turned_reward");
        // Raised 0.45 blocks above the given position.
        display.setPos(position.x, position.y + 0.45D, position.z);

        // The drop is tracked only if the level accepted the entity, so the tick never chases a
        // display that was never added.
        if (level.addFreshEntity(display)) {
            // The expiry is 600 ticks of that level's game time, which is 30 seconds at 20 ticks
            // per second.
            TURNED_FLESH_DROPS.put(display.getUUID(), new TurnedFleshDrop(
                    display.getUUID(),
                    owner.getUUID(),
                    level.dimension(),
                    level.getGameTime() + 600L
            ));
        }
    }

    /**
     * Entries are removed through the iterator so the map can shrink during the loop without a
     * ConcurrentModificationException.
     */
    private static void tickTurnedFleshDrops(MinecraftServer server, long now) {
        Iterator<TurnedFleshDrop> it = TURNED_FLESH_DROPS.values().iterator();
        while (it.hasNext()) {
            TurnedFleshDrop drop = it.next();
            // If the dimension cannot be found, tracking stops. No entity is discarded in this
            // case.
            ServerLevel level = server.getLevel(drop.dimension());
            if (level == null) {
                it.remove();
                continue;
            }

            Entity raw = level.getEntity(drop.entityId());
            // The expiry check runs before the owner checks, so drops of offline or dead owners
            // still time out. Any entity found under the tracked UUID is discarded before the
            // entry is dropped.
            if (!(raw instanceof Display.ItemDisplay display) || display.isRemoved() || now >= drop.expiresAtTick()) {
                if (raw != null) {
                    raw.discard();
                }
                it.remove();
                continue;
            }

            ServerPlayer owner = server.getPlayerList().getPlayer(drop.ownerId());
            // The drop stays in place while its owner is offline, in another dimension or dead. It
            // neither spins nor shows particles until the owner is back or it expires.
            if (owner == null || owner.level() != level || !owner.isAlive()) {
                continue;
            }

            // The display turns 5 degrees per tick, one full turn every 72 ticks.
            display.setYRot(display.getYRot() + 5.0F);
            level.sendParticles(
                    ParticleTypes.HAPPY_VILLAGER,
                    display.getX(),
                    display.getY() + 0.15D,
                    display.getZ(),
                    1,
                    0.08D,
                    0.08D,
                    0.08D,
                    0.0D
            );

            // Only the owner can collect the flesh. Comparing squared distances (2.25) avoids a
            // square root for the 1.5-block radius.
            if (owner.distanceToSqr(display) <= (1.5D * 1.5D)) {
                // Hearts are converted to health points at two per heart, so 2 hearts heal 4. A
                // negative setting heals nothing.
                owner.heal(Math.max(0.0F, ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshHealHearts.get().floatValue() * 2.0F));
                int points = Math.max(0, ZombiesConfig.INSTANCE.augmentTurnedMinorRottenFleshPoints.get());
                if (points > 0) {
                    ZombiePlayerStats.addPoints(owner, points);
                }
                level.sendParticles(
                        ParticleTypes.HAPPY_VILLAGER,
                        display.getX(),
                        display.getY() + 0.25D,
                        display.getZ(),
                        8,
                        0.2D,
                        0.2D,
                        0.2D,
                        0.03D
                );
                // Discarding and untracking together stop the same pickup from paying out twice.
                display.discard();
                it.remove();
            }
        }
    }

    public static double getSpeedColaReloadSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_RELOAD_SPEED)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadSpeedMultiplier.get())
                : 1.0D;
    }

    /**
     * Off the server, the check goes through the luck-attribute marker. The multiplier itself
     * comes from the local config copy.
     */
    public static double getSpeedColaReloadSpeedMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return getSpeedColaReloadSpeedMultiplier(serverPlayer);
        }
        if (player == null) {
            return 1.0D;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(SPEED_COLA_RELOAD_SPEED_MARKER_ID) != null
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorReloadSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getDeadshotRecoilMultiplierForCurrentSide(LivingEntity player) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Unlike the boost multipliers, this one is floored at 0 and not capped at 1. Values
            // below 1 reduce recoil, and values above 1 increase it.
            return hasActiveAugment(serverPlayer, AugmentId.DEADSHOT_MINOR_RECOIL)
                    ? Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get())
                    : 1.0D;
        }
        if (player == null) {
            return 1.0D;
        }
        AttributeInstance luck = player.getAttribute(Attributes.LUCK);
        return luck != null && luck.getModifier(DEADSHOT_RECOIL_MARKER_ID) != null
                ? Math.max(0.0D, ZombiesConfig.INSTANCE.augmentDeadshotMinorRecoilMultiplier.get())
                : 1.0D;
    }

    /**
     * Both swap boosts multiply together. Multipliers of 1.5 and 1.2 give 1.8.
     */
    public static double getSpeedColaWeaponSwapMultiplier(ServerPlayer player) {
        double multiplier = 1.0D;
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_WEAPON_SWAP)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorWeaponSwapMultiplier.get());
        }
        if (hasActiveAugment(player, AugmentId.MULE_KICK_MINOR_SWAP_SPEED)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentMuleKickMinorSwapSpeedMultiplier.get());
        }
        return multiplier;
    }

    public static double getMysteryBoxRollSpeedMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.SPEED_COLA_MINOR_BOX_SPEED)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMinorMysteryBoxSpeedMultiplier.get())
                : 1.0D;
    }

    public static double getFieldUpgradeRechargeMultiplier(ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        double multiplier = 1.0D;
        if (hasActiveAugment(player, AugmentId.SPEED_COLA_MAJOR_FIELD_RECHARGE)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentSpeedColaMajorFieldRechargeMultiplier.get());
        }
        // The Vulture boost applies only while the player is inside a vulture cloud, on top of any
        // Speed Cola boost.
        if (hasActiveAugment(player, AugmentId.VULTURE_AID_MAJOR_CLOUD_FIELD_RECHARGE)
                && ZombiePerkManager.isProtectedByVultureCloud(player)) {
            multiplier *= Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMajorCloudFieldRechargeMultiplier.get());
        }
        return multiplier;
    }

    public static double getVulturePickupReachMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MINOR_PICKUP_REACH)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMinorPickupReachMultiplier.get())
                : 1.0D;
    }

    public static double getVultureCriticalSalvageMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MINOR_CRITICAL_SALVAGE)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMinorCriticalSalvageMultiplier.get())
                : 1.0D;
    }

    public static double getVultureWonderAmmoMultiplier(ServerPlayer player) {
        return hasActiveAugment(player, AugmentId.VULTURE_AID_MAJOR_WONDER_AMMO)
                ? Math.max(1.0D, ZombiesConfig.INSTANCE.augmentVultureAidMajorWonderAmmoMultiplier.get())
                : 1.0D;
    }

}
