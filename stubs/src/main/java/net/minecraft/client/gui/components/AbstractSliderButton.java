// Stand-in for Minecraft 1.21.1: a slider holding a value in 0..1, set by clicks, drags and arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Arrows always change the value here; Minecraft first needs Enter or Space to switch the
        // slider into value-changing mode.
        if (keyCode == 263 || keyCode == 262) {
            setValue(value + (keyCode == 263 ? -1.0F : 1.0F) / (width - 8));
            return true;
        }
        return false;
    }

    @Override
    protected String hostKind() {
        return "slider";
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hostRecord(graphics, (getMessage() == null ? "" : getMessage().getString()) + String.format(" (%.2f)", value));
    }
}
