// Stand-in for Minecraft 1.21.1: CombatRules, the armor formula (no armor-effectiveness enchantments here).
package net.minecraft.world.damagesource;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float reduced = Mth.clamp(armor - damage / (2.0f + toughness / 4.0f), armor * 0.2f, 20.0f);
        return damage * (1.0f - reduced / 25.0f);
    }
}
