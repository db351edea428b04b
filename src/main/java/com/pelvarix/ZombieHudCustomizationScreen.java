/*
 * Shows an editor over the game where each HUD element is drawn as a sample preview that can be
 * selected, dragged, scaled, hidden or faded, with the result written to ZombieHudLayout. Every
 * render clears the boxes map and refills it from two preview sets, chosen by the editingTabHud
 * flag. It also draws each element's border from the same boxes. The mouse handlers hit-test
 * against the boxes from the last frame drawn, move or resize the selected element while the left
 * button is held, and call ZombieHudLayout.save() when that button is released. The bottom row of
 * buttons swaps between a set for when nothing is selected and a set for the selected element,
 * through updateButtons, and Done or Escape saves and returns to the parent screen.
 */
package com.pelvarix;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ZombieHudCustomizationScreen extends Screen {

    /**
     * Unscaled perk icon size and gap in pixels. The perk preview's grid size comes from these,
     * for example 4 columns give 4*22 + 3*2 = 94 pixels.
     */
    private static final int PERK_ICON_NATIVE = 22;
    private static final int PERK_SPACING_NATIVE = 2;
    /**
     * Matches the fifteen entries of PREVIEW_PERKS and is also the upper limit for the perk column
     * count, both when drawing and when resizing.
     */
    private static final int PREVIEW_PERK_COUNT = 15;
    /**
     * Extra pixels around each box that still count as a hit when picking, so a click just outside
     * a thin border still selects it. The perk resize handle's hit area also starts this far
     * outside the box.
     */
    private static final int DRAG_HIT_PADDING = 5;
    /**
     * Horizontal mouse travel needed to change the perk column count by one while the resize
     * handle is dragged.
     */
    private static final double PERK_COLUMN_DRAG_PIXELS = 48.0D;



    /**
     * Drawn in row-major order into the perk grid, so the column count decides where each icon
     * lands.
     */
    private static final ResourceLocation[] PREVIEW_PERKS = new ResourceLocation[]{
            PelvaRix.loc("textures/gui/perks/juggernog.png"),
            PelvaRix.loc("textures/gui/perks/staminup.png"),
            PelvaRix.loc("textures/gui/perks/quickrevive.png"),
            PelvaRix.loc("textures/gui/perks/phdflopper.png"),
            PelvaRix.loc("textures/gui/perks/deadshotdaiquiri.png"),
            PelvaRix.loc("textures/gui/perks/elementalpop.png"),
            PelvaRix.loc("textures/gui/perks/speedcola.png"),
            PelvaRix.loc("textures/gui/perks/meleemacchiato.png"),
            PelvaRix.loc("textures/gui/perks/widowswine.png"),
            PelvaRix.loc("textures/gui/perks/bloodwolfbite.png"),
            PelvaRix.loc("textures/gui/perks/mulekick.png"),
            PelvaRix.loc("textures/gui/perks/vultureaid.png"),
            PelvaRix.loc("textures/gui/perks/doubletap.png"),
            PelvaRix.loc("textures/gui/perks/electriccherry.png"),
            PelvaRix.loc("textures/gui/perks/wisptea.png")
    };

    private static final ResourceLocation[] PREVIEW_POWERUPS = new ResourceLocation[]{
            PelvaRix.loc("textures/gui/powerups/instakill.png"),
            PelvaRix.loc("textures/gui/powerups/firesale.png"),
            PelvaRix.loc("textures/gui/powerups/doublepoints.png"),
            PelvaRix.loc("textures/gui/powerups/deathmachine.png")
    };

    private static final ResourceLocation PREVIEW_GOBBLEGUM = PelvaRix.loc("textures/gui/gobblegums/inplainsight.png");
    /**
     * The six buildable icons fill the tab recipes preview as two rows of three.
     */
    private static final ResourceLocation PREVIEW_CELL_BARS = PelvaRix.loc("textures/gui/buildables/cellbarsicon.png");
    private static final ResourceLocation PREVIEW_TROLLEY = PelvaRix.loc("textures/gui/buildables/trolleyicon.png");
    private static final ResourceLocation PREVIEW_CLAMP = PelvaRix.loc("textures/gui/buildables/clampicon.png");
    private static final ResourceLocation PREVIEW_TRAMPLE_FLOOR = PelvaRix.loc("textures/gui/buildables/tramplepart1floor.png");
    private static final ResourceLocation PREVIEW_TRAMPLE_ENGINE = PelvaRix.loc("textures/gui/buildables/tramplepart2engine.png");
    private static final ResourceLocation PREVIEW_TRAMPLE_LAUNCHER = PelvaRix.loc("textures/gui/buildables/tramplepart3launcher.png");

    /**
     * Screen restored by finish when the editor closes.
     */
    private final Screen parent;
    /**
     * Cleared and rebuilt on every render, so it holds only the elements of the current mode, at
     * most one box each. The mouse handlers always work on the boxes of the last frame drawn.
     */
    private final Map<ZombieHudLayout.Element, PreviewBox> boxes = new EnumMap<>(ZombieHudLayout.Element.class);

    /**
     * Null means nothing is selected. This decides which bottom buttons are shown and which
     * element the slider and scale buttons change.
     */
    private ZombieHudLayout.Element selected;
    /**
     * Only one of dragging and resizingPerks is set to true by a click, and both are cleared on
     * release, on deselect and on mode switch.
     */
    private boolean dragging;
    private boolean resizingPerks;
    /**
     * Distance from the box's top-left corner to the mouse at press time, so the box keeps its
     * grip point while following the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * While the player points element is dragged, its new top-left is kept here instead of in the
     * layout. The preview draws from these values, and the position is written as a center only on
     * release. Null when no such drag is active.
     */
    private Integer playerPointsDragPreviewX;
    private Integer playerPointsDragPreviewY;
    /**
     * Mouse X and column count when the perk resize started. Each drag step recomputes from these,
     * so the count does not drift with repeated events.
     */
    private double perkResizeStartMouseX;
    private int perkResizeStartColumns;
    /**
     * Selects the tab preview set (scoreboard, recipes, scrap) instead of the regular HUD set.
     */
    private boolean editingTabHud;

    private Button modeButton;
    private Button resetAllButton;
    private Button visibleButton;
    private Button scaleDownButton;
    private Button scaleUpButton;
    private Button resetSelectedButton;
    private OpacitySlider opacitySlider;

    /**
     * Screen-space rectangle used for hit-testing and for the border. For most elements it is the
     * element's scaled rectangle grown by 3 pixels on every side. The scoreboard's box is the
     * exact element rectangle.
     */
    private record PreviewBox(ZombieHudLayout.Element element, int x, int y, int width, int height) {
    }

    /**
     * Slider value in 0..1 maps to a whole percent in 0..100, and that percent is what gets stored
     * for the selected element.
     */
    private final class OpacitySlider extends AbstractSliderButton {
        private OpacitySlider(int x, int y, int width, int height) {
            // Starts at full opacity; syncFromSelected replaces this once a selection exists.
            super(x, y, width, height, Component.empty(), 1.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Opacity: " + percentForSliderValue(value) + "%"));
        }

        @Override
        protected void applyValue() {
            // Snaps the slider to whole percents, for example 0.537 rounds to 54 and the value
            // becomes 0.54. This keeps the thumb and the label in step with what is stored.
            int percent = percentForSliderValue(value);
            value = sliderValueForPercent(percent);
            // With no selection the slider only updates its label. It is also hidden and inactive
            // in that state.
            if (selected != null) {
                ZombieHudLayout.setOpacityPercent(selected, percent);
            }
            updateMessage();
        }

        private void syncFromSelected() {
            // Called from updateButtons whenever the selection or layout may have changed. With
            // nothing selected it falls back to 1.0, which reads as 100%.
            value = selected == null ? 1.0D : sliderValueForPercent(ZombieHudLayout.getOpacityPercent(selected));
            updateMessage();
        }

        private int percentForSliderValue(double sliderValue) {
            // Clamps before scaling so stray values outside 0..1 still give 0..100.
            return (int) Math.round(Math.max(0.0D, Math.min(1.0D, sliderValue)) * 100.0D);
        }

        private double sliderValueForPercent(int percent) {
            int clamped = Math.max(0, Math.min(100, percent));
            return clamped / 100.0D;
        }
    }

    public ZombieHudCustomizationScreen(Screen parent) {
        super(Component.literal("HUD Customization"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int bottom = this.height - 27;
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> finish())
                .bounds(8, bottom, 64, 20)
                .build());

        this.resetAllButton = addRenderableWidget(Button.builder(Component.literal("Reset All"), button -> {
                    ZombieHudLayout.resetAll();
                    // Refreshes the visible label and slider, since the reset may have changed the
                    // selected element's settings.
                    updateButtons();
                })
                .bounds(76, bottom, 74, 20)
                .build());

        this.modeButton = addRenderableWidget(Button.builder(Component.empty(), button -> switchHudMode())
                .bounds(154, bottom, 138, 20)
                .build());

        // If nothing is selected the reset is skipped and only the buttons are refreshed.
        this.resetSelectedButton = addRenderableWidget(Button.builder(Component.literal("Reset Selected"), button -> {
                    if (selected != null) {
                        ZombieHudLayout.reset(selected);
                    }
                    updateButtons();
                })
                .bounds(76, bottom, 96, 20)
                .build());

        // Flips visibility of the selected element. Hidden elements are still drawn, but grey and
        // with a red border, so they can be found again.
        this.visibleButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
                    if (selected != null) {
                        ZombieHudLayout.setVisible(selected, !ZombieHudLayout.isVisible(selected));
                    }
                    updateButtons();
                })
                .bounds(176, bottom, 88, 20)
                .build());

        // Scale steps of 0.10 are added to the stored scale rather than to a local copy, so
        // repeated clicks build on the layout's current value.
        this.scaleDownButton = addRenderableWidget(Button.builder(Component.literal("Scale -"), button -> changeScale(-0.10D))
                .bounds(268, bottom, 62, 20)
                .build());

        this.scaleUpButton = addRenderableWidget(Button.builder(Component.literal("Scale +"), button -> changeScale(0.10D))
                .bounds(334, bottom, 62, 20)
                .build());

        // Slider width is the screen width minus 408 (its x plus margin), clamped to 110..180. For
        // example, width 480 gives 72, so 110 is used; width 640 gives 232, so 180 is used.
        this.opacitySlider = addRenderableWidget(new OpacitySlider(400, bottom, Math.max(110, Math.min(180, this.width - 408)), 20));

        // Sets the initial visibility of both button sets once all widgets exist.
        updateButtons();
    }

    /**
     * Switching modes replaces which boxes are drawn on the next frame. Any selection, drag,
     * resize or pending player points position is dropped here so no action continues on an
     * element that is no longer shown.
     */
    private void switchHudMode() {
        editingTabHud = !editingTabHud;
        dragging = false;
        resizingPerks = false;
        playerPointsDragPreviewX = null;
        playerPointsDragPreviewY = null;
        selected = null;
        updateButtons();
    }

    /**
     * Does nothing without a selection. The scoreboard is rescaled around its current center. All
     * other elements only get a new scale and keep whatever position the layout resolves for them.
     */
    private void changeScale(double delta) {
        if (selected == null) {
            return;
        }
        if (selected == ZombieHudLayout.Element.SCOREBOARD) {
            PreviewBox box = boxes.get(selected);
            // Center is taken from the box before the scale change, or from the screen center if
            // no box was drawn yet.
            int centerX = box == null ? this.width / 2 : box.x + box.width / 2;
            int centerY = box == null ? this.height / 2 : box.y + box.height / 2;
            ZombieHudLayout.setScale(selected, ZombieHudLayout.get(selected).scale() + delta);
            // Reads the scale back from the layout, so the new size follows the value actually
            // stored. The 358 by 87 native size matches the scoreboard preview: 16 + 12 + 4*14 + 3
            // = 87.
            float currentScale = ZombieHudLayout.getScale(selected);
            int newWidth = Math.max(1, Math.round(358.0F * currentScale));
            int newHeight = Math.max(1, Math.round(87.0F * currentScale));
            // Example: box at (100, 50), 358 by 87, has center (279, 93). At scale 1.1 it becomes
            // 394 by 96, so the new top-left is (279 - 197, 93 - 48) = (82, 45).
            ZombieHudLayout.setPixelPosition(selected, centerX - newWidth / 2, centerY - newHeight / 2, this.width, this.height);
        } else {
            ZombieHudLayout.setScale(selected, ZombieHudLayout.get(selected).scale() + delta);
        }
        updateButtons();
    }

    /**
     * Each widget is null-checked so this can run before init has created it. With no selection
     * only Done, Reset All and the mode button are usable. With a selection, Done, Reset Selected,
     * Visible, both scale buttons and the slider are usable.
     */
    private void updateButtons() {
        boolean selectable = selected != null;

        if (modeButton != null) {
            modeButton.setMessage(Component.literal(editingTabHud ? "Editing: Tab HUD" : "Editing: Regular HUD"));
            modeButton.visible = !selectable;
            modeButton.active = !selectable;
        }

        if (resetAllButton != null) {
            resetAllButton.visible = !selectable;
            resetAllButton.active = !selectable;
        }

        if (visibleButton != null) {
            // With nothing selected the label reads OFF, but the button is hidden in that state
            // anyway.
            visibleButton.setMessage(Component.literal(selectable && ZombieHudLayout.isVisible(selected) ? "Visible: ON" : "Visible: OFF"));
        }
        if (scaleDownButton != null) {
            scaleDownButton.visible = selectable;
            scaleDownButton.active = selectable;
        }
        if (scaleUpButton != null) {
            scaleUpButton.visible = selectable;
            scaleUpButton.active = selectable;
        }
        if (resetSelectedButton != null) {
            resetSelectedButton.visible = selectable;
            resetSelectedButton.active = selectable;
        }
        if (visibleButton != null) {
            visibleButton.visible = selectable;
            visibleButton.active = selectable;
        }
        if (opacitySlider != null) {
            opacitySlider.visible = selectable;
            opacitySlider.active = selectable;
            // Reloads the slider from the new selection so it never shows the previous element's
            // opacity.
            opacitySlider.syncFromSelected();
        }
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // Important: no blur while editing HUD.
    }

    /**
     * Returning false keeps a single-player game running while the editor is open, so the live HUD
     * behind the previews keeps updating.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Order matters: background first, then boxes are cleared and refilled by the previews, then
     * the bottom bar, then widgets last so they sit on top. Widgets are drawn by walking
     * renderables directly.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        boxes.clear();

        renderAllPreviews(graphics, mouseX, mouseY);

        // The bar covers the bottom 33 pixels. Previews under it are hidden, but their boxes still
        // exist for hit-testing after the buttons have had the click.
        graphics.fill(0, this.height - 33, this.width, this.height, 0xDD111111);
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void renderAllPreviews(GuiGraphics graphics, int mouseX, int mouseY) {
        if (editingTabHud) {
            renderTabPreviews(graphics, mouseX, mouseY);
            return;
        }

        renderRegularPreviews(graphics, mouseX, mouseY);
    }

    /**
     * Each text preview passes sample text, its legacy x and y, and a color. Later previews are
     * drawn over earlier ones, and overlapping boxes are resolved in findBestBoxAt by size, not by
     * drawing order.
     */
    private void renderRegularPreviews(GuiGraphics graphics, int mouseX, int mouseY) {
        renderTextPreview(graphics, ZombieHudLayout.Element.ZOMBIES_REMAINING,
                "Zombies Remaining: 24", 10, 10, 0xFFFF3333, mouseX, mouseY);

        String round = "Round 15";
        // The round counter's legacy x is right-aligned 10 pixels from the edge using the text's
        // unscaled width.
        int roundWidth = this.font.width(round);
        renderTextPreview(graphics, ZombieHudLayout.Element.ROUND_COUNTER,
                round, this.width - roundWidth - 10, this.height - 58, 0xFFFFFFFF, mouseX, mouseY);

        renderPerksPreview(graphics, mouseX, mouseY);
        renderPowerupsPreview(graphics, mouseX, mouseY);

        renderTextPreview(graphics, ZombieHudLayout.Element.TRIAL_HUD,
                "TRIALS  •  8/15 kills  •  Rare",
                this.width - 190, Math.max(20, this.height / 3 - 40), 0xFFB16BEF, mouseX, mouseY);

        renderFieldUpgradePreview(graphics, mouseX, mouseY);
        renderGobblegumPreview(graphics, mouseX, mouseY);
        renderAmmoPreview(graphics, mouseX, mouseY);
        renderPlayerPointsPreview(graphics, mouseX, mouseY);

        renderTextPreview(graphics, ZombieHudLayout.Element.POINT_POPUP,
                "+100", (this.width - this.font.width("+100")) / 2, this.height - 92, 0xFFFFFF55, mouseX, mouseY);

        // Builds the prompt from the current interact key name, so the preview's width matches
        // what that key binding produces.
        String interactionPreview = "Press " + GobblegumClientHandler.getInteractKeyMessage().getString() + " to buy Juggernog (2500)";
        renderTextPreview(graphics, ZombieHudLayout.Element.INTERACTION_PROMPT,
                interactionPreview, (this.width - this.font.width(interactionPreview)) / 2, this.height / 2, 0xFFFFFFFF, mouseX, mouseY);
    }

    /**
     * Tab mode shows only the scoreboard, buildable recipes and scrap counter.
     */
    private void renderTabPreviews(GuiGraphics graphics, int mouseX, int mouseY) {
        renderScoreboardPreview(graphics, mouseX, mouseY);
        renderTabRecipesPreview(graphics, mouseX, mouseY);

        renderTextPreview(graphics, ZombieHudLayout.Element.TAB_SCRAP,
                "Scrap: 350", 4, Math.max(4, this.height - 87), 0xFFFFD36A, mouseX, mouseY);
    }

    /**
     * Draws a panel with two recipe rows. With a 9-pixel font line each row is 9 + 3 + 24 = 36
     * pixels, so the panel is 7 + 72 + 5 + 7 = 91 pixels tall and 104 wide before scaling.
     */
    private void renderTabRecipesPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.TAB_BUILDABLE_RECIPES;
        float scale = ZombieHudLayout.getScale(element);
        float opacity = ZombieHudLayout.getOpacity(element);
        int nativeWidth = 104;
        int iconSize = 24;
        int iconGap = 8;
        int padding = 7;
        int rowGap = 5;
        int rowHeight = this.font.lineHeight + 3 + iconSize;
        int nativeHeight = padding + rowHeight * 2 + rowGap + padding;
        int scaledWidth = Math.max(1, Math.round(nativeWidth * scale));
        int scaledHeight = Math.max(1, Math.round(nativeHeight * scale));
        // Legacy x uses the unscaled width, so by default the panel's left edge is fixed 8 + 104
        // pixels from the right whatever the scale.
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, this.width - 8 - nativeWidth);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, 44);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        // The shader tint set by beginPreviewOpacity is reset to full here. The panel fill already
        // has opacity applied through colorWithOpacity, so leaving the tint on would fade it
        // twice. The flushes keep each tint limited to its own draws.
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        graphics.fill(0, 0, nativeWidth, nativeHeight, colorWithOpacity(0x99707070, opacity));
        graphics.flush();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Restores the opacity tint for the labels and icons in the rows.
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
        renderPreviewRecipeRow(graphics, PREVIEW_CELL_BARS, PREVIEW_TROLLEY, PREVIEW_CLAMP,
                0, padding, nativeWidth, iconSize, iconGap, "Zombie Shield", opacity);
        renderPreviewRecipeRow(graphics, PREVIEW_TRAMPLE_FLOOR, PREVIEW_TRAMPLE_ENGINE, PREVIEW_TRAMPLE_LAUNCHER,
                0, padding + rowHeight + rowGap, nativeWidth, iconSize, iconGap, "Trample Steam", opacity);
        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * Label is centered across the panel, and the three icons are centered below it. With 24-pixel
     * icons and 8-pixel gaps the group is 88 wide, which starts 8 pixels in on a 104-pixel panel.
     */
    private void renderPreviewRecipeRow(GuiGraphics graphics, ResourceLocation first, ResourceLocation second,
                                        ResourceLocation third, int panelX, int rowY, int panelWidth, int iconSize,
                                        int iconGap, String label, float opacity) {
        drawHudTextWithOpacity(graphics, this.font, label,
                panelX + (panelWidth - this.font.width(label)) / 2, rowY, 0xFFFFFFFF, true, opacity);
        int iconsWidth = iconSize * 3 + iconGap * 2;
        int iconX = panelX + (panelWidth - iconsWidth) / 2;
        int iconY = rowY + this.font.lineHeight + 3;
        ResourceLocation[] icons = new ResourceLocation[]{first, second, third};
        for (ResourceLocation icon : icons) {
            // Each icon scales a full 64 by 64 texture down to iconSize.
            blitWithOpacity(graphics, icon, iconX, iconY, iconSize, iconSize, 64, 64, opacity);
            iconX += iconSize + iconGap;
        }
    }

    /**
     * Flushes first so geometry already batched is not tinted by the new shader color. It then
     * sets a white tint whose alpha is the element's opacity, which multiplies everything drawn
     * until endPreviewOpacity.
     */
    private void beginPreviewOpacity(GuiGraphics graphics, ZombieHudLayout.Element element) {
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, ZombieHudLayout.getOpacity(element));
    }

    /**
     * Flushes while the tint is still set so pending draws get it, then resets the tint to opaque
     * white and turns blending off. If the reset came before the flush, the last batched draws
     * would lose their opacity.
     */
    private void endPreviewOpacity(GuiGraphics graphics) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * Draws text whose transparency comes only from the shader tint. Null or empty text, or an
     * opacity clamped to zero or below, draws nothing.
     */
    private static void drawHudTextWithOpacity(GuiGraphics graphics, Font font, String text, int x, int y,
                                               int color, boolean shadow, float opacity) {
        float clampedOpacity = Math.max(0.0F, Math.min(1.0F, opacity));
        if (text == null || text.isEmpty() || clampedOpacity <= 0.0F) {
            return;
        }
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, clampedOpacity);
        // Replaces the color's alpha with 0xFF, for example 0x80FFD36A becomes 0xFFFFD36A, so the
        // text's own alpha does not combine with the tint.
        int opaqueColor = (color & 0x00FFFFFF) | 0xFF000000;
        font.drawInBatch(text, x, y, opaqueColor, shadow, graphics.pose().last().pose(), graphics.bufferSource(),
                Font.DisplayMode.SEE_THROUGH, 0, 15728880);
        // Flushes so the text is drawn under this tint. The tint is then left at the same opacity,
        // so the caller's later draws keep the element's fade until endPreviewOpacity resets it.
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, clampedOpacity);
    }

    /**
     * Scales only the alpha byte. For example, 0x99707070 at opacity 0.5 gives 153 * 0.5 = 76.5,
     * which rounds to 77 = 0x4D, so the result is 0x4D707070. The clamp keeps the alpha within
     * 0..255 for opacities outside 0..1.
     */
    private static int colorWithOpacity(int argb, float opacity) {
        int sourceAlpha = (argb >>> 24) & 0xFF;
        int alpha = Math.max(0, Math.min(255, Math.round(sourceAlpha * opacity)));
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Draws the whole sourceWidth by sourceHeight texture stretched to width by height, under an
     * opacity tint. Like the text helper, it leaves the tint at that opacity for the caller.
     */
    private static void blitWithOpacity(GuiGraphics graphics, ResourceLocation texture, int x, int y, int width, int height,
                                        int sourceWidth, int sourceHeight, float opacity) {
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
        graphics.blit(texture, x, y, width, height, 0.0F, 0.0F, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
        graphics.flush();
        graphics.setColor(1.0F, 1.0F, 1.0F, opacity);
    }

    /**
     * Text size is the font width by the line height, times scale, at least 1 pixel, for example
     * width 100 at scale 1.5 gives 150 by 14. The element decides between the center-anchored and
     * regular resolvers for both axes.
     */
    private void renderTextPreview(GuiGraphics graphics, ZombieHudLayout.Element element, String text,
                                   int legacyX, int legacyY, int color, int mouseX, int mouseY) {
        float scale = ZombieHudLayout.getScale(element);
        int nativeWidth = Math.max(1, this.font.width(text));
        int nativeHeight = this.font.lineHeight;
        int scaledWidth = Math.max(1, Math.round(nativeWidth * scale));
        int scaledHeight = Math.max(1, Math.round(nativeHeight * scale));

        int x = ZombieHudLayout.usesCenterAnchor(element)
                ? ZombieHudLayout.resolveCenterAnchoredX(element, this.width, scaledWidth, legacyX)
                : ZombieHudLayout.resolveX(element, this.width, scaledWidth, legacyX);
        int y = ZombieHudLayout.usesCenterAnchor(element)
                ? ZombieHudLayout.resolveCenterAnchoredY(element, this.height, scaledHeight, legacyY)
                : ZombieHudLayout.resolveY(element, this.height, scaledHeight, legacyY);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(this.font, text, 0, 0,
                ZombieHudLayout.isVisible(element) ? color : 0x77777777, true);
        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * Lays the panel out in screen coordinates, as if right-aligned 10 pixels from the edge and
     * vertically centered. The pose is then shifted so that layout lands at the resolved or
     * dragged position.
     */
    private void renderPlayerPointsPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.PLAYER_POINTS;
        float scale = ZombieHudLayout.getScale(element);

        String[] names = new String[]{"Player 1:", "Player 2:", "Player 3:", "Player 4:"};
        String[] points = new String[]{"1250", "980", "2430", "500"};
        int[] colors = new int[]{0xFFFF5555, 0xFF5555FF, 0xFF55FF55, 0xFFFFFFFF};

        int lineHeight = 12;
        int yOffset = this.height / 2 - (names.length * lineHeight) / 2;
        int maxNameWidth = 0;
        int maxPointsWidth = 0;

        for (String name : names) {
            maxNameWidth = Math.max(maxNameWidth, this.font.width(name));
        }
        for (String pointValue : points) {
            maxPointsWidth = Math.max(maxPointsWidth, this.font.width(pointValue));
        }

        int padding = 3;
        int columnGap = 5;
        int contentWidth = maxNameWidth + columnGap + maxPointsWidth;
        int boxRight = this.width - 10 + padding;
        int boxLeft = boxRight - contentWidth - padding * 2;
        int boxTop = yOffset - padding;
        int contentBottom = yOffset + names.length * lineHeight + padding;
        // Removes the spacing below the last row. Lines are 12 pixels apart but the font is 9
        // tall, so 3 pixels are cut. With four rows the panel is 3 + 48 pixels tall, not 54.
        int boxBottom = contentBottom - (lineHeight - this.font.lineHeight);

        int nativeWidth = Math.max(1, boxRight - boxLeft);
        int nativeHeight = Math.max(1, boxBottom - boxTop);
        int scaledWidth = Math.max(1, Math.round(nativeWidth * scale));
        int scaledHeight = Math.max(1, Math.round(nativeHeight * scale));


        int x;
        int y;
        // While this element is being dragged, the preview follows the stored drag position
        // instead of the layout. This only works because mouseClicked seeds both values when the
        // drag starts.
        if (dragging && selected == element && playerPointsDragPreviewX != null && playerPointsDragPreviewY != null) {
            x = playerPointsDragPreviewX;
            y = playerPointsDragPreviewY;
        } else {
            x = ZombieHudLayout.resolveCenterAnchoredX(element, this.width, scaledWidth, boxLeft);
            y = ZombieHudLayout.resolveCenterAnchoredY(element, this.height, scaledHeight, boxTop);
        }
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        // After the scale, shifting by minus boxLeft and minus boxTop makes the original screen
        // coordinates of the panel start at the resolved x and y. This is why the fill and text
        // below keep using boxLeft, boxTop and yOffset directly.
        graphics.pose().translate(-boxLeft, -boxTop, 0);
        graphics.fill(boxLeft, boxTop, boxRight, boxBottom,
                ZombieHudLayout.isVisible(element) ? 0x99000000 : 0x55333333);

        int nameX = boxLeft + padding;

        for (int index = 0; index < names.length; index++) {
            String name = names[index];
            String pointValue = points[index];
            // Point values are right-aligned inside the panel's padding, and names are
            // left-aligned.
            int pointsX = boxRight - padding - this.font.width(pointValue);
            int rowY = yOffset + index * lineHeight;
            int color = ZombieHudLayout.isVisible(element) ? colors[index] : 0x77777777;

            graphics.drawString(this.font, name, nameX, rowY, color, true);
            graphics.drawString(this.font, pointValue, pointsX, rowY, color, true);
        }

        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * The scoreboard's box is the exact element rectangle with no 3-pixel padding. mouseDragged
     * uses a pad of 0 for it to match. By default it is centered on the screen.
     */
    private void renderScoreboardPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.SCOREBOARD;
        float scale = ZombieHudLayout.getScale(element);
        int scoreboardWidth = 358;
        int titleHeight = 16;
        int headerHeight = 12;
        int rowHeight = 14;
        int bottomPadding = 3;
        int sidePadding = 4;
        int previewPlayers = 4;
        int nativeHeight = titleHeight + headerHeight + previewPlayers * rowHeight + bottomPadding;
        int scaledWidth = Math.max(1, Math.round(scoreboardWidth * scale));
        int scaledHeight = Math.max(1, Math.round(nativeHeight * scale));
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, (this.width - scaledWidth) / 2);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, (this.height - scaledHeight) / 2);
        PreviewBox box = new PreviewBox(element, x, y, scaledWidth, scaledHeight);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);

        int glassInset = 7;
        // Two inset shards form the title strip behind the header text.
        drawPreviewScoreboardShard(graphics, glassInset, 0, scoreboardWidth - glassInset * 2, titleHeight - 1, 7, 0xD20D1115);
        drawPreviewScoreboardShard(graphics, glassInset * 2 + 4, 1, Math.max(1, scoreboardWidth - glassInset * 6), titleHeight - 3, 5, 0xAA151B20);

        int innerLeft = sidePadding;
        // Column widths come from the same overlay helper the live scoreboard uses, so the
        // preview's columns match it. Columns are laid out left to right with a 2-pixel gap.
        int[] columnWidths = ZombieHUDOverlay.scoreboardColumnWidths(scoreboardWidth);

        graphics.drawString(this.font, "ORIGINS", innerLeft + 18, 4, 0xFFF0F0F0, true);

        int headerTop = titleHeight + 2;
        int gap = 2;
        int[] shardColors = ZombieHUDOverlay.SCOREBOARD_SHARD_COLORS;
        String[] headers = ZombieHUDOverlay.SCOREBOARD_HEADERS;

        int columnX = innerLeft;
        for (int column = 0; column < columnWidths.length; column++) {
            // Header shard slants alternate between 3 and 4 by column. Body rows alternate on the
            // parity of row plus column, giving a checkerboard pattern.
            drawPreviewScoreboardShard(graphics, columnX, headerTop, columnWidths[column], headerHeight - 1,
                    column % 2 == 0 ? 3 : 4, shardColors[column]);
            ZombieHUDOverlay.drawScoreboardHeader(graphics, this.font, headers[column], column, columnX, columnWidths[column], headerTop);
            columnX += columnWidths[column] + gap;
        }

        String[][] rows = new String[][]{
                {"Player 1", "12500", "367", "3", "3", "27"},
                {"Player 2", "9300", "286", "1", "2", "19"},
                {"Player 3", "8700", "241", "2", "1", "14"},
                {"Player 4", "6250", "180", "4", "0", "9"}
        };
        int[] playerColors = new int[]{0xFFFF5555, 0xFF5555FF, 0xFF55FF55, 0xFFFFFFFF};
        int rowsTop = headerTop + headerHeight + 2;

        for (int row = 0; row < rows.length; row++) {
            int rowTop = rowsTop + row * rowHeight;
            columnX = innerLeft;
            for (int column = 0; column < columnWidths.length; column++) {
                int color = ZombieHUDOverlay.scoreboardRowShardColor(row, column);
                drawPreviewScoreboardShard(graphics, columnX, rowTop, columnWidths[column], rowHeight - 2,
                        ((row + column) & 1) == 0 ? 3 : 4, color);
                if (column == 0) {
                    // Names are cut to fit the first column minus 8 pixels of inset. The other
                    // columns are centered, with column 1 drawn in gold.
                    String visibleName = this.font.plainSubstrByWidth(rows[row][0], Math.max(1, columnWidths[0] - 8));
                    graphics.drawString(this.font, visibleName, columnX + 5, rowTop + 2, playerColors[row], true);
                } else {
                    String value = rows[row][column];
                    int textWidth = this.font.width(value);
                    int textX = columnX + (columnWidths[column] - textWidth) / 2;
                    graphics.drawString(this.font, value, textX, rowTop + 2, column == 1 ? 0xFFFFD45A : 0xFFE7E9EA, true);
                }
                columnX += columnWidths[column] + gap;
            }
        }

        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    private void drawPreviewScoreboardShard(GuiGraphics graphics, int x, int y, int width, int height, int slant, int fillColor) {
        ZombieHUDOverlay.drawScoreboardShard(graphics, x, y, width, height, slant, fillColor);
    }

    /**
     * Columns are clamped to 1..15 and rows are the ceiling of 15 over columns. For example, 4
     * columns give 4 rows and a 94 by 94 grid, while 15 columns give one row 358 wide and 22 tall.
     */
    private void renderPerksPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.PERKS;
        float scale = ZombieHudLayout.getScale(element);
        int columns = Math.max(1, Math.min(PREVIEW_PERK_COUNT, ZombieHudLayout.getPerkColumns()));
        int rows = (PREVIEW_PERK_COUNT + columns - 1) / columns;
        int nativeWidth = columns * PERK_ICON_NATIVE + Math.max(0, columns - 1) * PERK_SPACING_NATIVE;
        int nativeHeight = rows * PERK_ICON_NATIVE + Math.max(0, rows - 1) * PERK_SPACING_NATIVE;
        int scaledWidth = Math.round(nativeWidth * scale);
        int scaledHeight = Math.round(nativeHeight * scale);
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, 4);
        // Legacy y puts the grid's bottom 37 pixels above the screen bottom, just above the button
        // bar.
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, this.height - 37 - scaledHeight);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);

        for (int index = 0; index < PREVIEW_PERKS.length; index++) {
            // Icon index runs across a row first, so with 4 columns icon 5 sits at column 1, row
            // 1.
            int column = index % columns;
            int row = index / columns;
            int iconX = column * (PERK_ICON_NATIVE + PERK_SPACING_NATIVE);
            int iconY = row * (PERK_ICON_NATIVE + PERK_SPACING_NATIVE);
            graphics.blit(PREVIEW_PERKS[index], iconX, iconY, PERK_ICON_NATIVE, PERK_ICON_NATIVE,
                    0, 0, 64, 64, 64, 64);
        }

        graphics.pose().popPose();
        endPreviewOpacity(graphics);

        // Top-left handle: dragging it changes the perk column count.
        int handleSize = 7;
        // The handle is drawn after endPreviewOpacity, so it stays fully opaque at the box's outer
        // corner. Its hit area in mouseClicked runs from 5 pixels outside that corner to 14 pixels
        // inside, which is larger than the 7-pixel square drawn.
        int handleX = box.x;
        int handleY = box.y;
        graphics.fill(handleX, handleY, handleX + handleSize, handleY + handleSize, 0xFFFFFFFF);
    }

    /**
     * Native width is 4*22 + 3*4 = 100. Native height 34 covers the 22-pixel icons plus the count
     * text drawn at y 24 below them.
     */
    private void renderPowerupsPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.POWERUPS;
        float scale = ZombieHudLayout.getScale(element);
        float opacity = ZombieHudLayout.getOpacity(element);
        int nativeWidth = PREVIEW_POWERUPS.length * 22 + (PREVIEW_POWERUPS.length - 1) * 4;
        int nativeHeight = 34;
        int scaledWidth = Math.round(nativeWidth * scale);
        int scaledHeight = Math.round(nativeHeight * scale);
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, this.width - scaledWidth - 8);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, 6);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);

        int iconX = 0;
        for (ResourceLocation texture : PREVIEW_POWERUPS) {
            // Uses the per-draw opacity helpers for each icon and its text, each reapplying the
            // element's opacity.
            blitWithOpacity(graphics, texture, iconX, 0, 22, 22, 128, 128, opacity);
            drawHudTextWithOpacity(graphics, this.font, "20", iconX + 5, 24, 0xFFFFFFFF, true, opacity);
            iconX += 22 + 4;
        }

        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * A 46-pixel square with the charge ring at a fixed 0.58 fill and a 34-pixel icon centered 6
     * pixels in.
     */
    private void renderFieldUpgradePreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.FIELD_UPGRADE;
        float scale = ZombieHudLayout.getScale(element);
        int nativeSize = 46;
        int scaledSize = Math.max(1, Math.round(nativeSize * scale));
        int x = ZombieHudLayout.resolveX(element, this.width, scaledSize, this.width - 18 - scaledSize);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledSize, this.height - 62 - scaledSize);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledSize + 6, scaledSize + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);
        ZombieHUDOverlay.drawFieldUpgradeChargeRing(graphics, 0, 0, nativeSize, 0.58D);
        int previewIconSize = 34;
        ZombieHUDOverlay.drawFieldUpgradeIcon(graphics,
                (nativeSize - previewIconSize) / 2,
                (nativeSize - previewIconSize) / 2,
                previewIconSize,
                FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD);
        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    private void renderGobblegumPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.GOBBLEGUMS;
        float scale = ZombieHudLayout.getScale(element);
        String nameText = "In Plain Sight";
        String statusText = "[O] " + "Ready";
        // Width is the 22-pixel icon, a 4-pixel gap, and the wider of the two text lines, at least
        // 22.
        int nativeWidth = Math.max(22, 22 + 4 + Math.max(this.font.width(nameText), this.font.width(statusText)));
        int nativeHeight = 22;
        int scaledWidth = Math.round(nativeWidth * scale);
        int scaledHeight = Math.round(nativeHeight * scale);
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, 10);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, 23);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);

        // Samples a 480 by 480 region starting at (10, 10) of a 500 by 500 texture into the
        // 22-pixel icon.
        graphics.blit(PREVIEW_GOBBLEGUM, 0, 0, 22, 22, 10, 10, 480, 480, 500, 500);
        graphics.drawString(this.font, nameText, 26, 1, 0xFFFFD54F, true);
        graphics.drawString(this.font, statusText, 26, 13, 0xFFDDDDDD, true);

        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * Fixed 112 by 26 sample: an item icon at (4, 4), a 1-pixel divider at x 31, then two number
     * strings.
     */
    private void renderAmmoPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        ZombieHudLayout.Element element = ZombieHudLayout.Element.AMMO;
        float scale = ZombieHudLayout.getScale(element);
        int nativeWidth = 112;
        int nativeHeight = 26;
        int scaledWidth = Math.round(nativeWidth * scale);
        int scaledHeight = Math.round(nativeHeight * scale);
        int x = ZombieHudLayout.resolveX(element, this.width, scaledWidth, this.width - 117);
        int y = ZombieHudLayout.resolveY(element, this.height, scaledHeight, this.height - 45);
        PreviewBox box = new PreviewBox(element, x - 3, y - 3, scaledWidth + 6, scaledHeight + 6);
        boxes.put(element, box);
        drawPreviewBorder(graphics, box, mouseX, mouseY);

        beginPreviewOpacity(graphics, element);
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1.0F);

        graphics.renderItem(new ItemStack(Items.BOW), 4, 4);
        graphics.fill(31, 2, 32, 22, 0xFFFFFFFF);
        graphics.drawString(this.font, "001", 38, 4, 0xFFFFFFFF, false);
        graphics.drawString(this.font, "0063", 65, 6, 0xFF55FFFF, false);

        graphics.pose().popPose();
        endPreviewOpacity(graphics);
    }

    /**
     * Border color priority is selected gold, then hovered white, then dim grey. A hidden element
     * instead gets a red border, brighter when selected. Hover uses the exact box without the hit
     * padding used for clicks.
     */
    private void drawPreviewBorder(GuiGraphics graphics, PreviewBox box, int mouseX, int mouseY) {
        boolean hovered = inside(mouseX, mouseY, box);
        boolean active = box.element == selected;
        int color = active ? 0xFFE7D34B : (hovered ? 0xFFFFFFFF : 0xAA8A8A8A);

        if (!ZombieHudLayout.isVisible(box.element)) {
            color = active ? 0xFFFF8888 : 0xAA774444;
        }

        // Four 1-pixel fills form the outline inside the box's edges.
        graphics.fill(box.x, box.y, box.x + box.width, box.y + 1, color);
        graphics.fill(box.x, box.y + box.height - 1, box.x + box.width, box.y + box.height, color);
        graphics.fill(box.x, box.y, box.x + 1, box.y + box.height, color);
        graphics.fill(box.x + box.width - 1, box.y, box.x + box.width, box.y + box.height, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the bottom buttons and slider win over any preview box
        // behind the bar.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        if (button == 0) {
            // Only the left button selects or starts a drag. The smallest box under the cursor is
            // chosen, so a small element inside a larger one can still be picked.
            PreviewBox box = findBestBoxAt(mouseX, mouseY);
            if (box != null) {
                selected = box.element;
                updateButtons();
                // A press near the perk grid's top-left handle starts a column resize instead of a
                // move. Because this region reaches 5 pixels outside the box, such a press still
                // hits the box through the padded search.
                if (selected == ZombieHudLayout.Element.PERKS
                        && mouseX >= box.x - DRAG_HIT_PADDING
                        && mouseX <= box.x + 14
                        && mouseY >= box.y - DRAG_HIT_PADDING
                        && mouseY <= box.y + 14) {
                    resizingPerks = true;
                    dragging = false;
                    perkResizeStartMouseX = mouseX;
                    perkResizeStartColumns = ZombieHudLayout.getPerkColumns();
                } else {
                    dragging = true;
                    resizingPerks = false;
                    // Offset is measured from the padded box corner, and mouseDragged adds the
                    // padding back when it converts to an element position.
                    dragOffsetX = (int) Math.round(mouseX - box.x);
                    dragOffsetY = (int) Math.round(mouseY - box.y);
                    if (selected == ZombieHudLayout.Element.PLAYER_POINTS) {
                        // Seeds the drag preview with the element's own top-left (the box corner
                        // plus 3). The preview therefore stays still until the mouse moves, and
                        // render has a position to use from the first frame.
                        playerPointsDragPreviewX = box.x + 3;
                        playerPointsDragPreviewY = box.y + 3;
                    } else {
                        playerPointsDragPreviewX = null;
                        playerPointsDragPreviewY = null;
                    }
                }
                return true;
            }
            // A left click on empty space drops the selection and any drag state and consumes the
            // click. With nothing selected it falls through and returns false.
            if (selected != null) {
                selected = null;
                dragging = false;
                resizingPerks = false;
                playerPointsDragPreviewX = null;
                playerPointsDragPreviewY = null;
                updateButtons();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Acts only on left-button drags with a selection, and uses the selected element's box
        // from the last frame.
        if (button == 0 && selected != null) {
            PreviewBox box = boxes.get(selected);
            if (box != null && resizingPerks && selected == ZombieHudLayout.Element.PERKS) {
                // Dragging left adds columns and dragging right removes them. The cast truncates
                // toward zero. For example, from 5 columns a 100-pixel left drag gives 2.08, so 7
                // columns; a 60-pixel right drag gives minus 1.25, so 4 columns. The result is
                // clamped to 1..15.
                double horizontalDrag = perkResizeStartMouseX - mouseX;
                int columnDelta = (int) (horizontalDrag / PERK_COLUMN_DRAG_PIXELS);
                int columns = perkResizeStartColumns + columnDelta;
                ZombieHudLayout.setPerkColumns(Math.max(1, Math.min(PREVIEW_PERK_COUNT, columns)));
                return true;
            }
            if (box != null && dragging) {
                // Most boxes sit 3 pixels outside their element, so 3 is added back to turn the box
                // origin into the element origin the layout stores. The scoreboard's box is not padded.
                int pad = selected == ZombieHudLayout.Element.SCOREBOARD ? 0 : 3;
                int x = (int) Math.round((mouseX - dragOffsetX) + pad);
                int y = (int) Math.round((mouseY - dragOffsetY) + pad);
                if (selected == ZombieHudLayout.Element.PLAYER_POINTS) {
                    // Element size is the box size minus 6 (3 pixels of padding per side). The
                    // top-left may move until half the element is off screen, so its center stays
                    // on screen. For example, an 80-wide element on a 400-wide screen is limited
                    // to x in minus 40..360. Only the drag preview fields change here.
                    int elementWidth = Math.max(1, box.width - 6);
                    int elementHeight = Math.max(1, box.height - 6);
                    int minX = -elementWidth / 2;
                    int maxX = this.width - elementWidth / 2;
                    int minY = -elementHeight / 2;
                    int maxY = this.height - elementHeight / 2;
                    int clampedX = Math.max(minX, Math.min(maxX, x));
                    int clampedY = Math.max(minY, Math.min(maxY, y));
                    playerPointsDragPreviewX = clampedX;
                    playerPointsDragPreviewY = clampedY;
                } else if (selected == ZombieHudLayout.Element.INTERACTION_PROMPT) {
                    // The interaction prompt is kept fully on screen, using 0 as the limit when it
                    // is wider than the screen. It is then stored by its center point rather than
                    // its corner.
                    int elementWidth = Math.max(1, box.width - 6);
                    int elementHeight = Math.max(1, box.height - 6);
                    int clampedX = Math.max(0, Math.min(Math.max(0, this.width - elementWidth), x));
                    int clampedY = Math.max(0, Math.min(Math.max(0, this.height - elementHeight), y));
                    ZombieHudLayout.setPixelCenterPosition(selected, clampedX + elementWidth / 2, clampedY + elementHeight / 2, this.width, this.height);
                } else {
                    // Every other element stores its new top-left directly in pixel terms,
                    // relative to the current screen size.
                    ZombieHudLayout.setPixelPosition(selected, x, y, this.width, this.height);
                }
                return true;
            }
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a release that ends a drag or resize is consumed. Other releases go to the widgets,
        // for example the slider.
        if (button == 0 && (dragging || resizingPerks)) {
            if (dragging && selected == ZombieHudLayout.Element.PLAYER_POINTS
                    && playerPointsDragPreviewX != null && playerPointsDragPreviewY != null) {
                PreviewBox pointsBox = boxes.get(selected);
                // Commits the dragged player points position as a center. It uses the box size
                // from the last frame, or 1 by 1 if none exists.
                int elementWidth = pointsBox == null ? 1 : Math.max(1, pointsBox.width - 6);
                int elementHeight = pointsBox == null ? 1 : Math.max(1, pointsBox.height - 6);
                int centerX = playerPointsDragPreviewX + elementWidth / 2;
                int centerY = playerPointsDragPreviewY + elementHeight / 2;
                ZombieHudLayout.setPixelCenterPosition(selected, centerX, centerY, this.width, this.height);
            }
            dragging = false;
            resizingPerks = false;
            playerPointsDragPreviewX = null;
            playerPointsDragPreviewY = null;
            // Saves after every finished drag or resize, not after each movement step.
            ZombieHudLayout.save();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Among boxes within the hit padding, the smallest area wins. On equal area the current
     * selection is kept, so repeated clicks do not flip between same-size boxes. Otherwise the
     * first in EnumMap order, which is enum declaration order, stays. Returns null when nothing is
     * hit.
     */
    private PreviewBox findBestBoxAt(double mouseX, double mouseY) {
        PreviewBox best = null;
        int bestArea = Integer.MAX_VALUE;
        for (PreviewBox box : boxes.values()) {
            if (!insideExpanded(mouseX, mouseY, box, DRAG_HIT_PADDING)) {
                continue;
            }
            int area = box.width * box.height;
            if (best == null || area < bestArea || (area == bestArea && box.element == selected)) {
                best = box;
                bestArea = area;
            }
        }
        return best;
    }

    /**
     * Half-open bounds grown by padding on all four sides. For example, a box at x 10 with width
     * 20 and padding 5 accepts x from 5 up to but not including 35.
     */
    private static boolean insideExpanded(double mouseX, double mouseY, PreviewBox box, int padding) {
        return mouseX >= box.x - padding
                && mouseX < box.x + box.width + padding
                && mouseY >= box.y - padding
                && mouseY < box.y + box.height + padding;
    }

    /**
     * Exact half-open bounds. A null box is never inside.
     */
    private static boolean inside(double mouseX, double mouseY, PreviewBox box) {
        return box != null
                && mouseX >= box.x
                && mouseX < box.x + box.width
                && mouseY >= box.y
                && mouseY < box.y + box.height;
    }

    /**
     * Saves before leaving, so changes made only by buttons are also stored.
     */
    private void finish() {
        ZombieHudLayout.save();
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Escape routes through finish, so closing that way saves and returns to the parent just like
     * Done.
     */
    @Override
    public void onClose() {
        finish();
    }
}
