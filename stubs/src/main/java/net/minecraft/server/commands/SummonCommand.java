// Stand-in for Minecraft 1.21.1: the vanilla /summon <entity> [<x> <y> <z>] [<nbt>] command (coordinates may be ~ relative).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").requires(source -> source.hasPermission(2))
                .then(Commands.argument("entity", StringArgumentType.greedyString())
                        .executes(c -> spawn(c.getSource(), StringArgumentType.getString(c, "entity").split(" ", 5)))));
    }

    private static int spawn(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        EntityType<?> type = EntityType.byString(args[0]).orElse(null);
        Entity entity = type == null ? null : type.create(source.getLevel());
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        Vec3 at = source.getPosition();
        // Unlike Minecraft, which rejects the command, one or two numbers after the type are
        // ignored here and the source's position is used; ^ coordinates are not parsed.
        if (args.length >= 4) at = new Vec3(coordinate(args[1], at.x), coordinate(args[2], at.y), coordinate(args[3], at.z));
        if (args.length == 5) {
            CompoundTag tag = entity.saveWithoutId(new CompoundTag());
            tag.merge(TagParser.parseTag(args[4]));
            entity.load(tag);
        }
        entity.moveTo(at.x, at.y, at.z, entity.getYRot(), entity.getXRot());
        // Mobs get no finalizeSpawn here, unlike Minecraft.
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);
        return 1;
    }

    private static double coordinate(String text, double origin) {
        return text.startsWith("~") ? origin + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0) : Double.parseDouble(text);
    }
}
