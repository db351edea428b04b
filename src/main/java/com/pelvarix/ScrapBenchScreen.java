/*
 * Draws the scrap bench window and turns its clicks into numbered menu buttons sent to the server.
 * A click on a shop cell selects it, the BUY button buys the selected stack, and in editor mode
 * six buttons change the selected cost. Which buttons show, and what is drawn, is read from the
 * menu each tick.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ScrapBenchScreen extends AbstractContainerScreen<ScrapBenchMenu> {
    private static final int SHOP_COLUMNS = 3;
    private static final int SLOT_SIZE = 18;
    /**
     * Left offset of the right-hand panel that holds the selected item's text and the buttons.
     */
    private static final int PANEL_X = 72;

    private final List<Button> costButtons = new ArrayList<>();
    private Button buyButton;

    public ScrapBenchScreen(ScrapBenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 230;
        // The inventory label sits low because the shop grid and the panel fill the top of the
        // 230-px window.
        this.inventoryLabelY = 137;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize, so old buttons are dropped before being rebuilt.
        costButtons.clear();

        buyButton = addRenderableWidget(Button.builder(Component.literal("BUY"),
                        ignored -> sendButton(ScrapBenchMenu.BUY_BUTTON))
                .bounds(leftPos + PANEL_X, topPos + 100, 96, 20)
                .build());

        // The editor's cost buttons, in the order of their button ids: -500, -100, -10, +10, +100, +500.
        String[] labels = {"-500", "-100", "-10", "+10", "+100", "+500"};
        for (int index = 0; index < labels.length; index++) {
            // Button ids are consecutive from COST_MINUS_500, so the label order must match the
            // menu's ids.
            int buttonId = ScrapBenchMenu.COST_MINUS_500 + index;
            // The six buttons form a 3 by 2 grid: index 4 (+100) lands at column 1, row 1, so x =
            // PANEL_X + 33 and y = 78 + 22 = 100, the same row as BUY, which is hidden whenever
            // these show.
            costButtons.add(addRenderableWidget(Button.builder(Component.literal(labels[index]), ignored -> sendButton(buttonId))
                    .bounds(leftPos + PANEL_X + (index % 3) * 33, topPos + 78 + (index / 3) * 22, 30, 20)
                    .build()));
        }

        updateButtons();
    }

    /**
     * A click on a shop slot (18 px cells starting at (12, 20)) selects it, and the slot then gets
     * its normal click so an editor can still put items in and take them out.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The offsets of 11 and 19 start each cell one pixel before its slot, so the border
        // counts: a click at leftPos + 47 gives column floor(36 / 18) = 2.
        int column = (int) Math.floor((mouseX - leftPos - 11) / SLOT_SIZE);
        int row = (int) Math.floor((mouseY - topPos - 19) / SLOT_SIZE);
        if (column >= 0 && column < SHOP_COLUMNS && row >= 0 && row * SHOP_COLUMNS < ScrapBenchMenu.SHOP_SLOTS) {
            sendButton(ScrapBenchMenu.SELECT_SLOT_BUTTON_BASE + row * SHOP_COLUMNS + column);
        }
        // The selection is sent first, and the normal click handling still runs for every click.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void sendButton(int buttonId) {
        if (minecraft == null || minecraft.gameMode == null) {
            return;
        }
        // The server's menu receives the id through its button click handling.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Editor mode and the selection are synced data, so the buttons follow them every tick.
        updateButtons();
    }

    private void updateButtons() {
        boolean editor = menu.isEditor();
        // BUY shows only to non-editors and works only while a stack is selected.
        buyButton.visible = !editor;
        buyButton.active = !editor && !menu.getSelectedStack().isEmpty();
        for (Button button : costButtons) {
            button.visible = editor;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xEE151515);
        for (int slot = 0; slot < ScrapBenchMenu.SHOP_SLOTS; slot++) {
            int x = leftPos + 12 + (slot % SHOP_COLUMNS) * SLOT_SIZE;
            int y = topPos + 20 + (slot / SHOP_COLUMNS) * SLOT_SIZE;
            // The selected slot is outlined in gold.
            int border = slot == menu.getSelectedShopSlot() ? 0xFFFFC000 : 0xFF3A3A3A;
            // An 18-px square one pixel outside the 16-px slot draws the border, and the slot is
            // then filled over it.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
            graphics.fill(x, y, x + 16, y + 16, 0xFF202020);
        }

        ItemStack selected = menu.getSelectedStack();
        int textY = topPos + 22;
        if (selected.isEmpty()) {
            graphics.drawString(font, "Select an item", leftPos + PANEL_X, textY, 0xFFBDBDBD, false);
        } else {
            graphics.drawString(font, selected.getHoverName(), leftPos + PANEL_X, textY, 0xFFFFFFFF, false);
            // The cost comes from the menu for the selected slot.
            graphics.drawString(font, "Cost: " + menu.getSelectedCost() + " Scrap", leftPos + PANEL_X, textY + 12, 0xFFFFC000, false);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Editors see a fixed editor title instead of the bench title.
        graphics.drawString(font, menu.isEditor() ? "Scrap Bench Editor" : title.getString(), titleLabelX, 6, 0xFFFFFFFF, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after everything else so they sit on top.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
