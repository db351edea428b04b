// Stand-in for Minecraft 1.21.1: knows the entity renderers and the camera orientation.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, PlayerRenderer> playerRenderers = new HashMap<>();
    public Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer) {
        this.itemInHandRenderer = itemInHandRenderer;
    }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }

    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public double distanceToSqr(Entity entity) {
        return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends net.minecraft.world.entity.player.Player>> getSkinMap() {
        return new HashMap<>(playerRenderers);
    }

    /** Host-only: registers renderers (the stand-in of the renderer reload). */
    public void hostSetRenderer(EntityType<?> type, EntityRenderer<?> renderer) {
        renderers.put(type, renderer);
    }

    /** Host-only: the player renderer for a skin model. */
    public PlayerRenderer hostPlayerRenderer(PlayerSkin.Model model) {
        return playerRenderers.computeIfAbsent(model, m -> new PlayerRenderer(
                new EntityRendererProvider.Context(this, net.minecraft.client.Minecraft.getInstance().getItemRenderer(), itemInHandRenderer),
                m == PlayerSkin.Model.SLIM));
    }
}
