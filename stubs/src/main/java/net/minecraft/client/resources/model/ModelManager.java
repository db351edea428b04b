// Stand-in for Minecraft 1.21.1: the baked models; unknown ids give the (empty) missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;

public class ModelManager {
    private final BakedModel missingModel = BakedModel.of(unitCube());
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    /** The missing model is a full block: six quads (8 ints a vertex, position first). */
    private static List<BakedQuad> unitCube() {
        List<BakedQuad> quads = new java.util.ArrayList<>();
        for (Direction d : Direction.values()) {
            int[] v = new int[32];
            float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int i = 0; i < 4; i++) {
                float[] p = new float[3];
                int axis = d.getAxis().ordinal();
                p[axis] = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
                p[(axis + 1) % 3] = corners[i][0];
                p[(axis + 2) % 3] = corners[i][1];
                for (int k = 0; k < 3; k++) v[i * 8 + k] = Float.floatToRawIntBits(p[k]);
            }
            quads.add(new BakedQuad(v, -1, d, null, true));
        }
        return quads;
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    /** Host-only: puts a baked model (the stand-in of the model bakery). */
    public void hostPut(ModelResourceLocation location, BakedModel model) {
        models.put(location, model);
    }
}
