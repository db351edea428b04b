package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "pelvarix")

public final class TaczCompatibility {
    /**
     * Snapshot of a player's last recorded alternate-ammo shot, including pack level,
     * wonder-weapon flag and firing tick.
     */
    private record LastFiredGun(UUID weaponId, ResourceLocation gunId, int packLevel, boolean wonderWeapon,
            long firedAtTick) {
    }

    /**
     * Holds what a turned enemy had before turning, such as name, attack damage and max health,
     * along with its owner, dimension and expiry tick.
     */
    private record TurnedState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
            Component originalCustomName, boolean originalCustomNameVisible, double originalAttackDamage,
            double originalMaxHealth, boolean applyTurnedAugments) {
    }

    private static Method getGunIdMethod;
    private static Method getFireModeMethod;
    private static Method getCommonGunIndexMethod;

    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    /**
     * Client and server keep separate timestamps for the same shooter UUID, so their adjusted
     * values are stored in separate maps. One side's value must never match against the other
     * side's timestamp.
     */
    private static final Map<UUID, Long> DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();

    /**
     * TaCZ events are handled as Object and read through reflection, so this class never names
     * TaCZ event types directly.
     */
    private static void applyDoubleTapFireRate(Object event) {

        try {
            // Shorten TaCZ's fire cooldown by moving the shooter's last shot timestamp back.
            // The adjusted value is remembered per shooter so the same shot is not shortened twice.
            if (isEventCanceled(event)) {
                return;
            }

            Object shooter = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);

            if (!(shooter instanceof LivingEntity livingShooter) || !(rawStack instanceof ItemStack gunItem)) {
                return;
            }

            double multiplier = 1.0;
            if (livingShooter instanceof ServerPlayer player) {
                if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                    return;
                }
                multiplier = ZombiePerkManager.getDoubleTapFireRateMultiplier(player);
            } else if (livingShooter instanceof Player) {
                // Client side: derive the multiplier from the Double Tap attack-speed modifier,
                // falling back to the configured multiplier.
                boolean hasDoubleTapPerk = ClientZombiesData.getPerkNames().stream()
                        .anyMatch(perkId -> perkId != null && perkId.toLowerCase(Locale.ROOT)
                                .replaceAll("[^a-z0-9]", "").startsWith("doubletap"));
                if (hasDoubleTapPerk) {
                    AttributeInstance attackSpeed = livingShooter.getAttribute(Attributes.ATTACK_SPEED);
                    AttributeModifier modifier = attackSpeed == null ? null
                            : attackSpeed.getModifier(PelvaRix.loc("perk_double_tap_attack_speed"));
                    // A modifier amount of 0.25 gives a multiplier of 1.25. Negative amounts are
                    // clamped to 1.0, which means no change.
                    multiplier = modifier == null
                            ? ZombiesConfig.INSTANCE.doubleTapFireRateMultiplier.get()
                            : Math.max(1.0, 1.0 + modifier.amount());
                }
            }
            // A multiplier of 1.0 or less would give a zero or negative offset, so the shot is
            // left alone.
            if (multiplier <= 1.0) {
                return;
            }

            Object gun = getIGun(gunItem);
            if (gun == null) {
                return;
            }

            ResourceLocation gunId = (ResourceLocation) getGunIdMethod.invoke(gun, gunItem);
            Object indexOptional = getCommonGunIndexMethod.invoke(null, gunId);
            if (!(indexOptional instanceof Optional<?> optional) || optional.isEmpty()) {
                return;
            }

            Object gunIndex = optional.get();
            Object gunData;
            // The gun index exposes its data under one of two method names. getData is tried when
            // getGunData does not exist.
            try {
                gunData = gunIndex.getClass().getMethod("getGunData").invoke(gunIndex);
            } catch (NoSuchMethodException ignored) {
                gunData = gunIndex.getClass().getMethod("getData").invoke(gunIndex);
            }

            Object fireMode = getFireModeMethod.invoke(gun, gunItem);
            long shootInterval = 0L;
            // The first public three-argument getShootInterval is used. If none is found the
            // interval stays 0 and nothing changes.
            for (Method method : gunData.getClass().getMethods()) {
                if (method.getName().equals("getShootInterval") && method.getParameterCount() == 3) {
                    shootInterval = ((Number) method.invoke(gunData, livingShooter, fireMode, gunItem)).longValue();
                    break;
                }
            }
            if (shootInterval <= 0L) {
                return;
            }

            // The offset makes the effective interval equal to shootInterval divided by the
            // multiplier. For example, an interval of 100 with a multiplier of 1.25 gives
            // round(100 * (1 - 0.8)) = 20, so the next shot is allowed after 80.
            long timestampOffset = Math.max(0L, Math.round(shootInterval * (1.0 - 1.0 / multiplier)));
            if (timestampOffset <= 0L) {
                return;
            }

            UUID shooterId = livingShooter.getUUID();
            // On the client only the local player's own holder is adjusted. Other players seen on
            // the client are skipped.
            if (livingShooter.level().isClientSide()) {
                Class<?> localPlayerClass = Class.forName("net.minecraft.client.player.LocalPlayer");
                if (!localPlayerClass.isInstance(livingShooter)) {
                    return;
                }

                Class<?> clientOperatorClass = Class
                        .forName("com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator");
                Object clientOperator = clientOperatorClass.getMethod("fromLocalPlayer", localPlayerClass)
                        .invoke(null, livingShooter);
                Object clientHolder = clientOperatorClass.getMethod("getDataHolder").invoke(clientOperator);
                Field timestampField = clientHolder.getClass().getField("clientShootTimestamp");
                long currentTimestamp = timestampField.getLong(clientHolder);
                Long previousTimestamp = DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.get(shooterId);
                // If the timestamp still holds the value written last time, this shot was already
                // shortened. Subtracting again would stack the reduction.
                if (previousTimestamp != null && currentTimestamp == previousTimestamp) {
                    return;
                }

                long adjusted = currentTimestamp - timestampOffset;
                timestampField.setLong(clientHolder, adjusted);
                DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.put(shooterId, adjusted);
                return;
            }

            Class<?> operatorClass = Class.forName("com.tacz.guns.api.entity.IGunOperator");
            Object operator = operatorClass.getMethod("fromLivingEntity", LivingEntity.class).invoke(null,
                    livingShooter);
            Object holder = operatorClass.getMethod("getDataHolder").invoke(operator);
            Field timestampField = holder.getClass().getField("shootTimestamp");
            long currentTimestamp = timestampField.getLong(holder);
            Long previousTimestamp = DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.get(shooterId);
            // The server holder gets the same once-per-shot guard as the client holder. Each side
            // remembers its adjusted value in its own map.
            if (previousTimestamp != null && currentTimestamp == previousTimestamp) {
                return;
            }

            long adjusted = currentTimestamp - timestampOffset;
            timestampField.setLong(holder, adjusted);
            DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.put(shooterId, adjusted);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            PelvaRix.LOGGER.debug("Unable to apply Double Tap TaCZ fire-rate multiplier.", exception);
        }
    }

    private static void recordFiredAlternateAmmoGun(Object event) {
        try {
            if (isEventCanceled(event)) {
                return;
            }

            Object shooterObject = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            // Only stacks with an alternate ammo type are recorded. Other guns leave the player's
            // previous entry in place.
            if (!(shooterObject instanceof ServerPlayer shooter) || !(rawStack instanceof ItemStack fired)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(shooter.getUUID())
                    || TwoByTwoModelBlock.getAlternateAmmoType(fired) == null) {
                return;
            }

            UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(fired);
            ResourceLocation gunId = getTaczGunId(fired);
            if (gunId == null) {
                return;
            }

            // Remember which weapon the player fired last, with its Pack-a-Punch level and wonder-weapon status.
            LAST_FIRED_GUNS.put(shooter.getUUID(), new LastFiredGun(weaponId, gunId,
                    TwoByTwoModelBlock.getPackAPunchLevel(fired),
                    MysteryBoxManager.isDefinedWonderWeapon(shooter, fired),
                    shooter.serverLevel().getGameTime()));
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not record the TaCZ gun used for an AAT shot.", exception);
        }
    }

    private static void preventZombiesMatchGlassDamage(Object event) {
        try {
            Object ammoObject = event.getClass().getMethod("getAmmo").invoke(event);
            if (!(ammoObject instanceof Projectile bullet)
                    || !(bullet.getOwner() instanceof ServerPlayer shooter)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(shooter.getUUID())) {
                return;
            }
            Object stateObject = event.getClass().getMethod("getState").invoke(event);
            if (!(stateObject instanceof BlockState state) || !isGlassBlock(state)) {
                return;
            }

            // The hit is canceled and the bullet is removed, so the glass survives and the
            // projectile goes no further.
            setEventCanceled(event, true);
            bullet.discard();
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not protect glass from a TaCZ bullet hit.", exception);
        }
    }

    private static boolean isGlassBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Any block whose path contains "glass" counts, including panes and coloured variants.
        return id != null && id.getPath().contains("glass");
    }

    private static void rememberTestDummyGunAttacker(Object event) {
        try {
            Object hurtEntity = event.getClass().getMethod("getHurtEntity").invoke(event);
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            if (hurtEntity instanceof LivingEntity target
                    && target.getTags().contains("zombies_test_dummy")
                    && attacker instanceof ServerPlayer player) {
                ZombieDamageIndicatorManager.rememberExplicitAttacker(target, player);
            }
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not capture TaCZ Test Dummy shooter.", exception);
        }
    }

    private static void applyPackAPunchDamageAndAlternateAmmo(Object event) {
        try {
            Object hurtEntity = event.getClass().getMethod("getHurtEntity").invoke(event);
            // Wall-buy frames are protected before any attacker or match check, so they are
            // shielded even outside a game.
            if (hurtEntity instanceof ItemFrame frame
                    && ZombieWallBuyInteractionHandler.isWallBuyFrame(frame)) {
                setEventCanceled(event, true);
                return;
            }
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            if (!(attacker instanceof ServerPlayer player)
                    || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }
            // Only other in-game players are protected. A player hitting themselves, or someone
            // outside the match, is not blocked here.
            if (hurtEntity instanceof ServerPlayer hurtPlayer
                    && !hurtPlayer.getUUID().equals(player.getUUID())
                    && ZombieLobbyManager.isPlayerInGame(hurtPlayer.getUUID())) {
                // No friendly fire between players in the match.
                setEventCanceled(event, true);
                return;
            }
            if (hurtEntity instanceof Painting) {
                // Bullets never affect paintings.
                setEventCanceled(event, true);
                return;
            }
            // Player bullets never damage an enemy that alternate ammo has turned.
            if (hurtEntity instanceof Entity turnedEntity && isAlternateAmmoTurned(turnedEntity)) {
                setEventCanceled(event, true);
                return;
            }

            ResourceLocation eventGunId = getEventGunId(event);
            ItemStack weapon = resolveFiredWeapon(player, eventGunId);
            int packLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
            // The Death Machine always scales damage as Pack-a-Punch level 3, whatever level is
            // stored on the stack.
            if (ZombieWeaponAmmoManager.isDeathMachineWeapon(weapon)) {
                packLevel = 3;
            }
            if (packLevel > 0) {
                // Pack-a-Punch scaling runs before the cancel check. Damage is therefore scaled
                // even on an event another step has already canceled.
                float actual = ((Number) event.getClass().getMethod("getBaseAmount").invoke(event)).floatValue();
                event.getClass().getMethod("setBaseAmount", float.class).invoke(event,
                        actual * TwoByTwoModelBlock.getDamageMultiplier(packLevel));
            }
            // Alternate ammo and elemental pop only fire for hits that will actually land.
            if (isEventCanceled(event)) {
                return;
            }

            if (hurtEntity instanceof LivingEntity target && isZombiesDamageTarget(target)) {
                tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.HIT);
                tryTriggerElementalPop(player, target);
            }
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not apply Pack-a-Punch/AAT TaCZ hit behavior.", exception);
        }
    }

    private static void handleAlternateAmmoKill(Object event) {
        try {
            Object attacker = event.getClass().getMethod("getAttacker").invoke(event);
            Object killedEntity = event.getClass().getMethod("getKilledEntity").invoke(event);
            if (!(attacker instanceof ServerPlayer player) || !(killedEntity instanceof LivingEntity target)
                    || !isZombiesDamageTarget(target) || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }

            ResourceLocation eventGunId = getEventGunId(event);
            ItemStack weapon = resolveFiredWeapon(player, eventGunId);
            ZombieAugmentManager.onGunKill(player, weapon, target);
            tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.KILL);
        } catch (ReflectiveOperationException exception) {
            PelvaRix.LOGGER.debug("Could not apply a TaCZ AAT kill effect.", exception);
        }
    }

    /**
     * Runs at LOWEST priority, after every higher-priority listener for this damage event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMeleeAlternateAmmoHit(LivingIncomingDamageEvent event) {
        // A direct entity equal to the player means a melee hit. Projectile hits come through the
        // TaCZ handlers instead.
        if (!(event.getEntity() instanceof LivingEntity target) || !isZombiesDamageTarget(target)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        // Only valid melee weapons can trigger alternate ammo.
        ItemStack weapon = player.getMainHandItem();
        if (!TwoByTwoModelBlock.isValidAlternateAmmoMeleeWeapon(weapon)) {
            return;
        }
        tryTriggerAlternateAmmo(player, weapon, target, TwoByTwoModelBlock.AlternateAmmoTrigger.HIT);
        tryTriggerElementalPopFromMelee(player, target);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMeleeAlternateAmmoKill(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getSource().getDirectEntity() != player
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        // Only valid melee weapons can trigger alternate ammo.
        ItemStack weapon = player.getMainHandItem();
        if (!TwoByTwoModelBlock.isValidAlternateAmmoMeleeWeapon(weapon)) {
            return;
        }
        tryTriggerAlternateAmmo(player, weapon, victim, TwoByTwoModelBlock.AlternateAmmoTrigger.KILL);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTurnedAlternateAmmoKill(LivingDeathEvent event) {
        // Kills of turned enemies are excluded, and the killer must itself be turned. Points go to
        // the player who owns the turned enemy.
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || isAlternateAmmoTurned(victim)) {
            return;
        }
        Entity source = event.getSource().getEntity();
        if (source == null || !isAlternateAmmoTurned(source)) {
            return;
        }
        TurnedState state = TURNED_ENEMIES.get(source.getUUID());
        // The turned check alone does not prove a map entry exists, so a missing state awards
        // nothing.
        if (state != null && victim.level() instanceof ServerLevel turnedUserLevel) {
            awardAlternateAmmoKillPoints(turnedUserLevel, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.TURNED);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlastFurnaceBurnKill(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || isAlternateAmmoTurned(victim) || !event.getSource().is(DamageTypes.ON_FIRE)
                || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // Only the first burning state that matches the victim and its dimension awards points.
        // Later matching owners get nothing.
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            if (!state.keepBurning || !state.entityId.equals(victim.getUUID())
                    || !state.dimension.equals(level.dimension())) {
                continue;
            }
            awardAlternateAmmoKillPoints(level, state.ownerId, TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE);
            return;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeadWireStunnedEnemyDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim) || !isZombiesDamageTarget(victim)
                || !(victim.level() instanceof ServerLevel level) || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        long now = level.getGameTime();
        // Several Dead Wire states from one owner on the same victim grant only one credit. States
        // expiring on this exact tick still count.
        Set<UUID> rewardedOwners = new HashSet<>();
        for (TimedDamageState state : TIMED_DAMAGE_STATES) {
            // Credit each owner at most once, and only while the Dead Wire state is still active.
            if (state.type != TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE
                    || !state.entityId.equals(victim.getUUID())
                    || !state.dimension.equals(level.dimension()) || state.expiresAtTick < now
                    || !rewardedOwners.add(state.ownerId)) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
            if (owner != null && ZombieLobbyManager.isPlayerInGame(owner.getUUID())
                    && ZombieAugmentManager.hasActiveAatAugment(owner,
                            TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE,
                            ZombieAugmentManager.AugmentId.DEAD_WIRE_MAJOR_FIELD_RECHARGE)) {
                // A negative configured amount is clamped to zero, so this can never remove
                // charge.
                ZombieAugmentManager.addFieldUpgradeChargeCredit(owner,
                        Math.max(0.0,
                                ZombiesConfig.INSTANCE.augmentDeadWireMajorFieldRechargeAmount
                                        .get()));
            }
        }
    }
}
