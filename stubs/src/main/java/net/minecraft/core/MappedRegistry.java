// Stand-in for Minecraft 1.21.1: the standard registry implementation (insertion-ordered ids).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import org.jetbrains.annotations.Nullable;

/**
 * Registry kept as parallel maps from id, location, key and value to one Reference per entry, with
 * ids handed out in registration order. Unlike the game's registry, it has no freezing, tags or
 * registration info, so register works at any time.
 */
public class MappedRegistry<T> implements Registry<T>, HolderOwner<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> intrusive = new IdentityHashMap<>();

    private final HolderLookup.RegistryLookup<T> lookup = new HolderLookup.RegistryLookup<>() {
        @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
        @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
        @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        @Override public boolean canSerializeIn(HolderOwner<T> owner) { return MappedRegistry.this.canSerializeIn(owner); }
    };

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public boolean canSerializeIn(HolderOwner<T> owner) { return owner == this || owner == lookup; }

    /** Adds a value; re-registering an id replaces the old value (host behaviour). */
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (value == null) throw new NullPointerException("Value for " + k + " is null");
        Holder.Reference<T> ref = intrusive.remove(value);
        if (ref == null) ref = byKey.get(k);
        if (ref == null) ref = Holder.Reference.createStandAlone(this, k);
        ref.bindKey(k);
        Holder.Reference<T> old = byKey.get(k);
        // The game rejects a duplicate key; here the old id moves to the new value. If key k held
        // A at id 3, registering B under k gives getId(B) 3 and byId(3) B, and A loses its id and
        // key lookups.
        if (old != null && old.isBound() && old.value() != value) {
            byValue.remove(old.value());
            Integer id = toId.remove(old.value());
            if (id != null) byId.set(id, ref);
            toId.put(value, id);
        } else if (!toId.containsKey(value)) {
            toId.put(value, byId.size());
            byId.add(ref);
        }
        ref.bindValue(value);
        byKey.put(k, ref);
        byLocation.put(k.location(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /**
     * Unlike the game, which allows this only on registries built for intrusive holders and before
     * freezing, this always returns a pending holder, which register later binds.
     */
    public Holder.Reference<T> createIntrusiveHolder(T value) {
        return intrusive.computeIfAbsent(value, v -> Holder.Reference.createIntrusive(this, v));
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override @Nullable public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public int getId(@Nullable T value) { Integer i = value == null ? null : toId.get(value); return i == null ? -1 : i; }
    @Override @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byKey.size(); }
    @Override @Nullable public T get(@Nullable ResourceKey<T> k) { Holder.Reference<T> r = k == null ? null : byKey.get(k); return r == null ? null : r.value(); }
    @Override @Nullable public T get(@Nullable ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(id); return r == null ? null : r.value(); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    @Override public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byKey.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().value(), (a, b) -> a, LinkedHashMap::new)).entrySet();
    }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Optional<Holder.Reference<T>> getHolder(int id) { return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty(); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }
    @Override public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size())));
    }
    @Override public HolderLookup.RegistryLookup<T> asLookup() { return lookup; }
    @Override public HolderOwner<T> holderOwner() { return this; }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
