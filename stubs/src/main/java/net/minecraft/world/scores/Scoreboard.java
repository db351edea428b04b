// Stand-in for Minecraft 1.21.1: Scoreboard, the teams and objectives of a world.
package net.minecraft.world.scores;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new HashMap<>();

    public PlayerTeam getPlayerTeam(String name) { return teamsByName.get(name); }
    public PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }
    /**
     * Drops the team and its memberships but fires no removal callback, which the game's
     * scoreboard does.
     */
    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        for (String p : team.getPlayers()) teamsByPlayer.remove(p);
        team.getPlayers().clear();
    }
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != null) removePlayerFromTeam(player);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }
    public boolean removePlayerFromTeam(String player) {
        PlayerTeam team = getPlayersTeam(player);
        if (team == null) return false;
        removePlayerFromTeam(player, team);
        return true;
    }
    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
    public Collection<String> getTeamNames() { return teamsByName.keySet(); }
    public Collection<PlayerTeam> getPlayerTeams() { return teamsByName.values(); }

    public Objective getObjective(String name) { return objectives.get(name); }
    /**
     * Ignores displayAutoUpdate and numberFormat; the game passes both to the new Objective.
     */
    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType,
                                  boolean displayAutoUpdate, Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, criteria, displayName, renderType);
        objectives.put(name, o);
        return o;
    }
    /**
     * Removes the objective and its scores only; the game also clears any display slot showing it
     * and calls its objective-removed hook.
     */
    public void removeObjective(Objective o) { objectives.remove(o.getName()); for (Map<Objective, Integer> m : scores.values()) m.remove(o); }
    public Collection<Objective> getObjectives() { return objectives.values(); }
    public Collection<String> getObjectiveNames() { return objectives.keySet(); }
    /** Host-side score access (the real game goes through ScoreHolder/ScoreAccess). */
    public int getScore(String holder, Objective o) { return scores.getOrDefault(holder, Map.of()).getOrDefault(o, 0); }
    public void setScore(String holder, Objective o, int value) { scores.computeIfAbsent(holder, k -> new HashMap<>()).put(o, value); }
    public void resetAllPlayerScores(String holder) { scores.remove(holder); }
}
