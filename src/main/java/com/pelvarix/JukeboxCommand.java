/*
 * Registers the operator-only commands /zombies jukebox add <song> and /zombies jukebox remove.
 * Both handlers refuse while a game is in progress or when no map is selected. Otherwise they pass
 * the executing player and the selected map to the jukebox admin manager. On success they
 * broadcast the map's jukebox state and echo the manager's message.
 */
package com.pelvarix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "pelvarix")
public final class JukeboxCommand {

    private JukeboxCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Brigadier merges this "zombies" root with other registrations of the same literal, so
        // only the jukebox branch is added here.
        dispatcher.register(Commands.literal("zombies")
                .then(Commands.literal("jukebox")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("add")
                                .then(Commands.argument("song", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(ZombieJukeboxAudioLibrary.listSongKeys(), builder))
                                        .executes(context -> add(context.getSource(), StringArgumentType.getString(context, "song")))))
                        .then(Commands.literal("remove")
                                .executes(context -> remove(context.getSource())))));
    }

    /**
     * Returns 1 on success and 0 on any refusal, as the Brigadier command result.
     */
    private static int add(CommandSourceStack source, String songKey) throws CommandSyntaxException {
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        // Throws CommandSyntaxException for non-player sources such as the console, and only after
        // the game and map checks have passed.
        ServerPlayer player = source.getPlayerOrException();
        ZombieJukeboxAdminManager.Result result = ZombieJukeboxAdminManager.add(player, mapName, songKey);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        // The broadcast runs only after a successful change, to the level of the command's source.
        ZombieJukeboxBroadcast.broadcast(source.getLevel(), mapName);
        // The false flag keeps the success message from being relayed to other operators.
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Mirrors add without a song argument, removing the jukebox entry for the selected map through
     * the admin manager.
     */
    private static int remove(CommandSourceStack source) throws CommandSyntaxException {
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        ZombieJukeboxAdminManager.Result result = ZombieJukeboxAdminManager.remove(player, mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        ZombieJukeboxBroadcast.broadcast(source.getLevel(), mapName);
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }
}
