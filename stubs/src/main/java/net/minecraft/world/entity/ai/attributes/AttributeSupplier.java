// Stand-in for Minecraft 1.21.1: AttributeSupplier, the default attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> values;
    AttributeSupplier(Map<Holder<Attribute>, Double> values) { this.values = Map.copyOf(values); }
    public boolean hasAttribute(Holder<Attribute> a) { return values.containsKey(a); }
    /**
     * A missing attribute falls back to its default here; Minecraft throws
     * IllegalArgumentException instead.
     */
    public double getBaseValue(Holder<Attribute> a) { Double v = values.get(a); return v == null ? a.value().getDefaultValue() : v; }
    public double getValue(Holder<Attribute> a) { return getBaseValue(a); }
    Map<Holder<Attribute>, Double> values() { return values; }
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();
        public Builder add(Holder<Attribute> a) { values.put(a, a.value().getDefaultValue()); return this; }
        public Builder add(Holder<Attribute> a, double v) { values.put(a, v); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
