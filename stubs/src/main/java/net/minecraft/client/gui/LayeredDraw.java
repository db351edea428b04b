// Stand-in for Minecraft 1.21.1: ordered GUI layers drawn one over another.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    public static final float Z_SEPARATION = 200.0F;
    private final List<Layer> layers = new ArrayList<>();

    public LayeredDraw add(Layer layer) {
        layers.add(layer);
        return this;
    }

    public LayeredDraw add(LayeredDraw inner, BooleanSupplier condition) {
        return add((graphics, delta) -> {
            // Unlike Minecraft, a nested draw pops its own depth steps here, so later outer layers
            // sit lower.
            if (condition.getAsBoolean()) inner.render(graphics, delta);
        });
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        graphics.pose().pushPose();
        for (Layer layer : layers) {
            layer.render(graphics, deltaTracker);
            graphics.pose().translate(0.0F, 0.0F, Z_SEPARATION);
        }
        graphics.pose().popPose();
    }

    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
