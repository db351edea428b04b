/*
 * Plain data holder for one entity id's round spawn settings: an enabled flag, a base weight and a
 * per-round weight, a minimum round, a speed multiplier, a flag for base stats, and start and max
 * values for speed, health and damage.
 */
package com.pelvarix.config;

public class RoundEnemySpawnData {
    public String entityId = "";
    public boolean enabled = true;
    public double baseWeight = 1.0D;
    public double weightPerRound = 0.0D;
    public int minimumRound = 1;
    public double speedMultiplier = 1.0D;
    public boolean useBaseStats = true;
    /**
     * All six start and max stat values default to -1.0, and useBaseStats defaults to true.
     */
    public double startSpeed = -1.0D;
    public double startHealth = -1.0D;
    public double startDamage = -1.0D;
    public double maxSpeed = -1.0D;
    public double maxHealth = -1.0D;
    public double maxDamage = -1.0D;

    public RoundEnemySpawnData() {
    }

    /**
     * Sets every field from its argument except speedMultiplier, which is always reset to 1.0.
     */
    public RoundEnemySpawnData(
            String entityId,
            boolean enabled,
            double baseWeight,
            double weightPerRound,
            int minimumRound,
            boolean useBaseStats,
            double startSpeed,
            double startHealth,
            double startDamage,
            double maxSpeed,
            double maxHealth,
            double maxDamage
    ) {
        this.entityId = entityId;
        this.enabled = enabled;
        this.baseWeight = baseWeight;
        this.weightPerRound = weightPerRound;
        this.minimumRound = minimumRound;
        this.useBaseStats = useBaseStats;
        this.startSpeed = startSpeed;
        this.startHealth = startHealth;
        this.startDamage = startDamage;
        this.maxSpeed = maxSpeed;
        this.maxHealth = maxHealth;
        this.maxDamage = maxDamage;
        this.speedMultiplier = 1.0D;
    }
}
