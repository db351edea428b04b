// Stand-in for Minecraft 1.21.1: MobCategory, the spawn group of an entity type.
package net.minecraft.world.entity;

/**
 * Unlike Minecraft's, these categories carry no persistence flag or despawn distances.
 */
public enum MobCategory {
    MONSTER("monster", 70, false), CREATURE("creature", 10, true), AMBIENT("ambient", 15, true),
    AXOLOTLS("axolotls", 5, true), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true),
    WATER_CREATURE("water_creature", 5, true), WATER_AMBIENT("water_ambient", 20, true), MISC("misc", -1, true);
    private final String name;
    private final int max;
    private final boolean friendly;
    MobCategory(String name, int max, boolean friendly) { this.name = name; this.max = max; this.friendly = friendly; }
    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public int getMaxInstancesPerChunk() { return max; }
    public boolean isFriendly() { return friendly; }
}
