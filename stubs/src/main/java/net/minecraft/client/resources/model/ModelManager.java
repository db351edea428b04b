// Stand-in for Minecraft 1.21.1: the baked models; unknown ids give the (empty) missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelManager {
    private final BakedModel missingModel = BakedModel.of(List.of());
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    /** Host-only: puts a baked model (the stand-in of the model bakery). */
    public void hostPut(ModelResourceLocation location, BakedModel model) {
        models.put(location, model);
    }
}
