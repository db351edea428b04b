/*
 * Client screen for editing, per mob type, how often it spawns in each round and what speed,
 * health and damage it gets, then sending the edited set back to the server for the named map. The
 * constructor copies the open payload's entries into mutable Row objects, and nothing reaches the
 * server until Save & Close. Drawing and clicking share the same layout math: rows of ROW_HEIGHT
 * shifted by scrollOffset, and nine value columns placed by controlStartX and controlStride. A
 * preview round, changed only locally, drives a per-row "share" readout computed from effective
 * weights, with scheduled hellhound rounds overriding the weights.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ZombieSpawnMenuScreen extends Screen {
    /**
     * Height of one list row in pixels, also used as the distance one wheel notch scrolls and as
     * the divisor that maps a click to a row index.
     */
    private static final int ROW_HEIGHT = 48;
    private static final int TOOLBAR_Y = 30;
    /**
     * Top edge of the scrolled list; column headers are drawn at y 54, just above it.
     */
    private static final int CONTENT_TOP = 66;
    private static final int CONTENT_BOTTOM_MARGIN = 30;
    /**
     * A value control is 44 pixels wide: a 10-pixel minus zone on the left, a 10-pixel plus zone
     * on the right and the value in between.
     */
    private static final int CONTROL_WIDTH = 44;
    private static final int CONTROL_GAP = 2;
    private static final int CONTROL_BUTTON_WIDTH = 10;
    private static final int SCROLLBAR_WIDTH = 7;
    private static final int SCROLLBAR_MARGIN_RIGHT = 5;

    /**
     * Mutable working copy of one payload entry; every click edits these fields directly, and they
     * are sent only when saveAndClose builds the update payload.
     */
    private static final class Row {
        private final String entityId;
        private final String displayName;

        private boolean enabled;
        private double startingWeight;
        private double weightPerRound;
        private int startingRound;

        private boolean useBaseStats;
        private double startSpeed;
        private double startHealth;
        private double startDamage;
        private double maxSpeed;
        private double maxHealth;
        private double maxDamage;

        private Row(SpawnMenuOpenPayload.Entry entry) {
            this.entityId = entry.entityId();
            this.displayName = entry.displayName();
            this.enabled = entry.enabled();
            this.startingWeight = entry.startingWeight();
            this.weightPerRound = entry.weightPerRound();
            this.startingRound = entry.startingRound();
            this.useBaseStats = entry.useBaseStats();
            this.startSpeed = entry.startSpeed();
            this.startHealth = entry.startHealth();
            this.startDamage = entry.startDamage();
            this.maxSpeed = entry.maxSpeed();
            this.maxHealth = entry.maxHealth();
            this.maxDamage = entry.maxDamage();
        }

        /**
         * Rows with these two ids are sent on save even when disabled, unlike every other row.
         */
        private boolean isSpecial() {
            return "pelvarix:round_zombie".equals(entityId) || "pelvarix:hellhound".equals(entityId);
        }
    }

    private final String mapName;
    private final List<Row> rows = new ArrayList<>();
    private final boolean hellhoundRoundsEnabled;
    private final int hellhoundFirstRound;
    private final int hellhoundRoundInterval;
    private final double hellhoundBaseSpeed;
    private final double hellhoundPopulationMultiplier;

    private final double zombieSpawnAmountMultiplier;
    private final double zombieSpawnRateMultiplier;
    private final double zombieSpeedMultiplier;

    private EditBox searchBox;
    private Button saveButton;
    private Button resetButton;
    /**
     * Pixel offset of the list, kept within 0..maxScroll by updateMaxScroll, the wheel handler and
     * setScrollFromMouse.
     */
    private int scrollOffset;
    private int maxScroll;
    private String searchQuery = "";
    /**
     * Round used only for the on-screen share preview and hellhound highlight; it is not part of
     * the saved payload.
     */
    private int previewRound;
    private boolean draggingScrollBar;

    public ZombieSpawnMenuScreen(SpawnMenuOpenPayload payload) {
        super(Component.literal("Zombies Spawn Composition"));
        this.mapName = payload.mapName();
        // Rounds start at 1, so a zero or negative value from the payload is raised to 1.
        this.previewRound = Math.max(1, payload.previewRound());
        this.hellhoundRoundsEnabled = payload.hellhoundRoundsEnabled();
        this.hellhoundFirstRound = Math.max(1, payload.hellhoundFirstRound());
        // An interval of at least 1 keeps the modulo in isScheduledHellhoundRound from dividing by
        // zero.
        this.hellhoundRoundInterval = Math.max(1, payload.hellhoundRoundInterval());
        this.hellhoundBaseSpeed = payload.hellhoundSpeed();
        this.hellhoundPopulationMultiplier = payload.hellhoundRoundPopulationMultiplier();
        this.zombieSpawnAmountMultiplier = payload.zombieSpawnAmountMultiplier();
        this.zombieSpawnRateMultiplier = payload.zombieSpawnRateMultiplier();
        this.zombieSpeedMultiplier = payload.zombieSpeedMultiplier();
        // A null entry list or null entries are skipped, leaving fewer rows or an empty list
        // instead of failing.
        if (payload.entries() != null) {
            for (SpawnMenuOpenPayload.Entry entry : payload.entries()) {
                if (entry != null) {
                    rows.add(new Row(entry));
                }
            }
        }
    }

    @Override
    protected void init() {
        // Search width is a quarter of the screen, held to 72..140: width 400 gives 100, width 800
        // gives 200, which is capped to 140.
        int searchWidth = Math.max(72, Math.min(140, this.width / 4));
        searchBox = new EditBox(this.font, 10, TOOLBAR_Y, searchWidth, 20, Component.literal("Search mobs"));
        searchBox.setSuggestion("Search mobs / mod ids...");
        searchBox.setMaxLength(96);
        // Each edit stores a trimmed, lower-cased query, jumps back to the top and recomputes
        // maxScroll, because the filtered row count may have shrunk below the old offset.
        searchBox.setResponder(value -> {
            searchQuery = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
            searchBox.setSuggestion(searchQuery.isEmpty() ? "Search mobs / mod ids..." : null);
            scrollOffset = 0;
            updateMaxScroll();
        });
        addRenderableWidget(searchBox);

        // Narrow screens (under 360 pixels) get a shorter Default button.
        int resetWidth = width < 360 ? 72 : 88;
        // The button is right-aligned 10 pixels from the edge, but never placed left of x 10.
        resetButton = Button.builder(Component.literal("Default"), ignored -> resetToRoundZombie())
                .bounds(Math.max(10, width - resetWidth - 10), TOOLBAR_Y, resetWidth, 20)
                .build();
        addRenderableWidget(resetButton);

        // Centered at the bottom inside the 30-pixel margin below the list.
        saveButton = Button.builder(Component.literal("Save & Close"), ignored -> saveAndClose())
                .bounds(width / 2 - 60, height - 28, 120, 20)
                .build();
        addRenderableWidget(saveButton);
        // Screen.init runs again when the window is resized, so maxScroll is recomputed against
        // the new height each time.
        updateMaxScroll();
    }

    /**
     * With no query the live rows list itself is returned, so callers must not modify the result;
     * otherwise a new list holds rows whose name or id contains the query.
     */
    private List<Row> filteredRows() {
        if (searchQuery.isEmpty()) {
            return rows;
        }
        List<Row> filtered = new ArrayList<>();
        for (Row row : rows) {
            String name = row.displayName.toLowerCase(java.util.Locale.ROOT);
            String id = row.entityId.toLowerCase(java.util.Locale.ROOT);
            if (name.contains(searchQuery) || id.contains(searchQuery)) {
                filtered.add(row);
            }
        }
        return filtered;
    }

    /**
     * Example: height 240 gives contentBottom 210 and a 144-pixel viewport; 10 rows are 480 pixels
     * tall, so maxScroll is 336, and the current offset is clamped into 0..336.
     */
    private void updateMaxScroll() {
        int viewportHeight = Math.max(1, contentBottom() - CONTENT_TOP);
        int contentHeight = filteredRows().size() * ROW_HEIGHT;
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    /**
     * Kept at least one pixel below CONTENT_TOP so the viewport height is never zero or negative
     * on very short screens.
     */
    private int contentBottom() {
        return Math.max(CONTENT_TOP + 1, height - CONTENT_BOTTOM_MARGIN);
    }

    /**
     * Resets every row, including ones hidden by the search: only the round zombie stays enabled,
     * all weights become 1 with no growth, the hellhound starts at its first scheduled round and
     * others at round 1, and stats come from defaultStatsFor that starting round. Nothing is sent
     * until save.
     */
    private void resetToRoundZombie() {
        for (Row row : rows) {
            row.enabled = "pelvarix:round_zombie".equals(row.entityId);
            row.startingWeight = 1.0D;
            row.weightPerRound = 0.0D;
            row.startingRound = "pelvarix:hellhound".equals(row.entityId) ? hellhoundFirstRound : 1;
            row.useBaseStats = true;
            RoundEnemySpawnManager.DefaultStats defaults = RoundEnemySpawnManager.defaultStatsFor(row.entityId, row.startingRound);
            row.startSpeed = defaults.startSpeed();
            row.startHealth = defaults.startHealth();
            row.startDamage = defaults.startDamage();
            row.maxSpeed = defaults.maxSpeed();
            row.maxHealth = defaults.maxHealth();
            row.maxDamage = defaults.maxDamage();
        }
    }

    private void saveAndClose() {
        // If every row is disabled, the first round zombie row is switched on before saving; if no
        // such row exists, the save goes out with nothing enabled.
        boolean hasEnabled = rows.stream().anyMatch(row -> row.enabled);
        if (!hasEnabled) {
            for (Row row : rows) {
                if ("pelvarix:round_zombie".equals(row.entityId)) {
                    row.enabled = true;
                    break;
                }
            }
        }

        java.util.List<SpawnMenuUpdatePayload.Entry> saved = new java.util.ArrayList<>();
        // Disabled rows are left out of the payload unless isSpecial is true, in which case they
        // are sent with enabled set to false.
        for (Row row : rows) {
            if (!row.enabled && !row.isSpecial()) {
                continue;
            }
            saved.add(new SpawnMenuUpdatePayload.Entry(
                    row.entityId,
                    row.enabled,
                    row.startingWeight,
                    row.weightPerRound,
                    row.startingRound,
                    row.useBaseStats,
                    row.startSpeed,
                    row.startHealth,
                    row.startDamage,
                    row.maxSpeed,
                    row.maxHealth,
                    row.maxDamage
            ));
        }
        // The map name received when the menu opened tells the server which configuration the
        // entries belong to.
        PacketDistributor.sendToServer(new SpawnMenuUpdatePayload(mapName, saved));
        onClose();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only while the pointer is over the list area. A positive scrollY
        // (wheel up) lowers the offset; one notch moves 48 pixels, so scrollY -1 at offset 0 moves
        // to 48, clamped to maxScroll.
        if (mouseY >= CONTENT_TOP && mouseY < contentBottom()) {
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.round(scrollY * ROW_HEIGHT)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scrollbar is checked first so it wins over the rows beside it, and only when there
        // is something to scroll.
        if (button == 0 && maxScroll > 0 && insideScrollBar(mouseX, mouseY)) {
            draggingScrollBar = true;
            setScrollFromMouse(mouseY);
            return true;
        }

        // These hit boxes match the 18-pixel buttons drawn by drawPreviewRoundControl; holding
        // Shift steps the preview by 5 rounds instead of 1.
        if (button == 0 && mouseY >= TOOLBAR_Y && mouseY < TOOLBAR_Y + 20) {
            int minusX = width / 2 - 52;
            int plusX = width / 2 + 34;
            if (mouseX >= minusX && mouseX < minusX + 18) {
                changePreviewRound(hasShiftDown() ? -5 : -1);
                return true;
            }
            if (mouseX >= plusX && mouseX < plusX + 18) {
                changePreviewRound(hasShiftDown() ? 5 : 1);
                return true;
            }
        }

        // Clicks on the search box go through the normal widget path so the box can take focus.
        if (searchBox != null && mouseX >= searchBox.getX() && mouseX < searchBox.getX() + searchBox.getWidth()
                && mouseY >= searchBox.getY() && mouseY < searchBox.getY() + searchBox.getHeight()) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // The two buttons are offered the click directly before the list area is considered.
        if (saveButton != null && saveButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (resetButton != null && resetButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        int bottom = contentBottom();
        // Clicks above or below the list fall back to the normal widget handling.
        if (mouseY < CONTENT_TOP || mouseY >= bottom) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        List<Row> filtered = filteredRows();
        // Converts to a position inside the full list: mouseY 100 with scrollOffset 60 gives
        // contentY 94, which is index 1 for 48-pixel rows.
        int contentY = (int) mouseY - CONTENT_TOP + scrollOffset;
        int index = contentY / ROW_HEIGHT;
        if (index >= 0 && index < filtered.size()) {
            Row row = filtered.get(index);
            int rowY = CONTENT_TOP + index * ROW_HEIGHT - scrollOffset;

            // Same visibility test as render, so only rows that are actually drawn react.
            if (rowY + ROW_HEIGHT > CONTENT_TOP && rowY < bottom) {
                int controlStart = controlStartX();

                // The checkbox column, x 8 to 28, toggles the row at any height within it.
                if (mouseX >= 8 && mouseX < 28) {
                    row.enabled = !row.enabled;
                    return true;
                }

                // Value controls occupy the 16-pixel strip starting 27 pixels below the row top;
                // any other click in the row is consumed without effect.
                if (mouseY < rowY + 27 || mouseY >= rowY + 27 + 16) return true;
                // Columns 0 to 8 are checked left to right in the same order as the headers drawn
                // in render; each call returns true once the pointer is inside its column.
                if (handleControlClick(row, mouseX, rowY, controlStart, 0)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride(), 1)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 2, 2)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 3, 3)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 4, 4)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 5, 5)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 6, 6)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 7, 7)) return true;
                if (handleControlClick(row, mouseX, rowY, controlStart + controlStride() * 8, 8)) return true;

                // A click on the row that hits no column is still consumed so it does not reach
                // other widgets.
                return true;
            }
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // While the thumb is held, the pointer's height drives the scroll even if it leaves the
        // bar.
        if (draggingScrollBar && button == 0) {
            setScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a thumb drag wherever the pointer is.
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void changePreviewRound(int amount) {
        // Keeps the preview round within 1..100000.
        previewRound = Math.max(1, Math.min(100000, previewRound + amount));
    }

    /**
     * Returns false only when mouseX is outside this column; the caller has already checked the
     * vertical strip. The left 10 pixels decrease and the right 10 pixels increase the value
     * chosen by type (0 to 8, in header order), and a click in the middle 24 pixels is consumed
     * without any change.
     */
    private boolean handleControlClick(Row row, double mouseX, int rowY, int x, int type) {
        int y = rowY + 27;
        if (mouseX < x || mouseX >= x + CONTROL_WIDTH) {
            return false;
        }

        boolean minus = mouseX < x + CONTROL_BUTTON_WIDTH;
        boolean plus = mouseX >= x + CONTROL_WIDTH - CONTROL_BUTTON_WIDTH;
        if (!minus && !plus) {
            return true;
        }

        int direction = plus ? 1 : -1;
        if (type == 0) {
            // Weights are shown multiplied by 100, so a 0.25 step displays as a change of 25.
            double step = hasShiftDown() ? 1.0D : 0.25D;
            row.startingWeight = clamp(row.startingWeight + direction * step, 0.0D, 100000.0D);
        } else if (type == 1) {
            // Growth per round may go negative; effectiveWeight floors the resulting weight at
            // zero.
            double step = hasShiftDown() ? 0.25D : 0.05D;
            row.weightPerRound = clamp(row.weightPerRound + direction * step, -100000.0D, 100000.0D);
        } else if (type == 2) {
            int step = hasShiftDown() ? 5 : 1;
            row.startingRound = Math.max(1, Math.min(100000, row.startingRound + direction * step));
            // While a row uses base stats, all six stats follow the defaults for the new starting
            // round; rows with custom stats keep their values.
            if (row.useBaseStats) {
                RoundEnemySpawnManager.DefaultStats defaults = RoundEnemySpawnManager.defaultStatsFor(row.entityId, row.startingRound);
                row.startSpeed = defaults.startSpeed();
                row.startHealth = defaults.startHealth();
                row.startDamage = defaults.startDamage();
                row.maxSpeed = defaults.maxSpeed();
                row.maxHealth = defaults.maxHealth();
                row.maxDamage = defaults.maxDamage();
            }
        } else {
            // Any direct stat edit marks the row as custom, so later starting-round changes no
            // longer overwrite its stats.
            row.useBaseStats = false;
            if (type == 3) {
                double step = hasShiftDown() ? 0.05D : 0.01D;
                row.startSpeed = clamp(row.startSpeed + direction * step, 0.01D, 10.0D);
                // Raising a start value pulls the matching max up so max is never below start;
                // lowering start leaves max unchanged.
                row.maxSpeed = Math.max(row.startSpeed, row.maxSpeed);
            } else if (type == 4) {
                double step = hasShiftDown() ? 20.0D : 5.0D;
                row.startHealth = clamp(row.startHealth + direction * step, 1.0D, 1_000_000.0D);
                row.maxHealth = Math.max(row.startHealth, row.maxHealth);
            } else if (type == 5) {
                double step = hasShiftDown() ? 2.0D : 0.5D;
                row.startDamage = clamp(row.startDamage + direction * step, 0.0D, 1_000_000.0D);
                row.maxDamage = Math.max(row.startDamage, row.maxDamage);
            } else if (type == 6) {
                double step = hasShiftDown() ? 0.05D : 0.01D;
                // Each max is clamped with its start value as the floor, keeping max at or above
                // start.
                row.maxSpeed = clamp(row.maxSpeed + direction * step, row.startSpeed, 10.0D);
            } else if (type == 7) {
                double step = hasShiftDown() ? 50.0D : 10.0D;
                row.maxHealth = clamp(row.maxHealth + direction * step, row.startHealth, 1_000_000.0D);
            } else if (type == 8) {
                double step = hasShiftDown() ? 5.0D : 1.0D;
                row.maxDamage = clamp(row.maxDamage + direction * step, row.startDamage, 1_000_000.0D);
            }
        }
        return true;
    }

    private int controlStride() {
        return CONTROL_WIDTH + CONTROL_GAP;
    }

    private int controlStartX() {
        // Nine columns of 46 pixels minus one trailing gap make 412 pixels, and 19 are kept free
        // on the right for the scrollbar. Width 600 starts the columns at 169; at widths up to 507
        // the start stays at 76 so the name area keeps some room.
        int controlsWidth = controlStride() * 9 - CONTROL_GAP;
        int rightReserved = SCROLLBAR_WIDTH + SCROLLBAR_MARGIN_RIGHT + 7;
        return Math.max(76, width - controlsWidth - rightReserved);
    }

    private int scrollBarX() {
        return width - SCROLLBAR_MARGIN_RIGHT - SCROLLBAR_WIDTH;
    }

    private boolean insideScrollBar(double mouseX, double mouseY) {
        int x = scrollBarX();
        // The hit area extends 2 pixels beyond each side of the drawn bar to make it easier to
        // grab.
        return mouseX >= x - 2 && mouseX < x + SCROLLBAR_WIDTH + 2
                && mouseY >= CONTENT_TOP && mouseY < contentBottom();
    }

    private int scrollThumbHeight() {
        int viewport = Math.max(1, contentBottom() - CONTENT_TOP);
        int content = Math.max(viewport, filteredRows().size() * ROW_HEIGHT);
        // The thumb is sized by the share of the list that fits: a 144-pixel viewport over 480
        // pixels of rows gives 144*144/480 = 43, never less than 18 nor more than the whole track.
        return Math.max(18, Math.min(viewport, viewport * viewport / content));
    }

    private int scrollThumbY() {
        int trackHeight = Math.max(1, contentBottom() - CONTENT_TOP);
        int thumbHeight = scrollThumbHeight();
        if (maxScroll <= 0 || trackHeight <= thumbHeight) {
            return CONTENT_TOP;
        }
        // Maps the offset onto the free track: offset 168 of 336 with track 144 and thumb 43
        // places the thumb at 66 + round(0.5 * 101) = 117.
        return CONTENT_TOP + (int) Math.round((double) scrollOffset / maxScroll * (trackHeight - thumbHeight));
    }

    private void setScrollFromMouse(double mouseY) {
        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }
        int trackHeight = Math.max(1, contentBottom() - CONTENT_TOP);
        int thumbHeight = scrollThumbHeight();
        int travel = Math.max(1, trackHeight - thumbHeight);
        // Subtracting half the thumb centers it under the pointer; the result is clamped to 0..1
        // and scaled to maxScroll, so a press on the track jumps the thumb there.
        double normalized = (mouseY - CONTENT_TOP - thumbHeight / 2.0D) / travel;
        normalized = clamp(normalized, 0.0D, 1.0D);
        scrollOffset = (int) Math.round(normalized * maxScroll);
    }

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // Intentionally draws no blur behind this menu.
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the menu is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        // Dark toolbar band behind the title, search box, preview control and buttons.
        graphics.fill(4, 4, width - 4, TOOLBAR_Y + 30, 0xD0101010);
        graphics.drawCenteredString(font, "Spawn Composition - " + mapName, width / 2, 7, 0xFFFFFFFF);
        drawPreviewRoundControl(graphics, mouseX, mouseY);

        int bottom = contentBottom();
        // The list panel stops 3 pixels left of the scrollbar; the same right edge bounds the
        // scissor and the row backgrounds.
        int right = width - SCROLLBAR_MARGIN_RIGHT - SCROLLBAR_WIDTH - 3;
        graphics.fill(4, 64, right, bottom, 0xB0101010);

        int controlStart = controlStartX();
        drawControlHeader(graphics, "Weight", controlStart);
        drawControlHeader(graphics, "+/Rnd", controlStart + controlStride());
        drawControlHeader(graphics, "Start Rnd", controlStart + controlStride() * 2);
        drawControlHeader(graphics, "Start Spd", controlStart + controlStride() * 3);
        drawControlHeader(graphics, "Start HP", controlStart + controlStride() * 4);
        drawControlHeader(graphics, "Start Dmg", controlStart + controlStride() * 5);
        drawControlHeader(graphics, "Max Spd", controlStart + controlStride() * 6);
        drawControlHeader(graphics, "Max HP", controlStart + controlStride() * 7);
        drawControlHeader(graphics, "Max Dmg", controlStart + controlStride() * 8);

        List<Row> filtered = filteredRows();

        // Clipping to the list area hides the parts of rows scrolled partly above or below it.
        graphics.enableScissor(4, CONTENT_TOP, right, bottom);
        for (int index = 0; index < filtered.size(); index++) {
            int rowY = CONTENT_TOP + index * ROW_HEIGHT - scrollOffset;
            if (rowY + ROW_HEIGHT <= CONTENT_TOP || rowY >= bottom) {
                continue;
            }
            renderRow(graphics, filtered.get(index), rowY, index, mouseX, mouseY, controlStart, right);
        }
        graphics.disableScissor();
        // The scrollbar is drawn after clipping is turned off so it is not cut off.
        renderScrollBar(graphics);

        graphics.drawString(font, filtered.size() + " shown / " + rows.size() + " available", 8, height - 24, 0xFFB8B8B8, false);
        // Widgets are drawn last, on top of the custom panels.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPreviewRoundControl(GuiGraphics graphics, int mouseX, int mouseY) {
        int minusX = width / 2 - 52;
        int plusX = width / 2 + 34;
        int y = TOOLBAR_Y;
        drawSmallButton(graphics, minusX, y, 18, 20, "-", mouseX, mouseY);
        drawSmallButton(graphics, plusX, y, 18, 20, "+", mouseX, mouseY);
        // The preview label turns gold when the chosen round is a scheduled hellhound round.
        graphics.drawCenteredString(font, "Preview R" + previewRound, width / 2, y + 6,
                isScheduledHellhoundRound(previewRound) ? 0xFFFFC55A : 0xFFFFFFFF);
    }

    private void drawSmallButton(GuiGraphics graphics, int x, int y, int buttonWidth, int buttonHeight, String label, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + buttonWidth && mouseY >= y && mouseY < y + buttonHeight;
        graphics.fill(x, y, x + buttonWidth, y + buttonHeight, hovered ? 0xFF525252 : 0xFF343434);
        graphics.drawCenteredString(font, label, x + buttonWidth / 2, y + 6, 0xFFFFFFFF);
    }

    private void drawControlHeader(GuiGraphics graphics, String label, int x) {
        int textWidth = font.width(label);
        // Labels wider than 42 pixels are scaled down around the column center: a 56-pixel label
        // is drawn at scale 0.75.
        int available = Math.max(1, CONTROL_WIDTH - 2);
        if (textWidth <= available) {
            graphics.drawCenteredString(font, label, x + CONTROL_WIDTH / 2, 54, 0xFFCFCFCF);
            return;
        }

        float textScale = available / (float) textWidth;
        graphics.pose().pushPose();
        graphics.pose().translate(x + CONTROL_WIDTH / 2.0F, 54.0F, 0.0F);
        graphics.pose().scale(textScale, textScale, 1.0F);
        graphics.drawString(font, label, -textWidth / 2, 0, 0xFFCFCFCF, false);
        graphics.pose().popPose();
    }

    private void renderRow(GuiGraphics graphics, Row row, int y, int index, int mouseX, int mouseY, int controlStart, int right) {
        boolean hovered = mouseY >= y && mouseY < y + ROW_HEIGHT && mouseX >= 4 && mouseX < right;
        // Hovered rows are lighter; the others alternate two dark shades by index.
        int background = hovered ? 0xA0353535 : (index % 2 == 0 ? 0x80202020 : 0x80262626);
        graphics.fill(5, y, right - 1, y + ROW_HEIGHT - 1, background);

        int boxColor = row.enabled ? 0xFF4FBF63 : 0xFF555555;
        graphics.fill(9, y + 15, 23, y + 29, 0xFF111111);
        graphics.fill(10, y + 16, 22, y + 28, boxColor);
        if (row.enabled) {
            graphics.drawCenteredString(font, "x", 16, y + 17, 0xFFFFFFFF);
        }

        // Name, id and detail text share a width of controlStart minus 36, at least 44 pixels, so
        // they stop before the value columns.
        int nameMax = Math.max(44, controlStart - 36);
        String name = trimToWidth(row.displayName, nameMax);
        String id = trimToWidth(row.entityId, nameMax);
        graphics.drawString(font, name, 30, y + 4, row.enabled ? 0xFFFFFFFF : 0xFFAAAAAA, false);
        graphics.drawString(font, id, 30, y + 15, 0xFF777777, false);
        String detail = rowDetail(row);
        graphics.drawString(font, trimToWidth(detail, nameMax), 30, y + 31, detailColor(row), false);

        drawNumericControl(graphics, controlStart, y, formatWeight(row.startingWeight));
        drawNumericControl(graphics, controlStart + controlStride(), y, formatSignedWeight(row.weightPerRound));
        drawNumericControl(graphics, controlStart + controlStride() * 2, y, Integer.toString(row.startingRound));
        drawNumericControl(graphics, controlStart + controlStride() * 3, y, formatStat(row.startSpeed));
        drawNumericControl(graphics, controlStart + controlStride() * 4, y, formatStat(row.startHealth));
        drawNumericControl(graphics, controlStart + controlStride() * 5, y, formatStat(row.startDamage));
        drawNumericControl(graphics, controlStart + controlStride() * 6, y, formatStat(row.maxSpeed));
        drawNumericControl(graphics, controlStart + controlStride() * 7, y, formatStat(row.maxHealth));
        drawNumericControl(graphics, controlStart + controlStride() * 8, y, formatStat(row.maxDamage));
    }

    private int detailColor(Row row) {
        if ("pelvarix:hellhound".equals(row.entityId) && isScheduledHellhoundRound(previewRound)) {
            return 0xFFFFC55A;
        }
        return 0xFF9EADBA;
    }

    private String rowDetail(Row row) {
        return "R" + previewRound + " share: " + formatPercent(previewSharePercent(row));
    }

    private double previewSharePercent(Row row) {
        // On a scheduled hellhound round the preview shows the hellhound at 100 percent and every
        // other row at 0, regardless of weights or enabled flags.
        if (isScheduledHellhoundRound(previewRound)) {
            return "pelvarix:hellhound".equals(row.entityId) ? 100.0D : 0.0D;
        }
        // The total is taken over all rows, not just the filtered ones, so the shown share does
        // not change with the search.
        double total = totalEffectiveWeight(previewRound);
        double rowWeight = effectiveWeight(row, previewRound);
        // When no row has any weight at this round, the round zombie row is shown at 100 percent.
        if (total <= 0.000001D) {
            return "pelvarix:round_zombie".equals(row.entityId) ? 100.0D : 0.0D;
        }
        return rowWeight / total * 100.0D;
    }

    private double totalEffectiveWeight(int round) {
        double total = 0.0D;
        for (Row row : rows) {
            total += effectiveWeight(row, round);
        }
        return total;
    }

    private double effectiveWeight(Row row, int round) {
        // A row adds nothing while disabled or before its starting round; a starting round below 1
        // is treated as 1.
        if (!row.enabled || round < Math.max(1, row.startingRound)) {
            return 0.0D;
        }
        // Example: weight 1.0, growth 0.05 per round and starting round 3 give 1.0 + 7 * 0.05 =
        // 1.35 at round 10; a negative result is shown as zero.
        return Math.max(0.0D, row.startingWeight + Math.max(0, round - Math.max(1, row.startingRound)) * row.weightPerRound);
    }

    private boolean isScheduledHellhoundRound(int round) {
        // Example: first round 5 and interval 4 schedule rounds 5, 9, 13 and so on; rounds before
        // the first never qualify.
        return hellhoundRoundsEnabled
                && round >= hellhoundFirstRound
                && (round - hellhoundFirstRound) % hellhoundRoundInterval == 0;
    }

    private void drawNumericControl(GuiGraphics graphics, int x, int y, String value) {
        int controlY = y + 27;
        graphics.fill(x, controlY, x + CONTROL_WIDTH, controlY + 16, 0xFF181818);
        graphics.fill(x, controlY, x + CONTROL_BUTTON_WIDTH, controlY + 16, 0xFF3A3A3A);
        graphics.fill(x + CONTROL_WIDTH - CONTROL_BUTTON_WIDTH, controlY, x + CONTROL_WIDTH, controlY + 16, 0xFF3A3A3A);
        graphics.drawCenteredString(font, "-", x + CONTROL_BUTTON_WIDTH / 2, controlY + 4, 0xFFFFFFFF);
        graphics.drawCenteredString(font, "+", x + CONTROL_WIDTH - CONTROL_BUTTON_WIDTH / 2, controlY + 4, 0xFFFFFFFF);
        int valueWidth = font.width(value);
        // The value has 20 pixels between the two button zones; wider text is scaled down to fit
        // around the column center.
        int valueArea = Math.max(6, CONTROL_WIDTH - CONTROL_BUTTON_WIDTH * 2 - 4);
        if (valueWidth <= valueArea) {
            graphics.drawCenteredString(font, value, x + CONTROL_WIDTH / 2, controlY + 4, 0xFFFFFFFF);
        } else {
            float scale = valueArea / (float) valueWidth;
            graphics.pose().pushPose();
            graphics.pose().translate(x + CONTROL_WIDTH / 2.0F, controlY + 4.0F, 0.0F);
            graphics.pose().scale(scale, scale, 1.0F);
            graphics.drawString(font, value, -valueWidth / 2, 0, 0xFFFFFFFF, false);
            graphics.pose().popPose();
        }
    }

    private void renderScrollBar(GuiGraphics graphics) {
        int x = scrollBarX();
        int bottom = contentBottom();
        graphics.fill(x, CONTENT_TOP, x + SCROLLBAR_WIDTH, bottom, 0xFF191919);
        // With nothing to scroll, the whole track is filled as one inert thumb.
        if (maxScroll <= 0) {
            graphics.fill(x + 1, CONTENT_TOP + 1, x + SCROLLBAR_WIDTH - 1, bottom - 1, 0xFF3A3A3A);
            return;
        }

        int thumbY = scrollThumbY();
        int thumbHeight = scrollThumbHeight();
        // The thumb bottom is capped at the track bottom and is drawn brighter while being
        // dragged.
        graphics.fill(x + 1, thumbY, x + SCROLLBAR_WIDTH - 1, Math.min(bottom, thumbY + thumbHeight),
                draggingScrollBar ? 0xFFD0D0D0 : 0xFF9A9A9A);
    }

    private String trimToWidth(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Room for the ellipsis is reserved before cutting, so the result including "..." stays
        // within maxWidth.
        return font.plainSubstrByWidth(text, Math.max(1, maxWidth - font.width("..."))) + "...";
    }

    private static String format(double value) {
        // Values within 0.00001 of a whole number print as integers; others use two decimals with
        // trailing zeros and a bare dot removed, so 2.5 prints "2.5".
        if (Math.abs(value - Math.rint(value)) < 0.00001D) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(java.util.Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String formatWeight(double value) {
        // Weights are shown as percentages of one: 0.25 displays as "25".
        return format(value * 100.0D);
    }

    private static String formatSignedWeight(double value) {
        // The sign is added by hand around the absolute value, and anything within 0.00001 of zero
        // prints as "0": -0.05 displays as "-5".
        double display = value * 100.0D;
        String formatted = format(Math.abs(display));
        if (display > 0.00001D) {
            return "+" + formatted;
        }
        if (display < -0.00001D) {
            return "-" + formatted;
        }
        return "0";
    }

    private static String formatStat(double value) {
        // Whole numbers print bare, values under 1 keep two decimals such as "0.23", and larger
        // values one decimal such as "20.5".
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return Integer.toString((int) Math.rint(value));
        }
        if (Math.abs(value) < 1.0D) {
            return String.format(java.util.Locale.ROOT, "%.2f", value);
        }
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private static String formatMultiplier(double value) {
        return format(value) + "x";
    }

    private static String formatPercent(double value) {
        // Values within 0.05 of a whole number print as integers: 49.97 gives "50%", while 33.33
        // gives "33.3%".
        if (Math.abs(value - Math.rint(value)) < 0.05D) {
            return (int) Math.rint(value) + "%";
        }
        return String.format(java.util.Locale.ROOT, "%.1f%%", value);
    }

    /**
     * Bounds value to min..max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
