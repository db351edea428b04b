// Stand-in for Minecraft 1.21.1: the vanilla /time set <day|noon|night|midnight|ticks> command.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var set = Commands.literal("set").then(Commands.argument("time", IntegerArgumentType.integer(0))
                .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))));
        Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000)
                .forEach((name, ticks) -> set.then(Commands.literal(name).executes(c -> setTime(c.getSource(), ticks))));
        dispatcher.register(Commands.literal("time").requires(source -> source.hasPermission(2)).then(set));
    }

    private static int setTime(CommandSourceStack source, int time) {
        // Only the source's level is set here; Minecraft sets the time of every level.
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }
}
