/*
 * On the logical server, while a zombie game is running, clears the main hand and off hand of
 * round enemies when they join a level and after every tick. Trial enemies lose any held item.
 * Other round enemies lose only items whose registry namespace matches one of the two namespaces
 * named in the code. Every round enemy that is a Mob also has loot pickup turned off.
 */
package com.pelvarix;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class ZombieInstrumentCompatibility {
    private ZombieInstrumentCompatibility() {
    }

    /**
     * LOWEST priority runs this after other join handlers, so equipment they hand out is already
     * present.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        stripInstruments(living);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide()) return;
        stripInstruments(living);
    }

    private static void stripInstruments(LivingEntity living) {
        // Entities outside a running game, or that are not round enemies, are left untouched.
        if (!ZombieLobbyManager.isGameInProgress()) return;
        if (!RoundEnemySpawnManager.isAnyRoundEnemy(living)) return;
        if (living instanceof Mob mob) {
            // Applies to every round-enemy Mob, even one holding nothing, so it cannot pick up
            // items again.
            mob.setCanPickUpLoot(false);
        }

        boolean trialEnemy = TrialManager.isTrialEnemy(living);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            ItemStack item = living.getItemBySlot(slot);
            if (item.isEmpty()) continue;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item.getItem());
            // Trial enemies match on any item. Other enemies match only when the registry key
            // exists and has one of the two namespaces.
            if (trialEnemy || (key != null && ("immersive_melodies".equals(key.getNamespace())
                    || "immersivemelodies".equals(key.getNamespace())))) {
                living.setItemSlot(slot, ItemStack.EMPTY);
                if (living instanceof Mob mob) {
                    // Once the slot is empty, a zero drop chance means this slot drops nothing on
                    // death.
                    mob.setDropChance(slot, 0.0F);
                }
            }
        }
    }
}
