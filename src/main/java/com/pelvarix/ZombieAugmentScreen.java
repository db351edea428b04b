/*
 * Draws a multi-page Zombies loadout screen whose current page is read from `menu.getView()` on
 * every frame. The page covers categories, perks, AATs, field upgrades, their major/minor augment
 * cards and a gobblegum preview. `renderBg` draws the shared panel and heading, then dispatches to
 * one renderer per view. `handleClick` recomputes the same geometry to turn a left click into a
 * numeric button id, which `sendButton` forwards through `handleInventoryButtonClick` so the menu
 * can change view or selection. A search box, shown only on views 6 and 8, filters both the drawn
 * field-upgrade grid and its hit-testing through `matchingFieldUpgradeIndices`. View 4 enlarges
 * the panel through the `activePanel*` helpers.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class ZombieAugmentScreen extends AbstractContainerScreen<ZombieAugmentMenu> {
    /**
     * Base panel size, copied into `imageWidth`/`imageHeight` in the constructor;
     * `leftPos`/`topPos` and every centred layout below derive from these two values.
     */
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 236;
    private static final int SLOT = 44;
    private static final int GAP = 10;
    private static final int CATEGORY_WIDTH = 88;
    private static final int CATEGORY_HEIGHT = 70;
    private static final int CATEGORY_GAP = 8;
    private static final int PERK_ICON_SIZE = 28;
    private static final int PERK_SOURCE_SIZE = 64;
    /**
     * Extra pixels added on every side of category cards and the back button when hit-testing, so
     * clicks slightly outside the drawn box still count.
     */
    private static final int CLICK_PADDING = 5;
    private static final int BACK_WIDTH = 64;
    private static final int BACK_HEIGHT = 22;
    private static final int GOBBLE_PACK_SLOT = 42;
    private static final int GOBBLE_PACK_GAP = 6;
    private static final int GOBBLE_CATALOG_CELL = 26;
    private static final int GOBBLE_CATALOG_COLUMNS = 14;
    private static final int GOBBLE_ICON_SIZE = 20;
    private static final int GOBBLE_SOURCE_SIZE = 500;
    /**
     * Growth of the panel on the gobblegum view only; half of each is subtracted from the left/top
     * so the larger panel stays centred on the normal one.
     */
    private static final int GOBBLE_PANEL_EXTRA_WIDTH = 120;
    private static final int GOBBLE_PANEL_EXTRA_HEIGHT = 90;
    /**
     * With `GOBBLE_TEXTURE_CROPPED_SIZE`, this selects the 480x480 region starting at (10,10) of a
     * 500x500 gobblegum texture, trimming a 10-pixel border on every side (10 + 480 + 10 = 500).
     */
    private static final int GOBBLE_TEXTURE_INSET = 10;
    private static final int GOBBLE_TEXTURE_CROPPED_SIZE = 480;
    private static final int AAT_ICON_SIZE = 24;
    private static final int AAT_LIST_ICON_SIZE = 18;
    private static final int AAT_SOURCE_SIZE = 100;
    /**
     * Created in `init` and only shown and active on views 6 and 8; its trimmed, lower-cased text
     * filters the field-upgrade grid.
     */
    private EditBox fieldUpgradeSearch;
    /**
     * Used as the gobblegum category icon and also as the fallback when a per-gum texture cannot
     * be found.
     */
    private static final ResourceLocation GOBBLEGUM_CATEGORY_ICON = PelvaRix.loc("textures/gui/gobblegums/inplainsight.png");

    public ZombieAugmentScreen(ZombieAugmentMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // Right-aligned in the header bar: x = panel right edge - 128, so the 118-wide box ends 10
        // pixels from the panel's right edge.
        this.fieldUpgradeSearch = new EditBox(this.font, this.leftPos + this.imageWidth - 128, this.topPos + 8, 118, 18, Component.literal("Search Field Upgrades"));
        this.fieldUpgradeSearch.setMaxLength(48);
        this.fieldUpgradeSearch.setSuggestion("Search upgrades...");
        // Shows the placeholder suggestion only while the box is empty and clears it as soon as
        // any text is typed, so it never overlaps real input.
        this.fieldUpgradeSearch.setResponder(text -> this.fieldUpgradeSearch.setSuggestion(text.isEmpty() ? "Search upgrades..." : null));
        this.addRenderableWidget(this.fieldUpgradeSearch);
        // Applies the current view's visibility immediately after creation; `render` repeats this
        // every frame because the view can change without `init` running again.
        this.updateFieldUpgradeSearchVisibility();
    }

    /**
     * Views 6 and 8 both draw the same field-upgrade grid, one for browsing augments and one for
     * choosing the active upgrade, so the search box applies to both.
     */
    private boolean isFieldUpgradeGrid() {
        return this.menu.getView() == 6 || this.menu.getView() == 8;
    }

    private void updateFieldUpgradeSearchVisibility() {
        // `init` has not run yet, so there is no box to update.
        if (this.fieldUpgradeSearch == null) return;
        boolean visible = this.isFieldUpgradeGrid();
        this.fieldUpgradeSearch.visible = visible;
        this.fieldUpgradeSearch.active = visible;
    }

    /**
     * Returns catalogue indices, not grid positions, so renderers and `handleClick` can lay out
     * the filtered list compactly while still sending the real index to the menu.
     */
    private List<Integer> matchingFieldUpgradeIndices() {
        List<Integer> indexes = new ArrayList<>();
        // A null box behaves like an empty query, which matches every non-null upgrade.
        String query = this.fieldUpgradeSearch == null ? "" : this.fieldUpgradeSearch.getValue().trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < this.menu.getFieldUpgradeCount(); ++i) {
            FieldUpgradeManager.FieldUpgradeType type = this.menu.getFieldUpgrade(i);
            if (type == null) continue;
            // Case-insensitive substring match against both name and description; for example "sh"
            // would match any upgrade whose name or description contains "sh" in any case.
            if (query.isEmpty() || type.displayName().toLowerCase(Locale.ROOT).contains(query) || type.description().toLowerCase(Locale.ROOT).contains(query)) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The whole screen is painted here rather than in `renderLabels`, which is left empty
        // below.
        this.renderLoadoutContents(graphics, partialTick, mouseX, mouseY);
    }

    private void renderLoadoutContents(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The `activePanel*` values already include the gobblegum view's enlargement, so the
        // background and header bar grow with it.
        int panelLeft = this.activePanelLeft();
        int panelTop = this.activePanelTop();
        int panelWidth = this.activePanelWidth();
        int panelHeight = this.activePanelHeight();
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, -267053803);
        // Header bar 4 pixels inside the panel edges, spanning rows 4 to 31, behind the centred
        // heading and the back button.
        graphics.fill(panelLeft + 4, panelTop + 4, panelLeft + panelWidth - 4, panelTop + 31, -534239192);
        String heading = this.headingForView();
        graphics.drawString(this.font, heading, panelLeft + (panelWidth - this.font.width(heading)) / 2, panelTop + 11, -1, true);
        // The root view has no parent page, so it is the only view without a back button;
        // `handleClick` uses the same view test for the back hit area.
        if (this.menu.getView() != 0) {
            this.renderBackButton(graphics, mouseX, mouseY);
        }
        // No default case: an unrecognised view draws only the panel background and the default
        // heading.
        switch (this.menu.getView()) {
            case 0 -> this.renderRoot(graphics, mouseX, mouseY);
            case 1 -> this.renderAugmentCategories(graphics, mouseX, mouseY);
            case 2 -> this.renderPerks(graphics, mouseX, mouseY);
            case 3 -> this.renderPerkAugments(graphics, mouseX, mouseY);
            case 4 -> this.renderGobblegumInventory(graphics, mouseX, mouseY);
            case 5 -> this.renderAats(graphics, mouseX, mouseY);
            case 6 -> this.renderFieldUpgradeSelection(graphics, mouseX, mouseY);
            case 7 -> this.renderAatAugments(graphics, mouseX, mouseY);
            case 8 -> this.renderFieldUpgradeSelection(graphics, mouseX, mouseY);
            case 9 -> this.renderFieldUpgradeAugments(graphics, mouseX, mouseY);
        }
    }

    /**
     * Views 3, 7 and 9 prefix the selected item's name when one exists and fall back to the
     * generic title when the selection is null.
     */
    private String headingForView() {
        return switch (this.menu.getView()) {
            case 0 -> "Zombies Loadout";
            case 1 -> "Augments";
            case 2 -> "Perk Augments";
            case 3 -> {
                ZombiePerkManager.PerkType perk = this.menu.getSelectedPerk();
                yield perk == null ? "Perk Augments" : perk.displayName() + " Augments";
            }
            case 4 -> "Gobblegum Inventory (Not Functional)";
            case 5 -> "AAT Augments";
            case 6 -> "Field Upgrade Augments";
            case 7 -> {
                TwoByTwoModelBlock.AlternateAmmoType aat = this.menu.getSelectedAat();
                yield aat == null ? "AAT Augments" : aat.displayName() + " Augments";
            }
            case 8 -> "Field Upgrade";
            case 9 -> {
                FieldUpgradeManager.FieldUpgradeType type = this.menu.getBrowsedFieldUpgrade();
                yield type == null ? "Field Upgrade Augments" : type.displayName() + " Augments";
            }
            default -> "Zombies Loadout";
        };
    }

    private void renderRoot(GuiGraphics graphics, int mouseX, int mouseY) {
        // 3 cards of 88 plus 2 gaps of 8 gives 280; (430 - 280) / 2 = 75, so the cards start 75,
        // 171 and 267 pixels from `leftPos`.
        int totalWidth = CATEGORY_WIDTH * 3 + CATEGORY_GAP * 2;
        int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
        int y = this.topPos + 78;
        // The last argument only selects the icon in `renderCategory`: 0 draws a perk icon, 1 a
        // gobblegum and 4 falls through to the field-upgrade icon; the click ids for these three
        // cards live in `handleClick`.
        this.renderCategory(graphics, startX, y, mouseX, mouseY, "Augments", 0);
        this.renderCategory(graphics, startX + CATEGORY_WIDTH + CATEGORY_GAP, y, mouseX, mouseY, "Field Upgrades", 4);
        this.renderCategory(graphics, startX + (CATEGORY_WIDTH + CATEGORY_GAP) * 2, y, mouseX, mouseY, "Gobblegums", 1);
        String help = "Configure your personal Zombies loadout before the game.";
        graphics.drawString(this.font, help, this.leftPos + (this.imageWidth - this.font.width(help)) / 2, this.topPos + 169, -4342339, false);
    }

    private void renderAugmentCategories(GuiGraphics graphics, int mouseX, int mouseY) {
        int totalWidth = CATEGORY_WIDTH * 3 + CATEGORY_GAP * 2;
        int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
        int y = this.topPos + 78;
        // Same three-card geometry as the root view; 2 selects the AAT icon and 3 falls through to
        // the field-upgrade icon.
        this.renderCategory(graphics, startX, y, mouseX, mouseY, "Perks", 0);
        this.renderCategory(graphics, startX + CATEGORY_WIDTH + CATEGORY_GAP, y, mouseX, mouseY, "AATs", 2);
        this.renderCategory(graphics, startX + (CATEGORY_WIDTH + CATEGORY_GAP) * 2, y, mouseX, mouseY, "Field Upgrades", 3);
    }

    private void renderCategory(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, String label, int type) {
        // Hover uses the same padded rectangle that `handleClick` tests, so highlighting and
        // clickable area agree.
        boolean hovered = insidePadded(mouseX, mouseY, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, CLICK_PADDING);
        this.drawSlot(graphics, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, hovered, false, true);
        // Centres a 28-pixel icon in an 88-wide card: (88 - 28) / 2 = 30.
        int iconX = x + (CATEGORY_WIDTH - PERK_ICON_SIZE) / 2;
        int iconY = y + 8;
        if (type == 0) {
            ResourceLocation perkTexture = textureForPerk(ZombiePerkManager.PerkType.JUGGERNOG);
            if (perkTexture != null) {
                graphics.blit(perkTexture, iconX, iconY, PERK_ICON_SIZE, PERK_ICON_SIZE, 0.0F, 0.0F, PERK_SOURCE_SIZE, PERK_SOURCE_SIZE, PERK_SOURCE_SIZE, PERK_SOURCE_SIZE);
            }
        } else if (type == 1) {
            drawGobblegumIcon(graphics, GOBBLEGUM_CATEGORY_ICON, iconX, iconY, PERK_ICON_SIZE, GOBBLE_SOURCE_SIZE);
        } else if (type == 2) {
            ResourceLocation aatTexture = aatTexture(TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE);
            // The fixed offset of 30 equals the centred `iconX` offset computed above for a
            // 28-pixel icon.
            graphics.blit(aatTexture, x + 30, y + 8, PERK_ICON_SIZE, PERK_ICON_SIZE, 0.0F, 0.0F, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE);
        } else {
            // Any type other than 0, 1 or 2 lands here; the 32-pixel icon is centred with (88 -
            // 32) / 2 = 28.
            int fieldCategoryIconSize = 32;
            ZombieHUDOverlay.drawFieldUpgradeIcon(graphics, x + (CATEGORY_WIDTH - fieldCategoryIconSize) / 2, y + 6, fieldCategoryIconSize, FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD);
        }
        // Labels wrap to 80 pixels and at most two lines are drawn, stacked 9 pixels apart
        // starting 43 pixels into the card.
        List<String> labelLines = wrap(label, CATEGORY_WIDTH - 8);
        int textY = y + 43;
        for (int line = 0; line < labelLines.size() && line < 2; line++) {
            String text = labelLines.get(line);
            graphics.drawString(this.font, text, x + (CATEGORY_WIDTH - this.font.width(text)) / 2, textY + line * 9, -1, true);
        }
    }

    private void renderPerks(GuiGraphics graphics, int mouseX, int mouseY) {
        // 8 columns of 52 gives 416, so `startX` = `leftPos` + (430 - 416) / 2 = `leftPos` + 7;
        // perk 9, for example, lands in column 1, row 1 at (`startX` + 52, `startY` + 78).
        int columns = 8;
        int cellWidth = 52;
        int cellHeight = 78;
        int totalWidth = columns * cellWidth;
        int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
        int startY = this.topPos + 43;
        for (int index = 0; index < this.menu.getPerkCount(); index++) {
            ZombiePerkManager.PerkType perk = this.menu.getPerk(index);
            // A null perk leaves its grid cell empty but still reserves the position, because
            // column and row come from the raw index.
            if (perk == null) continue;
            int column = index % columns;
            int row = index / columns;
            int x = startX + column * cellWidth;
            int y = startY + row * cellHeight;
            // The hover box starts 4 pixels above the slot and is 74 tall, covering the slot and
            // its label; `handleClick` tests the identical rectangle for view 2.
            boolean hovered = inside(mouseX, mouseY, x, y - 4, cellWidth, cellHeight - 4);
            // The 44-pixel slot is inset 6 pixels in the 52-wide cell, and the 28-pixel icon sits
            // 8 pixels inside the slot: 6 + 8 = 14.
            this.drawSlot(graphics, x + 6, y, 44, 44, hovered, false, true);
            ResourceLocation texture = textureForPerk(perk);
            if (texture != null) {
                graphics.blit(texture, x + 14, y + 8, 28, 28, 0.0F, 0.0F, 64, 64, 64, 64);
            }
            List<String> labelLines = wrap(perk.displayName(), cellWidth);
            int textY = y + 44 + 4;
            for (int line = 0; line < labelLines.size() && line < 2; line++) {
                String text = labelLines.get(line);
                graphics.drawString(this.font, text, x + (cellWidth - this.font.width(text)) / 2, textY + line * 9, -1, false);
            }
        }
    }

    /**
     * Draws up to three major cards in a left column and three minor cards in a right column, or a
     * message when there is no perk or no choices; `handleClick` applies the same two conditions
     * before accepting card clicks.
     */
    private void renderPerkAugments(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombiePerkManager.PerkType perk = this.menu.getSelectedPerk();
        if (perk == null) {
            this.renderComingSoon(graphics, "No perk selected");
            return;
        }
        ResourceLocation perkTexture = textureForPerk(perk);
        if (perkTexture != null) {
            graphics.blit(perkTexture, this.leftPos + 18, this.topPos + 32, 30, 30, 0.0F, 0.0F, 64, 64, 64, 64);
        }
        ZombieAugmentManager.AugmentId[] majors = this.menu.getMajorChoices();
        ZombieAugmentManager.AugmentId[] minors = this.menu.getMinorChoices();
        if (majors.length == 0 && minors.length == 0) {
            this.renderComingSoon(graphics, "No augments have been added for " + perk.displayName() + " yet.");
            return;
        }
        graphics.drawString(this.font, "MAJOR - Choose One", this.leftPos + 62, this.topPos + 43, -10133, true);
        graphics.drawString(this.font, "MINOR - Choose One", this.leftPos + 244, this.topPos + 43, -8726529, true);
        // Card rows sit at `topPos` + 63, 116 and 169; each card is 47 tall, leaving a 6-pixel
        // gap. Indices beyond a list's length draw nothing, so uneven lists are allowed.
        for (int index = 0; index < 3; ++index) {
            if (index < majors.length) {
                this.renderAugmentChoice(graphics, majors[index], this.leftPos + 18, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMajorIndex() == index, this.menu.isMajorEnabled(index));
            }
            if (index < minors.length) {
                this.renderAugmentChoice(graphics, minors[index], this.leftPos + 216, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMinorIndex() == index, this.menu.isMinorEnabled(index));
            }
        }
    }

    /**
     * Shared by views 6 and 8. Cells are positioned by their place in the filtered list, so a
     * search packs matches from the top-left with no gaps.
     */
    private void renderFieldUpgradeSelection(GuiGraphics graphics, int mouseX, int mouseY) {
        int columns = 3;
        int cellWidth = 132;
        int cellHeight = 58;
        int totalWidth = columns * cellWidth;
        // 3 columns of 132 gives 396; (430 - 396) / 2 = 17 pixels from `leftPos`.
        int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
        int startY = this.topPos + 42;
        float nameScale = 0.82F;
        float descriptionScale = 0.60F;

        List<Integer> visibleIndexes = this.matchingFieldUpgradeIndices();
        for (int visibleIndex = 0; visibleIndex < visibleIndexes.size(); visibleIndex++) {
            int index = visibleIndexes.get(visibleIndex);
            FieldUpgradeManager.FieldUpgradeType type = this.menu.getFieldUpgrade(index);
            // The filtered list already excludes nulls; this re-check covers the menu returning a
            // different value on the second lookup.
            if (type == null) continue;
            int column = visibleIndex % columns;
            int row = visibleIndex / columns;
            int x = startX + column * cellWidth;
            int y = startY + row * cellHeight;
            int width = cellWidth - 8;
            int height = cellHeight - 6;
            boolean hovered = insidePadded(mouseX, mouseY, x, y, width, height, 3);
            // Only view 8 shows a selection highlight, because view 6 is for browsing augments
            // rather than choosing the active upgrade.
            boolean selected = this.menu.getView() == 8 && this.menu.getSelectedFieldUpgradeIndex() == index;
            this.drawSlot(graphics, x, y, width, height, hovered, selected, true);

            int fieldIconSize = 28;
            int fieldIconX = x + 6;
            int fieldIconY = y + (height - fieldIconSize) / 2;
            ZombieHUDOverlay.drawFieldUpgradeIcon(graphics, fieldIconX, fieldIconY, fieldIconSize, type);

            int textX = x + 40;
            int textWidth = width - 44;
            int nameColor = selected ? -8585348 : 0xFFFFFFFF;
            graphics.pose().pushPose();
            // Translating before scaling keeps the text's top-left at the unscaled (`textX`, `y` +
            // 6) while the glyphs shrink to 82%.
            graphics.pose().translate(textX, y + 6, 0.0F);
            graphics.pose().scale(nameScale, nameScale, 1.0F);
            graphics.drawString(this.font, type.displayName(), 0, 0, nameColor, true);
            graphics.pose().popPose();

            // The wrap width is in unscaled font pixels, so the available width is divided by the
            // scale: the cell is 124 wide, text gets 124 - 44 = 80, and 80 / 0.6 gives 133. The
            // floor of 20 keeps very narrow cells from wrapping every word.
            int descriptionWrapWidth = Math.max(20, (int)Math.floor((double)textWidth / (double)descriptionScale));
            List<String> description = wrap(type.description(), descriptionWrapWidth);
            // At most four description lines, each 8 screen pixels apart; any further text is not
            // drawn.
            for (int line = 0; line < description.size() && line < 4; ++line) {
                graphics.pose().pushPose();
                graphics.pose().translate(textX, y + 18 + line * 8, 0.0F);
                graphics.pose().scale(descriptionScale, descriptionScale, 1.0F);
                graphics.drawString(this.font, description.get(line), 0, 0, -4342339, false);
                graphics.pose().popPose();
            }
        }
        String help = this.menu.getView() == 8
                ? "Use the Field Upgrade key when the HUD ring is full."
                : "Select a Field Upgrade to view its augments.";
        float helpScale = 0.78F;
        // Width is measured before scaling and multiplied by the scale, rounding up, so the
        // 0.78-scaled line is centred on its drawn width.
        int helpWidth = (int)Math.ceil(this.font.width(help) * helpScale);
        graphics.pose().pushPose();
        // Placed 15 pixels above the panel bottom as floating-point coordinates, so centring does
        // not lose half pixels.
        graphics.pose().translate(this.leftPos + (this.imageWidth - helpWidth) / 2.0F, this.topPos + this.imageHeight - 15, 0.0F);
        graphics.pose().scale(helpScale, helpScale, 1.0F);
        graphics.drawString(this.font, help, 0, 0, -5592406, false);
        graphics.pose().popPose();
    }

    /**
     * Field-upgrade counterpart of the perk and AAT augment pages, using the same three-row,
     * two-column card layout that `handleClick` tests for view 9. Unlike those pages, it shows no
     * empty-choices message.
     */
    private void renderFieldUpgradeAugments(GuiGraphics graphics, int mouseX, int mouseY) {
        FieldUpgradeManager.FieldUpgradeType type = this.menu.getBrowsedFieldUpgrade();
        if (type == null) {
            this.renderComingSoon(graphics, "No Field Upgrade selected");
            return;
        }
        int iconSize = 24;
        ZombieHUDOverlay.drawFieldUpgradeIcon(graphics, this.leftPos + 21, this.topPos + 34, iconSize, type);
        graphics.drawString(this.font, "MAJOR - Choose One", this.leftPos + 62, this.topPos + 43, -10133, true);
        graphics.drawString(this.font, "MINOR - Choose One", this.leftPos + 244, this.topPos + 43, -8726529, true);
        java.util.List<FieldUpgradeAugmentDefinitions.Definition> majors = this.menu.getFieldUpgradeMajorChoices();
        java.util.List<FieldUpgradeAugmentDefinitions.Definition> minors = this.menu.getFieldUpgradeMinorChoices();
        for (int index = 0; index < 3; ++index) {
            if (index < majors.size()) {
                this.renderFieldUpgradeAugmentCard(graphics, majors.get(index), this.leftPos + 18, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMajorIndex() == index, this.menu.isFieldUpgradeMajorEnabled(index));
            }
            if (index < minors.size()) {
                this.renderFieldUpgradeAugmentCard(graphics, minors.get(index), this.leftPos + 216, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMinorIndex() == index, this.menu.isFieldUpgradeMinorEnabled(index));
            }
        }
    }

    /**
     * Shares `drawSlot` colouring and layout with `renderAugmentChoice`, but reads name and
     * description from a field-upgrade definition.
     */
    private void renderFieldUpgradeAugmentCard(GuiGraphics graphics, FieldUpgradeAugmentDefinitions.Definition definition,
                                               int x, int y, int width, int height, int mouseX, int mouseY,
                                               boolean selected, boolean enabled) {
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        this.drawSlot(graphics, x, y, width, height, hovered, selected, enabled);
        // Disabled beats selected, and selected beats the default colour, in the same order
        // `drawSlot` uses for the card border.
        int nameColor = !enabled ? -8947849 : selected ? -8585348 : -1;
        graphics.drawString(this.font, definition.name(), x + 6, y + 5, nameColor, true);
        float descriptionScale = 0.75F;
        int descriptionMaxLines = 4;
        int descriptionLineSpacing = 8;
        // 196 - 12 = 184 pixels of room; 184 / 0.75 truncates to 245 unscaled pixels for wrapping.
        int wrappedWidth = (int)((width - 12) / descriptionScale);
        List<String> lines = wrap(definition.description(), wrappedWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(descriptionScale, descriptionScale, 1.0F);
        for (int line = 0; line < lines.size() && line < descriptionMaxLines; line++) {
            // Coordinates are divided by the scale because the pose is scaled once for the whole
            // loop; for example an `x` + 6 of 24 becomes round(32.0) = 32, which draws back at 24
            // on screen.
            int drawX = Math.round((x + 6) / descriptionScale);
            int drawY = Math.round((y + 15 + line * descriptionLineSpacing) / descriptionScale);
            graphics.drawString(this.font, lines.get(line), drawX, drawY, enabled ? -4342339 : -10066330, false);
        }
        graphics.pose().popPose();
        // Right-aligned 5 pixels from the card edge on the title row, so it can overlap a long
        // augment name.
        if (!enabled) {
            String disabled = "DISABLED";
            graphics.drawString(this.font, disabled, x + width - this.font.width(disabled) - 5, y + 5, -39322, true);
        }
    }


    private void renderAats(GuiGraphics graphics, int mouseX, int mouseY) {
        int columns = 3;
        int cellWidth = 110;
        int cellHeight = 68;
        int totalWidth = columns * cellWidth;
        // 3 columns of 110 gives 330; (430 - 330) / 2 = 50 pixels from `leftPos`.
        int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
        int startY = this.topPos + 54;
        for (int index = 0; index < this.menu.getAatCount(); index++) {
            TwoByTwoModelBlock.AlternateAmmoType aat = this.menu.getAat(index);
            if (aat == null) continue;
            int col = index % columns;
            int row = index / columns;
            int x = startX + col * cellWidth;
            int y = startY + row * cellHeight;
            // Each card is 102 by 54 with 3 pixels of hover and click padding; `handleClick` tests
            // the same rectangle for view 5.
            boolean hovered = insidePadded(mouseX, mouseY, x, y, cellWidth - 8, 54, 3);
            this.drawSlot(graphics, x, y, cellWidth - 8, 54, hovered, false, true);
            ResourceLocation icon = aatTexture(aat);
            graphics.blit(icon, x + 4, y + 18, AAT_LIST_ICON_SIZE, AAT_LIST_ICON_SIZE, 0.0F, 0.0F, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE);
            String label = aat.displayName();
            int textX = x + 27;
            int textY = y + 22;
            // Text room is 110 - 8 - 27 - 3 = 72 pixels; the outer `max` keeps it at least 1.
            int maxTextWidth = Math.max(1, cellWidth - 8 - (textX - x) - 3);
            // Only shrinks, never enlarges: a 90-pixel label gets 72 / 90 = 0.8, a 60-pixel label
            // stays at 1.0. The inner `max` prevents dividing by zero for an empty label.
            float textScale = Math.min(1.0F, (float)maxTextWidth / Math.max(1, this.font.width(label)));
            graphics.pose().pushPose();
            graphics.pose().translate(textX, textY, 0.0F);
            graphics.pose().scale(textScale, textScale, 1.0F);
            graphics.drawString(this.font, label, 0, 0, -1, true);
            graphics.pose().popPose();
        }
    }

    /**
     * Same card layout as the perk augment page; `handleClick` accepts card clicks on view 7 only
     * when an AAT is selected and at least one major or minor choice exists.
     */
    private void renderAatAugments(GuiGraphics graphics, int mouseX, int mouseY) {
        TwoByTwoModelBlock.AlternateAmmoType aat = this.menu.getSelectedAat();
        if (aat == null) {
            this.renderComingSoon(graphics, "No AAT selected");
            return;
        }
        graphics.blit(aatTexture(aat), this.leftPos + 21, this.topPos + 34, AAT_ICON_SIZE, AAT_ICON_SIZE, 0.0F, 0.0F, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE, AAT_SOURCE_SIZE);
        graphics.drawString(this.font, "MAJOR - Choose One", this.leftPos + 62, this.topPos + 43, -10133, true);
        graphics.drawString(this.font, "MINOR - Choose One", this.leftPos + 244, this.topPos + 43, -8726529, true);
        ZombieAugmentManager.AugmentId[] majors = this.menu.getAatMajorChoices();
        ZombieAugmentManager.AugmentId[] minors = this.menu.getAatMinorChoices();
        for (int index = 0; index < 3; index++) {
            if (index < majors.length) {
                this.renderAugmentChoice(graphics, majors[index], this.leftPos + 18, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMajorIndex() == index, this.menu.isMajorEnabled(index));
            }
            if (index < minors.length) {
                this.renderAugmentChoice(graphics, minors[index], this.leftPos + 216, this.topPos + 63 + index * 53, 196, 47, mouseX, mouseY, this.menu.getSelectedMinorIndex() == index, this.menu.isMinorEnabled(index));
            }
        }
    }

    /**
     * The switch expression has no default, so it must cover every `AlternateAmmoType` constant
     * and yields a file stem under `textures/gui/aat/`.
     */
    private static ResourceLocation aatTexture(TwoByTwoModelBlock.AlternateAmmoType aat) {
        String fileName = switch (aat) {
            case CRYO_FREEZE -> "cryofreeze";
            case FIREWORKS -> "fireworks";
            case BLAST_FURNACE -> "blastfurnace";
            case DEAD_WIRE -> "deadwire";
            case LIGHT_MEND -> "lightmend";
            case TURNED -> "turned";
        };
        return PelvaRix.loc("textures/gui/aat/" + fileName + ".png");
    }

    /**
     * Card for a perk or AAT augment choice. The hover test is unpadded, exactly matching the
     * rectangle `handleClick` uses for augment cards.
     */
    private void renderAugmentChoice(GuiGraphics graphics, ZombieAugmentManager.AugmentId augment, int x, int y, int width, int height, int mouseX, int mouseY, boolean selected, boolean enabled) {
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        this.drawSlot(graphics, x, y, width, height, hovered, selected, enabled);
        int nameColor = !enabled ? -8947849 : selected ? -8585348 : -1;
        graphics.drawString(this.font, augment.displayName(), x + 6, y + 5, nameColor, true);
        float descriptionScale = 0.75F;
        int descriptionMaxLines = 4;
        int descriptionLineSpacing = 8;
        // Wrap width is in unscaled pixels: (196 - 12) / 0.75 truncates to 245.
        int wrappedWidth = (int)((width - 12) / descriptionScale);
        List<String> lines = wrap(augment.description(), wrappedWidth);
        graphics.pose().pushPose();
        graphics.pose().scale(descriptionScale, descriptionScale, 1.0F);
        for (int line = 0; line < lines.size() && line < descriptionMaxLines; line++) {
            // Divided by the scale because the pose scale applies to the whole loop, so the text
            // lands at screen (`x` + 6, `y` + 15 + line * 8).
            int drawX = Math.round((x + 6) / descriptionScale);
            int drawY = Math.round((y + 15 + line * descriptionLineSpacing) / descriptionScale);
            graphics.drawString(this.font, lines.get(line), drawX, drawY, enabled ? -4342339 : -10066330, false);
        }
        graphics.pose().popPose();
        if (!enabled) {
            String disabled = "DISABLED";
            graphics.drawString(this.font, disabled, x + width - this.font.width(disabled) - 5, y + 5, -39322, true);
        }
    }

    /**
     * Preview-only page: five numbered, disabled pack slots, then one band per rarity listing that
     * rarity's gums with hover tooltips. No clicks are handled for this view.
     */
    private void renderGobblegumInventory(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelLeft = this.activePanelLeft();
        int panelTop = this.activePanelTop();
        int panelWidth = this.activePanelWidth();

        int packCount = 5;
        // 5 slots of 42 plus 4 gaps of 6 gives 234 pixels, centred within the widened panel.
        int packWidth = packCount * GOBBLE_PACK_SLOT + (packCount - 1) * GOBBLE_PACK_GAP;
        int packX = panelLeft + (panelWidth - packWidth) / 2;
        int packY = panelTop + 43;
        graphics.drawString(this.font, "5-Slot Pack", packX, packY - 10, -1, true);
        for (int slot = 0; slot < packCount; slot++) {
            int x = packX + slot * (GOBBLE_PACK_SLOT + GOBBLE_PACK_GAP);
            // Drawn with `enabled` false and no hover, so the pack slots always use the disabled
            // colours.
            this.drawSlot(graphics, x, packY, GOBBLE_PACK_SLOT, GOBBLE_PACK_SLOT, false, false, false);
            String number = Integer.toString(slot + 1);
            graphics.drawString(this.font, number, x + (GOBBLE_PACK_SLOT - this.font.width(number)) / 2, packY + 17, -8947849, false);
        }
        String help = "Preview only - Gobblegum loadouts are not used yet.";
        graphics.drawString(this.font, help, panelLeft + (panelWidth - this.font.width(help)) / 2, panelTop + 91, -4342339, false);

        // Tracks the last hovered gum across all bands so a single tooltip can be drawn after
        // everything else.
        GobblegumManager.GobblegumType hoveredType = null;

        int sectionX = panelLeft + 18;
        int sectionWidth = panelWidth - 36;
        int labelWidth = 112;
        // Icons start 112 pixels into the band, leaving room for the rarity name drawn on the
        // left.
        int iconsX = sectionX + labelWidth;
        int sectionY = panelTop + 108;

        // Bands follow the enum's declaration order; the catalogue is rescanned once per rarity to
        // collect that rarity's gums in catalogue order.
        for (GobblegumManager.GobblegumRarity rarity : GobblegumManager.GobblegumRarity.values()) {
            List<GobblegumManager.GobblegumType> rarityTypes = new ArrayList<>();
            for (int index = 0; index < this.menu.getGobblegumCatalogSize(); index++) {
                GobblegumManager.GobblegumType type = this.menu.getGobblegum(index);
                if (type == null) continue;
                if (type.rarity() == rarity) rarityTypes.add(type);
            }

            // Ceiling division with a minimum of one row: 15 gums with 14 columns gives (15 + 13)
            // / 14 = 2 rows; an empty rarity still gets a one-row band.
            int rows = Math.max(1, (rarityTypes.size() + GOBBLE_CATALOG_COLUMNS - 1) / GOBBLE_CATALOG_COLUMNS);
            // Band height is 4 pixels of padding above and below plus 26 per row, so 2 rows give 8
            // + 52 = 60.
            int sectionHeight = 8 + rows * GOBBLE_CATALOG_CELL;
            graphics.fill(sectionX, sectionY, sectionX + sectionWidth, sectionY + sectionHeight, 0x7A202020);
            graphics.fill(sectionX, sectionY, sectionX + 3, sectionY + sectionHeight, rarityAccentColor(rarity));
            graphics.drawString(this.font, rarityDisplayName(rarity), sectionX + 10, sectionY + (sectionHeight - this.font.lineHeight) / 2, rarityAccentColor(rarity), true);

            for (int rarityIndex = 0; rarityIndex < rarityTypes.size(); rarityIndex++) {
                GobblegumManager.GobblegumType type = rarityTypes.get(rarityIndex);
                int col = rarityIndex % GOBBLE_CATALOG_COLUMNS;
                int row = rarityIndex / GOBBLE_CATALOG_COLUMNS;
                int x = iconsX + col * GOBBLE_CATALOG_CELL;
                int y = sectionY + 4 + row * GOBBLE_CATALOG_CELL;
                // Each cell is 24 pixels inside a 26-pixel pitch, leaving a 2-pixel gap; the
                // 20-pixel icon is inset by 2.
                boolean hovered = inside(mouseX, mouseY, x, y, GOBBLE_CATALOG_CELL - 2, GOBBLE_CATALOG_CELL - 2);
                this.drawSlot(graphics, x, y, GOBBLE_CATALOG_CELL - 2, GOBBLE_CATALOG_CELL - 2, hovered, false, true);
                ResourceLocation texture = this.textureForGobblegum(type);
                drawGobblegumIcon(graphics, texture, x + 2, y + 2, GOBBLE_ICON_SIZE, gobblegumSourceSize(type));
                if (hovered) hoveredType = type;
            }
            // The next band starts 5 pixels below this one, so band positions depend on the row
            // counts of earlier rarities.
            sectionY += sectionHeight + 5;
        }

        // Drawn last so the tooltip is painted over all bands; the effect text wraps at 280 pixels
        // under a name-and-rarity line.
        if (hoveredType != null) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal(hoveredType.displayName() + " - " + rarityDisplayName(hoveredType.rarity())));
            for (String line : wrap(hoveredType.effectDescription(), 280)) {
                tooltip.add(Component.literal(line));
            }
            graphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
        }
    }

    /**
     * Centres the message 99 pixels below `topPos`; the second line is an empty string and so
     * draws nothing visible.
     */
    private void renderComingSoon(GuiGraphics graphics, String label) {
        String first = label;
        String second = "";
        graphics.drawString(this.font, first, this.leftPos + (this.imageWidth - this.font.width(first)) / 2, this.topPos + 99, -1, true);
        graphics.drawString(this.font, second, this.leftPos + (this.imageWidth - this.font.width(second)) / 2, this.topPos + 119, -6710887, false);
    }

    /**
     * Anchored to the active panel, so on the enlarged gobblegum view it moves with the panel;
     * `handleClick` tests the same position with the same padding.
     */
    private void renderBackButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = this.activePanelLeft() + 7;
        int y = this.activePanelTop() + 6;
        int width = BACK_WIDTH;
        int height = BACK_HEIGHT;
        boolean hovered = insidePadded(mouseX, mouseY, x, y, width, height, CLICK_PADDING);
        graphics.fill(x, y, x + width, y + height, hovered ? -10066330 : -12500671);
        graphics.drawString(this.font, "< Back", x + (width - this.font.width("< Back")) / 2, y + 7, -1, false);
    }

    /**
     * Two fills: the outer rectangle supplies a 1-pixel border and the inset rectangle the body.
     * Colour priority is disabled, then selected, then hovered, then default.
     */
    private void drawSlot(GuiGraphics graphics, int x, int y, int width, int height, boolean hovered, boolean selected, boolean enabled) {
        int border = !enabled ? -11908534 : selected ? -10299294 : hovered ? -5592406 : -9934744;
        int fill = !enabled ? -1440866786 : selected ? -1440463836 : hovered ? -1439024582 : -1440274649;
        graphics.fill(x, y, x + width, y + height, border);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
    }

    /**
     * Left empty so the default container title and inventory labels are not drawn over this
     * custom layout.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) is routed to the layout hit-tests; other buttons, or left
        // clicks that hit nothing, go to the default handling, which includes the search box.
        if (button == 0 && this.handleClick(mouseX, mouseY)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus it takes every key except Escape, so letters bound to
        // the inventory key are typed instead of closing the screen.
        if (keyCode != GLFW.GLFW_KEY_ESCAPE && this.fieldUpgradeSearch != null && this.fieldUpgradeSearch.canConsumeInput()) {
            this.fieldUpgradeSearch.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Hit areas must mirror the rendering code exactly. The back button is tested first on every
     * non-root view, so it wins over any overlapping card. Id ranges sent are: 10 back, 100-105
     * categories, 1000+ perk index, 2000+/3000+ major/minor index, 6000+ AAT index, 7000+/8000+
     * field upgrade index.
     */
    private boolean handleClick(double mouseX, double mouseY) {
        // The rectangle is the back button grown by 5 on each side, giving a 74 by 32 area
        // starting 2 pixels from the active panel's left and 1 pixel from its top.
        if (this.menu.getView() != 0 && inside(mouseX, mouseY, this.activePanelLeft() + 7 - CLICK_PADDING, this.activePanelTop() + 6 - CLICK_PADDING, BACK_WIDTH + CLICK_PADDING * 2, BACK_HEIGHT + CLICK_PADDING * 2)) {
            this.sendButton(10);
            return true;
        }
        if (this.menu.getView() == 0) {
            int totalWidth = CATEGORY_WIDTH * 3 + CATEGORY_GAP * 2;
            int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
            int y = this.topPos + 78;
            // Ids follow left-to-right card order: Augments sends 100, Field Upgrades 105,
            // Gobblegums 101.
            int[] ids = new int[] { 100, 105, 101 };
            for (int index = 0; index < ids.length; index++) {
                int x = startX + index * (CATEGORY_WIDTH + CATEGORY_GAP);
                if (insidePadded(mouseX, mouseY, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, CLICK_PADDING)) {
                    this.sendButton(ids[index]);
                    return true;
                }
            }
        } else if (this.menu.getView() == 1) {
            int totalWidth = CATEGORY_WIDTH * 3 + CATEGORY_GAP * 2;
            int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
            int y = this.topPos + 78;
            // Perks, AATs and Field Upgrades send 102, 103 and 104.
            int[] ids = new int[] { 102, 103, 104 };
            for (int index = 0; index < ids.length; index++) {
                int x = startX + index * (CATEGORY_WIDTH + CATEGORY_GAP);
                if (insidePadded(mouseX, mouseY, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, CLICK_PADDING)) {
                    this.sendButton(ids[index]);
                    return true;
                }
            }
        } else if (this.menu.getView() == 6 || this.menu.getView() == 8) {
            int columns = 3;
            int cellWidth = 132;
            int cellHeight = 58;
            int totalWidth = columns * cellWidth;
            int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
            int startY = this.topPos + 42;

            // Walks the same filtered list as the renderer so cell positions match what is drawn,
            // but the id carries the catalogue index.
            List<Integer> visibleIndexes = this.matchingFieldUpgradeIndices();
            for (int visibleIndex = 0; visibleIndex < visibleIndexes.size(); visibleIndex++) {
                int index = visibleIndexes.get(visibleIndex);
                int column = visibleIndex % columns;
                int row = visibleIndex / columns;
                int x = startX + column * cellWidth;
                int y = startY + row * cellHeight;
                if (insidePadded(mouseX, mouseY, x, y, cellWidth - 8, cellHeight - 6, 3)) {
                    // View 6 (browse augments) uses base 8000 and view 8 (choose upgrade) uses
                    // 7000; for example, catalogue index 4 sent from view 6 becomes 8004.
                    int base = this.menu.getView() == 6 ? 8000 : 7000;
                    this.sendButton(base + index);
                    return true;
                }
            }
        } else if (this.menu.getView() == 4) {
            // The gobblegum view consumes no clicks besides the back button, so the event falls
            // through to the default handling.
            return false;
        } else if (this.menu.getView() == 2) {
            int columns = 8;
            int cellWidth = 52;
            int cellHeight = 78;
            int totalWidth = columns * cellWidth;
            int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
            int startY = this.topPos + 43;
            for (int index = 0; index < this.menu.getPerkCount(); index++) {
                int column = index % columns;
                int row = index / columns;
                int x = startX + column * cellWidth + 6;
                int y = startY + row * cellHeight;
                // Tests the whole cell, from 4 pixels above the slot and 74 tall, the same box
                // `renderPerks` uses for hover.
                if (inside(mouseX, mouseY, startX + column * cellWidth, y - 4, cellWidth, cellHeight - 4)) {
                    this.sendButton(1000 + index);
                    return true;
                }
            }
        } else if (this.menu.getView() == 5) {
            int columns = 3;
            int cellWidth = 110;
            int cellHeight = 68;
            int totalWidth = columns * cellWidth;
            int startX = this.leftPos + (this.imageWidth - totalWidth) / 2;
            int startY = this.topPos + 54;
            for (int index = 0; index < this.menu.getAatCount(); index++) {
                int col = index % columns;
                int row = index / columns;
                int x = startX + col * cellWidth;
                int y = startY + row * cellHeight;
                if (insidePadded(mouseX, mouseY, x, y, cellWidth - 8, 54, 3)) {
                    this.sendButton(6000 + index);
                    return true;
                }
            }
        } else if (this.menu.getView() == 9 && this.menu.getBrowsedFieldUpgrade() != null) {
            for (int index = 0; index < 3; ++index) {
                int y = this.topPos + 63 + index * 53;
                // Clicks on a disabled card send nothing, return false here, and fall through to
                // the default click handling.
                if (inside(mouseX, mouseY, this.leftPos + 18, y, 196, 47) && this.menu.isFieldUpgradeMajorEnabled(index)) { this.sendButton(2000 + index); return true; }
                if (inside(mouseX, mouseY, this.leftPos + 216, y, 196, 47) && this.menu.isFieldUpgradeMinorEnabled(index)) { this.sendButton(3000 + index); return true; }
            }
        } else if (this.menu.getView() == 7 && this.menu.getSelectedAat() != null && (this.menu.getAatMajorChoices().length > 0 || this.menu.getAatMinorChoices().length > 0)) {
            for (int index = 0; index < 3; index++) {
                int y = this.topPos + 63 + index * 53;
                if (inside(mouseX, mouseY, this.leftPos + 18, y, 196, 47) && this.menu.isMajorEnabled(index)) {
                    this.sendButton(2000 + index);
                    return true;
                }
                if (inside(mouseX, mouseY, this.leftPos + 216, y, 196, 47) && this.menu.isMinorEnabled(index)) {
                    this.sendButton(3000 + index);
                    return true;
                }
            }
        } else if (this.menu.getView() == 3 && this.menu.getSelectedPerk() != null && (this.menu.getMajorChoices().length > 0 || this.menu.getMinorChoices().length > 0)) {
            for (int index = 0; index < 3; index++) {
                int y = this.topPos + 63 + index * 53;
                if (inside(mouseX, mouseY, this.leftPos + 18, y, 196, 47) && this.menu.isMajorEnabled(index)) {
                    this.sendButton(2000 + index);
                    return true;
                }
                if (inside(mouseX, mouseY, this.leftPos + 216, y, 196, 47) && this.menu.isMinorEnabled(index)) {
                    this.sendButton(3000 + index);
                    return true;
                }
            }
        }
        return false;
    }
    private void sendButton(int buttonId) {
        // Without a client or game mode there is no channel to the menu, so the click is dropped.
        if (this.minecraft == null || this.minecraft.gameMode == null) return;
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before the widgets are drawn so the search box appears and disappears in the same
        // frame the view changes.
        this.updateFieldUpgradeSearchVisibility();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Greedy word wrap on whitespace. Null or blank text yields an empty list. A single word wider
     * than `maximumWidth` is never split and stays alone on its line, so lines can exceed the
     * limit.
     */
    private List<String> wrap(String text, int maximumWidth) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        StringBuilder current = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            // The first word of a line is always accepted, which is what keeps an oversized word
            // from producing an empty line.
            if (!current.isEmpty() && this.font.width(candidate) > maximumWidth) {
                lines.add(current.toString());
                current = new StringBuilder(word);
            } else {
                current = new StringBuilder(candidate);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }

    private int activePanelLeft() {
        // On view 4 the panel shifts left by 60 and up by 45 (half of the extra 120 by 90), so it
        // stays centred on the normal panel.
        return this.menu.getView() == 4 ? this.leftPos - GOBBLE_PANEL_EXTRA_WIDTH / 2 : this.leftPos;
    }

    private int activePanelTop() {
        return this.menu.getView() == 4 ? this.topPos - GOBBLE_PANEL_EXTRA_HEIGHT / 2 : this.topPos;
    }

    private int activePanelWidth() {
        // View 4 widens to 430 + 120 = 550 and, below, heightens to 236 + 90 = 326.
        return this.menu.getView() == 4 ? this.imageWidth + GOBBLE_PANEL_EXTRA_WIDTH : this.imageWidth;
    }

    private int activePanelHeight() {
        return this.menu.getView() == 4 ? this.imageHeight + GOBBLE_PANEL_EXTRA_HEIGHT : this.imageHeight;
    }

    private static String rarityDisplayName(GobblegumManager.GobblegumRarity rarity) {
        return switch (rarity) {
            case CLASSIC -> "Classic";
            case MEGA -> "Mega";
            case RARE_MEGA -> "Rare Mega";
            case ULTRA_RARE_MEGA -> "Ultra-Rare Mega";
        };
    }

    /**
     * Each rarity's colour fills both the band's 3-pixel stripe and its name text.
     */
    private static int rarityAccentColor(GobblegumManager.GobblegumRarity rarity) {
        return switch (rarity) {
            case CLASSIC -> -4342339;
            case MEGA -> -10311681;
            case RARE_MEGA -> -3773441;
            case ULTRA_RARE_MEGA -> -14249;
        };
    }

    private static void drawGobblegumIcon(GuiGraphics graphics, ResourceLocation texture, int x, int y, int size, int sourceSize) {
        // Full 500-pixel gobblegum textures are cropped to the inner 480x480 region; any other
        // source size is drawn whole.
        if (sourceSize == GOBBLE_SOURCE_SIZE) {
            graphics.blit(texture, x, y, size, size, (float)GOBBLE_TEXTURE_INSET, (float)GOBBLE_TEXTURE_INSET, GOBBLE_TEXTURE_CROPPED_SIZE, GOBBLE_TEXTURE_CROPPED_SIZE, sourceSize, sourceSize);
        } else {
            graphics.blit(texture, x, y, size, size, 0.0F, 0.0F, sourceSize, sourceSize, sourceSize, sourceSize);
        }
    }

    /**
     * Grows the rectangle by `padding` on every side: a 102 by 54 card with padding 3 is tested as
     * 108 by 60, starting 3 pixels up and left.
     */
    private static boolean insidePadded(double mouseX, double mouseY, int x, int y, int width, int height, int padding) {
        return inside(mouseX, mouseY, x - padding, y - padding, width + padding * 2, height + padding * 2);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the left and top edges are inside, the right and bottom edges are not,
        // so adjacent cells never both match the same point.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int gobblegumSourceSize(GobblegumManager.GobblegumType type) {
        // `WONDERBAR` is drawn as a 100-pixel texture, which skips the 500-pixel crop in
        // `drawGobblegumIcon`; every other gum uses 500.
        return type == GobblegumManager.GobblegumType.WONDERBAR ? AAT_SOURCE_SIZE : GOBBLE_SOURCE_SIZE;
    }

    private ResourceLocation textureForGobblegum(GobblegumManager.GobblegumType type) {
        String file;
        if (type == GobblegumManager.GobblegumType.ALWAYS_IN_PLAIN_SIGHT) {
            file = "inplainsight.png";
        } else {
            // The file name is the constant's name lower-cased with underscores removed, so a name
            // like `FOO_BAR` maps to `foobar.png`.
            file = type.name().toLowerCase(Locale.ROOT).replace("_", "") + ".png";
        }
        ResourceLocation texture = PelvaRix.loc("textures/gui/gobblegums/" + file);
        // Falls back to the category icon when the resource manager finds no such file; with no
        // client available, the computed path is returned unchecked.
        return this.minecraft != null && this.minecraft.getResourceManager().getResource(texture).isEmpty() ? GOBBLEGUM_CATEGORY_ICON : texture;
    }

    /**
     * Returns null for a null perk, which every caller checks before blitting. The exhaustive
     * switch maps each perk constant to its file under `textures/gui/perks/`.
     */
    private static ResourceLocation textureForPerk(ZombiePerkManager.PerkType perk) {
        if (perk == null) return null;
        String file = switch (perk) {
            case JUGGERNOG -> "juggernog.png";
            case STAMIN_UP -> "staminup.png";
            case QUICK_REVIVE -> "quickrevive.png";
            case PHD -> "phdflopper.png";
            case DEADSHOT -> "deadshotdaiquiri.png";
            case ELEMENTAL_POP -> "elementalpop.png";
            case SPEED_COLA -> "speedcola.png";
            case MELEE_MACCHIATO -> "meleemacchiato.png";
            case WIDOWS_WINE -> "widowswine.png";
            case BLOOD_WOLF_BITE -> "bloodwolfbite.png";
            case MULE_KICK -> "mulekick.png";
            case VULTURE_AID -> "vultureaid.png";
            case DOUBLE_TAP -> "doubletap.png";
            case ELECTRIC_CHERRY -> "electriccherry.png";
            case WISP_TEA -> "wisptea.png";
        };
        return PelvaRix.loc("textures/gui/perks/" + file);
    }
}
