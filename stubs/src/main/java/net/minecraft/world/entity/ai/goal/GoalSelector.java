// Stand-in for Minecraft 1.21.1: GoalSelector, a mob's prioritized goals (kept, not run).
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;

public class GoalSelector {
    private final Map<Goal, Integer> goals = new LinkedHashMap<>();
    public GoalSelector() { }
    public void addGoal(int priority, Goal goal) { goals.put(goal, priority); }
    public void removeGoal(Goal goal) { goals.remove(goal); }
    public void removeAllGoals(Predicate<Goal> filter) { goals.keySet().removeIf(filter); }
    public Set<Goal> getAvailableGoals() { return goals.keySet(); }
    /**
     * Empty here, whereas the game's starts, ticks and stops goals.
     */
    public void tick() { }
}
