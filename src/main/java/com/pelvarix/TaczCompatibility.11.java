package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Reflective compatibility layer for the TaCZ gun mod: runtime cleanup, player resolution,
 * gun attachment locking, and the lookup and rolling of TaCZ attachments for Mystery Box weapons.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    /**
     * The fields below are filled by the reflective lookups and stay null when TaCZ or a member is
     * absent. Callers must check the resolve methods before invoking them.
     */
    private static Class<?> iGunClass;
    private static Method setAttachmentLockMethod;
    private static boolean taczAttachmentLookupAttempted;
    private static Class<?> attachmentTypeClass;
    private static Method getAllCommonAttachmentIndexMethod;
    private static Method commonAttachmentIndexGetTypeMethod;
    private static Method attachmentBuilderCreateMethod;
    private static Method attachmentBuilderSetIdMethod;
    private static Method attachmentBuilderBuildMethod;
    private static Method allowAttachmentTypeMethod;
    private static Method allowAttachmentMethod;
    private static Method installAttachmentMethod;
    private static Method getAttachmentMethod;
    /**
     * Maps AttachmentType constant names (all but NONE) to the enum constants, so slot names can
     * be turned into the values TaCZ expects.
     */
    private static final Map<String, Object> ATTACHMENT_TYPES = new HashMap<>();

    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS = new HashMap<>();
    private static final Map<AlternateAmmoCooldownKey, Long> ALTERNATE_AMMO_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Long> ELEMENTAL_POP_COOLDOWNS = new HashMap<>();
    private static final Map<ElementalPopMeleeHitKey, Long> ELEMENTAL_POP_MELEE_ROLL_TICKS = new HashMap<>();
    /**
     * Nesting counter for alternate-ammo damage; reset to 0 when the runtime is cleared.
     */
    private static int ALTERNATE_AMMO_DAMAGE_DEPTH = 0;

    private static final List<TimedDamageState> TIMED_DAMAGE_STATES = new ArrayList<>();
    private static final Map<UUID, TurnedState> TURNED_ENEMIES = new HashMap<>();
    private static final Map<UUID, Set<UUID>> TURNED_CHILDREN_BY_PARENT = new HashMap<>();
    private static final Map<UUID, UUID> TURNED_PARENT_BY_CHILD = new HashMap<>();
    private static final Map<UUID, TurnedCooldownState> TURNED_PENDING_COOLDOWNS = new HashMap<>();
    private static final List<FireworkBarrageState> FIREWORK_BARRAGES = new ArrayList<>();
    private static final List<CryoFreezeFieldState> CRYO_FREEZE_FIELDS = new ArrayList<>();
    private static final Map<UUID, HealingOrbState> HEALING_ORBS = new HashMap<>();
    private static final List<FireworkFlareState> FIREWORK_FLARES = new ArrayList<>();
    private static final List<FireworkWheelState> FIREWORK_WHEELS = new ArrayList<>();
    private static final List<ElectricOrbState> DEAD_WIRE_ORBS = new ArrayList<>();
    private static final List<LightningStormState> DEAD_WIRE_LIGHTNING_STORMS = new ArrayList<>();
    private static final List<FirePoolState> BLAST_FIRE_POOLS = new ArrayList<>();
    private static final Map<UUID, CryoAffectedState> CRYO_AFFECTED = new HashMap<>();
    private static final Set<UUID> CRYO_SHATTER_GUARD = new HashSet<>();

    /**
     * Keeps the entity's name, visibility and attribute values from before it was turned, so
     * restoreTurnedIdentity can put them back.
     */
    private record TurnedState(UUID entityId, UUID ownerId, ResourceKey<Level> dimension, long expiresAtTick,
            Component originalCustomName, boolean originalCustomNameVisible, double originalAttackDamage,
            double originalMaxHealth, boolean applyTurnedAugments) {}

    private record HealingOrbState(UUID displayId, UUID targetPlayerId, UUID ownerId, ResourceKey<Level> dimension,
            long expiresAtTick, Set<UUID> damagedEnemies) {}

    /**
     * Restores turned entities and removes orb displays before clearing the maps, because these
     * states are the only record of which entity IDs to look up.
     */
    private static void clearAlternateAmmoRuntime(MinecraftServer server) {
        if (LAST_FIRED_GUNS.isEmpty()
                && ALTERNATE_AMMO_COOLDOWNS.isEmpty()
                && ELEMENTAL_POP_COOLDOWNS.isEmpty()
                && TIMED_DAMAGE_STATES.isEmpty()
                && TURNED_ENEMIES.isEmpty()
                && TURNED_PENDING_COOLDOWNS.isEmpty()
                && FIREWORK_BARRAGES.isEmpty()
                && FIREWORK_FLARES.isEmpty()
                && FIREWORK_WHEELS.isEmpty()
                && DEAD_WIRE_ORBS.isEmpty()
                && DEAD_WIRE_LIGHTNING_STORMS.isEmpty()
                && BLAST_FIRE_POOLS.isEmpty()
                && CRYO_FREEZE_FIELDS.isEmpty()
                && CRYO_AFFECTED.isEmpty()
                && HEALING_ORBS.isEmpty()) {
            return;
        }
        for (TurnedState state : TURNED_ENEMIES.values()) {
            // An entity in a dimension that is not loaded, or an entity not found in its level, is
            // skipped. Its turned identity is then not restored.
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }
            Entity entity = level.getEntity(state.entityId());
            if (entity != null) {
                restoreTurnedIdentity(entity, state);
            }
        }
        for (HealingOrbState state : HEALING_ORBS.values()) {
            ServerLevel level = server.getLevel(state.dimension());
            if (level == null) {
                continue;
            }
            Entity display = level.getEntity(state.displayId());
            if (display != null) {
                display.discard();
            }
        }
        // Clears every runtime collection and resets the damage depth, so nothing carries over to
        // later play.
        LAST_FIRED_GUNS.clear();
        DOUBLE_TAP_SERVER_ADJUSTED_TIMESTAMPS.clear();
        DOUBLE_TAP_CLIENT_ADJUSTED_TIMESTAMPS.clear();
        ALTERNATE_AMMO_COOLDOWNS.clear();
        ELEMENTAL_POP_COOLDOWNS.clear();
        ELEMENTAL_POP_MELEE_ROLL_TICKS.clear();
        TIMED_DAMAGE_STATES.clear();
        TURNED_ENEMIES.clear();
        TURNED_CHILDREN_BY_PARENT.clear();
        TURNED_PARENT_BY_CHILD.clear();
        TURNED_PENDING_COOLDOWNS.clear();
        FIREWORK_BARRAGES.clear();
        FIREWORK_FLARES.clear();
        FIREWORK_WHEELS.clear();
        DEAD_WIRE_ORBS.clear();
        DEAD_WIRE_LIGHTNING_STORMS.clear();
        BLAST_FIRE_POOLS.clear();
        CRYO_FREEZE_FIELDS.clear();
        CRYO_AFFECTED.clear();
        CRYO_SHATTER_GUARD.clear();
        HEALING_ORBS.clear();
        ALTERNATE_AMMO_DAMAGE_DEPTH = 0;
    }

    /**
     * Resolution order is the attacker, then the direct entity, then the owner of a projectile.
     * Returns null when none of them is a ServerPlayer.
     */
    private static ServerPlayer resolvePlayer(DamageSource source) {
        Entity sourceEntity = source.getEntity();
        if (sourceEntity instanceof ServerPlayer player) {
            return player;
        }
        Entity directEntity = source.getDirectEntity();
        if (directEntity instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    /**
     * Wraps each value as a FloatTag, keeping argument order. No arguments gives an empty list.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    public static boolean lockAttachments(ItemStack gunStack) {
        return setGameAttachmentLock(gunStack, true);
    }

    /**
     * Locking is always attempted. Unlocking only goes ahead on stacks that carry this mod's
     * marker, so locks set some other way are left in place.
     */
    public static boolean setGameAttachmentLock(ItemStack gunStack, boolean locked) {
        if (gunStack == null || gunStack.isEmpty() || !resolveTaczApi() || setAttachmentLockMethod == null) {
            return false;
        }
        Object gun = getIGun(gunStack);
        if (gun == null) {
            return false;
        }
        // Only locks that carry the game's marker tag may be lifted again here.
        CustomData marker = gunStack.get(DataComponents.CUSTOM_DATA);
        boolean managed = marker != null && marker.copyTag().getBoolean("pelvarix_game_attachment_lock");
        if (!locked && !managed) {
            return false;
        }
        try {
            // The marker is written only after the TaCZ call returns. A failed lock therefore
            // never leaves a marker behind.
            setAttachmentLockMethod.invoke(gun, gunStack, locked);
            CustomData.update(DataComponents.CUSTOM_DATA, gunStack, tag -> {
                if (locked) {
                    tag.putBoolean("pelvarix_game_attachment_lock", true);
                } else {
                    tag.remove("pelvarix_game_attachment_lock");
                }
            });
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug(
                    "Could not {} TaCZ attachment editing for a Zombies weapon.",
                    locked ? "lock" : "unlock",
                    error);
            return false;
        }
    }

    /**
     * Reports only the marker tag, not TaCZ's own lock state.
     */
    public static boolean hasGameAttachmentLockMarker(ItemStack gunStack) {
        if (gunStack == null || gunStack.isEmpty()) {
            return false;
        }
        CustomData marker = gunStack.get(DataComponents.CUSTOM_DATA);
        return marker != null && marker.copyTag().getBoolean("pelvarix_game_attachment_lock");
    }

    /**
     * Rolls each slot independently and fills only empty slots that the gun accepts. Returns how
     * many attachments were installed, and 0 when the feature is off or TaCZ cannot be used.
     */
    public static int applyRandomMysteryBoxAttachments(ServerPlayer player, ItemStack gunStack) {
        if (player == null || gunStack == null || gunStack.isEmpty()
                || !ZombiesConfig.INSTANCE.mysteryBoxTaczAttachmentsEnabled.get()
                || !isTaczGun(gunStack)
                || !resolveTaczAttachmentApi()) {
            return 0;
        }
        Object gun = getIGun(gunStack);
        if (gun == null) {
            return 0;
        }
        int installed = 0;
        // These names must match AttachmentType constant names, because they key ATTACHMENT_TYPES.
        // A name with no constant is skipped below.
        String[] slotNames = new String[] {"SCOPE", "MUZZLE", "STOCK", "GRIP", "LASER", "EXTENDED_MAG"};
        for (String slotName : slotNames) {
            double chance = mysteryBoxAttachmentChancePercent(slotName);
            // The roll passes when it is below the configured percent. For example, 25 passes when
            // nextDouble() is under 0.25. A value of 100 or more always passes, and 0 or less
            // never does.
            if (chance <= 0.0 || player.serverLevel().random.nextDouble() * 100.0 >= chance) {
                continue;
            }
            Object attachmentType = ATTACHMENT_TYPES.get(slotName);
            if (attachmentType == null) {
                continue;
            }
            try {
                boolean typeAllowed = (boolean) allowAttachmentTypeMethod.invoke(gun, gunStack, attachmentType);
                if (!typeAllowed) {
                    continue;
                }
                Object provider = player.serverLevel().registryAccess();
                Object current = getAttachmentMethod.invoke(gun, provider, gunStack, attachmentType);
                // A slot that already holds an attachment is never replaced.
                if (current instanceof ItemStack currentStack && !currentStack.isEmpty()) {
                    continue;
                }
                List<ItemStack> compatible = new ArrayList<>();
                for (ResourceLocation attachmentId : getAttachmentIdsForType(attachmentType)) {
                    ItemStack attachmentStack = buildTaczAttachment(attachmentId);
                    if (attachmentStack.isEmpty()) {
                        continue;
                    }
                    boolean allowed = (boolean) allowAttachmentMethod.invoke(gun, gunStack, attachmentStack);
                    if (allowed) {
                        compatible.add(attachmentStack);
                    }
                }
                if (compatible.isEmpty()) {
                    continue;
                }
                // Every compatible candidate has the same chance of being picked.
                ItemStack selected = compatible.get(player.serverLevel().random.nextInt(compatible.size()));
                installAttachmentMethod.invoke(gun, provider, gunStack, selected);
                installed++;
            } catch (ReflectiveOperationException | RuntimeException error) {
                PelvaRix.LOGGER.debug("Could not roll TaCZ Mystery Box attachment slot {}.", slotName, error);
            }
        }
        return installed;
    }

    private static double mysteryBoxAttachmentChancePercent(String slotName) {
        return switch (slotName) {
            case "SCOPE" -> ZombiesConfig.INSTANCE.mysteryBoxTaczScopeChancePercent.get();
            case "MUZZLE" -> ZombiesConfig.INSTANCE.mysteryBoxTaczMuzzleChancePercent.get();
            case "STOCK" -> ZombiesConfig.INSTANCE.mysteryBoxTaczStockChancePercent.get();
            case "GRIP" -> ZombiesConfig.INSTANCE.mysteryBoxTaczGripChancePercent.get();
            case "LASER" -> ZombiesConfig.INSTANCE.mysteryBoxTaczLaserChancePercent.get();
            case "EXTENDED_MAG" -> ZombiesConfig.INSTANCE.mysteryBoxTaczExtendedMagChancePercent.get();
            default -> 0.0;
        };
    }

    /**
     * Returns the IDs of visible attachments whose type is wantedType. Returns an empty list when
     * the index is not Iterable.
     */
    private static List<ResourceLocation> getAttachmentIdsForType(Object wantedType) throws ReflectiveOperationException {
        List<ResourceLocation> ids = new ArrayList<>();
        Object rawEntries = getAllCommonAttachmentIndexMethod.invoke(null);
        if (!(rawEntries instanceof Iterable<?> entries)) {
            return ids;
        }
        for (Object rawEntry : entries) {
            if (!(rawEntry instanceof Map.Entry<?, ?> entry)
                    || !(entry.getKey() instanceof ResourceLocation attachmentId)
                    || entry.getValue() == null) {
                continue;
            }
            Object index = entry.getValue();
            Object type = commonAttachmentIndexGetTypeMethod.invoke(index);
            // Identity comparison works here because enum constants are singletons.
            if (type != wantedType) {
                continue;
            }
            try {
                // If getPojo or isHidden cannot be found, the entry is treated as visible and
                // kept.
                Object pojo = index.getClass().getMethod("getPojo").invoke(index);
                if (pojo != null) {
                    Object hidden = pojo.getClass().getMethod("isHidden").invoke(pojo);
                    if (hidden instanceof Boolean hiddenBoolean && hiddenBoolean) {
                        continue;
                    }
                }
            } catch (ReflectiveOperationException ignored) {
            }
            ids.add(attachmentId);
        }
        return ids;
    }

    /**
     * Returns EMPTY on any failure, and callers skip empty stacks.
     */
    private static ItemStack buildTaczAttachment(ResourceLocation attachmentId) {
        if (attachmentId == null || !resolveTaczAttachmentApi()) {
            return ItemStack.EMPTY;
        }
        try {
            Object builder = attachmentBuilderCreateMethod.invoke(null);
            // Uses whatever setId returns as the builder for the build call.
            builder = attachmentBuilderSetIdMethod.invoke(builder, attachmentId);
            Object built = attachmentBuilderBuildMethod.invoke(builder);
            return built instanceof ItemStack stack ? stack : ItemStack.EMPTY;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Runs the lookup once. Later calls only report whether all members were found, so a failure
     * stays cached until restart.
     */
    private static synchronized boolean resolveTaczAttachmentApi() {
        if (taczAttachmentLookupAttempted) {
            return attachmentTypeClass != null
                    && getAllCommonAttachmentIndexMethod != null
                    && commonAttachmentIndexGetTypeMethod != null
                    && attachmentBuilderCreateMethod != null
                    && attachmentBuilderSetIdMethod != null
                    && attachmentBuilderBuildMethod != null
                    && allowAttachmentTypeMethod != null
                    && allowAttachmentMethod != null
                    && installAttachmentMethod != null
                    && getAttachmentMethod != null;
        }
        // The flag is set before any work is done, so an early return or an exception below is not
        // retried.
        taczAttachmentLookupAttempted = true;
        if (!resolveTaczApi()) {
            return false;
        }
        try {
            attachmentTypeClass = Class.forName("com.tacz.guns.api.item.attachment.AttachmentType");
            ATTACHMENT_TYPES.clear();
            for (Object constant : attachmentTypeClass.getEnumConstants()) {
                if (constant instanceof Enum<?> enumConstant && !"NONE".equals(enumConstant.name())) {
                    ATTACHMENT_TYPES.put(enumConstant.name(), constant);
                }
            }
            Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
            getAllCommonAttachmentIndexMethod = timelessApi.getMethod("getAllCommonAttachmentIndex");
            Class<?> commonAttachmentIndex = Class.forName("com.tacz.guns.resource.index.CommonAttachmentIndex");
            commonAttachmentIndexGetTypeMethod = commonAttachmentIndex.getMethod("getType");
            Class<?> attachmentBuilder = Class.forName("com.tacz.guns.api.item.builder.AttachmentItemBuilder");
            attachmentBuilderCreateMethod = attachmentBuilder.getMethod("create");
            attachmentBuilderSetIdMethod = attachmentBuilder.getMethod("setId", ResourceLocation.class);
            attachmentBuilderBuildMethod = attachmentBuilder.getMethod("build");
            // Methods are matched by name and parameter count only. getMethods returns them in no
            // fixed order, so this relies on each name/count pair being unique.
            for (Method method : iGunClass.getMethods()) {
                if (method.getName().equals("allowAttachmentType") && method.getParameterCount() == 2) {
                    allowAttachmentTypeMethod = method;
                } else if (method.getName().equals("allowAttachment") && method.getParameterCount() == 2) {
                    allowAttachmentMethod = method;
                } else if (method.getName().equals("installAttachment") && method.getParameterCount() == 3) {
                    installAttachmentMethod = method;
                } else if (method.getName().equals("getAttachment") && method.getParameterCount() == 3) {
                    getAttachmentMethod = method;
                }
            }
            return attachmentTypeClass != null
                    && ATTACHMENT_TYPES.containsKey("SCOPE")
                    && getAllCommonAttachmentIndexMethod != null
                    && commonAttachmentIndexGetTypeMethod != null
                    && attachmentBuilderCreateMethod != null
                    && attachmentBuilderSetIdMethod != null
                    && attachmentBuilderBuildMethod != null
                    && allowAttachmentTypeMethod != null
                    && allowAttachmentMethod != null
                    && installAttachmentMethod != null
                    && getAttachmentMethod != null;
        } catch (ReflectiveOperationException | RuntimeException error) {
            // Everything is reset on failure so that the cached check at the top returns false.
            attachmentTypeClass = null;
            ATTACHMENT_TYPES.clear();
            getAllCommonAttachmentIndexMethod = null;
            commonAttachmentIndexGetTypeMethod = null;
            attachmentBuilderCreateMethod = null;
            attachmentBuilderSetIdMethod = null;
            attachmentBuilderBuildMethod = null;
            allowAttachmentTypeMethod = null;
            allowAttachmentMethod = null;
            installAttachmentMethod = null;
            getAttachmentMethod = null;
            return false;
        }
    }

}
