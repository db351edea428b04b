package com.pelvarix.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    /**
     * Read-only access to hoveredSlot. The pelvarix$ prefix keeps the accessor name from clashing
     * with other mixins on AbstractContainerScreen.
     */
    @Accessor("hoveredSlot")
    Slot pelvarix$getHoveredSlot();
}
