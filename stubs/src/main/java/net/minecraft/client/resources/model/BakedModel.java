// Stand-in for Minecraft 1.21.1 (+ NeoForge 21.1 extension): a baked block/item model: its quads per side.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return getQuads(state, side, random);
    }

    default boolean useAmbientOcclusion() { return true; }

    default boolean isGui3d() { return true; }

    /** Host-only: a model made of the given unculled quads. */
    static BakedModel of(List<BakedQuad> quads) {
        return (state, side, random) -> side == null ? quads : List.of();
    }
}
