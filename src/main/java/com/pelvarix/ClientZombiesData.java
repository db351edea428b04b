/*
 * Holds the client's copy of zombies-game state pushed from elsewhere: round, scores, doors, wall
 * buys, jukeboxes, perks, buildables, power and game-over timing. Setters store a fresh copy of
 * each incoming list and rebuild a matching lookup map, so per-block or per-frame queries are a
 * single hash lookup rather than a scan. Two reset paths exist. setGameInProgress(false) clears
 * per-game progress but keeps layout data such as doors, wall buys, jukeboxes, the round number
 * and game-over timing, while resetForConnectionChange restores every field to its default.
 * Personal drop visibility pairs an id set with entity render flags that
 * tickPersonalDropVisibility reapplies.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class ClientZombiesData {

    private static int zombiesRemaining = 0;
    private static List<PlayerScore> playerScores = new ArrayList<>();
    /**
     * Maps a player name to a colour slot handed out in first-seen order; slots are never
     * reassigned until the map is cleared by a reset.
     */
    private static final Map<String, Integer> SCORE_COLOR_SLOTS = new HashMap<>();
    private static int nextScoreColorSlot = 0;
    private static List<ZombieDoorPayload.DoorInfo> doors = new ArrayList<>();
    private static boolean splitDoorPurchaseEnabled = false;
    private static List<ZombieWallBuyPayload.WallBuyInfo> wallBuys = new ArrayList<>();
    private static List<ZombieJukeboxPayload.JukeboxInfo> jukeboxes = new ArrayList<>();
    private static List<String> perkNames = new ArrayList<>();
    private static List<String> buildableParts = new ArrayList<>();
    private static boolean zombieShieldRecipeAvailable = false;
    private static boolean trampleSteamRecipeAvailable = false;
    private static boolean zombieShieldBuilt = false;
    private static boolean trampleSteamBuilt = false;
    private static boolean trampleSteamClaimed = false;
    private static boolean zombieShieldReplacementAvailable = false;
    /**
     * Default of 3, which both reset paths restore.
     */
    private static int packAPunchMaxLevel = 3;
    private static boolean powerRequired = false;
    /**
     * Only meaningful while powerRequired is true; with no power requirement the game counts as
     * powered regardless of this flag.
     */
    private static boolean powerOn = true;
    private static boolean scrapEnabled = true;
    private static boolean zombieHealthBarEnabled = true;
    private static BlockPos wunderfizzPosition;
    private static final Set<UUID> ROUND_ENEMY_IDS = new HashSet<>();
    private static final Set<Integer> PERSONAL_DROP_ENTITY_IDS = new HashSet<>();
    /**
     * Keyed by packed block position; one door spanning several blocks appears under each of its
     * positions.
     */
    private static final Map<Long, ZombieDoorPayload.DoorInfo> DOORS_BY_POSITION = new HashMap<>();
    /**
     * Keyed by the item frame's UUID, parsed from the string carried in each WallBuyInfo.
     */
    private static final Map<UUID, ZombieWallBuyPayload.WallBuyInfo> WALL_BUYS_BY_FRAME = new HashMap<>();
    private static final Map<Long, ZombieJukeboxPayload.JukeboxInfo> JUKEBOXES_BY_POSITION = new HashMap<>();
    private static boolean gameInProgress = false;
    private static int currentRound = 0;
    /**
     * Wall-clock milliseconds of the last real round change; stays 0 until the round first differs
     * from its start value.
     */
    private static long roundChangedAtMs = 0;
    private static String mapName = "";
    private static boolean downed = false;
    private static boolean actionBlocked = false;
    private static boolean gameOverActive = false;
    private static int gameOverTotalSeconds = 0;
    /**
     * Wall-clock milliseconds when game over was last switched on; read together with
     * gameOverTotalSeconds.
     */
    private static long gameOverStartTimeMs = 0;

    private ClientZombiesData() {}

    /**
     * Null entries stay in the list but are not indexed; if two jukeboxes share a position, the
     * later one in the list wins the lookup.
     */
    public static void setJukeboxes(List<ZombieJukeboxPayload.JukeboxInfo> incoming) {
        jukeboxes = incoming == null ? new ArrayList<>() : new ArrayList<>(incoming);
        JUKEBOXES_BY_POSITION.clear();
        for (ZombieJukeboxPayload.JukeboxInfo jukebox : jukeboxes) {
            if (jukebox == null) continue;
            JUKEBOXES_BY_POSITION.put(jukebox.pos(), jukebox);
        }
    }

    /**
     * Returns the stored list itself, not a copy as getPerkNames does.
     */
    public static List<ZombieJukeboxPayload.JukeboxInfo> getJukeboxes() {
        return jukeboxes;
    }

    public static ZombieJukeboxPayload.JukeboxInfo getJukebox(long packedPosition) {
        return JUKEBOXES_BY_POSITION.get(packedPosition);
    }

    public static void setPerkNames(List<String> incoming) {
        perkNames = incoming == null ? new ArrayList<>() : new ArrayList<>(incoming);
    }

    public static List<String> getPerkNames() {
        // Hands out an unmodifiable copy so callers cannot change the stored names.
        return List.copyOf(perkNames);
    }

    /**
     * Replaces all buildable flags and the part list in one call, so any field missing from an
     * update is overwritten rather than kept.
     */
    public static void setBuildableStatus(List<String> collectedParts, boolean shieldRecipeVisible,
                                          boolean trampleRecipeVisible, boolean shieldTableBuilt,
                                          boolean trampleTableBuilt, boolean trampleSteamWeaponClaimed,
                                          boolean shieldReplacementUnlocked) {
        buildableParts = collectedParts == null ? new ArrayList<>() : new ArrayList<>(collectedParts);
        zombieShieldRecipeAvailable = shieldRecipeVisible;
        trampleSteamRecipeAvailable = trampleRecipeVisible;
        zombieShieldBuilt = shieldTableBuilt;
        trampleSteamBuilt = trampleTableBuilt;
        trampleSteamClaimed = trampleSteamWeaponClaimed;
        zombieShieldReplacementAvailable = shieldReplacementUnlocked;
    }

    public static boolean hasBuildablePart(String partName) {
        if (partName == null) return false;
        // Matching ignores case, so a stored "Gear" satisfies a query for "gear".
        return buildableParts.stream().anyMatch(part -> part.equalsIgnoreCase(partName));
    }

    public static boolean isZombieShieldRecipeAvailable() {
        return zombieShieldRecipeAvailable;
    }

    public static boolean isTrampleSteamRecipeAvailable() {
        return trampleSteamRecipeAvailable;
    }

    public static boolean isZombieShieldBuilt() {
        return zombieShieldBuilt;
    }

    public static boolean isTrampleSteamBuilt() {
        return trampleSteamBuilt;
    }

    public static boolean isTrampleSteamClaimed() {
        return trampleSteamClaimed;
    }

    public static boolean isZombieShieldReplacementAvailable() {
        return zombieShieldReplacementAvailable;
    }

    public static void setPackAPunchMaxLevel(int incoming) {
        // The value passes through normalizeMaximumLevel before storing, so the getter returns the
        // normalized level rather than the raw input.
        packAPunchMaxLevel = TwoByTwoModelBlock.normalizeMaximumLevel(incoming);
    }

    public static int getPackAPunchMaxLevel() {
        return packAPunchMaxLevel;
    }

    /**
     * The timestamp only moves when the round actually changes. Setting 5 then 5 again keeps the
     * first time; 5 then 6 stamps a new one.
     */
    public static void setCurrentRound(int incoming) {
        if (incoming != currentRound) {
            currentRound = incoming;
            roundChangedAtMs = System.currentTimeMillis();
        }
    }

    public static int getCurrentRound() {
        return currentRound;
    }

    public static void setMapName(String incoming) {
        mapName = incoming != null ? incoming : "";
    }

    public static String getMapName() {
        return mapName;
    }

    public static long getRoundChangedAtMs() {
        return roundChangedAtMs;
    }

    /**
     * Downed and action-blocked are set to the same value; use setActionState to set them
     * separately.
     */
    public static void setDowned(boolean incoming) {
        setActionState(incoming, incoming);
    }

    public static void setActionState(boolean incomingDowned, boolean incomingBlocked) {
        downed = incomingDowned;
        actionBlocked = incomingBlocked;
    }

    public static boolean isDowned() {
        return downed;
    }

    public static boolean isActionBlocked() {
        return actionBlocked;
    }

    /**
     * Only turning game over on stamps a start time; turning it off leaves the last start time in
     * place.
     */
    public static void setGameOver(boolean over, int totalSeconds) {
        gameOverActive = over;
        gameOverTotalSeconds = totalSeconds;
        if (over) gameOverStartTimeMs = System.currentTimeMillis();
    }

    public static boolean isGameOver() {
        return gameOverActive;
    }

    public static long getGameOverStartTimeMs() {
        return gameOverStartTimeMs;
    }

    public static int getGameOverTotalSeconds() {
        return gameOverTotalSeconds;
    }

    public static void setZombiesRemaining(int count) {
        zombiesRemaining = count;
    }

    public static void setPlayerScores(List<PlayerScore> scores) {
        playerScores = scores == null ? new ArrayList<>() : new ArrayList<>(scores);
        // Names that are null or blank get no colour slot and fall back to 0 in
        // getPlayerColorIndex.
        for (PlayerScore score : playerScores) {
            if (score == null || score.playerName() == null || score.playerName().isBlank()) continue;
            // computeIfAbsent keeps existing slots stable. Scores for A and B give A=0 and B=1; a
            // later list of B and C gives C=2, and B stays 1.
            SCORE_COLOR_SLOTS.computeIfAbsent(score.playerName(), ignored -> nextScoreColorSlot++);
        }
    }

    public static void setDoors(List<ZombieDoorPayload.DoorInfo> doorList, boolean splitPurchaseEnabled) {
        // Replaces the door list and flag together, then rebuilds the position index from scratch
        // so stale positions from earlier doors cannot linger.
        splitDoorPurchaseEnabled = splitPurchaseEnabled;
        doors = doorList == null ? new ArrayList<>() : new ArrayList<>(doorList);
        DOORS_BY_POSITION.clear();
        for (ZombieDoorPayload.DoorInfo door : doors) {
            if (door == null || door.blockPositions() == null) continue;
            for (Long packedPosition : door.blockPositions()) {
                if (packedPosition == null) continue;
                // If two doors claim the same block, the later door in the list owns that
                // position.
                DOORS_BY_POSITION.put(packedPosition, door);
            }
        }
    }

    public static ZombieDoorPayload.DoorInfo getDoor(long packedPosition) {
        return DOORS_BY_POSITION.get(packedPosition);
    }

    public static boolean isSplitDoorPurchaseEnabled() {
        return splitDoorPurchaseEnabled;
    }

    public static void setWallBuys(List<ZombieWallBuyPayload.WallBuyInfo> wallBuyList) {
        wallBuys = wallBuyList == null ? new ArrayList<>() : new ArrayList<>(wallBuyList);
        WALL_BUYS_BY_FRAME.clear();
        for (ZombieWallBuyPayload.WallBuyInfo wallBuy : wallBuys) {
            // Wall buys with no usable frame id stay in the list but cannot be found through
            // getWallBuy.
            if (wallBuy == null || wallBuy.frameUUID() == null || wallBuy.frameUUID().isBlank()) continue;
            try {
                WALL_BUYS_BY_FRAME.put(UUID.fromString(wallBuy.frameUUID()), wallBuy);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public static ZombieWallBuyPayload.WallBuyInfo getWallBuy(UUID frameUUID) {
        if (frameUUID == null) return null;
        return WALL_BUYS_BY_FRAME.get(frameUUID);
    }

    public static List<ZombieWallBuyPayload.WallBuyInfo> getWallBuys() {
        return wallBuys;
    }

    /**
     * With required=false and enabled=false, powerOn is still stored as true, because power counts
     * as on whenever it is not required.
     */
    public static void setPowerState(boolean required, boolean enabled) {
        powerRequired = required;
        powerOn = !required || enabled;
    }

    public static boolean isPowerRequired() {
        return powerRequired;
    }

    public static boolean isPowerOn() {
        // Repeats the not-required check, so the result is correct even though the reset paths
        // write powerOn and powerRequired separately.
        return !powerRequired || powerOn;
    }

    public static void setScrapEnabled(boolean enabled) {
        scrapEnabled = enabled;
    }

    public static boolean isScrapEnabled() {
        return scrapEnabled;
    }

    public static void setZombieHealthBarEnabled(boolean enabled) {
        zombieHealthBarEnabled = enabled;
    }

    public static boolean isZombieHealthBarEnabled() {
        return zombieHealthBarEnabled;
    }

    /**
     * Replaces the whole set each time; null ids are dropped.
     */
    public static void setRoundEnemyIds(List<UUID> enemyIds) {
        ROUND_ENEMY_IDS.clear();
        if (enemyIds == null) return;
        for (UUID enemyId : enemyIds) {
            if (enemyId != null) ROUND_ENEMY_IDS.add(enemyId);
        }
    }

    public static boolean isRoundEnemy(UUID entityId) {
        return entityId != null && ROUND_ENEMY_IDS.contains(entityId);
    }

    public static void setWunderfizzPosition(BlockPos position) {
        wunderfizzPosition = position;
    }

    public static BlockPos getWunderfizzPosition() {
        return wunderfizzPosition;
    }

    public static boolean isPersonalDropVisible(int entityId) {
        // Negative ids are rejected before the lookup, matching the guard in
        // setPersonalDropVisibility.
        return entityId >= 0 && PERSONAL_DROP_ENTITY_IDS.contains(entityId);
    }

    /**
     * Negative ids are ignored entirely and are never added or removed.
     */
    public static void setPersonalDropVisibility(int entityId, boolean visibleToLocalPlayer) {
        if (entityId < 0) {
            return;
        }

        if (visibleToLocalPlayer) {
            PERSONAL_DROP_ENTITY_IDS.add(entityId);
            // If the entity is already loaded its visuals change now; if not,
            // tickPersonalDropVisibility applies them once it appears, since the id stays in the
            // set.
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null) {
                Entity entity = minecraft.level.getEntity(entityId);
                if (entity != null) {
                    applyPersonalDropOwnerVisuals(entity);
                }
            }
            return;
        }

        PERSONAL_DROP_ENTITY_IDS.remove(entityId);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            Entity entity = minecraft.level.getEntity(entityId);
            if (entity != null) {
                // Removing an id hides the entity and drops its glow, which is the reverse of
                // applyPersonalDropOwnerVisuals.
                entity.setInvisible(true);
                entity.setGlowingTag(false);
            }
        }
    }

    public static void tickPersonalDropVisibility(ClientLevel level) {
        if (level == null || PERSONAL_DROP_ENTITY_IDS.isEmpty()) {
            return;
        }

        // Walks a snapshot of the ids; entities that are missing or removed are skipped but keep
        // their id in the set.
        for (Integer entityId : List.copyOf(PERSONAL_DROP_ENTITY_IDS)) {
            Entity entity = level.getEntity(entityId);
            if (entity == null || entity.isRemoved()) {
                continue;
            }
            applyPersonalDropOwnerVisuals(entity);
        }
    }

    /**
     * Makes the entity visible and glowing; tickPersonalDropVisibility calls this repeatedly, so
     * any visibility change made elsewhere is overwritten on the next tick.
     */
    private static void applyPersonalDropOwnerVisuals(Entity entity) {
        if (entity == null || entity.isRemoved()) {
            return;
        }

        entity.setInvisible(false);
        entity.setGlowingTag(true);
    }

    public static void setGameInProgress(boolean inGame) {
        // True only on the false-to-true transition, so repeated true calls do not clear the
        // downed state mid-game.
        boolean startingGame = inGame && !gameInProgress;
        gameInProgress = inGame;
        if (startingGame) {
            downed = false;
            actionBlocked = false;
        }
        // Leaving a game clears per-player progress but keeps doors, wall buys, jukeboxes,
        // zombiesRemaining, currentRound, game-over state and the health-bar setting.
        if (!inGame) {
            downed = false;
            actionBlocked = false;
            playerScores = new ArrayList<>();
            perkNames = new ArrayList<>();
            buildableParts = new ArrayList<>();
            zombieShieldRecipeAvailable = false;
            trampleSteamRecipeAvailable = false;
            zombieShieldBuilt = false;
            trampleSteamBuilt = false;
            trampleSteamClaimed = false;
            zombieShieldReplacementAvailable = false;
            packAPunchMaxLevel = 3;
            powerRequired = false;
            powerOn = true;
            scrapEnabled = true;
            wunderfizzPosition = null;
            ROUND_ENEMY_IDS.clear();
            mapName = "";
            PERSONAL_DROP_ENTITY_IDS.clear();
            // Clearing the slot map and counter together lets the next game start colour numbering
            // at 0 again.
            SCORE_COLOR_SLOTS.clear();
            nextScoreColorSlot = 0;
        }
    }

    /**
     * A full reset that also clears the fields setGameInProgress keeps, including
     * zombieHealthBarEnabled, the round and its timestamp, and game-over timing.
     */
    public static void resetForConnectionChange() {
        zombiesRemaining = 0;
        playerScores = new ArrayList<>();
        SCORE_COLOR_SLOTS.clear();
        nextScoreColorSlot = 0;
        doors = new ArrayList<>();
        DOORS_BY_POSITION.clear();
        splitDoorPurchaseEnabled = false;
        wallBuys = new ArrayList<>();
        WALL_BUYS_BY_FRAME.clear();
        jukeboxes = new ArrayList<>();
        JUKEBOXES_BY_POSITION.clear();
        perkNames = new ArrayList<>();
        buildableParts = new ArrayList<>();
        zombieShieldRecipeAvailable = false;
        trampleSteamRecipeAvailable = false;
        zombieShieldBuilt = false;
        trampleSteamBuilt = false;
        trampleSteamClaimed = false;
        zombieShieldReplacementAvailable = false;
        packAPunchMaxLevel = 3;
        powerRequired = false;
        powerOn = true;
        scrapEnabled = true;
        zombieHealthBarEnabled = true;
        wunderfizzPosition = null;
        ROUND_ENEMY_IDS.clear();
        PERSONAL_DROP_ENTITY_IDS.clear();
        gameInProgress = false;
        currentRound = 0;
        roundChangedAtMs = 0;
        mapName = "";
        downed = false;
        actionBlocked = false;
        gameOverActive = false;
        gameOverTotalSeconds = 0;
        gameOverStartTimeMs = 0;
    }

    public static boolean isGameInProgress() {
        return gameInProgress;
    }

    public static int getZombiesRemaining() {
        return zombiesRemaining;
    }

    public static List<PlayerScore> getPlayerScores() {
        return playerScores;
    }

    /**
     * Null and unknown names both return 0, the same slot as the first player seen, so 0 does not
     * by itself mean "no slot".
     */
    public static int getPlayerColorIndex(String playerName) {
        if (playerName == null) return 0;
        return SCORE_COLOR_SLOTS.getOrDefault(playerName, 0);
    }

    public static List<ZombieDoorPayload.DoorInfo> getDoors() {
        return doors;
    }

    /**
     * One row of the scoreboard; colorIndex travels with the score separately from the slot map
     * kept here.
     */
    public record PlayerScore(String playerName, int points, int scrap, int colorIndex, int kills, int downs,
                              int revives, int headshots, long cumulativePoints) {}
}
