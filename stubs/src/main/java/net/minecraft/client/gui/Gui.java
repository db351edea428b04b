// Stand-in for Minecraft 1.21.1: the in-game HUD; draws its layers (the host fills them from the GUI layer registration).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final Minecraft minecraft;
    private LayeredDraw layers = new LayeredDraw();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) return;
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker));
        layers.render(graphics, deltaTracker);
        RegisterGuiLayersEvent.renderAll(graphics, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    public Font getFont() {
        return minecraft.font;
    }

    /** Host-only: replaces the HUD layers (in drawing order). */
    public void hostSetLayers(LayeredDraw layers) {
        this.layers = layers;
    }

    public LayeredDraw hostLayers() {
        return layers;
    }
}
