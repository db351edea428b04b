// Stand-in for Minecraft 1.21.1: renders item stacks; the stand-in records the item and where it went.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;

public class ItemRenderer {
    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight,
                             int packedOverlay, int seed) {
        renderStatic(stack, context, packedLight, packedOverlay, poseStack, buffers, level, seed);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        if (stack.isEmpty()) return;
        // Draws nothing: the stub records count, name and display context at the transformed
        // origin, where the game renders the item's model.
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            Vector3f at = poseStack.last().pose().transformPosition(0, 0, 0, new Vector3f());
            source.recordItem(stack.getCount() + " " + stack.getHoverName().getString() + " (" + context + ")", at.x(), at.y(), at.z());
        }
    }
}
