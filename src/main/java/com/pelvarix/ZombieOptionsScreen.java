/*
 * A client screen for editing the mod's numeric and boolean config values and sending them to the
 * server on save. init builds one tab per category and one widget per entry found in the synced
 * map: a true/false toggle button for boolean entries and a text box for the rest. It then calls
 * selectCategory, which calls layoutRows to place and show only the rows in the chosen category
 * that match the search text. render walks the same rows with the same vertical steps to draw
 * group headings and labels. These methods share the scroll offset, contentTop and the selected
 * category, and contentTop is only set by init.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

// Screen for the zombie config options
public class ZombieOptionsScreen extends Screen {
	private static final int TAB_WIDTH = 68;
	private static final int TAB_HEIGHT = 18;
	private static final int TAB_GAP = 2;
	private static final int ENTRY_HEIGHT = 28;
	private static final int GROUP_HEIGHT = 18;
	private static final int VALUE_WIDTH = 110;
	private static final int SEARCH_WIDTH = 180;
	private static final int CONTENT_BOTTOM_MARGIN = 42;

	/**
	 * Synced values keyed by entry key. An entry with no value here gets no row, so it can be
	 * neither edited nor saved.
	 */
	private final java.util.Map<String, Double> initialValues;
	private final List<RowEntry> rows = new ArrayList<>();
	private final List<Button> tabButtons = new ArrayList<>();

	private String selectedCategory;
	private String searchQuery = "";
	private EditBox searchBox;
	private Button saveButton;
	private Button cancelButton;

	/**
	 * Top edge of the scrolling area, set by init just below the last row of tabs. layoutRows and
	 * render both measure from it.
	 */
	private int contentTop;
	private int scrollOffset;
	/**
	 * Largest allowed scroll offset, recomputed by every layoutRows call. mouseScrolled clamps to
	 * it.
	 */
	private int maxScroll;

	/**
	 * A boolean entry has only toggle set and box null; any other entry is the reverse.
	 * setRowVisible and save rely on this.
	 */
	private record RowEntry(ZombieConfigOptions.Entry entry, EditBox box, Button toggle) {}

	public ZombieOptionsScreen(java.util.Map<String, Double> values) {
		super(Component.literal("Zombies Mod Options"));
		this.initialValues = values;
		List<String> categories = ZombieConfigOptions.categories();
		// With no categories, the selection falls back to "Other".
		this.selectedCategory = categories.isEmpty() ? "Other" : categories.get(0);
	}

	@Override
	protected void init() {
		// init runs again whenever the screen is resized, so the lists are cleared to avoid
		// duplicate rows and tabs.
		// Values typed but not yet saved are kept when the rows are rebuilt.
		Map<String, String> pendingText = new HashMap<>();
		for (RowEntry row : rows) {
			pendingText.put(row.entry().key(), row.entry().isBoolean() ? row.toggle().getMessage().getString() : row.box().getValue());
		}
		rows.clear();
		tabButtons.clear();
		// The search box is recreated empty below, so the query is reset to match it.
		searchQuery = "";

		int x = 8;
		int y = 22;
		int usableWidth = Math.max(TAB_WIDTH, width - 16);
		for (String category : ZombieConfigOptions.categories()) {
			// A tab wraps to a new row when it would pass the right edge. At width 200 the usable
			// width is 184, so tabs start at x 8 and 78, and the third wraps because 148 + 68
			// exceeds 192.
			if (x + TAB_WIDTH > 8 + usableWidth) {
				x = 8;
				y += TAB_HEIGHT + TAB_GAP;
			}
			Button tab = Button.builder(Component.literal(category), button -> selectCategory(category))
				.bounds(x, y, TAB_WIDTH, TAB_HEIGHT)
				.build();
			tabButtons.add(tab);
			x += TAB_WIDTH + TAB_GAP;
		}
		// With one row of tabs this gives 22 + 18 + 10 = 50.
		contentTop = y + TAB_HEIGHT + 10;

		for (ZombieConfigOptions.Entry entry : ZombieConfigOptions.ENTRIES) {
			Double syncedValue = initialValues.get(entry.key());
			if (syncedValue == null) continue;
			double value = syncedValue;
			String pending = pendingText.get(entry.key());
			if (entry.isBoolean()) {
				// A pending toggle label is read back as true or false. Otherwise a synced value
				// of 0.5 or more counts as true.
				Button toggle = Button.builder(booleanText(pending != null ? Boolean.parseBoolean(pending) : value >= 0.5), ZombieOptionsScreen::toggleBooleanButton)
					.bounds(0, 0, VALUE_WIDTH, 20)
					.build();
				addRenderableWidget(toggle);
				rows.add(new RowEntry(entry, null, toggle));
			} else {
				EditBox box = new EditBox(font, 0, 0, VALUE_WIDTH, 16, Component.literal(entry.label()));
				// Integer entries show the rounded value, so 4.6 shows as "5". Other entries drop
				// a zero fraction through trimTrailingZeros.
				box.setValue(pending != null ? pending : (entry.isInteger() ? String.valueOf((int) Math.round(value)) : trimTrailingZeros(value)));
				box.setMaxLength(24);
				addRenderableWidget(box);
				rows.add(new RowEntry(entry, box, null));
			}
		}

		saveButton = Button.builder(Component.literal("Save"), button -> save())
			.bounds(20, height - 32, 100, 20)
			.build();
		addRenderableWidget(saveButton);
		cancelButton = Button.builder(Component.literal("Cancel"), button -> onClose())
			.bounds(130, height - 32, 100, 20)
			.build();
		addRenderableWidget(cancelButton);
		searchBox = new EditBox(font, Math.max(12, width - SEARCH_WIDTH - 12), height - 32, SEARCH_WIDTH, 20, Component.literal("Search"));
		searchBox.setMaxLength(64);
		searchBox.setSuggestion("Search...");
		// Each edit trims and lowercases the query, scrolls back to the top and lays out the rows
		// again. The placeholder suggestion shows only while the box is empty.
		searchBox.setResponder(text -> {
			boolean emptySearch = text == null || text.isEmpty();
			searchBox.setSuggestion(emptySearch ? "Search..." : null);
			searchQuery = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
			scrollOffset = 0;
			layoutRows();
		});
		addRenderableWidget(searchBox);
		for (Button tab : tabButtons) {
			addRenderableWidget(tab);
		}
		// Runs the first layout. It must come after the rows are created and contentTop is set.
		selectCategory(selectedCategory);
	}

	private static net.minecraft.network.chat.Component booleanText(boolean value) {
		return Component.literal(value ? "true" : "false");
	}

	private static void toggleBooleanButton(Button button) {
		boolean current = Boolean.parseBoolean(button.getMessage().getString());
		button.setMessage(booleanText(!current));
	}

	private void selectCategory(String category) {
		// The "HUD" tab opens a separate screen with this one passed to it, and leaves the
		// selection, scroll and search unchanged.
		if ("HUD".equals(category)) {
			if (minecraft != null) {
				minecraft.setScreen(new ZombieHudCustomizationScreen(this));
			}
			return;
		}
		boolean categoryChanged = !category.equals(selectedCategory);
		selectedCategory = category;
		scrollOffset = 0;
		// Switching to another category clears the search text; selecting the same category again
		// keeps it.
		if (categoryChanged) {
			searchQuery = "";
			if (searchBox != null && !searchBox.getValue().isEmpty()) {
				searchBox.setValue("");
			}
		}
		for (Button button : tabButtons) {
			// The tab of the shown category is made inactive, so it cannot be clicked again.
			button.active = !button.getMessage().getString().equals(category);
		}
		if (searchBox != null) {
			// Only five categories show the search box. In the others, rowMatchesSearch lets every
			// row through.
			boolean searchable = hasSearchBarForCategory();
			searchBox.visible = searchable;
			searchBox.active = searchable;
		}
		layoutRows();
	}

	private boolean hasSearchBarForCategory() {
		return "Enable/Disable".equals(selectedCategory)
			|| "Gobblegums".equals(selectedCategory)
			|| "Perks".equals(selectedCategory)
			|| "Equipment".equals(selectedCategory)
			|| "Augments".equals(selectedCategory);
	}

	private boolean rowMatchesSearch(ZombieConfigOptions.Entry entry) {
		if (!hasSearchBarForCategory() || searchQuery.isEmpty()) {
			return true;
		}
		String label = entry.label().toLowerCase(Locale.ROOT);
		String group = entry.group().toLowerCase(Locale.ROOT);
		// A row matches when the query is a substring of its lowercased label or its lowercased
		// group name.
		return label.contains(searchQuery) || group.contains(searchQuery);
	}

	private void layoutRows() {
		// Starting y is shifted up by the scroll offset, so rows scrolled past contentTop fall
		// outside the visible band and get hidden below.
		int y = contentTop - scrollOffset;
		String lastGroup = null;
		int total = 0;
		// Value widgets sit right of centre but are pulled left to stay 12 pixels inside the edge.
		// At width 400 this gives min(278, 305) = 278.
		int valueX = Math.min(width - VALUE_WIDTH - 12, width / 2 + 105);

		for (RowEntry row : rows) {
			boolean categoryMatch = row.entry().category().equals(selectedCategory)
				&& rowMatchesSearch(row.entry());
			// Every row is hidden and deactivated first, so rows from other categories or filtered
			// out by the search can be neither seen nor focused.
			setRowVisible(row, false, false);
			if (!categoryMatch) continue;

			// A change of group adds a heading band before that group's first row. A group name
			// that comes back after another group gets a heading band again.
			if (!row.entry().group().equals(lastGroup)) {
				y += GROUP_HEIGHT;
				total += GROUP_HEIGHT;
				lastGroup = row.entry().group();
			}
			int widgetY;
			int widgetHeight;
			if (row.entry().isBoolean()) {
				widgetY = y + 4;
				widgetHeight = 20;
				row.toggle().setX(valueX);
				row.toggle().setY(widgetY);
			} else {
				widgetY = y + 5;
				widgetHeight = 16;
				row.box().setX(valueX);
				row.box().setY(widgetY);
			}
			// A widget shows only when it fits wholly between contentTop and contentBottom, so
			// partly scrolled rows vanish instead of overlapping the tabs or the bottom buttons.
			boolean visible = widgetY >= contentTop && widgetY + widgetHeight <= contentBottom();
			setRowVisible(row, visible, visible);
			y += ENTRY_HEIGHT;
			total += ENTRY_HEIGHT;
		}

		int visibleHeight = Math.max(1, height - CONTENT_BOTTOM_MARGIN - contentTop);
		// total counts every matching row and heading, not just the visible ones. One heading plus
		// 10 rows is 18 + 280 = 298; at height 240 with contentTop 50 the visible height is 148,
		// so maxScroll is 298 - 148 + 8 = 158.
		maxScroll = Math.max(0, total - visibleHeight + 8);
		// If the list shrinks through a search or a resize, this pulls the offset back into range.
		scrollOffset = Math.min(scrollOffset, maxScroll);
	}

	private int contentBottom() {
		return height - CONTENT_BOTTOM_MARGIN;
	}

	private static void setRowVisible(RowEntry row, boolean visible, boolean active) {
		if (row.entry().isBoolean()) {
			row.toggle().visible = visible;
			row.toggle().active = active;
		} else {
			row.box().visible = visible;
			row.box().active = active;
		}
	}

	private String trimTrailingZeros(double value) {
		// Whole values print without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
		return value == Math.floor(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	private void save() {
		java.util.Map<String, Double> updated = new HashMap<>();
		// Rows of every category are saved, not just the visible ones.
		for (RowEntry row : rows) {
			if (row.entry().isBoolean()) {
				boolean enabled = Boolean.parseBoolean(row.toggle().getMessage().getString());
				// Booleans are sent as 1.0 or 0.0.
				updated.put(row.entry().key(), enabled ? 1.0D : 0.0D);
			} else {
				try {
					// Text that does not parse as a number is skipped, so its key is missing from
					// the payload instead of being sent as zero.
					updated.put(row.entry().key(), Double.parseDouble(row.box().getValue()));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		// All values go in one payload, and the screen then closes.
		PacketDistributor.sendToServer(new ZombieConfigUpdatePayload(updated));
		onClose();
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// A click inside the visible search box is claimed here for any mouse button. A left click
		// also makes the box active and focused.
		if (searchBox != null && searchBox.visible
			&& mouseX >= searchBox.getX() && mouseX < searchBox.getX() + searchBox.getWidth()
			&& mouseY >= searchBox.getY() && mouseY < searchBox.getY() + searchBox.getHeight()) {
			if (button == 0) {
				searchBox.active = true;
				setFocused(searchBox);
				searchBox.setFocused(true);
			}
			searchBox.mouseClicked(mouseX, mouseY, button);
			return true;
		}
		// Save, cancel and visible tabs get the click before the default handling, which then only
		// sees clicks on the other widgets.
		if (saveButton != null && saveButton.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		if (cancelButton != null && cancelButton.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		for (Button tab : tabButtons) {
			if (tab.visible && tab.mouseClicked(mouseX, mouseY, button)) {
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// One wheel notch moves 28 pixels, the height of one entry. The result is clamped to
		// 0..maxScroll and the rows are laid out again.
		scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) (scrollY * 28)));
		layoutRows();
		return true;
	}

	/**
	 * This empty override draws no blur; render paints its own translucent fill instead.
	 */
	@Override
	protected void renderBlurredBackground(float partialTick) {
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xB0000000);
		graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);

		// This loop must step y exactly as layoutRows does, or the labels and headings drift away
		// from their widgets.
		int y = contentTop - scrollOffset;
		String lastGroup = null;
		int left = Math.max(12, width / 2 - 230);
		for (RowEntry row : rows) {
			if (!row.entry().category().equals(selectedCategory)) continue;
			if (!rowMatchesSearch(row.entry())) continue;
			if (!row.entry().group().equals(lastGroup)) {
				y += GROUP_HEIGHT;
				int groupY = y - GROUP_HEIGHT;
				// A heading is drawn only when its whole band lies inside the content area, the
				// same fit test the widgets use.
				if (groupY >= contentTop && groupY + GROUP_HEIGHT <= contentBottom()) {
					graphics.drawString(font, Component.literal(row.entry().group())
						.withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD),
						left, y - GROUP_HEIGHT + 4, 0xFFFFFF, false);
				}
				lastGroup = row.entry().group();
			}
			// A label is drawn only when its whole 28-pixel entry band fits, which is stricter
			// than the test for the widget inside it.
			if (y >= contentTop && y + ENTRY_HEIGHT <= contentBottom()) {
				graphics.drawString(font, row.entry().label(), left, y + 8, 0xE0E0E0, false);
			}
			y += ENTRY_HEIGHT;
		}
		// Widgets are rendered last, on top of the fill and the text.
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	/**
	 * Not a pause screen, so the game keeps running while it is open.
	 */
	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
