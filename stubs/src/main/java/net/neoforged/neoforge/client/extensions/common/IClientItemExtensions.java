// Stand-in for NeoForge 21.1: client-side rendering hooks an item may provide.
package net.neoforged.neoforge.client.extensions.common;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    /** Host side: extensions registered per item (none unless a mod registers some). */
    Map<Item, IClientItemExtensions> REGISTERED = new IdentityHashMap<>();

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    static IClientItemExtensions of(Item item) {
        return REGISTERED.getOrDefault(item, DEFAULT);
    }

    /** Stand-in: the real return type is BlockEntityWithoutLevelRenderer, which the stand-in client does not model; null = none. */
    default Object getCustomRenderer() {
        return null;
    }
}
