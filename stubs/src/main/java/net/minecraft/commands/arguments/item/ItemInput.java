// Stand-in for Minecraft 1.21.1: a parsed item (no component patch) that makes stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private static final Dynamic2CommandExceptionType ERROR_STACK_TOO_BIG = new Dynamic2CommandExceptionType(
            (item, max) -> new LiteralMessage("Can't give more than " + max + " of " + item));
    private final Item item;

    public ItemInput(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (!allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw ERROR_STACK_TOO_BIG.create(serialize(), stack.getMaxStackSize());
        }
        return stack;
    }

    /**
     * Gives the bare id, while Minecraft's serialize also appends any components.
     */
    public String serialize() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(item));
    }
}
