package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {
    /**
     * Augment tiers for perks and alternate ammo; field upgrade augments use
     * FieldUpgradeAugmentDefinitions.Tier instead.
     */
    public enum Tier { MAJOR, MINOR }

    private record FriendlyCompanionState(UUID entityId, UUID ownerId,
            ResourceKey<Level> dimension, long expiresAtTick) {}

    private static final class BleedState {
        private final UUID targetId;
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        private final long expiresAtTick;
        /**
         * The only mutable field; all other bleed settings stay fixed once the bleed starts.
         */
        private long nextDamageTick;
        private final int intervalTicks;
        private final float damage;

        private BleedState(UUID targetId, UUID ownerId, ResourceKey<Level> dimension,
                long expiresAtTick, long nextDamageTick, int intervalTicks, float damage) {
            this.targetId = targetId;
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.expiresAtTick = expiresAtTick;
            this.nextDamageTick = nextDamageTick;
            this.intervalTicks = intervalTicks;
            this.damage = damage;
        }
    }

    public enum AugmentId {
        ;
        private final ZombiePerkManager.PerkType perk;
        private final TwoByTwoModelBlock.AlternateAmmoType aat;
        private final Tier tier;
        private final String displayName;
        private final String description;

        /**
         * Each constant is bound to exactly one source: a perk-based constant has a null aat and
         * an ammo-based one a null perk, so the filters and checks below compare against the
         * matching field.
         */
        AugmentId(ZombiePerkManager.PerkType perk, Tier tier, String displayName, String description) {
            this.perk = perk;
            this.aat = null;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }

        AugmentId(TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier,
                String displayName, String description) {
            this.perk = null;
            this.aat = aat;
            this.tier = tier;
            this.displayName = displayName;
            this.description = description;
        }

        public ZombiePerkManager.PerkType perk() { return perk; }
        public TwoByTwoModelBlock.AlternateAmmoType aat() { return aat; }
        public Tier tier() { return tier; }
        public String displayName() { return displayName; }
        public String description() { return description; }
    }

    private static final class AugmentStore {
        /**
         * Keyed by the player's UUID string. The linked map keeps entries in insertion order.
         */
        private Map<String, PlayerLoadout> players = new LinkedHashMap<>();
        private boolean midRoundAugmentEditingEnabled;
    }

    private static final class PlayerLoadout {
        /**
         * Keyed by enum name (PerkType, AlternateAmmoType or FieldUpgradeType); each holds one
         * major and one minor choice.
         */
        private Map<String, PerkSelection> perks = new LinkedHashMap<>();
        private Map<String, PerkSelection> aats = new LinkedHashMap<>();
        private Map<String, PerkSelection> fieldUpgradeAugments = new LinkedHashMap<>();
        private List<String> gobblegums = new ArrayList<>();
        /**
         * A new loadout starts with AETHER_SHROUD, so hasSelectedFieldUpgrade is true for it even
         * before the player picks anything.
         */
        private String fieldUpgrade = FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD.name();
    }

    private static final class PerkSelection {
        /**
         * An empty or blank string means no augment in that slot; setters write "" to clear.
         */
        private String major = "";
        private String minor = "";
    }

    private static final class GunShotState {
        private ItemStack weaponReference;
        private int shotsSinceReload;
        private boolean bonusShotArmed;
        private long bonusShotExpiresAtTick;
    }

    private static final class PhdPlayerState {
        private boolean wasOnGround = true;
        private boolean jumpEligible;
        private boolean airCrouchArmed;
        private long nextDiveBombTick;
        private long nextSlideExplosionTick;
    }

    private record DamageWindowState(long windowStartTick, double totalDamage) {}

    private record ArcState(UUID ownerId, ResourceKey<Level> dimension, Vec3 start,
            Vec3 end, long expiresAtTick, double emptyScale) {}

    private record ConductiveState(UUID ownerId, long expiresAtTick, double emptyScale) {}

    private record StaticFieldState(UUID ownerId, ResourceKey<Level> dimension, Vec3 center,
            long expiresAtTick, double emptyScale) {}

    private record ConsecutiveHitState(UUID targetId, int hitCount, long lastHitTick) {}

    private record PendingAmmoRefund(UUID playerId, ItemStack weapon, int rounds, long dueTick) {}

    /**
     * Record equality covers both ids, so cooldowns and immunity keyed by this are tracked per
     * player and enemy pair.
     */
    private record PlayerEnemyKey(UUID playerId, UUID enemyId) {}

    private record TurnedFleshDrop(UUID entityId, UUID ownerId,
            ResourceKey<Level> dimension, long expiresAtTick) {}

    private static final class BloodMendOrbState {
        private final UUID ownerId;
        private final ResourceKey<Level> dimension;
        /**
         * Position is mutable while owner, heal amount and expiry stay fixed.
         */
        private Vec3 position;
        private final float healAmount;
        private final long expiresAtTick;

        private BloodMendOrbState(UUID ownerId, ResourceKey<Level> dimension,
                Vec3 position, float healAmount, long expiresAtTick) {
            this.ownerId = ownerId;
            this.dimension = dimension;
            this.position = position;
            this.healAmount = healAmount;
            this.expiresAtTick = expiresAtTick;
        }

        UUID ownerId() {
            return ownerId;
        }

        ResourceKey<Level> dimension() {
            return dimension;
        }

        float healAmount() {
            return healAmount;
        }

        long expiresAtTick() {
            return expiresAtTick;
        }
    }

    /**
     * Pretty printing keeps the stored JSON readable and hand-editable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int GOBBLEGUM_LOADOUT_SLOTS = 5;
    private static final ResourceLocation JUGGERNOG_AUGMENT_HEALTH_MODIFIER_ID =
            PelvaRix.loc("augment_juggernog_extra_health");
    private static final ResourceLocation SPEED_COLA_RELOAD_MOVE_MODIFIER_ID =
            PelvaRix.loc("augment_speed_cola_reload_move");
    private static final ResourceLocation SPEED_COLA_RELOAD_SPEED_MARKER_ID =
            PelvaRix.loc("augment_speed_cola_reload_speed_marker");
    private static final ResourceLocation DEADSHOT_RECOIL_MARKER_ID =
            PelvaRix.loc("augment_deadshot_recoil_marker");
    private static final ResourceLocation STAMIN_UP_SPRINT_FIRE_MARKER_ID =
            PelvaRix.loc("augment_stamin_up_sprint_fire_marker");
    private static final ResourceLocation SPEED_COLA_WEAPON_SWAP_MARKER_ID =
            PelvaRix.loc("augment_speed_cola_weapon_swap_marker");
    private static final ResourceLocation PHD_SLIDER_MARKER_ID =
            PelvaRix.loc("augment_phd_slider_marker");
    private static final ResourceLocation PHD_LONG_SLIDE_MARKER_ID =
            PelvaRix.loc("augment_phd_long_slide_marker");
    private static final ResourceLocation STAMIN_UP_DAMAGE_SPRINT_MODIFIER_ID =
            PelvaRix.loc("augment_stamin_up_damage_sprint");
    private static volatile boolean midRoundAugmentEditingEnabled = false;
    private static final Map<UUID, Long> JUGGERNOG_REGEN_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, DamageWindowState> JUGGERNOG_REGEN_DAMAGE_WINDOWS =
            new HashMap<>();
    private static final Map<UUID, Long> SPEED_RELOAD_MOVE_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> ELECTRIC_CLIP_KILLS = new HashMap<>();
    private static final Map<UUID, ArcState> ELECTRIC_ARCS = new HashMap<>();
    private static final Map<UUID, ConductiveState> CONDUCTIVE_ENEMIES = new HashMap<>();
    private static final List<StaticFieldState> STATIC_FIELDS = new ArrayList<>();
    private static final Map<UUID, ConsecutiveHitState> CONSECUTIVE_HITS = new HashMap<>();
    private static final Map<UUID, GunShotState> GUN_SHOTS = new HashMap<>();
    private static final List<PendingAmmoRefund> PENDING_AMMO_REFUNDS = new ArrayList<>();
    private static final Map<UUID, Long> LAST_DOUBLE_TAP_KILL_TICK = new HashMap<>();
    private static final Map<UUID, Long> DOUBLE_TAP_EXECUTE_CHECK_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, PhdPlayerState> PHD_STATES = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> BULL_RUSH_PLAYER_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<PlayerEnemyKey, Long> BULL_RUSH_IMMUNITY_UNTIL = new HashMap<>();
    private static final Set<UUID> AUGMENT_DAMAGE_GUARD = new HashSet<>();
    private static final Set<UUID> CONDUCTIVE_CHAIN_GUARD = new HashSet<>();
    private static final Set<UUID> ELEMENTAL_EQUIPMENT_GUARD = new HashSet<>();
    private static final Map<UUID, Long> WIDOW_SLOW_FIELD_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> WIDOW_WAIL_NEXT_CHARGE_TICK = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> FRIENDLY_SPIDERS = new HashMap<>();
    private static final Map<UUID, FriendlyCompanionState> BABY_WOLVES = new HashMap<>();
    private static final Map<UUID, Integer> BLOOD_WOLF_BABY_KILL_COUNTS = new HashMap<>();
    private static final List<BloodMendOrbState> BLOOD_MEND_ORBS = new ArrayList<>();
    private static final Map<UUID, BleedState> BLEEDS = new HashMap<>();
    private static final Set<UUID> ENRAGED_LUNA_OWNERS = new HashSet<>();
    private static final Map<UUID, Integer> MULE_PAP_FAILURES = new HashMap<>();
    private static final Map<UUID, Integer> STAMIN_CHARGE_TICKS = new HashMap<>();
    private static final Set<UUID> STAMIN_CHARGED = new HashSet<>();
    private static final Set<UUID> STAMIN_FIRE_SLIDES = new HashSet<>();
    private static final Set<UUID> STAMIN_WAS_SLIDING = new HashSet<>();
    private static final Map<UUID, Long> STAMIN_DAMAGE_SPEED_UNTIL = new HashMap<>();
    private static final Map<UUID, Double> FIELD_UPGRADE_CHARGE_CREDITS = new HashMap<>();
    private static final Map<UUID, Long> LIGHT_MEND_GUN_DAMAGE_BUFF_UNTIL = new HashMap<>();
    private static final Map<UUID, TurnedFleshDrop> TURNED_FLESH_DROPS = new HashMap<>();
    private static AugmentStore store;

    private ZombieAugmentManager() {}

    /**
     * Does nothing for a null player; when editing is locked, the player gets a chat message and
     * no menu opens.
     */
    public static void openLoadout(ServerPlayer player) {
        if (player == null) return;
        if (!canEditLoadout(player)) {
            player.sendSystemMessage(Component.literal("Changing augments mid-round is disabled"));
            return;
        }
        // The menu is built for the captured player, not the lambda's menuPlayer argument.
        player.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) ->
                new ZombieAugmentMenu(containerId, inventory, player),
                Component.literal("Zombies Loadout")));
    }

    public static boolean isPlayerInActiveGame(ServerPlayer player) {
        return player != null
                && ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isPlayerInGame(player.getUUID());
    }

    /**
     * Editing is always allowed outside an active game; inside one, only while mid-round editing
     * is enabled.
     */
    public static boolean canEditLoadout(ServerPlayer player) {
        return player != null
                && (!isPlayerInActiveGame(player) || midRoundAugmentEditingEnabled);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Clears the static store field before loadStore is called, then copies the stored
        // mid-round flag into the volatile field that canEditLoadout reads.
        store = null;
        midRoundAugmentEditingEnabled = loadStore().midRoundAugmentEditingEnabled;
    }

    public static boolean isMidRoundAugmentEditingEnabled() {
        return midRoundAugmentEditingEnabled;
    }

    /**
     * Writes the volatile flag first so checks see the new value at once, then records it in the
     * store so onServerStarted restores it.
     */
    public static void setMidRoundAugmentEditingEnabled(boolean enabled) {
        midRoundAugmentEditingEnabled = enabled;
        AugmentStore currentStore = loadStore();
        currentStore.midRoundAugmentEditingEnabled = enabled;
        saveStore();
    }

    public static boolean isGobblegumInventoryEnabled() {
        return false;
    }

    /**
     * Returns an empty array, never null, for a null perk or tier.
     */
    public static AugmentId[] getAugments(ZombiePerkManager.PerkType perk, Tier tier) {
        if (perk == null || tier == null) return new AugmentId[0];
        return Arrays.stream(AugmentId.values())
                .filter(a -> a.perk() == perk && a.tier() == tier)
                .toArray(AugmentId[]::new);
    }

    public static AugmentId[] getAatAugments(
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        if (aat == null || tier == null) return new AugmentId[0];
        return Arrays.stream(AugmentId.values())
                .filter(a -> a.aat() == aat && a.tier() == tier)
                .toArray(AugmentId[]::new);
    }

    /**
     * Returns -1 both when nothing is selected and when the selection is not among the current
     * choices.
     */
    public static int getAatSelectedIndex(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        AugmentId selected = getAatSelected(player, aat, tier);
        if (selected == null) return -1;
        AugmentId[] choices = getAatAugments(aat, tier);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == selected) return i;
        }
        return -1;
    }

    /**
     * A name that no longer resolves to a constant yields null instead of throwing. A constant is
     * also rejected if its aat or tier does not match, since a hand-edited store can put a name
     * under the wrong key.
     */
    public static AugmentId getAatSelected(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier) {
        if (player == null || aat == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.aats == null) return null;
        PerkSelection selection = loadout.aats.get(aat.name());
        if (selection == null) return null;
        String raw = tier == Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        try {
            AugmentId augment = AugmentId.valueOf(raw);
            return augment.aat() == aat && augment.tier() == tier ? augment : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A null augment clears the slot. A mismatched augment or a locked loadout is ignored without
     * a message.
     */
    public static void setAatSelected(ServerPlayer player,
            TwoByTwoModelBlock.AlternateAmmoType aat, Tier tier,
            AugmentId augment) {
        if (player == null || aat == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        if (augment != null && (augment.aat() != aat || augment.tier() != tier)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        // The map can be null after the JSON is read back if the file holds an explicit null, so
        // it is recreated before writing.
        if (loadout.aats == null) loadout.aats = new LinkedHashMap<>();
        PerkSelection selection = loadout.aats.computeIfAbsent(aat.name(), ignored -> new PerkSelection());
        if (tier == Tier.MAJOR) selection.major = augment == null ? "" : augment.name();
        else selection.minor = augment == null ? "" : augment.name();
        saveStore();
    }

    public static int getSelectedIndex(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier) {
        AugmentId selected = getSelected(player, perk, tier);
        if (selected == null) return -1;
        AugmentId[] choices = getAugments(perk, tier);
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == selected) return i;
        }
        return -1;
    }

    /**
     * Same rules as getAatSelected, checked against the perk instead of the ammo type.
     */
    public static AugmentId getSelected(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier) {
        if (player == null || perk == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.perks == null) return null;
        PerkSelection selection = loadout.perks.get(perk.name());
        if (selection == null) return null;
        String raw = tier == Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        try {
            AugmentId augment = AugmentId.valueOf(raw);
            return augment.perk() == perk && augment.tier() == tier ? augment : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Same rules as setAatSelected: null clears the slot, and a mismatched augment or locked
     * loadout is ignored.
     */
    public static void setSelected(ServerPlayer player, ZombiePerkManager.PerkType perk, Tier tier,
            AugmentId augment) {
        if (player == null || perk == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        if (augment != null && (augment.perk() != perk || augment.tier() != tier)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        if (loadout.perks == null) loadout.perks = new LinkedHashMap<>();
        PerkSelection selection = loadout.perks.computeIfAbsent(perk.name(), ignored -> new PerkSelection());
        if (tier == Tier.MAJOR) selection.major = augment == null ? "" : augment.name();
        else selection.minor = augment == null ? "" : augment.name();
        saveStore();
    }

    /**
     * True only for a stored name that resolves to a FieldUpgradeType. With no loadout this is
     * false, while getSelectedFieldUpgrade still returns AETHER_SHROUD.
     */
    public static boolean hasSelectedFieldUpgrade(ServerPlayer player) {
        if (player == null) return false;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgrade == null || loadout.fieldUpgrade.isBlank()) return false;
        try {
            FieldUpgradeManager.FieldUpgradeType.valueOf(loadout.fieldUpgrade);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Falls back to AETHER_SHROUD for a null player, no loadout, a blank value, or a name that no
     * longer resolves.
     */
    public static FieldUpgradeManager.FieldUpgradeType getSelectedFieldUpgrade(ServerPlayer player) {
        if (player == null) return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgrade == null || loadout.fieldUpgrade.isBlank()) {
            return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        }
        try {
            return FieldUpgradeManager.FieldUpgradeType.valueOf(loadout.fieldUpgrade);
        } catch (IllegalArgumentException ignored) {
            return FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD;
        }
    }

    public static void setSelectedFieldUpgrade(ServerPlayer player, FieldUpgradeManager.FieldUpgradeType type) {
        if (player == null || type == null) return;
        if (!canEditLoadout(player)) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        // Stores the enum name rather than the constant, matching how the rest of the loadout is
        // kept.
        loadout.fieldUpgrade = type.name();
        saveStore();
        // Notifies only after the selection has been written and saved, so the handler reads the
        // new choice.
        FieldUpgradeManager.onLoadoutSelectionChanged(player);
    }

    /**
     * Stored values are definition ids, resolved through findById. An id whose definition belongs
     * to another field upgrade or tier yields null.
     */
    public static FieldUpgradeAugmentDefinitions.Definition getSelectedFieldUpgradeAugment(
            ServerPlayer player, FieldUpgradeManager.FieldUpgradeType type,
            FieldUpgradeAugmentDefinitions.Tier tier) {
        if (player == null || type == null || tier == null) return null;
        PlayerLoadout loadout = loadStore().players.get(player.getUUID().toString());
        if (loadout == null || loadout.fieldUpgradeAugments == null) return null;
        PerkSelection selection = loadout.fieldUpgradeAugments.get(type.name());
        if (selection == null) return null;
        String raw = tier == FieldUpgradeAugmentDefinitions.Tier.MAJOR ? selection.major : selection.minor;
        if (raw == null || raw.isBlank()) return null;
        FieldUpgradeAugmentDefinitions.Definition definition =
                FieldUpgradeAugmentDefinitions.findById(raw);
        return definition != null && definition.fieldUpgrade() == type
                && definition.tier() == tier ? definition : null;
    }

    public static int getSelectedFieldUpgradeAugmentIndex(ServerPlayer player,
            FieldUpgradeManager.FieldUpgradeType type, FieldUpgradeAugmentDefinitions.Tier tier) {
        FieldUpgradeAugmentDefinitions.Definition selected =
                getSelectedFieldUpgradeAugment(player, type, tier);
        if (selected == null) return -1;
        List<FieldUpgradeAugmentDefinitions.Definition> choices =
                FieldUpgradeAugmentDefinitions.forTier(type, tier);
        for (int i = 0; i < choices.size(); i++) {
            // Compares by id, not identity, so this does not depend on forTier and findById
            // returning the same instances.
            if (choices.get(i).id().equals(selected.id())) return i;
        }
        return -1;
    }

    public static void setSelectedFieldUpgradeAugment(ServerPlayer player,
            FieldUpgradeManager.FieldUpgradeType type, FieldUpgradeAugmentDefinitions.Tier tier,
            FieldUpgradeAugmentDefinitions.Definition definition) {
        if (player == null || type == null || tier == null) return;
        if (!canEditLoadout(player)) return;
        // Besides the type and tier checks, only implemented definitions can be chosen. A null
        // definition clears the slot.
        if (definition != null && (definition.fieldUpgrade() != type || definition.tier() != tier
                || !FieldUpgradeAugmentDefinitions.isImplemented(definition))) return;
        AugmentStore currentStore = loadStore();
        PlayerLoadout loadout = currentStore.players.computeIfAbsent(player.getUUID().toString(),
                ignored -> new PlayerLoadout());
        if (loadout.fieldUpgradeAugments == null) loadout.fieldUpgradeAugments = new LinkedHashMap<>();
        PerkSelection selection = loadout.fieldUpgradeAugments.computeIfAbsent(type.name(),
                ignored -> new PerkSelection());
        String value = definition == null ? "" : definition.id();
        if (tier == FieldUpgradeAugmentDefinitions.Tier.MAJOR) selection.major = value;
        else selection.minor = value;
        saveStore();
    }

}
