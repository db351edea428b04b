/*
 * Builds tiered Trial reward bundles, stores them as a queue in each player's persistent NBT, and
 * lets the player claim them one at a time through a chest-style menu. queueRewards appends a
 * bundle of points, salvage and weighted extra rewards, with no extra type repeated in a bundle.
 * open migrates old counters, rounds stored currency and shows the first bundle. Each click on a
 * slot in TrialLootMenu pays out one reward through grant and flags it claimed. Once every entry
 * is claimed, that bundle is removed and the next one shows. onClone carries the queue over to the
 * player's new entity.
 */
package com.pelvarix;

import com.pelvarix.config.MysteryBoxConfig;
import com.pelvarix.config.MysteryBoxItemData;
import com.pelvarix.config.MysteryBoxMapData;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "pelvarix")
public final class TrialRewards {
    /**
     * Player persistent-data key for the queue. It holds a list of bundles, each with its tier and
     * a rewards list. Each entry carries a type, an amount, an optional item or aat value, and a
     * claimed flag once granted.
     */
    private static final String PENDING = "pelvarix_trial_unclaimed_rewards_v2";
    /**
     * Candidate extra reward types. chooseWeighted walks them in this order when it subtracts
     * weights, and each type can appear at most once per bundle.
     */
    private static final String[] TYPES = {
            "aat", "perk", "wonder", "equipment", "monkey", "gersh", "self_revive"
    };
    /**
     * Index 0 is a placeholder so tier numbers 1 to 4 index their config name directly; for
     * example, TIERS[3] is epic.
     */
    private static final String[] TIERS = {"", "common", "rare", "epic", "legendary"};

    private TrialRewards() {
    }

    /**
     * Display name for a tier number; anything outside 1 to 4, including 0, reads as None.
     */
    public static String tierName(int tier) {
        return switch (tier) {
            case 1 -> "Common";
            case 2 -> "Rare";
            case 3 -> "Epic";
            case 4 -> "Legendary";
            default -> "None";
        };
    }

