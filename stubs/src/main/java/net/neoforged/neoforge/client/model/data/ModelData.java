// Stand-in for NeoForge 21.1: extra per-block data passed to a baked model.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
