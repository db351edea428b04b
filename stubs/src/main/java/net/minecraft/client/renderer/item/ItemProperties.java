// Stand-in for Minecraft 1.21.1: model predicates registered per item (and generic ones).
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    /**
     * Both tables start empty, while the game fills them with the built-in generic and per-item
     * properties.
     */
    private static final Map<ResourceLocation, ItemPropertyFunction> GENERIC = new HashMap<>();
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ItemPropertyFunction registerGeneric(ResourceLocation name, ItemPropertyFunction function) {
        GENERIC.put(name, function);
        return function;
    }

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, function);
    }

    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        ItemPropertyFunction generic = GENERIC.get(name);
        if (generic != null) return generic;
        Map<ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(stack.getItem());
        return map == null ? null : map.get(name);
    }
}
