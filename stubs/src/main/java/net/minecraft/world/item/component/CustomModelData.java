// Stand-in for Minecraft 1.21.1: the custom_model_data item component.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
    public static final CustomModelData DEFAULT = new CustomModelData(0);
}
