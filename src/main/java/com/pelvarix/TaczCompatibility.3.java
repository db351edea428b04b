package com.pelvarix;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Reflection bridge to TaCZ guns. Every Method field stays null until resolved, and a null Method
 * throws NullPointerException on invoke. Each caller catches RuntimeException, so a missing API
 * ends in the method's neutral fallback (0, false or an empty stack).
 */
@EventBusSubscriber(modid = "pelvarix")
public final class TaczCompatibility {
    private static Method getGunIdMethod;
    private static Method setGunIdMethod;
    private static Method getCurrentAmmoCountMethod;
    private static Method setCurrentAmmoCountMethod;
    private static Method getDummyAmmoAmountMethod;
    private static Method setDummyAmmoAmountMethod;
    private static Method setMaxDummyAmmoAmountMethod;
    private static Method setFireModeMethod;
    private static Method setHeatAmountMethod;
    private static Method setOverheatLockedMethod;
    private static Object automaticFireMode;
    private static Method getCommonGunIndexMethod;
    /**
     * Holds one entry per player UUID, replaced on every recorded shot. It is a plain HashMap, so
     * only touch it from the server thread.
     */
    private static final Map<UUID, LastFiredGun> LAST_FIRED_GUNS = new HashMap<>();

    private record LastFiredGun(
            UUID weaponId,
            ResourceLocation gunId,
            int packLevel,
            boolean wonderWeapon,
            long firedAtTick) {
    }

