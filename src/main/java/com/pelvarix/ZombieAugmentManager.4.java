package com.pelvarix;
import com.pelvarix.config.ZombiesConfig;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Holds static lookups only and is never instantiated as an object by the shown code. Every answer
 * comes from the live ZombiesConfig values, so this class keeps no state of its own.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieAugmentManager {

    /**
     * Decides whether a single augment may take effect right now. A true result needs two things:
     * the global augment switch must be on, and that augment's own flag must be on. Values are
     * read through get() on every call and nothing is cached here, so a config change shows up on
     * the next call. Returns false for null rather than throwing, so callers can pass an optional
     * or unresolved id without checking it first.
     */
    public static boolean isEnabled(AugmentId augment) {
        // The null test has to come before the switch, because a switch on a null enum throws
        // NullPointerException. The global switch overrides every per-augment flag. If
        // augmentsEnabled is false, the result is false even when, for example,
        // augmentDeadshotMajorPointBlankEnabled is true.
        if (augment == null || !ZombiesConfig.INSTANCE.augmentsEnabled.get()) {
            return false;
        }
        ZombiesConfig c = ZombiesConfig.INSTANCE;
        // This switch expression has no default branch, so the compiler requires a case for every
        // AugmentId constant. Adding a constant without mapping it here stops the build instead of
        // silently returning false. Keep it that way, so a new augment cannot go live without a
        // config flag. If AugmentId gains a constant but this class is not recompiled, an
        // unmatched value fails at runtime instead of being treated as disabled.
        return switch (augment) {
            // Cases are grouped by perk, each with three MAJOR and then three MINOR entries. Each
            // case must point at the flag of its own perk and tier. Copying a neighbouring line
            // and forgetting to change the field name still compiles, but it ties two augments to
            // one toggle.
            case JUGGERNOG_MAJOR_EXTRA_HEARTS -> c.augmentJuggernogMajorExtraHeartsEnabled.get();
            case JUGGERNOG_MAJOR_HEAVY_REGEN -> c.augmentJuggernogMajorHeavyRegenEnabled.get();
            case JUGGERNOG_MAJOR_LAST_STAND -> c.augmentJuggernogMajorLastStandEnabled.get();
            case JUGGERNOG_MINOR_LOW_HEALTH_DAMAGE -> c.augmentJuggernogMinorLowHealthDamageEnabled.get();
            case JUGGERNOG_MINOR_DAMAGE_REDUCTION -> c.augmentJuggernogMinorDamageReductionEnabled.get();
            case JUGGERNOG_MINOR_LOW_HEALTH_RESISTANCE -> c.augmentJuggernogMinorLowHealthResistanceEnabled.get();
            case SPEED_COLA_MAJOR_RELOAD_MOVE -> c.augmentSpeedColaMajorReloadMoveEnabled.get();
            case SPEED_COLA_MAJOR_FIELD_RECHARGE -> c.augmentSpeedColaMajorFieldRechargeEnabled.get();
            case SPEED_COLA_MAJOR_RELOAD_SPEED -> c.augmentSpeedColaMajorReloadSpeedEnabled.get();
            // The config field names do not always follow the enum names, so the pairing cannot be
            // derived mechanically. Here BOX_SPEED reads the MysteryBoxSpeed flag. Check the field
            // name itself when renaming either side.
            case SPEED_COLA_MINOR_BOX_SPEED -> c.augmentSpeedColaMinorMysteryBoxSpeedEnabled.get();
            case SPEED_COLA_MINOR_WEAPON_SWAP -> c.augmentSpeedColaMinorWeaponSwapEnabled.get();
            case SPEED_COLA_MINOR_RELOAD_REFUND -> c.augmentSpeedColaMinorReloadRefundEnabled.get();
            case VULTURE_AID_MAJOR_EQUIPMENT_DROPS -> c.augmentVultureAidMajorEquipmentDropsEnabled.get();
            case VULTURE_AID_MAJOR_CLOUD_FIELD_RECHARGE -> c.augmentVultureAidMajorCloudFieldRechargeEnabled.get();
            case VULTURE_AID_MAJOR_WONDER_AMMO -> c.augmentVultureAidMajorWonderAmmoEnabled.get();
            case VULTURE_AID_MINOR_PICKUP_REACH -> c.augmentVultureAidMinorPickupReachEnabled.get();
            case VULTURE_AID_MINOR_CRITICAL_SALVAGE -> c.augmentVultureAidMinorCriticalSalvageEnabled.get();
            case VULTURE_AID_MINOR_LARGE_POINTS -> c.augmentVultureAidMinorLargePointsEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_ARC -> c.augmentElectricCherryMajorArcEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_CLIP_KILLS -> c.augmentElectricCherryMajorClipKillsEnabled.get();
            case ELECTRIC_CHERRY_MAJOR_CONDUCTIVE -> c.augmentElectricCherryMajorConductiveEnabled.get();
            case ELECTRIC_CHERRY_MINOR_STUN_DURATION -> c.augmentElectricCherryMinorStunDurationEnabled.get();
            case ELECTRIC_CHERRY_MINOR_RETALIATORY_STUN -> c.augmentElectricCherryMinorRetaliatoryStunEnabled.get();
            case ELECTRIC_CHERRY_MINOR_STATIC_FIELD -> c.augmentElectricCherryMinorStaticFieldEnabled.get();
            case DOUBLE_TAP_MAJOR_EXECUTE -> c.augmentDoubleTapMajorExecuteEnabled.get();
            // This is another mismatch between names: CONSECUTIVE reads the ConsecutiveHits flag.
            case DOUBLE_TAP_MAJOR_CONSECUTIVE -> c.augmentDoubleTapMajorConsecutiveHitsEnabled.get();
            case DOUBLE_TAP_MAJOR_FOURTH_BULLET -> c.augmentDoubleTapMajorFourthBulletEnabled.get();
            case DOUBLE_TAP_MINOR_AMMO_CONSERVE -> c.augmentDoubleTapMinorAmmoConserveEnabled.get();
            case DOUBLE_TAP_MINOR_DOUBLE_KILL_REFILL -> c.augmentDoubleTapMinorDoubleKillRefillEnabled.get();
            case DOUBLE_TAP_MINOR_FIRE_RATE -> c.augmentDoubleTapMinorFireRateEnabled.get();
            case PHD_MAJOR_SLIDE_EXPLOSION -> c.augmentPhdMajorSlideExplosionEnabled.get();
            case PHD_MAJOR_DIVE_BOMB -> c.augmentPhdMajorDiveBombEnabled.get();
            case PHD_MAJOR_BULL_RUSH -> c.augmentPhdMajorBullRushEnabled.get();
            case PHD_MINOR_EXPLOSION_POWER -> c.augmentPhdMinorExplosionPowerEnabled.get();
            case PHD_MINOR_SLIDE_BOOST -> c.augmentPhdMinorSlideBoostEnabled.get();
            case PHD_MINOR_EXPLOSION_RADIUS -> c.augmentPhdMinorExplosionRadiusEnabled.get();
            case QUICK_REVIVE_MAJOR_PERK_PRESERVE -> c.augmentQuickReviveMajorPerkPreserveEnabled.get();
            case QUICK_REVIVE_MAJOR_DOWNED_SUPPORT -> c.augmentQuickReviveMajorDownedSupportEnabled.get();
            case QUICK_REVIVE_MAJOR_REVIVE_SLOW -> c.augmentQuickReviveMajorReviveSlowEnabled.get();
            case QUICK_REVIVE_MINOR_POST_REVIVE_SPEED -> c.augmentQuickReviveMinorPostReviveSpeedEnabled.get();
            case QUICK_REVIVE_MINOR_EXTRA_SELF_REVIVE -> c.augmentQuickReviveMinorExtraSelfReviveEnabled.get();
            case QUICK_REVIVE_MINOR_HEAL_REVIVER -> c.augmentQuickReviveMinorHealReviverEnabled.get();
            // RETALIATION_AAT reads a flag with no Aat in its name, while the MATCH_WEAPON_AAT
            // case below it keeps the suffix.
            case ELEMENTAL_POP_MAJOR_RETALIATION_AAT -> c.augmentElementalPopMajorRetaliationEnabled.get();
            case ELEMENTAL_POP_MAJOR_MATCH_WEAPON_AAT -> c.augmentElementalPopMajorMatchWeaponAatEnabled.get();
            case ELEMENTAL_POP_MAJOR_DOUBLE_AAT -> c.augmentElementalPopMajorDoubleAatEnabled.get();
            case ELEMENTAL_POP_MINOR_COOLDOWNS -> c.augmentElementalPopMinorCooldownsEnabled.get();
            case ELEMENTAL_POP_MINOR_EQUIPMENT_KILLS -> c.augmentElementalPopMinorEquipmentKillsEnabled.get();
            case ELEMENTAL_POP_MINOR_SLIDE_COOLDOWN -> c.augmentElementalPopMinorSlideCooldownEnabled.get();
            case WIDOWS_WINE_MAJOR_SPIDER -> c.augmentWidowsWineMajorSpiderEnabled.get();
            case WIDOWS_WINE_MAJOR_SLOW_FIELD -> c.augmentWidowsWineMajorSlowFieldEnabled.get();
            case WIDOWS_WINE_MAJOR_EQUIPMENT_SLOW -> c.augmentWidowsWineMajorEquipmentSlowEnabled.get();
            case WIDOWS_WINE_MINOR_STUN_DURATION -> c.augmentWidowsWineMinorStunDurationEnabled.get();
            case WIDOWS_WINE_MINOR_DROP_CHANCE -> c.augmentWidowsWineMinorDropChanceEnabled.get();
            case WIDOWS_WINE_MINOR_EXTRA_GRENADE -> c.augmentWidowsWineMinorExtraGrenadeEnabled.get();
            case BLOOD_WOLF_MAJOR_BLEED -> c.augmentBloodWolfMajorBleedEnabled.get();
            case BLOOD_WOLF_MAJOR_BABY_WOLVES -> c.augmentBloodWolfMajorBabyWolvesEnabled.get();
            case BLOOD_WOLF_MAJOR_LIFE_MEND -> c.augmentBloodWolfMajorLifeMendEnabled.get();
            case BLOOD_WOLF_MINOR_ENRAGED -> c.augmentBloodWolfMinorEnragedEnabled.get();
            case BLOOD_WOLF_MINOR_FEWER_KILLS -> c.augmentBloodWolfMinorFewerKillsEnabled.get();
            case BLOOD_WOLF_MINOR_PICKUPS -> c.augmentBloodWolfMinorPickupsEnabled.get();
            case DEADSHOT_MAJOR_HEADSHOT_DAMAGE -> c.augmentDeadshotMajorHeadshotDamageEnabled.get();
            case DEADSHOT_MAJOR_FULL_HEALTH_CRIT -> c.augmentDeadshotMajorFullHealthCritEnabled.get();
            case DEADSHOT_MAJOR_POINT_BLANK -> c.augmentDeadshotMajorPointBlankEnabled.get();
            case DEADSHOT_MINOR_POINT_BLANK_SPEED -> c.augmentDeadshotMinorPointBlankSpeedEnabled.get();
            case DEADSHOT_MINOR_LONG_RANGE -> c.augmentDeadshotMinorLongRangeEnabled.get();
            case DEADSHOT_MINOR_RECOIL -> c.augmentDeadshotMinorRecoilEnabled.get();
            case MULE_KICK_MAJOR_EQUIPMENT_KEEP -> c.augmentMuleKickMajorEquipmentKeepEnabled.get();
            case MULE_KICK_MAJOR_EXTRA_MELEE -> c.augmentMuleKickMajorExtraMeleeEnabled.get();
            case MULE_KICK_MAJOR_PAP_CHAIN -> c.augmentMuleKickMajorPapChainEnabled.get();
            case MULE_KICK_MINOR_PERK_REFUND -> c.augmentMuleKickMinorPerkRefundEnabled.get();
            case MULE_KICK_MINOR_SWAP_SPEED -> c.augmentMuleKickMinorSwapSpeedEnabled.get();
            case MULE_KICK_MINOR_RESERVE_CLIP -> c.augmentMuleKickMinorReserveClipEnabled.get();
            case MELEE_MACCHIATO_MAJOR_HEAL -> c.augmentMeleeMacchiatoMajorHealEnabled.get();
            case MELEE_MACCHIATO_MAJOR_SWEEP -> c.augmentMeleeMacchiatoMajorSweepEnabled.get();
            case MELEE_MACCHIATO_MAJOR_BLEED -> c.augmentMeleeMacchiatoMajorBleedEnabled.get();
            case MELEE_MACCHIATO_MINOR_KILL_POINTS -> c.augmentMeleeMacchiatoMinorKillPointsEnabled.get();
            case MELEE_MACCHIATO_MINOR_RELOAD -> c.augmentMeleeMacchiatoMinorReloadEnabled.get();
            case MELEE_MACCHIATO_MINOR_DAMAGE -> c.augmentMeleeMacchiatoMinorDamageEnabled.get();
            case STAMIN_UP_MAJOR_SPRINT_FIRE -> c.augmentStaminUpMajorSprintFireEnabled.get();
            case STAMIN_UP_MAJOR_CHARGED_SLIDE -> c.augmentStaminUpMajorChargedSlideEnabled.get();
            case STAMIN_UP_MAJOR_DAMAGE_SPRINT -> c.augmentStaminUpMajorDamageSprintEnabled.get();
            case STAMIN_UP_MINOR_EQUIPMENT_SPEED -> c.augmentStaminUpMinorEquipmentSpeedEnabled.get();
            case STAMIN_UP_MINOR_SLIDE_SPEED -> c.augmentStaminUpMinorSlideSpeedEnabled.get();
            case STAMIN_UP_MINOR_SPRINT_RESISTANCE -> c.augmentStaminUpMinorSprintResistanceEnabled.get();
            case WISP_TEA_MAJOR_HEALING_ORB -> c.augmentWispTeaMajorHealingOrbEnabled.get();
            case WISP_TEA_MAJOR_DECOY_ORB -> c.augmentWispTeaMajorDecoyOrbEnabled.get();
            case WISP_TEA_MAJOR_REVIVE_ORB -> c.augmentWispTeaMajorReviveOrbEnabled.get();
            case WISP_TEA_MINOR_DURATION -> c.augmentWispTeaMinorDurationEnabled.get();
            case WISP_TEA_MINOR_COOLDOWN -> c.augmentWispTeaMinorCooldownEnabled.get();
            case WISP_TEA_MINOR_PICKUPS -> c.augmentWispTeaMinorPickupsEnabled.get();
            case FIREWORKS_MAJOR_TURRET -> c.augmentFireworksMajorTurretEnabled.get();
            case FIREWORKS_MAJOR_FLARES -> c.augmentFireworksMajorFlaresEnabled.get();
            case FIREWORKS_MAJOR_WHEELS -> c.augmentFireworksMajorWheelsEnabled.get();
            case FIREWORKS_MINOR_DURATION -> c.augmentFireworksMinorDurationEnabled.get();
            case FIREWORKS_MINOR_COOLDOWN -> c.augmentFireworksMinorCooldownEnabled.get();
            case FIREWORKS_MINOR_DAMAGE -> c.augmentFireworksMinorDamageEnabled.get();
            case TURNED_MAJOR_EXPLOSIVE -> c.augmentTurnedMajorExplosiveEnabled.get();
            case TURNED_MAJOR_TOXIC_CLOUD -> c.augmentTurnedMajorToxicCloudEnabled.get();
            case TURNED_MAJOR_SPREAD -> c.augmentTurnedMajorSpreadEnabled.get();
            case TURNED_MINOR_ROTTEN_FLESH -> c.augmentTurnedMinorRottenFleshEnabled.get();
            case TURNED_MINOR_DAMAGE -> c.augmentTurnedMinorDamageEnabled.get();
            case TURNED_MINOR_COOLDOWN -> c.augmentTurnedMinorCooldownEnabled.get();
            case LIGHT_MEND_MAJOR_DAMAGE_TRAIL -> c.augmentLightMendMajorDamageTrailEnabled.get();
            case LIGHT_MEND_MAJOR_BUFF -> c.augmentLightMendMajorBuffEnabled.get();
            case LIGHT_MEND_MAJOR_EMERGENCY_HEAL -> c.augmentLightMendMajorEmergencyHealEnabled.get();
            case LIGHT_MEND_MINOR_HEAL -> c.augmentLightMendMinorHealEnabled.get();
            case LIGHT_MEND_MINOR_SPEED -> c.augmentLightMendMinorSpeedEnabled.get();
            case LIGHT_MEND_MINOR_DOUBLE_ORB -> c.augmentLightMendMinorDoubleOrbEnabled.get();
            case BLAST_FURNACE_MAJOR_DEATH_EXPLOSION -> c.augmentBlastFurnaceMajorDeathExplosionEnabled.get();
            case BLAST_FURNACE_MAJOR_FIRE_POOL -> c.augmentBlastFurnaceMajorFirePoolEnabled.get();
            case BLAST_FURNACE_MAJOR_BURN_VULNERABILITY -> c.augmentBlastFurnaceMajorBurnVulnerabilityEnabled.get();
            case BLAST_FURNACE_MINOR_DURATION -> c.augmentBlastFurnaceMinorDurationEnabled.get();
            case BLAST_FURNACE_MINOR_SPREAD -> c.augmentBlastFurnaceMinorSpreadEnabled.get();
            case BLAST_FURNACE_MINOR_DAMAGE -> c.augmentBlastFurnaceMinorDamageEnabled.get();
            case CRYO_FREEZE_MAJOR_VULNERABILITY -> c.augmentCryoFreezeMajorVulnerabilityEnabled.get();
            case CRYO_FREEZE_MAJOR_LINGERING_SLOW -> c.augmentCryoFreezeMajorLingeringSlowEnabled.get();
            case CRYO_FREEZE_MAJOR_SHATTER -> c.augmentCryoFreezeMajorShatterEnabled.get();
            case CRYO_FREEZE_MINOR_THAW_DAMAGE -> c.augmentCryoFreezeMinorThawDamageEnabled.get();
            case CRYO_FREEZE_MINOR_DURATION -> c.augmentCryoFreezeMinorDurationEnabled.get();
            case CRYO_FREEZE_MINOR_CHANCE -> c.augmentCryoFreezeMinorChanceEnabled.get();
            case DEAD_WIRE_MAJOR_LIGHTNING_STRIKE -> c.augmentDeadWireMajorLightningStrikeEnabled.get();
            case DEAD_WIRE_MAJOR_ELECTRIC_ORB -> c.augmentDeadWireMajorElectricOrbEnabled.get();
            case DEAD_WIRE_MAJOR_FIELD_RECHARGE -> c.augmentDeadWireMajorFieldRechargeEnabled.get();
            case DEAD_WIRE_MINOR_STUN_DURATION -> c.augmentDeadWireMinorStunDurationEnabled.get();
            case DEAD_WIRE_MINOR_DAMAGE -> c.augmentDeadWireMinorDamageEnabled.get();
            case DEAD_WIRE_MINOR_COOLDOWN -> c.augmentDeadWireMinorCooldownEnabled.get();
        };
    }

}
