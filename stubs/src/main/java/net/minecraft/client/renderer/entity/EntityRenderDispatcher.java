// Stand-in for Minecraft 1.21.1: knows the entity renderers and the camera orientation.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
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

    /**
     * Takes only the camera, unlike the game's prepare, which also takes the level and the entity
     * under the crosshair.
     */
    public void prepare(Camera camera) {
        this.camera = camera;
        this.cameraOrientation = new Quaternionf(camera.rotation());
    }

    public Quaternionf cameraOrientation() { return cameraOrientation; }

    public double distanceToSqr(Entity entity) {
        // With no camera prepared this gives 0, so name tags still pass their distance check; the
        // game reads the camera without a null check.
        return camera == null ? 0 : camera.getPosition().distanceToSqr(entity.position());
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) (EntityRenderer<?>) hostPlayerRenderer(player.getSkin().model());
        }
        EntityRenderer<?> renderer = renderers.get(entity.getType());
        if (renderer == null) {
            // Host: a vanilla type without a stand-in renderer draws no model, only what the base renderers draw (name tags).
            renderer = renderers.computeIfAbsent(entity.getType(), t -> entity instanceof LivingEntity
                    ? new HostLivingRenderer(hostContext()) : new HostRenderer(hostContext()));
        }
        return (EntityRenderer<? super T>) renderer;
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        // Only translates and calls the renderer; the game also adds the renderer's offset and
        // draws the shadow, the flames and debug hitboxes.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    /** Host-only: makes the registered entity renderers and both player renderers (the stand-in of the resource reload). */
    public void hostReload() {
        EntityRenderersEvent.RegisterRenderers.entityRenderers().forEach((type, provider) -> renderers.put(type, provider.create(hostContext())));
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) hostPlayerRenderer(model);
    }

    /** Host-only: the renderers by entity type (for EntityRenderersEvent.AddLayers). */
    public Map<EntityType<?>, EntityRenderer<?>> hostRenderers() {
        return renderers;
    }

    /** Host-only: the context renderers are made with. */
    public EntityRendererProvider.Context hostContext() {
        return new EntityRendererProvider.Context(this, net.minecraft.client.Minecraft.getInstance().getItemRenderer(), itemInHandRenderer);
    }

    private static ResourceLocation textureOf(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id.withPath("textures/entity/" + id.getPath() + ".png");
    }

    private static final class HostRenderer extends EntityRenderer<Entity> {
        HostRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(Entity entity) {
            return textureOf(entity);
        }
    }

    private static final class HostLivingRenderer extends LivingEntityRenderer<LivingEntity, HumanoidModel<LivingEntity>> {
        HostLivingRenderer(EntityRendererProvider.Context context) {
            super(context, new HumanoidModel<>(), 0.5F);
        }

        @Override
        public ResourceLocation getTextureLocation(LivingEntity entity) {
            return textureOf(entity);
        }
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
        return playerRenderers.computeIfAbsent(model, m -> new PlayerRenderer(hostContext(), m == PlayerSkin.Model.SLIM));
    }
}
