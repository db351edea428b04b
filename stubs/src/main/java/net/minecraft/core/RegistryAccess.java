// Stand-in for Minecraft 1.21.1: access to all registries (built-in and data-driven).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() {
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
        @Override public Stream<RegistryEntry<?>> registries() { return Stream.of(); }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * Access over a registry of registries. In this host a registry the game has not created yet (data-driven ones
     * such as enchantments, damage types or wolf variants) is created empty on first request and added to it, so the
     * game's content classes can fill it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<E> r = (Registry<E>) root.get((ResourceKey) key);
                if (r == null && root instanceof MappedRegistry m) {
                    synchronized (root) {
                        r = (Registry<E>) root.get((ResourceKey) key);
                        if (r == null) {
                            r = new MappedRegistry<>((ResourceKey<? extends Registry<E>>) key);
                            m.register(key, r);
                        }
                    }
                }
                return Optional.ofNullable(r);
            }

            @Override public Stream<RegistryEntry<?>> registries() {
                return root.entrySet().stream().map(e -> new RegistryEntry(e.getKey(), (Registry) e.getValue()));
            }
        };
    }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {}
}
