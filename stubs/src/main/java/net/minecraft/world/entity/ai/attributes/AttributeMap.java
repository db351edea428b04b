// Stand-in for Minecraft 1.21.1: AttributeMap, all attribute instances of one living entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new HashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (Holder<Attribute> a : supplier.values().keySet()) getInstance(a);
    }

    /** Instances are made on first use (with the type's default or the attribute's default), so lookups never miss. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // An attribute the type lacks still gets an instance here, built on the attribute's
        // default, where Minecraft returns null from getInstance and throws from getValue.
        return instances.computeIfAbsent(attribute, a -> {
            AttributeInstance inst = new AttributeInstance(a, dirty::add);
            inst.setBaseValue(supplier.getBaseValue(a));
            dirty.remove(inst);
            return inst;
        });
    }
    public boolean hasAttribute(Holder<Attribute> a) { return instances.containsKey(a) || supplier.hasAttribute(a); }
    public boolean hasModifier(Holder<Attribute> a, ResourceLocation id) { AttributeInstance i = instances.get(a); return i != null && i.hasModifier(id); }
    public double getValue(Holder<Attribute> a) { return getInstance(a).getValue(); }
    public double getBaseValue(Holder<Attribute> a) { return getInstance(a).getBaseValue(); }
    public double getModifierValue(Holder<Attribute> a, ResourceLocation id) { AttributeModifier m = getInstance(a).getModifier(id); return m == null ? 0 : m.amount(); }
    public Collection<AttributeInstance> getSyncableAttributes() { return instances.values().stream().filter(i -> i.getAttribute().value().isClientSyncable()).toList(); }
    public Set<AttributeInstance> getDirtyAttributes() { return dirty; }
    public void assignAllValues(AttributeMap other) { for (AttributeInstance i : other.instances.values()) getInstance(i.getAttribute()).replaceFrom(i); }
    public void assignBaseValues(AttributeMap other) { for (AttributeInstance i : other.instances.values()) getInstance(i.getAttribute()).setBaseValue(i.getBaseValue()); }
}
