// Stand-in for Minecraft 1.21.1: renderer of living entities: poses its model and runs its layers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.pushPose();
        // Model space: turned to the body's yaw, upside down, its origin 1.5 blocks up (as the game does).
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entity.yBodyRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        float age = entity.tickCount + partialTick;
        float headYaw = entity.getViewYRot(partialTick) - entity.yBodyRot;
        float headPitch = entity.getViewXRot(partialTick);
        model.setupAnim(entity, 0, 0, age, headYaw, headPitch);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(poseStack, buffers, packedLight, entity, 0, 0, partialTick, age, headYaw, headPitch);
        }
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    protected boolean shouldShowName(T entity) {
        // Others' names show (players always, mobs when their name is shown or looked at); never the camera's own.
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (entity == minecraft.getCameraEntity() || entity.isInvisible()) return false;
        if (entity instanceof net.minecraft.world.entity.player.Player) return true;
        return super.shouldShowName(entity) || entity.hasCustomName() && entity == minecraft.crosshairPickEntity;
    }

    /** Host-only: the layers added so far. */
    public List<RenderLayer<T, M>> hostLayers() {
        return layers;
    }
}
