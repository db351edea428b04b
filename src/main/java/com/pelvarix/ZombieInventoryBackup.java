/*
 * Keeps per-player NBT journal files under the world folder so that an inventory cleared for a
 * Zombies game, or captured for Arms Grace, can be put back after a crash or reconnect. Every
 * journal write goes through writeVerified, which reads the file back and compares it before any
 * caller touches the live inventory. Restores load the snapshot, apply and verify it, save the
 * player list, and then rewrite the journal as RESTORED instead of deleting it. A journal that
 * gets replaced is copied to history, and for the game slot also to previous.nbt. The login
 * handler offers the lobby's rejoin before any automatic restore.
 */
package com.pelvarix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.IOUtilities;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Crash-safe inventory journal used by both the normal Zombies session and the
 * pre-Arms-Grace staging flow.
 *
 * The journal is written and read back before the live inventory is cleared or
 * replaced. Every restore verifies the resulting live inventory and persists the
 * player before a backup is marked as restored.
 */
@EventBusSubscriber(modid = "pelvarix")
public final class ZombieInventoryBackup {
    /**
     * Written into each journal as JournalVersion by createJournal.
     */
    private static final int JOURNAL_VERSION = 2;
    /**
     * pruneHistory keeps this many newest files by modification time; with 27 files, the entries
     * sorted at indexes 25 and 26 are deleted.
     */
    private static final int MAX_HISTORY_FILES = 25;

    /**
     * ACTIVE marks a snapshot not yet put back. It blocks a new game backup and triggers login
     * recovery.
     */
    private static final String STATUS_ACTIVE = "ACTIVE";
    /**
     * Set by markRestored only after the live inventory was applied and the players were saved.
     */
    private static final String STATUS_RESTORED = "RESTORED";
    /**
     * Set only when clearing for a game failed but the rollback to the captured inventory
     * succeeded.
     */
    private static final String STATUS_ABORTED = "ABORTED";

    /**
     * Stored in the Kind field; restores pick their file by path, not by this value.
     */
    private static final String KIND_GAME = "GAME";
    private static final String KIND_ARMS_GRACE = "ARMS_GRACE";

    /**
     * The message is meant to be shown to the player as is.
     */
    public record BackupResult(boolean success, String message) {}
    /**
     * found is false when no file exists, or when an Arms Grace file is not ACTIVE. It is true
     * when a file was present but loading or applying it failed.
     */
    public record RestoreResult(boolean success, boolean found, String message) {}

    private ZombieInventoryBackup() {
    }

