// Stand-in for Minecraft 1.21.1: an item's default components plus the stack's own changes.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return prototype.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        Object previous = get(type);
        if (value == null) {
            return (T) remove(type);
        }
        if (value.equals(prototype.get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return (T) previous;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (prototype.get(type) != null) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return previous;
    }

    public void restorePatch(Map<DataComponentType<?>, Optional<?>> entries) {
        patch.clear();
        patch.putAll(entries);
    }

    /** Host-only: the changes against the item's defaults (empty Optional = removed). */
    public Map<DataComponentType<?>, Optional<?>> patchView() {
        return Collections.unmodifiableMap(patch);
    }

    public boolean isPatchEmpty() {
        return patch.isEmpty();
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) {
                keys.add(e.getKey());
            } else {
                keys.remove(e.getKey());
            }
        }
        return keys;
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    /**
     * Maps count as equal here when they resolve to the same keys and values, whatever their
     * prototypes and patches, and text components match by plain string alone; Minecraft compares
     * prototype and patch themselves, and its Component equality includes style.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatchedDataComponentMap other)) {
            return false;
        }
        Set<DataComponentType<?>> keys = keySet();
        if (!keys.equals(other.keySet())) {
            return false;
        }
        for (DataComponentType<?> key : keys) {
            if (!sameValue(get(key), other.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        if (java.util.Objects.equals(a, b)) {
            return true;
        }
        return a instanceof net.minecraft.network.chat.Component ca && b instanceof net.minecraft.network.chat.Component cb
                && ca.getString().equals(cb.getString());
    }

    /**
     * The hash follows the same rule, so text components differing only in style hash alike.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (DataComponentType<?> key : keySet()) {
            Object value = get(key);
            h += key.hashCode() ^ (value instanceof net.minecraft.network.chat.Component c ? c.getString().hashCode() : java.util.Objects.hashCode(value));
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (DataComponentType<?> key : keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(get(key));
        }
        return sb.append('}').toString();
    }
}
