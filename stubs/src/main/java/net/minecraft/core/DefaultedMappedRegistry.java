// Stand-in for Minecraft 1.21.1: mapped registry with a default entry (e.g. air).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override public T get(@Nullable ResourceLocation id) {
        T v = super.get(id);
        return v == null ? super.get(defaultKey) : v;
    }

    @Override public T get(@Nullable ResourceKey<T> key) {
        T v = super.get(key);
        return v == null ? super.get(defaultKey) : v;
    }

    @Override public T byId(int id) {
        T v = super.byId(id);
        return v == null ? super.get(defaultKey) : v;
    }

    @Override public int getId(@Nullable T value) {
        int id = super.getId(value);
        return id == -1 ? super.getId(super.get(defaultKey)) : id;
    }
}
