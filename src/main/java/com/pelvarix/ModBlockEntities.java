/*
 * Creates deferred block-entity types for the mystery box and the electric trap, each valid on its
 * single block from ModRegistries. register(bus) must be called with the mod event bus so the
 * types are created during registration. The holders' get() only works after that has happened.
 * build(null) supplies no data-fixer type.
 */
package com.pelvarix;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "pelvarix");

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MysteryBoxBlockEntity>> MYSTERY_BOX =
      BLOCK_ENTITY_TYPES.register("mystery_box", () ->
          BlockEntityType.Builder.of(MysteryBoxBlockEntity::new, ModRegistries.MYSTERY_BOX.get()).build(null));

  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricTrapBlockEntity>> ELECTRIC_TRAP =
      BLOCK_ENTITY_TYPES.register("electrictrap", () ->
          BlockEntityType.Builder.of(ElectricTrapBlockEntity::new, ModRegistries.ELECTRIC_TRAP.get()).build(null));

  private ModBlockEntities() {
  }

  public static void register(IEventBus bus) {
    BLOCK_ENTITY_TYPES.register(bus);
  }
}