    /**
     * Appends one bundle for the given tier to the player's queue. Out-of-range tiers add nothing,
     * and a queue already holding 32 bundles adds nothing and sends a chat message instead.
     */
    public static void queueRewards(ServerPlayer player, int tier) {
        if (tier < 1 || tier > 4) {
            return;
        }
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        String name = TIERS[tier];
        ListTag pending = player.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND);
        if (pending.size() >= 32) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§dYour Trial reward queue is full (32). Claim some rewards first."));
            return;
        }

        // The roll count is drawn inclusively from the tier's configured range, and between
        // accepts the bounds in either order.
        int min = c.trialRollMinimum.get(name).get();
        int max = c.trialRollMaximum.get(name).get();
        int rolls = between(player, min, max);
        // A mutable copy of TYPES that shrinks as types are picked, so one bundle never holds the
        // same extra type twice.
        List<String> remaining = new ArrayList<>(List.of(TYPES));
        ListTag rewards = new ListTag();
        CompoundTag points = new CompoundTag();
        points.putString("type", "points");
        // Currency takes two steps: betweenMultiplesOf50 picks a random multiple of 50 inside the
        // configured range, then multipleOf50 clamps it to 50 through 1,000,000.
        points.putInt("amount", multipleOf50(betweenMultiplesOf50(player,
                c.trialPointsMinimum.get(name).get(), c.trialPointsMaximum.get(name).get())));
        rewards.add(points);
        CompoundTag salvage = new CompoundTag();
        salvage.putString("type", "salvage");
        salvage.putInt("amount", multipleOf50(betweenMultiplesOf50(player,
                c.trialSalvageMinimum.get(name).get(), c.trialSalvageMaximum.get(name).get())));
        rewards.add(salvage);
        // Stops early once every type is used or the remaining types carry no positive weight, so
        // a bundle can get fewer extras than rolls.
        for (int n = 0; n < rolls && !remaining.isEmpty(); n++) {
            String type = chooseWeighted(player, name, remaining);
            if (type == null) {
                break;
            }
            // The type is removed before the wonder check below, so a wonder that yields no item
            // is left out of this bundle while still using up its roll.
            remaining.remove(type);
            CompoundTag reward = new CompoundTag();
            reward.putString("type", type);
            // Equipment stores 2 at tier 3 (epic) or tier 4 (legendary) and 1 below that; every
            // other type stores 1.
            reward.putInt("amount", type.equals("equipment") && tier >= 3 ? 2 : 1);
            if (type.equals("wonder")) {
                ItemStack weapon = randomWonder(player);
                if (weapon.isEmpty() || weapon.is(Items.AIR)) {
                    continue;
                }
                // The weapon is saved as full item NBT now, and grant rebuilds the stack from this
                // saved data rather than from the map's pool.
                reward.put("item", weapon.save(player.registryAccess()));
            }
            if (type.equals("aat")) {
                TwoByTwoModelBlock.AlternateAmmoType[] options =
                        TwoByTwoModelBlock.AlternateAmmoType.values();
                // Picks an alternate ammo type uniformly and stores its command name; visual and
                // grant resolve it back with fromInput.
                reward.putString("aat", options[player.getRandom().nextInt(options.length)].commandName());
            }
            rewards.add(reward);
        }
        if (rewards.isEmpty()) {
            return;
        }
        CompoundTag bundle = new CompoundTag();
        bundle.putInt("tier", tier);
        bundle.put("rewards", rewards);
        pending.add(bundle);
        // Writing the list back under PENDING keeps the new bundle stored even when the key was
        // absent and getList handed back a new list.
        player.getPersistentData().put(PENDING, pending);
    }

    /**
     * Returns a random multiple of 50 within the range, taking the bounds in any order and
     * flooring the low end at 0. For 120 and 380, first is 3 and last is 7, giving 150 to 350 in
     * steps of 50. If no multiple fits, as with 120 to 140, first (3) exceeds last (2), and the
     * next multiple up, 150, is returned.
     */
    private static int betweenMultiplesOf50(ServerPlayer player, int minimum, int maximum) {
        int low = Math.max(0, Math.min(minimum, maximum));
        int high = Math.max(low, Math.max(minimum, maximum));
        int first = (low + 49) / 50;
        int last = high / 50;
        if (last < first) {
            return first * 50;
        }
        return (first + player.getRandom().nextInt(last - first + 1)) * 50;
    }

    /**
     * Raises the amount to at least 50, rounds to the nearest multiple of 50 with halves going up,
     * and caps the result at 1,000,000. For example, 74 becomes 50, 75 becomes 100 and 0 becomes
     * 50. Working in long keeps the added 25 from overflowing near Integer.MAX_VALUE.
     */
    private static int multipleOf50(int amount) {
        long safe = Math.max(50L, amount);
        return (int) Math.min(1_000_000L, ((safe + 25L) / 50L) * 50L);
    }

    /**
     * Rewrites the points and salvage amounts in every queued bundle into multipleOf50 form, so
     * the menu and the payout see the same corrected value.
     */
    private static void normalizePendingCurrency(ServerPlayer player) {
        ListTag pending = player.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND);
        boolean changed = false;
        for (int i = 0; i < pending.size(); i++) {
            ListTag rewards = pending.getCompound(i).getList("rewards", Tag.TAG_COMPOUND);
            for (int j = 0; j < rewards.size(); j++) {
                CompoundTag reward = rewards.getCompound(j);
                String kind = reward.getString("type");
                if (kind.equals("points") || kind.equals("salvage")) {
                    int normalized = multipleOf50(reward.getInt("amount"));
                    if (normalized != reward.getInt("amount")) {
                        reward.putInt("amount", normalized);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            player.getPersistentData().put(PENDING, pending);
        }
    }

    /**
     * Weighted pick among the given types, using the tier's configured weights. Wonder is skipped
     * when the active map has no wonder pool, and perk is skipped once the player holds every
     * perk. The same filter runs in both passes so the roll lines up with the total. With aat
     * weighted 30 and perk 10, a roll of 35 passes aat (35 - 30 = 5) and lands on perk (5 - 10 <
     * 0). Returns null when the summed weight is 0 or less.
     */
    private static String chooseWeighted(ServerPlayer player, String tier, List<String> types) {
        ZombiesConfig config = ZombiesConfig.INSTANCE;
        int total = 0;
        for (String type : types) {
            if ((type.equals("wonder") && !hasWonderPool()) || (type.equals("perk") && !hasMissingPerk(player))) {
                continue;
            }
            total += config.trialRewardWeights.get(tier + "." + type).get();
        }
        if (total <= 0) {
            return null;
        }
        int chosen = player.getRandom().nextInt(total);
        for (String type : types) {
            if ((type.equals("wonder") && !hasWonderPool()) || (type.equals("perk") && !hasMissingPerk(player))) {
                continue;
            }
            chosen -= config.trialRewardWeights.get(tier + "." + type).get();
            if (chosen < 0) {
                return type;
            }
        }
        return null;
    }

    /**
     * True as soon as any perk type is not held by the player.
     */
    private static boolean hasMissingPerk(ServerPlayer player) {
        for (ZombiePerkManager.PerkType perk : ZombiePerkManager.PerkType.values()) {
            if (!ZombiePerkManager.hasPerk(player, perk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether the active map's mystery box config lists any wonder weapons; with no active
     * map there is no pool.
     */
    private static boolean hasWonderPool() {
        String map = ZombieMapManager.getActiveMap();
        if (map == null || map.isBlank()) {
            return false;
        }
        MysteryBoxMapData data = MysteryBoxConfig.load(map);
        return data.wonderWeapons != null && !data.wonderWeapons.isEmpty();
    }

    /**
     * Builds stacks from the active map's wonder weapon entries and skips any that come out empty.
     * Returns a copy of one stack picked uniformly, or an empty stack when none are usable.
     */
    private static ItemStack randomWonder(ServerPlayer player) {
        String map = ZombieMapManager.getActiveMap();
        if (map == null || map.isBlank()) {
            return ItemStack.EMPTY;
        }
        MysteryBoxMapData data = MysteryBoxConfig.load(map);
        if (data.wonderWeapons == null) {
            return ItemStack.EMPTY;
        }
        List<ItemStack> weapons = new ArrayList<>();
        for (MysteryBoxItemData entry : data.wonderWeapons) {
            ItemStack stack = MysteryBoxManager.toStack(entry, player.registryAccess());
            if (!stack.isEmpty()) {
                weapons.add(stack);
            }
        }
        return weapons.isEmpty()
                ? ItemStack.EMPTY
                : weapons.get(player.getRandom().nextInt(weapons.size())).copy();
    }

    /**
     * Runs the legacy migration first, so just asking for the count can queue new bundles and
     * change the player's data.
     */
    public static int pendingCount(ServerPlayer player) {
        migrateLegacy(player);
        return player.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND).size();
    }

    // Turns old per-tier pending counters into queued reward bundles.
    private static void migrateLegacy(ServerPlayer player) {
        CompoundTag nbt = player.getPersistentData();
        for (int tier = 1; tier <= 4; tier++) {
            String key = "pelvarix_trial_pending_tier_" + tier;
            // Each old counter is read capped at 32 and decremented once per bundle queued. When
            // the queue reaches 32 the loop stops, and the rest of the counter stays stored for a
            // later call.
            int count = Math.min(32, nbt.getInt(key));
            if (count <= 0) {
                continue;
            }
            for (int i = 0;
                 i < count && nbt.getList(PENDING, Tag.TAG_COMPOUND).size() < 32;
                 i++) {
                queueRewards(player, tier);
                nbt.putInt(key, nbt.getInt(key) - 1);
            }
        }
    }

    /**
     * Returns false without opening anything when the queue is empty after migration. Otherwise it
     * rounds stored currency and opens the 27-slot reward menu for the player's first bundle.
     */
    public static boolean open(ServerPlayer player) {
        if (pendingCount(player) <= 0) {
            return false;
        }
        normalizePendingCurrency(player);
        // The menu is bound to the player passed in here rather than the factory's own player
        // argument, and only that owner can claim from it.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new TrialLootMenu(containerId, inventory, player),
                net.minecraft.network.chat.Component.literal("Trial Rewards")
        ));
        return true;
    }

    /**
     * Drops the whole queue, including partly claimed bundles and every unclaimed reward in them.
     */
    public static void expire(ServerPlayer player) {
        player.getPersistentData().remove(PENDING);
    }

    /**
     * Builds the display stack for one reward entry. An unknown type, or a wonder whose stored
     * item fails to parse, yields an empty stack and leaves the slot blank. Only currency, a
     * resolvable aat and perk get a custom name, and currency shows its rounded amount.
     */
    private static ItemStack visual(ServerPlayer player, CompoundTag reward) {
        String kind = reward.getString("type");
        int amount = kind.equals("points") || kind.equals("salvage")
                ? multipleOf50(reward.getInt("amount"))
                : reward.getInt("amount");
        ItemStack stack = switch (kind) {
            case "aat" -> new ItemStack(ModRegistries.trialAatIcon(reward.getString("aat")));
            case "perk" -> new ItemStack(Items.POTION);
            case "wonder" -> ItemStack.parseOptional(player.registryAccess(), reward.getCompound("item"));
            case "equipment" -> new ItemStack(ModRegistries.GRENADE_ITEM.get());
            case "monkey" -> new ItemStack(ModRegistries.MONKEY_BOMB_ITEM.get());
            case "gersh" -> new ItemStack(ModRegistries.GERSH_DEVICE_ITEM.get());
            case "self_revive" -> new ItemStack(ZombieModelRegistries.SELFRVIVE_ITEM.get());
            case "points" -> new ItemStack(Items.GOLD_NUGGET);
            case "salvage" -> new ItemStack(Items.IRON_NUGGET);
            default -> ItemStack.EMPTY;
        };
        if (stack.isEmpty() || stack.is(Items.AIR)) {
            return ItemStack.EMPTY;
        }
        if (kind.equals("points") || kind.equals("salvage")) {
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal(amount + " "
                            + (kind.equals("points") ? "Points" : "Salvage")));
        } else if (kind.equals("aat")) {
            TwoByTwoModelBlock.AlternateAmmoType aat =
                    TwoByTwoModelBlock.AlternateAmmoType.fromInput(reward.getString("aat"));
            if (aat != null) {
                stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                        net.minecraft.network.chat.Component.literal(aat.displayName() + " Ammo Type"));
            }
        } else if (kind.equals("perk")) {
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Random Perk"));
        }
        return stack;
    }

    /**
     * Pays out one reward and returns whether it succeeded; false leaves the entry unclaimed, so
     * it stays in the menu to try again. An aat fails without a valid type or when
     * applyAlternateAmmoType rejects the main-hand item, and a perk fails when
     * grantRandomMissingPerkIgnoringLimit reports false.
     */
    private static boolean grant(ServerPlayer player, CompoundTag reward) {
        String kind = reward.getString("type");
        int amount = kind.equals("points") || kind.equals("salvage")
                ? multipleOf50(reward.getInt("amount"))
                : reward.getInt("amount");
        switch (kind) {
            case "points" -> ZombiePlayerStats.addPoints(player, amount);
            case "salvage" -> ZombiePlayerStats.addScrap(player, amount);
            case "aat" -> {
                TwoByTwoModelBlock.AlternateAmmoType aat =
                        TwoByTwoModelBlock.AlternateAmmoType.fromInput(reward.getString("aat"));
                if (aat == null || !TwoByTwoModelBlock.applyAlternateAmmoType(
                        player, player.getMainHandItem(), aat)) {
                    return false;
                }
            }
            case "perk" -> {
                if (!ZombiePerkManager.grantRandomMissingPerkIgnoringLimit(player)) {
                    return false;
                }
            }
            case "wonder" -> {
                ItemStack stack = ItemStack.parseOptional(player.registryAccess(), reward.getCompound("item"));
                if (stack.isEmpty() || stack.is(Items.AIR)) {
                    return false;
                }
                giveItem(player, stack);
            }
            case "equipment" -> {
                Item[] basic = {
                        ModRegistries.GRENADE_ITEM.get(),
                        ModRegistries.STICKY_WEB_GRENADE_ITEM.get(),
                        ModRegistries.STIM_ITEM.get(),
                        ModRegistries.SEMTEX_ITEM.get(),
                        ModRegistries.STUNS_ITEM.get(),
                        ModRegistries.DECOY_ITEM.get(),
                        ModRegistries.TOMAHAWK_ITEM.get()
                };
                // One random basic equipment item, with its stack size taken from the stored
                // amount and floored at 1.
                giveItem(player, new ItemStack(basic[player.getRandom().nextInt(basic.length)], Math.max(1, amount)));
            }
            case "monkey" -> giveItem(player, new ItemStack(ModRegistries.MONKEY_BOMB_ITEM.get()));
            case "gersh" -> giveItem(player, new ItemStack(ModRegistries.GERSH_DEVICE_ITEM.get()));
            case "self_revive" -> giveItem(player, new ItemStack(ZombieModelRegistries.SELFRVIVE_ITEM.get()));
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A 9x3 chest menu whose 27 slots mirror the first queued bundle, with the reward index equal
     * to the slot index. Clicks on these slots are intercepted and paid out through grant instead
     * of moving the shown stacks.
     */
    private static final class TrialLootMenu extends ChestMenu {
        private final ServerPlayer owner;
        private final net.minecraft.world.SimpleContainer contents;

        private TrialLootMenu(int id, Inventory inventory, ServerPlayer owner) {
            this(id, inventory, owner, new net.minecraft.world.SimpleContainer(27));
        }

        private TrialLootMenu(int id, Inventory inventory, ServerPlayer owner,
                              net.minecraft.world.SimpleContainer contents) {
            super(MenuType.GENERIC_9x3, id, inventory, contents, 3);
            this.owner = owner;
            this.contents = contents;
            refresh();
        }

        /**
         * Redraws all 27 slots from stored data. Unclaimed entries of the first bundle show their
         * visual, claimed and unused slots stay empty, and broadcastChanges sends the update.
         */
        private void refresh() {
            ListTag bundles = owner.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND);
            ListTag rewards = bundles.isEmpty() ? new ListTag() : bundles.getCompound(0).getList("rewards", Tag.TAG_COMPOUND);
            for (int slot = 0; slot < contents.getContainerSize(); slot++) {
                ItemStack visual = slot < rewards.size() && !rewards.getCompound(slot).getBoolean("claimed")
                        ? visual(owner, rewards.getCompound(slot)) : ItemStack.EMPTY;
                contents.setItem(slot, visual);
            }
            broadcastChanges();
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Indices outside the reward container, such as the player's own inventory or a click
            // outside the window, get normal chest handling.
            if (slotId < 0 || slotId >= contents.getContainerSize()) {
                super.clicked(slotId, button, clickType, player);
                return;
            }
            // Only the owner can claim; clicks from anyone else on reward slots do nothing.
            if (player != owner) {
                return;
            }
            ListTag bundles = owner.getPersistentData().getList(PENDING, Tag.TAG_COMPOUND);
            if (bundles.isEmpty()) {
                return;
            }
            ListTag rewards = bundles.getCompound(0).getList("rewards", Tag.TAG_COMPOUND);
            if (slotId >= rewards.size()) {
                return;
            }
            CompoundTag reward = rewards.getCompound(slotId);
            if (reward.getBoolean("claimed")) {
                return;
            }
            // A failed grant returns before the claimed flag is set, so the reward remains
            // available.
            if (!grant(owner, reward)) {
                return;
            }
            reward.putBoolean("claimed", true);

            // Once every entry is claimed, the front bundle is removed and TrialManager is told,
            // so the refresh below shows the next bundle or an empty chest.
            boolean complete = true;
            for (int i = 0; i < rewards.size(); i++) {
                if (!rewards.getCompound(i).getBoolean("claimed")) {
                    complete = false;
                    break;
                }
            }
            if (complete) {
                bundles.remove(0);
                TrialManager.onLootFullyClaimed(owner);
            }
            // Writing the list back keeps the edit stored, and refresh then redraws from it.
            owner.getPersistentData().put(PENDING, bundles);
            refresh();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            if (slot >= 0 && slot < contents.getContainerSize()) {
                clicked(slot, 0, ClickType.PICKUP, player);
            }
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // Reward slots only display rewards, so collect-all never takes from them.
            return slot.container != contents && super.canTakeItemForPickAll(stack, slot);
        }
    }

    /**
     * Same as open.
     */
    public static boolean claim(ServerPlayer player) {
        return open(player);
    }

    /**
     * Inventory.add takes what fits out of the stack, so any count left afterwards is dropped at
     * the player. When add reports failure, the stack as it stands is dropped.
     */
    private static void giveItem(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        } else if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Inclusive random integer between the two bounds in either order. For example, between(4, 2)
     * returns 2 + nextInt(3), which is 2 to 4, and equal bounds return that value.
     */
    private static int between(ServerPlayer player, int a, int b) {
        int min = Math.min(a, b);
        int max = Math.max(a, b);
        return min >= max ? min : min + player.getRandom().nextInt(max - min + 1);
    }

    /**
     * Copies the queue onto the new player entity when the old one is replaced, as on respawn, so
     * pending bundles carry over.
     */
    @SubscribeEvent
    public static void onClone(net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(PENDING, Tag.TAG_LIST)) {
            event.getEntity().getPersistentData().put(PENDING,
                    old.getList(PENDING, Tag.TAG_COMPOUND).copy());
        }
    }
}
