// Stand-in for Minecraft 1.21.1: PlayerTeam, a named scoreboard team of entries.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName, prefix = Component.empty(), suffix = Component.empty();
    private boolean allowFriendlyFire = true, seeFriendlyInvisibles = true;
    private ChatFormatting color = ChatFormatting.RESET;
    private Visibility nameTagVisibility = Visibility.ALWAYS, deathMessageVisibility = Visibility.ALWAYS;
    private CollisionRule collisionRule = CollisionRule.ALWAYS;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }
    public Scoreboard getScoreboard() { return scoreboard; }
    @Override public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    /**
     * Accepts null and reports nothing; the game's setter throws IllegalArgumentException on null
     * and calls the scoreboard's team-changed hook.
     */
    public void setDisplayName(Component c) { displayName = c; }
    public void setPlayerPrefix(Component c) { prefix = c == null ? Component.empty() : c; }
    public Component getPlayerPrefix() { return prefix; }
    public void setPlayerSuffix(Component c) { suffix = c == null ? Component.empty() : c; }
    public Component getPlayerSuffix() { return suffix; }
    @Override public Collection<String> getPlayers() { return players; }
    public MutableComponent getFormattedName(Component name) { return Component.empty().append(prefix).append(name).append(suffix).withStyle(color); }
    @Override public boolean isAllowFriendlyFire() { return allowFriendlyFire; }
    /**
     * This and the other setters here only store the value; the game's setters notify the
     * scoreboard that the team changed.
     */
    public void setAllowFriendlyFire(boolean v) { allowFriendlyFire = v; }
    @Override public boolean canSeeFriendlyInvisibles() { return seeFriendlyInvisibles; }
    public void setSeeFriendlyInvisibles(boolean v) { seeFriendlyInvisibles = v; }
    @Override public Visibility getNameTagVisibility() { return nameTagVisibility; }
    public void setNameTagVisibility(Visibility v) { nameTagVisibility = v; }
    public Visibility getDeathMessageVisibility() { return deathMessageVisibility; }
    public void setDeathMessageVisibility(Visibility v) { deathMessageVisibility = v; }
    @Override public CollisionRule getCollisionRule() { return collisionRule; }
    public void setCollisionRule(CollisionRule r) { collisionRule = r; }
    @Override public ChatFormatting getColor() { return color; }
    public void setColor(ChatFormatting c) { color = c; }
}
