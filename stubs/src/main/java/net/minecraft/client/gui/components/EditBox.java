// Stand-in for Minecraft 1.21.1: a one-line text field holding real text, with a responder, a filter and a max length.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;
    private Component hint;
    private String suggestion;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
    public String getValue() { return value; }
    public int getCursorPosition() { return cursorPos; }
    public int getMaxLength() { return maxLength; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setEditable(boolean editable) { this.isEditable = editable; }
    public boolean isEditable() { return isEditable; }
    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextColorUneditable(int color) { this.textColorUneditable = color; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getInnerWidth() { return bordered ? width - 8 : width; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (end - start);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowedChar(c)) clean.append(c);
        String insert = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, start) + insert + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange(value);
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    /**
     * Steps by chars; Minecraft steps by code points, so a surrogate pair counts as one position
     * there.
     */
    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }
    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }
    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }
    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    private static boolean allowedChar(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & 1) != 0;
        boolean ctrl = (modifiers & 2) != 0;
        // Besides select-all, only deletion, arrows, Home and End are handled; Minecraft's EditBox
        // also copies, cuts and pastes with Ctrl+C, Ctrl+X and Ctrl+V and moves or deletes by word
        // with Ctrl held.
        if (ctrl && keyCode == 65) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        switch (keyCode) {
            case 259 -> { if (isEditable) deleteChars(-1); return true; }
            case 261 -> { if (isEditable) deleteChars(1); return true; }
            case 262 -> { moveCursor(1, shift); return true; }
            case 263 -> { moveCursor(-1, shift); return true; }
            case 268 -> { moveCursorToStart(shift); return true; }
            case 269 -> { moveCursorToEnd(shift); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowedChar(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Measures from the first char and never selects, as this stub has no scroll offset;
        // Minecraft adds its display offset and extends the selection while Shift is held.
        int rel = (int) mouseX - getX() - (bordered ? 4 : 0);
        moveCursorTo(font.plainSubstrByWidth(value, rel).length(), false);
    }

    @Override
    protected String hostKind() {
        return "editbox";
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Records the text, the hint in brackets when empty and unfocused, and an underscore while
        // focused, where Minecraft draws it; the colours and suggestion go unused.
        String shown = value.isEmpty() && hint != null && !isFocused() ? "(" + hint.getString() + ")" : value;
        hostRecord(graphics, shown + (isFocused() ? "_" : ""));
    }
}
