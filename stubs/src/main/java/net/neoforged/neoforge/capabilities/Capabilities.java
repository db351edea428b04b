// Stand-in for NeoForge 21.1: the capabilities NeoForge defines.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    /**
     * Only the entity handlers here; NeoForge's ItemHandler also has BLOCK and ITEM.
     */
    public static final class ItemHandler {
        public static final EntityCapability<IItemHandler, Void> ENTITY =
                EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);
        public static final EntityCapability<IItemHandler, Direction> ENTITY_AUTOMATION =
                EntityCapability.create(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler_automation"), IItemHandler.class, Direction.class);

        private ItemHandler() {
        }
    }
}
