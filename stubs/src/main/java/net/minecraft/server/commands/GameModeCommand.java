// Stand-in for Minecraft 1.21.1: the vanilla /gamemode <mode> [targets] command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.literal("gamemode").requires(source -> source.hasPermission(2));
        for (GameType mode : GameType.values()) {
            command.then(Commands.literal(mode.getName())
                    .executes(c -> setMode(c.getSource(), List.of(c.getSource().getPlayerOrException()), mode))
                    .then(Commands.argument("target", EntityArgument.players())
                            .executes(c -> setMode(c.getSource(), EntityArgument.getPlayers(c, "target"), mode))));
        }
        dispatcher.register(command);
    }

    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType mode) throws CommandSyntaxException {
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (!player.setGameMode(mode)) continue;
            changed++;
            if (source.getEntity() == player) {
                // Messages are fixed English text, where Minecraft sends translatable keys.
                source.sendSuccess(() -> Component.literal("Set own game mode to ").append(mode.getLongDisplayName()), true);
            } else {
                // The target is always told, where Minecraft tells it only when the
                // sendCommandFeedback game rule is on.
                player.sendSystemMessage(Component.literal("Your game mode has been updated to ").append(mode.getLongDisplayName()));
                source.sendSuccess(() -> Component.literal("Set " + player.getName().getString() + "'s game mode to ").append(mode.getLongDisplayName()), true);
            }
        }
        return changed;
    }
}
