package com.pelvarix.mixin;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin generates both bodies. Reads and writes go straight to field_6222.
 */
@Mixin(class_1309.class)
public interface LivingEntityUseItemAccessor {
    @Accessor("field_6222")
    int pelvarix$getUseItemRemaining();

    @Accessor("field_6222")
    void pelvarix$setUseItemRemaining(int value);
}
