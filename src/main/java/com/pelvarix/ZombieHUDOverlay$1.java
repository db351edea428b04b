/*
 * Builds lookup tables for four enums: AlternateAmmoType, FieldUpgradeType,
 * PowerupTimerClientData.TimerType and PowerupTimerClientData.InstantType. Each table is indexed
 * by a constant's ordinal and holds a fixed case number starting at 1. A constant that is not
 * listed keeps 0. The tables are filled once, in the static initializer when the class loads, and
 * are not changed afterwards.
 */
package com.pelvarix;

/**
 * The class has package-private access, so only classes in com.pelvarix can read these tables.
 */
class ZombieHUDOverlay$1 {
    /**
     * Each array has one slot per constant of its enum, sized from values().length at
     * initialization. That way every ordinal is a valid index.
     */
    static final int[] $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType;
    static final int[] $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType;
    static final int[] $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType;
    /**
     * This is the only table sized in its declaration. The other three are created inside the
     * static block, just before their slots are filled.
     */
    static final int[] $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType = new int[PowerupTimerClientData.InstantType.values().length];

    static {
        // Each assignment sits in its own try block. If a named constant no longer exists,
        // NoSuchFieldError is swallowed, and only that slot stays 0 instead of class loading
        // failing. For example, if NUKE were gone, the other five slots would still get 2 through
        // 6.
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.NUKE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.BONUS_POINTS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.MAX_AMMO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.FULL_POWER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.FREE_PERK.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$InstantType[PowerupTimerClientData.InstantType.PACK_A_PUNCH.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // The five timer types get case numbers 1 to 5 in the listed order, regardless of their
        // declared order in the enum.
        $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType = new int[PowerupTimerClientData.TimerType.values().length];
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType[PowerupTimerClientData.TimerType.INSTA_KILL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType[PowerupTimerClientData.TimerType.FIRE_SALE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType[PowerupTimerClientData.TimerType.DOUBLE_POINTS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType[PowerupTimerClientData.TimerType.DEATH_MACHINE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$PowerupTimerClientData$TimerType[PowerupTimerClientData.TimerType.INFINITE_AMMO.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // The eight field upgrade types are numbered 1 to 8 in the order listed here.
        $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType = new int[FieldUpgradeManager.FieldUpgradeType.values().length];
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.AETHER_SHROUD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.DARK_FLARE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.RING_OF_FIRE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.ENERGY_MINE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.HEALING_AURA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.TESLA_STORM.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.TOXIC_GROWTH.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$FieldUpgradeManager$FieldUpgradeType[FieldUpgradeManager.FieldUpgradeType.APOTHICON_SWORD.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // The six alternate ammo types are numbered 1 to 6. TURNED, which the restriction handler
        // also checks, gets 4.
        $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType = new int[TwoByTwoModelBlock.AlternateAmmoType.values().length];
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.DEAD_WIRE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.BLAST_FURNACE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.FIREWORKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.TURNED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.CRYO_FREEZE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$pelvarix$TwoByTwoModelBlock$AlternateAmmoType[TwoByTwoModelBlock.AlternateAmmoType.LIGHT_MEND.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
