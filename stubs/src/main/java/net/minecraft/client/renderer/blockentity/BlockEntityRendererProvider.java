// Stand-in for Minecraft 1.21.1: factory of a block entity renderer, with its context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    class Context {
        private final Minecraft minecraft;

        /** Host-only: the context built from the client's renderers. */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        /**
         * Each getter reads the renderer from the Minecraft instance at call time, whereas the
         * game's context keeps the renderers passed to its constructor.
         */
        public BlockRenderDispatcher getBlockRenderDispatcher() { return minecraft.getBlockRenderer(); }
        public EntityRenderDispatcher getEntityRenderer() { return minecraft.getEntityRenderDispatcher(); }
        public ItemRenderer getItemRenderer() { return minecraft.getItemRenderer(); }
        public Font getFont() { return minecraft.font; }
    }
}