    /**
     * Captures the player's inventory, verifies the durable journal, and only
     * then clears the live inventory for the Zombies game.
     */
    public static BackupResult backupAndClear(ServerPlayer player) {
        if (player == null) return new BackupResult(false, "No player was supplied.");

        // Resolved before the try, so a player with no server makes this method throw
        // IllegalStateException instead of returning a failed result.
        Path active = activePath(player);
        try {
            Files.createDirectories(playerDirectory(player));
            // Only an ACTIVE journal refuses the backup. A RESTORED or ABORTED one is archived to
            // previous.nbt and history before active.nbt is overwritten.
            if (Files.exists(active)) {
                CompoundTag existing = readTag(active);
                if (STATUS_ACTIVE.equals(existing.getString("Status"))) {
                    return new BackupResult(false,
                            "An unresolved inventory backup already exists. Run /zombies inventory restore before joining another game.");
                }
                archiveExisting(player, existing, active);
            }

            // Capturing happens before anything new is written, so a failed capture leaves
            // active.nbt as it was.
            ZombieInventorySnapshot.CaptureResult capture = ZombieInventorySnapshot.capture(player);
            if (!capture.success() || capture.snapshot() == null) {
                return new BackupResult(false, capture.message());
            }

            CompoundTag journal = createJournal(player, KIND_GAME, capture.snapshot());
            // A read-back mismatch throws IOException into the catch below, so the live inventory
            // is cleared only after the journal provably matches on disk.
            writeVerified(active, journal);

            // The in-memory snapshot is used for the rollback below, which avoids depending on the
            // file that was just written.
            ZombieInventorySnapshot.OperationResult clear = capture.snapshot().clearForGame(player);
            if (!clear.success()) {
                ZombieInventorySnapshot.OperationResult rollback = capture.snapshot().restoreAndVerify(player);

                //Keep the file live if the rollback also failed; otherwise
                //preserve it as an explicitly aborted operation.
                journal.putString("Status", rollback.success() ? STATUS_ABORTED : STATUS_ACTIVE);
                journal.putString("LastError", clear.message()
                        + (rollback.success()
                        ? " Inventory rollback succeeded."
                        : " Inventory rollback also failed: " + rollback.message()));
                writeVerified(active, journal);
                // Saves whatever state the rollback left, so the on-disk player data matches the
                // journal's status.
                forcePlayerSave(player);

                return new BackupResult(false, "Could not safely clear the inventory: " + clear.message()
                        + (rollback.success()
                        ? " The original inventory was restored."
                        : " The durable backup remains ACTIVE for recovery."));
            }

            // Persists the emptied inventory while active.nbt still holds the original, so a crash
            // after this point can be recovered from the journal.
            forcePlayerSave(player);
            // Warnings from capture do not fail the backup; they are appended to the success
            // message only when non-blank.
            String warning = capture.snapshot().discoveryWarnings();
            return new BackupResult(true, warning.isBlank()
                    ? "A verified crash-safe inventory backup was created."
                    : "A verified crash-safe inventory backup was created. Compatibility warning: " + warning);
        } catch (IOException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not create inventory backup for {}.",
                    player.getGameProfile().getName(), exception);
            return new BackupResult(false, "Could not create and verify the durable inventory backup: "
                    + safeMessage(exception) + ". Your inventory was not intentionally cleared.");
        }
    }

    /**
     * Fire-and-forget wrapper: success is silent and only a failure message is sent to the player.
     */
    public static void backup(ServerPlayer player) {
        BackupResult result = backupAndClear(player);
        if (!result.success()) {
            player.sendSystemMessage(Component.literal("§c[Zombies] " + result.message()));
        }
    }

    /**
     * Restores from active.nbt without checking its Status, so an ABORTED or RESTORED journal is
     * applied again if asked. A restored copy is also written to history.
     */
    public static RestoreResult restore(ServerPlayer player) {
        return restoreFromPath(player, activePath(player), false, true);
    }

    /**
     * Restores the journal saved aside by archiveExisting; no history copy is written for it.
     */
    public static RestoreResult restorePrevious(ServerPlayer player) {
        return restoreFromPath(player, previousPath(player), false, false);
    }

    /**
     * Last-resort restoration using the snapshot's full player NBT. Refuses to run
     * while a same-UUID Zombies lobby registration still exists because the
     * snapshot is a stale copy of the whole character, not an inventory merge.
     */
    public static RestoreResult emergencyRestore(ServerPlayer player) {
        if (player == null) return new RestoreResult(false, false, "No player was supplied.");
        if (ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            //The requested top-level rewind cannot safely overwrite an active
            //Zombies character. Use rejoin and scoped inventory tools instead.
            return new RestoreResult(false, true,
                    "Emergency recovery is blocked while you are still registered in a Zombies game.");
        }

        // Like restore, the journal's Status is not checked, so any readable active.nbt can be
        // applied here.
        Path active = activePath(player);
        if (!Files.exists(active)) {
            return new RestoreResult(false, false, "No active inventory recovery file exists.");
        }

        try {
            CompoundTag journal = readTag(active);
            ZombieInventorySnapshot.CaptureResult load = loadSnapshot(player, journal);
            if (!load.success() || load.snapshot() == null) {
                return new RestoreResult(false, true, load.message());
            }

            // No live inventory is captured before this call, so unlike restoreFromPath there is
            // no rollback step when it fails.
            ZombieInventorySnapshot.OperationResult restored = load.snapshot().emergencyRestoreFullPlayerNbt(player);
            if (!restored.success()) {
                return new RestoreResult(false, true, restored.message());
            }

            // Saving comes before marking RESTORED, so if the process stops in between, the
            // journal still reads ACTIVE.
            forcePlayerSave(player);
            markRestored(active, journal, "Emergency full-player NBT recovery");
            return new RestoreResult(true, true,
                    "Emergency full-player recovery completed. Position, health, "
                            + "effects, attachments, and inventory may all have been restored from the snapshot.");
        } catch (IOException | RuntimeException exception) {
            return new RestoreResult(false, true,
                    "Emergency recovery failed: " + safeMessage(exception));
        }
    }

    /**
     * Captures without clearing anything. An existing arms_grace.nbt is archived to history
     * whatever its status, rather than refused, and previous.nbt is left alone because the path is
     * not active.nbt.
     */
    public static BackupResult createArmsGraceBackup(ServerPlayer player) {
        if (player == null) return new BackupResult(false, "No player was supplied.");
        try {
            Files.createDirectories(playerDirectory(player));

            ZombieInventorySnapshot.CaptureResult capture = ZombieInventorySnapshot.capture(player);
            if (!capture.success() || capture.snapshot() == null) {
                return new BackupResult(false, capture.message());
            }

            // Capture runs first here, so a failed capture leaves the existing Arms Grace file
            // unarchived and unchanged.
            Path armsGrace = armsGracePath(player);
            if (Files.exists(armsGrace)) {
                archiveExisting(player, readTag(armsGrace), armsGrace);
            }

            CompoundTag journal = createJournal(player, KIND_ARMS_GRACE, capture.snapshot());
            writeVerified(armsGrace, journal);
            return new BackupResult(true, "Arms Grace inventory was durably captured.");
        } catch (IOException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Could not create Arms Grace backup for {}.",
                    player.getGameProfile().getName(), exception);
            return new BackupResult(false, "Arms Grace backup failed: " + safeMessage(exception));
        }
    }

    /**
     * Requires an ACTIVE journal, which prevents one Arms Grace capture from being applied twice;
     * no history copy is written.
     */
    public static RestoreResult restoreArmsGraceBackup(ServerPlayer player) {
        return restoreFromPath(player, armsGracePath(player), true, false);
    }

    /**
     * Example result: "Game: ACTIVE / <BackupId> / <instant> | Previous: none | Arms Grace: none".
     */
    public static String status(ServerPlayer player) {
        if (player == null) return "No player was supplied.";
        List<String> parts = new ArrayList<>();
        appendStatus(parts, "Game", activePath(player));
        appendStatus(parts, "Previous", previousPath(player));
        appendStatus(parts, "Arms Grace", armsGracePath(player));
        return String.join(" | ", parts);
    }

    /**
     * First consult the rejoin registry. If the crash left a verified active backup
     * but the participant is not an active rejoin target, keep the crash-safe
     * login recovery available.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Non-server player entities are ignored because every path helper needs a ServerPlayer's
        // server.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        //The rejoin system must be considered first. Otherwise a stale active
        //journal could restore and overwrite a live match inventory before the
        //registry has a chance to reattach the player.
        if (ZombieLobbyManager.isGameInProgress()
                && ZombieLobbyManager.isDisconnectedParticipant(player.getUUID())) {
            ZombieLobbyManager.JoinResult rejoin = ZombieLobbyManager.rejoin(player);
            if (rejoin.success()) {
                //ZombieLobbyManager has now attached this exact UUID to the
                //active match. Do not consume or overwrite the journal.
                return;
            }
        }

        Path active = activePath(player);
        // No active journal means nothing to recover; a missing file is the normal case.
        if (!Files.exists(active)) return;

        try {
            CompoundTag journal = readTag(active);
            // RESTORED and ABORTED journals are kept on disk but do not trigger recovery.
            if (!STATUS_ACTIVE.equals(journal.getString("Status"))) return;

            //Never overwrite a live Zombies character merely because the UUID
            //disconnected and immediately reconnected.
            if (ZombieLobbyManager.isGameInProgress()
                    && ZombieLobbyManager.isDisconnectedParticipant(player.getUUID())) {
                ZombieLobbyManager.JoinResult rejoin = ZombieLobbyManager.rejoin(player);
                if (rejoin.success()) return;

                player.sendSystemMessage(Component.literal(
                        "§c[Zombies] Automatic match rejoin failed. Your protected inventory backup has not been overwritten."));
                return;
            }

            // Goes through restore, so a successful recovery also marks the journal RESTORED and
            // writes a history copy.
            RestoreResult result = restore(player);
            player.sendSystemMessage(Component.literal(
                    (result.success() ? "§a[Zombies] Crash recovery: " : "§c[Zombies] Crash recovery failed: ")
                            + result.message()));
        } catch (IOException | RuntimeException exception) {
            // The file is neither moved nor rewritten here, so it stays in place for manual
            // handling.
            PelvaRix.LOGGER.error("Could not inspect login recovery backup for {}.",
                    player.getGameProfile().getName(), exception);
            player.sendSystemMessage(Component.literal(
                    "§c[Zombies] A recovery file exists, but it could not be read. Do not start another game. "
                            + "The file has been retained for manual recovery."));
        }
    }

    /**
     * Shared restore routine. requireArmsGraceStatus makes a non-ACTIVE journal report
     * found=false, and archiveAsHistory adds a restored- copy to history after success.
     */
    private static RestoreResult restoreFromPath(ServerPlayer player, Path path,
                                                 boolean requireArmsGraceStatus, boolean archiveAsHistory) {
        if (player == null) return new RestoreResult(false, false, "No player was supplied.");
        if (!Files.exists(path)) {
            return new RestoreResult(false, false, "No inventory backup exists at " + path.getFileName() + ".");
        }

        try {
            CompoundTag journal = readTag(path);
            if (requireArmsGraceStatus && !STATUS_ACTIVE.equals(journal.getString("Status"))) {
                return new RestoreResult(false, false, "No unresolved Arms Grace backup is waiting.");
            }

            // loadSnapshot also rejects a journal whose PlayerUuid names another player.
            ZombieInventorySnapshot.CaptureResult load = loadSnapshot(player, journal);
            if (!load.success() || load.snapshot() == null) {
                return new RestoreResult(false, true, load.message());
            }

            //Keep an in-memory copy of the current live inventory so a failed
            //verification does not leave a half-applied selection in the player.
            ZombieInventorySnapshot.CaptureResult currentCapture = ZombieInventorySnapshot.capture(player);
            // Applies the stored snapshot and checks the live inventory against it; a mismatch
            // comes back as a failed result rather than an exception.
            ZombieInventorySnapshot.OperationResult restored = load.snapshot().restoreAndVerify(player);
            if (!restored.success()) {
                String rollbackMessage = "";
                // If capturing the pre-restore inventory had failed, no rollback is attempted and
                // the message gets no rollback note.
                if (currentCapture.success() && currentCapture.snapshot() != null) {
                    ZombieInventorySnapshot.OperationResult rollback = currentCapture.snapshot().restoreAndVerify(player);
                    rollbackMessage = rollback.success()
                            ? " The inventory present before this restore attempt was put back."
                            : " Rollback also failed: " + rollback.message();
                }
                // Only LastError changes; Status stays as read, so an ACTIVE journal remains
                // eligible for another attempt.
                journal.putString("LastError", restored.message() + rollbackMessage);
                writeVerified(path, journal);
                return new RestoreResult(false, true,
                        restored.message() + rollbackMessage + " The recovery file was retained.");
            }

            //No file (backup or active) is deleted here.
            forcePlayerSave(player);
            // markRestored changes the same journal tag in place, so the history copy written next
            // also carries RESTORED, RestoredAt and RestoreMethod.
            markRestored(path, journal, "Verified slot-by-slot restore");
            if (archiveAsHistory) archiveRestoredCopy(player, journal);
            return new RestoreResult(true, true, "Inventory restored, verified, saved, and the recovery file was retained.");
        } catch (IOException | RuntimeException exception) {
            PelvaRix.LOGGER.error("Inventory restoration failed for {} from {}.",
                    player.getGameProfile().getName(), path, exception);
            return new RestoreResult(false, true,
                    "Inventory restoration failed: " + safeMessage(exception) + ". The recovery file was retained.");
        }
    }

    /**
     * Builds a fresh ACTIVE journal. BackupId is a random UUID later used in history file names,
     * and CreatedAt is epoch milliseconds, which status renders as an Instant.
     */
    private static CompoundTag createJournal(ServerPlayer player, String kind, ZombieInventorySnapshot snapshot) {
        CompoundTag journal = new CompoundTag();
        journal.putInt("JournalVersion", JOURNAL_VERSION);
        journal.putString("Kind", kind);
        journal.putString("Status", STATUS_ACTIVE);
        journal.putString("BackupId", UUID.randomUUID().toString());
        journal.putString("PlayerUuid", player.getUUID().toString());
        journal.putString("PlayerName", player.getGameProfile().getName());
        journal.putLong("CreatedAt", System.currentTimeMillis());
        // The snapshot is serialized with the player's registry access, which fromTag needs again
        // on load.
        journal.put("Snapshot", snapshot.toTag(player.registryAccess()));
        return journal;
    }

    /**
     * A blank PlayerUuid is accepted, so journals without that field still load. Any other value
     * must equal the current player's UUID string.
     */
    private static ZombieInventorySnapshot.CaptureResult loadSnapshot(ServerPlayer player, CompoundTag journal) {
        if (!journal.contains("Snapshot", Tag.TAG_COMPOUND)) {
            return new ZombieInventorySnapshot.CaptureResult(false, null,
                    "The journal contains no inventory snapshot.");
        }
        String storedUuid = journal.getString("PlayerUuid");
        if (!storedUuid.isBlank() && !storedUuid.equals(player.getUUID().toString())) {
            return new ZombieInventorySnapshot.CaptureResult(false, null,
                    "The backup belongs to a different player UUID.");
        }
        return ZombieInventorySnapshot.fromTag(player.registryAccess(), journal.getCompound("Snapshot"));
    }

    /**
     * Mutates the caller's tag rather than a copy, then writes it through the verified path.
     */
    private static void markRestored(Path path, CompoundTag journal, String method) throws IOException {
        journal.putString("Status", STATUS_RESTORED);
        journal.putLong("RestoredAt", System.currentTimeMillis());
        journal.putString("RestoreMethod", method);
        writeVerified(path, journal);
    }

    /**
     * Only the active.nbt path is also copied to previous.nbt. The history name has the form
     * backup-<BackupId>-<Status>.nbt, so the same id and status overwrite one history file.
     */
    private static void archiveExisting(ServerPlayer player, CompoundTag existing, Path sourcePath) throws IOException {
        if (sourcePath.equals(activePath(player))) {
            writeVerified(previousPath(player), existing);
        }

        Path history = historyDirectory(player);
        Files.createDirectories(history);
        // Sanitized because these values come from the journal file and become part of a file
        // name; for example "a/b c" becomes "a_b_c".
        String backupId = sanitizeFilePart(existing.getString("BackupId"));
        String status = sanitizeFilePart(existing.getString("Status"));
        // A journal without a BackupId falls back to the current milliseconds so the history name
        // stays distinct.
        if (backupId.isBlank()) backupId = Long.toString(System.currentTimeMillis());
        Path target = history.resolve("backup-" + backupId + "-" + status + ".nbt");
        writeVerified(target, existing);
        pruneHistory(history);
    }

    /**
     * Each copy gets a millisecond suffix, so repeated restores of one BackupId produce separate
     * files, all subject to the same 25-file cap.
     */
    private static void archiveRestoredCopy(ServerPlayer player, CompoundTag journal) throws IOException {
        Path history = historyDirectory(player);
        Files.createDirectories(history);
        Path target = history.resolve("restored-" + journal.getString("BackupId") + "-"
                + System.currentTimeMillis() + ".nbt");
        writeVerified(target, journal);
        pruneHistory(history);
    }

    /**
     * Both backup- and restored- files share this directory and one cap, sorted newest first.
     */
    private static void pruneHistory(Path history) throws IOException {
        try (Stream<Path> stream = Files.list(history)) {
            List<Path> files = stream.filter(Files::isRegularFile)
                    .sorted(Comparator.comparingLong(ZombieInventoryBackup::lastModifiedSafely).reversed())
                    .toList();
            for (int index = MAX_HISTORY_FILES; index < files.size(); index++) {
                Files.deleteIfExists(files.get(index));
            }
        }
    }

    private static long lastModifiedSafely(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            // The lowest possible time sorts a file whose time cannot be read after all others in
            // the newest-first list, so it is deleted first when over the cap.
            return Long.MIN_VALUE;
        }
    }

    private static void appendStatus(List<String> parts, String label, Path path) {
        if (!Files.exists(path)) {
            parts.add(label + ": none");
            return;
        }
        try {
            CompoundTag journal = readTag(path);
            // A CreatedAt of 0, as for a journal missing that field, leaves the timestamp out of
            // the line.
            long created = journal.getLong("CreatedAt");
            parts.add(label + ": " + journal.getString("Status") + " / "
                    + journal.getString("BackupId")
                    + (created > 0L ? " / " + Instant.ofEpochMilli(created) : ""));
        } catch (IOException | RuntimeException exception) {
            // Read errors are reported inline so that one bad file does not hide the status of the
            // other two.
            parts.add(label + ": unreadable (file retained)");
        }
    }

    /**
     * Writes compressed NBT, reads it back and compares it by equals. On a mismatch the written
     * file stays on disk but the IOException makes the caller treat the write as failed.
     */
    private static void writeVerified(Path path, CompoundTag tag) throws IOException {
        // Creating the parent here lets every caller write to a fresh player directory.
        Files.createDirectories(path.getParent());
        IOUtilities.writeNbtCompressed(tag, path);

        CompoundTag readBack = readTag(path);
        if (!tag.equals(readBack)) {
            throw new IOException("The inventory backup did not match after being read back from disk.");
        }
    }

    private static CompoundTag readTag(Path path) throws IOException {
        // unlimitedHeap places no size limit on reading a journal.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    private static void forcePlayerSave(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // saveAll writes every online player, not only this one; with no server, nothing is saved
        // and no error is raised.
        if (server != null) server.getPlayerList().saveAll();
    }

    private static Path playerDirectory(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Callers that reach this inside their try turn the exception into a failed result through
        // the RuntimeException catch.
        if (server == null) throw new IllegalStateException("Player has no server.");
        // Layout: <world root>/pelvarix/inventory_backups/<player uuid>/.
        return server.getWorldPath(LevelResource.ROOT)
                .resolve("pelvarix")
                .resolve("inventory_backups")
                .resolve(player.getUUID().toString());
    }

    private static Path activePath(ServerPlayer player) {
        return playerDirectory(player).resolve("active.nbt");
    }

    private static Path previousPath(ServerPlayer player) {
        return playerDirectory(player).resolve("previous.nbt");
    }

    private static Path armsGracePath(ServerPlayer player) {
        return playerDirectory(player).resolve("arms_grace.nbt");
    }

    private static Path historyDirectory(ServerPlayer player) {
        return playerDirectory(player).resolve("history");
    }

    private static String sanitizeFilePart(String value) {
        if (value == null) return "";
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String safeMessage(Throwable throwable) {
        // Falls back to the exception's simple class name when the message is null or blank, so
        // user-facing text never ends with "null".
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
