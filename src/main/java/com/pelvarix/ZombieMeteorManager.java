package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Registers and resolves the Zombies jukebox parts of a map.
 *
 * Cycle rules:
 *   - each part clicked by an in-game player is recorded for the current cycle
 *   - once all registered parts are recorded, the map's song plays for all joined players
 *   - after a completed cycle, parts can only be activated again 3 rounds later
 *
 * The right-click interaction on a registered part is cancelled, except on teddy bear blocks.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieMeteorManager {

    /** Rounds that must pass after a completed cycle before parts can be activated again. */
    private static final int ROUNDS_BETWEEN_ACTIVATIONS = 3;

    /** Cycle state per map name. */
    private static final Map<String, MeteorCycleState> CYCLE_STATES = new HashMap<>();

    /**
     * The success flag and a player-facing message, returned to the calling command.
     */
    public record Result(boolean success, String message) {}

    private ZombieMeteorManager() {}

    // ── Admin commands ─────────────────────────────────────────────────────────

    public static Result setPart(ServerPlayer player, String mapName) {
        // Only a block hit within 6 blocks of the eyes counts. Fluids are not targeted.
        BlockPos pos = getLookedAtBlock(player);
        if (pos == null) {
            return new Result(false, "Look directly at the placed block you want to use as a jukebox part.");
        }
        // The lowercased name is the key for both the config and CYCLE_STATES, so they stay in
        // step.
        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        // Registering the same block again is reported as success and changes nothing.
        if (data.jukeboxMeteors.contains(pos)) {
            return new Result(true, "That jukebox part is already registered for this map.");
        }
        data.jukeboxMeteors.add(pos.immutable());
        ZombieMapConfig.saveMap(data);
        CYCLE_STATES.remove(key); // reset state after map edit
        return new Result(true, "Jukebox part set at " + pos.toShortString() + ".");
    }

    public static Result removePart(ServerPlayer player, String mapName) {
        BlockPos pos = getLookedAtBlock(player);
        if (pos == null) {
            return new Result(false, "Look directly at the registered jukebox part you want to remove.");
        }
        String key = mapName.toLowerCase(Locale.ROOT);
        MapData data = ZombieMapConfig.loadMap(key);
        if (!data.jukeboxMeteors.remove(pos)) {
            return new Result(false, "There is no registered jukebox part at " + pos.toShortString() + ".");
        }
        ZombieMapConfig.saveMap(data);
        CYCLE_STATES.remove(key);
        return new Result(true, "Jukebox part removed from " + pos.toShortString() + ".");
    }

    public static Result listParts(String mapName) {
        // Null and blank names are rejected here before lowercasing.
        if (mapName == null || mapName.isBlank()) {
            return new Result(false, "No map is selected.");
        }
        MapData data = ZombieMapConfig.loadMap(mapName.toLowerCase(Locale.ROOT));
        if (data.jukeboxMeteors.isEmpty()) {
            return new Result(true, "No jukebox parts are registered for this map.");
        }
        // The count includes null entries, but null entries are skipped in the numbered list.
        StringBuilder message = new StringBuilder("Jukebox parts (" + data.jukeboxMeteors.size() + "): ");
        int index = 1;
        for (BlockPos part : data.jukeboxMeteors) {
            if (part == null) continue;
            if (index > 1) message.append(" | ");
            message.append(index++)
                    .append(": ")
                    .append(part.getX()).append(", ")
                    .append(part.getY()).append(", ")
                    .append(part.getZ());
        }
        return new Result(true, message.toString());
    }

    // ── Interaction handler ────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMeteorClicked(PlayerInteractEvent.RightClickBlock event) {
        // Only the hand that counts is handled, so one click is not counted once per hand.
        if (!ZombieExplosiveManager.isInteractionHand(event.getEntity(), event.getHand())) return;
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clicks on blocks that are not registered parts are left untouched.
        if (!handleMeteorInteraction(player, event.getPos())) return;
        // Teddy bear blocks keep their own interaction.
        if (event.getLevel().getBlockState(event.getPos()).getBlock() instanceof TeddyBearBlock) return;
        // Cancel the interaction so the clicked block is not used.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Returns true when the interaction targeted any registered jukebox part, even
     * if that activation was ignored by the round-cycle rules.
     */
    public static boolean handleMeteorInteraction(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null
                || player.isSpectator()
                || !ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return false;
        }

        ServerLevel level = player.serverLevel();
        String mapName = ZombieMapManager.getActiveMap();
        if (mapName.isEmpty()) return false;

        if (!ZombieMapConfig.isJukeboxMeteor(mapName, pos)) return false;

        // Returns true even when the cycle rules ignore this click, so the block stays unusable
        // during the cooldown.
        activateMeteor(player, level, mapName, pos);
        return true;
    }

    private static void activateMeteor(ServerPlayer player, ServerLevel level,
                                        String mapName, BlockPos pos) {
        String key = mapName.toLowerCase(Locale.ROOT);
        int currentRound = ZombieRoundManager.getCurrentRound();
        MeteorCycleState state = CYCLE_STATES.computeIfAbsent(key, k -> new MeteorCycleState());

        // New game — fresh slate
        if (currentRound < state.lastCompletedRound) {
            // A round lower than the last completion means a new game has started.
            state.resetForNewGame();
        }

        // Not enough rounds since the last completed cycle
        if (state.lastCompletedRound >= 0
                && currentRound < state.lastCompletedRound + ROUNDS_BETWEEN_ACTIVATIONS) {
            return;
        }

        // Start a new cycle window once enough rounds have passed
        if (state.lastCompletedRound >= 0
                && state.cycleRound <= state.lastCompletedRound
                && currentRound >= state.lastCompletedRound + ROUNDS_BETWEEN_ACTIVATIONS) {
            // This clears once per window. cycleRound then exceeds lastCompletedRound, so later
            // clicks in the same window keep their progress.
            state.activatedPositions.clear();
            state.cycleRound = currentRound;
        }

        // Record this part as activated in the current cycle
        state.activatedPositions.add(pos.asLong());

        // Check whether all parts are now activated
        MapData data = ZombieMapConfig.loadMap(key);
        // The required set is rebuilt from the config on every click. Parts added or removed
        // mid-cycle are reflected, and stale recorded positions do not block completion.
        Set<Long> required = new HashSet<>();
        for (BlockPos p : data.jukeboxMeteors) {
            if (p != null) required.add(p.asLong());
        }

        // Need all parts before anything happens
        if (required.isEmpty() || !state.activatedPositions.containsAll(required)) return;

        // All parts are activated — complete the cycle
        String songKey = data.jukeboxMeteorSongKey == null
                ? ""
                : data.jukeboxMeteorSongKey.trim();
        // The fallback applies only when the map has exactly one jukebox.
        if (songKey.isEmpty() && data.jukeboxes.size() == 1 && data.jukeboxes.get(0) != null) {
            // Without an explicit song, fall back to the map's only jukebox.
            songKey = data.jukeboxes.get(0).songKey;
        }
        // Without a song the clicks are discarded and no cooldown starts, so every part must be
        // clicked again.
        if (songKey == null || songKey.isBlank()) {
            state.activatedPositions.clear();
            return;
        }
        ZombieJukeboxManager.Result result = ZombieJukeboxManager.playForJoinedPlayers(level, songKey);
        // A failed playback also discards progress without starting the cooldown.
        if (!result.success()) {
            state.activatedPositions.clear();
            return;
        }

        // The cooldown counts from this round.
        state.lastCompletedRound = currentRound;
        state.cycleRound = currentRound;
        state.activatedPositions.clear();
        Component message = Component.literal("§d[Zombies] Now playing: " + songKey + ".");
        for (UUID id : ZombieLobbyManager.getJoinedPlayerIds()) {
            // Joined players who are not online are skipped.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
            if (p != null) p.sendSystemMessage(message);
        }
    }

    // ── Break handler ──────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMeteorBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;
        BlockPos pos = event.getPos();

        // Check the selected and active maps for this pos
        Set<String> candidateMaps = new LinkedHashSet<>();
        // Selected and active maps may be the same. The set holds each lowercased name once, so a
        // map is not loaded and saved twice.
        String selected = ZombieMapManager.getSelectedMap();
        String active   = ZombieMapManager.getActiveMap();
        if (!selected.isBlank()) candidateMaps.add(selected.toLowerCase(Locale.ROOT));
        if (!active.isBlank())   candidateMaps.add(active.toLowerCase(Locale.ROOT));

        for (String mapName : candidateMaps) {
            MapData data = ZombieMapConfig.loadMap(mapName);
            // The break itself is never cancelled; the broken block is only unregistered.
            if (data.jukeboxMeteors.remove(pos)) {
                ZombieMapConfig.saveMap(data);
                CYCLE_STATES.remove(mapName);
            }
        }
    }

    // ── Server tick — cleanup ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Drop all cycle state while no game is in progress
        if (!ZombieLobbyManager.isGameInProgress()) {
            // This runs every tick while idle, so the next game starts with no leftover progress
            // or cooldown.
            CYCLE_STATES.clear();
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private static BlockPos getLookedAtBlock(ServerPlayer player) {
        HitResult hit = player.pick(6.0D, 1.0F, false);
        // A miss still returns a BlockHitResult, so the type check is what rejects it.
        if (hit instanceof BlockHitResult blockHit
                && hit.getType() == HitResult.Type.BLOCK) {
            return blockHit.getBlockPos();
        }
        return null;
    }

    /**
     * Per-map progress is kept only in memory. Any map edit or break of a part, and any idle tick,
     * discards it.
     */
    private static final class MeteorCycleState {
        /** Set of part positions (as longs) already clicked in the current cycle. */
        private final Set<Long> activatedPositions = new HashSet<>();
        /** Round in which the last cycle was completed, -1 = never. */
        private int lastCompletedRound = -1;
        /** Round that started the current cycle window. */
        private int cycleRound = -1;

        private void resetForNewGame() {
            activatedPositions.clear();
            lastCompletedRound = -1;
            cycleRound = -1;
        }
    }
}