    public static int getMaxAmmoReserveCapacity(ItemStack stack) {
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
            // Death Machine stacks get this fixed cap before any TaCZ lookup, so it applies even
            // if the gun API is unavailable.
            return 9999;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return resolveMaxAmmoReserveCapacity(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static int getMagazineCapacity(ItemStack stack) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return resolveEffectiveMagazineSize(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int getLoadedAmmoCount(ItemStack stack) {
        Object gun = getIGun(stack);
        // A zero here means either an empty magazine or an unreadable one, and callers cannot tell
        // which.
        if (gun == null || getCurrentAmmoCountMethod == null) {
            return 0;
        }
        try {
            return ((Number) getCurrentAmmoCountMethod.invoke(gun, stack)).intValue();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static int addLoadedAmmo(ItemStack stack, int rounds) {
        if (stack == null || stack.isEmpty() || rounds <= 0) {
            return 0;
        }
        Object gun = getIGun(stack);
        if (gun == null || setCurrentAmmoCountMethod == null) {
            return 0;
        }
        try {
            int current = getLoadedAmmoCount(stack);
            int maximum = Math.max(0, getMagazineCapacity(stack));
            // An already full or overfilled magazine is left as it is; this never lowers the
            // loaded count.
            if (maximum <= current) {
                return 0;
            }
            // Returns only the rounds actually added. With 25 loaded, a capacity of 30 and 10
            // offered, it stores 30 and returns 5.
            int updated = Math.min(maximum, current + rounds);
            setCurrentAmmoCountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0;
        }
    }

    public static boolean configureWeaponReserve(ItemStack stack, int reserveAmount, boolean fillMagazine) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            // Nothing is written when the weapon has no reserve cap.
            if (maximum <= 0) {
                return false;
            }
            // Clamps the requested reserve to the range 0 to maximum, for example 500 becomes 240
            // when the cap is 240.
            int reserve = Math.max(0, Math.min(maximum, reserveAmount));
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            if (fillMagazine) {
                int magazine = resolveEffectiveMagazineSize(gun, stack);
                if (magazine > 0) {
                    setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not configure TaCZ weapon-bound reserve for {}.",
                    stack == null ? "empty stack" : stack.getHoverName().getString(),
                    error);
            return false;
        }
    }

    public static int addWeaponReserve(ServerPlayer player, ItemStack stack, int amount) {
        if (player == null) {
            // Without a player there are no Mule Kick extra clips, so the plain stack version is
            // used.
            return addWeaponReserve(stack, amount);
        }
        if (amount <= 0) {
            return 0;
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }
        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
            // Mule Kick raises the cap by whole magazines. A base of 120 with a 30-round magazine
            // and 1 extra clip gives 150.
            maximum += Math.max(0, resolveEffectiveMagazineSize(gun, stack)) * extraClips;
            if (maximum <= 0) {
                return 0;
            }
            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            int updated = Math.min(maximum, current + amount);
            // The cap is stored before the amount, so the stored maximum matches the value used to
            // clamp `updated`.
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static void refreshMuleKickReserveCaps(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int extraClips = ZombieAugmentManager.getMuleKickReserveExtraClips(player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            Object gun = getIGun(stack);
            // Death Machine reserves are fixed and excluded from Mule Kick scaling.
            if (gun == null || ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
                continue;
            }
            try {
                int baseMaximum = resolveMaxAmmoReserveCapacity(gun, stack);
                int magazine = Math.max(0, resolveEffectiveMagazineSize(gun, stack));
                int maximum = baseMaximum + magazine * extraClips;
                if (maximum <= 0) {
                    continue;
                }
                int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
                CustomData marker = stack.get(DataComponents.CUSTOM_DATA);
                // The marker records how many extra clips this stack was already granted. Without
                // it, every refresh would add the bonus ammo again.
                int previousExtra = marker == null
                        ? 0
                        : Math.max(0, marker.copyTag().getInt("pelvarix_mule_extra_stock_clips"));
                setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
                // Only newly gained clips add ammo. Going from 1 to 3 extra clips on a 30-round
                // gun adds 60, capped at the new maximum. A lower clip count only clamps the
                // reserve down to the smaller cap.
                if (extraClips > previousExtra && magazine > 0) {
                    current = Math.min(maximum, current + magazine * (extraClips - previousExtra));
                    setDummyAmmoAmountMethod.invoke(gun, stack, current);
                } else if (current > maximum) {
                    setDummyAmmoAmountMethod.invoke(gun, stack, maximum);
                }
                int appliedExtra = extraClips;
                // The marker always mirrors the current count and is removed at 0, so losing the
                // perk and regaining it grants the clips again.
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    if (appliedExtra > 0) {
                        tag.putInt("pelvarix_mule_extra_stock_clips", appliedExtra);
                    } else {
                        tag.remove("pelvarix_mule_extra_stock_clips");
                    }
                });
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Non-TaCZ items and weapons without reserve APIs are ignored.
            }
        }
    }

    /**
     * Fills TaCZ's existing dummy-ammo stock as a reserve for the weapon itself.
     * This never creates magazine ammunition and never touches player inventory.
     */
    public static int addWeaponReserve(ItemStack stack, int amount) {
        if (amount <= 0) {
            return 0;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            int maximum = resolveMaxAmmoReserveCapacity(gun, stack);
            if (maximum <= 0) {
                return 0;
            }

            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            int updated = Math.min(maximum, current + amount);
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, maximum);
            setDummyAmmoAmountMethod.invoke(gun, stack, updated);
            return Math.max(0, updated - current);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    public static int getCurrentWeaponReserve(ItemStack stack) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return 0;
        }

        try {
            return Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
        } catch (ReflectiveOperationException | RuntimeException error) {
            return 0;
        }
    }

    /**
     * Consumes TaCZ's existing dummy-ammo stock as a reserve for the weapon itself.
     */
    public static boolean consumeWeaponReserve(ItemStack stack, int amount) {
        if (stack == null || stack.isEmpty() || amount <= 0) {
            return false;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int current = Math.max(0, ((Number) getDummyAmmoAmountMethod.invoke(gun, stack)).intValue());
            // All or nothing: a partial reserve is never drawn down.
            if (current < amount) {
                return false;
            }
            setDummyAmmoAmountMethod.invoke(gun, stack, current - amount);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static boolean fillCurrentMagazine(ItemStack stack) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            int magazine = resolveEffectiveMagazineSize(gun, stack);
            if (magazine <= 0) {
                return false;
            }
            setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static boolean isTaczAvailable() {
        return resolveTaczApi();
    }

    /**
     * Creates the TaCZ Minigun used by Death Machine.
     */
    public static ItemStack createM134Minigun() {
        if (!resolveTaczApi()) {
            return ItemStack.EMPTY;
        }

        try {
            ResourceLocation baseItemId = ResourceLocation.fromNamespaceAndPath("tacz", "modern_kinetic_gun");
            Item baseItem = BuiltInRegistries.ITEM.get(baseItemId);
            // Unknown ids in the item registry resolve to air rather than null, so both cases mean
            // TaCZ's gun item is absent.
            if (baseItem == null || baseItem == Items.AIR) {
                return ItemStack.EMPTY;
            }

            ItemStack stack = new ItemStack(baseItem);
            Object gun = getIGun(stack);
            if (gun == null) {
                return ItemStack.EMPTY;
            }

            ResourceLocation minigunId = ResourceLocation.fromNamespaceAndPath("tacz", "minigun");
            // A null receiver works because this lookup is static. An empty Optional means no gun
            // pack defines the minigun, and an empty stack is returned rather than a gun with an
            // unresolved id.
            Object lookupResult = getCommonGunIndexMethod.invoke(null, minigunId);
            if (!(lookupResult instanceof Optional<?> optional) || optional.isEmpty()) {
                return ItemStack.EMPTY;
            }

            setGunIdMethod.invoke(gun, stack, minigunId);
            return stack;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn("Could not create the TaCZ M134 Minigun for Death Machine.", error);
            return ItemStack.EMPTY;
        }
    }

    /**
     * Gives the gun a fixed item-bound reserve, optionally filling its magazine.
     */
    public static boolean configureFixedDummyAmmo(ItemStack stack, int reserveAmount, boolean fillMagazine) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }

        try {
            // Cap and amount are set equal, so the reserve starts full. Negative input becomes an
            // empty cap of 0.
            int reserve = Math.max(0, reserveAmount);
            setMaxDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            setDummyAmmoAmountMethod.invoke(gun, stack, reserve);
            if (fillMagazine) {
                int magazine = resolveEffectiveMagazineSize(gun, stack);
                if (magazine > 0) {
                    setCurrentAmmoCountMethod.invoke(gun, stack, magazine);
                }
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not configure fixed TaCZ dummy ammo for {}.",
                    stack == null ? "empty stack" : stack.getHoverName().getString(),
                    error);
            return false;
        }
    }

    public static boolean configureDeathMachineFiringState(ItemStack stack) {
        Object gun = getIGun(stack);
        if (gun == null) {
            return false;
        }
        boolean changed = false;
        try {
            // Each setter is optional. The result is true if at least one state field could be
            // written, and false if none could.
            if (setFireModeMethod != null && automaticFireMode != null) {
                setFireModeMethod.invoke(gun, stack, automaticFireMode);
                changed = true;
            }
            if (setHeatAmountMethod != null) {
                // Clears heat and the overheat lock so the minigun can fire at once.
                setHeatAmountMethod.invoke(gun, stack, 0.0F);
                changed = true;
            }
            if (setOverheatLockedMethod != null) {
                setOverheatLockedMethod.invoke(gun, stack, false);
                changed = true;
            }
            return changed;
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static ResourceLocation getGunDefinitionId(ItemStack stack) {
        return getTaczGunId(stack);
    }

    public static String getWeaponDisplayName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }

        ResourceLocation gunId = getTaczGunId(stack);
        if (gunId == null || !resolveTaczApi()) {
            return stack.getHoverName().getString();
        }

        try {
            Object lookupResult = getCommonGunIndexMethod.invoke(null, gunId);
            // Translation runs first. If it returns the key unchanged, the name has no translation
            // and is shown raw only when it doesn't look like a key. Otherwise the id is
            // humanized.
            if (lookupResult instanceof Optional<?> optional && optional.isPresent()) {
                Object gunIndex = optional.get();
                Object pojo = gunIndex.getClass().getMethod("getPojo").invoke(gunIndex);
                if (pojo != null) {
                    Object rawName = pojo.getClass().getMethod("getName").invoke(pojo);
                    if (rawName instanceof String name && !name.isBlank()) {
                        String translated = Component.translatable(name).getString();
                        if (!translated.isBlank() && !translated.equals(name)) {
                            return translated;
                        }
                        if (!looksLikeTranslationKey(name)) {
                            return name;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back below if the TaCZ metadata shape changes.
        }

        return humanizeGunId(gunId);
    }

    private static boolean looksLikeTranslationKey(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        // These prefixes heuristically mark untranslated keys, which must not be shown to players.
        return lower.startsWith("item.")
                || lower.startsWith("gun.")
                || lower.startsWith("tacz.")
                || lower.contains(".gun.");
    }

    private static String humanizeGunId(ResourceLocation gunId) {
        if (gunId == null) {
            return "Unknown Weapon";
        }
        // Hyphens count as underscores, and runs of separators collapse. A leading separator
        // yields an empty first word, which the blank check skips.
        String[] words = gunId.getPath().replace('-', '_').split("_+");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            // Short tokens containing a digit are treated as model codes: "ak47" becomes "AK47".
            // Other words only get a capital first letter: "scar_h" becomes "Scar H".
            if (word.length() <= 4 && word.chars().anyMatch(Character::isDigit)) {
                result.append(word.toUpperCase(Locale.ROOT));
            } else {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
            }
        }
        // An id with no usable words falls back to its full namespaced form.
        return result.isEmpty() ? gunId.toString() : result.toString();
    }

    public static boolean isSameGunType(ItemStack first, ItemStack second) {
        Object firstGun = getIGun(first);
        Object secondGun = getIGun(second);
        if (firstGun == null || secondGun == null) {
            return false;
        }
        try {
            ResourceLocation firstId = (ResourceLocation) getGunIdMethod.invoke(firstGun, first);
            ResourceLocation secondId = (ResourceLocation) getGunIdMethod.invoke(secondGun, second);
            // Guns are compared by TaCZ gun id, not by stack contents, so attachments or ammo
            // don't matter. A null id never matches.
            return firstId != null && firstId.equals(secondId);
        } catch (ReflectiveOperationException | RuntimeException error) {
            return false;
        }
    }

    public static void applyPackAPunchMagazineUpgrade(ItemStack stack) {
        if (stack == null || stack.isEmpty() || TwoByTwoModelBlock.getPackAPunchLevel(stack) <= 0) {
            return;
        }

        Object gun = getIGun(stack);
        if (gun == null) {
            return;
        }

        try {
            int effectiveMagazine = resolveEffectiveMagazineSize(gun, stack);
            if (effectiveMagazine <= 0) {
                return;
            }
            // This refills the magazine to the upgraded size, unlike the refresh below, which only
            // lowers it.
            setCurrentAmmoCountMethod.invoke(gun, stack, effectiveMagazine);
            synchronizeExistingMaxAmmoReserveCap(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.warn(
                    "Could not apply the Pack-a-Punch TaCZ magazine upgrade. The gun will keep its normal clip size.",
                    error);
        }
    }

    public static int getPackAPunchMagazineCapacity(ItemStack stack, int normalCapacity) {
        if (stack == null || stack.isEmpty() || normalCapacity <= 0 || TwoByTwoModelBlock.getPackAPunchLevel(stack) <= 0) {
            return Math.max(0, normalCapacity);
        }
        // Keep the stored base magazine size in sync with the normal capacity.
        if (TwoByTwoModelBlock.getStoredBaseMagazineSize(stack) != normalCapacity) {
            TwoByTwoModelBlock.setStoredBaseMagazineSize(stack, normalCapacity);
        }
        // Rounds up and never drops below normal. With a normal size of 30 and a multiplier of 1.5
        // the result is 45; with 0.5 it stays 30.
        return Math.max(normalCapacity, (int) Math.ceil(normalCapacity * TwoByTwoModelBlock.getMagazineMultiplier(stack)));
    }

    /**
     * Clamps the loaded magazine to the current effective capacity without refilling it,
     * then re-synchronizes the reserve cap.
     */
    public static void refreshPackAPunchMagazineForCurrentLevel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Object gun = getIGun(stack);
        if (gun == null) {
            return;
        }
        try {
            int effectiveMagazine = Math.max(0, resolveEffectiveMagazineSize(gun, stack));
            int loaded = Math.max(0, getLoadedAmmoCount(stack));
            // A capacity of 0 means unknown, so the loaded count is left untouched then.
            if (effectiveMagazine > 0 && loaded > effectiveMagazine) {
                setCurrentAmmoCountMethod.invoke(gun, stack, effectiveMagazine);
            }
            synchronizeExistingMaxAmmoReserveCap(gun, stack);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Could not refresh temporary Pack-a-Punch magazine state.", error);
        }
    }

    /**
     * Re-applies the Pack-a-Punch magazine upgrade to every upgraded TaCZ gun in the player's inventory.
     */
    public static void restorePackAPunchInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && TwoByTwoModelBlock.getPackAPunchLevel(stack) > 0 && isTaczGun(stack)) {
                applyPackAPunchMagazineUpgrade(stack);
            }
        }
        // Both menus are broadcast so the open container and the player inventory view both pick
        // up the rewritten stacks.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
    }

    private static void handleElectricCherryReload(Object event) {
        try {
            Object entity = event.getClass().getMethod("getEntity").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            if (!(entity instanceof ServerPlayer player) || !(rawStack instanceof ItemStack weapon)) {
                return;
            }
            // Reload hooks apply only to players in a running game.
            if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                return;
            }
            int loadedAmmo = getLoadedAmmoCount(weapon);
            int magazineCapacity = getMagazineCapacity(weapon);
            ZombiePerkManager.onElectricCherryReload(player, loadedAmmo, magazineCapacity);
            ZombieAugmentManager.onGunReload(player, weapon, loadedAmmo, magazineCapacity);
            GobblegumManager.onWeaponReload(player, weapon, loadedAmmo, magazineCapacity);
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Unable to apply Electric Cherry reload effect.", error);
        }
    }

    private static void handleAugmentGunFire(Object event) {
        try {
            // Shots cancelled by another handler must not count as fired.
            if (isEventCanceled(event)) {
                return;
            }
            Object shooter = event.getClass().getMethod("getShooter").invoke(event);
            Object rawStack = event.getClass().getMethod("getGunItemStack").invoke(event);
            if (shooter instanceof ServerPlayer player && rawStack instanceof ItemStack weapon
                    && (ZombieLobbyManager.isGameInProgress() && ZombieLobbyManager.isPlayerInGame(player.getUUID()))) {
                ResourceLocation gunId = getTaczGunId(weapon);
                if (gunId != null) {
                    // Remember the last gun each player fired, keyed by player UUID.
                    UUID weaponId = TwoByTwoModelBlock.ensureAlternateAmmoWeaponId(weapon);
                    LAST_FIRED_GUNS.put(player.getUUID(),
                            new LastFiredGun(weaponId, gunId, TwoByTwoModelBlock.getPackAPunchLevel(weapon),
                                    MysteryBoxManager.isDefinedWonderWeapon(player, weapon),
                                    player.serverLevel().getGameTime()));
                }
                ZombieAugmentManager.onGunFired(player, weapon);
                TrialManager.recordShotFired(player);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            PelvaRix.LOGGER.debug("Unable to process TaCZ augment gun-fire event.", error);
        }
    }

}
