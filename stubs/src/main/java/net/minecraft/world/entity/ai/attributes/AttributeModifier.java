// Stand-in for Minecraft 1.21.1: AttributeModifier, an id'd change applied to an attribute.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) { return id.equals(other); }

    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);
        private final String name;
        private final int id;
        Operation(String name, int id) { this.name = name; this.id = id; }
        public int id() { return id; }
        public String getSerializedName() { return name; }
    }
}
