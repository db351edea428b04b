/*
 * Builds the server-side state behind the Wunderfizz perk shop and mirrors it to the client as
 * plain integers. On the server, a live ContainerData computes each perk's cost, its owned and
 * available flags, and a perk-limit flag from ZombiePerkManager whenever it is read. The client
 * holds a SimpleContainerData that vanilla container syncing fills in. The getters decode those
 * slots for the screen. A button press arrives as an id offset by PERK_BUTTON_BASE, and the server
 * turns it into a purchase and pushes the changed values straight back.
 */
package com.pelvarix;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class WunderfizzMenu extends AbstractContainerMenu {
    /**
     * The screen sends PERK_BUTTON_BASE + perk index as the button id, and clickMenuButton
     * subtracts it again, so any id below 1000 maps to a negative index and is rejected.
     */
    public static final int PERK_BUTTON_BASE = 1000;

    /**
     * The enum declaration order fixes which data slot and which button belong to each perk, so
     * client and server must share the same enum.
     */
    private static final ZombiePerkManager.PerkType[] PERKS = ZombiePerkManager.PerkType.values();
    private static final int PERK_COUNT = PERKS.length;

    // Synced data layout: one cost per perk, then one state bitmask per perk, then the perk-limit flag.
    private static final int COST_DATA_START = 0;
    private static final int STATE_DATA_START = PERK_COUNT;
    private static final int LIMIT_BLOCKED_DATA = PERK_COUNT * 2;
    /**
     * With 8 perks, for example, costs fill slots 0 to 7, states fill 8 to 15, the limit flag sits
     * at 16 and DATA_COUNT is 17.
     */
    private static final int DATA_COUNT = LIMIT_BLOCKED_DATA + 1;

    /**
     * These are bit flags, so one state slot can hold both values: owned and available gives 3.
     */
    private static final int STATE_OWNED = 1;
    private static final int STATE_AVAILABLE = 2;

    private final ContainerData data;

    /**
     * Used on the client, where the slots start at zero and are overwritten by sync packets from
     * the server.
     */
    public WunderfizzMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainerData(DATA_COUNT));
    }

    public WunderfizzMenu(int containerId, Inventory inventory, ServerPlayer player) {
        this(containerId, inventory, createServerData(player));
    }

    private WunderfizzMenu(int containerId, Inventory inventory, ContainerData data) {
        super(ZombieModelRegistries.WUNDERFIZZ_MENU.get(), containerId);
        this.data = data;
        // Vanilla throws if the data exposes fewer than DATA_COUNT slots, which would otherwise
        // cause out-of-range reads in the getters.
        checkContainerDataCount(data, DATA_COUNT);
        // Registering the slots lets broadcastChanges compare each value with the last one sent
        // and transmit only those that changed.
        addDataSlots(data);
    }

    private static ContainerData createServerData(ServerPlayer player) {
        // Nothing is stored: every get recomputes from current game state, so each sync reflects
        // the latest costs and ownership.
        return new ContainerData() {
            @Override
            public int get(int index) {
                if (index >= COST_DATA_START && index < COST_DATA_START + PERK_COUNT) {
                    ZombiePerkManager.PerkType type = PERKS[index - COST_DATA_START];
                    return ZombiePerkManager.getPurchaseCost(player, type);
                }

                if (index >= STATE_DATA_START && index < STATE_DATA_START + PERK_COUNT) {
                    ZombiePerkManager.PerkType type = PERKS[index - STATE_DATA_START];
                    int state = 0;
                    if (ZombiePerkManager.hasPerk(player, type)) {
                        state |= STATE_OWNED;
                    }
                    if (ZombiePerkManager.isWunderfizzPerkAvailable(player, type)) {
                        state |= STATE_AVAILABLE;
                    }
                    return state;
                }

                // Blocked only when the limit is enabled, the player is at or above it, and
                // GobblegumManager grants no over-limit purchase.
                if (index == LIMIT_BLOCKED_DATA) {
                    boolean blocked = ZombiePerkManager.isPerkLimitEnabled()
                            && ZombiePerkManager.getPerkCount(player) >= ZombiePerkManager.getPerkLimit()
                            && !GobblegumManager.canBuyPerkOverLimit(player);
                    return blocked ? 1 : 0;
                }

                return 0;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    public int getPerkCount() {
        return PERK_COUNT;
    }

    public ZombiePerkManager.PerkType getPerk(int index) {
        if (index < 0 || index >= PERK_COUNT) {
            return null;
        }
        return PERKS[index];
    }

    public int getCost(int index) {
        if (index < 0 || index >= PERK_COUNT) {
            return 0;
        }
        // Clamps any negative synced value so the screen never shows a negative price.
        return Math.max(0, data.get(COST_DATA_START + index));
    }

    public boolean isOwned(int index) {
        return hasState(index, STATE_OWNED);
    }

    public boolean isAvailable(int index) {
        return hasState(index, STATE_AVAILABLE);
    }

    public boolean isLimitBlocked() {
        return data.get(LIMIT_BLOCKED_DATA) != 0;
    }

    /**
     * Shared by isOwned and isAvailable, and out-of-range indexes report the flag as unset.
     */
    private boolean hasState(int index, int flag) {
        if (index < 0 || index >= PERK_COUNT) {
            return false;
        }
        return (data.get(STATE_DATA_START + index) & flag) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        int index = buttonId - PERK_BUTTON_BASE;
        // On the client the call returns false, so the purchase itself runs only on the server.
        if (index < 0 || index >= PERK_COUNT || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        ZombiePerkManager.PerkType type = PERKS[index];
        ZombiePerkManager.Result result = ZombiePerkManager.purchaseFromWunderfizz(serverPlayer, type);
        // The section-sign codes colour the text green on success and red on failure, and true
        // sends it to the action bar.
        serverPlayer.displayClientMessage(Component.literal(result.success()
                ? "\u00a7a" + result.message()
                : "\u00a7c" + result.message()), true);
        // Pushes the new costs and states at once, so the screen updates without waiting for the
        // next tick's sync.
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // On the server the menu closes once the game ends, the player leaves it, or the round is
        // below the Wunderfizz round; the client always answers true and leaves this to the
        // server.
        if (player instanceof ServerPlayer serverPlayer) {
            return ZombieLobbyManager.isGameInProgress()
                    && ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())
                    && ZombieRoundManager.getCurrentRound() >= ZombiePerkManager.getWunderfizzAvailableRound();
        }
        return true;
    }
}
