// Stand-in for Minecraft 1.21.1: receives mouse and keyboard input.
package net.minecraft.client.gui.components.events;

/**
 * Unlike Minecraft, it has no nextFocusPath or getRectangle defaults for focus navigation.
 */
public interface GuiEventListener {
    default void mouseMoved(double mouseX, double mouseY) { }
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }
    default boolean charTyped(char codePoint, int modifiers) { return false; }
    default boolean isMouseOver(double mouseX, double mouseY) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
