/*
 * Registers the operator commands under /zombies mysterybox that edit the selected map's mystery
 * box configuration: listing, adding the held item to a slot, removing a slot, setting the cost,
 * reading or setting a slot's weight, and listing spots. Every handler first builds an editing
 * context. That step refuses while a game runs or when no map is selected, and it needs a player
 * source. The handler then calls one MysteryBoxManager operation and turns its Result into
 * coloured chat feedback. The command returns 1 on success and 0 on failure.
 */
package com.pelvarix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class MysteryBoxCommand {
    private MysteryBoxCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // The permission level 2 check sits on the mysterybox node, so it covers every subcommand
        // below it. Brigadier rejects arguments outside their bounds before any handler runs: slot
        // at least 1, amount at least 0, and weight from 0 to 1,000,000.
        dispatcher.register(
                Commands.literal("zombies")
                        .then(Commands.literal("mysterybox")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("list")
                                        .executes(MysteryBoxCommand::list))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(1))
                                                .executes(MysteryBoxCommand::add)))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(1))
                                                .executes(MysteryBoxCommand::remove)))
                                .then(Commands.literal("cost")
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(MysteryBoxCommand::cost)))
                                .then(Commands.literal("odds")
                                        .then(Commands.argument("slot", IntegerArgumentType.integer(1))
                                                .executes(MysteryBoxCommand::oddsCurrent)
                                                .then(Commands.argument("weight", IntegerArgumentType.integer(0, 1_000_000))
                                                        .executes(MysteryBoxCommand::oddsSet))))
                                .then(Commands.literal("spotlist")
                                        .executes(MysteryBoxCommand::spotList)))
        );
    }

    /**
     * A null context means a failure message was already sent, so the handler only returns 0.
     */
    private static int list(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        return send(context.getSource(), MysteryBoxManager.listConfiguration(editing.player(), editing.mapName()));
    }

    /**
     * The item added is taken from the executing player, which is why a player source is required.
     */
    private static int add(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        int slot = IntegerArgumentType.getInteger(context, "slot");
        return send(context.getSource(), MysteryBoxManager.addHeldItem(editing.player(), editing.mapName(), slot));
    }

    private static int remove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        int slot = IntegerArgumentType.getInteger(context, "slot");
        return send(context.getSource(), MysteryBoxManager.removeSlot(editing.player(), editing.mapName(), slot));
    }

    private static int cost(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        int amount = IntegerArgumentType.getInteger(context, "amount");
        return send(context.getSource(), MysteryBoxManager.setCost(editing.player(), editing.mapName(), amount));
    }

    /**
     * "odds <slot>" with no weight reaches this read-only handler, while "odds <slot> <weight>"
     * reaches oddsSet.
     */
    private static int oddsCurrent(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        int slot = IntegerArgumentType.getInteger(context, "slot");
        return send(context.getSource(), MysteryBoxManager.getWeight(editing.player(), editing.mapName(), slot));
    }

    private static int oddsSet(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        int slot = IntegerArgumentType.getInteger(context, "slot");
        int weight = IntegerArgumentType.getInteger(context, "weight");
        return send(context.getSource(), MysteryBoxManager.setWeight(editing.player(), editing.mapName(), slot, weight));
    }

    /**
     * Only the map name is used here, yet the editing context still requires a player, so a
     * console caller fails as well.
     */
    private static int spotList(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        EditingContext editing = getEditingContext(context.getSource());
        if (editing == null) {
            return 0;
        }

        return send(context.getSource(), MysteryBoxManager.listSpots(editing.mapName()));
    }

    /**
     * The checks run in a fixed order: the game lock first, then the map selection, then the
     * player. For example, the console during a game sees the lock message rather than the player
     * error.
     */
    private static EditingContext getEditingContext(CommandSourceStack source) throws CommandSyntaxException {
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Mystery Box configuration is locked while a game is in progress."));
            return null;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        // The selected map is expected to be non-null, with an empty string meaning that none is
        // selected.
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return null;
        }

        // Throws CommandSyntaxException for a non-player source such as the console, and Brigadier
        // reports that as a command error.
        ServerPlayer player = source.getPlayerOrException();
        return new EditingContext(player, mapName);
    }

    /**
     * Both branches add the same prefix and differ in colour code (§a is green, §c is red).
     * Passing false to sendSuccess keeps the message from being echoed to other operators.
     */
    private static int send(CommandSourceStack source, MysteryBoxManager.Result result) {
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }

        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Carries the player and map name from getEditingContext to the handlers.
     */
    private record EditingContext(ServerPlayer player, String mapName) {
    }
}
