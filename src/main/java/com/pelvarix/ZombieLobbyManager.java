/*
 * Runs one server-wide Zombies lobby and match at a time, keeping all of its state in static
 * fields. startLobby opens a lobby; join backs up each player's inventory and records their
 * health, and tick counts the lobby down to beginGame, which teleports and equips everyone and
 * starts the first round. During a match, tick checks for a loss: in Grief, a team with no one
 * left standing; in standard mode, no connected player still up. It then calls endGame, which
 * either tears down at once or opens a 300-tick post-game window. tick later closes that window
 * through finalizeGameEnd, which restores inventories and health and clears the shared sets.
 * Disconnect, rejoin, leave and replay all edit those same sets, so their guards depend on the
 * lobbyActive and gameInProgress flags.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZombieLobbyManager {

    /**
     * STANDARD ends when no connected participant is up; GRIEF splits players into two teams and
     * ends when either team has no survivor.
     */
    public enum GameMode {
        STANDARD,
        GRIEF
    }

    /**
     * commandName is the argument placed in the clickable "/zombies team" command, so it has to
     * match what that command accepts.
     */
    public enum GriefTeam {
        SAM("Team S.A.M.", ChatFormatting.AQUA, "sam"),
        RICHTOFEN("Team Richtofen", ChatFormatting.RED, "richtofen");

        public final String displayName;
        public final ChatFormatting color;
        public final String commandName;

        GriefTeam(String displayName, ChatFormatting color, String commandName) {
            this.displayName = displayName;
            this.color = color;
            this.commandName = commandName;
        }
    }

    /**
     * Set by startLobby or selectLobbyMap and put back to STANDARD by finalizeGameEnd, so a new
     * lobby never inherits Grief from an earlier match unless asked to.
     */
    private static GameMode selectedMode = GameMode.STANDARD;
    /**
     * Holds entries only while the mode is GRIEF; counts and checks filter through joinedPlayers,
     * so an entry for a player who has left is ignored.
     */
    private static final Map<UUID, GriefTeam> griefTeams = new HashMap<>();
    /**
     * Taken by the first successful joiner unless setLobbyHost or replay sets it; a non-immediate
     * endGame copies it into replayHostId.
     */
    private static UUID lobbyHostId;

    /**
     * Captured by a non-immediate endGame and cleared by startLobby and by an immediate endGame,
     * so only a naturally finished match can be replayed.
     */
    private static UUID replayHostId;
    private static String replayMapName;
    private static GameMode replayGameMode = GameMode.STANDARD;
    private static final Set<UUID> replayRoster = new LinkedHashSet<>();

    /**
     * Ignored once the match has started or when no lobby is open, so the host cannot change
     * mid-game.
     */
    public static void setLobbyHost(ServerPlayer player) {
        if (player != null && lobbyActive && !gameInProgress) lobbyHostId = player.getUUID();
    }

    /**
     * Reopens a lobby with the last finished match's map, mode and roster; only the recorded host
     * may call it.
     */
    public static JoinResult replay(ServerPlayer player) {
        if (player == null || replayHostId == null || !player.getUUID().equals(replayHostId)) {
            return new JoinResult(false, "Only the host of the finished game can replay it.");
        }
        if (replayMapName == null || !ZombieMapManager.mapExists(replayMapName)) {
            return new JoinResult(false, "The previous Zombies map is unavailable.");
        }
        // gameInProgress stays true through the post-game window, so a replay is allowed during
        // that window but not while a match is still being played.
        if (lobbyActive || (gameInProgress && postGameTicksRemaining == 0)) {
            return new JoinResult(false, "A Zombies game or lobby is already active.");
        }

        ServerLevel level = player.server.overworld();
        String map = replayMapName;
        GameMode mode = replayGameMode;
        // Copied before startLobby, because startLobby clears replayRoster; the caller is added in
        // case they were not on the old roster.
        Set<UUID> previousPlayers = new LinkedHashSet<>(replayRoster);
        previousPlayers.add(player.getUUID());
        // Cutting the post-game window short and finalizing first restores everyone's inventory
        // before join backs it up again for the new lobby.
        if (postGameTicksRemaining > 0) {
            postGameTicksRemaining = 0;
            finalizeGameEnd(level);
        }
        ZombieMapManager.setSelectedMap(map);
        startLobby(level, map, mode);
        // startLobby clears the host, and join only fills an empty host slot, so setting it before
        // the loop keeps the replaying player as host rather than the first rejoiner.
        lobbyHostId = player.getUUID();
        int joined = 0;
        // Each returning player goes through the normal join checks (player cap, inventory
        // backup); offline players are skipped and only successful joins are counted.
        for (UUID id : previousPlayers) {
            ServerPlayer online = level.getServer().getPlayerList().getPlayer(id);
            if (online != null && join(online).success()) joined++;
        }
        return new JoinResult(true, "Replay lobby opened on " + map + " (" + joined + " player(s) rejoined).");
    }

    public static GameMode getGameMode() { return selectedMode; }
    /**
     * Also requires a lobby or match to be active, so Grief team rules stop applying once
     * finalizeGameEnd clears both flags.
     */
    public static boolean isGrief() { return selectedMode == GameMode.GRIEF && isGameActive(); }
    public static GriefTeam getTeam(UUID id) { return griefTeams.get(id); }

    /**
     * Outside Grief every pair counts as teammates; in Grief a player with no team entry never
     * matches anyone, not even themselves.
     */
    public static boolean sameTeam(UUID a, UUID b) {
        if (!isGrief()) return true;
        return a != null && b != null && griefTeams.get(a) != null && griefTeams.get(a) == griefTeams.get(b);
    }

    /**
     * In Grief a null collector is always rejected, while outside Grief any collector passes.
     */
    public static boolean isTeamRecipient(UUID collectorId, UUID targetId) {
        return !isGrief() || (collectorId != null && sameTeam(collectorId, targetId));
    }

    /**
     * Team sizes are not balanced here, so players can all pick one side; an empty team is only
     * caught by the check at game start.
     */
    public static JoinResult switchTeam(ServerPlayer player, GriefTeam team) {
        if (!lobbyActive || gameInProgress || selectedMode != GameMode.GRIEF) {
            return new JoinResult(false, "Team changes are only available in a Grief lobby.");
        }
        if (!joinedPlayers.contains(player.getUUID())) {
            return new JoinResult(false, "Join the lobby before choosing a team.");
        }
        if (team == null) return new JoinResult(false, "Invalid Grief team.");
        griefTeams.put(player.getUUID(), team);
        sendTeamChoices(player);
        return new JoinResult(true, "You are now on " + team.displayName + ".");
    }

    /**
     * Sends the current assignment, if any, followed by clickable buttons for both teams; it does
     * nothing outside Grief mode.
     */
    private static void sendTeamChoices(ServerPlayer player) {
        if (selectedMode != GameMode.GRIEF) return;
        GriefTeam current = griefTeams.get(player.getUUID());
        if (current != null) {
            player.sendSystemMessage(Component.literal("[Grief] Assigned to ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(current.displayName).withStyle(current.color)));
        }
        Component choice = Component.literal("[Grief] Choose your team: ")
                .withStyle(ChatFormatting.GOLD)
                .append(teamChoice(GriefTeam.SAM))
                .append(Component.literal("  vs.  ").withStyle(ChatFormatting.GRAY))
                .append(teamChoice(GriefTeam.RICHTOFEN));
        player.sendSystemMessage(choice);
    }

    private static Component teamChoice(GriefTeam team) {
        return Component.literal("[" + team.displayName + "]")
                .withStyle(style -> style.withColor(team.color).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/zombies team " + team.commandName)));
    }

    /**
     * Counts only ids still in joinedPlayers, so stale map entries do not skew the auto-balance in
     * join and selectLobbyMap.
     */
    private static long countTeam(GriefTeam team) {
        return joinedPlayers.stream().filter(id -> griefTeams.get(id) == team).count();
    }

    /**
     * A disconnected member counts as surviving unless they were downed or bled out, so a team is
     * not eliminated just because its players dropped connection.
     */
    private static boolean hasCombatSurvivor(ServerLevel level, GriefTeam team) {
        for (UUID id : joinedPlayers) {
            if (griefTeams.get(id) != team) continue;
            if (disconnectedParticipants.contains(id)) {
                if (!ZombieSpectateHandler.isDowned(id)
                        && !ZombieSpectateHandler.isBledOut(id)) return true;
                continue;
            }
            // An online member must be alive, not a spectator, and neither downed nor bled out to
            // count.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null && player.isAlive()
                    && !player.isSpectator()
                    && !ZombieSpectateHandler.isDowned(id)
                    && !ZombieSpectateHandler.isBledOut(id)) return true;
        }
        return false;
    }

    /**
     * join picks the colour by (count - 1) % 4, so the first player is red and the fifth wraps
     * back to red.
     */
    private static final ChatFormatting[] PLAYER_COLORS = {
            ChatFormatting.RED,
            ChatFormatting.BLUE,
            ChatFormatting.GREEN,
            ChatFormatting.WHITE,
    };

    public record JoinResult(boolean success, String message) {}

    /**
     * lobbyActive and gameInProgress are never both true after beginGame; isGameActive treats
     * either flag as an active game.
     */
    private static boolean lobbyActive = false;
    private static boolean gameInProgress = false;
    private static int lobbyTicksRemaining = 0;
    private static String pendingMapName = null;
    private static final Set<UUID> joinedPlayers = new LinkedHashSet<>();

    /**
     * Participants who dropped out mid-match; they stay in joinedPlayers so they can rejoin and
     * still count in Grief survival checks.
     */
    private static final Set<UUID> disconnectedParticipants = new LinkedHashSet<>();
    /**
     * Filled by markDowned and used by tick's standard loss check and by finalizeGameEnd to return
     * downed players to survival mode.
     */
    private static final Set<UUID> downedPlayers = new LinkedHashSet<>();
    /**
     * Health at join time, restored once by leave or finalizeGameEnd; RECONNECT_HEALTH instead
     * holds health at a mid-match disconnect for rejoin to reapply.
     */
    private static final Map<UUID, PlayerHealthSnapshot> PRE_GAME_HEALTH = new HashMap<>();
    private static final Map<UUID, PlayerHealthSnapshot> RECONNECT_HEALTH = new HashMap<>();

    public static void startLobby(ServerLevel level, String mapName) {
        startLobby(level, mapName, GameMode.STANDARD);
    }

    /**
     * Wipes every trace of a previous lobby, match and replay before opening. Setting
     * postGameTicksRemaining to 0 here skips finalizeGameEnd, which is why replay finalizes before
     * calling this.
     */
    public static void startLobby(ServerLevel level, String mapName, GameMode gameMode) {
        replayHostId = null;
        replayMapName = null;
        replayRoster.clear();
        lobbyHostId = null;
        selectedMode = gameMode == null ? GameMode.STANDARD : gameMode;
        griefTeams.clear();
        postGameTicksRemaining = 0;
        postGameMapName = null;
        disconnectedParticipants.clear();
        RECONNECT_HEALTH.clear();
        ZombieMapManager.clearActiveMap();
        pendingMapName = mapName;
        lobbyActive = true;
        gameInProgress = false;
        ZombieSpectateHandler.resetAll(level);
        BuildableBenchBlock.resetAllBuiltBenches(level.getServer());
        BuildableBenchBlock.clearAllCollectedParts();
        joinedPlayers.clear();
        downedPlayers.clear();
        PRE_GAME_HEALTH.clear();
        // Config seconds times 20 ticks, e.g. 60 seconds gives 1200 ticks for tick to count down.
        lobbyTicksRemaining = ZombiesConfig.INSTANCE.lobbyDurationSeconds.get() * 20;

        int totalSeconds = ZombiesConfig.INSTANCE.lobbyDurationSeconds.get();

        // With a map already chosen, the announcement names it and shows the countdown; otherwise
        // it says a map is still being selected.
        if (mapName != null && !mapName.isBlank()) {
            announceLobbyMap(level, mapName);
        } else {

            Component announcement = Component.literal("[Zombies] Lobby opened, ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("[Click here]")
                            .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/zombies join"))))
                    .append(Component.literal(" to join. Map selection in progress.").withStyle(ChatFormatting.GOLD));

            level.getServer().getPlayerList().getPlayers().forEach(player ->
                    player.sendSystemMessage(announcement));
        }
    }

    /**
     * Silently ignored unless a lobby is open, no match has started and the map exists.
     */
    public static void selectLobbyMap(ServerLevel level, String mapName, GameMode mode) {
        if (!lobbyActive || gameInProgress || mapName == null
                || !ZombieMapManager.mapExists(mapName)) return;
        pendingMapName = mapName;
        GameMode requestedMode = mode == null ? GameMode.STANDARD : mode;
        // Teams are rebuilt only when the mode changes. Each id goes to the smaller team, ties to
        // SAM; with three joined players that gives SAM, RICHTOFEN, SAM, because each new entry is
        // counted at once.
        if (selectedMode != requestedMode) {
            selectedMode = requestedMode;
            griefTeams.clear();
            if (selectedMode == GameMode.GRIEF) {
                for (UUID id : joinedPlayers) {
                    GriefTeam team = countTeam(GriefTeam.SAM) <= countTeam(GriefTeam.RICHTOFEN)
                            ? GriefTeam.SAM : GriefTeam.RICHTOFEN;
                    griefTeams.put(id, team);
                }
            }
        }
        // Joined players move to the new map's spawn when it has one, and Grief players see the
        // team buttons again.
        BlockPos spawn = ZombieMapManager.getMapSpawn(mapName);
        for (UUID id : joinedPlayers) {
            ServerPlayer joined = level.getServer().getPlayerList().getPlayer(id);
            if (joined == null) continue;
            if (spawn != null) joined.teleportTo(level.getServer().overworld(), spawn.getX() + 0.5,
                    spawn.getY(), spawn.getZ() + 0.5, joined.getYRot(), joined.getXRot());
            sendTeamChoices(joined);
        }
        announceLobbyMap(level, mapName);
    }

    private static void announceLobbyMap(ServerLevel level, String mapName) {
        MapData map = ZombieMapConfig.loadMap(mapName);
        String displayName = (map.menuDisplayName == null || map.menuDisplayName.isBlank())
                ? mapName : map.menuDisplayName;
        // (ticks + 19) / 20 rounds up to whole seconds, e.g. 1199 ticks shows 60; Math.max keeps a
        // negative count from showing below zero.
        Component announcement = Component.literal("[Zombies] " + displayName + " ("
                + (selectedMode == GameMode.GRIEF ? "Grief" : "Standard") + ") selected. "
                + Math.max(0, (lobbyTicksRemaining + 19) / 20)
                + " seconds remaining. ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("[Click here]")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/zombies join"))))
                .append(Component.literal(" to join").withStyle(ChatFormatting.GOLD));
        level.getServer().getPlayerList().getPlayers().forEach(player ->
                player.sendSystemMessage(announcement));
    }

    /**
     * Called once per server tick. The post-game countdown returns early, so lobby and loss checks
     * pause until finalizeGameEnd has run.
     */
    public static void tick(ServerLevel level) {
        if (postGameTicksRemaining > 0) {
            postGameTicksRemaining--;
            if (postGameTicksRemaining == 0) {
                finalizeGameEnd(level);
            }
            return;
        }

        if (lobbyActive) {
            lobbyTicksRemaining--;

            // Announces only on whole-second ticks at 40, 20, 10 and 5 down to 1 seconds left;
            // e.g. 200 ticks gives a "10 seconds" message.
            if (lobbyTicksRemaining > 0 && lobbyTicksRemaining % 20 == 0) {
                int seconds = lobbyTicksRemaining / 20;
                if (seconds == 40 || seconds == 20 || seconds == 10 || (seconds >= 1 && seconds <= 5)) {
                    level.getServer().getPlayerList().getPlayers().forEach(player ->
                            player.sendSystemMessage(Component.literal(
                                    "§e[Zombies] " + seconds + " seconds remaining")));
                }
            }
            // The tick that reaches zero starts the game and returns, so loss checks begin on the
            // following tick.
            if (lobbyTicksRemaining <= 0) {
                beginGame(level);
                return;
            }
        }

        // The Grief branch always returns, so the standard all-dead check never runs during a
        // Grief match.
        if (gameInProgress && selectedMode == GameMode.GRIEF && !joinedPlayers.isEmpty()) {
            boolean samAlive = hasCombatSurvivor(level, GriefTeam.SAM);
            boolean richtofenAlive = hasCombatSurvivor(level, GriefTeam.RICHTOFEN);
            if (!samAlive || !richtofenAlive) {
                // If only one team still has a survivor, that team wins; if neither has one, the
                // match is a draw.
                String outcome = samAlive ? "Team S.A.M. wins!"
                        : (richtofenAlive ? "Team Richtofen wins!"
                        : "Both teams eliminated! Draw.");
                endGame(level, "§6[Grief] " + outcome + " GAME OVER.");
            }
            return;
        }

        // Ends only when at least one participant is connected and none of those is alive and not
        // downed; when every participant is disconnected, the match is left running.
        if (gameInProgress && !joinedPlayers.isEmpty()) {
            boolean anyoneAlive = false;
            boolean anyoneConnected = false;
            for (UUID id : joinedPlayers) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                if (p != null && !disconnectedParticipants.contains(id)) {
                    anyoneConnected = true;
                    if (p.isAlive() && !downedPlayers.contains(id)) {
                        anyoneAlive = true;
                        break;
                    }
                }
            }
            if (anyoneConnected && !anyoneAlive) {
                endGame(level, "§4[Zombies] All players have died. GAME OVER.");
            }
        }
    }

    /**
     * Offline ids are skipped because getPlayer returns null for them, so only online, alive,
     * non-downed players other than the excluded one count.
     */
    public static boolean isAnyoneElseAlive(MinecraftServer server, UUID excluding) {
        for (UUID id : joinedPlayers) {
            if (id.equals(excluding)) continue;
            if (downedPlayers.contains(id)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && p.isAlive()) return true;
        }
        return false;
    }

    public static void markDowned(UUID uuid) {
        downedPlayers.add(uuid);
    }

    public static void unmarkDowned(UUID uuid) {
        if (uuid != null) downedPlayers.remove(uuid);
    }

    /**
     * Iterates over a copy so that revive calls that change downedPlayers don't disturb the loop;
     * offline downed players are simply dropped by the final clear.
     */
    public static void reviveDownedPlayers(ServerLevel level) {
        if (downedPlayers.isEmpty()) return;
        for (UUID id : new LinkedHashSet<>(downedPlayers)) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) ZombieSpectateHandler.reviveBledOutAtRoundEnd(player);
        }
        downedPlayers.clear();
    }

    /**
     * Clears lobbyActive first so tick stops counting down, and resets spectate state before
     * anyone is teleported.
     */
    private static void beginGame(ServerLevel level) {
        lobbyActive = false;

        ServerLevel overworld = level.getServer().overworld();
        ZombieSpectateHandler.resetAll(overworld);

        // An empty lobby closes without endGame, so no post-game window runs and the replay state
        // is left as it was.
        if (joinedPlayers.isEmpty()) {
            level.getServer().getPlayerList().getPlayers().forEach(player ->
                    player.sendSystemMessage(Component.literal("§c[Zombies] Lobby closed - no players joined.")));
            pendingMapName = null;
            ZombieRoundManager.syncHud(overworld);
            return;
        }

        if (pendingMapName != null && !pendingMapName.isBlank()) {
            // A Grief game with an empty team is shut down immediately, which also clears the
            // replay data and restores the lobby's inventories.
            if (selectedMode == GameMode.GRIEF
                    && (countTeam(GriefTeam.SAM) == 0 || countTeam(GriefTeam.RICHTOFEN) == 0)) {
                endGame(level, "§c[Grief] Both teams need at least one player before starting.", true);
                return;
            }

            // The map is activated and its doors closed before the broadcasts, so clients first
            // receive the closed doors and the chosen mystery box location.
            ZombieMapManager.setActiveMap(pendingMapName);

            PowerSwitchOffBlock.beginGame(pendingMapName);

            ZombieDoorManager.closeAllDoors(overworld, pendingMapName);
            MysteryBoxManager.chooseRandomStartingLocation(overworld, pendingMapName);
            ZombieDoorManager.broadcastDoors(overworld, pendingMapName);
            ZombieWallBuyBroadcast.broadcast(overworld, pendingMapName);
            ZombieJukeboxBroadcast.broadcast(overworld, pendingMapName);
            MysteryBoxBroadcast.broadcast(overworld, pendingMapName);

            ZombieJukeboxManager.clearCooldowns(pendingMapName);

            // Participants offline at this moment are not teleported or equipped, but they stay in
            // joinedPlayers.
            BlockPos spawnPos = ZombieMapManager.getMapSpawn(pendingMapName);
            List<ServerPlayer> startingPlayers = new ArrayList<>();
            for (UUID id : joinedPlayers) {
                ServerPlayer p = overworld.getServer().getPlayerList().getPlayer(id);
                if (p != null) startingPlayers.add(p);
            }

            for (int i = 0; i < startingPlayers.size(); i++) {
                ServerPlayer p = startingPlayers.get(i);
                if (spawnPos != null) {
                    double x = spawnPos.getX() + 0.5;
                    double z = spawnPos.getZ() + 0.5;
                    // Tiny cluster keeps all selected players on the same start spot
                    // without standing them inside one another.
                    if (startingPlayers.size() > 1) {
                        // Players are spread evenly on a 1.1-block circle; with four, the angles
                        // are 0, 90, 180 and 270 degrees, giving offsets (1.1,0), (0,1.1),
                        // (-1.1,0) and (0,-1.1). A lone player stands on the block centre.
                        double radius = 1.1D;
                        double angle = (Math.PI * 2.0D * i) / startingPlayers.size();
                        x += Math.cos(angle) * radius;
                        z += Math.sin(angle) * radius;
                    }
                    p.teleportTo(overworld, x, spawnPos.getY(), z, p.getYRot(), p.getXRot());
                }

                // Clears any downed overlay left on the client from an earlier match.
                PacketDistributor.sendToPlayer(p, new ZombieDownedStatePayload(false, false));

                ZombieStarterKitManager.replaceInventoryWithStarterKit(p, pendingMapName);
                p.sendSystemMessage(Component.literal("§a[Zombies] Game starting!" + (selectedMode == GameMode.GRIEF
                        ? " Your team: " + griefTeams.get(p.getUUID()).displayName : "")));
            }

            // Set only after every player is equipped, so code that reads isGameInProgress sees a
            // fully prepared game.
            gameInProgress = true;

            for (ServerPlayer player : startingPlayers) {
                ZombieWeaponAmmoManager.scheduleHeldTaczGunRefresh(player);
            }

            for (ServerPlayer onlinePlayer : overworld.getServer().getPlayerList().getPlayers()) {
                if (!joinedPlayers.contains(onlinePlayer.getUUID())) {
                    onlinePlayer.sendSystemMessage(Component.literal("§e[Zombies] A game has begun."));
                }
            }

            // Re-send once the game is marked in progress.
            ZombieWallBuyBroadcast.broadcast(overworld, pendingMapName);
            MysteryBoxBroadcast.broadcast(overworld, pendingMapName);

            ZombieRoundManager.startNewRound(overworld);
            ZombieRoundManager.syncHud(overworld);
        } else {

            endGame(level, "§c[Zombies] Lobby closed - no map was selected.", true);
        }
    }

    /**
     * Runs the same start as the timer, but only for a lobby member once a map is chosen.
     */
    public static JoinResult forceStart(ServerPlayer player, ServerLevel level) {
        if (!lobbyActive) {
            return new JoinResult(false, "No lobby is currently open.");
        }
        if (!joinedPlayers.contains(player.getUUID())) {
            return new JoinResult(false, "You must be in the lobby (use /zombies join) to force start.");
        }
        if (pendingMapName == null || pendingMapName.isBlank()) {
            return new JoinResult(false, "Select a map before force-starting the game.");
        }
        // An unbalanced Grief lobby is closed outright with an immediate end, just as the timed
        // start would do, rather than only being refused.
        if (selectedMode == GameMode.GRIEF
                && (countTeam(GriefTeam.SAM) == 0 || countTeam(GriefTeam.RICHTOFEN) == 0)) {
            String message = "Both teams need at least one player before starting.";
            endGame(level, "§c[Grief] " + message, true);
            return new JoinResult(false, message);
        }

        beginGame(level);
        return new JoinResult(true, "Game force-started!");
    }

    /**
     * Order matters: the inventory is backed up and cleared before the player is added, so a
     * failed backup leaves them outside the lobby.
     */
    public static JoinResult join(ServerPlayer player) {
        if (!lobbyActive) {
            return new JoinResult(false, "No lobby is currently open. An admin needs to run /zombies start first.");
        }
        if (joinedPlayers.contains(player.getUUID())) {
            return new JoinResult(false, "You have already joined.");
        }
        int max = ZombiesConfig.INSTANCE.maxLobbyPlayers.get();
        if (joinedPlayers.size() >= max) {
            return new JoinResult(false, "The lobby is full (" + max + " players max).");
        }

        ZombieInventoryBackup.BackupResult backup = ZombieInventoryBackup.backupAndClear(player);
        if (!backup.success()) return new JoinResult(false, backup.message());

        joinedPlayers.add(player.getUUID());
        if (lobbyHostId == null) lobbyHostId = player.getUUID();
        // New Grief joiners go to the smaller team, with ties going to SAM.
        if (selectedMode == GameMode.GRIEF) {
            GriefTeam assigned = countTeam(GriefTeam.SAM) <= countTeam(GriefTeam.RICHTOFEN)
                    ? GriefTeam.SAM : GriefTeam.RICHTOFEN;
            griefTeams.put(player.getUUID(), assigned);
        }

        PRE_GAME_HEALTH.put(player.getUUID(), new PlayerHealthSnapshot(player.getHealth(), player.getAbsorptionAmount()));

        int current = joinedPlayers.size();
        ChatFormatting color = PLAYER_COLORS[(current - 1) % PLAYER_COLORS.length];
        String coloredName = color + player.getGameProfile().getName() + ChatFormatting.RESET;
        player.server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal(coloredName + "§e has joined! (" + current + "/" + max + ")")));

        // Players are teleported only when a map is pending and it has a spawn; otherwise they
        // stay where they are.
        BlockPos startPos = pendingMapName == null ? null : ZombieMapManager.getMapSpawn(pendingMapName);
        if (startPos != null) {
            ServerLevel overworld = player.server.overworld();
            player.teleportTo(overworld,
                    startPos.getX() + 0.5,
                    startPos.getY(),
                    startPos.getZ() + 0.5,
                    player.getYRot(),
                    player.getXRot());
        }

        sendTeamChoices(player);
        player.sendSystemMessage(Component.literal("Edit your loadout ")
                .withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("[Click here]")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/zombies loadout")))));
        return new JoinResult(true, "You joined the lobby!");
    }

    /**
     * During the post-game window gameInProgress is still true, so a disconnect there is also
     * recorded as a reconnect-eligible participant.
     */
    public static void handleDisconnect(ServerPlayer player) {
        if (player == null) return;
        UUID uuid = player.getUUID();
        if (!joinedPlayers.contains(uuid)) return;

        if (gameInProgress) {
            // Preserve the player as a reconnect-eligible participant along
            // with their current health, restored by /zombies rejoin.
            RECONNECT_HEALTH.put(uuid, new PlayerHealthSnapshot(
                    player.getHealth(), player.getAbsorptionAmount()));
            disconnectedParticipants.add(uuid);
        } else {
            // Outside a live match, just remove the lobby entry.
            joinedPlayers.remove(uuid);
            griefTeams.remove(uuid);
        }
    }

    /**
     * Only players marked as disconnected mid-match can rejoin; they are still in joinedPlayers,
     * so adding them again has no effect.
     */
    public static JoinResult rejoin(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!gameInProgress) return new JoinResult(false,
                "No game is currently in progress to rejoin.");
        if (!disconnectedParticipants.contains(id)) return new JoinResult(false,
                "You aren't eligible to rejoin this game.");

        disconnectedParticipants.remove(id);
        joinedPlayers.add(id);
        TaczCompatibility.restorePackAPunchInventory(player);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        // Runs after removal from disconnectedParticipants, because syncReconnectedPlayer does
        // nothing for players still marked disconnected.
        syncReconnectedPlayer(player);
        PlayerHealthSnapshot health = RECONNECT_HEALTH.remove(id);
        if (health != null) {
            // Clamped to the range 0 to max health, e.g. a saved 30 with a max of 20 restores 20.
            player.setHealth(Math.max(0.0F, Math.min(health.health(), player.getMaxHealth())));
            player.setAbsorptionAmount(Math.max(0.0F, health.absorption()));
        }
        ZombieRoundManager.syncHud(player.server.overworld());
        return new JoinResult(true, "Welcome back! You've rejoined the game.");
    }

    /**
     * Only connected, active participants of a running match are resynced; the second payload flag
     * is true when the player is downed or bled out.
     */
    public static void syncReconnectedPlayer(ServerPlayer player) {
        if (!gameInProgress || !isPlayerInGame(player.getUUID())
                || isDisconnectedParticipant(player.getUUID())) return;
        ZombieAugmentManager.restoreAfterReconnect(player);
        ZombiePerkManager.restoreAfterReconnect(player);
        GobblegumManager.syncPlayer(player);
        FieldUpgradeManager.sync(player);
        PacketDistributor.sendToPlayer(player, new ZombieDownedStatePayload(
                ZombieSpectateHandler.isDowned(player.getUUID()),
                ZombieSpectateHandler.isDowned(player.getUUID())
                        || ZombieSpectateHandler.isBledOut(player.getUUID())));
    }

    /**
     * True when at least one joined player is both online and not marked disconnected.
     */
    public static boolean hasConnectedParticipants(MinecraftServer server) {
        for (UUID id : joinedPlayers) {
            if (!disconnectedParticipants.contains(id)
                    && server.getPlayerList().getPlayer(id) != null) return true;
        }
        return false;
    }

    /**
     * Works in both the lobby and a running match, undoing the player's per-game state before the
     * inventory and health restore.
     */
    public static JoinResult leave(ServerPlayer player) {
        UUID id = player.getUUID();
        if (!joinedPlayers.contains(id)) {
            return new JoinResult(false, "You aren't currently in a game.");
        }

        joinedPlayers.remove(id);
        griefTeams.remove(id);
        TaczAttachmentGameLockHandler.releasePlayerLocks(player);
        ZombieAugmentManager.cleanupPlayerAfterExit(player);
        disconnectedParticipants.remove(id);
        RECONNECT_HEALTH.remove(id);
        MysteryBoxBroadcast.clear(player);
        ZombieSpectateHandler.removePlayerState(player.serverLevel(), player);
        downedPlayers.remove(id);

        ZombiePerkManager.onPlayerFullDeath(player);

        BuildableBenchBlock.clearCollectedParts(id);

        // On failure the leave still completes, and the player is told the restore is pending.
        ZombieInventoryBackup.RestoreResult restoredInventory = ZombieInventoryBackup.restore(player);
        if (!restoredInventory.success()) {
            player.sendSystemMessage(Component.literal("§c[Zombies] Inventory restoration is still pending: "
                    + restoredInventory.message()));
        }

        restorePreGameHealth(player);

        String name = player.getGameProfile().getName();
        int max = ZombiesConfig.INSTANCE.maxLobbyPlayers.get();
        int remaining = joinedPlayers.size();
        player.server.getPlayerList().getPlayers().forEach(p ->
                p.sendSystemMessage(Component.literal("§e[Zombies] " + name + " has left the game. (" + remaining + "/" + max + ")")));

        ZombieRoundManager.syncHud(player.server.overworld());
        // Re-broadcast so the remaining players' clients drop anything tied to the player who
        // left.
        ZombieWallBuyBroadcast.broadcast(player.server.overworld(), ZombieMapManager.getActiveMap());
        MysteryBoxBroadcast.broadcast(player.server.overworld(), ZombieMapManager.getActiveMap());

        // Only a running match is ended when the last player leaves; an open lobby stays open with
        // no one in it.
        if (joinedPlayers.isEmpty() && gameInProgress) {
            ServerLevel level = player.serverLevel();
            endGame(level, "§c[Zombies] All players have left. GAME OVER.", true);
        }

        return new JoinResult(true, restoredInventory.success()
                ? "You left the game. Your inventory was restored and verified."
                : "You left the game, but automatic inventory restoration is pending. The durable backup was retained.");
    }

    /**
     * 300 ticks is 15 seconds at 20 ticks per second, the same 15 passed to ZombieGameOverPayload.
     */
    private static int postGameTicksRemaining = 0;
    private static String postGameMapName = null;

    public static void endGame(ServerLevel level, String message) {
        endGame(level, message, false);
    }

    /**
     * immediate tears everything down now and clears the replay data; otherwise the replay data is
     * saved, the game-over screen starts, and tick finalizes after the post-game window.
     */
    public static void endGame(ServerLevel level, String message, boolean immediate) {
        Set<UUID> forcedStopParticipants = null;
        if (!immediate) {
            // The host falls back to the first joined player, and the map falls back to the
            // pending lobby map when no map is active.
            replayHostId = lobbyHostId != null ? lobbyHostId : joinedPlayers.stream().findFirst().orElse(null);
            replayMapName = ZombieMapManager.getActiveMap();
            if (replayMapName == null || replayMapName.isBlank()) replayMapName = pendingMapName;
            replayGameMode = selectedMode;
            replayRoster.clear();
            replayRoster.addAll(joinedPlayers);
        } else {
            replayHostId = null;
            replayMapName = null;
            replayRoster.clear();
        }

        lobbyActive = false;
        lobbyTicksRemaining = 0;

        RECONNECT_HEALTH.clear();

        if (immediate) {
            // The participant list, including disconnected players, is copied before the sets are
            // cleared, so the end message and the inventory restore can still reach them.
            forcedStopParticipants = new LinkedHashSet<>(joinedPlayers);
            forcedStopParticipants.addAll(disconnectedParticipants);
            gameInProgress = false;
            postGameTicksRemaining = 0;
            ZombieSpectateHandler.resetAll(level);
            joinedPlayers.clear();
            disconnectedParticipants.clear();
            for (ServerPlayer onlinePlayer : level.getServer().getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(onlinePlayer, new ZombieDownedStatePayload(false, false));
            }
            PacketDistributor.sendToAllPlayers(new ZombieRoundEnemySyncPayload(List.of()));
            PacketDistributor.sendToAllPlayers(new ZombieScoreboardSyncPayload(List.of()));
            ZombieRoundManager.endCurrentRound(level, true);
        } else {
            ZombieRoundManager.beginGameOverPresentation(level);
        }

        ZombiePerkManager.despawnFriendlyWolvesAtGameEnd(level.getServer());
        MysteryBoxBroadcast.clear(level.getServer().overworld());

        // In a delayed end joinedPlayers is still intact, so it can be used directly as the
        // recipient list.
        Set<UUID> messageRecipients = immediate ? forcedStopParticipants : joinedPlayers;
        for (UUID id : messageRecipients) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(Component.literal(message));
        }

        // Sends a zeroed HUD to every client, whether or not they took part, so no stale game HUD
        // is left.
        PacketDistributor.sendToAllPlayers(new ZombieHudSyncPayload(
                0,
                new ArrayList<>(),
                "",
                false,
                0,
                List.of(),
                false,
                false,
                false,
                false,
                false,
                false,
                3,
                false,
                true,
                ZombiesConfig.INSTANCE.scrapEnabled.get(),
                ZombiesConfig.INSTANCE.zombieHealthBarEnabled.get(),
                null
        ));

        String activeMap = ZombieMapManager.getActiveMap();
        // Remembers the map so finalizeGameEnd can reset its parts, jukeboxes and doors even after
        // the active map is cleared.
        postGameMapName = !activeMap.isBlank() ? activeMap : pendingMapName;

        if (postGameMapName != null && !postGameMapName.isBlank()) {
            // Doors are closed here only on an immediate end; a delayed end closes them in
            // finalizeGameEnd.
            if (immediate) ZombieDoorManager.closeAllDoors(level, postGameMapName);
            BuildablePartSpawnManager.restoreAllLocations(level, postGameMapName);
        }

        if (immediate) {
            postGameTicksRemaining = 0;
            finalizeGameEnd(level, forcedStopParticipants);
        } else {
            // The replay link is offered only when the host is online and a map was recorded.
            postGameTicksRemaining = 300;
            ServerPlayer host = replayHostId == null ? null
                    : level.getServer().getPlayerList().getPlayer(replayHostId);
            if (host != null && replayMapName != null && !replayMapName.isBlank()) {
                host.sendSystemMessage(Component.literal("[Click here]")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                        "/zombies replay")))
                        .append(Component.literal(" to replay.").withStyle(ChatFormatting.GOLD)));
            }
            PacketDistributor.sendToAllPlayers(new ZombieGameOverPayload(true, 15));
        }
    }

    private static void finalizeGameEnd(ServerLevel level) {
        finalizeGameEnd(level, null);
    }

    /**
     * participantOverride is supplied by the immediate path, because joinedPlayers is already
     * empty by then; otherwise joined and disconnected players are combined.
     */
    private static void finalizeGameEnd(ServerLevel level, Set<UUID> participantOverride) {
        gameInProgress = false;
        ZombieAugmentManager.onMatchEnded(level.getServer());
        for (ServerPlayer connected : level.getServer().getPlayerList().getPlayers()) {
            TaczAttachmentGameLockHandler.releasePlayerLocks(connected);
        }

        PowerSwitchOffBlock.endGame();
        ZombiePlayerStats.clearScrapDrops(level);

        ZombiePlayerStats.endMatchScoreboard();

        ZombieRoundManager.endCurrentRound(level, false);
        ZombieRoundManager.resetRounds();
        ZombieSpectateHandler.resetAll(level);
        ZombiePerkManager.clearAll(level);
        GobblegumManager.clearAll(level);

        BuildableBenchBlock.resetAllBuiltBenches(level.getServer());
        BuildableBenchBlock.clearAllCollectedParts();

        if (postGameMapName != null && !postGameMapName.isBlank()) {
            BuildablePartSpawnManager.restoreAllLocations(level, postGameMapName);
        }

        if (postGameMapName != null && !postGameMapName.isBlank()) {
            ZombieJukeboxManager.stopAllAndClear(level, postGameMapName);
        }

        PacketDistributor.sendToAllPlayers(new ZombieGameOverPayload(false, 0));

        if (postGameMapName != null) {
            ZombieDoorManager.closeAllDoors(level, postGameMapName);
        }

        Set<UUID> participantsToRestore = participantOverride == null
                ? new LinkedHashSet<>(joinedPlayers) : new LinkedHashSet<>(participantOverride);
        if (participantOverride == null) participantsToRestore.addAll(disconnectedParticipants);
        // Participants offline at this point are skipped; their ids are then cleared with the rest
        // of the state.
        for (UUID id : participantsToRestore) {
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p == null) continue;
            // A forced stop has already emptied joinedPlayers, which PowerupManager's timer sync reads.
            PacketDistributor.sendToPlayer(p, new PowerupTimerSyncPayload(0, 0, 0, 0, 0));

            ZombieInventoryBackup.RestoreResult restoredInventory = ZombieInventoryBackup.restore(p);
            if (!restoredInventory.success()) {
                PelvaRix.LOGGER.error("Post-game inventory restore is pending for {}: {}",
                        p.getGameProfile().getName(), restoredInventory.message());
                p.sendSystemMessage(Component.literal("§c[Zombies] Your original inventory could not be "
                        + "restored automatically. The recovery file was retained; use /zombies inventory "
                        + "status and /zombies inventory restore."));
            }

            restorePreGameHealth(p);

            ZombiePlayerStats.resetPoints(p);

            // downedPlayers is not cleared by endGame, so players still downed are put back into
            // survival here.
            if (downedPlayers.contains(id)) {
                p.setGameMode(GameType.SURVIVAL);
                PacketDistributor.sendToPlayer(p, new ZombieDownedStatePayload(false));
            }
        }
        // Clearing the state last lets every step above still see the match's participants, teams
        // and map.
        joinedPlayers.clear();
        disconnectedParticipants.clear();
        griefTeams.clear();
        selectedMode = GameMode.STANDARD;
        downedPlayers.clear();
        PRE_GAME_HEALTH.clear();
        pendingMapName = null;
        postGameMapName = null;
        ZombieMapManager.clearActiveMap();
    }

    /**
     * Removes the snapshot, so a second call, e.g. leave followed by finalize, does nothing; the
     * 0.5 floor means restoring health never kills the player.
     */
    private static void restorePreGameHealth(ServerPlayer player) {
        PlayerHealthSnapshot snapshot = PRE_GAME_HEALTH.remove(player.getUUID());
        if (snapshot == null) return;
        player.setHealth(Math.max(0.5F, Math.min(snapshot.health(), player.getMaxHealth())));
        player.setAbsorptionAmount(Math.max(0.0F, snapshot.absorption()));
    }

    private record PlayerHealthSnapshot(float health, float absorption) {}

    /**
     * Returns a read-only copy, so callers cannot change the roster and later changes do not show
     * through.
     */
    public static Set<UUID> getJoinedPlayerIds() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(joinedPlayers));
    }

    public static boolean isPlayerInGame(UUID uuid) {
        return joinedPlayers.contains(uuid);
    }

    public static boolean isDisconnectedParticipant(UUID uuid) {
        return disconnectedParticipants.contains(uuid);
    }

    public static boolean isGameActive() {
        return lobbyActive || gameInProgress;
    }

    public static boolean isGameInProgress() { return gameInProgress; }
}
