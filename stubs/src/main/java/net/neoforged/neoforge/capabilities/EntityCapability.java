// Stand-in for NeoForge 21.1: a capability that entities may expose (queried with an optional context).
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, EntityCapability<?, ?>> REGISTRY = new ConcurrentHashMap<>();
    private static final List<EntityCapability<?, ?>> ORDER = Collections.synchronizedList(new ArrayList<>());
    private final Map<EntityType<?>, List<ICapabilityProvider<Entity, C, T>>> providers = new IdentityHashMap<>();

    private EntityCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> EntityCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        // An existing name is returned even when its type or context class differs, whereas
        // NeoForge's capability registry throws for such a mismatch.
        return (EntityCapability<T, C>) REGISTRY.computeIfAbsent(name, n -> {
            EntityCapability<T, C> cap = new EntityCapability<>(n, typeClass, contextClass);
            ORDER.add(cap);
            return cap;
        });
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public static List<EntityCapability<?, ?>> getAll() {
        Capabilities.ItemHandler.ENTITY.name();
        return List.copyOf(ORDER);
    }

    public T getCapability(Entity entity, C context) {
        List<ICapabilityProvider<Entity, C, T>> list = providers.get(entity.getType());
        if (list != null) {
            for (ICapabilityProvider<Entity, C, T> provider : list) {
                T result = provider.getCapability(entity, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /** Host side (RegisterCapabilitiesEvent in NeoForge): adds a provider for one entity type. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> void registerProvider(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<Entity, C, T>) provider);
    }
}
