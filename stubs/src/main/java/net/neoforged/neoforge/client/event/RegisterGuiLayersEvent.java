// Stand-in for NeoForge 21.1: mod-bus event where mods add HUD layers relative to the vanilla ones.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** Ordered layers; vanilla ids map to null (the stand-in draws no vanilla HUD). */
    private static final List<ResourceLocation> ORDER = new ArrayList<>(VanillaGuiLayers.ORDER);
    private static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new LinkedHashMap<>();

    public RegisterGuiLayersEvent() {
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(0, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other), id, layer);
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        insert(indexOf(other) + 1, id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        insert(ORDER.size(), id, layer);
    }

    public void wrapLayer(ResourceLocation id, java.util.function.UnaryOperator<LayeredDraw.Layer> wrapper) {
        indexOf(id);
        LAYERS.put(id, wrapper.apply(LAYERS.getOrDefault(id, (graphics, delta) -> { })));
    }

    private static int indexOf(ResourceLocation id) {
        int index = ORDER.indexOf(id);
        if (index < 0) {
            throw new IllegalArgumentException("Attempted to order against an unregistered layer " + id);
        }
        return index;
    }

    private static void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        if (ORDER.contains(id)) {
            throw new IllegalArgumentException("Attempted to register layer " + id + " twice");
        }
        ORDER.add(index, id);
        LAYERS.put(id, layer);
    }

    /** Host-only: every layer id in drawing order, with its layer (null for the vanilla layers). */
    public static Map<ResourceLocation, LayeredDraw.Layer> layers() {
        Map<ResourceLocation, LayeredDraw.Layer> ordered = new LinkedHashMap<>();
        for (ResourceLocation id : ORDER) {
            ordered.put(id, LAYERS.get(id));
        }
        return Collections.unmodifiableMap(ordered);
    }

    /** Host-only: renders the mod layers in order (what the HUD draws on top of the vanilla parts). */
    public static void renderAll(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (ResourceLocation id : ORDER) {
            LayeredDraw.Layer layer = LAYERS.get(id);
            if (layer != null) {
                layer.render(graphics, deltaTracker);
            }
        }
    }
}
