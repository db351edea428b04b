// Stand-in for Minecraft 1.21.1: a named tag of a registry; membership is kept here in the host.
package net.minecraft.tags;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Predicate<ResourceLocation>> RULES = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry == other; }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> other) {
        return isFor(other) ? Optional.of((TagKey<E>) this) : Optional.empty();
    }

    /** Host-only: adds element ids to a tag. */
    public static void addMembers(TagKey<?> tag, ResourceLocation... ids) {
        MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet()).addAll(Set.of(ids));
    }

    /** Host-only: every element whose id passes the rule is in the tag (e.g. ids ending in "_stairs"). */
    public static void addRule(TagKey<?> tag, Predicate<ResourceLocation> rule) {
        RULES.merge(tag, rule, Predicate::or);
    }

    /** Host-only: whether a registered holder is in the tag (checks its key's registry and id). */
    public static <T> boolean isMember(TagKey<T> tag, Holder<T> holder) {
        Optional<ResourceKey<T>> key = holder.unwrapKey();
        if (key.isEmpty() || !key.get().registry().equals(tag.registry().location())) return false;
        ResourceLocation id = key.get().location();
        Set<ResourceLocation> m = MEMBERS.get(tag);
        if (m != null && m.contains(id)) return true;
        Predicate<ResourceLocation> r = RULES.get(tag);
        return r != null && r.test(id);
    }

    @SuppressWarnings("unchecked")
    public static <T> Stream<TagKey<T>> tagsOf(Holder<T> holder) {
        return Stream.concat(MEMBERS.keySet().stream(), RULES.keySet().stream()).distinct()
                .map(t -> (TagKey<T>) t).filter(t -> isMember(t, holder));
    }

    @Override public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
