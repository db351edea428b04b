/*
 * Draws the Wunderfizz shop as a two-column grid with one button per perk, and reads everything it
 * shows from the synced WunderfizzMenu. Each tick it rebuilds every button's label and enabled
 * state from that data. A click sends the perk's button id to the server, which carries out the
 * purchase and syncs the results back for the next refresh.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class WunderfizzScreen extends AbstractContainerScreen<WunderfizzMenu> {
    private static final int BUTTON_WIDTH = 174;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP_Y = 4;

    /**
     * Buttons are added in perk order, so a button's list position equals its perk index in the
     * menu.
     */
    private final List<Button> perkButtons = new ArrayList<>();

    public WunderfizzScreen(WunderfizzMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 380;
        this.imageHeight = 250;
    }

    @Override
    protected void init() {
        super.init();
        // init can run again, for example when the window is resized, so the list is emptied to
        // stay in step with the freshly added widgets.
        perkButtons.clear();

        // Perks are laid out in two columns, filled top to bottom.
        int rows = (menu.getPerkCount() + 1) / 2;
        for (int index = 0; index < menu.getPerkCount(); index++) {
            // With 7 perks, rows is 4; index 5 then falls in column 1, row 1, at leftPos + 196 and
            // topPos + 64.
            int column = index / rows;
            int row = index % rows;
            int x = leftPos + 10 + column * (BUTTON_WIDTH + 12);
            int y = topPos + 40 + row * (BUTTON_HEIGHT + BUTTON_GAP_Y);
            // The lambda needs an effectively final copy of the loop index.
            int perkIndex = index;

            // Starts with an empty label, which updateButtons fills in.
            Button button = addRenderableWidget(Button.builder(Component.empty(), ignored -> sendPurchase(perkIndex))
                    .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
            perkButtons.add(button);
        }

        // Fills in the labels before the first frame so the buttons never render blank.
        updateButtons();
    }

    private void sendPurchase(int perkIndex) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // The server receives this id in WunderfizzMenu.clickMenuButton.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, WunderfizzMenu.PERK_BUTTON_BASE + perkIndex);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Synced values can change at any time, so labels and enabled states are refreshed every
        // tick.
        updateButtons();
    }

    private void updateButtons() {
        for (int index = 0; index < perkButtons.size(); index++) {
            Button button = perkButtons.get(index);
            ZombiePerkManager.PerkType type = menu.getPerk(index);

            // getPerk returns null only for an out-of-range index, so such a button is hidden.
            if (type == null) {
                button.visible = false;
                continue;
            }

            boolean owned = menu.isOwned(index);
            boolean available = menu.isAvailable(index);
            boolean limitBlocked = menu.isLimitBlocked();
            String suffix;
            // The checks run in priority order, so an owned perk shows OWNED even when the limit
            // is reached, and a price appears only when nothing blocks buying.
            if (owned) {
                suffix = "OWNED";
            } else if (!available) {
                suffix = "UNAVAILABLE";
            } else if (limitBlocked) {
                suffix = "PERK LIMIT";
            } else {
                suffix = String.valueOf(menu.getCost(index));
            }

            button.setMessage(Component.literal(type.displayName() + " - " + suffix));
            // A button is clickable exactly when its label shows a price.
            button.active = !owned && available && !limitBlocked;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The colours are ARGB, giving a nearly opaque dark panel with a lighter header band.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE151515);
        graphics.fill(leftPos + 5, topPos + 5, leftPos + imageWidth - 5, topPos + 34, 0xCC252525);

        String titleText = "Wunderfizz";
        graphics.drawString(font, titleText, leftPos + (imageWidth - font.width(titleText)) / 2, topPos + 10, 0xFFFFFFFF, true);
        String pricingText = "Buy any available perk";
        graphics.drawString(font, pricingText, leftPos + (imageWidth - font.width(pricingText)) / 2, topPos + 22, 0xFFBDBDBD, false);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom header.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after everything else so hover tooltips appear on top.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
