/*
 * Gives bows, crossbows and other projectile weapons an ammo reserve kept in the item's custom
 * data, and supplies one virtual ammo item per shot while that reserve lasts. Each shot is queued
 * in onGetProjectile and charged against the weapon in serverTick, which outside code must call
 * once per server tick alongside tickHeldTaczGunRefreshes. The grant, pickup, toss, swap and
 * offhand handlers enforce per-player limits on guns and melee weapons, and a snapshot taken at
 * each melee hit undoes that hit's durability loss on the next tick. Death Machine puts a TACZ
 * minigun in the selected hotbar slot, keeps that slot selected and restores the saved slot item
 * when it ends. All runtime state sits in static collections keyed by player UUID; per-weapon
 * reserve multipliers are read lazily from a JSON file in the config directory.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvarix.config.ZombiesConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Gives projectile weapons an internal reserve counter and supplies virtual ammo while that reserve
 * is non-empty. Also enforces the weapon inventory rules and runs the Death Machine powerup.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieWeaponAmmoManager {
    /**
     * Custom-data key for a random UUID string. Queued shots use it to find their weapon again
     * when the stack object they captured no longer carries that id.
     */
    private static final String WEAPON_ID_TAG = "pelvarix_weapon_reserve_id";
    /**
     * Custom-data key for the current reserve count, kept within 0..getMaximumReserve by
     * setReserve.
     */
    private static final String RESERVE_TAG = "pelvarix_weapon_reserve";
    /**
     * Custom-data key for the stored base capacity, before Mule Kick extra clips are added. A
     * value above zero is what makes a non-projectile item count as reserve-bound.
     */
    private static final String MAX_RESERVE_TAG = "pelvarix_weapon_reserve_max";
    /**
     * Custom-data key for the number of extra clips granted by the Mule Kick augment.
     * getMaximumReserve adds these on top of the stored base.
     */
    private static final String MULE_EXTRA_RESERVE_CLIPS_TAG = "pelvarix_mule_extra_reserve_clips";
    /**
     * Custom-data key for the encoded one-item ammo stack that resolveAmmoTemplate decodes to
     * build each virtual projectile.
     */
    private static final String AMMO_TEMPLATE_TAG = "pelvarix_weapon_reserve_ammo";
    /**
     * Marks a gun that fills a slot above the base limit, so it can be removed and restored
     * together with the Mule Kick perk.
     */
    private static final String MULE_KICK_WEAPON_TAG = "pelvarix_mule_kick_weapon";
    /**
     * Marks the temporary Death Machine minigun. Counting, ownership and restore logic skip any
     * stack carrying this flag.
     */
    private static final String DEATH_MACHINE_WEAPON_TAG = "pelvarix_death_machine_weapon";
    /**
     * The encoded original slot item is kept on the minigun. A separate presence flag tells "an
     * empty slot was saved" apart from "nothing was recorded".
     */
    private static final String DEATH_MACHINE_SAVED_ITEM_TAG = "pelvarix_death_machine_saved_item";
    private static final String DEATH_MACHINE_SAVED_ITEM_PRESENT_TAG = "pelvarix_death_machine_saved_item_present";
    /**
     * Fixed ammo value that is reapplied to the minigun whenever its slot is forced, so the
     * minigun never runs dry.
     */
    public static final int DEATH_MACHINE_DUMMY_AMMO = 9999;
    public static final int DEATH_MACHINE_KILL_POINTS = 40;

    /**
     * Fallback multiplier for TACZ guns and bound non-projectile items. For these, the stored cap
     * divided by the multiplier gives one magazine.
     */
    private static final int DEFAULT_TACZ_RESERVE_MULTIPLIER = 10;
    /**
     * Fallback multiplier for projectile weapons. For them the multiplier is itself the automatic
     * reserve cap, 128 ammo by default.
     */
    private static final int DEFAULT_PROJECTILE_RESERVE_MULTIPLIER = 128;
    /**
     * Without Mule Kick a player may hold two guns. getMaximumRangedWeaponCount adds the
     * configured extra amount on top of this.
     */
    private static final int BASE_MAXIMUM_RANGED_WEAPONS = 2;
    /**
     * Newly granted or restored guns go to hotbar slot 0 if it is empty, then slot 1, and only
     * then anywhere in the inventory.
     */
    private static final int FIRST_GUN_HOTBAR_SLOT = 0;
    private static final int SECOND_GUN_HOTBAR_SLOT = 1;
    /**
     * Pretty printing keeps the saved weapon_ammo.json readable when edited by hand.
     */
    private static final Gson WEAPON_CONFIG_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Config key to multiplier. Insertion order is kept, so the saved file lists entries in the
     * order they were added.
     */
    private static final Map<String, Integer> CONFIGURED_RESERVE_MULTIPLIERS = new LinkedHashMap<>();
    /**
     * Set on the first load attempt, even a failed one, so the file is read at most once per run.
     */
    private static boolean weaponConfigLoaded;

    /**
     * Shots waiting to be charged. onGetProjectile fills this list and serverTick drains it
     * completely each tick.
     */
    private static final List<PendingVirtualAmmoUse> PENDING_VIRTUAL_AMMO_USES = new ArrayList<>();
    /**
     * Per-player redraw retries for a freshly placed held TACZ gun, removed once the window ends
     * or the held stack changes.
     */
    private static final Map<UUID, HeldGunRefreshState> PENDING_HELD_GUN_REFRESHES = new HashMap<>();
    /**
     * Length of the retry window. Retries fire two ticks after scheduling and again when the
     * window runs out.
     */
    private static final int HELD_GUN_REFRESH_RETRY_TICKS = 20;
    /**
     * Game time of each player's last redraw, so the same held stack is redrawn at most once per
     * tick.
     */
    private static final Map<UUID, Long> LAST_HELD_GUN_DRAW_TICK = new HashMap<>();
    /**
     * Durable melee items do not lose durability during a game. This stores the pre-hit state
     * for one tick so the damage applied by the hit can be undone.
     */
    private static final Map<UUID, MeleeDurabilitySnapshot> PENDING_MELEE_DURABILITY_RESTORES = new HashMap<>();
    /** Players whose held melee item broke while a durability snapshot was pending. */
    private static final Set<UUID> BROKEN_MELEE_ITEMS = new HashSet<>();

    /**
     * A player has an active Death Machine exactly while an entry exists here. The entry holds the
     * reserved hotbar slot, the saved item and the remaining ticks.
     */
    private static final Map<UUID, DeathMachineState> ACTIVE_DEATH_MACHINES = new HashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private ZombieWeaponAmmoManager() {
    }

    /**
     * Returns the ammo-crate price for the weapon's Pack-a-Punch tier. Wonder weapons use one
     * dedicated price.
     */
    public static int getAmmoCrateCost(Player player, ItemStack weapon) {
        // Prices are read from the live config on every call, so config edits apply to the next
        // purchase.
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        // Wonder weapons skip the tier lookup, so a Pack-a-Punched wonder weapon still pays the
        // single wonder price.
        if (isWonderWeaponForAmmoPricing(player, weapon)) {
            return Math.max(0, config.ammoCrateWonderWeaponCost.get());
        }
        int packLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
        // Example: level 2 reads the Pack-a-Punch 2 price. Level 0 or any value other than 1 to 3
        // falls back to the unpacked price.
        int cost = switch (packLevel) {
            case 1 -> config.ammoCratePackAPunch1Cost.get();
            case 2 -> config.ammoCratePackAPunch2Cost.get();
            case 3 -> config.ammoCratePackAPunch3Cost.get();
            default -> config.ammoCrateUnpackedCost.get();
        };
        // A negative configured price is clamped to zero, so buying never pays the player.
        return Math.max(0, cost);
    }

    /**
     * Unpacked weapons use the normal wall-buy price; Pack-a-Punched tiers use the tier's crate
     * price minus the tier's discount. Never returns a negative cost.
     */
    public static int getWallBuyAmmoCost(Player player, ItemStack weapon, int normalWallBuyCost) {
        // The caller's normalWallBuyCost applies only to unpacked weapons. Packed tiers ignore it
        // entirely.
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        if (isWonderWeaponForAmmoPricing(player, weapon)) {
            return Math.max(0, config.ammoCrateWonderWeaponCost.get());
        }
        int packLevel = TwoByTwoModelBlock.getPackAPunchLevel(weapon);
        int tierCost;
        int discount;
        switch (packLevel) {
            case 1 -> {
                tierCost = config.ammoCratePackAPunch1Cost.get();
                discount = config.wallBuyPackAPunch1AmmoDiscount.get();
            }
            case 2 -> {
                tierCost = config.ammoCratePackAPunch2Cost.get();
                discount = config.wallBuyPackAPunch2AmmoDiscount.get();
            }
            case 3 -> {
                tierCost = config.ammoCratePackAPunch3Cost.get();
                discount = config.wallBuyPackAPunch3AmmoDiscount.get();
            }
            default -> {
                // Returning inside the default branch skips the discount, so unpacked weapons
                // always pay the normal wall price, floored at zero.
                return Math.max(0, normalWallBuyCost);
            }
        }
        // Example: a tier price of 5000 with a discount of 1000 costs 4000. A discount larger than
        // the tier price gives 0.
        return Math.max(0, tierCost - discount);
    }

    /** Marked wonder weapons, or weapons the Mystery Box defines as wonder weapons. */
    private static boolean isWonderWeaponForAmmoPricing(Player player, ItemStack weapon) {
        // Empty or null stacks are never wonder weapons, so they fall through to tier pricing.
        if (weapon == null || weapon.isEmpty()) {
            return false;
        }
        if (MysteryBoxManager.isMarkedWonderWeapon(weapon)) {
            return true;
        }
        // The Mystery Box definition check needs a ServerPlayer. For any other Player only the
        // explicit marker counts.
        return player instanceof ServerPlayer serverPlayer
                && MysteryBoxManager.isDefinedWonderWeapon(serverPlayer, weapon);
    }

    /**
     * Refills every non-TACZ weapon with a reserve and returns how many were refilled. TACZ guns
     * are skipped.
     */
    public static int refillAllWeaponReserves(ServerPlayer player) {
        // Returns 0 for a null player rather than failing.
        if (player == null) {
            return 0;
        }
        int refilled = 0;
        // Scans every container slot of the inventory, not just the hotbar, so stored weapons are
        // refilled too.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack weapon = player.getInventory().getItem(slot);
            // TACZ guns are excluded here because their reserve is handled by TaczCompatibility,
            // not by this class's custom-data counter.
            if (!weapon.isEmpty() && !TaczCompatibility.isTaczGun(weapon) && refillWeaponReserve(player, weapon)) {
                refilled++;
            }
        }
        return refilled;
    }

    /** Refills one non-TACZ weapon; projectile weapons are bound to their automatic maximum. */
    public static boolean refillWeaponReserve(ServerPlayer player, ItemStack weapon) {
        // TACZ guns are rejected so the custom-data reserve is never written onto them.
        if (player == null || weapon == null || weapon.isEmpty() || TaczCompatibility.isTaczGun(weapon)) {
            return false;
        }
        if (weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon) {
            // The ammo template comes from the weapon's default creative ammo. A weapon that
            // reports none cannot be bound and refills nothing.
            ItemStack ammoTemplate = projectileWeapon.getDefaultCreativeAmmo(player, weapon);
            if (ammoTemplate == null || ammoTemplate.isEmpty()) {
                return false;
            }
            // Projectile weapons are rebound on every refill, so a changed multiplier takes
            // effect. Then refillExistingReserve raises the reserve to getMaximumReserve, which
            // also counts Mule Kick clips. Example: multiplier 128 with 2 extra clips binds 128
            // and then refills to 130.
            int maximum = getAutomaticMaximumReserve(weapon);
            return bindReserve(weapon, maximum, maximum, ammoTemplate, player.registryAccess())
                    && refillExistingReserve(weapon);
        }
        // Other items are refilled only if a cap was bound earlier. Without one this returns
        // false.
        return refillExistingReserve(weapon);
    }

    /** Sets capacity and current reserve together, then stores the real ammo template for consumption. */
    public static boolean bindAndRefillReserve(ItemStack weapon, int maximumReserve, ItemStack ammoTemplate,
            HolderLookup.Provider registries) {
        // Thin wrapper that passes the same value as both cap and starting reserve, so the weapon
        // starts full.
        return bindReserve(weapon, maximumReserve, maximumReserve, ammoTemplate, registries);
    }

    /** Binds capacity and current reserve independently. */
    public static boolean bindReserve(ItemStack weapon, int maximumReserve, int initialReserve,
            ItemStack ammoTemplate, HolderLookup.Provider registries) {
        // Each precondition failure returns false without touching the weapon. This includes a cap
        // of zero or below.
        if (weapon == null || weapon.isEmpty() || maximumReserve <= 0 || ammoTemplate == null
                || ammoTemplate.isEmpty() || registries == null) {
            return false;
        }
        // Works on a copy so the caller's template keeps its count. Count 1 makes every virtual
        // projectile a single item.
        ItemStack singleAmmo = ammoTemplate.copy();
        singleAmmo.setCount(1);
        // Only a compound encoding can be stored under the template key. Any other Tag type aborts
        // the bind.
        Tag savedAmmo = singleAmmo.save(registries);
        if (!(savedAmmo instanceof CompoundTag savedCompound)) {
            return false;
        }
        // The weapon id is assigned before the reserve is written, so queued shots can always find
        // this stack by id.
        ensureWeaponId(weapon);
        // Starting reserve is clamped into range. Example: cap 128 with initial 500 stores 128,
        // and initial -5 stores 0.
        int reserve = Math.max(0, Math.min(maximumReserve, initialReserve));
        // Writes the raw cap and leaves any Mule Kick extra-clip count untouched.
        // getMaximumReserve combines the two at read time.
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> {
            tag.putInt(MAX_RESERVE_TAG, maximumReserve);
            tag.putInt(RESERVE_TAG, reserve);
            tag.put(AMMO_TEMPLATE_TAG, savedCompound.copy());
        });
        return true;
    }

    /** Refills a weapon that already has a bound reserve. */
    public static boolean refillExistingReserve(ItemStack weapon) {
        // Uses the full cap including Mule Kick clips. Zero means nothing is bound, and nothing is
        // refilled.
        int maximum = getMaximumReserve(weapon);
        if (maximum <= 0) {
            return false;
        }
        setReserve(weapon, maximum);
        return true;
    }

    /** Returns true for TACZ guns, projectile weapons and any item with a bound reserve. */
    public static boolean supportsWeaponReserve(ItemStack weapon) {
        // Projectile weapons qualify even before a reserve is bound. Other vanilla items qualify
        // only after bindReserve stored a positive cap.
        return weapon != null
                && !weapon.isEmpty()
                && (TaczCompatibility.isTaczGun(weapon)
                || weapon.getItem() instanceof ProjectileWeaponItem
                || getStoredMaximumReserve(weapon) > 0);
    }

    /**
     * Result of a weapon grant or its validation. {@code replaced} means the held weapon is replaced;
     * {@code weapon} is the granted stack, or empty on failure.
     */
    public record WeaponGrantResult(boolean success, boolean replaced, String message, ItemStack weapon) {
    }

    /**
     * Read on every call, so turning the rules off in the config takes effect immediately.
     */
    public static boolean areWeaponInventoryRulesEnabled() {
        return ZombiesConfig.INSTANCE.weaponInventoryRulesEnabled.get();
    }

    /**
     * With the rules off the limit is effectively unbounded, so every count comparison passes.
     */
    public static int getMaximumRangedWeaponCount(ServerPlayer player) {
        if (!areWeaponInventoryRulesEnabled()) {
            return Integer.MAX_VALUE;
        }
        // Example: Mule Kick with one configured extra gun allows 3. A negative configured amount
        // is ignored by the max.
        return ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.MULE_KICK)
                ? BASE_MAXIMUM_RANGED_WEAPONS + Math.max(0,
                        ZombiesConfig.INSTANCE.muleKickExtraGunAmount.get())
                : BASE_MAXIMUM_RANGED_WEAPONS;
    }

    /**
     * Counts gun-capable stacks in all inventory slots. The Death Machine minigun is excluded
     * because it is temporary.
     */
    public static int countRangedWeapons(Player player) {
        if (player == null) {
            return 0;
        }
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isDeathMachineWeapon(stack) && supportsWeaponReserve(stack)) {
                count++;
            }
        }
        // The permanent gun stored inside an active Death Machine still counts, since it comes
        // back when the powerup ends.
        if (player instanceof ServerPlayer serverPlayer) {
            DeathMachineState state = ACTIVE_DEATH_MACHINES.get(serverPlayer.getUUID());
            if (state != null && supportsWeaponReserve(state.savedItem)) {
                count++;
            }
        }
        return count;
    }

    /**
     * True if the player owns a weapon of this type, including one stored by an active Death Machine.
     * The Death Machine itself is ignored.
     */
    public static boolean ownsWeaponType(Player player, ItemStack weapon) {
        // Matching ignores stack contents and uses isSameWeaponType, so a Pack-a-Punched copy
        // counts as the same type.
        if (player == null || weapon == null || weapon.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack owned = player.getInventory().getItem(slot);
            if (!isDeathMachineWeapon(owned) && isSameWeaponType(owned, weapon)) {
                return true;
            }
        }
        // A weapon stored inside an active Death Machine is checked too, so players cannot buy a
        // second copy while it is hidden.
        if (player instanceof ServerPlayer serverPlayer) {
            DeathMachineState state = ACTIVE_DEATH_MACHINES.get(serverPlayer.getUUID());
            return state != null
                    && !state.savedItem.isEmpty()
                    && isSameWeaponType(state.savedItem, weapon);
        }
        return false;
    }

    /** Checks whether a prepared gun may be added or may replace the held gun. */
    public static WeaponGrantResult validateRangedWeaponGrant(ServerPlayer player, ItemStack weapon) {
        // Rejects items that cannot hold a reserve before any inventory rule is consulted.
        if (player == null || weapon == null || weapon.isEmpty() || !supportsWeaponReserve(weapon)) {
            return new WeaponGrantResult(false, false, "That item is not a compatible ranged weapon.",
                    ItemStack.EMPTY);
        }
        // With rules off every compatible gun is simply added, never treated as a replacement.
        if (!areWeaponInventoryRulesEnabled()) {
            return new WeaponGrantResult(true, false, "", weapon);
        }
        // A duplicate type is allowed only as a swap for the held copy of that same type. During
        // Death Machine the held item is the minigun, so such swaps are refused.
        if (ownsWeaponType(player, weapon)) {
            ItemStack held = player.getMainHandItem();
            if (!isDeathMachineActive(player)
                    && supportsWeaponReserve(held)
                    && isSameWeaponType(held, weapon)) {
                return new WeaponGrantResult(true, true, "", weapon);
            }
            return new WeaponGrantResult(false, false,
                    "You already have this weapon. Hold that gun if you want to replace it with this copy.",
                    ItemStack.EMPTY);
        }
        int currentCount = countRangedWeapons(player);
        int maximum = getMaximumRangedWeaponCount(player);
        // Under the limit the gun is added without replacing anything.
        if (currentCount < maximum) {
            return new WeaponGrantResult(true, false, "", weapon);
        }
        // At the limit during Death Machine, refuse, because the held item is the temporary
        // minigun and not a permanent gun.
        if (isDeathMachineActive(player)) {
            return new WeaponGrantResult(false, false,
                    "Wait until Death Machine ends before replacing one of your permanent guns.", ItemStack.EMPTY);
        }
        // At the limit the held gun is the one to be replaced. Example: two guns without Mule Kick
        // while holding a knife gives the hold-to-replace message.
        ItemStack held = player.getMainHandItem();
        if (!supportsWeaponReserve(held)) {
            return new WeaponGrantResult(false, false,
                    "You already have the maximum number of guns. Hold the gun you want to replace, then take/buy the new weapon again.",
                    ItemStack.EMPTY);
        }
        return new WeaponGrantResult(true, true, "", weapon);
    }

    /**
     * Validates and installs a prepared ranged weapon: it replaces the held gun, fills the first
     * free gun hotbar slot, or is added to the inventory.
     */
    public static WeaponGrantResult grantPreparedRangedWeapon(ServerPlayer player, ItemStack preparedWeapon) {
        // Re-validates on every call, so callers do not need to call validateRangedWeaponGrant
        // first.
        WeaponGrantResult validation = validateRangedWeaponGrant(player, preparedWeapon);
        if (!validation.success()) {
            return validation;
        }
        // Works on a single-item copy, so the caller's prepared stack is never placed or modified.
        ItemStack weapon = preparedWeapon.copy();
        weapon.setCount(1);
        // Clears both markers so a prepared stack cannot bring a stale Mule Kick or Death Machine
        // flag into the inventory.
        setMuleKickWeapon(weapon, false);
        setDeathMachineWeapon(weapon, false);
        if (!areWeaponInventoryRulesEnabled()) {
            // Inventory.add shrinks the stack it is given by the amount it stored. Anything left
            // over means the inventory was full.
            ItemStack remaining = weapon.copy();
            player.getInventory().add(remaining);
            if (!remaining.isEmpty()) {
                return new WeaponGrantResult(false, false,
                        "Your inventory is full. Make room before taking this weapon.", ItemStack.EMPTY);
            }
            synchronizeInventory(player);
            return new WeaponGrantResult(true, false, "", weapon);
        }

        // Counted before placement; the Mule Kick marking decision further down depends on the
        // count without the new gun.
        int permanentCountBefore = countRangedWeapons(player);
        if (validation.replaced()) {
            ItemStack held = player.getMainHandItem();
            // Read before the held stack is overwritten, so a replacement of a Mule Kick gun can
            // inherit the marker.
            boolean replacingMuleKickWeapon = isMuleKickWeapon(held);
            // Finds the slot by object identity with the main-hand stack. -1 means the held stack
            // could not be located in the inventory.
            int heldSlot = findInventoryReferenceSlot(player, held);
            if (heldSlot < 0) {
                return new WeaponGrantResult(false, false,
                        "Could not resolve the currently held gun slot. Move the gun to your hotbar and try again.",
                        ItemStack.EMPTY);
            }
            if (replacingMuleKickWeapon) {
                setMuleKickWeapon(weapon, true);
            }
            // Overwrites the held gun in place. The old stack is discarded, not returned to the
            // player.
            player.getInventory().setItem(heldSlot, weapon);
            synchronizeInventory(player);
            // Only a gun landing in the selected slot needs a TACZ redraw.
            if (heldSlot == player.getInventory().selected) {
                scheduleHeldTaczGunRefresh(player);
            }
            return new WeaponGrantResult(true, true, "", weapon);
        }

        // Example: with Mule Kick and two permanent guns already owned, the third gun is marked so
        // losing the perk removes it.
        if (permanentCountBefore >= BASE_MAXIMUM_RANGED_WEAPONS
                && ZombiePerkManager.hasPerk(player, ZombiePerkManager.PerkType.MULE_KICK)) {
            setMuleKickWeapon(weapon, true);
        }
        // Prefers empty gun hotbar slots 0 and 1 before falling back to any free inventory slot.
        int preferredSlot = findPreferredGunHotbarSlot(player);
        if (preferredSlot >= 0) {
            player.getInventory().setItem(preferredSlot, weapon);
            synchronizeInventory(player);
            if (preferredSlot == player.getInventory().selected) {
                scheduleHeldTaczGunRefresh(player);
            }
            return new WeaponGrantResult(true, false, "", weapon);
        }
        ItemStack remaining = weapon.copy();
        player.getInventory().add(remaining);
        if (!remaining.isEmpty()) {
            return new WeaponGrantResult(false, false,
                    "Your inventory is full. Make room before taking this weapon.", ItemStack.EMPTY);
        }
        synchronizeInventory(player);
        return new WeaponGrantResult(true, false, "", weapon);
    }

    public static boolean isMeleeWeapon(ItemStack stack) {
        // Melee status comes entirely from TwoByTwoModelBlock's alternate-ammo melee check.
        return stack != null && !stack.isEmpty() && TwoByTwoModelBlock.isValidAlternateAmmoMeleeWeapon(stack);
    }

    /**
     * Counts matching stacks across all inventory slots.
     */
    public static int countMeleeWeapons(Player player) {
        if (player == null) {
            return 0;
        }
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isMeleeWeapon(player.getInventory().getItem(slot))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirrors the ranged check, but uses the augment-based melee limit and has no duplicate-type
     * rule.
     */
    public static WeaponGrantResult validateMeleeWeaponGrant(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty() || !isMeleeWeapon(weapon)) {
            return new WeaponGrantResult(false, false, "That item is not a compatible melee weapon.",
                    ItemStack.EMPTY);
        }
        if (!areWeaponInventoryRulesEnabled()) {
            return new WeaponGrantResult(true, false, "", weapon);
        }
        // Below the limit the melee weapon is added without replacing anything.
        if (countMeleeWeapons(player) < ZombieAugmentManager.getMaximumMeleeWeapons(player)) {
            return new WeaponGrantResult(true, false, "", weapon);
        }
        ItemStack held = player.getMainHandItem();
        if (!isMeleeWeapon(held)) {
            return new WeaponGrantResult(false, false,
                    "You are at your melee weapon limit. Hold the melee weapon you want to replace, then try again.",
                    ItemStack.EMPTY);
        }
        return new WeaponGrantResult(true, true, "", weapon);
    }

    /**
     * Unlike guns, melee weapons get no preferred hotbar slot and no marker cleanup.
     */
    public static WeaponGrantResult grantPreparedMeleeWeapon(ServerPlayer player, ItemStack preparedWeapon) {
        WeaponGrantResult validation = validateMeleeWeaponGrant(player, preparedWeapon);
        if (!validation.success()) {
            return validation;
        }
        ItemStack weapon = preparedWeapon.copy();
        weapon.setCount(1);
        if (!areWeaponInventoryRulesEnabled()) {
            ItemStack remaining = weapon.copy();
            player.getInventory().add(remaining);
            if (!remaining.isEmpty()) {
                return new WeaponGrantResult(false, false,
                        "Your inventory is full. Make room before taking this melee weapon.", ItemStack.EMPTY);
            }
            synchronizeInventory(player);
            return new WeaponGrantResult(true, false, "", weapon);
        }
        if (validation.replaced()) {
            ItemStack held = player.getMainHandItem();
            // Identity lookup of the held stack. It fails when the main-hand stack is not a slot
            // of this inventory.
            int heldSlot = findInventoryReferenceSlot(player, held);
            if (heldSlot < 0) {
                return new WeaponGrantResult(false, false,
                        "Could not resolve the currently held melee weapon slot. Move it to your hotbar and try again.",
                        ItemStack.EMPTY);
            }
            // The held melee weapon is overwritten and discarded.
            player.getInventory().setItem(heldSlot, weapon);
            synchronizeInventory(player);
            return new WeaponGrantResult(true, true, "", weapon);
        }
        ItemStack remaining = weapon.copy();
        player.getInventory().add(remaining);
        if (!remaining.isEmpty()) {
            return new WeaponGrantResult(false, false,
                    "Your inventory is full. Make room before taking this melee weapon.", ItemStack.EMPTY);
        }
        synchronizeInventory(player);
        return new WeaponGrantResult(true, false, "", weapon);
    }

    public static boolean isProtectedZombieWeapon(ItemStack stack) {
        // Used by the toss handler to decide which drops are cancelled while the rules are on.
        return supportsWeaponReserve(stack) || isMeleeWeapon(stack);
    }

    public static boolean isMuleKickWeapon(ItemStack stack) {
        return hasBooleanStackMarker(stack, MULE_KICK_WEAPON_TAG);
    }

    private static void setMuleKickWeapon(ItemStack stack, boolean marked) {
        setBooleanStackMarker(stack, MULE_KICK_WEAPON_TAG, marked);
    }

    public static boolean isDeathMachineWeapon(ItemStack stack) {
        return hasBooleanStackMarker(stack, DEATH_MACHINE_WEAPON_TAG);
    }

    private static void setDeathMachineWeapon(ItemStack stack, boolean marked) {
        setBooleanStackMarker(stack, DEATH_MACHINE_WEAPON_TAG, marked);
    }

    /**
     * Missing custom data or a missing key both read as false, because getBoolean returns false
     * for absent keys.
     */
    private static boolean hasBooleanStackMarker(ItemStack stack, String key) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        return customData != null && customData.copyTag().getBoolean(key);
    }

    /**
     * Unmarking removes the key instead of writing false, so unmarked stacks carry no leftover
     * entry.
     */
    private static void setBooleanStackMarker(ItemStack stack, String key, boolean marked) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (marked) {
                tag.putBoolean(key, true);
            } else {
                tag.remove(key);
            }
        });
    }

    /**
     * Removes every Mule Kick weapon, including one stored by an active Death Machine, and returns
     * copies of them.
     */
    public static List<ItemStack> removeAndReturnMuleKickWeapons(ServerPlayer player) {
        // Always returns a list, empty when there is nothing to remove or the player is null.
        List<ItemStack> storedWeapons = new ArrayList<>();
        if (player == null) {
            return storedWeapons;
        }

        DeathMachineState deathMachineState = ACTIVE_DEATH_MACHINES.get(player.getUUID());
        if (deathMachineState != null && isMuleKickWeapon(deathMachineState.savedItem)) {
            // Death Machine itself is temporary; the gun stored inside it is the persistent item.
            storedWeapons.add(deathMachineState.savedItem.copy());
            // Emptying the saved item means endDeathMachine later restores an empty slot instead
            // of handing the gun back a second time.
            deathMachineState.savedItem = ItemStack.EMPTY;
        }

        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isMuleKickWeapon(stack)) {
                ItemStack stored = stack.copy();
                // Copies are taken before the slot is cleared and keep the marker, so
                // restoreMuleKickWeapon treats them as Mule Kick guns again.
                setMuleKickWeapon(stored, true);
                storedWeapons.add(stored);
                player.getInventory().setItem(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        // Syncs once after the whole scan rather than once per removed gun.
        if (changed) {
            synchronizeInventory(player);
        }
        return storedWeapons;
    }

    /** Restores each stored Mule Kick weapon; returns true if any was restored. */
    public static boolean restoreMuleKickWeapons(ServerPlayer player, List<ItemStack> storedWeapons) {
        if (player == null || storedWeapons == null || storedWeapons.isEmpty()) {
            return false;
        }
        boolean restoredAny = false;
        // Iterates a copy, so the caller's list can be modified during restore.
        for (ItemStack stored : new ArrayList<>(storedWeapons)) {
            // The OR-assignment keeps trying the remaining weapons even after one fails to fit.
            restoredAny |= restoreMuleKickWeapon(player, stored);
        }
        return restoredAny;
    }

    /**
     * Removes and returns the first Mule Kick weapon, preferring one stored by an active Death Machine.
     */
    public static ItemStack removeAndReturnMuleKickWeapon(ServerPlayer player) {
        // Returns EMPTY when no marked gun exists anywhere.
        if (player == null) {
            return ItemStack.EMPTY;
        }
        DeathMachineState deathMachineState = ACTIVE_DEATH_MACHINES.get(player.getUUID());
        if (deathMachineState != null && isMuleKickWeapon(deathMachineState.savedItem)) {
            ItemStack stored = deathMachineState.savedItem.copy();
            // Cleared so ending the Death Machine does not restore the weapon a second time.
            deathMachineState.savedItem = ItemStack.EMPTY;
            return stored;
        }
        // Falls back to the first marked gun in inventory slot order.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isMuleKickWeapon(stack)) {
                continue;
            }
            ItemStack stored = stack.copy();
            setMuleKickWeapon(stored, true);
            player.getInventory().setItem(slot, ItemStack.EMPTY);
            synchronizeInventory(player);
            return stored;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Places one stored weapon over a weapon of the same type, else in a free gun hotbar slot,
     * else anywhere in the inventory.
     */
    public static boolean restoreMuleKickWeapon(ServerPlayer player, ItemStack storedWeapon) {
        // An empty or null stored weapon restores nothing.
        if (player == null || storedWeapon == null || storedWeapon.isEmpty()) {
            return false;
        }
        ItemStack restored = storedWeapon.copy();
        restored.setCount(1);
        // The restored gun is never a Death Machine weapon.
        setDeathMachineWeapon(restored, false);
        setMuleKickWeapon(restored, true);
        // An owned gun of the same type is overwritten rather than duplicated. The Death Machine
        // minigun is never overwritten.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack current = player.getInventory().getItem(slot);
            if (!isDeathMachineWeapon(current) && isSameWeaponType(current, restored)) {
                player.getInventory().setItem(slot, restored);
                synchronizeInventory(player);
                if (slot == player.getInventory().selected) {
                    scheduleHeldTaczGunRefresh(player);
                }
                return true;
            }
        }
        int preferred = findPreferredGunHotbarSlot(player);
        if (preferred >= 0) {
            player.getInventory().setItem(preferred, restored);
            synchronizeInventory(player);
            if (preferred == player.getInventory().selected) {
                scheduleHeldTaczGunRefresh(player);
            }
            return true;
        }
        // Last resort is any free slot. A full inventory returns false and the weapon is not
        // placed.
        ItemStack remaining = restored.copy();
        player.getInventory().add(remaining);
        if (!remaining.isEmpty()) {
            return false;
        }
        synchronizeInventory(player);
        return true;
    }

    /** Refills the weapon stored while Death Machine is active. */
    public static boolean refillDeathMachineStoredWeapon(ServerPlayer player) {
        // Only acts on a reserve-capable item saved inside an active Death Machine.
        if (player == null) {
            return false;
        }
        DeathMachineState state = ACTIVE_DEATH_MACHINES.get(player.getUUID());
        if (state == null || state.savedItem.isEmpty() || !supportsWeaponReserve(state.savedItem)) {
            return false;
        }
        // TACZ guns get their reserve and their loaded magazine filled. The result reports only
        // the reserve refill.
        if (TaczCompatibility.isTaczGun(state.savedItem)) {
            boolean reserve = TaczCompatibility.refillMaxAmmoReserve(state.savedItem);
            TaczCompatibility.fillCurrentMagazine(state.savedItem);
            return reserve;
        }
        // Non-TACZ saved items use the normal refill, which rebinds projectile weapons.
        return refillWeaponReserve(player, state.savedItem);
    }

    public static boolean isDeathMachineActive(ServerPlayer player) {
        // Null-safe. A player counts as active exactly while an entry exists in
        // ACTIVE_DEATH_MACHINES.
        return player != null && ACTIVE_DEATH_MACHINES.containsKey(player.getUUID());
    }

    /**
     * Returns 0 when no Death Machine is active.
     */
    public static int getDeathMachineTicksRemaining(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        DeathMachineState state = ACTIVE_DEATH_MACHINES.get(player.getUUID());
        return state == null ? 0 : Math.max(0, state.ticksRemaining);
    }

    /**
     * The minigun is a TACZ gun, so without TACZ loaded the powerup cannot start.
     */
    public static boolean activateDeathMachine(ServerPlayer player, int durationTicks) {
        if (player == null || durationTicks <= 0 || !TaczCompatibility.isTaczAvailable()) {
            return false;
        }
        // Picking up the powerup again resets the timer to the new duration instead of adding to
        // it, and refills the existing minigun.
        DeathMachineState existing = ACTIVE_DEATH_MACHINES.get(player.getUUID());
        if (existing != null) {
            ItemStack active = findDeathMachineWeapon(player);
            if (!active.isEmpty()) {
                TaczCompatibility.configureFixedDummyAmmo(active, DEATH_MACHINE_DUMMY_AMMO, true);
                TaczCompatibility.fillCurrentMagazine(active);
            }
            existing.ticksRemaining = durationTicks;
            forceDeathMachineSelected(player, existing);
            return true;
        }

        // A failed minigun creation leaves the inventory untouched.
        ItemStack minigun = TaczCompatibility.createM134Minigun();
        if (minigun.isEmpty()) {
            return false;
        }
        minigun.setCount(1);
        setMuleKickWeapon(minigun, false);
        setDeathMachineWeapon(minigun, true);
        // Dummy ammo setup must succeed before anything is moved, so a failure leaves the slot as
        // it was.
        if (!TaczCompatibility.configureFixedDummyAmmo(minigun, DEATH_MACHINE_DUMMY_AMMO, true)) {
            return false;
        }
        TaczCompatibility.fillCurrentMagazine(minigun);

        // The minigun takes the selected hotbar slot; the slot's previous contents are saved
        // and put back when Death Machine ends.
        int hotbarSlot = Math.max(0, Math.min(8, player.getInventory().selected));
        ItemStack savedItem = player.getInventory().getItem(hotbarSlot).copy();
        DeathMachineState state = new DeathMachineState(
                hotbarSlot, savedItem, durationTicks);
        // The saved item is also encoded onto the minigun, so restoreOrphanedDeathMachineWeapons
        // can recover it at login if the map entry is lost.
        if (!writeDeathMachineRecoveryData(minigun, savedItem, player.registryAccess())) {
            return false;
        }
        // Order matters: the minigun goes in, then the state is registered, then
        // forceDeathMachineSelected applies the firing state and selection.
        player.getInventory().setItem(hotbarSlot, minigun);
        ACTIVE_DEATH_MACHINES.put(player.getUUID(), state);
        forceDeathMachineSelected(player, state);
        synchronizeInventory(player);
        return true;
    }

    /**
     * -1 means no explicit selection, so the reserved slot stays selected after the saved item
     * returns.
     */
    public static void endDeathMachine(ServerPlayer player) {
        endDeathMachine(player, -1);
    }

    /**
     * Restores the saved item to the reserved slot and selects {@code selectedSlotAfterEnd} when it is
     * a hotbar slot, otherwise the reserved slot.
     */
    private static void endDeathMachine(ServerPlayer player, int selectedSlotAfterEnd) {
        if (player == null) {
            return;
        }
        // Removing the entry first makes isDeathMachineActive false for everything called below,
        // and a second end call does nothing.
        DeathMachineState state = ACTIVE_DEATH_MACHINES.remove(player.getUUID());
        if (state == null) {
            return;
        }
        int deathMachineSlot = findDeathMachineSlot(player);
        ItemStack assigned = player.getInventory().getItem(state.hotbarSlot);
        // If the minigun drifted to another slot, whatever sits in the reserved slot is moved
        // there, replacing the minigun.
        if (deathMachineSlot >= 0 && deathMachineSlot != state.hotbarSlot) {
            player.getInventory().setItem(deathMachineSlot, assigned.copy());
        } else if (deathMachineSlot < 0 && !assigned.isEmpty() && !isDeathMachineWeapon(assigned)) {
            ItemStack displaced = assigned.copy();
            player.getInventory().add(displaced);
            if (!displaced.isEmpty()) {
                int empty = findFirstEmptyInventorySlot(player);
                // If add left a remainder, it goes into the first empty slot, provided that slot
                // is not the reserved slot about to be overwritten.
                if (empty >= 0 && empty != state.hotbarSlot) {
                    player.getInventory().setItem(empty, displaced.copy());
                    displaced.setCount(0);
                }
            }
        }
        player.getInventory().setItem(state.hotbarSlot, state.savedItem.copy());
        // Example: ending with 3 selects slot 3, while -1 or any value outside 0..8 selects the
        // reserved slot.
        int finalSelectedSlot = selectedSlotAfterEnd >= 0 && selectedSlotAfterEnd <= 8
                ? selectedSlotAfterEnd
                : state.hotbarSlot;
        player.getInventory().selected = finalSelectedSlot;
        // The carried-item packet tells the client about the server-side selection change.
        player.connection.send(new ClientboundSetCarriedItemPacket(finalSelectedSlot));
        synchronizeInventory(player);
        // Redraw a restored TACZ gun.
        scheduleHeldTaczGunRefresh(player);
    }

    /**
     * Ends every active Death Machine, for example when a game stops.
     */
    public static void cancelAllDeathMachines(MinecraftServer server) {
        if (server == null || ACTIVE_DEATH_MACHINES.isEmpty()) {
            return;
        }
        // Iterates a copy of the keys, since endDeathMachine removes entries from the map.
        List<UUID> activePlayers = new ArrayList<>(ACTIVE_DEATH_MACHINES.keySet());
        for (UUID playerId : activePlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player != null) {
                endDeathMachine(player);
            } else {
                // Offline players lose only their map entry. Their leftover minigun is swapped
                // back at login by restoreOrphanedDeathMachineWeapons.
                ACTIVE_DEATH_MACHINES.remove(playerId);
            }
        }
    }

    /** Creates a stable config key for both TACZ guns and vanilla projectile weapons. */
    public static String getWeaponConfigKey(ItemStack weapon) {
        // Empty weapons map to an empty key, which matches no configured multiplier.
        if (weapon == null || weapon.isEmpty()) {
            return "";
        }
        // TACZ guns are keyed by gun definition, because several gun types can share one item.
        // Example: "tacz/" followed by that definition id.
        ResourceLocation taczId = TaczCompatibility.getGunDefinitionId(weapon);
        if (taczId != null) {
            return "tacz/" + taczId;
        }
        // Other weapons are keyed by item registry id. Example: a bow gives "item/minecraft:bow".
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(weapon.getItem());
        return itemId == null ? "" : "item/" + itemId;
    }

    /** Returns the per-weapon reserve multiplier, falling back to the defaults. */
    public static int getConfiguredReserveMultiplier(ItemStack weapon) {
        // The first call reads the JSON file, and later calls use the cached map.
        ensureWeaponConfigLoaded();
        String key = getWeaponConfigKey(weapon);
        Integer configured = CONFIGURED_RESERVE_MULTIPLIERS.get(key);
        // Only positive configured values count, so a zero or negative entry falls back to the
        // defaults.
        if (configured != null && configured > 0) {
            return configured;
        }
        // Fallback: 10 for TACZ guns, 128 for projectile weapons, and 10 for any other item.
        return TaczCompatibility.isTaczGun(weapon)
                ? DEFAULT_TACZ_RESERVE_MULTIPLIER
                : weapon != null && !weapon.isEmpty() && weapon.getItem() instanceof ProjectileWeaponItem
                        ? DEFAULT_PROJECTILE_RESERVE_MULTIPLIER
                        : DEFAULT_TACZ_RESERVE_MULTIPLIER;
    }

    /** Updates and persists one entry below config/pelvarix/weapon_ammo.json. */
    public static boolean setConfiguredReserveMultiplier(ItemStack weapon, int multiplier) {
        // Rejects items that cannot hold a reserve and multipliers of zero or below.
        if (!supportsWeaponReserve(weapon) || multiplier <= 0) {
            return false;
        }
        String key = getWeaponConfigKey(weapon);
        // Blank keys are refused, so the file never gets an empty-key entry.
        if (key.isBlank()) {
            return false;
        }
        ensureWeaponConfigLoaded();
        // Updates memory first, then rewrites the whole file. The in-memory value stays even if
        // the save fails.
        CONFIGURED_RESERVE_MULTIPLIERS.put(key, multiplier);
        return saveWeaponConfig();
    }

    /**
     * Configures a granted weapon with {@code reserveAmount} reserve ammo.
     *
     * @param fillLoadedMagazine only used for TACZ guns
     */
    public static boolean prepareGrantedWeapon(ServerPlayer player, ItemStack weapon, int reserveAmount,
            boolean fillLoadedMagazine) {
        if (player == null || weapon == null || weapon.isEmpty()) {
            return false;
        }
        // TACZ guns delegate entirely to TaczCompatibility. A negative amount is floored at zero.
        if (TaczCompatibility.isTaczGun(weapon)) {
            return TaczCompatibility.configureWeaponReserve(
                    weapon, Math.max(0, reserveAmount), fillLoadedMagazine);
        }
        // Projectile weapons are bound with their automatic cap and the requested reserve, clamped
        // by bindReserve. Example: a bow with multiplier 128 asked for 300 gets 128.
        if (weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon) {
            ItemStack ammoTemplate = projectileWeapon.getDefaultCreativeAmmo(player, weapon);
            if (ammoTemplate == null || ammoTemplate.isEmpty()) {
                return false;
            }
            return bindReserve(weapon, getAutomaticMaximumReserve(weapon),
                    Math.max(0, reserveAmount), ammoTemplate, player.registryAccess());
        }
        // Other items need an existing bound cap. setReserve then clamps the amount into
        // 0..getMaximumReserve.
        int maximum = getStoredMaximumReserve(weapon);
        if (maximum <= 0) {
            return false;
        }
        setReserve(weapon, Math.max(0, reserveAmount));
        return true;
    }

    /** Configures a granted weapon and fills its reserve to the maximum. */
    public static boolean prepareGrantedWeaponWithMaxAmmo(
            ServerPlayer player, ItemStack weapon, boolean fillLoadedMagazine) {
        if (player == null || weapon == null || weapon.isEmpty()) {
            return false;
        }
        // TACZ guns are configured with zero reserve and then topped up to TACZ's maximum.
        if (TaczCompatibility.isTaczGun(weapon)) {
            if (!TaczCompatibility.configureWeaponReserve(weapon, 0, fillLoadedMagazine)) {
                return false;
            }
            return TaczCompatibility.refillMaxAmmoReserve(weapon);
        }
        // fillLoadedMagazine has no effect for non-TACZ weapons. The refill step then raises the
        // reserve to the full cap.
        if (!prepareGrantedWeapon(player, weapon, 0, fillLoadedMagazine)) {
            return false;
        }
        return refillWeaponReserve(player, weapon);
    }

    /** Adds reserve ammo, binding a reserve first if needed; returns the amount actually added. */
    public static int addReserveAmmo(ServerPlayer player, ItemStack weapon, int amount) {
        // Non-positive amounts add nothing and return 0.
        if (player == null || weapon == null || weapon.isEmpty() || amount <= 0) {
            return 0;
        }
        if (TaczCompatibility.isTaczGun(weapon)) {
            return TaczCompatibility.addWeaponReserve(player, weapon, amount);
        }
        // An unbound weapon is bound with zero reserve first. If binding fails, nothing is added.
        if (getMaximumReserve(weapon) <= 0 && !prepareGrantedWeapon(player, weapon, 0, false)) {
            return 0;
        }
        // Measures the real change after clamping. Example: reserve 120 with cap 128 plus 20
        // returns 8.
        int before = getReserve(weapon);
        setReserve(weapon, before + amount);
        return Math.max(0, getReserve(weapon) - before);
    }

    /** Current reserve ammo of a TACZ gun or a reserve-bound weapon. */
    public static int getWeaponReserve(ItemStack weapon) {
        // Non-TACZ items without a bound reserve report 0.
        return TaczCompatibility.isTaczGun(weapon)
                ? TaczCompatibility.getCurrentWeaponReserve(weapon)
                : getReserve(weapon);
    }

    /** Returns TACZ's reserve capacity or the weapon's own reserve cap. */
    public static int getWeaponMaximumReserve(ItemStack weapon) {
        // For non-TACZ items this includes Mule Kick clips.
        return TaczCompatibility.isTaczGun(weapon)
                ? TaczCompatibility.getMaxAmmoReserveCapacity(weapon)
                : getMaximumReserve(weapon);
    }

    /**
     * Uses the real loaded magazine for TACZ. Other weapons have no loaded magazine; their
     * reserve capacity is divided by the configured reserve multiplier.
     */
    public static int getMagazineCapacity(ItemStack weapon) {
        // Empty or unbound items report a capacity of 0.
        if (weapon == null || weapon.isEmpty()) {
            return 0;
        }
        if (TaczCompatibility.isTaczGun(weapon)) {
            return TaczCompatibility.getMagazineCapacity(weapon);
        }
        int maxReserve = getWeaponMaximumReserve(weapon);
        if (maxReserve <= 0) {
            return 0;
        }
        // Example: cap 300 with multiplier 10 gives 30. A bow with cap 128 and multiplier 128
        // gives 1, and cap 5 with multiplier 10 rounds up to the minimum of 1.
        int multiplier = Math.max(1, getConfiguredReserveMultiplier(weapon));
        return Math.max(1, maxReserve / multiplier);
    }

    /** Non-TACZ weapons compare by item; TACZ guns compare by gun type. */
    public static boolean isSameWeaponType(ItemStack first, ItemStack second) {
        // Null or empty stacks never match anything, not even each other.
        if (first == null || second == null || first.isEmpty() || second.isEmpty()) {
            return false;
        }
        // When at least one side is a TACZ gun, the TACZ type comparison decides.
        if (!TaczCompatibility.isTaczGun(first) && !TaczCompatibility.isTaczGun(second)) {
            return first.getItem() == second.getItem();
        }
        return TaczCompatibility.isSameGunType(first, second);
    }

    public static int getReserve(ItemStack weapon) {
        CompoundTag tag = getCustomTag(weapon);
        // A missing or negative stored value reads as 0.
        return tag == null ? 0 : Math.max(0, tag.getInt(RESERVE_TAG));
    }

    public static int getMaximumReserve(ItemStack weapon) {
        // Zero means nothing is bound, and Mule Kick clips are then ignored.
        int stored = getStoredMaximumReserve(weapon);
        if (stored <= 0) {
            return 0;
        }
        int extraClips = getMuleExtraReserveClips(weapon);
        // For projectile weapons the stored cap only signals binding. The cap is recomputed from
        // the current multiplier plus one item per extra clip. Example: 128 + 2 = 130.
        if (weapon != null && !weapon.isEmpty() && weapon.getItem() instanceof ProjectileWeaponItem) {
            return getAutomaticMaximumReserve(weapon) + extraClips;
        }

        // Each extra clip adds one magazine: the stored cap divided by the configured multiplier.
        int baseMagazine = Math.max(1, stored / Math.max(1, getConfiguredReserveMultiplier(weapon)));
        // Example: stored 300 with multiplier 10 and 2 extra clips gives 300 + 30 × 2 = 360.
        return stored + baseMagazine * extraClips;
    }

    /**
     * Missing or negative values read as 0 extra clips.
     */
    private static int getMuleExtraReserveClips(ItemStack weapon) {
        CompoundTag tag = getCustomTag(weapon);
        return tag == null ? 0 : Math.max(0, tag.getInt(MULE_EXTRA_RESERVE_CLIPS_TAG));
    }

    /**
     * Updates the Mule Kick extra-clip count on every reserve-bound non-TACZ weapon. Newly gained
     * clips add their stock at once; a lowered cap clamps the current reserve.
     */
    public static void refreshMuleKickReserveCaps(ServerPlayer player) {
        // Called with the player's current augment level. Repeated calls with the same level
        // change nothing.
        if (player == null) {
            return;
        }
        int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            // TACZ guns and items that cannot hold a reserve are skipped.
            if (stack.isEmpty()
                    || TaczCompatibility.isTaczGun(stack)
                    || !supportsWeaponReserve(stack)) {
                continue;
            }
            int previousExtraClips = getMuleExtraReserveClips(stack);
            int storedBase = getStoredMaximumReserve(stack);
            // One clip is one item for projectile weapons, and stored cap divided by the
            // multiplier for other items, matching getMaximumReserve.
            int baseMagazine = stack.getItem() instanceof ProjectileWeaponItem
                    ? 1
                    : Math.max(1, storedBase / Math.max(1,
                            getConfiguredReserveMultiplier(stack)));
            // Effectively-final copy so the lambda below can capture it. Zero clips removes the
            // key.
            int value = extraClips;
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                if (value > 0) {
                    tag.putInt(MULE_EXTRA_RESERVE_CLIPS_TAG, value);
                } else {
                    tag.remove(MULE_EXTRA_RESERVE_CLIPS_TAG);
                }
            });
            // Read after the update, so the cap already includes the new clip count.
            int maximum = getMaximumReserve(stack);
            // Example: stored 300, multiplier 10, clips going from 0 to 2: the cap becomes 360 and
            // a reserve of 250 grows by 60 to 310.
            if (extraClips > previousExtraClips) {
                int addedStock = baseMagazine * (extraClips - previousExtraClips);
                setReserve(stack, Math.min(maximum, getReserve(stack) + addedStock));
            } else if (maximum > 0 && getReserve(stack) > maximum) {
                setReserve(stack, maximum);
            }
        }
    }

    /**
     * Raw base cap without Mule Kick clips. Missing or negative values read as 0.
     */
    private static int getStoredMaximumReserve(ItemStack weapon) {
        CompoundTag tag = getCustomTag(weapon);
        return tag == null ? 0 : Math.max(0, tag.getInt(MAX_RESERVE_TAG));
    }

    public static boolean consumeReserve(ItemStack weapon, int amount) {
        if (weapon == null || weapon.isEmpty() || amount <= 0) {
            return false;
        }
        // All or nothing. Example: reserve 3 with amount 5 returns false and leaves the reserve
        // unchanged.
        int current = getReserve(weapon);
        if (current < amount) {
            return false;
        }
        setReserve(weapon, current - amount);
        return true;
    }

    /**
     * Supplies a single virtual ammo stack while the weapon's reserve is non-empty or Infinite Ammo
     * is active, and queues the use so the reserve can be charged on the next server tick.
     */
    @SubscribeEvent
    public static void onGetProjectile(LivingGetProjectileEvent event) {
        // Only players get virtual ammo. Other shooting entities keep their normal projectile
        // lookup.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        ItemStack weapon = event.getProjectileWeaponItemStack();
        // TACZ guns manage their own ammo and are left to TACZ.
        if (weapon == null || weapon.isEmpty() || TaczCompatibility.isTaczGun(weapon)) {
            return;
        }
        boolean infiniteAmmoActive = player instanceof ServerPlayer serverPlayer
                && PowerupManager.isInfiniteAmmoActive(serverPlayer);
        // An empty reserve leaves the event unchanged, so normal inventory ammo lookup applies
        // unless Infinite Ammo is active.
        if (!infiniteAmmoActive && getReserve(weapon) <= 0) {
            return;
        }
        ItemStack ammo = resolveAmmoTemplate(player, weapon);
        if (ammo.isEmpty()) {
            return;
        }
        // Supplying a single item allows at most one shot per lookup.
        ammo.setCount(1);
        event.setProjectileItemStack(ammo);
        // Only the server queues a charge. A client-side lookup gets the virtual ammo but never
        // changes the reserve.
        if (player instanceof ServerPlayer serverPlayer) {
            // The id is created on demand, so weapons bound without one can still be traced by the
            // queued use.
            UUID weaponId = getWeaponId(weapon);
            if (weaponId == null) {
                weaponId = ensureWeaponId(weapon);
            }
            // Charged in serverTick once the virtual stack has actually been consumed.
            PENDING_VIRTUAL_AMMO_USES.add(new PendingVirtualAmmoUse(
                    serverPlayer.getUUID(), weaponId, weapon, ammo, ammo.getCount()));
        }
    }

    @SubscribeEvent
    public static void onMeleeAttack(AttackEntityEvent event) {
        // Applies only to server players taking part in a running game.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return;
        }
        ItemStack held = player.getMainHandItem();
        // Only damageable items that are not reserve weapons are protected, so bows and guns are
        // excluded.
        if (held.isEmpty() || !held.isDamageableItem() || supportsWeaponReserve(held)) {
            return;
        }

        // Snapshot the stack before the hit damages it; restoreMeleeDurability undoes the damage next
        // tick. Repeated hits within one tick keep the earliest snapshot.
        int selectedSlot = player.getInventory().selected;
        MeleeDurabilitySnapshot previous = PENDING_MELEE_DURABILITY_RESTORES.get(player.getUUID());
        ItemStack stackBefore = held.copy();
        // The earlier snapshot is reused only when the slot and item type match. Otherwise the
        // current stack becomes the new baseline.
        if (previous != null
                && previous.slot() == selectedSlot
                && previous.stackBefore().getItem() == held.getItem()) {
            stackBefore = previous.stackBefore().copy();
        }
        PENDING_MELEE_DURABILITY_RESTORES.put(player.getUUID(), new MeleeDurabilitySnapshot(selectedSlot, stackBefore));
    }

    @SubscribeEvent
    public static void onMeleeItemBroken(PlayerDestroyItemEvent event) {
        // Only main-hand breaks that happen while a snapshot is pending are recorded.
        // restoreMeleeDurability uses this to tell a broken item from a removed one.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && PENDING_MELEE_DURABILITY_RESTORES.containsKey(player.getUUID())) {
            BROKEN_MELEE_ITEMS.add(player.getUUID());
        }
    }

    /**
     * Order of steps: Death Machine timers, Infinite Ammo magazines, the offhand rule, melee
     * durability, the periodic TACZ check, and finally charging queued shots.
     */
    public static void serverTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        tickDeathMachines(server);
        if (ZombieLobbyManager.isGameInProgress()) {
            // Infinite Ammo keeps the held TACZ magazine full.
            for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
                ServerPlayer participant = server.getPlayerList().getPlayer(id);
                if (participant == null || !PowerupManager.isInfiniteAmmoActive(participant)) {
                    continue;
                }
                // Only the held gun is refilled, and only when its magazine is below capacity, to
                // avoid a sync every tick.
                ItemStack held = participant.getMainHandItem();
                if (TaczCompatibility.isTaczGun(held)
                        && TaczCompatibility.getLoadedAmmoCount(held) < TaczCompatibility.getMagazineCapacity(held)) {
                    TaczCompatibility.fillCurrentMagazine(held);
                    participant.getInventory().setChanged();
                    participant.inventoryMenu.broadcastChanges();
                }
            }
        }
        if (areWeaponInventoryRulesEnabled()) {
            enforceJoinedPlayerInventoryRules(server);
        }
        restoreMeleeDurability(server);
        // Every 100 ticks, make sure the held TACZ gun state of each participant is initialized.
        if (ZombieLobbyManager.isGameInProgress() && server.overworld().getGameTime() % 100L == 0L) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (ZombieLobbyManager.isPlayerInGame(player.getUUID())
                        && !isDeathMachineWeapon(player.getMainHandItem())
                        && !PENDING_HELD_GUN_REFRESHES.containsKey(player.getUUID())) {
                    TaczCompatibility.ensureHeldGunStateInitialized(player);
                }
            }
        }
        if (PENDING_VIRTUAL_AMMO_USES.isEmpty()) {
            return;
        }

        // Copied and cleared before processing, so shots queued during processing are charged on
        // the next tick.
        List<PendingVirtualAmmoUse> pending = new ArrayList<>(PENDING_VIRTUAL_AMMO_USES);
        PENDING_VIRTUAL_AMMO_USES.clear();
        for (PendingVirtualAmmoUse use : pending) {
            // The virtual stack starts at 1 and shrinks when fired. Example: a fired arrow leaves
            // 0, so 1 is charged. An unused stack stays at 1, and nothing is charged.
            int consumed = Math.max(0, use.originalAmmoCount() - use.virtualAmmo().getCount());
            if (consumed <= 0) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(use.playerId());
            if (player == null) {
                continue;
            }
            // If the captured stack no longer carries the weapon id, the inventory is searched by
            // id instead.
            ItemStack weapon = use.weaponReference();
            if (!matchesWeaponId(weapon, use.weaponId())) {
                weapon = findWeaponById(player, use.weaponId());
            }
            // Nothing is charged during Infinite Ammo, or during Free Fire for non-wonder weapons.
            if (weapon.isEmpty() || PowerupManager.isInfiniteAmmoActive(player)
                    || (GobblegumManager.isFreeFireActive(player)
                    && !MysteryBoxManager.isDefinedWonderWeapon(player, weapon))) {
                continue;
            }
            // An already empty reserve is not charged, and the floor at zero prevents negative
            // values.
            int available = getReserve(weapon);
            if (available <= 0) {
                continue;
            }
            setReserve(weapon, Math.max(0, available - consumed));
            // Marks and broadcasts the change so the client sees the reduced reserve.
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            player.containerMenu.broadcastChanges();
        }
    }

    /**
     * Redraws the held TACZ gun, at most once per tick, and schedules retries for a short window
     * while that exact stack stays selected.
     */
    public static void scheduleHeldTaczGunRefresh(ServerPlayer player) {
        // Removed players and spectators are ignored.
        if (player == null || player.isRemoved() || player.isSpectator()) {
            return;
        }
        int selectedSlot = Math.max(0, Math.min(8, player.getInventory().selected));
        ItemStack held = player.getInventory().getItem(selectedSlot);
        // Only a TACZ gun other than the minigun is redrawn.
        if (held.isEmpty() || !TaczCompatibility.isTaczGun(held) || isDeathMachineWeapon(held)) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        HeldGunRefreshState pending = PENDING_HELD_GUN_REFRESHES.get(player.getUUID());
        // Compares the stack object by identity. A new object in the same slot starts a fresh
        // retry window.
        boolean newWeapon = pending == null || pending.originalSlot != selectedSlot || pending.originalStack != held;
        if (newWeapon) {
            PENDING_HELD_GUN_REFRESHES.put(player.getUUID(),
                    new HeldGunRefreshState(selectedSlot, held, HELD_GUN_REFRESH_RETRY_TICKS));
        }
        Long previousDraw = LAST_HELD_GUN_DRAW_TICK.get(player.getUUID());
        // Example: the same stack refreshed twice in one tick redraws once. A newly placed stack
        // always redraws.
        if (!newWeapon && previousDraw != null && previousDraw == now) {
            return;
        }
        LAST_HELD_GUN_DRAW_TICK.put(player.getUUID(), now);
        TaczCompatibility.refreshHeldGunState(player);
        // Publish the refreshed stack to the client immediately.
        synchronizeInventory(player);
    }

    /** Retries only while the exact newly refreshed stack remains held, then stops immediately. */
    public static void tickHeldTaczGunRefreshes(MinecraftServer server) {
        // Must be called once per tick by outside code to advance the retry windows.
        if (PENDING_HELD_GUN_REFRESHES.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, HeldGunRefreshState>> iterator =
                PENDING_HELD_GUN_REFRESHES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, HeldGunRefreshState> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || player.isRemoved() || player.isSpectator()) {
                iterator.remove();
                continue;
            }
            HeldGunRefreshState state = entry.getValue();
            // Any change of selected slot or held object ends the retries for that player.
            if (player.getInventory().selected != state.originalSlot) {
                iterator.remove();
                continue;
            }
            ItemStack held = player.getMainHandItem();
            if (held.isEmpty() || held != state.originalStack
                    || !TaczCompatibility.isTaczGun(held) || isDeathMachineWeapon(held)) {
                iterator.remove();
                continue;
            }
            // With a window of 20, the counter starts at 20. Retries run at 18, two ticks after
            // scheduling, and at 0, twenty ticks after, and then the entry is removed.
            state.remainingTicks--;
            if (state.remainingTicks == HELD_GUN_REFRESH_RETRY_TICKS - 2
                    || state.remainingTicks == 0) {
                // The draw tick is updated only when initialization did something, so a same-tick
                // call to scheduleHeldTaczGunRefresh skips a duplicate redraw.
                if (TaczCompatibility.ensureHeldGunStateInitialized(player)) {
                    LAST_HELD_GUN_DRAW_TICK.put(player.getUUID(), player.serverLevel().getGameTime());
                    synchronizeInventory(player);
                }
            }
            if (state.remainingTicks <= 0) {
                iterator.remove();
            }
        }
    }

    /**
     * The cap for projectile weapons is their multiplier, at least 1.
     */
    private static int getAutomaticMaximumReserve(ItemStack weapon) {
        return Math.max(1, getConfiguredReserveMultiplier(weapon));
    }

    @SubscribeEvent
    public static void onWeaponPickup(ItemEntityPickupEvent.Pre event) {
        // Only active participants are limited, and only while the rules are on.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isActiveZombiesParticipant(player)) {
            return;
        }
        if (!areWeaponInventoryRulesEnabled()) {
            return;
        }
        // Melee stacks and melee pickups over the limit are refused.
        ItemStack stack = event.getItemEntity().getItem();
        if (isMeleeWeapon(stack)) {
            // Stacks of more than one are refused, so a single pickup cannot add several weapons.
            if (stack.getCount() > 1
                    || countMeleeWeapons(player) >= ZombieAugmentManager.getMaximumMeleeWeapons(player)) {
                event.setCanPickup(TriState.FALSE);
            }
            return;
        }
        if (!supportsWeaponReserve(stack)) {
            return;
        }

        int currentCount = countRangedWeapons(player);
        int maximum = getMaximumRangedWeaponCount(player);
        // Stacks, duplicate weapon types and pickups over the gun limit are refused.
        if (stack.getCount() > 1 || ownsWeaponType(player, stack) || currentCount >= maximum) {
            event.setCanPickup(TriState.FALSE);
            return;
        }
        // A gun beyond the base limit occupies a Mule Kick slot.
        if (currentCount >= BASE_MAXIMUM_RANGED_WEAPONS && maximum > BASE_MAXIMUM_RANGED_WEAPONS) {
            setMuleKickWeapon(stack, true);
        }
    }

    @SubscribeEvent
    public static void onWeaponToss(ItemTossEvent event) {
        // Only active participants are affected.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isActiveZombiesParticipant(player)) {
            return;
        }
        ItemStack tossed = event.getEntity().getItem();
        boolean deathMachine = isDeathMachineWeapon(tossed);
        // Match equipment and the minigun are protected even with the weapon rules off.
        boolean protectedEquipment = ZombieExplosiveManager.isMatchEquipmentItem(tossed);
        if (!deathMachine && !protectedEquipment
                && (!areWeaponInventoryRulesEnabled() || !isProtectedZombieWeapon(tossed))) {
            return;
        }
        // Cancelling stops the dropped entity from spawning. The stack has already left the
        // inventory, so a copy is put back.
        ItemStack restore = tossed.copy();
        event.setCanceled(true);
        // The minigun goes straight back into its reserved slot, and that slot is selected again.
        if (deathMachine) {
            DeathMachineState state = ACTIVE_DEATH_MACHINES.get(player.getUUID());
            if (state != null) {
                player.getInventory().setItem(state.hotbarSlot, restore);
                forceDeathMachineSelected(player, state);
                synchronizeInventory(player);
                return;
            }
        }
        // Other items are re-added. If add leaves a remainder, the first empty slot takes it.
        player.getInventory().add(restore);
        if (!restore.isEmpty()) {
            int empty = findFirstEmptyInventorySlot(player);
            if (empty >= 0) {
                player.getInventory().setItem(empty, restore.copy());
                restore.setCount(0);
            }
        }
        synchronizeInventory(player);
        player.displayClientMessage(Component.literal(protectedEquipment
                ? "Equipment cannot be dropped during a Zombies game."
                : "Weapons cannot be dropped during a Zombies game."), true);
    }

    @SubscribeEvent
    public static void onSwapHands(LivingSwapItemsEvent.Hands event) {
        // Offhand swaps are blocked while the rules are on, or while Death Machine is active even
        // with the rules off.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !isActiveZombiesParticipant(player)
                || (!areWeaponInventoryRulesEnabled() && !isDeathMachineActive(player))) {
            return;
        }
        // Participants cannot swap items into the offhand.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Participants of a running game keep their Death Machine for reconnect; anyone else has
        // it ended now.
        if ((!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID()))
                && isDeathMachineActive(player)) {
            endDeathMachine(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A saved inventory may still contain a Death Machine minigun; swap it back for the saved item.
        restoreOrphanedDeathMachineWeapons(player);
    }

    /** Stores an encoded copy of the original slot item on the temporary minigun. */
    private static boolean writeDeathMachineRecoveryData(ItemStack deathMachine, ItemStack savedItem,
            HolderLookup.Provider registries) {
        // A missing minigun or registry access is reported as failure, with nothing written.
        if (deathMachine == null || deathMachine.isEmpty() || registries == null) {
            return false;
        }
        // A null saved item is treated as empty.
        ItemStack safeSaved = savedItem == null ? ItemStack.EMPTY : savedItem.copy();
        try {
            CompoundTag savedCompound = new CompoundTag();
            // An empty saved slot is stored as an empty compound while the presence flag is still
            // set, so recovery puts back an empty slot.
            if (!safeSaved.isEmpty()) {
                Tag encoded = safeSaved.save(registries);
                if (!(encoded instanceof CompoundTag compound)) {
                    return false;
                }
                savedCompound = compound.copy();
            }

            CompoundTag finalSavedCompound = savedCompound;
            CustomData.update(DataComponents.CUSTOM_DATA, deathMachine, tag -> {
                tag.putBoolean(DEATH_MACHINE_SAVED_ITEM_PRESENT_TAG, true);
                tag.put(DEATH_MACHINE_SAVED_ITEM_TAG, finalSavedCompound.copy());
            });
            return true;
        } catch (RuntimeException error) {
            PelvaRix.LOGGER.warn("Could not write Death Machine crash-recovery item data.", error);
            return false;
        }
    }

    /** Decodes the item saved on a Death Machine weapon, or returns empty. */
    private static ItemStack readDeathMachineRecoveryItem(ItemStack deathMachine,
            HolderLookup.Provider registries) {
        // Returns EMPTY for any missing input or missing flag.
        if (deathMachine == null || deathMachine.isEmpty() || registries == null) {
            return ItemStack.EMPTY;
        }
        CompoundTag tag = getCustomTag(deathMachine);
        if (tag == null || !tag.getBoolean(DEATH_MACHINE_SAVED_ITEM_PRESENT_TAG)) {
            return ItemStack.EMPTY;
        }
        CompoundTag saved = tag.getCompound(DEATH_MACHINE_SAVED_ITEM_TAG);
        // An empty compound stands for a saved empty slot.
        if (saved.isEmpty()) {
            return ItemStack.EMPTY;
        }
        try {
            // parseOptional yields EMPTY for stacks it cannot use. Thrown errors are logged and
            // also become EMPTY.
            return ItemStack.parseOptional(registries, saved);
        } catch (RuntimeException error) {
            PelvaRix.LOGGER.warn("Could not read Death Machine crash-recovery item data.", error);
            return ItemStack.EMPTY;
        }
    }

    /** True if the saved-item flag is set, even when the stored payload fails to decode. */
    private static boolean hasDeathMachineRecoveryPayload(ItemStack deathMachine) {
        // Reads the flag only, without decoding the payload.
        CompoundTag tag = getCustomTag(deathMachine);
        return tag != null && tag.getBoolean(DEATH_MACHINE_SAVED_ITEM_PRESENT_TAG);
    }

    /**
     * Replaces leftover Death Machine weapons with their saved items, or with empty when no item was
     * recorded.
     */
    private static void restoreOrphanedDeathMachineWeapons(ServerPlayer player) {
        // Skipped while a Death Machine is active, so the live minigun is not swapped out.
        if (player == null || isDeathMachineActive(player)) {
            return;
        }
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isDeathMachineWeapon(stack)) {
                continue;
            }
            // A minigun without a presence flag is replaced with an empty slot, so it disappears.
            ItemStack restore = readDeathMachineRecoveryItem(stack, player.registryAccess());
            if (!hasDeathMachineRecoveryPayload(stack)) {
                restore = ItemStack.EMPTY;
            }
            // Every minigun found is replaced, in any slot.
            player.getInventory().setItem(slot, restore.copy());
            changed = true;
        }
        if (changed) {
            synchronizeInventory(player);
            // The restored item may be a TACZ gun in the selected slot, so it is redrawn.
            scheduleHeldTaczGunRefresh(player);
        }
    }

    /**
     * Called first in serverTick, so slot and selection changes are settled before the other
     * steps.
     */
    private static void tickDeathMachines(MinecraftServer server) {
        if (ACTIVE_DEATH_MACHINES.isEmpty()) {
            return;
        }
        // When no game is running, every Death Machine ends at once.
        if (!ZombieLobbyManager.isGameInProgress()) {
            cancelAllDeathMachines(server);
            return;
        }
        // Iterates a key copy, because entries are removed inside the loop.
        List<UUID> activePlayers = new ArrayList<>(ACTIVE_DEATH_MACHINES.keySet());
        for (UUID playerId : activePlayers) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            DeathMachineState state = ACTIVE_DEATH_MACHINES.get(playerId);
            if (state == null) {
                continue;
            }
            if (player == null) {
                // Keep the state of a disconnected participant for reconnect; drop anything else.
                if (ZombieLobbyManager.isGameInProgress()
                        && ZombieLobbyManager.isDisconnectedParticipant(playerId)) {
                    continue;
                }
                ACTIVE_DEATH_MACHINES.remove(playerId);
                continue;
            }
            // Leaving the game or becoming a spectator ends the powerup and restores the slot.
            if (!isActiveZombiesParticipant(player) || player.isSpectator()) {
                endDeathMachine(player);
                continue;
            }
            // Clamped to 0..8 so it can be compared with the reserved hotbar slot.
            int selectedSlot = Math.max(0, Math.min(8, player.getInventory().selected));
            if (selectedSlot != state.hotbarSlot) {
                // Selecting another hotbar slot ends Death Machine and keeps that selection.
                endDeathMachine(player, selectedSlot);
                continue;
            }
            int currentDeathMachineSlot = findDeathMachineSlot(player);
            if (currentDeathMachineSlot != state.hotbarSlot) {
                // The minigun is no longer in the reserved slot.
                endDeathMachine(player, selectedSlot);
                continue;
            }
            // Called every tick to reapply ammo, firing state and selection before the countdown.
            forceDeathMachineSelected(player, state);
            // Counted after all checks. Example: a duration of 200 ends on the 200th tick that
            // passes them.
            state.ticksRemaining--;
            if (state.ticksRemaining <= 0) {
                endDeathMachine(player);
            }
        }
    }

    /**
     * Restores the invariant: the minigun sits in the reserved slot with full dummy ammo, and that
     * slot is selected.
     */
    private static void forceDeathMachineSelected(ServerPlayer player, DeathMachineState state) {
        if (player == null || state == null) {
            return;
        }
        boolean inventoryChanged = false;
        int currentDeathMachineSlot = findDeathMachineSlot(player);
        if (currentDeathMachineSlot >= 0 && currentDeathMachineSlot != state.hotbarSlot) {
            // Preserve every slot's content. The temporary minigun moves to the reserved slot and
            // whatever was there is put back where the minigun had been.
            ItemStack displaced = player.getInventory().getItem(state.hotbarSlot).copy();
            ItemStack minigun = player.getInventory().getItem(currentDeathMachineSlot);
            player.getInventory().setItem(currentDeathMachineSlot, displaced);
            player.getInventory().setItem(state.hotbarSlot, minigun);
            inventoryChanged = true;
        }

        // Recreate the minigun if the reserved slot no longer holds it.
        ItemStack assigned = player.getInventory().getItem(state.hotbarSlot);
        // If no minigun remains in the reserved slot after the swap, a new one is built with the
        // same recovery data.
        if (!isDeathMachineWeapon(assigned)) {
            ItemStack replacement = TaczCompatibility.createM134Minigun();
            if (!replacement.isEmpty()) {
                setDeathMachineWeapon(replacement, true);
                TaczCompatibility.configureFixedDummyAmmo(replacement, DEATH_MACHINE_DUMMY_AMMO, true);
                TaczCompatibility.fillCurrentMagazine(replacement);
                writeDeathMachineRecoveryData(replacement, state.savedItem, player.registryAccess());
                ItemStack displaced = assigned.copy();
                player.getInventory().setItem(state.hotbarSlot, replacement);
                if (!displaced.isEmpty()) {
                    // The item that was in the reserved slot is added back to the inventory.
                    player.getInventory().add(displaced);
                }
                inventoryChanged = true;
            }
        }
        // Re-read, because the steps above may have replaced the stack in the slot.
        assigned = player.getInventory().getItem(state.hotbarSlot);
        if (isDeathMachineWeapon(assigned)) {
            // Reapplied on every call, so the minigun never runs out and keeps its firing state.
            TaczCompatibility.configureFixedDummyAmmo(assigned, DEATH_MACHINE_DUMMY_AMMO, true);
            TaczCompatibility.fillCurrentMagazine(assigned);
            TaczCompatibility.configureDeathMachineFiringState(assigned);
        }

        // Keep the reserved slot selected.
        if (player.getInventory().selected != state.hotbarSlot) {
            player.getInventory().selected = state.hotbarSlot;
            player.connection.send(new ClientboundSetCarriedItemPacket(state.hotbarSlot));
        }
        if (inventoryChanged) {
            synchronizeInventory(player);
        }
    }

    /**
     * Returns the lowest slot index holding a minigun, or -1 when none is found.
     */
    private static int findDeathMachineSlot(ServerPlayer player) {
        if (player == null) {
            return -1;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isDeathMachineWeapon(player.getInventory().getItem(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns the live stack, not a copy, so callers edit the minigun in place.
     */
    private static ItemStack findDeathMachineWeapon(ServerPlayer player) {
        int slot = findDeathMachineSlot(player);
        return slot < 0 ? ItemStack.EMPTY : player.getInventory().getItem(slot);
    }

    /**
     * Applies the offhand rule to each joined player who is online.
     */
    private static void enforceJoinedPlayerInventoryRules(MinecraftServer server) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }
            moveOffhandBackIntoInventory(player);
        }
    }

    /**
     * The offhand is cleared before add, so the item can move into the main inventory. Whatever
     * does not fit goes back into the offhand.
     */
    private static void moveOffhandBackIntoInventory(ServerPlayer player) {
        ItemStack offhand = player.getOffhandItem();
        if (offhand.isEmpty()) {
            return;
        }
        ItemStack moving = offhand.copy();
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        player.getInventory().add(moving);
        if (!moving.isEmpty()) {
            player.setItemSlot(EquipmentSlot.OFFHAND, moving);
        }
        synchronizeInventory(player);
    }

    /**
     * True only for players in the running game.
     */
    private static boolean isActiveZombiesParticipant(ServerPlayer player) {
        return player != null
                && ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isPlayerInGame(player.getUUID());
    }

    /**
     * Only the two gun hotbar slots are checked. -1 sends callers to a general add.
     */
    private static int findPreferredGunHotbarSlot(ServerPlayer player) {
        if (player.getInventory().getItem(FIRST_GUN_HOTBAR_SLOT).isEmpty()) {
            return FIRST_GUN_HOTBAR_SLOT;
        }
        if (player.getInventory().getItem(SECOND_GUN_HOTBAR_SLOT).isEmpty()) {
            return SECOND_GUN_HOTBAR_SLOT;
        }
        return -1;
    }

    /**
     * Matches by object identity, not by contents, so it finds the exact stack that was passed in.
     */
    private static int findInventoryReferenceSlot(ServerPlayer player, ItemStack reference) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot) == reference) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns -1 when every slot is occupied.
     */
    private static int findFirstEmptyInventorySlot(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Marks the inventory changed and broadcasts both the player inventory menu and any open
     * container, so the client sees the change in either view.
     */
    private static void synchronizeInventory(ServerPlayer player) {
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    /**
     * Synchronized so concurrent first calls load the file once. A failed read is not retried,
     * leaving the defaults in use.
     */
    private static synchronized void ensureWeaponConfigLoaded() {
        if (weaponConfigLoaded) {
            return;
        }
        weaponConfigLoaded = true;
        // The map is filled from the file only, so a missing file leaves only the built-in
        // defaults.
        CONFIGURED_RESERVE_MULTIPLIERS.clear();
        File file = getWeaponConfigFile();
        if (!file.isFile()) {
            return;
        }
        try (FileReader reader = new FileReader(file)) {
            WeaponAmmoConfig data = WEAPON_CONFIG_GSON.fromJson(reader, WeaponAmmoConfig.class);
            if (data != null && data.reserveMultipliers != null) {
                for (Map.Entry<String, Integer> entry : data.reserveMultipliers.entrySet()) {
                    // Entries with blank keys or non-positive values are dropped while loading.
                    if (entry.getKey() != null && !entry.getKey().isBlank()
                            && entry.getValue() != null && entry.getValue() > 0) {
                        CONFIGURED_RESERVE_MULTIPLIERS.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.warn("Could not read Zombies per-weapon ammo config {}.", file, exception);
        }
    }

    private static synchronized boolean saveWeaponConfig() {
        File file = getWeaponConfigFile();
        File parent = file.getParentFile();
        // Creates the config subdirectory when missing. If it cannot be created, the save fails.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        WeaponAmmoConfig data = new WeaponAmmoConfig();
        // The whole in-memory map is written, overwriting the file.
        data.reserveMultipliers.putAll(CONFIGURED_RESERVE_MULTIPLIERS);
        try (FileWriter writer = new FileWriter(file)) {
            WEAPON_CONFIG_GSON.toJson(data, writer);
            return true;
        } catch (IOException exception) {
            PelvaRix.LOGGER.warn("Could not save Zombies per-weapon ammo config {}.", file, exception);
            return false;
        }
    }

    private static File getWeaponConfigFile() {
        // The file sits in a pelvarix folder inside the game's config directory.
        return FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("weapon_ammo.json").toFile();
    }

    /** Gson-compatible schema: a map of config keys to per-weapon reserve multipliers. */
    private static final class WeaponAmmoConfig {
        /**
         * The field name is the JSON key Gson reads and writes.
         */
        private Map<String, Integer> reserveMultipliers = new LinkedHashMap<>();
    }

    private static ItemStack resolveAmmoTemplate(Player player, ItemStack weapon) {
        CompoundTag customTag = getCustomTag(weapon);
        // The bound template wins. The weapon's default creative ammo is used only when no
        // template is stored or it fails to decode.
        if (customTag != null && customTag.contains(AMMO_TEMPLATE_TAG, Tag.TAG_COMPOUND)) {
            ItemStack stored = ItemStack.parseOptional(player.registryAccess(), customTag.getCompound(AMMO_TEMPLATE_TAG));
            if (!stored.isEmpty()) {
                stored.setCount(1);
                return stored;
            }
        }
        if (weapon.getItem() instanceof ProjectileWeaponItem projectileWeapon) {
            ItemStack fallback = projectileWeapon.getDefaultCreativeAmmo(player, weapon);
            if (fallback != null && !fallback.isEmpty()) {
                fallback = fallback.copy();
                fallback.setCount(1);
                return fallback;
            }
        }
        // EMPTY makes onGetProjectile leave the event unchanged.
        return ItemStack.EMPTY;
    }

    private static void setReserve(ItemStack weapon, int reserve) {
        if (weapon == null || weapon.isEmpty()) {
            return;
        }
        // Example: cap 128 with a request of 200 stores 128. With no cap bound, only the floor at
        // zero applies.
        int maximum = getMaximumReserve(weapon);
        int clamped = maximum > 0 ? Math.max(0, Math.min(maximum, reserve)) : Math.max(0, reserve);
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> tag.putInt(RESERVE_TAG, clamped));
    }

    /**
     * Idempotent: an existing id is kept, and a new random one is written only when missing.
     */
    private static UUID ensureWeaponId(ItemStack weapon) {
        UUID existing = getWeaponId(weapon);
        if (existing != null) {
            return existing;
        }
        UUID created = UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, weapon, tag -> tag.putString(WEAPON_ID_TAG, created.toString()));
        return created;
    }

    private static UUID getWeaponId(ItemStack weapon) {
        CompoundTag tag = getCustomTag(weapon);
        if (tag == null) {
            return null;
        }
        String raw = tag.getString(WEAPON_ID_TAG);
        // Blank or malformed id strings read as null, so ensureWeaponId assigns a new one.
        if (raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** Undoes the durability damage of hits recorded by {@link #onMeleeAttack}. */
    private static void restoreMeleeDurability(MinecraftServer server) {
        if (PENDING_MELEE_DURABILITY_RESTORES.isEmpty()) {
            return;
        }

        // Snapshot and clear, so hits recorded while processing are handled on the next tick.
        Map<UUID, MeleeDurabilitySnapshot> pending = new HashMap<>(PENDING_MELEE_DURABILITY_RESTORES);
        PENDING_MELEE_DURABILITY_RESTORES.clear();
        for (Map.Entry<UUID, MeleeDurabilitySnapshot> entry : pending.entrySet()) {
            // The broken flag is removed for every entry, including skipped ones, so it never
            // carries over to a later hit.
            boolean broke = BROKEN_MELEE_ITEMS.remove(entry.getKey());
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player == null || !ZombieLobbyManager.isGameInProgress()
                    || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                continue;
            }
            MeleeDurabilitySnapshot snapshot = entry.getValue();
            // Slot bounds are checked because the inventory may have changed since the hit.
            if (snapshot.slot() < 0 || snapshot.slot() >= player.getInventory().getContainerSize()) {
                continue;
            }

            ItemStack current = player.getInventory().getItem(snapshot.slot());
            ItemStack stackBefore = snapshot.stackBefore();
            // An empty slot is refilled only when a break was recorded.
            if (current.isEmpty()) {
                // The item broke; put the pre-hit copy back. A removed item is left alone.
                if (broke) {
                    player.getInventory().setItem(snapshot.slot(), stackBefore.copy());
                    synchronizeInventory(player);
                }
                continue;
            }
            // Restores only when the item type matches and damage went up. Example: damage 10
            // before the hit and 11 now sets it back to 10.
            if (current.getItem() == stackBefore.getItem()
                    && current.isDamageableItem()
                    && current.getDamageValue() > stackBefore.getDamageValue()) {
                current.setDamageValue(stackBefore.getDamageValue());
                synchronizeInventory(player);
            }
        }
    }

    private static boolean matchesWeaponId(ItemStack weapon, UUID expectedId) {
        if (weapon == null || weapon.isEmpty() || expectedId == null) {
            return false;
        }
        // Null, empty or id-less stacks never match.
        return expectedId.equals(getWeaponId(weapon));
    }

    private static ItemStack findWeaponById(ServerPlayer player, UUID weaponId) {
        if (player == null || weaponId == null) {
            return ItemStack.EMPTY;
        }
        // Returns the live stack, so charging the reserve edits the inventory item directly.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (matchesWeaponId(candidate, weaponId)) {
                return candidate;
            }
        }
        return ItemStack.EMPTY;
    }

    private static CompoundTag getCustomTag(ItemStack weapon) {
        if (weapon == null || weapon.isEmpty()) {
            return null;
        }
        // copyTag returns a copy. Changes must go through CustomData.update to reach the stack.
        CustomData data = weapon.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /**
     * The hotbar slot is fixed for the whole powerup. The saved item can be cleared by Mule Kick
     * removal, and the timer starts at no less than 1.
     */
    private static final class DeathMachineState {
        private final int hotbarSlot;
        private ItemStack savedItem;
        private int ticksRemaining;

        private DeathMachineState(int hotbarSlot, ItemStack savedItem, int ticksRemaining) {
            this.hotbarSlot = hotbarSlot;
            this.savedItem = savedItem == null ? ItemStack.EMPTY : savedItem.copy();
            this.ticksRemaining = Math.max(1, ticksRemaining);
        }
    }

    /** Pending redraw retries for one held gun stack. */
    private static final class HeldGunRefreshState {
        private final int originalSlot;
        /**
         * Compared by object identity to tell whether the exact stack is still held.
         */
        private final ItemStack originalStack;
        private int remainingTicks;

        private HeldGunRefreshState(int originalSlot, ItemStack originalStack, int remainingTicks) {
            this.originalSlot = originalSlot;
            this.originalStack = originalStack;
            this.remainingTicks = Math.max(1, remainingTicks);
        }
    }

    /**
     * weaponReference is the stack seen at shot time. virtualAmmo is the very stack handed to the
     * event, so its count shows whether it was fired. originalAmmoCount is 1.
     */
    private record PendingVirtualAmmoUse(UUID playerId, UUID weaponId, ItemStack weaponReference,
            ItemStack virtualAmmo, int originalAmmoCount) {
    }

    /** Held slot and a copy of its stack taken before a melee hit. */
    private record MeleeDurabilitySnapshot(int slot, ItemStack stackBefore) {
    }
}
