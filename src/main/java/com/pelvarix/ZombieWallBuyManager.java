/*
 * Server-side logic for creating, removing, configuring and purchasing wall buys. Each method that
 * edits config loads the lower-cased map's MapData, finds the WallBuyData whose itemFrameUUID
 * matches the frame, changes it, and saves the whole map back. Frames are found with a six-block
 * ray from the player's eyes. updateDisplayedWeapon keeps each frame invisible, invulnerable and
 * showing its first configured weapon. purchase has a weapon path and an ammo path; each checks
 * everything it can before taking points, and refunds them if the final grant or refill fails.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.WallBuyData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ZombieWallBuyManager {
    /**
     * Outcome of an operation: the success flag picks the colour in the interaction handler and
     * message is the chat text.
     */
    public record Result(boolean success, String message) {}

    private ZombieWallBuyManager() {}

    public static Result create(ServerPlayer player, String mapName, String type) {
        // Map names are lower-cased before every config load in this class, so "Castle" and
        // "castle" share one config.
        String key = mapName.toLowerCase(Locale.ROOT);
        // Picks up to six blocks ahead at full partial tick, ignoring fluids; an entity or miss
        // result is rejected below.
        HitResult hit = player.pick(6.0, 1.0F, false);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return new Result(false, "You must be looking directly at a block to attach the item frame to.");
        }

        BlockHitResult blockHit = (BlockHitResult) hit;
        Direction face = blockHit.getDirection();
        // The frame goes into the block next to the face that was hit, facing out from it.
        // Example: hitting the north face of (0,64,0) places a north-facing frame at (0,64,-1).
        BlockPos framePos = blockHit.getBlockPos().relative(face);
        ServerLevel level = player.serverLevel();
        ItemFrame frame = new ItemFrame(level, framePos, face);
        level.addFreshEntity(frame);
        // A frame that is not alive after being added counts as a failed placement, and nothing is
        // written to the config.
        if (!frame.isAlive()) {
            return new Result(false, "The item frame couldn't be placed there.");
        }
        // These flags are what the interaction handler's fallback recognises as a wall-buy frame.
        frame.setInvisible(true);
        frame.setInvulnerable(true);
        frame.setRotation(0);

        // The wall buy is keyed only by the frame's UUID string; weapon, ammo and costs start
        // unset and are configured by the commands named in the reply.
        WallBuyData wallBuy = new WallBuyData(frame.getUUID().toString());

        MapData data = ZombieMapConfig.loadMap(key);
        data.wallBuys.add(wallBuy);
        ZombieMapConfig.saveMap(data);
        return new Result(true, "Wall buy created. Configure the displayed weapon with /zombies wallbuy open and costs with /zombies wallbuy cost <weapon|ammo> <amount>. Ammo purchases always refill that weapon to its maximum reserve.");
    }

    public static Result remove(ServerPlayer player, String mapName) {
        // The config entry is removed and saved before the frame is discarded; a frame that is not
        // registered is left in the world.
        ItemFrame frame = findLookedAtFrame(player);
        if (frame == null) {
            return new Result(false, "You must be looking directly at a wall buy item frame.");
        }

        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        String uuid = frame.getUUID().toString();
        boolean removed = data.wallBuys.removeIf(wallBuy -> uuid.equals(wallBuy.itemFrameUUID));
        if (!removed) {
            return new Result(false, "That item frame isn't a registered wall buy.");
        }

        ZombieMapConfig.saveMap(data);
        frame.discard();
        return new Result(true, "Wall buy removed.");
    }

    /**
     * Returns null when no frame is in reach or when the frame is not registered in this map.
     */
    public static WallBuyData findLookedAtWallBuy(ServerPlayer player, String mapName) {
        ItemFrame frame = findLookedAtFrame(player);
        if (frame == null) {
            return null;
        }

        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        String uuid = frame.getUUID().toString();
        for (WallBuyData wallBuy : data.wallBuys) {
            if (uuid.equals(wallBuy.itemFrameUUID)) {
                return wallBuy;
            }
        }
        return null;
    }

    public static ItemFrame findLookedAtFrame(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vec3 end = start.add(look.scale(6.0));
        // The search box is the player's box stretched along the six-block ray and grown by one
        // block on every side; only ItemFrames are considered, and the zero inflate tests each
        // frame's own box against the ray.
        AABB searchBox = player.getBoundingBox().expandTowards(look.scale(6.0)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, start, end, searchBox,
                entity -> entity instanceof ItemFrame, 0.0D);
        if (hit == null || !(hit.getEntity() instanceof ItemFrame frame)) {
            return null;
        }
        return frame;
    }

    /**
     * A type of "weapon" in any case sets the weapon cost; any other type sets the ammo cost.
     * Negative amounts are stored and reported as 0, so -50 becomes 0.
     */
    public static Result setCost(ServerPlayer player, String mapName, String type, int amount) {
        ItemFrame frame = findLookedAtFrame(player);
        if (frame == null) {
            return new Result(false, "You must be looking directly at a wall buy item frame.");
        }

        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(java.util.Locale.ROOT));
        String uuid = frame.getUUID().toString();
        WallBuyData wallBuy = null;
        for (WallBuyData candidate : data.wallBuys) {
            if (uuid.equals(candidate.itemFrameUUID)) {
                wallBuy = candidate;
                break;
            }
        }
        if (wallBuy == null) {
            return new Result(false, "That item frame isn't a registered wall buy.");
        }

        if (type.equalsIgnoreCase("weapon")) {
            wallBuy.weaponCost = Math.max(0, amount);
        } else {
            wallBuy.ammoCost = Math.max(0, amount);
        }

        ZombieMapConfig.saveMap(data);
        return new Result(true, (type.equalsIgnoreCase("weapon") ? "Weapon" : "Ammo") + " cost set to " + Math.max(0, amount) + ".");
    }

    /**
     * Saves the GUI contents into the wall-buy config.
     * Only the first non-empty item is kept as the weapon and the ammo items are cleared.
     */
    public static void saveWallBuyContents(
            ServerLevel level,
            String mapName,
            String frameUUID,
            String type,
            List<ItemStack> items
    ) {
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));

        WallBuyData wallBuy = null;
        for (WallBuyData candidate : data.wallBuys) {
            if (frameUUID.equals(candidate.itemFrameUUID)) {
                wallBuy = candidate;
                break;
            }
        }

        // An unknown frame UUID is ignored without a message.
        if (wallBuy == null) return;

        List<WallBuyData.ItemEntry> entries = new ArrayList<>();

        for (ItemStack stack : items) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }

            // The GUI stack is copied and reduced to one item before conversion, and the break
            // keeps only the first non-empty slot.
            ItemStack savedStack = stack.copy();
            savedStack.setCount(1);
            entries.add(WallBuyData.ItemEntry.fromStack(savedStack, level.registryAccess()));
            break;
        }

        // An empty GUI therefore clears the weapon, which also makes both interaction handlers
        // ignore clicks on this frame.
        wallBuy.weaponItems = entries;
        wallBuy.ammoItems = new ArrayList<>();

        ZombieMapConfig.saveMap(data);

        // Only a "weapon" save refreshes the frame's displayed item.
        if (type.equalsIgnoreCase("weapon")) {
            updateDisplayedWeapon(level, frameUUID, entries);
        }
    }

    /**
     * Reapplies flags and display items for every registered frame in the map; frames that
     * getEntity cannot find are skipped.
     */
    public static void ensureDisplayedWeapons(ServerLevel level, String mapName) {
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        for (WallBuyData wallBuy : data.wallBuys) {
            updateDisplayedWeapon(level, wallBuy.itemFrameUUID, wallBuy.weaponItems);
        }
    }

    private static void updateDisplayedWeapon(
            ServerLevel level,
            String frameUUID,
            List<WallBuyData.ItemEntry> entries
    ) {
        // A null or blank UUID is skipped; a malformed one makes UUID.fromString throw, which the
        // catch below logs instead of letting it escape.
        if (frameUUID == null || frameUUID.isBlank()) {
            return;
        }

        try {
            UUID uuid = UUID.fromString(frameUUID);

            if (!(level.getEntity(uuid) instanceof ItemFrame frame)) {
                return;
            }

            frame.setInvisible(true);
            frame.setInvulnerable(true);
            frame.setRotation(0);

            // No entries, or an entry whose stack converts to empty, leave the frame showing
            // nothing.
            if (entries == null || entries.isEmpty()) {
                frame.setItem(ItemStack.EMPTY, false);
                return;
            }

            ItemStack displayStack = entries.get(0).toStack(level.registryAccess());

            if (displayStack.isEmpty()) {
                frame.setItem(ItemStack.EMPTY, false);
                return;
            }

            // The display always shows a single item, whatever count the entry stored.
            displayStack = displayStack.copy();
            displayStack.setCount(1);

            frame.setItem(displayStack, false);
        } catch (Exception exception) {
            PelvaRix.LOGGER.warn("Failed to update wall-buy frame {}", frameUUID, exception);
        }
    }

    public static Result purchase(ServerPlayer player, String mapName, WallBuyData wallBuy, String type) {
        // "weapon" in any case selects the weapon path; every other type falls through to the ammo
        // path below.
        boolean weaponPurchase = type.equalsIgnoreCase("weapon");
        if (weaponPurchase) {
            if (wallBuy.weaponItems == null || wallBuy.weaponItems.isEmpty()) {
                return new Result(false, "This wall buy has no weapon configured.");
            }

            // Every non-empty configured stack is a reward; the first one that is a ranged weapon
            // with a reserve or a melee weapon becomes the primary weapon, and the rest are
            // extras.
            List<ItemStack> configuredRewards = new ArrayList<>();
            ItemStack primaryWeapon = ItemStack.EMPTY;
            for (WallBuyData.ItemEntry entry : wallBuy.weaponItems) {
                ItemStack reward = entry.toStack(player.registryAccess());
                if (reward.isEmpty()) {
                    continue;
                }
                configuredRewards.add(reward);
                if (primaryWeapon.isEmpty()
                        && (ZombieWeaponAmmoManager.supportsWeaponReserve(reward)
                        || ZombieWeaponAmmoManager.isMeleeWeapon(reward))) {
                    primaryWeapon = reward;
                }
            }
            if (configuredRewards.isEmpty()) {
                return new Result(false, "The configured wall buy weapon could not be created.");
            }

            // Wall Power applies only when there is a primary weapon, the gobblegum is ready, the
            // weapon can be upgraded, and it is still at upgrade level 0.
            boolean applyWallPower = !primaryWeapon.isEmpty()
                    && GobblegumManager.hasWallPowerReady(player)
                    && TwoByTwoModelBlock.isValidPackAPunchWeapon(primaryWeapon)
                    && TwoByTwoModelBlock.getPackAPunchLevel(primaryWeapon) == 0;
            if (!primaryWeapon.isEmpty()) {
                // Ownership and grant validation run before any points are taken, so a refused
                // purchase costs nothing.
                if (ZombieWeaponAmmoManager.ownsWeaponType(player, primaryWeapon)) {
                    return new Result(false, "You already have this weapon. Buy ammo instead.");
                }
                boolean rangedPrimary = ZombieWeaponAmmoManager.supportsWeaponReserve(primaryWeapon);
                var validation = rangedPrimary
                        ? ZombieWeaponAmmoManager.validateRangedWeaponGrant(player, primaryWeapon)
                        : ZombieWeaponAmmoManager.validateMeleeWeaponGrant(player, primaryWeapon);
                if (!validation.success()) {
                    return new Result(false, validation.message());
                }
                if (applyWallPower) {
                    // The upgrade level is capped at the configured maximum: with a maximum of 3
                    // and a Wall Power level of 5 the weapon gets level 3.
                    TwoByTwoModelBlock.setPackAPunchLevel(primaryWeapon, Math.min(
                            TwoByTwoModelBlock.getConfiguredMaximumLevel(),
                            ZombiesConfig.INSTANCE.gobblegumWallPowerPackLevel.get()
                    ));
                }
                // The level is set before the gun is prepared with full ammo, and the magazine
                // upgrade is applied after preparation.
                if (rangedPrimary
                        && !ZombieWeaponAmmoManager.prepareGrantedWeaponWithMaxAmmo(player, primaryWeapon, true)) {
                    return new Result(false, "The wall buy gun could not be prepared with Max Ammo.");
                }
                if (applyWallPower) {
                    TaczCompatibility.applyPackAPunchMagazineUpgrade(primaryWeapon);
                }
            }

            // A negative configured cost is treated as free.
            int cost = Math.max(0, wallBuy.weaponCost);
            if (!ZombiePlayerStats.removePoints(player, cost)) {
                return new Result(false, "Not enough points.");
            }

            if (!primaryWeapon.isEmpty()) {
                boolean rangedPrimary = ZombieWeaponAmmoManager.supportsWeaponReserve(primaryWeapon);
                var granted = rangedPrimary
                        ? ZombieWeaponAmmoManager.grantPreparedRangedWeapon(player, primaryWeapon)
                        : ZombieWeaponAmmoManager.grantPreparedMeleeWeapon(player, primaryWeapon);
                // If granting fails after payment the full cost is refunded, and Wall Power is
                // consumed only once a grant has succeeded.
                if (!granted.success()) {
                    ZombiePlayerStats.refundPoints(player, cost);
                    return new Result(false, granted.message());
                }
                if (applyWallPower) {
                    GobblegumManager.consumeWallPower(player);
                }
            }

            // Extras are handed out only after payment; the primary is skipped by identity, and
            // any further ranged or melee weapons are skipped too, so only non-weapon items reach
            // the inventory, with what does not fit dropped at the player.
            for (ItemStack configuredReward : configuredRewards) {
                if (configuredReward == primaryWeapon
                        || ZombieWeaponAmmoManager.supportsWeaponReserve(configuredReward)
                        || ZombieWeaponAmmoManager.isMeleeWeapon(configuredReward)) {
                    continue;
                }
                ItemStack delivered = configuredReward.copy();
                if (!player.getInventory().add(delivered) && !delivered.isEmpty()) {
                    player.drop(delivered, false);
                }
            }
            // The message names the primary weapon, or the first reward when none qualified.
            ItemStack shown = !primaryWeapon.isEmpty() ? primaryWeapon : configuredRewards.get(0);
            return new Result(true, TaczCompatibility.getWeaponDisplayName(shown) + " has been purchased for " + cost);
        }

        if (wallBuy.weaponItems == null || wallBuy.weaponItems.isEmpty()) {
            return new Result(false, "This wall buy has no weapon configured.");
        }

        // Only the first weapon entry serves as the template for matching the player's owned
        // weapon.
        ItemStack weaponTemplate = wallBuy.weaponItems.get(0).toStack(player.registryAccess());
        if (weaponTemplate.isEmpty()) {
            return new Result(false, "The configured wall buy weapon is invalid.");
        }

        AmmoTarget ammoTarget = findAmmoTarget(player, weaponTemplate);
        if (!ammoTarget.success()) {
            return new Result(false, ammoTarget.message());
        }

        ItemStack target = ammoTarget.weapon();
        if (!ZombieWeaponAmmoManager.supportsWeaponReserve(target)) {
            return new Result(false, "This weapon does not expose a compatible weapon-bound ammo system.");
        }

        int maximum = ZombieWeaponAmmoManager.getWeaponMaximumReserve(target);
        // After re-preparation the maximum is read again; if it is still not positive, the
        // full-reserve check below is skipped and a refill is attempted anyway.
        if (maximum <= 0) {
            // Weapons without a known maximum reserve are prepared again, keeping their current reserve.
            ZombieWeaponAmmoManager.prepareGrantedWeapon(player, target, ZombieWeaponAmmoManager.getWeaponReserve(target), false);
            maximum = ZombieWeaponAmmoManager.getWeaponMaximumReserve(target);
        }

        int current = ZombieWeaponAmmoManager.getWeaponReserve(target);
        if (maximum > 0 && current >= maximum) {
            return new Result(false, "That weapon's reserve ammo is already full.");
        }

        // The charged amount comes from getWallBuyAmmoCost using the target weapon and the
        // configured ammo cost.
        int cost = ZombieWeaponAmmoManager.getWallBuyAmmoCost(player, target, wallBuy.ammoCost);
        if (!ZombiePlayerStats.removePoints(player, cost)) {
            return new Result(false, "Not enough points.");
        }

        // Guns that TaczCompatibility recognises are refilled through it, and other weapons
        // through ZombieWeaponAmmoManager; a failed refill returns the points silently.
        boolean refilled = TaczCompatibility.isTaczGun(target)
                ? TaczCompatibility.refillMaxAmmoReserve(target)
                : ZombieWeaponAmmoManager.refillWeaponReserve(player, target);
        if (!refilled) {
            ZombiePlayerStats.refundPointsSilent(player, cost);
            return new Result(false, "That weapon could not be refilled.");
        }

        // The reserve is stored on the stack, so the inventory is marked changed and both menus
        // broadcast to push the new state to the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        return new Result(true, "Max Ammo: " + TaczCompatibility.getWeaponDisplayName(target) + " for " + cost);
    }

    private static AmmoTarget findAmmoTarget(ServerPlayer player, ItemStack template) {
        // The main-hand weapon is preferred; otherwise the first matching slot is used. Example:
        // holding a matching pistol refills that one even if another copy sits elsewhere in the
        // inventory.
        ItemStack held = player.getMainHandItem();
        if (!ZombieWeaponAmmoManager.isDeathMachineWeapon(held)
                && ZombieWeaponAmmoManager.isSameWeaponType(held, template)) {
            return new AmmoTarget(true, held, "");
        }

        List<ItemStack> matches = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            // The held stack is skipped by identity because it already failed the check above, and
            // Death Machine weapons are never refill targets.
            if (candidate == held || ZombieWeaponAmmoManager.isDeathMachineWeapon(candidate)) {
                continue;
            }
            if (ZombieWeaponAmmoManager.isSameWeaponType(candidate, template)) {
                matches.add(candidate);
            }
        }

        if (matches.isEmpty()) {
            return new AmmoTarget(false, ItemStack.EMPTY, "You do not currently own this wall buy weapon.");
        }
        return new AmmoTarget(true, matches.get(0), "");
    }

    /**
     * Either the weapon to refill with an empty message, or an empty stack with the reason for
     * failure.
     */
    private record AmmoTarget(boolean success, ItemStack weapon, String message) {}
}
