/*
 * Runs a slotless container menu that lets a player browse and toggle loadout choices (perk
 * augments, AAT augments, field-upgrade augments and the active field upgrade) by clicking
 * numbered buttons. Everything the screen reads travels in one synced ContainerData array: the
 * current view, several selected indices, five gobblegum slots and two bitmasks of enabled
 * choices. clickMenuButton decodes a button id from the current view and an id range, then either
 * changes the view or has ZombieAugmentManager store a choice. It then reruns the matching refresh
 * method and calls broadcastChanges so the new values reach the client. The refresh methods
 * compute values only when the menu holds a ServerPlayer.
 */
package com.pelvarix;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class ZombieAugmentMenu extends AbstractContainerMenu {
    /**
     * View ids live in the DATA_VIEW slot. BUTTON_BACK maps each augment view to its list view,
     * each list view to VIEW_AUGMENTS, and every other view to VIEW_ROOT.
     */
    public static final int VIEW_ROOT = 0;
    public static final int VIEW_AUGMENTS = 1;
    public static final int VIEW_PERKS = 2;
    public static final int VIEW_PERK_AUGMENTS = 3;
    public static final int VIEW_GOBBLEGUMS = 4;
    public static final int VIEW_AATS = 5;
    public static final int VIEW_FIELD_UPGRADES = 6;
    public static final int VIEW_AAT_AUGMENTS = 7;
    public static final int VIEW_FIELD_UPGRADE_SELECT = 8;
    public static final int VIEW_FIELD_UPGRADE_AUGMENTS = 9;

    /**
     * BUTTON_BACK is checked in clickMenuButton before any view-specific decoding, so it works
     * from every view.
     */
    public static final int BUTTON_BACK = 10;
    public static final int BUTTON_CATEGORY_AUGMENTS = 100;
    public static final int BUTTON_CATEGORY_GOBBLEGUMS = 101;
    public static final int BUTTON_CATEGORY_PERKS = 102;
    public static final int BUTTON_CATEGORY_AATS = 103;
    public static final int BUTTON_CATEGORY_FIELD_UPGRADES = 104;
    public static final int BUTTON_CATEGORY_FIELD_UPGRADE_LOADOUT = 105;
    
    /**
     * Each base id is offset by an index; for example, 1000 + 3 = 1003 picks PERKS[3]. The ranges
     * start 1000 apart, and the major and minor ranges each accept offsets 0 to 31 only.
     */
    public static final int BUTTON_PERK_BASE = 1000;
    
    public static final int BUTTON_MAJOR_BASE = 2000;

    
    public static final int BUTTON_MINOR_BASE = 3000;
    
    public static final int BUTTON_GOBBLEGUM_BASE = 4000;
    
    public static final int BUTTON_GOBBLEGUM_SLOT_BASE = 5000;
    
    public static final int BUTTON_AAT_BASE = 6000;
    
    /**
     * Offsets from 7000 are accepted only in VIEW_FIELD_UPGRADE_SELECT, where they equip a field
     * upgrade. Offsets from 8000 are accepted only in VIEW_FIELD_UPGRADES, where they open that
     * upgrade's augment view.
     */
    public static final int BUTTON_FIELD_UPGRADE_BASE = 7000;
    public static final int BUTTON_FIELD_UPGRADE_AUGMENT_BASE = 8000;

    /**
     * Layout of the synced data: 0 is the view, 1 to 3 hold the selected perk, major and minor, 4
     * and 5 hold the enabled masks, 6 to 10 are gobblegum slots, 11 is the AAT, 12 the selected
     * field upgrade and 13 the browsed one, for 14 slots in all.
     */
    private static final int DATA_VIEW = 0;
    private static final int DATA_SELECTED_PERK = 1;
    private static final int DATA_SELECTED_MAJOR = 2;
    private static final int DATA_SELECTED_MINOR = 3;
    private static final int DATA_MAJOR_ENABLED_MASK = 4;
    private static final int DATA_MINOR_ENABLED_MASK = 5;
    private static final int DATA_GOBBLEGUM_SLOT_0 = 6;
    private static final int DATA_GOBBLEGUM_SLOT_COUNT = 5;
    /**
     * The AAT index follows the gobblegum block, 6 + 5 = 11, so changing the slot count shifts
     * every later index and DATA_COUNT.
     */
    private static final int DATA_SELECTED_AAT = 6 + DATA_GOBBLEGUM_SLOT_COUNT;
    private static final int DATA_SELECTED_FIELD_UPGRADE = DATA_SELECTED_AAT + 1;
    private static final int DATA_BROWSED_FIELD_UPGRADE = DATA_SELECTED_FIELD_UPGRADE + 1;
    private static final int DATA_COUNT = DATA_BROWSED_FIELD_UPGRADE + 1;
    /**
     * Stored indices and button offsets are positions in these values() arrays, which is why the
     * refresh methods store ordinal() values and the getters index back into the arrays.
     */
    private static final ZombiePerkManager.PerkType[] PERKS = ZombiePerkManager.PerkType.values();
    private static final GobblegumManager.GobblegumType[] GOBBLEGUMS = GobblegumManager.GobblegumType.values();
    private static final TwoByTwoModelBlock.AlternateAmmoType[] AATS = TwoByTwoModelBlock.AlternateAmmoType.values();
    private static final FieldUpgradeManager.FieldUpgradeType[] FIELD_UPGRADES = FieldUpgradeManager.FieldUpgradeType.values();

    /**
     * serverPlayer is null when the two-argument constructor builds the menu, and every refresh
     * method checks for that before asking ZombieAugmentManager for anything.
     */
    private final ContainerData data;
    private final ServerPlayer serverPlayer;

    /**
     * Starts from a zero-filled array, then marks the perk, AAT, browsed upgrade and all gobblegum
     * slots as -1, meaning none. The view stays 0 (VIEW_ROOT) and the selected field upgrade stays
     * 0, until synced values overwrite them.
     */
    public ZombieAugmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new SimpleContainerData(DATA_COUNT));
        this.data.set(DATA_SELECTED_PERK, -1);
        this.data.set(DATA_SELECTED_AAT, -1);
        this.data.set(DATA_BROWSED_FIELD_UPGRADE, -1);
        for (int slot = 0; slot < DATA_GOBBLEGUM_SLOT_COUNT; slot++) {
            this.data.set(DATA_GOBBLEGUM_SLOT_0 + slot, -1);
        }
    }

    /**
     * Sets the view and the -1 markers first, then refreshAllData fills selections, masks,
     * gobblegum slots and the equipped field upgrade from the player's stored loadout.
     */
    public ZombieAugmentMenu(int containerId, Inventory inventory, ServerPlayer serverPlayer) {
        this(containerId, inventory, serverPlayer, new SimpleContainerData(DATA_COUNT));
        this.data.set(DATA_VIEW, VIEW_ROOT);
        this.data.set(DATA_SELECTED_PERK, -1);
        this.data.set(DATA_SELECTED_AAT, -1);
        this.data.set(DATA_BROWSED_FIELD_UPGRADE, -1);
        refreshAllData();
    }

    /**
     * checkContainerDataCount rejects an array with fewer than DATA_COUNT slots. addDataSlots then
     * registers every slot so later set calls are sent to the client by broadcastChanges.
     */
    private ZombieAugmentMenu(int containerId, Inventory inventory, ServerPlayer serverPlayer, ContainerData data) {
        super(ZombieModelRegistries.AUGMENT_LOADOUT_MENU.get(), containerId);
        this.serverPlayer = serverPlayer;
        this.data = data;
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);
    }

    public int getView() {
        return this.data.get(DATA_VIEW);
    }

    public int getPerkCount() {
        return PERKS.length;
    }

    /**
     * Out-of-range indices, including the -1 marker, give null, so callers must null-check.
     */
    public ZombiePerkManager.PerkType getPerk(int index) {
        return index >= 0 && index < PERKS.length ? PERKS[index] : null;
    }

    public int getSelectedPerkIndex() {
        return this.data.get(DATA_SELECTED_PERK);
    }

    public ZombiePerkManager.PerkType getSelectedPerk() {
        return getPerk(getSelectedPerkIndex());
    }

    public int getSelectedMajorIndex() {
        return this.data.get(DATA_SELECTED_MAJOR);
    }

    public int getSelectedMinorIndex() {
        return this.data.get(DATA_SELECTED_MINOR);
    }

    /**
     * Tests bit `index` of the synced mask, limited to 0 to 30 because Integer.SIZE - 1 is 31. For
     * example, a mask of 5 (binary 101) enables indices 0 and 2.
     */
    public boolean isMajorEnabled(int index) {
        return index >= 0 && index < Integer.SIZE - 1 && (this.data.get(DATA_MAJOR_ENABLED_MASK) & (1 << index)) != 0;
    }

    public boolean isMinorEnabled(int index) {
        return index >= 0 && index < Integer.SIZE - 1 && (this.data.get(DATA_MINOR_ENABLED_MASK) & (1 << index)) != 0;
    }

    /**
     * Depends on the selected perk; with none selected, getSelectedPerk passes null to
     * ZombieAugmentManager.
     */
    public ZombieAugmentManager.AugmentId[] getMajorChoices() {
        return ZombieAugmentManager.getAugments(getSelectedPerk(), ZombieAugmentManager.Tier.MAJOR);
    }

    public ZombieAugmentManager.AugmentId[] getMinorChoices() {
        return ZombieAugmentManager.getAugments(getSelectedPerk(), ZombieAugmentManager.Tier.MINOR);
    }

    public int getAatCount() {
        return AATS.length;
    }

    public TwoByTwoModelBlock.AlternateAmmoType getAat(int index) {
        return index >= 0 && index < AATS.length ? AATS[index] : null;
    }

    public int getSelectedAatIndex() {
        return this.data.get(DATA_SELECTED_AAT);
    }

    public TwoByTwoModelBlock.AlternateAmmoType getSelectedAat() {
        return getAat(getSelectedAatIndex());
    }

    public ZombieAugmentManager.AugmentId[] getAatMajorChoices() {
        return ZombieAugmentManager.getAatAugments(getSelectedAat(), ZombieAugmentManager.Tier.MAJOR);
    }

    public ZombieAugmentManager.AugmentId[] getAatMinorChoices() {
        return ZombieAugmentManager.getAatAugments(getSelectedAat(), ZombieAugmentManager.Tier.MINOR);
    }

    public int getFieldUpgradeCount() {
        return FIELD_UPGRADES.length;
    }

    public FieldUpgradeManager.FieldUpgradeType getFieldUpgrade(int index) {
        return index >= 0 && index < FIELD_UPGRADES.length ? FIELD_UPGRADES[index] : null;
    }

    public int getSelectedFieldUpgradeIndex() {
        return this.data.get(DATA_SELECTED_FIELD_UPGRADE);
    }

    public FieldUpgradeManager.FieldUpgradeType getSelectedFieldUpgrade() {
        return getFieldUpgrade(getSelectedFieldUpgradeIndex());
    }

    /**
     * The browsed upgrade is the one whose augments are on screen; it can differ from the selected
     * (equipped) upgrade in DATA_SELECTED_FIELD_UPGRADE.
     */
    public int getBrowsedFieldUpgradeIndex() {
        return this.data.get(DATA_BROWSED_FIELD_UPGRADE);
    }

    public FieldUpgradeManager.FieldUpgradeType getBrowsedFieldUpgrade() {
        return getFieldUpgrade(getBrowsedFieldUpgradeIndex());
    }

    public List<FieldUpgradeAugmentDefinitions.Definition> getFieldUpgradeMajorChoices() {
        return FieldUpgradeAugmentDefinitions.forTier(getBrowsedFieldUpgrade(), FieldUpgradeAugmentDefinitions.Tier.MAJOR);
    }

    public List<FieldUpgradeAugmentDefinitions.Definition> getFieldUpgradeMinorChoices() {
        return FieldUpgradeAugmentDefinitions.forTier(getBrowsedFieldUpgrade(), FieldUpgradeAugmentDefinitions.Tier.MINOR);
    }

    /**
     * The field-upgrade views reuse the same two mask slots as the perk and AAT views.
     * refreshSelectionData decides from the current view which source fills them.
     */
    public boolean isFieldUpgradeMajorEnabled(int index) {
        return isMajorEnabled(index);
    }

    public boolean isFieldUpgradeMinorEnabled(int index) {
        return isMinorEnabled(index);
    }

    public int getGobblegumCatalogSize() {
        return GOBBLEGUMS.length;
    }

    public GobblegumManager.GobblegumType getGobblegum(int index) {
        return index >= 0 && index < GOBBLEGUMS.length ? GOBBLEGUMS[index] : null;
    }

    /**
     * Slots outside 0 to 4 give null, and so does a slot holding -1, through getGobblegum's range
     * check.
     */
    public GobblegumManager.GobblegumType getGobblegumInSlot(int slot) {
        if (slot < 0 || slot >= DATA_GOBBLEGUM_SLOT_COUNT) {
            return null;
        }
        return getGobblegum(this.data.get(DATA_GOBBLEGUM_SLOT_0 + slot));
    }

    /**
     * Scans all five slots, so an index held in any of them counts; an argument of -1 matches any
     * empty slot.
     */
    public boolean isGobblegumSelected(int catalogIndex) {
        for (int slot = 0; slot < DATA_GOBBLEGUM_SLOT_COUNT; slot++) {
            if (this.data.get(DATA_GOBBLEGUM_SLOT_0 + slot) == catalogIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for anything that is not a ServerPlayer or cannot edit its loadout, so only
     * the server-side menu acts. Checks run in a fixed order: back first, then one block per view.
     * A button id is therefore only meaningful in the view whose block accepts it.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer serverPlayer) || !ZombieAugmentManager.canEditLoadout(serverPlayer)) {
            return false;
        }

        // For example, from VIEW_PERK_AUGMENTS back goes to VIEW_PERKS, and from there back goes
        // to VIEW_AUGMENTS. At VIEW_ROOT the view is left unchanged, but the data is still
        // refreshed and true is returned.
        if (buttonId == BUTTON_BACK) {
            int currentView = getView();
            if (currentView == VIEW_PERK_AUGMENTS) {
                this.data.set(DATA_VIEW, VIEW_PERKS);
            } else if (currentView == VIEW_AAT_AUGMENTS) {
                this.data.set(DATA_VIEW, VIEW_AATS);
            } else if (currentView == VIEW_FIELD_UPGRADE_AUGMENTS) {
                this.data.set(DATA_VIEW, VIEW_FIELD_UPGRADES);
            } else if (currentView == VIEW_PERKS || currentView == VIEW_AATS || currentView == VIEW_FIELD_UPGRADES) {
                this.data.set(DATA_VIEW, VIEW_AUGMENTS);
            } else if (currentView == VIEW_FIELD_UPGRADE_SELECT) {
                this.data.set(DATA_VIEW, VIEW_ROOT);
            } else if (currentView != VIEW_ROOT) {
                this.data.set(DATA_VIEW, VIEW_ROOT);
            }
            // A full refresh is needed because the mask and selection slots depend on which view
            // is now active.
            refreshAllData();
            broadcastChanges();
            return true;
        }

        // From the root only three category ids lead anywhere; any other id returns false without
        // changing state.
        if (getView() == VIEW_ROOT) {
            if (buttonId == BUTTON_CATEGORY_AUGMENTS) {
                this.data.set(DATA_VIEW, VIEW_AUGMENTS);
            } else if (buttonId == BUTTON_CATEGORY_FIELD_UPGRADE_LOADOUT) {
                this.data.set(DATA_VIEW, VIEW_FIELD_UPGRADE_SELECT);
            } else if (buttonId == BUTTON_CATEGORY_GOBBLEGUMS) {
                this.data.set(DATA_VIEW, VIEW_GOBBLEGUMS);
            } else {
                return false;
            }
            refreshAllData();
            broadcastChanges();
            return true;
        }

        if (getView() == VIEW_AUGMENTS) {
            // -1 marks an id that is not one of the three sub-categories.
            int targetView = switch (buttonId) {
                case BUTTON_CATEGORY_PERKS -> VIEW_PERKS;
                case BUTTON_CATEGORY_AATS -> VIEW_AATS;
                case BUTTON_CATEGORY_FIELD_UPGRADES -> VIEW_FIELD_UPGRADES;
                default -> -1;
            };
            if (targetView < 0) {
                return false;
            }
            this.data.set(DATA_VIEW, targetView);
            refreshAllData();
            broadcastChanges();
            return true;
        }

        // With n field upgrades this accepts ids 8000 to 8000 + n - 1. The browsed index and the
        // view are set before refreshSelectionData, because that method reads both to choose which
        // masks to load.
        if (getView() == VIEW_FIELD_UPGRADES
                && buttonId >= BUTTON_FIELD_UPGRADE_AUGMENT_BASE
                && buttonId < BUTTON_FIELD_UPGRADE_AUGMENT_BASE + FIELD_UPGRADES.length) {
            int index = buttonId - BUTTON_FIELD_UPGRADE_AUGMENT_BASE;
            FieldUpgradeManager.FieldUpgradeType type = getFieldUpgrade(index);
            if (type == null) {
                return false;
            }
            this.data.set(DATA_BROWSED_FIELD_UPGRADE, index);
            this.data.set(DATA_VIEW, VIEW_FIELD_UPGRADE_AUGMENTS);
            refreshSelectionData();
            broadcastChanges();
            return true;
        }

        // Stores the choice through the manager, then rereads it so the synced slot shows what was
        // actually stored; the view does not change.
        if (getView() == VIEW_FIELD_UPGRADE_SELECT
                && buttonId >= BUTTON_FIELD_UPGRADE_BASE
                && buttonId < BUTTON_FIELD_UPGRADE_BASE + FIELD_UPGRADES.length) {
            int index = buttonId - BUTTON_FIELD_UPGRADE_BASE;
            FieldUpgradeManager.FieldUpgradeType type = getFieldUpgrade(index);
            if (type == null) {
                return false;
            }
            ZombieAugmentManager.setSelectedFieldUpgrade(serverPlayer, type);
            refreshFieldUpgradeData();
            broadcastChanges();
            return true;
        }

        // Every id in this view needs a valid browsed upgrade; otherwise the click is rejected.
        if (getView() == VIEW_FIELD_UPGRADE_AUGMENTS) {
            FieldUpgradeManager.FieldUpgradeType type = getBrowsedFieldUpgrade();
            if (type == null) {
                return false;
            }
            // Accepts ids 2000 to 2031 but also checks the definition list size and the synced
            // mask. Because isMajorEnabled rejects index 31, only offsets 0 to 30 can pass.
            if (buttonId >= BUTTON_MAJOR_BASE && buttonId < BUTTON_MAJOR_BASE + 32) {
                int index = buttonId - BUTTON_MAJOR_BASE;
                List<FieldUpgradeAugmentDefinitions.Definition> choices = getFieldUpgradeMajorChoices();
                if (index < 0 || index >= choices.size() || !isFieldUpgradeMajorEnabled(index)) {
                    return false;
                }
                // Clicking the choice that is already selected clears it by passing null; any
                // other index replaces it. For example, with index 2 stored, 2002 clears it and
                // 2001 stores choices.get(1).
                boolean deselect = ZombieAugmentManager.getSelectedFieldUpgradeAugmentIndex(
                        serverPlayer,
                        type,
                        FieldUpgradeAugmentDefinitions.Tier.MAJOR) == index;
                ZombieAugmentManager.setSelectedFieldUpgradeAugment(
                        serverPlayer,
                        type,
                        FieldUpgradeAugmentDefinitions.Tier.MAJOR,
                        deselect ? null : choices.get(index));
                refreshSelectionData();
                broadcastChanges();
                return true;
            }
            // Same toggle rule for the minor tier, with ids counted from 3000.
            if (buttonId >= BUTTON_MINOR_BASE && buttonId < BUTTON_MINOR_BASE + 32) {
                int index = buttonId - BUTTON_MINOR_BASE;
                List<FieldUpgradeAugmentDefinitions.Definition> choices = getFieldUpgradeMinorChoices();
                if (index < 0 || index >= choices.size() || !isFieldUpgradeMinorEnabled(index)) {
                    return false;
                }
                boolean deselect = ZombieAugmentManager.getSelectedFieldUpgradeAugmentIndex(
                        serverPlayer,
                        type,
                        FieldUpgradeAugmentDefinitions.Tier.MINOR) == index;
                ZombieAugmentManager.setSelectedFieldUpgradeAugment(
                        serverPlayer,
                        type,
                        FieldUpgradeAugmentDefinitions.Tier.MINOR,
                        deselect ? null : choices.get(index));
                refreshSelectionData();
                broadcastChanges();
                return true;
            }
            return false;
        }

        // The gobblegum view accepts no button ids here.
        if (getView() == VIEW_GOBBLEGUMS) {
            return false;
        }
        // The range check against PERKS.length keeps the stored index valid. The index is written
        // before the view changes so refreshSelectionData loads that perk's values.
        if (getView() == VIEW_PERKS && buttonId >= BUTTON_PERK_BASE && buttonId < BUTTON_PERK_BASE + PERKS.length) {
            this.data.set(DATA_SELECTED_PERK, buttonId - BUTTON_PERK_BASE);
            this.data.set(DATA_VIEW, VIEW_PERK_AUGMENTS);
            refreshSelectionData();
            broadcastChanges();
            return true;
        }

        if (getView() == VIEW_AATS && buttonId >= BUTTON_AAT_BASE && buttonId < BUTTON_AAT_BASE + AATS.length) {
            this.data.set(DATA_SELECTED_AAT, buttonId - BUTTON_AAT_BASE);
            this.data.set(DATA_VIEW, VIEW_AAT_AUGMENTS);
            refreshSelectionData();
            broadcastChanges();
            return true;
        }

        // From here on, only the perk and AAT augment views accept major and minor ids.
        if (getView() != VIEW_PERK_AUGMENTS && getView() != VIEW_AAT_AUGMENTS) {
            return false;
        }

        if (buttonId >= BUTTON_MAJOR_BASE && buttonId < BUTTON_MAJOR_BASE + 32) {
            int index = buttonId - BUTTON_MAJOR_BASE;
            // Unlike the field-upgrade path, this checks ZombieAugmentManager.isEnabled on the
            // chosen AugmentId rather than the synced mask.
            ZombieAugmentManager.AugmentId[] choices = getView() == VIEW_PERK_AUGMENTS ? getMajorChoices() : getAatMajorChoices();
            if (index < 0 || index >= choices.length || !ZombieAugmentManager.isEnabled(choices[index])) {
                return false;
            }
            if (getView() == VIEW_PERK_AUGMENTS) {
                // A perk view can be reached with no valid perk index, so a null perk rejects the
                // click before any write.
                ZombiePerkManager.PerkType perk = getSelectedPerk();
                if (perk == null) {
                    return false;
                }
                // Same toggle rule as the field-upgrade path: re-clicking the stored index clears
                // the selection.
                boolean deselect = ZombieAugmentManager.getSelectedIndex(serverPlayer, perk, ZombieAugmentManager.Tier.MAJOR) == index;
                ZombieAugmentManager.setSelected(serverPlayer, perk, ZombieAugmentManager.Tier.MAJOR, deselect ? null : choices[index]);
            } else {
                TwoByTwoModelBlock.AlternateAmmoType aat = getSelectedAat();
                if (aat == null) {
                    return false;
                }
                boolean deselect = ZombieAugmentManager.getAatSelectedIndex(serverPlayer, aat, ZombieAugmentManager.Tier.MAJOR) == index;
                ZombieAugmentManager.setAatSelected(serverPlayer, aat, ZombieAugmentManager.Tier.MAJOR, deselect ? null : choices[index]);
            }
            refreshSelectionData();
            broadcastChanges();
            return true;
        }

        if (buttonId >= BUTTON_MINOR_BASE && buttonId < BUTTON_MINOR_BASE + 32) {
            int index = buttonId - BUTTON_MINOR_BASE;
            ZombieAugmentManager.AugmentId[] choices = getView() == VIEW_PERK_AUGMENTS ? getMinorChoices() : getAatMinorChoices();
            if (index < 0 || index >= choices.length || !ZombieAugmentManager.isEnabled(choices[index])) {
                return false;
            }
            if (getView() == VIEW_PERK_AUGMENTS) {
                ZombiePerkManager.PerkType perk = getSelectedPerk();
                if (perk == null) {
                    return false;
                }
                boolean deselect = ZombieAugmentManager.getSelectedIndex(serverPlayer, perk, ZombieAugmentManager.Tier.MINOR) == index;
                ZombieAugmentManager.setSelected(serverPlayer, perk, ZombieAugmentManager.Tier.MINOR, deselect ? null : choices[index]);
            } else {
                TwoByTwoModelBlock.AlternateAmmoType aat = getSelectedAat();
                if (aat == null) {
                    return false;
                }
                boolean deselect = ZombieAugmentManager.getAatSelectedIndex(serverPlayer, aat, ZombieAugmentManager.Tier.MINOR) == index;
                ZombieAugmentManager.setAatSelected(serverPlayer, aat, ZombieAugmentManager.Tier.MINOR, deselect ? null : choices[index]);
            }
            refreshSelectionData();
            broadcastChanges();
            return true;
        }

        return false;
    }

    /**
     * Refreshes selections and masks, the gobblegum slots and the equipped field upgrade; used
     * wherever the view may have changed.
     */
    private void refreshAllData() {
        refreshSelectionData();
        refreshGobblegumData();
        refreshFieldUpgradeData();
    }

    /**
     * Fills the four shared slots from one source: the browsed field upgrade in its augment view,
     * otherwise the selected AAT in the AAT augment view, otherwise the selected perk in any view.
     * With no player or no perk they become -1 and empty masks.
     */
    private void refreshSelectionData() {
        if (this.serverPlayer == null) {
            this.data.set(DATA_SELECTED_MAJOR, -1);
            this.data.set(DATA_SELECTED_MINOR, -1);
            this.data.set(DATA_MAJOR_ENABLED_MASK, 0);
            this.data.set(DATA_MINOR_ENABLED_MASK, 0);
            return;
        }
        if (getView() == VIEW_FIELD_UPGRADE_AUGMENTS && getBrowsedFieldUpgrade() != null) {
            FieldUpgradeManager.FieldUpgradeType type = getBrowsedFieldUpgrade();
            this.data.set(DATA_SELECTED_MAJOR, ZombieAugmentManager.getSelectedFieldUpgradeAugmentIndex(
                    this.serverPlayer,
                    type,
                    FieldUpgradeAugmentDefinitions.Tier.MAJOR));
            this.data.set(DATA_SELECTED_MINOR, ZombieAugmentManager.getSelectedFieldUpgradeAugmentIndex(
                    this.serverPlayer,
                    type,
                    FieldUpgradeAugmentDefinitions.Tier.MINOR));
            this.data.set(DATA_MAJOR_ENABLED_MASK, ZombieAugmentManager.getFieldUpgradeAugmentEnabledMask(
                    type,
                    FieldUpgradeAugmentDefinitions.Tier.MAJOR));
            this.data.set(DATA_MINOR_ENABLED_MASK, ZombieAugmentManager.getFieldUpgradeAugmentEnabledMask(
                    type,
                    FieldUpgradeAugmentDefinitions.Tier.MINOR));
            return;
        }
        if (getView() == VIEW_AAT_AUGMENTS && getSelectedAat() != null) {
            TwoByTwoModelBlock.AlternateAmmoType aat = getSelectedAat();
            this.data.set(DATA_SELECTED_MAJOR, ZombieAugmentManager.getAatSelectedIndex(this.serverPlayer, aat, ZombieAugmentManager.Tier.MAJOR));
            this.data.set(DATA_SELECTED_MINOR, ZombieAugmentManager.getAatSelectedIndex(this.serverPlayer, aat, ZombieAugmentManager.Tier.MINOR));
            this.data.set(DATA_MAJOR_ENABLED_MASK, ZombieAugmentManager.getAatEnabledMask(aat, ZombieAugmentManager.Tier.MAJOR));
            this.data.set(DATA_MINOR_ENABLED_MASK, ZombieAugmentManager.getAatEnabledMask(aat, ZombieAugmentManager.Tier.MINOR));
            return;
        }
        // This fallback also runs in the list and root views, so the slots then hold the last
        // selected perk's values.
        ZombiePerkManager.PerkType perk = getSelectedPerk();
        if (perk == null) {
            this.data.set(DATA_SELECTED_MAJOR, -1);
            this.data.set(DATA_SELECTED_MINOR, -1);
            this.data.set(DATA_MAJOR_ENABLED_MASK, 0);
            this.data.set(DATA_MINOR_ENABLED_MASK, 0);
            return;
        }
        this.data.set(DATA_SELECTED_MAJOR, ZombieAugmentManager.getSelectedIndex(this.serverPlayer, perk, ZombieAugmentManager.Tier.MAJOR));
        this.data.set(DATA_SELECTED_MINOR, ZombieAugmentManager.getSelectedIndex(this.serverPlayer, perk, ZombieAugmentManager.Tier.MINOR));
        this.data.set(DATA_MAJOR_ENABLED_MASK, ZombieAugmentManager.getEnabledMask(perk, ZombieAugmentManager.Tier.MAJOR));
        this.data.set(DATA_MINOR_ENABLED_MASK, ZombieAugmentManager.getEnabledMask(perk, ZombieAugmentManager.Tier.MINOR));
    }

    private void refreshFieldUpgradeData() {
        // Without a player the slot defaults to 0, the first field upgrade. With a player the
        // stored upgrade is dereferenced and its ordinal is synced.
        int selectedIndex = 0;
        if (this.serverPlayer != null) {
            FieldUpgradeManager.FieldUpgradeType selected = ZombieAugmentManager.getSelectedFieldUpgrade(this.serverPlayer);
            selectedIndex = selected.ordinal();
        }
        this.data.set(DATA_SELECTED_FIELD_UPGRADE, selectedIndex);
    }

    private void refreshGobblegumData() {
        // Each of the five slots gets the stored gum's ordinal, or -1 when the slot is empty or
        // there is no player.
        for (int slot = 0; slot < DATA_GOBBLEGUM_SLOT_COUNT; slot++) {
            int catalogIndex = -1;
            if (this.serverPlayer != null) {
                GobblegumManager.GobblegumType type = ZombieAugmentManager.getGobblegumInSlot(this.serverPlayer, slot);
                if (type != null) {
                    catalogIndex = type.ordinal();
                }
            }
            this.data.set(DATA_GOBBLEGUM_SLOT_0 + slot, catalogIndex);
        }
    }

    /**
     * The menu has no item slots, so shift-clicking moves nothing.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Players that are not a ServerPlayer always stay valid. On the server the menu stays open
     * only while canEditLoadout holds.
     */
    @Override
    public boolean stillValid(Player player) {
        return !(player instanceof ServerPlayer serverPlayer) || ZombieAugmentManager.canEditLoadout(serverPlayer);
    }
}
