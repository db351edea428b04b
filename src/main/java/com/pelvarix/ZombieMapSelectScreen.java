/*
 * Draws the map-selection menu on the client: a chest background sized to the menu's rows, a strip
 * at the bottom with a name editor, and a game mode panel to the left of the chest. Each tick it
 * compares the menu's synced selected index with the last one it saw and opens or hides the editor
 * when that index changes. A right click on a map icon also opens the editor at once, without
 * waiting for the server. Saving sends the typed name in a `ZombieMapRenamePayload`. Clicks on the
 * mode panel go to the server as button ids 100 and 101, and the panel shows the mode the menu
 * reports.
 */
package com.pelvarix;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ZombieMapSelectScreen extends AbstractContainerScreen<ZombieMapSelectMenu> {
    private static final ResourceLocation CHEST = ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    /**
     * Height reserved below the player inventory for the name editor strip.
     */
    private static final int EDITOR_HEIGHT = 36;

    private final int chestHeaderHeight;
    private EditBox nameInput;
    private Button saveButton;
    /**
     * The map index the editor is showing; -1 when nothing is being edited.
     */
    private int selected = -1;
    /**
     * The last synced selected index seen, so that `containerTick` reacts only when that value
     * changes.
     */
    private int lastMenuSelected = -1;
    private boolean editing;

    public ZombieMapSelectScreen(ZombieMapSelectMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        // Height of the texture's top section for the chest rows: 71 pixels for 3 rows, 125 for 6.
        this.chestHeaderHeight = 17 + menu.getChestRows() * 18;
        // Three rows give 114 + 54 + 36 = 204 pixels; six rows give 258.
        this.imageHeight = 114 + menu.getChestRows() * 18 + EDITOR_HEIGHT;
        this.inventoryLabelY = chestHeaderHeight + 1;
    }

    @Override
    protected void init() {
        super.init();
        titleLabelX = (imageWidth - font.width(title)) / 2;
        // Placed inside the editor strip, 31 pixels above the bottom edge of the image.
        nameInput = new EditBox(font, leftPos + 8, topPos + imageHeight - 31, 118, 18, Component.literal("Display name"));
        // Matches the 48-character limit that `renameSelected` applies on the server.
        nameInput.setMaxLength(48);
        nameInput.setHint(Component.literal("Map display name"));
        addRenderableWidget(nameInput);

        saveButton = Button.builder(Component.literal("Save"), button -> saveSelectedName())
                .bounds(leftPos + 130, topPos + imageHeight - 32, 38, 20).build();
        addRenderableWidget(saveButton);
        editing = false;
        selected = -1;
        // Takes the current synced value, so a selection made before this screen opened does not
        // count as a change on the first tick.
        lastMenuSelected = menu.getSelectedIndex();
        setEditorVisible(false);
    }

    private void setEditorVisible(boolean visible) {
        editing = visible;
        if (nameInput != null) {
            nameInput.visible = visible;
            nameInput.active = visible;
            // Dropping focus matters because the key and char handlers send input to the box only
            // while it is focused.
            if (!visible) {
                nameInput.setFocused(false);
                if (getFocused() == nameInput) {
                    setFocused(null);
                }
            }
        }
        if (saveButton != null) {
            saveButton.visible = visible;
            saveButton.active = visible;
        }
    }

    private void beginEditing(int mapIndex) {
        // Turns a global map index into a slot on the current page: page 1 at 45 per page makes
        // index 48 slot 3. Indices on other pages, and empty slots, are ignored.
        int local = mapIndex - menu.getPage() * menu.getMapsPerPage();
        if (local < 0 || local >= menu.getMapsPerPage() || menu.getSlot(local).getItem().isEmpty()) return;
        selected = mapIndex;
        // Prefills the box with the icon's hover name, which is the label the server put on the
        // icon.
        nameInput.setValue(menu.getSlot(local).getItem().getHoverName().getString());
        setEditorVisible(true);
        setFocused(nameInput);
        nameInput.setFocused(true);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        int current = menu.getSelectedIndex();
        if (current != lastMenuSelected) {
            lastMenuSelected = current;
            // A reset to -1, as after paging, hides the editor.
            if (current < 0) {
                selected = -1;
                setEditorVisible(false);
            } else if (current != selected || !editing) {
                beginEditing(current);
            }
        }
    }

    private void saveSelectedName() {
        // Blank input is never sent, even though the server would treat blank as resetting the
        // name.
        if (!editing || selected < 0 || nameInput == null || nameInput.getValue().isBlank()) {
            return;
        }
        PacketDistributor.sendToServer(new ZombieMapRenamePayload(nameInput.getValue()));
        setEditorVisible(false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Mode panel clicks are handled before the normal click handling and consumed here.
        if (button == 0 && minecraft != null && minecraft.gameMode != null) {
            int mode = hoveredModeSlot(mouseX, mouseY);
            if (mode >= 0) {
                // 100 + mode gives 100 for Standard and 101 for Grief, the only ids
                // `clickMenuButton` accepts.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 100 + mode);
                return true;
            }
        }
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // Hit-tests the grid itself: an offset of (40, 20) from the first slot gives column 2 and
        // row 1, which is slot 11.
        if (button == 1) {
            double localX = mouseX - leftPos - 8;
            double localY = mouseY - topPos - 18;
            if (localX >= 0 && localX < 9 * 18 && localY >= 0 && localY < menu.getChestRows() * 18) {
                int column = (int) (localX / 18);
                int row = (int) (localY / 18);
                int local = row * 9 + column;
                if (local < menu.getMapsPerPage() && !menu.getSlot(local).getItem().isEmpty()) {
                    beginEditing(menu.getPage() * menu.getMapsPerPage() + local);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box has focus, it takes every key, so keys such as the inventory key can't
        // close the screen. Escape closes only the editor, and Enter saves.
        if (editing && nameInput != null && nameInput.isFocused()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                setEditorVisible(false);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                saveSelectedName();
                return true;
            }
            nameInput.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (editing && nameInput != null && nameInput.isFocused()) {
            nameInput.charTyped(codePoint, modifiers);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Key releases are swallowed while typing, to match the key presses taken above.
        if (editing && nameInput != null && nameInput.isFocused()) {
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the texture's header and chest rows, then its 96-pixel player inventory section,
        // which starts at v = 126.
        graphics.blit(CHEST, leftPos, topPos, 0, 0, 176, chestHeaderHeight);
        graphics.blit(CHEST, leftPos, topPos + chestHeaderHeight, 0, 126, 176, 96);
        if (editing) {
            // Dark backdrop for the editor, from the top of the reserved strip to 5 pixels above
            // the bottom edge.
            graphics.fill(leftPos, topPos + imageHeight - EDITOR_HEIGHT, leftPos + imageWidth, topPos + imageHeight - 5, 0xDD252525);
        }
    }

    // Game mode panel drawn to the left of the chest background.
    private static final int MODE_PANEL_WIDTH = 32;
    private static final int MODE_SLOT_SIZE = 18;
    private static final int MODE_SLOT_COUNT = 2;

    /**
     * Places the 32-pixel panel with a 2-pixel gap to the left of the chest.
     */
    private int modePanelX() { return leftPos - MODE_PANEL_WIDTH - 2; }

    private int modePanelY() { return topPos + 15; }

    private int hoveredModeSlot(double mouseX, double mouseY) {
        int x = modePanelX() + 7;
        int y = modePanelY() + 17;
        // The hit area is one 18-pixel column by two slots. A point 20 pixels below its top
        // returns 1 (Grief); any point outside returns -1.
        if (mouseX < x || mouseX >= x + MODE_SLOT_SIZE || mouseY < y || mouseY >= y + MODE_SLOT_COUNT * MODE_SLOT_SIZE) return -1;
        return (int) ((mouseY - y) / MODE_SLOT_SIZE);
    }

    private ItemStack modeItem(int slot) {
        boolean standard = slot == 0;
        ItemStack stack = new ItemStack(standard ? Items.ZOMBIE_HEAD : Items.TNT);
        boolean selected = menu.getSelectedGameMode() == (standard ? com.pelvarix.ZombieLobbyManager.GameMode.STANDARD : com.pelvarix.ZombieLobbyManager.GameMode.GRIEF);
        // The mode the menu reports as selected gets a gold name; the other mode gets a white one.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(standard ? "Standard" : "Grief").withStyle(selected ? ChatFormatting.GOLD : ChatFormatting.WHITE));
        // Mode icons never show an enchantment glint.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        return stack;
    }

    private void renderGameModeSelector(GuiGraphics graphics, int pointerX, int pointerY) {
        int panelX = modePanelX();
        int panelY = modePanelY();
        // Builds a small panel from pieces of the chest texture: 7-pixel edges around an
        // 18-pixel-wide middle, with a 17-pixel top, a 36-pixel body and a 7-pixel bottom.
        graphics.blit(CHEST, panelX, panelY, 0, 0, 7, 17);
        graphics.blit(CHEST, panelX + 7, panelY, 7, 0, 18, 17);
        graphics.blit(CHEST, panelX + 25, panelY, 169, 0, 7, 17);
        graphics.blit(CHEST, panelX, panelY + 17, 0, 17, 7, 36);
        graphics.blit(CHEST, panelX + 7, panelY + 17, 7, 17, 18, 36);
        graphics.blit(CHEST, panelX + 25, panelY + 17, 169, 17, 7, 36);
        graphics.blit(CHEST, panelX, panelY + 53, 0, 125, 7, 7);
        graphics.blit(CHEST, panelX + 7, panelY + 53, 7, 125, 18, 7);
        graphics.blit(CHEST, panelX + 25, panelY + 53, 169, 125, 7, 7);
        graphics.drawString(font, "Mode", panelX + 5, panelY + 5, 0x404040, false);
        for (int slot = 0; slot < MODE_SLOT_COUNT; slot++) {
            int x = panelX + 7;
            int y = panelY + 17 + slot * MODE_SLOT_SIZE;
            boolean selected = menu.getSelectedGameMode() == (slot == 0 ? com.pelvarix.ZombieLobbyManager.GameMode.STANDARD : com.pelvarix.ZombieLobbyManager.GameMode.GRIEF);
            if (selected) {
                // A one-pixel gold frame marks the selected mode's slot.
                int gold = 0xFFF8CE63;
                graphics.fill(x, y, x + MODE_SLOT_SIZE, y + 1, gold);
                graphics.fill(x, y + MODE_SLOT_SIZE - 1, x + MODE_SLOT_SIZE, y + MODE_SLOT_SIZE, gold);
                graphics.fill(x, y, x + 1, y + MODE_SLOT_SIZE, gold);
                graphics.fill(x + MODE_SLOT_SIZE - 1, y, x + MODE_SLOT_SIZE, y + MODE_SLOT_SIZE, gold);
            }
            // Drawn one pixel inside the slot, so the 16-pixel item sits within the 18-pixel
            // frame.
            graphics.renderItem(modeItem(slot), x + 1, y + 1);
        }
        int hovered = hoveredModeSlot(pointerX, pointerY);
        if (hovered >= 0) graphics.renderTooltip(font, modeItem(hovered), pointerX, pointerY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The mode panel is drawn after the normal rendering so it and its tooltip appear on top.
        renderGameModeSelector(graphics, mouseX, mouseY);
        String help = "Left: start | Right: edit | Right + item: icon";
        // The help line is centred 12 pixels above the chest image.
        graphics.drawString(font, help, leftPos + (imageWidth - font.width(help)) / 2, topPos - 12, 0xE4DCA7, false);
    }
}
