// Stand-in for Minecraft 1.21.1: Attribute, a numeric property of living entities.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private boolean syncable;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public double getDefaultValue() { return defaultValue; }
    public boolean isClientSyncable() { return syncable; }
    public Attribute setSyncable(boolean v) { syncable = v; return this; }
    public double sanitizeValue(double v) { return v; }
    public String getDescriptionId() { return descriptionId; }
}
