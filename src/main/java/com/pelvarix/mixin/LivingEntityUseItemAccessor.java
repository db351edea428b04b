package com.pelvarix.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin generates both bodies. Reads and writes go straight to useItemRemaining.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityUseItemAccessor {
    @Accessor("useItemRemaining")
    int pelvarix$getUseItemRemaining();

    @Accessor("useItemRemaining")
    void pelvarix$setUseItemRemaining(int value);
}
