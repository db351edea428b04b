// Stand-in for Minecraft 1.21.1: the vanilla /give <targets> <item> [count] command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static final int MAX_ALLOWED_ITEMSTACKS = 100;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                        EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> giveItem(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"),
                                                IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int giveItem(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        ItemStack probe = item.createItemStack(1, false);
        int maxStack = probe.getMaxStackSize();
        int limit = maxStack * MAX_ALLOWED_ITEMSTACKS;
        if (count > limit) {
            source.sendFailure(Component.literal("Can't give more than " + limit + " of " + item.serialize()));
            return 0;
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int size = Math.min(maxStack, left);
                left -= size;
                ItemStack stack = item.createItemStack(size, false);
                player.getInventory().add(stack);
                // Only the leftover is dropped, and plainly, where Minecraft also gives a full
                // pickup a sound and a fake item, and gives a leftover drop no pickup delay and
                // the player as target.
                if (!stack.isEmpty()) {
                    player.drop(stack, false, false);
                }
            }
        }
        String shown = "[" + probe.getHoverName().getString() + "]";
        if (targets.size() == 1) {
            ServerPlayer target = targets.iterator().next();
            source.sendSuccess(() -> Component.literal("Gave " + count + " " + shown + " to " + target.getName().getString()), true);
        } else {
            source.sendSuccess(() -> Component.literal("Gave " + count + " " + shown + " to " + targets.size() + " players"), true);
        }
        return targets.size();
    }
}
