// Stand-in for Minecraft 1.21.1: ObjectiveCriteria, what a scoreboard objective counts.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false);
    public static final ObjectiveCriteria DEATH_COUNT = new ObjectiveCriteria("deathCount", false);
    public static final ObjectiveCriteria KILL_COUNT_ALL = new ObjectiveCriteria("totalKillCount", false);
    public static final ObjectiveCriteria HEALTH = new ObjectiveCriteria("health", true);
    private final String name;
    private final boolean readOnly;
    public ObjectiveCriteria(String name, boolean readOnly) { this.name = name; this.readOnly = readOnly; }
    public String getName() { return name; }
    public boolean isReadOnly() { return readOnly; }
    /**
     * Always INTEGER in this stub; in Minecraft HEALTH defaults to HEARTS.
     */
    public RenderType getDefaultRenderType() { return RenderType.INTEGER; }

    public enum RenderType { INTEGER, HEARTS }
}
