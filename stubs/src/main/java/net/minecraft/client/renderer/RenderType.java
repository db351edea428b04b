// Stand-in for Minecraft 1.21.1: a named render layer (no GPU state behind it).
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * In this stub a render type carries only a name. In Minecraft it also holds a vertex format, draw
 * mode and render state.
 */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, RenderType::new);
    }

    public static RenderType solid() { return of("solid"); }
    public static RenderType cutout() { return of("cutout"); }
    public static RenderType cutoutMipped() { return of("cutout_mipped"); }
    public static RenderType translucent() { return of("translucent"); }
    public static RenderType debugQuads() { return of("debug_quads"); }
    public static RenderType lines() { return of("lines"); }
    public static RenderType gui() { return of("gui"); }
    public static RenderType guiOverlay() { return of("gui_overlay"); }
    public static RenderType lightning() { return of("lightning"); }
    public static RenderType entityCutout(ResourceLocation texture) { return of("entity_cutout:" + texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return of("entity_cutout_no_cull:" + texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return of("entity_translucent:" + texture); }
    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) { return of("beacon_beam:" + texture + ":" + translucent); }
    public static RenderType text(ResourceLocation texture) { return of("text:" + texture); }
    public static RenderType textSeeThrough(ResourceLocation texture) { return of("text_see_through:" + texture); }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
