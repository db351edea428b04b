/*
 * Registers the /zombies and /freaktofen command trees with Brigadier and turns each command into
 * a call on the game's manager classes, then reports the outcome to whoever ran it. Most handlers
 * follow one pattern. They refuse while a game is running, read the map chosen with /zombies map
 * select from ZombieMapManager, call one manager, and answer with success or failure text while
 * returning 1 or 0. That selected map is state shared across commands, so map select has to run
 * before the spawns, door, wallbuy, jukebox, musicparts and spawnweapons editing commands. Many
 * edits are followed by a broadcast so players in the level see the change. Other commands only
 * send a network payload that opens a screen or effect on the player's client.
 */
package com.pelvarix;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.pelvarix.config.MapData;
import com.pelvarix.config.SpawnPointData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds no fields; every member is a static method. The tree built in onRegisterCommands points at
 * these handlers or at inline lambdas, and each handler returns the Brigadier result value: 1 when
 * the action happened, 0 when it was refused, with clearTestDummies returning its removal count
 * instead.
 */
public class ZombieCommand {

    /**
     * Shared handler for /zombies team sam and /zombies team richtofen.
     * ZombieLobbyManager.switchTeam decides whether the switch is allowed and supplies the message
     * text, so this method only chooses the feedback channel and the return value. Messages carry
     * a plain "[Grief]" prefix with no colour code, unlike the "[Zombies]" messages elsewhere.
     */
    private static int chooseGriefTeam(
            CommandContext<CommandSourceStack> context,
            ZombieLobbyManager.GriefTeam team
    ) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException when the command comes from the
        // console or a command block, so Brigadier reports an error before switchTeam runs.
        ZombieLobbyManager.JoinResult result =
                ZombieLobbyManager.switchTeam(
                        context.getSource().getPlayerOrException(),
                        team
                );
        if (!result.success()) {
            context.getSource().sendFailure(
                    Component.literal("[Grief] " + result.message())
            );
            // Returning 0 tells Brigadier the command did nothing, which command blocks and
            // /execute store can observe; the failure text has already been sent.
            return 0;
        }
        // The message is wrapped in a supplier because sendSuccess builds the component only if
        // the feedback is delivered; false keeps it from being relayed to other operators and the
        // server log.
        context.getSource().sendSuccess(
                () -> Component.literal("[Grief] " + result.message()),
                false
        );
        return 1;
    }

    /**
     * Handler for NeoForge's RegisterCommandsEvent, which hands over the server's command
     * dispatcher. The whole /zombies tree is built as one nested literal and registered in a
     * single call, followed by a separate /freaktofen registration. A child node's requires(...)
     * hides that node and everything below it from sources that fail the check, so one
     * hasPermission(2) on a branch such as "door" gates all its subcommands. Level 2 is the
     * standard operator level for cheat-style commands.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Running /zombies with no arguments and /zombies help both reach showHelp. The branches
        // without a requires(...), namely help, loadout, hud, sounds, team, replay, forcestart,
        // join, leave, rejoin and inventory status/restore, are open to every player. Every other
        // branch needs permission level 2. greedyString arguments consume the rest of the input,
        // so they are always the last argument on their path.
        dispatcher.register(
                Commands.literal("zombies")
                        .executes(ZombieCommand::showHelp)
                        .then(Commands.literal("help")
                                .executes(ZombieCommand::showHelp))
                        .then(Commands.literal("trials")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("list")
                                        .executes(context -> {
                                            // Read-only listing of trial stations, delegated
                                            // entirely to TrialManager, which also writes the
                                            // output to the source.
                                            return TrialManager.listStations(context.getSource());
                                        }))
                                .then(Commands.literal("rename")
                                        .then(Commands.argument("name",
                                                StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // The station is picked by what the player is
                                                    // looking at, so this variant needs a player source;
                                                    // the greedy "name" argument lets the new name
                                                    // contain spaces.
                                                    return TrialManager.renameLookedAtStation(
                                                            context.getSource().getPlayerOrException(),
                                                            StringArgumentType.getString(context, "name"));
                                                }))))
                        .then(Commands.literal("loadout")
                                .executes(ZombieCommand::openAugmentLoadout))
                        .then(Commands.literal("hud")
                                .executes(ZombieCommand::openHudCustomization))
                        .then(Commands.literal("sounds")
                                .executes(context -> requestSoundPackStatus(context, false))
                                .then(Commands.literal("refresh")
                                        .executes(context -> requestSoundPackStatus(context, true))))
                        .then(Commands.literal("weapon")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 100000))
                                        .executes(ZombieCommand::setWeaponReserveMultiplier)))
                        .then(Commands.literal("test")
                                .requires(source -> source.hasPermission(2))
                                        .then(Commands.literal("augments")
                                                .then(Commands.literal("enable")
                                                        .executes(context -> setMidRoundAugmentEditing(context, true)))
                                                .then(Commands.literal("disable")
                                                        .executes(context -> setMidRoundAugmentEditing(context, false))))
                                        .then(Commands.literal("testdummy")
                                        .executes(ZombieCommand::spawnTestDummy))
                                .then(Commands.literal("fieldupgrade")
                                        .executes(ZombieCommand::testFieldUpgrade))
                                .then(Commands.literal("aat")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        TwoByTwoModelBlock.getAlternateAmmoCommandNames(), builder))
                                                .executes(ZombieCommand::testAlternateAmmo)))
                                .then(Commands.literal("gobblegum")
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        GobblegumManager.getDisplayNames(), builder))
                                                .executes(ZombieCommand::testGobblegum)))
                                .then(Commands.literal("powerup")
                                        .then(Commands.argument("powerup", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        PowerupManager.getCommandNames(), builder))
                                                .executes(ZombieCommand::testPowerup)))
                                .then(Commands.literal("trial")
                                        .then(Commands.literal("spawn")
                                                .executes(ZombieCommand::testTrialSpawn))
                                        .then(Commands.literal("give")
                                                .executes(ZombieCommand::testTrialGive)
                                                .then(Commands.argument("trialType",
                                                        StringArgumentType.word())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                                                TrialManager.testKindNames(), builder))
                                                        .executes(ctx -> ZombieCommand.testTrialGiveType(ctx)))))
                                .then(Commands.literal("mysterybox")
                                        .executes(ZombieCommand::testMysteryBox))
                                .then(Commands.literal("bloodwolfbite")
                                        .executes(ZombieCommand::testBloodWolfBite))
                                .then(Commands.literal("luna")
                                        .then(Commands.argument("skin", IntegerArgumentType.integer(1))
                                                .suggests((context, builder) -> {
                                                    // Suggests every valid skin number, from 1 up to
                                                    // ZombiePerkManager.getLunaTestSkinCount(). With a
                                                    // count of 3 the client is offered 1, 2 and 3. The
                                                    // argument itself only enforces a minimum of 1, so
                                                    // testLunaSkin still checks the upper bound.
                                                    for (int skin = 1; skin <= ZombiePerkManager.getLunaTestSkinCount();
                                                            skin++) {
                                                        // The int overload of builder.suggest stores the
                                                        // number as text, so it completes like any typed
                                                        // value.
                                                        builder.suggest(skin);
                                                    }
                                                    // Brigadier expects suggestions asynchronously;
                                                    // buildFuture wraps the already collected list in a
                                                    // completed future.
                                                    return builder.buildFuture();
                                                })
                                                .executes(ZombieCommand::testLunaSkin)))
                                .then(Commands.literal("perk")
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombiePerkManager.getDisplayNames(), builder))
                                                .executes(ZombieCommand::grantPerk)))
                                .then(Commands.literal("packapunch")
                                        .then(Commands.argument("level", IntegerArgumentType.integer(0, 3))
                                                .executes(ZombieCommand::setHeldPackAPunchLevel)))
                                .then(Commands.literal("points")
                                        .then(Commands.argument("points", IntegerArgumentType.integer(0))
                                                .executes(ZombieCommand::testPoints)))
                                .then(Commands.literal("scrap")
                                        .then(Commands.argument("points", IntegerArgumentType.integer(0))
                                                .executes(ZombieCommand::testScrap))))
                        .then(Commands.literal("wonderweapon")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("open")
                                        .executes(ZombieCommand::openWonderWeaponEditor)))
                        .then(Commands.literal("wunderfizz")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("set")
                                        .executes(ZombieCommand::setWunderfizzChest))
                                .then(Commands.literal("remove")
                                        .executes(ZombieCommand::removeWunderfizzChest)))
                        .then(Commands.literal("clear")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("gobblegum")
                                        .executes(ZombieCommand::clearGobblegum))
                                .then(Commands.literal("powerup")
                                        .executes(ZombieCommand::clearGroundPowerups))
                                .then(Commands.literal("perk")
                                        .executes(ZombieCommand::clearPerks)
                                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombiePerkManager.getDisplayNames(), builder))
                                                .executes(ZombieCommand::clearPerk)))
                                .then(Commands.literal("aat")
                                        .executes(ZombieCommand::clearAlternateAmmo))
                                .then(Commands.literal("drops")
                                        .executes(ZombieCommand::clearGroundDrops))
                                .then(Commands.literal("equipment")
                                        .executes(ZombieCommand::clearPlacedEquipment))
                                .then(Commands.literal("testdummy")
                                        .executes(ZombieCommand::clearTestDummies)))
                        .then(Commands.literal("spawns")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("menu")
                                        .executes(ZombieCommand::openSpawnCompositionMenu))
                                .then(Commands.argument("door1", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                ZombieDoorManager.getConfiguredDoorNames(ZombieMapManager.getSelectedMap(), true), builder))
                                        .executes(context -> addSpawnPoint(context, false))
                                        .then(Commands.argument("door2", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieDoorManager.getConfiguredDoorNames(ZombieMapManager.getSelectedMap(), false), builder))
                                                .executes(context -> addSpawnPoint(context, true))))
                                .then(Commands.literal("remove")
                                        .executes(context -> {
                                            // /zombies spawns remove deletes the saved spawn point
                                            // nearest the caller's position on the selected map.
                                            // ZombieMapManager.removeAndPersistSpawnPoint decides
                                            // what counts as close and writes the change to the
                                            // map's stored config.
                                            var source = context.getSource();
                                            // Editing spawn points mid-game is refused so the
                                            // running round keeps working with the set it started
                                            // with; the same guard opens most of the map-editing
                                            // commands below.
                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                return 0;
                                            }

                                            // An empty string from getSelectedMap means no map is
                                            // being edited; the message points the operator at
                                            // /zombies map select.
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }

                                            // BlockPos.containing floors each coordinate of the
                                            // source position, so standing at (10.7, 64.0, -3.2)
                                            // gives block (10, 64, -4) as the search point.
                                            BlockPos pos = BlockPos.containing(source.getPosition());
                                            // Both branches return 1, so a command that found
                                            // nothing to remove still counts as executed; only the
                                            // preconditions above return 0.
                                            if (ZombieMapManager.removeAndPersistSpawnPoint(mapName, pos)) {
                                                source.sendSuccess(() -> Component.literal("§c[Zombies] Spawn point removed from map '" + mapName + "' near: " + pos.toShortString()), false);
                                            } else {
                                                source.sendFailure(Component.literal("§c[Zombies] No custom spawn point found close to your position for map '" + mapName + "'!"));
                                            }
                                            return 1;
                                        }))
                                .then(Commands.literal("removeall")
                                        .executes(context -> {
                                            var source = context.getSource();
                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                return 0;
                                            }

                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }

                                            // Clears every spawn point of the selected map in one
                                            // call. The boolean tells whether there was anything
                                            // to clear, which decides the message but not the
                                            // returned 1.
                                            if (ZombieMapManager.removeAndPersistAllSpawnPoints(mapName)) {
                                                source.sendSuccess(() -> Component.literal("§c[Zombies] All spawn points have been cleared for map '" + mapName + "'!"), false);
                                            } else {
                                                source.sendFailure(Component.literal("§c[Zombies] No spawn points found for map '" + mapName + "'!"));
                                            }
                                            return 1;
                                        }))
                                .then(Commands.literal("list")
                                        .executes(context -> {
                                            var source = context.getSource();
                                            // Listing is read-only, so unlike the editing commands
                                            // it runs even while a game is in progress.
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }

                                            // The loaded list is copied so that sorting below
                                            // leaves the MapData's own list in its stored order.
                                            java.util.List<SpawnPointData> points = new java.util.ArrayList<>(
                                                    com.pelvarix.config.ZombieMapConfig.loadMap(mapName).spawnPoints);
                                            // Sort by door name so spawn points for the same door are listed together.
                                            points.sort(java.util.Comparator.comparing(
                                                    p -> p == null ? "" : ZombieDoorManager.getDoorName(p.doorNumber)));
                                            // Checked after sorting; an empty list gives a yellow
                                            // notice and still counts as success.
                                            if (points.isEmpty()) {
                                                source.sendSuccess(() -> Component.literal(
                                                        "§e[Zombies] No spawn points saved for map '" + mapName + "'."), false);
                                                return 1;
                                            }

                                            source.sendSuccess(() -> Component.literal("§e[Zombies] Spawn points for '" + mapName + "':"), false);
                                            for (SpawnPointData p : points) {
                                                // An entry with no position cannot be printed with
                                                // coordinates, so it is reported as corrupt and
                                                // skipped. The operator has to remove and re-add it
                                                // by hand.
                                                if (p == null || p.pos == null) {
                                                    source.sendSuccess(() -> Component.literal(
                                                            "§c - (corrupt entry, no position - remove and re-add it)"), false);
                                                    continue;
                                                }
                                                String label;
                                                // Door 0 marks a spawn point usable from the start.
                                                // A second door makes the point active when either
                                                // door has been opened, which the "OR" in the label
                                                // reflects.
                                                if (p.doorNumber == 0) {
                                                    label = "spawn room (always active)";
                                                } else if (p.doorNumber2 != null) {
                                                    label = ZombieDoorManager.getDoorName(p.doorNumber)
                                                            + " OR " + ZombieDoorManager.getDoorName(p.doorNumber2);
                                                } else {
                                                    label = ZombieDoorManager.getDoorName(p.doorNumber);
                                                }
                                                // The lambda passed to sendSuccess can only capture
                                                // effectively final values, so the component for
                                                // this entry is built once into a final local and
                                                // the supplier just returns it.
                                                final Component line = Component.literal(
                                                        "§7 - " + p.pos.toShortString() + " (" + label + ")");
                                                source.sendSuccess(() -> line, false);
                                            }
                                            return 1;
                                        }))
                        )
                        .then(Commands.literal("map")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("create")
                                        .then(Commands.argument("mapName", StringArgumentType.word())
                                                .executes(context -> {
                                                    // /zombies map create makes a new map whose spawn is
                                                    // the caller's block position and immediately
                                                    // selects it. The following spawns, door and wallbuy
                                                    // commands then act on it without a separate select.
                                                    var source = context.getSource();
                                                    if (ZombieLobbyManager.isGameInProgress()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                        return 0;
                                                    }

                                                    String mapName = StringArgumentType.getString(context, "mapName");
                                                    BlockPos pos = BlockPos.containing(source.getPosition());
                                                    // Creation comes before selection so that
                                                    // setSelectedMap receives a name ZombieMapManager
                                                    // already knows.
                                                    ZombieMapManager.createMap(mapName, pos);
                                                    ZombieMapManager.setSelectedMap(mapName);
                                                    source.sendSuccess(() -> Component.literal("§a[Zombies] Map '" + mapName + "' created with spawn point at: " + pos.toShortString() + " and selected for editing."), false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("mapName", StringArgumentType.word())
                                                .executes(context -> {
                                                    var source = context.getSource();
                                                    if (ZombieLobbyManager.isGameInProgress()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                        return 0;
                                                    }

                                                    String mapName = StringArgumentType.getString(context, "mapName");
                                                    // The result decides the message only; both outcomes
                                                    // return 1 once the game-in-progress check has
                                                    // passed.
                                                    if (ZombieMapManager.removeMap(mapName)) {
                                                        source.sendSuccess(() -> Component.literal("§c[Zombies] Map '" + mapName + "' has been removed."), false);
                                                    } else {
                                                        source.sendFailure(Component.literal("§c[Zombies] Map '" + mapName + "' could not be found."));
                                                    }
                                                    return 1;
                                                })))
                                .then(Commands.literal("teleport")
                                        .then(Commands.argument("mapName", StringArgumentType.word())
                                                .executes(context -> {
                                                    // Teleporting has no game-in-progress guard. It
                                                    // moves the caller within the level it is currently
                                                    // in, using the map's stored spawn coordinates.
                                                    var source = context.getSource();
                                                    var level = source.getLevel();
                                                    String mapName = StringArgumentType.getString(context, "mapName");

                                                    if (!ZombieMapManager.mapExists(mapName)) {
                                                        source.sendFailure(Component.literal("§c[Zombies] Map '" + mapName + "' does not exist!"));
                                                        return 0;
                                                    }

                                                    // getMapSpawn is reached only after mapExists
                                                    // succeeded, so an unknown name never gets this far.
                                                    BlockPos spawnPos = ZombieMapManager.getMapSpawn(mapName);
                                                    var player = source.getPlayerOrException();
                                                    // Adding 0.5 to X and Z puts the player in the
                                                    // centre of the spawn block rather than on its
                                                    // corner; Y is used as stored, and the player keeps
                                                    // their current yaw and pitch.
                                                    player.teleportTo(level, spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, player.getYRot(), player.getXRot());
                                                    source.sendSuccess(() -> Component.literal("§a[Zombies] Teleported to map '" + mapName + "' spawn."), false);
                                                    return 1;
                                                })))
                                .then(Commands.literal("select")
                                        .then(Commands.argument("mapName", StringArgumentType.word())
                                                .executes(context -> {
                                                    var source = context.getSource();
                                                    String mapName = StringArgumentType.getString(context, "mapName");
                                                    // Selection is refused for unknown names, so the
                                                    // selected map always names a map that existed when
                                                    // it was chosen.
                                                    if (!ZombieMapManager.mapExists(mapName)) {
                                                        source.sendFailure(Component.literal("§c[Zombies] Map '" + mapName + "' does not exist!"));
                                                        return 0;
                                                    }
                                                    ZombieMapManager.setSelectedMap(mapName);
                                                    // After switching, the door, wall-buy and jukebox
                                                    // data for the new map are pushed out for the
                                                    // caller's level, so clients stop showing the
                                                    // previously selected map's setup.
                                                    ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                    ZombieWallBuyBroadcast.broadcast(source.getLevel(), mapName);
                                                    ZombieJukeboxBroadcast.broadcast(source.getLevel(), mapName);
                                                    source.sendSuccess(() -> Component.literal("§a[Zombies] Now editing map '" + mapName + "'. spawns/door/wallbuy commands will apply to it."), false);
                                                    return 1;
                                                })))
                        )
                        .then(Commands.literal("door")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("create")
                                        .then(Commands.argument("number", IntegerArgumentType.integer(1))
                                                .then(Commands.argument("cost", IntegerArgumentType.integer(0))
                                                        .executes(context -> {
                                                            // /zombies door create <number> <cost> adds a
                                                            // purchasable door numbered from 1 upward; 0 stays
                                                            // reserved for the always-active spawn room. The
                                                            // caller player goes to addDoor, which builds the
                                                            // door from the player's situation and reports
                                                            // problems through its Result.
                                                            var source = context.getSource();
                                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                                return 0;
                                                            }

                                                            // getPlayerOrException is called before the map
                                                            // check, so a console source fails here even when a
                                                            // map is selected.
                                                            var player = source.getPlayerOrException();
                                                            String mapName = ZombieMapManager.getSelectedMap();
                                                            if (mapName.isEmpty()) {
                                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                                return 0;
                                                            }

                                                            int number = IntegerArgumentType.getInteger(context, "number");
                                                            int cost = IntegerArgumentType.getInteger(context, "cost");
                                                            // ZombieDoorManager.Result carries both the outcome
                                                            // and the text to show. This branch only decides
                                                            // colour, broadcast and return value.
                                                            ZombieDoorManager.Result result = ZombieDoorManager.addDoor(player, mapName, number, cost);
                                                            if (result.success()) {
                                                                // Door data is rebroadcast only after a successful
                                                                // change, so clients are not refreshed for a
                                                                // rejected command.
                                                                ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                                source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                                                return 1;
                                                            }

                                                            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                                            return 0;
                                                        }))))
                                .then(Commands.literal("power")
                                        .then(Commands.argument("number", IntegerArgumentType.integer(1))
                                                .executes(context -> {
                                                    // Same flow as door create, but registers the door
                                                    // through addPowerDoor and takes no cost argument.
                                                    var source = context.getSource();
                                                    if (ZombieLobbyManager.isGameInProgress()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                        return 0;
                                                    }

                                                    var player = source.getPlayerOrException();
                                                    String mapName = ZombieMapManager.getSelectedMap();
                                                    if (mapName.isEmpty()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                        return 0;
                                                    }

                                                    int number = IntegerArgumentType.getInteger(context, "number");
                                                    ZombieDoorManager.Result result = ZombieDoorManager.addPowerDoor(player, mapName, number);
                                                    if (result.success()) {
                                                        ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                                        return 1;
                                                    }
                                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                                    return 0;
                                                })))
                                .then(Commands.literal("remove")
                                        .executes(context -> {
                                            // Without an argument, door remove acts on the door
                                            // the player is looking at; the child node below
                                            // removes a door by name instead.
                                            var source = context.getSource();
                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                return 0;
                                            }
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }

                                            ZombieDoorManager.Result result = ZombieDoorManager.removeLookedAtDoor(source.getPlayerOrException(), mapName);
                                            if (result.success()) {
                                                ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                source.sendSuccess(() -> Component.literal("§c[Zombies] " + result.message()), false);
                                                return 1;
                                            }

                                            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                            return 0;
                                        })
                                        .then(Commands.argument("door", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieDoorManager.getConfiguredDoorNames(
                                                                ZombieMapManager.getSelectedMap(), false),
                                                        builder))
                                                .executes(context -> {
                                            // The typed door identifier is turned into a number by
                                            // parseDoorCommandIdentifier with zero disallowed,
                                            // because door 0 is the spawn room and cannot be
                                            // removed.
                                            var source = context.getSource();
                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                return 0;
                                            }
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }
                                            // The suggestions above are recomputed on each
                                            // keystroke from the currently selected map, but the
                                            // typed value is parsed again here, so a hand-typed
                                            // name gets the same validation.
                                            int doorId = parseDoorCommandIdentifier(
                                                    source,
                                                    StringArgumentType.getString(context, "door"),
                                                    false
                                            );
                                            // Integer.MIN_VALUE is the sentinel
                                            // parseDoorCommandIdentifier returns after it has
                                            // already sent the parse error, so the command just
                                            // returns 0 without a second message.
                                            if (doorId == Integer.MIN_VALUE) {
                                                return 0;
                                            }
                                            ZombieDoorManager.Result result = ZombieDoorManager.removeDoor(mapName, doorId);
                                            if (result.success()) {
                                                ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                source.sendSuccess(() -> Component.literal("§c[Zombies] " + result.message()), false);
                                                return 1;
                                            }
                                            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                            return 0;
                                        })))
                                .then(Commands.literal("cost")
                                        .then(Commands.argument("door", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieDoorManager.getConfiguredDoorNames(
                                                                ZombieMapManager.getSelectedMap(), false),
                                                        builder))
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0)).executes(context -> {
                                            // Changes the price of an existing door. The amount
                                            // argument is limited to 0 or more by
                                            // IntegerArgumentType, so a free door is allowed.
                                            var source = context.getSource();
                                            if (ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
                                                return 0;
                                            }
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }
                                            int doorId = parseDoorCommandIdentifier(
                                                    source,
                                                    StringArgumentType.getString(context, "door"),
                                                    false
                                            );
                                            if (doorId == Integer.MIN_VALUE) {
                                                return 0;
                                            }
                                            int amount = IntegerArgumentType.getInteger(context, "amount");
                                            ZombieDoorManager.Result result = ZombieDoorManager.setCost(mapName, doorId, amount);
                                            if (result.success()) {
                                                ZombieDoorManager.broadcastDoors(source.getLevel(), mapName);
                                                source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                                return 1;
                                            }
                                            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                            return 0;
                                        }))))
                                .then(Commands.literal("list")
                                        .executes(context -> {
                                            // Door listing is read-only and has no game-state
                                            // check. ZombieDoorManager.listDoors returns the whole
                                            // list as one message, which is sent as a single
                                            // success line.
                                            var source = context.getSource();
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }
                                            ZombieDoorManager.Result result = ZombieDoorManager.listDoors(mapName);
                                            source.sendSuccess(() -> Component.literal("§e[Zombies] " + result.message()), false);
                                            return 1;
                                        }))
                                .then(Commands.literal("open")
                                        .then(Commands.argument("door", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieDoorManager.getConfiguredDoorNames(
                                                                ZombieMapManager.getSelectedMap(), false),
                                                        builder))
                                                .executes(context -> {
                                                    // Opening and closing single doors has no
                                                    // game-in-progress guard, so these commands also
                                                    // work during a running game on the selected map.
                                                    // They need the level because the door blocks change
                                                    // in the world.
                                                    var source = context.getSource();
                                                    var level = source.getLevel();
                                                    String mapName = ZombieMapManager.getSelectedMap();
                                                    if (mapName.isEmpty()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                        return 0;
                                                    }
                                                    int doorId = parseDoorCommandIdentifier(
                                                            source,
                                                            StringArgumentType.getString(context, "door"),
                                                            false
                                                    );
                                                    if (doorId == Integer.MIN_VALUE) {
                                                        return 0;
                                                    }
                                                    // openDoor receives the level so it can change the
                                                    // world; the rebroadcast afterwards keeps clients in
                                                    // step with the new door state.
                                                    ZombieDoorManager.Result result = ZombieDoorManager.openDoor(level, mapName, doorId);
                                                    if (result.success()) {
                                                        ZombieDoorManager.broadcastDoors(level, mapName);
                                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                                        return 1;
                                                    }
                                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                                    return 0;
                                                })))
                                .then(Commands.literal("openall")
                                        .executes(context -> {
                                            // openAllDoors returns no result, so this command
                                            // always reports success once a map is selected. No
                                            // door broadcast follows here, unlike the single-door
                                            // open.
                                            var source = context.getSource();
                                            var level = source.getLevel();
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }
                                            ZombieDoorManager.openAllDoors(level, mapName);
                                            source.sendSuccess(() -> Component.literal("§a[Zombies] All doors on '" + mapName + "' have been opened."), false);
                                            return 1;
                                        }))
                                .then(Commands.literal("close")
                                        .then(Commands.argument("door", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieDoorManager.getConfiguredDoorNames(
                                                                ZombieMapManager.getSelectedMap(), false),
                                                        builder))
                                                .executes(context -> {
                                                    // Mirror of door open: parses the identifier without
                                                    // zero, calls closeDoor for the selected map and
                                                    // rebroadcasts on success.
                                                    var source = context.getSource();
                                                    var level = source.getLevel();
                                                    String mapName = ZombieMapManager.getSelectedMap();
                                                    if (mapName.isEmpty()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                        return 0;
                                                    }
                                                    int doorId = parseDoorCommandIdentifier(
                                                            source,
                                                            StringArgumentType.getString(context, "door"),
                                                            false
                                                    );
                                                    if (doorId == Integer.MIN_VALUE) {
                                                        return 0;
                                                    }
                                                    ZombieDoorManager.Result result = ZombieDoorManager.closeDoor(level, mapName, doorId);
                                                    if (result.success()) {
                                                        ZombieDoorManager.broadcastDoors(level, mapName);
                                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                                        return 1;
                                                    }
                                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                                    return 0;
                                                })))
                                .then(Commands.literal("closeall")
                                        .executes(context -> {
                                            // Mirror of openall; closeAllDoors returns nothing, so
                                            // the reply is always a success once a map is
                                            // selected.
                                            var source = context.getSource();
                                            var level = source.getLevel();
                                            String mapName = ZombieMapManager.getSelectedMap();
                                            if (mapName.isEmpty()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
                                                return 0;
                                            }
                                            ZombieDoorManager.closeAllDoors(level, mapName);
                                            source.sendSuccess(() -> Component.literal("§a[Zombies] All doors on '" + mapName + "' have been closed."), false);
                                            return 1;
                                        }))
                        )
                        .then(Commands.literal("wallbuy")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("create")
                                        .executes(context -> wallBuyCreate(context, "weapon")))
                                .then(Commands.literal("open")
                                        .executes(context -> wallBuyOpen(context, "weapon")))
                                .then(Commands.literal("cost")
                                        .then(Commands.literal("weapon")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                        .executes(context -> wallBuyCost(context, "weapon"))))
                                        .then(Commands.literal("ammo")
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                        .executes(context -> wallBuyCost(context, "ammo")))))
                                .then(Commands.literal("remove")
                                        .executes(ZombieCommand::wallBuyRemove))
                        )
                        .then(Commands.literal("jukebox")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("add")
                                        .then(Commands.argument("song", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieJukeboxAudioLibrary.listSongKeys(), builder))
                                                .executes(ZombieCommand::jukeboxAdd)))
                                .then(Commands.literal("remove")
                                        .executes(ZombieCommand::jukeboxRemove))
                                .then(Commands.literal("set")
                                        .then(Commands.argument("song", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieJukeboxAudioLibrary.listSongKeys(), builder))
                                                .executes(ZombieCommand::jukeboxSetSong)))
                                .then(Commands.literal("play")
                                        .then(Commands.argument("song", StringArgumentType.word())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ZombieJukeboxAudioLibrary.listSongKeys(), builder))
                                                .executes(ZombieCommand::jukeboxPlaySong)))
                                .then(Commands.literal("skip")
                                        .executes(ZombieCommand::jukeboxSkip))
                        )
                        .then(Commands.literal("musicparts")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("set")
                                        .executes(ZombieCommand::jukeboxPartSet))
                                .then(Commands.literal("remove")
                                        .executes(ZombieCommand::jukeboxPartRemove))
                                .then(Commands.literal("list")
                                        .executes(ZombieCommand::jukeboxPartList))
                        )
                        .then(Commands.literal("spawnweapons")
                                .requires(source -> source.hasPermission(2))
                                .executes(ZombieCommand::starterKitOpen)
                                .then(Commands.literal("open")
                                        .executes(ZombieCommand::starterKitOpen))
                                .then(Commands.literal("ammo")
                                        .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                .executes(context -> starterKitAmmo(context, null))
                                                .then(Commands.argument("slot", IntegerArgumentType.integer(1, 27))
                                                        .executes(context -> starterKitAmmo(
                                                                context,
                                                                IntegerArgumentType.getInteger(context, "slot"))))))
                        )
                        .then(Commands.literal("start")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // /zombies start opens a standard lobby hosted by the caller.
                                    // getPlayerOrException comes first, so a non-player source is
                                    // rejected before any game-state check.
                                    var player = context.getSource().getPlayerOrException();

                                    // isGameActive is used here rather than isGameInProgress; the
                                    // stop command uses the same check and the starter-kit
                                    // commands describe it as "a lobby or game is active".
                                    if (ZombieLobbyManager.isGameActive()) {
                                        context.getSource().sendFailure(Component.literal("§c[Zombies] A game is already active."));
                                        return 0;
                                    }

                                    // When the map selection menu cannot be opened the command
                                    // stops with 0 and no lobby is created. Any message explaining
                                    // why comes from ZombieMapSelectMenu itself.
                                    if (!ZombieMapSelectMenu.open(player)) {
                                        return 0;
                                    }
                                    // The lobby is always started in the server's overworld,
                                    // whatever level the caller is in. The map argument is null,
                                    // and the mode is STANDARD.
                                    ZombieLobbyManager.startLobby(
                                            player.server.overworld(),
                                            null,
                                            ZombieLobbyManager.GameMode.STANDARD
                                    );
                                    // The host is assigned after the lobby exists, so setLobbyHost
                                    // acts on the lobby just created.
                                    ZombieLobbyManager.setLobbyHost(player);
                                    return 1;
                                }))
                        .then(Commands.literal("team")
                                .then(Commands.literal("sam")
                                        .executes(context -> chooseGriefTeam(
                                                context, ZombieLobbyManager.GriefTeam.SAM)))
                                .then(Commands.literal("richtofen")
                                        .executes(context -> chooseGriefTeam(
                                                context, ZombieLobbyManager.GriefTeam.RICHTOFEN))))
                        .then(Commands.literal("replay")
                                .executes(context -> {
                                    // Replay, forcestart, join, leave and rejoin share one shape:
                                    // the caller's player goes to a ZombieLobbyManager method, and
                                    // its JoinResult supplies the outcome and the message.
                                    ZombieLobbyManager.JoinResult result =
                                            ZombieLobbyManager.replay(
                                                    context.getSource().getPlayerOrException());
                                    if (!result.success()) {
                                        context.getSource().sendFailure(
                                                Component.literal("§c[Zombies] " + result.message()));
                                        return 0;
                                    }
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("§a[Zombies] " + result.message()), false);
                                    return 1;
                                }))
                        .then(Commands.literal("forcestart")
                                .executes(context -> {
                                    // forcestart carries no permission requirement;
                                    // ZombieLobbyManager.forceStart decides from the player and
                                    // level whether they may start the lobby.
                                    var source = context.getSource();
                                    var level = source.getLevel();
                                    var player = source.getPlayerOrException();

                                    ZombieLobbyManager.JoinResult result = ZombieLobbyManager.forceStart(player, level);
                                    if (result.success()) {
                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                        return 1;
                                    }

                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                    return 0;
                                }))
                        .then(Commands.literal("join")
                                .executes(context -> {
                                    // Joining the open lobby is allowed for every player; the
                                    // JoinResult message explains any refusal.
                                    var source = context.getSource();
                                    var player = source.getPlayerOrException();

                                    ZombieLobbyManager.JoinResult result = ZombieLobbyManager.join(player);
                                    if (result.success()) {
                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                        return 1;
                                    }

                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                    return 0;
                                }))
                        .then(Commands.literal("options")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // Sends the caller a snapshot of the current
                                    // ZombieConfigOptions values in a ZombieConfigSyncPayload; the
                                    // client side handles showing them, and nothing changes on the
                                    // server here.
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    PacketDistributor.sendToPlayer(
                                            player,
                                            new ZombieConfigSyncPayload(ZombieConfigOptions.snapshot()));
                                    return 1;
                                }))
                        .then(Commands.literal("inventory")
                                .then(Commands.literal("status")
                                        .executes(context -> {
                                            // Available to all players: reports the state of the
                                            // caller's own inventory backup as one yellow line
                                            // produced by ZombieInventoryBackup.status.
                                            var source = context.getSource();
                                            ServerPlayer player = source.getPlayerOrException();
                                            source.sendSuccess(() -> Component.literal(
                                                    "§e[Zombies] " + ZombieInventoryBackup.status(player)), false);
                                            return 1;
                                        }))
                                .then(Commands.literal("restore")
                                        .executes(context -> {
                                            // Plain restore is available to every player and works
                                            // on the caller's own backup; the "previous" child
                                            // beneath it needs permission level 2.
                                            var source = context.getSource();
                                            ServerPlayer player = source.getPlayerOrException();
                                            var result = ZombieInventoryBackup.restore(player);
                                            if (result.success()) {
                                                source.sendSuccess(() -> Component.literal(
                                                        "§a[Zombies] " + result.message()), false);
                                                return 1;
                                            }
                                            source.sendFailure(Component.literal(
                                                    "§c[Zombies] " + result.message()));
                                            return 0;
                                        })
                                        .then(Commands.literal("previous")
                                                .requires(source -> source.hasPermission(2))
                                                .executes(context -> {
                                                    // Operator-only restore of the older backup kept by
                                                    // ZombieInventoryBackup, again only for the calling
                                                    // player.
                                                    var source = context.getSource();
                                                    ServerPlayer player = source.getPlayerOrException();
                                                    var result = ZombieInventoryBackup.restorePrevious(player);
                                                    if (result.success()) {
                                                        source.sendSuccess(() -> Component.literal(
                                                                "§a[Zombies] " + result.message()), false);
                                                        return 1;
                                                    }
                                                    source.sendFailure(Component.literal(
                                                            "§c[Zombies] " + result.message()));
                                                    return 0;
                                                })))
                                .then(Commands.literal("emergencyrestore")
                                        .requires(source -> source.hasPermission(2))
                                        .then(Commands.literal("confirm")
                                                .executes(context -> {
                                                    // Emergency restore needs both operator permission
                                                    // and the literal "confirm", so the bare "/zombies
                                                    // inventory emergencyrestore" matches no executable
                                                    // node and cannot trigger it by accident.
                                                    var source = context.getSource();
                                                    ServerPlayer player = source.getPlayerOrException();
                                                    var result = ZombieInventoryBackup.emergencyRestore(player);
                                                    if (result.success()) {
                                                        source.sendSuccess(() -> Component.literal(
                                                                "§a[Zombies] " + result.message()), false);
                                                        return 1;
                                                    }
                                                    source.sendFailure(Component.literal(
                                                            "§c[Zombies] " + result.message()));
                                                    return 0;
                                                }))))
                        .then(Commands.literal("leave")
                                .executes(context -> {
                                    // Leaving is handled entirely by ZombieLobbyManager.leave,
                                    // including what happens to the player's state.
                                    var source = context.getSource();
                                    var player = source.getPlayerOrException();

                                    ZombieLobbyManager.JoinResult result = ZombieLobbyManager.leave(player);
                                    if (result.success()) {
                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                        return 1;
                                    }

                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                    return 0;
                                }))
                        .then(Commands.literal("rejoin")
                                .executes(context -> {
                                    // Rejoin lets a player return to a running game;
                                    // ZombieLobbyManager.rejoin decides whether they are eligible.
                                    var source = context.getSource();
                                    var player = source.getPlayerOrException();

                                    ZombieLobbyManager.JoinResult result = ZombieLobbyManager.rejoin(player);
                                    if (result.success()) {
                                        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
                                        return 1;
                                    }

                                    source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
                                    return 0;
                                }))
                        .then(Commands.literal("round")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("skip")
                                        .executes(context -> {
                                            // /zombies round skip ends the current round early by
                                            // starting the next one. It only works while a game is
                                            // in progress, and the confirmation is relayed to
                                            // other operators (true) because it changes the game
                                            // for everyone.
                                            var source = context.getSource();
                                            var level = source.getLevel();
                                            if (!ZombieLobbyManager.isGameInProgress()) {
                                                source.sendFailure(Component.literal("§c[Zombies] No game is currently in progress."));
                                                return 0;
                                            }

                                            // Downed and bled-out players are brought back before
                                            // the new round starts, so a forced round change does
                                            // not leave them out of it.
                                            reviveDeadPlayersForForcedRound(level);
                                            ZombieRoundManager.startNewRound(level);
                                            // The supplier reads getCurrentRound when the message
                                            // is built, which happens after startNewRound, so it
                                            // shows the round just started.
                                            source.sendSuccess(
                                                    () -> Component.literal(
                                                            "§a[Zombies] Skipped to Round " + ZombieRoundManager.getCurrentRound() + "!"
                                                    ),
                                                    true
                                            );
                                            return 1;
                                        }))
                                .then(Commands.literal("select")
                                        .then(Commands.argument("roundNum", IntegerArgumentType.integer(1))
                                                .executes(context -> {
                                                    // /zombies round select jumps straight to a given
                                                    // round number, which must be 1 or more.
                                                    var source = context.getSource();
                                                    var level = source.getLevel();
                                                    int targetRound = IntegerArgumentType.getInteger(context, "roundNum");

                                                    if (!ZombieLobbyManager.isGameInProgress()) {
                                                        source.sendFailure(Component.literal("§c[Zombies] No game is currently in progress."));
                                                        return 0;
                                                    }

                                                    reviveDeadPlayersForForcedRound(level);
                                                    // Set the round before the target, then start a new round to reach it.
                                                    ZombieRoundManager.setRound(level, targetRound - 1);
                                                    // For example, roundNum 5 sets the round to 4 and
                                                    // startNewRound then begins round 5; roundNum 1 sets
                                                    // 0 first.
                                                    ZombieRoundManager.startNewRound(level);
                                                    source.sendSuccess(
                                                            () -> Component.literal(
                                                                    "§a[Zombies] Set and started Round " + targetRound + "!"
                                                            ),
                                                            true
                                                    );
                                                    return 1;
                                                }))))
                        .then(Commands.literal("stop")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> {
                                    // Stops a lobby or running game; the same isGameActive check
                                    // as start decides whether there is anything to end.
                                    var source = context.getSource();
                                    var level = source.getLevel();

                                    if (!ZombieLobbyManager.isGameActive()) {
                                        source.sendFailure(Component.literal("§c[Zombies] No game is currently running."));
                                        return 0;
                                    }

                                    // The broadcast reason goes to ZombieLobbyManager.endGame with
                                    // true; the confirmation to the caller says inventories are
                                    // restored and doors reset.
                                    ZombieLobbyManager.endGame(level, "§c[Zombies] The game has been ended.", true);
                                    source.sendSuccess(
                                            () -> Component.literal("§c[Zombies] Game ended - inventories restored, doors reset."),
                                            true
                                    );
                                    return 1;
                                }))
        );

        // /freaktofen on its own shows the effect to the caller and is open to everyone. The
        // player argument, which targets someone else, is gated on operator permission.
        dispatcher.register(
                Commands.literal("freaktofen")
                        .executes(ZombieCommand::showFreaktofen)
                        .then(Commands.argument("player", EntityArgument.player())
                                .requires(source -> source.hasPermission(2))
                                .executes(ZombieCommand::showFreaktofenForPlayer))
        );
    }

    /**
     * Only the calling player receives the overlay, so a console source fails at
     * getPlayerOrException.
     */
    private static int showFreaktofen(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        sendFreaktofenOverlay(context.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * EntityArgument.getPlayer resolves the selector to exactly one online player and throws a
     * CommandSyntaxException otherwise, so the overlay is never sent to zero or several targets.
     */
    private static int showFreaktofenForPlayer(CommandContext<CommandSourceStack> context)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        sendFreaktofenOverlay(target);
        context.getSource().sendSuccess(
                () -> Component.literal(
                        "[Zombies] Freaktofen effect shown to "
                                + target.getGameProfile().getName() + "."),
                false);
        return 1;
    }

    /**
     * Sends an empty FreaktofenPayload; the payload type alone tells the client what to show.
     */
    private static void sendFreaktofenOverlay(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new FreaktofenPayload());
    }

    /**
     * Saves a spawn point at the caller's block position on the selected map. door1 names the door
     * that activates it, and door2 is an optional alternative door that also activates it. The
     * label shown in the reply is built the same way as in spawns list.
     */
    private static int addSpawnPoint(CommandContext<CommandSourceStack> context, boolean hasSecondDoor) {
        var source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        // door1 may be 0, the always-active spawn room, so zero is allowed here; door2 is parsed
        // without zero.
        int door1 = parseDoorCommandIdentifier(source, StringArgumentType.getString(context, "door1"), true);
        if (door1 == Integer.MIN_VALUE) {
            return 0;
        }
        // door2 stays null when the command was typed with one door, which is how a single-door
        // spawn point is stored.
        Integer door2 = null;
        if (hasSecondDoor) {
            int parsedDoor2 = parseDoorCommandIdentifier(source, StringArgumentType.getString(context, "door2"), false);
            if (parsedDoor2 == Integer.MIN_VALUE) {
                return 0;
            }
            door2 = parsedDoor2;
        }
        // A spawn point on door 0 is already active, so an alternative door would mean nothing and
        // is refused.
        if (door1 == 0 && door2 != null) {
            source.sendFailure(Component.literal("§c[Zombies] Route 0 is always active and cannot use an alternate door."));
            return 0;
        }
        // door2 is unboxed for the comparison, so this compares values: "door 3 OR door 3" is
        // rejected whether or not the Integer objects are the same.
        if (door2 != null && door2 == door1) {
            source.sendFailure(Component.literal("§c[Zombies] The two spawn-point door requirements must be different."));
            return 0;
        }

        // The same flooring as spawns remove, so the saved point matches the block the caller
        // stands in.
        BlockPos pos = BlockPos.containing(source.getPosition());
        // Saving happens before the label is built; the label only formats the reply and has no
        // effect on what is stored.
        ZombieMapManager.addAndPersistSpawnPoint(mapName, pos, door1, door2);
        String label;
        if (door1 == 0) {
            label = "spawn room (always active)";
        } else if (door2 != null) {
            label = ZombieDoorManager.getDoorName(door1) + " OR " + ZombieDoorManager.getDoorName(door2);
        } else {
            label = ZombieDoorManager.getDoorName(door1);
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] Spawn point saved on map '" + mapName + "' at " + pos.toShortString() + " (" + label + ")."), false);
        return 1;
    }

    /**
     * Turns a typed door name or number into an int through ZombieDoorManager.parseDoorIdentifier.
     * That method rejects invalid input by throwing IllegalArgumentException, whose message
     * becomes the failure text. Integer.MIN_VALUE is returned on failure because no real door can
     * have that number, and every caller checks for it and returns 0 without sending another
     * message.
     */
    private static int parseDoorCommandIdentifier(
            CommandSourceStack source,
            String raw,
            boolean allowZero
    ) {
        try {
            return ZombieDoorManager.parseDoorIdentifier(raw, allowZero);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal("§c[Zombies] " + exception.getMessage()));
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Revives joined players who are downed or bled out before a forced round change. Players who
     * are neither are skipped. Joined players who are offline have no ServerPlayer in the player
     * list and are skipped too, so they are not revived here.
     */
    private static void reviveDeadPlayersForForcedRound(ServerLevel level) {
        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            if (!ZombieSpectateHandler.isDowned(playerId)
                    && !ZombieSpectateHandler.isBledOut(playerId)) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player == null) {
                continue;
            }

            ZombieSpectateHandler.reviveBledOutAtRoundEnd(player);
        }
    }

    /**
     * /zombies weapon <amount> stores a per-weapon reserve-ammo multiplier between 1 and 100000
     * for the item in the caller's main hand, then reapplies ammo to that item. The reply shows
     * the resulting maximum reserve and the config key under which the multiplier was saved.
     */
    private static int setWeaponReserveMultiplier(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ItemStack weapon = player.getMainHandItem();
        if (!ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Hold the gun, bow, crossbow, or compatible ranged weapon you want to configure."));
            return 0;
        }

        int amount = IntegerArgumentType.getInteger(context, "amount");
        // The reserve is read before the multiplier changes so that prepareGrantedWeapon receives
        // the ammo the weapon held under the old setting.
        int currentReserve = ZombieWeaponAmmoManager.getWeaponReserve(weapon);
        if (!ZombieWeaponAmmoManager.setConfiguredReserveMultiplier(weapon, amount)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Could not save the per-weapon ammo multiplier."));
            return 0;
        }

        // Re-prepares the held item with the new multiplier, passing the old reserve and false;
        // the reported maximum is read afterwards, so it reflects the new multiplier.
        ZombieWeaponAmmoManager.prepareGrantedWeapon(player, weapon, currentReserve, false);
        String key = ZombieWeaponAmmoManager.getWeaponConfigKey(weapon);
        int maximum = ZombieWeaponAmmoManager.getWeaponMaximumReserve(weapon);
        source.sendSuccess(
                () -> Component.literal(
                        "§a[Zombies] " + TaczCompatibility.getWeaponDisplayName(weapon)
                                + " Max Ammo multiplier set to " + amount
                                + " (" + maximum + " reserve at its current magazine size). Config key: "
                                + key),
                false);
        return 1;
    }

    /**
     * Opens the mystery-box wonder-weapon editor for the selected map. Editing is locked during a
     * game, and MysteryBoxManager supplies the success or failure message.
     */
    private static int openWonderWeaponEditor(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Wonder Weapon configuration is locked while a game is in progress."));
            return 0;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        // isBlank is used here, so a map name made only of whitespace also counts as no selection.
        if (mapName.isBlank()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        MysteryBoxManager.Result result = MysteryBoxManager.openWonderWeaponEditor(
                source.getPlayerOrException(),
                mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Spawns the Blood Wolf Bite companion for the caller through the same path a real activation
     * uses. Any running game is enough; the caller does not have to be one of its players.
     */
    private static int testBloodWolfBite(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        if (!ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Blood Wolf Bite testing requires an active Zombies game."));
            return 0;
        }
        if (!ZombiePerkManager.spawnBloodWolfForTest(player)) {
            source.sendFailure(Component.literal("§c[Zombies] Luna could not be spawned."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal(
                        "§a[Zombies] Spawned Luna exactly as a Blood Wolf Bite activation."),
                false);
        return 1;
    }

    /**
     * Spawns the companion with a chosen skin. The skin must lie between 1 and
     * getLunaTestSkinCount(); with a count of 4, skin 6 is rejected with the message "Available
     * skins: 1-4".
     */
    private static int testLunaSkin(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        int skin = IntegerArgumentType.getInteger(context, "skin");
        int maximumSkin = ZombiePerkManager.getLunaTestSkinCount();
        if (!ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Luna skin testing requires an active Zombies game."));
            return 0;
        }
        // The argument type already enforces the lower bound, so in practice this catches numbers
        // above the available count, which the argument cannot know.
        if (skin < 1 || skin > maximumSkin) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Unknown Luna skin " + skin
                            + ". Available skins: 1-" + maximumSkin + "."));
            return 0;
        }
        if (!ZombiePerkManager.spawnBloodWolfForTest(player, skin)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Luna skin " + skin + " could not be spawned."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal(
                        "§a[Zombies] Spawned Luna skin " + skin
                                + " for the normal configured Luna duration."),
                false);
        return 1;
    }

    /**
     * Applies a named Alternate Ammo Type to the held item. The name is matched by
     * AlternateAmmoType.fromInput, where null means no match, and wonder weapons are refused
     * before anything is applied.
     */
    private static int testAlternateAmmo(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String input = StringArgumentType.getString(context, "type");
        TwoByTwoModelBlock.AlternateAmmoType type = TwoByTwoModelBlock.AlternateAmmoType.fromInput(input);
        if (type == null) {
            source.sendFailure(Component.literal("§c[Zombies] Unknown AAT '" + input + "'."));
            return 0;
        }
        // The wonder-weapon check comes first, so a wonder weapon gets this specific message
        // rather than the generic incompatible-weapon one.
        if (MysteryBoxManager.isDefinedWonderWeapon(player, player.getMainHandItem())) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] You can't put Alternate Ammo Types on Wonder Weapons."));
            return 0;
        }
        if (!TwoByTwoModelBlock.applyAlternateAmmoType(player, player.getMainHandItem(), type)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Hold a compatible gun or melee weapon to apply an AAT."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Applied " + type.displayName() + " to the held weapon."),
                false);
        return 1;
    }

    /**
     * Asks the caller's client for its local sound pack status; refresh true, from "sounds
     * refresh", also asks it to rescan. The server gets no answer within this method and always
     * returns 1.
     */
    private static int requestSoundPackStatus(
            CommandContext<CommandSourceStack> context,
            boolean refresh
    ) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PacketDistributor.sendToPlayer(
                player,
                new ZombieSoundPackQueryPayload(refresh));
        return 1;
    }

    /**
     * Prints the command summary. Each line is a separate message except the hud line, which
     * carries a second line via "\n". Every player sees the player commands; only sources with
     * permission level 2 also get the one-line list of admin branches.
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.literal("§6§lZombies Commands"), false);
        source.sendSuccess(() -> Component.literal("§e/zombies join§7 - Join the open lobby"), false);
        source.sendSuccess(() -> Component.literal("§e/zombies leave§7 - Leave the current game"), false);
        source.sendSuccess(() -> Component.literal("§e/zombies rejoin§7 - Rejoin after disconnecting"), false);
        source.sendSuccess(() -> Component.literal("§e/zombies forcestart§7 - Start an open lobby you joined"), false);
        source.sendSuccess(() -> Component.literal("§e/zombies loadout§7 - Open your personal Zombies loadout"), false);
        source.sendSuccess(
                () -> Component.literal("§e/zombies hud§7 - Customize the normal in-game HUD layout\n"
                        + "§e/zombies spawns menu§7 - Configure per-map round enemy composition"), false);
        source.sendSuccess(
                () -> Component.literal("§e/zombies sounds§7 - List installed/missing local soundpack files"),
                false);
        source.sendSuccess(
                () -> Component.literal(
                        "§e/zombies sounds refresh§7 - Rescan the soundpack folder without restarting"),
                false);
        if (source.hasPermission(2)) {
            source.sendSuccess(() -> Component.literal("§cAdmin: §7/zombies start, stop, map, spawns, door, wallbuy, mysterybox, wonderweapon, wunderfizz, jukebox, musicparts, spawnweapons, weapon, powerup, clear, test, round, inventory, options"), false);
        }
        return 1;
    }

    /**
     * Reports the outcome through sendSuccess in both cases, but returns 0 when
     * ZombiePointHandler.spawnTestDummy fails, so scripts can still tell the difference.
     */
    private static int spawnTestDummy(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        boolean spawned = ZombiePointHandler.spawnTestDummy(player);
        context.getSource().sendSuccess(
                () -> Component.literal(spawned
                        ? "Spawned stationary 100,000 HP test dummy."
                        : "Could not spawn test dummy."),
                false);
        return spawned ? 1 : 0;
    }

    /**
     * Removes every entity tagged "zombies_test_dummy" in every loaded level. Dummies are
     * collected first and discarded afterwards so no entity is removed while a level's entity
     * iteration is still running. The return value is the number removed, so zero dummies gives 0.
     */
    private static int clearTestDummies(CommandContext<CommandSourceStack> context) {
        List<Entity> dummies = new ArrayList<>();
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getTags().contains("zombies_test_dummy")) {
                    dummies.add(entity);
                }
            }
        }
        for (Entity dummy : dummies) {
            dummy.discard();
        }
        int removedCount = dummies.size();
        context.getSource().sendSuccess(
                () -> Component.literal("Removed " + removedCount + " test dummy"
                        + (removedCount == 1 ? "." : "s.")),
                false);
        // With 1 removed the reply reads "Removed 1 test dummy."; any other count, 0 included,
        // uses the plural.
        return removedCount;
    }

    /**
     * Open to all players: the loadout screen opens only if ZombieAugmentManager.canEditLoadout
     * allows it for this player at this moment.
     */
    private static int openAugmentLoadout(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!ZombieAugmentManager.canEditLoadout(player)) {
            context.getSource().sendFailure(
                    Component.literal("Changing your loadout during the game is disabled."));
            return 0;
        }
        ZombieAugmentManager.openLoadout(player);
        return 1;
    }

    /**
     * Turns mid-round augment editing on or off through ZombieAugmentManager; the confirmation is
     * relayed to other operators because the setting affects every player.
     */
    private static int setMidRoundAugmentEditing(
            CommandContext<CommandSourceStack> context,
            boolean enabled
    ) {
        ZombieAugmentManager.setMidRoundAugmentEditingEnabled(enabled);
        context.getSource().sendSuccess(
                () -> Component.literal(
                        "§a[Zombies] Mid-round augment editing "
                                + (enabled ? "enabled." : "disabled.")),
                true);
        return 1;
    }

    /**
     * Sends an empty payload telling the caller's client to open the HUD layout editor; nothing is
     * checked or changed on the server.
     */
    private static int openHudCustomization(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        PacketDistributor.sendToPlayer(player, new ZombieHudOpenPayload());
        return 1;
    }

    /**
     * Opens the per-map round enemy composition menu on the caller's client. The selected map is
     * preferred. If it is missing, blank or no longer exists, the active map is used, and when
     * neither is usable the command fails.
     */
    private static int openSpawnCompositionMenu(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName == null || mapName.isBlank() || !ZombieMapManager.mapExists(mapName)) {
            mapName = ZombieMapManager.getActiveMap();
        }
        if (mapName == null || mapName.isBlank() || !ZombieMapManager.mapExists(mapName)) {
            context.getSource().sendFailure(
                    Component.literal("§c[Zombies] Select or start a map before opening the spawn menu."));
            return 0;
        }
        // The payload carries the menu entries built for the chosen map together with the current
        // hellhound and zombie spawn settings from ZombiesConfig. The current round is clamped to
        // at least 1, so before any round has started the menu shows round 1.
        PacketDistributor.sendToPlayer(player, new SpawnMenuOpenPayload(
                mapName,
                RoundEnemySpawnManager.buildMenuEntries(mapName),
                Math.max(1, ZombieRoundManager.getCurrentRound()),
                ZombiesConfig.INSTANCE.hellhoundRoundsEnabled.get(),
                ZombiesConfig.INSTANCE.hellhoundFirstRound.get(),
                ZombiesConfig.INSTANCE.hellhoundRoundInterval.get(),
                ZombiesConfig.INSTANCE.hellhoundSpeed.get(),
                ZombiesConfig.INSTANCE.hellhoundRoundPopulationMultiplier.get(),
                ZombiesConfig.INSTANCE.zombieSpawnAmountMultiplier.get(),
                ZombiesConfig.INSTANCE.zombieSpawnRateMultiplier.get(),
                ZombiesConfig.INSTANCE.zombieSpeedMultiplier.get()));
        return 1;
    }

    /**
     * Maps a MysteryBoxManager.Result to green or red feedback and the matching 1 or 0.
     */
    private static int sendMysteryBoxCommandResult(CommandSourceStack source, MysteryBoxManager.Result result) {
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Opens the spawn weapons editor for the selected map. Edits are refused while a lobby or game
     * is active, and the map must still exist. Per the reply, the editor saves when its chest is
     * closed.
     */
    private static int starterKitOpen(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Spawn weapons cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        // Only this command and the spawn menu re-check that the selected map still exists; other
        // editors pass the name straight to their manager.
        if (!ZombieMapManager.mapExists(mapName)) {
            source.sendFailure(Component.literal("§c[Zombies] Map '" + mapName + "' does not exist."));
            return 0;
        }

        ZombieStarterKitManager.openEditor(source.getPlayerOrException(), mapName);
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Opened the Spawn Weapons editor for '" + mapName
                        + "'. Close the chest to save it."),
                false);
        return 1;
    }

    /**
     * Sets the ammo amount for the selected map's spawn weapons. slot is null when it is not
     * typed, and otherwise lies between 1 and 27; ZombieStarterKitManager.setAmmoAmount receives
     * it unchanged and decides what the two forms mean.
     */
    private static int starterKitAmmo(
            CommandContext<CommandSourceStack> context,
            Integer slot
    ) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Spawn weapons cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        int amount = IntegerArgumentType.getInteger(context, "amount");
        ZombieStarterKitManager.Result result = ZombieStarterKitManager.setAmmoAmount(
                source.getPlayerOrException(), mapName, amount, slot);
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Marks the chest the caller is looking at, within 6 blocks, as the Wunderfizz spot for the
     * selected map. It stores the block id and the facing, type and waterlogged properties along
     * with the position. Per the reply, the chest stays hidden until the round from
     * ZombiePerkManager.getWunderfizzAvailableRound().
     */
    private static int setWunderfizzChest(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Wunderfizz can only be configured while no game is running."));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName == null || mapName.isBlank()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        // pick traces from the player's eyes up to 6 blocks, with partial tick 1.0 and fluids
        // ignored (false), so looking through water still reaches the chest.
        net.minecraft.world.phys.HitResult hit =
                player.pick(6.0D, 1.0F, false);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Look directly at the chest you want to use for Wunderfizz."));
            return 0;
        }

        BlockPos pos = ((net.minecraft.world.phys.BlockHitResult) hit).getBlockPos();
        net.minecraft.world.level.block.state.BlockState chestState =
                player.level().getBlockState(pos);
        // Any ChestBlock subclass passes. The FACING, TYPE and WATERLOGGED reads below rely on the
        // block being a ChestBlock, which is why the check comes first.
        if (!(chestState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] The block you are looking at must be a chest."));
            return 0;
        }

        // The registry id and the serialized property names are stored as strings so the chest's
        // exact state can be written into the map config next to its position.
        String chestBlockId = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .getKey(chestState.getBlock()).toString();
        String chestFacing = chestState.getValue(
                net.minecraft.world.level.block.ChestBlock.FACING).getName();
        String chestType = chestState.getValue(net.minecraft.world.level.block.ChestBlock.TYPE)
                .getSerializedName();
        boolean chestWaterlogged = chestState.getValue(
                net.minecraft.world.level.block.ChestBlock.WATERLOGGED);
        com.pelvarix.config.ZombieMapConfig.setWunderfizzChestPosition(
                mapName, pos, chestBlockId, chestFacing, chestType, chestWaterlogged);
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Wunderfizz chest set for map '"
                        + mapName + "' at " + pos.toShortString()
                        + ". It remains hidden until Round "
                        + ZombiePerkManager
                                .getWunderfizzAvailableRound()
                        + ", then appears here."),
                false);
        return 1;
    }

    /**
     * Removes the selected map's Wunderfizz spot and hands the chest back to normal use. It fails
     * when the map has no Wunderfizz chest configured.
     */
    private static int removeWunderfizzChest(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Wunderfizz can only be removed while no game is running."));
            return 0;
        }

        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName == null || mapName.isBlank()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        MapData data = ZombieMapConfig.loadMap(mapName);
        if (data.wunderfizzChest == null) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No Wunderfizz chest is configured for map '" + mapName + "'."));
            return 0;
        }

        // The position is copied before the config entry is cleared so the reply can still name
        // where the chest was.
        BlockPos previousPosition = data.wunderfizzChest.immutable();
        // The chest is restored while the map config still holds its position, and the entry is
        // cleared only afterwards.
        ZombiePerkManager.restoreWunderfizzChestForEditing(
                source.getLevel(), mapName);
        com.pelvarix.config.ZombieMapConfig.clearWunderfizzChestPosition(mapName);
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Wunderfizz removed from map '"
                        + mapName + "' at " + previousPosition.toShortString()
                        + ". The chest is now a normal chest and can be "
                        + "broken or relocated."),
                false);
        return 1;
    }

    /**
     * Creates a wall-buy of the given type on the selected map through ZombieWallBuyManager.create
     * and rebroadcasts wall-buys on success. The type is always "weapon" from the command tree.
     */
    private static int wallBuyCreate(CommandContext<CommandSourceStack> context, String type) throws CommandSyntaxException {
        var source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }
        var player = source.getPlayerOrException();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieWallBuyManager.Result result = ZombieWallBuyManager.create(player, mapName, type);
        if (result.success()) {
            ZombieWallBuyBroadcast.broadcast(source.getLevel(), mapName);
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Opens the wall-buy editor for the selected map. No broadcast follows here, because opening
     * the editor changes nothing by itself.
     */
    private static int wallBuyOpen(CommandContext<CommandSourceStack> context, String type) throws CommandSyntaxException {
        var source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }
        var player = source.getPlayerOrException();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieWallBuyManager.Result result = ZombieWallBuyEditorHandler.openEditor(player, mapName, type);
        if (result.success()) {
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Sets a wall-buy price; type is "weapon" or "ammo", chosen by the literal typed before the
     * amount, and the amount is 0 or more.
     */
    private static int wallBuyCost(
            CommandContext<CommandSourceStack> context,
            String type
    ) throws CommandSyntaxException {
        var source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }
        var player = source.getPlayerOrException();
        int amount = IntegerArgumentType.getInteger(context, "amount");
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieWallBuyManager.Result result = ZombieWallBuyManager.setCost(player, mapName, type, amount);
        if (result.success()) {
            ZombieWallBuyBroadcast.broadcast(source.getLevel(), mapName);
            source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Removes a wall-buy via ZombieWallBuyManager.remove, which works from the player, and
     * rebroadcasts on success.
     */
    private static int wallBuyRemove(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var source = context.getSource();
        if (ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal("§c[Zombies] Game is in progress."));
            return 0;
        }
        var player = source.getPlayerOrException();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieWallBuyManager.Result result = ZombieWallBuyManager.remove(player, mapName);
        if (result.success()) {
            ZombieWallBuyBroadcast.broadcast(source.getLevel(), mapName);
            source.sendSuccess(() -> Component.literal("§c[Zombies] " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
        return 0;
    }

    /**
     * Spawns a test Trial Station. The caller must be a player in a running game, and failure here
     * usually means the active map has no saved station spot, as the reply says.
     */
    private static int testTrialSpawn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] Trial test spawn requires an active Zombies game."));
            return 0;
        }
        boolean spawned = TrialManager.spawnTestStation(player);
        if (!spawned) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] Could not spawn a Trial Station. Make sure the active map has a Trial Station spot saved."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] Trial Station appeared at " + TrialManager.getCurrentStationLocation() + "."), false);
        return 1;
    }

    /**
     * Starts a named trial type. Unlike testTrialGive this checks no game state itself; only the
     * started-player count returned by TrialManager.giveTestTrial decides success, with 0 or less
     * meaning failure.
     */
    private static int testTrialGiveType(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String type = StringArgumentType.getString(context, "trialType");
        int started = TrialManager.giveTestTrial(player, type);
        if (started <= 0) {
            context.getSource().sendFailure(Component.literal("§cCould not start that Trial type."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] " + type + " trial started for " + started + " players. Station: " + TrialManager.getCurrentStationLocation()), false);
        return 1;
    }

    /**
     * Starts a trial for the active players without a chosen type. The caller must be in the
     * running game, and the reply names how many players it started for.
     */
    private static int testTrialGive(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] Trial test give requires an active Zombies game."));
            return 0;
        }
        int started = TrialManager.giveTestTrial(player);
        if (started <= 0) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] Could not start a Trial challenge for active players."));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] Started a Trial for " + started + " player(s). Station: " + TrialManager.getCurrentStationLocation() + "."), false);
        return 1;
    }

    /**
     * Runs MysteryBoxManager.testBox for the selected map; this command needs a selection but no
     * running game.
     */
    private static int testMysteryBox(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();

        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName == null || mapName.isBlank()) {
            source.sendFailure(Component.literal("§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }

        MysteryBoxManager.Result result = MysteryBoxManager.testBox(player, mapName);
        return sendMysteryBoxCommandResult(source, result);
    }

    /**
     * Grants the named gobblegum to the caller; the greedy argument allows names with spaces, and
     * GobblegumManager matches the text.
     */
    private static int testGobblegum(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String requested = StringArgumentType.getString(context, "name");
        GobblegumManager.Result result = GobblegumManager.grantForTesting(player, requested);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Always reports success with whatever message GobblegumManager.clearForTesting returns, even
     * when there was nothing to clear.
     */
    private static int clearGobblegum(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        GobblegumManager.Result result = GobblegumManager.clearForTesting(player);
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Adds a jukebox for the given song key to the selected map, blocked while a lobby or game is
     * active; jukeboxes are rebroadcast only after a successful add.
     */
    private static int jukeboxAdd(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Jukeboxes cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        String song = StringArgumentType.getString(context, "song");
        ServerPlayer player = source.getPlayerOrException();
        ZombieJukeboxAdminManager.Result result = ZombieJukeboxAdminManager.add(player, mapName, song);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        ZombieJukeboxBroadcast.broadcast(source.getLevel(), mapName);
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Removes a jukebox on the selected map via ZombieJukeboxAdminManager.remove, which works from
     * the player, then rebroadcasts.
     */
    private static int jukeboxRemove(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Jukeboxes cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieJukeboxAdminManager.Result result =
                ZombieJukeboxAdminManager.remove(source.getPlayerOrException(), mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        ZombieJukeboxBroadcast.broadcast(source.getLevel(), mapName);
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Sets the selected map's meteor song. No player is needed, so this also runs from the
     * console; a blank name counts as no map.
     */
    private static int jukeboxSetSong(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Stop the lobby/game before changing the meteor song."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isBlank()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        String song = StringArgumentType.getString(context, "song");
        ZombieJukeboxAdminManager.Result result =
                ZombieJukeboxAdminManager.setMeteorSong(mapName, song);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Plays a song just for the caller; there is no map or game-state check, so it also works
     * mid-game.
     */
    private static int jukeboxPlaySong(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        String song = StringArgumentType.getString(context, "song");
        ZombieJukeboxManager.Result result = ZombieJukeboxManager.playForPlayer(player, song);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * musicparts set registers a jukebox part for the selected map via ZombieMeteorManager,
     * refused while a lobby or game is active.
     */
    private static int jukeboxPartSet(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Jukebox parts cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieMeteorManager.Result result =
                ZombieMeteorManager.setPart(source.getPlayerOrException(), mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Counterpart of musicparts set, blocked under the same conditions.
     */
    private static int jukeboxPartRemove(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (ZombieLobbyManager.isGameActive()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Jukebox parts cannot be edited while a lobby or game is active."));
            return 0;
        }
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieMeteorManager.Result result =
                ZombieMeteorManager.removePart(source.getPlayerOrException(), mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Read-only listing of the selected map's parts, so it has no game-state check.
     */
    private static int jukeboxPartList(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String mapName = ZombieMapManager.getSelectedMap();
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] No map selected. Use /zombies map select <mapName> first."));
            return 0;
        }
        ZombieMeteorManager.Result result = ZombieMeteorManager.listParts(mapName);
        if (!result.success()) {
            source.sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Stops all jukebox playback on the map in use. The active map is tried first so a running
     * game's map wins over the editing selection, and the selected map is the fallback.
     */
    private static int jukeboxSkip(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String mapName = ZombieMapManager.getActiveMap();
        if (mapName.isEmpty()) {
            mapName = ZombieMapManager.getSelectedMap();
        }
        if (mapName.isEmpty()) {
            source.sendFailure(Component.literal("§c[Zombies] No active or selected map."));
            return 0;
        }
        ZombieJukeboxManager.stopAllAndClear(source.getLevel(), mapName);
        source.sendSuccess(() -> Component.literal("§a[Zombies] Jukebox song skipped."), false);
        return 1;
    }

    /**
     * Sets the held weapon's Pack-a-Punch level to a value from 0 to 3. When the level is above 0
     * and the item is a Tacz gun, the magazine upgrade is applied as well. Level 0 skips that
     * step.
     */
    private static int setHeldPackAPunchLevel(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        int requestedLevel = IntegerArgumentType.getInteger(context, "level");
        ItemStack weapon = player.getMainHandItem();
        if (!TwoByTwoModelBlock.isValidPackAPunchWeapon(weapon)) {
            source.sendFailure(Component.literal("§c[Zombies] Hold the weapon whose Pack-a-Punch level you want to set."));
            return 0;
        }

        TwoByTwoModelBlock.setPackAPunchLevel(weapon, requestedLevel);
        if (requestedLevel > 0 && TaczCompatibility.isTaczGun(weapon)) {
            TaczCompatibility.applyPackAPunchMagazineUpgrade(weapon);
        }
        // The stack was changed in place, so the inventory is marked changed and both the
        // inventory menu and any open container menu push the new state to the client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();

        source.sendSuccess(() -> Component.literal("§a[Zombies] Set held weapon Pack-a-Punch level to " + requestedLevel + "."), false);
        return 1;
    }

    private static int setPowerupEnabled(
            CommandContext<CommandSourceStack> context,
            boolean enabled
    ) {
        CommandSourceStack source = context.getSource();
        String requested = StringArgumentType.getString(context, "powerup");
        PowerupManager.PowerupType type = PowerupManager.PowerupType.fromCommandName(requested);
        if (type == null) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Unknown Powerup '" + requested + "'. Valid Powerups: "
                            + String.join(", ", PowerupManager.getCommandNames())));
            return 0;
        }

        boolean wasEnabled = PowerupManager.isPowerupEnabled(type);
        PowerupManager.setPowerupEnabled(type, enabled);
        if (wasEnabled == enabled) {
            source.sendSuccess(() -> Component.literal(
                    "§e[Zombies] " + type.displayName() + " was already "
                            + (enabled ? "enabled." : "disabled.")), false);
            return 1;
        }

        source.sendSuccess(() -> Component.literal(
                "§a[Zombies] " + type.displayName() + " has been "
                        + (enabled ? "enabled." : "disabled.")), true);
        return 1;
    }

    /**
     * Removes powerups lying on the ground across the server; the reply uses singular wording for
     * exactly 1.
     */
    private static int clearGroundPowerups(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();
        int removed = PowerupManager.clearGroundPowerups(source.getServer());
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Cleared " + removed
                        + (removed == 1
                                ? " Powerup from the ground."
                                : " Powerups from the ground.")),
                true);
        return 1;
    }

    /**
     * Clears scrap drops and point/ammo pouches across the server and reports both counts and
     * their sum; with 2 scrap and 1 pouch the reply reads "Cleared 3 ground drops. (Scrap: 2,
     * point/ammo pouches: 1)".
     */
    private static int clearGroundDrops(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int scrapRemoved = ZombiePlayerStats.clearScrapDrops(source.getServer());
        int pouchRemoved = ZombiePerkManager.clearVultureAidGroundDrops(source.getServer());
        int removed = scrapRemoved + pouchRemoved;
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Cleared " + removed
                        + (removed == 1 ? " ground drop." : " ground drops.")
                        + " (Scrap: " + scrapRemoved + ", point/ammo pouches: " + pouchRemoved + ")"),
                true);
        return 1;
    }

    /**
     * The total is the sum of placed items removed by ZombieExplosiveManager and
     * ZombieEquipmentManager.
     */
    private static int clearPlacedEquipment(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        int removed = ZombieExplosiveManager.clearAllPlacedEquipment(source.getServer())
                + ZombieEquipmentManager.clearAllPlacedEquipment(source.getServer());
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Cleared " + removed
                        + (removed == 1
                        ? " placed piece of equipment."
                        : " placed pieces of equipment.")),
                true);
        return 1;
    }

    /**
     * Fully charges the caller's equipped Field Upgrade. The game must be in progress and the
     * caller must be one of its players.
     */
    private static int testFieldUpgrade(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] You can only charge a Field Upgrade during an active game."));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        if (!ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] You must be participating in the current game."));
            return 0;
        }

        if (!FieldUpgradeManager.fillEquippedFieldUpgradeForTesting(player)) {
            source.sendFailure(Component.literal("§c[Zombies] Could not charge your Field Upgrade."));
            return 0;
        }

        // When no Field Upgrade type is selected, the reply falls back to the generic name "Field
        // Upgrade".
        FieldUpgradeManager.FieldUpgradeType type = ZombieAugmentManager.getSelectedFieldUpgrade(player);
        String name = type == null ? "Field Upgrade" : type.displayName();
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] " + name + " fully charged."),
                false);
        return 1;
    }

    /**
     * Sets the caller's points to an exact value of 0 or more, replacing the current amount rather
     * than adding to it; only allowed during a game.
     */
    private static int testPoints(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] You can only set points during an active game."));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        int points = IntegerArgumentType.getInteger(context, "points");
        ZombiePlayerStats.setPoints(player, points);
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Your points have been set to " + points + "."),
                false);
        return 1;
    }

    /**
     * Same shape as testPoints but for Scrap; the argument keeps the name "points".
     */
    private static int testScrap(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        if (!ZombieLobbyManager.isGameInProgress()) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] You can only set Scrap during an active game."));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        int points = IntegerArgumentType.getInteger(context, "points");
        ZombiePlayerStats.setScrap(player, points);
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Your Scrap has been set to " + points + "."),
                false);
        return 1;
    }

    /**
     * Drops a chosen powerup in front of the caller for testing. Unknown names get a failure
     * listing every valid command name.
     */
    private static int testPowerup(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String requested = StringArgumentType.getString(context, "powerup");
        PowerupManager.PowerupType type = PowerupManager.PowerupType.fromCommandName(requested);
        if (type == null) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] Unknown Powerup '" + requested + "'. Valid Powerups: "
                            + String.join(", ", PowerupManager.getCommandNames())));
            return 0;
        }

        ServerPlayer player = source.getPlayerOrException();
        if (!PowerupManager.spawnTestDrop(player, type)) {
            source.sendFailure(Component.literal(
                    "§c[Zombies] The " + type.displayName() + " test drop could not be created."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal("§a[Zombies] Dropped " + type.displayName()
                        + " in front of you."),
                false);
        return 1;
    }

    /**
     * Grants the named perk; ZombiePerkManager.grantForCommand matches the name and supplies the
     * result text.
     */
    private static int grantPerk(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String requestedName = StringArgumentType.getString(context, "name");
        ZombiePerkManager.Result result = ZombiePerkManager.grantForCommand(player, requestedName);
        if (!result.success()) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Removes the Alternate Ammo Type from the held weapon, failing when it has none or the clear
     * does not succeed.
     */
    private static int clearAlternateAmmo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ItemStack held = player.getMainHandItem();
        TwoByTwoModelBlock.AlternateAmmoType current = TwoByTwoModelBlock.getAlternateAmmoType(held);
        if (current == null) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] The held weapon does not have an AAT."));
            return 0;
        }

        // The display name is taken before clearing so the reply can still name the removed type.
        String removedName = current.displayName();
        if (!TwoByTwoModelBlock.clearAlternateAmmoType(player, held)) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] Could not clear the held weapon's AAT."));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] Removed " + removedName + " from the held weapon."), false);
        return 1;
    }

    /**
     * Removes one named perk from the caller; the greedy name allows spaces.
     */
    private static int clearPerk(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String requestedName = StringArgumentType.getString(context, "name");
        ZombiePerkManager.Result result = ZombiePerkManager.clear(player, requestedName);
        if (!result.success()) {
            context.getSource().sendFailure(Component.literal("§c[Zombies] " + result.message()));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }

    /**
     * Removes all the caller's perks. It always reports success with the manager's message and
     * returns 1.
     */
    private static int clearPerks(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        ZombiePerkManager.Result result = ZombiePerkManager.clear(player);
        context.getSource().sendSuccess(() -> Component.literal("§a[Zombies] " + result.message()), false);
        return 1;
    }
}
