// Stand-in for Minecraft 1.21.1: Objective, a named score column.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        this.scoreboard = scoreboard; this.name = name; this.criteria = criteria; this.displayName = displayName; this.renderType = renderType;
    }
    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public ObjectiveCriteria getCriteria() { return criteria; }
    public Component getDisplayName() { return displayName; }
    /**
     * Both setters here only store the value; the game's also notify the scoreboard that the
     * objective changed.
     */
    public void setDisplayName(Component c) { displayName = c; }
    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }
    public void setRenderType(ObjectiveCriteria.RenderType t) { renderType = t; }
}
