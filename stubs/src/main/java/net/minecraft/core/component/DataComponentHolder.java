// Stand-in for Minecraft 1.21.1: something that carries data components (an ItemStack).
package net.minecraft.core.component;

/**
 * Component reads that go through the holder's component map.
 */
public interface DataComponentHolder {
    DataComponentMap getComponents();

    default <T> T get(DataComponentType<? extends T> type) {
        return getComponents().get(type);
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return getComponents().getOrDefault(type, fallback);
    }

    default boolean has(DataComponentType<?> type) {
        return getComponents().has(type);
    }
}
