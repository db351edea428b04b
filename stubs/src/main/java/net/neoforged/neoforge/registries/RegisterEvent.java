// Stand-in for NeoForge 21.1: fired on each mod bus once per registry so that entries can be registered.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    /** Host-only (package-private in NeoForge). */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (this.registryKey.location().equals(registryKey.location())) {
            Registry.register((Registry<T>) registry, name, valueSupplier.get());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        if (this.registryKey.location().equals(registryKey.location())) {
            consumer.accept((name, value) -> Registry.register((Registry<T>) registry, name, value));
        }
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return registryKey.location().equals(key.location()) ? (Registry<T>) registry : null;
    }

    /**
     * Host-only: posts one RegisterEvent per registry of BuiltInRegistries.REGISTRY on every given mod bus
     * (blocks first, then items, then the rest in registry order), as the loader does before setup.
     */
    public static void postAll(IEventBus... modBuses) {
        List<ResourceLocation> order = new ArrayList<>();
        order.add(Registries.BLOCK.location());
        order.add(Registries.ITEM.location());
        for (ResourceLocation id : BuiltInRegistries.REGISTRY.keySet()) {
            if (!order.contains(id)) {
                order.add(id);
            }
        }
        for (ResourceLocation id : order) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            if (registry == null) {
                continue;
            }
            for (IEventBus bus : modBuses) {
                bus.post(new RegisterEvent(registry.key(), registry));
            }
        }
    }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);
    }
}
