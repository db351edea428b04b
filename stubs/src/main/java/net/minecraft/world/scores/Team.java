// Stand-in for Minecraft 1.21.1: Team, the common view of a scoreboard team.
package net.minecraft.world.scores;

import java.util.Collection;
import net.minecraft.ChatFormatting;

public abstract class Team {
    public boolean isAlliedTo(Team other) { return other == this; }
    public abstract String getName();
    public abstract boolean isAllowFriendlyFire();
    public abstract boolean canSeeFriendlyInvisibles();
    public abstract ChatFormatting getColor();
    public abstract Collection<String> getPlayers();
    public abstract Visibility getNameTagVisibility();
    public abstract CollisionRule getCollisionRule();

    /**
     * Unlike Minecraft's, these enums give their constants no serialized name or id.
     */
    public enum Visibility { ALWAYS, NEVER, HIDE_FOR_OTHER_TEAMS, HIDE_FOR_OWN_TEAM }
    public enum CollisionRule { ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM }
}
