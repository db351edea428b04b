/*
 * Keeps each player's match economy and scoreboard in static maps keyed by player UUID: spendable
 * points (500 when absent), points earned this match, scrap, self-revive kits crafted, and kill,
 * down, revive and headshot counters. Each successful change to points or scrap ends in
 * syncHudImmediately, which refreshes the HUD of the player's level during a game. Scrap drops are
 * item-display entities tied to one owner: spawnScrapDrop grounds one near a position, and
 * tickScrapDrops, run per level, spawns due pending drops, expires old ones and credits owners who
 * come close. Three collections keyed by the display's UUID track each drop and are emptied
 * together on pickup, expiry or clearing.
 */
package com.pelvarix;

import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

public class ZombiePlayerStats {
    /**
     * Spendable balance; getPoints reads a missing entry as 500, so a player with no entry starts
     * with the opening balance.
     */
    private static final HashMap<UUID, Integer> playerPoints = new HashMap<>();
    /**
     * Points earned this match; only positive amounts through addPoints or addPointsSilent add to
     * it, so refunds and spending leave it unchanged.
     */
    private static final HashMap<UUID, Long> playerCumulativePoints = new HashMap<>();
    /**
     * Spendable scrap; getScrap clamps a stored value below zero to 0.
     */
    private static final HashMap<UUID, Integer> playerScrap = new HashMap<>();
    /**
     * Kits crafted, checked against getSelfReviveKitCraftLimit; only resetPoints sets it back to
     * zero.
     */
    private static final HashMap<UUID, Integer> selfReviveKitsCrafted = new HashMap<>();
    private static final HashMap<UUID, Integer> playerKills = new HashMap<>();
    private static final HashMap<UUID, Integer> playerDowns = new HashMap<>();
    private static final HashMap<UUID, Integer> playerRevives = new HashMap<>();
    private static final HashMap<UUID, Integer> playerHeadshots = new HashMap<>();
    /**
     * Name captured at registration, so getMatchPlayerName can resolve a scoreboard name from a
     * UUID alone.
     */
    private static final HashMap<UUID, String> matchPlayerNames = new HashMap<>();
    /**
     * ACTIVE_SCRAP_DISPLAYS, SCRAP_EXPIRES_AT_TICK and SCRAP_OWNER_IDS share display-entity UUID
     * keys; spawnScrapDropNow fills all three, and pickup, expiry and clearing remove from them
     * together.
     */
    private static final Set<UUID> ACTIVE_SCRAP_DISPLAYS = new HashSet<>();
    private static final HashMap<UUID, Long> SCRAP_EXPIRES_AT_TICK = new HashMap<>();
    private static final HashMap<UUID, UUID> SCRAP_OWNER_IDS = new HashMap<>();
    /**
     * Drops waiting for their spawn tick; each level's tick takes only the entries of its own
     * dimension.
     */
    private static final ArrayList<PendingScrapDrop> PENDING_SCRAP_DROPS = new ArrayList<>();
    private static final long SCRAP_DROP_DELAY_TICKS = 0L;
    public static final int SCRAP_PER_PICKUP = 50;
    private static final String SCRAP_DROP_TAG = "zombies_scrap_drop";
    /**
     * Lifts the display just above the found surface.
     */
    private static final double SCRAP_VISUAL_Y_OFFSET = 0.01D;
    /**
     * 1200 game ticks, which is 60 seconds at the normal 20 ticks per second.
     */
    private static final long SCRAP_LIFETIME_TICKS = 1200L;

    public static int getPoints(ServerPlayer player) {
        return playerPoints.getOrDefault(player.getUUID(), 500);
    }

    public static void addPoints(ServerPlayer player, int amount) {
        addPointsInternal(player, amount, true);
    }

    public static void addPointsSilent(ServerPlayer player, int amount) {
        addPointsInternal(player, amount, false);
    }

    public static void refundPoints(ServerPlayer player, int amount) {
        addPointsWithoutScore(player, amount, true);
    }

    public static void refundPointsSilent(ServerPlayer player, int amount) {
        addPointsWithoutScore(player, amount, false);
    }

    /**
     * Refund path: changes the balance but never the match total, and the popup shows the amount
     * as given, so -30 reads "-30 pts" and 30 reads "+30 pts".
     */
    private static void addPointsWithoutScore(ServerPlayer player, int amount, boolean showPopup) {
        if (player == null || amount == 0) return;
        int current = getPoints(player);
        playerPoints.put(player.getUUID(), current + amount);
        if (showPopup) {
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload((amount >= 0 ? "+" : "") + amount + " pts"));
        }
        syncHudImmediately(player);
    }

    private static void addPointsInternal(ServerPlayer player, int amount, boolean showPopup) {
        if (player == null || amount == 0) return;
        int current = getPoints(player);
        playerPoints.put(player.getUUID(), current + amount);
        // Only gains count toward the match total; a negative amount lowers the balance alone.
        if (amount > 0) {
            UUID playerId = player.getUUID();
            playerCumulativePoints.put(playerId, getCumulativePoints(player) + amount);
        }
        if (showPopup) {
            // Only the popup text is doubled here; with double points active an amount of 50
            // stores +50 and shows "+100 pts".
            int displayedAmount = PowerupManager.isDoublePointsActive(player) && amount > 0 ? amount * 2 : amount;
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload((displayedAmount >= 0 ? "+" : "") + displayedAmount + " pts"));
        }
        syncHudImmediately(player);
    }

    /**
     * Returns false and shows "Not enough points!" without touching the balance when it cannot
     * cover amount; on success shows the deduction and resyncs the HUD.
     */
    public static boolean removePoints(ServerPlayer player, int amount) {
        int current = getPoints(player);
        if (current >= amount) {
            playerPoints.put(player.getUUID(), current - amount);
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("-" + amount + " pts"));
            syncHudImmediately(player);
            return true;
        } else {
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("Not enough points!"));
            return false;
        }
    }

    /**
     * Same check as removePoints with no popups; a negative amount is refused and zero succeeds,
     * still resyncing the HUD.
     */
    public static boolean removePointsSilent(ServerPlayer player, int amount) {
        if (player == null || amount < 0) {
            return false;
        }
        int current = getPoints(player);
        if (current < amount) {
            return false;
        }
        playerPoints.put(player.getUUID(), current - amount);
        syncHudImmediately(player);
        return true;
    }

    public static int getScrap(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return Math.max(0, playerScrap.getOrDefault(player.getUUID(), 0));
    }

    public static void addScrap(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        playerScrap.put(player.getUUID(), getScrap(player) + amount);
        syncHudImmediately(player);
    }

    /**
     * A zero amount succeeds without a "-0 Scrap" popup but still resyncs the HUD; a shortfall
     * shows "Not enough Scrap!" and changes nothing.
     */
    public static boolean removeScrap(ServerPlayer player, int amount) {
        if (player == null || amount < 0) {
            return false;
        }
        int current = getScrap(player);
        if (current < amount) {
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("Not enough Scrap!"));
            return false;
        }
        playerScrap.put(player.getUUID(), current - amount);
        if (amount > 0) {
            PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("-" + amount + " Scrap"));
        }
        syncHudImmediately(player);
        return true;
    }

    /**
     * The owner must be in the target level, because the visibility packet for the new entity goes
     * to that owner.
     */
    public static boolean spawnScrapDrop(ServerLevel level, Vec3 position, ServerPlayer owner) {
        if (level == null || position == null || owner == null || owner.level() != level) {
            return false;
        }
        return spawnScrapDropNow(level, position, owner);
    }

    private static boolean spawnScrapDropNow(ServerLevel level, Vec3 position, ServerPlayer owner) {
        if (level == null || position == null || owner == null || owner.level() != level) {
            return false;
        }

        Display.ItemDisplay display = net.minecraft.world.entity.EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return false;
        }

        // Round-trips the new display through NBT to set its display mode, a 2.88 uniform scale
        // with identity rotations, and glow settings, then loads the tag back into the entity.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        tag.putString("item_display", "ground");
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0f, 0.0f, 0.0f));
        transformation.put("left_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        transformation.put("scale", floatList(2.88f, 2.88f, 2.88f));
        transformation.put("right_rotation", floatList(0.0f, 0.0f, 0.0f, 1.0f));
        tag.put("transformation", transformation);
        tag.putBoolean("Glowing", false);
        tag.putInt("glow_color_override", 0x39FF14);
        display.load(tag);

        // Slot 0 holds the scrap item the display renders.
        display.getSlot(0).set(new ItemStack(ZombieModelRegistries.SCRAP_ITEM.get()));
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.setGlowingTag(false);
        // Spawned invisible; the PersonalDropVisibilityPayload sent to the owner alone after
        // spawning handles that player's view.
        display.setInvisible(true);
        // This tag is how tickScrapDrops, collectScrapDropsNear and
        // clearScrapDrops(MinecraftServer) find drops among other item displays.
        display.addTag(SCRAP_DROP_TAG);
        Vec3 groundedPosition = findScrapGroundPosition(level, position);
        display.setPos(groundedPosition.x, groundedPosition.y + SCRAP_VISUAL_Y_OFFSET, groundedPosition.z);
        display.setYRot(0.0F);
        display.setXRot(0.0F);
        // If the level rejects the entity, no tracking entries or packets are created.
        if (!level.addFreshEntity(display)) {
            return false;
        }
        ACTIVE_SCRAP_DISPLAYS.add(display.getUUID());
        SCRAP_EXPIRES_AT_TICK.put(display.getUUID(), level.getGameTime() + SCRAP_LIFETIME_TICKS);
        SCRAP_OWNER_IDS.put(display.getUUID(), owner.getUUID());
        PacketDistributor.sendToPlayer(owner, new PersonalDropVisibilityPayload(display.getId(), true));
        return true;
    }

    /**
     * Tries the exact requested x/z first, then the eight surrounding block centres, scanning each
     * column from the requested block down eight more; the first collision surface with clear
     * space above wins, else the raw position is returned. Example: request (10.3, 64.7, 5.2), air
     * at y 64 and stone at y 63, gives surface 1.0 on block 63 and returns (10.3, 64.0, 5.2).
     */
    private static Vec3 findScrapGroundPosition(ServerLevel level, Vec3 position) {
        BlockPos requested = BlockPos.containing(position);
        for (int horizontalRadius = 0; horizontalRadius <= 1; horizontalRadius++) {
            for (int xOffset = -horizontalRadius; xOffset <= horizontalRadius; xOffset++) {
                for (int zOffset = -horizontalRadius; zOffset <= horizontalRadius; zOffset++) {
                    // At radius 1 only cells with an offset of magnitude 1 form the ring; the
                    // centre cell was already tried at radius 0.
                    if (horizontalRadius > 0 && Math.abs(xOffset) != horizontalRadius && Math.abs(zOffset) != horizontalRadius) {
                        continue;
                    }
                    // Radius 0 keeps the exact requested coordinates; ring candidates use block
                    // centres.
                    double candidateX = horizontalRadius == 0 ? position.x : requested.getX() + xOffset + 0.5D;
                    double candidateZ = horizontalRadius == 0 ? position.z : requested.getZ() + zOffset + 0.5D;
                    // Starts at the requested block itself, so a slab or partial block there
                    // supplies its own top.
                    for (int yOffset = 0; yOffset >= -8; yOffset--) {
                        BlockPos groundPos = requested.offset(xOffset, yOffset, zOffset);
                        VoxelShape groundShape = level.getBlockState(groundPos).getCollisionShape(level, groundPos);
                        if (groundShape.isEmpty()) {
                            continue;
                        }
                        double localX = candidateX - groundPos.getX();
                        double localZ = candidateZ - groundPos.getZ();
                        double surfaceY = getCollisionSurfaceAt(groundShape, localX, localZ);
                        if (!Double.isFinite(surfaceY)) {
                            continue;
                        }
                        double worldSurfaceY = groundPos.getY() + surfaceY;
                        // A thin column 0.04 wide from just above the surface up to 0.25 must be
                        // free of collisions, so a surface with a solid block directly on top is
                        // rejected and the scan moves lower.
                        AABB anchorClearance = new AABB(
                            candidateX - 0.02D,
                            worldSurfaceY + 0.001D,
                            candidateZ - 0.02D,
                            candidateX + 0.02D,
                            worldSurfaceY + 0.25D,
                            candidateZ + 0.02D
                        );
                        if (level.noCollision(anchorClearance)) {
                            return new Vec3(candidateX, worldSurfaceY, candidateZ);
                        }
                    }
                }
            }
        }
        return position;
    }

    /**
     * Returns the highest box top covering the block-local x/z point, with a small tolerance at
     * edges, or NaN when no box covers it, such as a corner beside a thin post.
     */
    private static double getCollisionSurfaceAt(VoxelShape shape, double localX, double localZ) {
        if (shape == null || shape.isEmpty()) {
            return Double.NaN;
        }
        double epsilon = 0.00001D;
        double highest = Double.NEGATIVE_INFINITY;
        for (AABB box : shape.toAabbs()) {
            if (localX < box.minX - epsilon || localX > box.maxX + epsilon
                    || localZ < box.minZ - epsilon || localZ > box.maxZ + epsilon) {
                continue;
            }
            highest = Math.max(highest, box.maxY);
        }
        return highest == Double.NEGATIVE_INFINITY ? Double.NaN : highest;
    }

    /**
     * Outside a game, or with scrap disabled in config, this level's drops are cleared each tick;
     * otherwise due drops spawn, expired drops go, and then pickups are checked.
     */
    public static void tickScrapDrops(ServerLevel level) {
        if (level == null) {
            return;
        }
        if (!ZombieLobbyManager.isGameInProgress() || !ZombiesConfig.INSTANCE.scrapEnabled.get()) {
            clearScrapDrops(level);
            return;
        }

        tickPendingScrapDrops(level);
        tickScrapLifetime(level);

        for (UUID playerId : ZombieLobbyManager.getJoinedPlayerIds()) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            // Skips offline players, players in another level and spectators.
            if (player == null || player.level() != level || player.isSpectator()) {
                continue;
            }

            double pickupReachMultiplier = ZombieAugmentManager.getVulturePickupReachMultiplier(player);
            // Grows the player's box by 1.25 horizontally and 0.75 vertically, times the augment
            // multiplier; a multiplier of 2 gives 2.5 and 1.5.
            AABB pickupBox = player.getBoundingBox().inflate(1.25D * pickupReachMultiplier, 0.75D * pickupReachMultiplier, 1.25D * pickupReachMultiplier);
            List<Display.ItemDisplay> nearby = level.getEntitiesOfClass(
                Display.ItemDisplay.class,
                pickupBox,
                display -> !display.isRemoved() && display.getTags().contains(SCRAP_DROP_TAG)
            );

            for (Display.ItemDisplay display : nearby) {
                // Only the owner collects; other players' drops, and drops with no owner entry,
                // are left in place.
                if (display.isRemoved() || !player.getUUID().equals(SCRAP_OWNER_IDS.get(display.getUUID()))) {
                    continue;
                }
                // Hides the drop client-side and removes all tracking entries before discarding,
                // so the lifetime tick never handles it again.
                PacketDistributor.sendToPlayer(player, new PersonalDropVisibilityPayload(display.getId(), false));
                SCRAP_OWNER_IDS.remove(display.getUUID());
                ACTIVE_SCRAP_DISPLAYS.remove(display.getUUID());
                SCRAP_EXPIRES_AT_TICK.remove(display.getUUID());
                display.discard();
                // addScrap shows no popup itself, so the "+50 Scrap" popup is sent here.
                ZombiePlayerStats.addScrap(player, SCRAP_PER_PICKUP);
                PacketDistributor.sendToPlayer(player, new ZombiePointPopupPayload("+" + SCRAP_PER_PICKUP + " Scrap"));
            }
        }
    }

    /**
     * Collects the owner's drops inside a cube of half-width radius around center, without the
     * game-in-progress or config checks of tickScrapDrops.
     */
    public static void collectScrapDropsNear(ServerPlayer owner, Vec3 center, double radius) {
        if (owner == null || center == null || radius <= 0.0D) {
            return;
        }
        ServerLevel level = owner.serverLevel();
        AABB box = new AABB(center, center).inflate(radius);
        for (Display.ItemDisplay display : level.getEntitiesOfClass(Display.ItemDisplay.class, box,
            d -> !d.isRemoved() && d.getTags().contains(SCRAP_DROP_TAG))) {
            // Only collect the owner's personal drops.
            if (!owner.getUUID().equals(SCRAP_OWNER_IDS.get(display.getUUID()))) {
                continue;
            }
            PacketDistributor.sendToPlayer(owner, new PersonalDropVisibilityPayload(display.getId(), false));
            SCRAP_OWNER_IDS.remove(display.getUUID());
            ACTIVE_SCRAP_DISPLAYS.remove(display.getUUID());
            SCRAP_EXPIRES_AT_TICK.remove(display.getUUID());
            display.discard();
            ZombiePlayerStats.addScrap(owner, SCRAP_PER_PICKUP);
            PacketDistributor.sendToPlayer(owner, new ZombiePointPopupPayload("+" + SCRAP_PER_PICKUP + " Scrap"));
        }
    }

    /**
     * Entries for other dimensions wait for their own level; a due entry is removed whether or not
     * it spawns, so an owner who is offline, elsewhere or out of the game loses it.
     */
    private static void tickPendingScrapDrops(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<PendingScrapDrop> iterator = PENDING_SCRAP_DROPS.iterator();
        while (iterator.hasNext()) {
            PendingScrapDrop pending = iterator.next();
            if (!pending.dimension().equals(level.dimension()) || now < pending.spawnAtTick()) {
                continue;
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(pending.ownerId());
            if (owner != null && owner.level() == level && ZombieLobbyManager.isPlayerInGame(owner.getUUID())) {
                spawnScrapDropNow(level, pending.position, owner);
            }
            iterator.remove();
        }
    }

    /**
     * Entries whose entity this level cannot find are kept, since the set is shared by all levels;
     * a drop with no expiry entry only leaves once its entity is removed.
     */
    private static void tickScrapLifetime(ServerLevel level) {
        long now = level.getGameTime();
        Iterator<UUID> iterator = ACTIVE_SCRAP_DISPLAYS.iterator();
        while (iterator.hasNext()) {
            UUID displayId = iterator.next();
            Entity raw = level.getEntity(displayId);
            if (raw == null) {
                continue;
            }
            long expiresAt = SCRAP_EXPIRES_AT_TICK.getOrDefault(displayId, now + SCRAP_LIFETIME_TICKS);
            if (now >= expiresAt || raw.isRemoved()) {
                // Sends the owner a hide packet before discarding so their client stops showing
                // it.
                UUID ownerId = SCRAP_OWNER_IDS.remove(displayId);
                if (ownerId != null) {
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
                    if (owner != null) {
                        PacketDistributor.sendToPlayer(owner, new PersonalDropVisibilityPayload(raw.getId(), false));
                    }
                }
                if (!raw.isRemoved()) {
                    raw.discard();
                }
                iterator.remove();
                SCRAP_EXPIRES_AT_TICK.remove(displayId);
            }
        }
    }

    /**
     * Removes only drops whose entities this level finds, plus this dimension's pending drops;
     * entries belonging to other levels stay.
     */
    public static void clearScrapDrops(ServerLevel level) {
        if (level == null) {
            return;
        }
        Iterator<UUID> iterator = ACTIVE_SCRAP_DISPLAYS.iterator();
        while (iterator.hasNext()) {
            UUID displayId = iterator.next();
            Entity entity = level.getEntity(displayId);
            if (entity == null) {
                continue;
            }
            if (!entity.isRemoved()) {
                entity.discard();
            }
            iterator.remove();
            SCRAP_EXPIRES_AT_TICK.remove(displayId);
            SCRAP_OWNER_IDS.remove(displayId);
        }
        PENDING_SCRAP_DROPS.removeIf(pending -> pending.dimension().equals(level.dimension()));
    }

    /**
     * Finds drops by tag across all levels rather than from the tracking sets, so untracked tagged
     * displays are removed too, then empties every tracking collection and the pending list.
     * Returns how many entities were discarded.
     */
    public static int clearScrapDrops(MinecraftServer server) {
        if (server == null) {
            return 0;
        }
        int removed = 0;
        for (ServerLevel level : server.getAllLevels()) {
            // Gathers matches first and discards afterwards, so iteration over the level's
            // entities is not disturbed by removal.
            List<Entity> scraps = new java.util.ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Display.ItemDisplay && !entity.isRemoved()
                    && entity.getTags().contains(SCRAP_DROP_TAG)) {
                    scraps.add(entity);
                }
            }
            for (Entity scrap : scraps) {
                UUID displayId = scrap.getUUID();
                scrap.discard();
                ACTIVE_SCRAP_DISPLAYS.remove(displayId);
                SCRAP_EXPIRES_AT_TICK.remove(displayId);
                removed++;
            }
        }
        ACTIVE_SCRAP_DISPLAYS.clear();
        SCRAP_EXPIRES_AT_TICK.clear();
        SCRAP_OWNER_IDS.clear();
        PENDING_SCRAP_DROPS.clear();
        return removed;
    }

    /**
     * Position and tick at which a queued drop should appear, with the owner who will see and
     * collect it.
     */
    private record PendingScrapDrop(UUID ownerId, ResourceKey<Level> dimension, Vec3 position, long spawnAtTick) {}

    /**
     * Builds an NBT float list for the transformation vectors and quaternions.
     */
    private static ListTag floatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    /**
     * Resets match counters, match totals and names but not points, scrap or kit counts; with null
     * players the maps are only cleared.
     */
    public static void beginMatchScoreboard(Iterable<ServerPlayer> players) {
        playerKills.clear();
        playerDowns.clear();
        playerRevives.clear();
        playerHeadshots.clear();
        playerCumulativePoints.clear();
        matchPlayerNames.clear();
        if (players == null) {
            return;
        }
        for (ServerPlayer player : players) {
            registerMatchPlayer(player);
        }
    }

    /**
     * putIfAbsent keeps an existing match total when a player re-registers, while the name is
     * refreshed from the current profile; each record method calls this so anyone who scores
     * appears on the scoreboard.
     */
    public static void registerMatchPlayer(ServerPlayer player) {
        if (player == null) {
            return;
        }
        matchPlayerNames.put(player.getUUID(), player.getGameProfile().getName());
        playerCumulativePoints.putIfAbsent(player.getUUID(), 0L);
    }

    public static String getMatchPlayerName(UUID playerId) {
        return playerId == null ? null : matchPlayerNames.get(playerId);
    }

    public static void recordZombieKill(ServerPlayer player, boolean headshot) {
        if (player == null) {
            return;
        }
        registerMatchPlayer(player);
        incrementCounter(playerKills, player.getUUID());
        if (headshot) {
            incrementCounter(playerHeadshots, player.getUUID());
        }
    }

    public static void recordPlayerDown(ServerPlayer player) {
        if (player == null) {
            return;
        }
        registerMatchPlayer(player);
        incrementCounter(playerDowns, player.getUUID());
    }

    public static void recordPlayerRevive(ServerPlayer player) {
        if (player == null) {
            return;
        }
        registerMatchPlayer(player);
        incrementCounter(playerRevives, player.getUUID());
    }

    /**
     * A missing entry counts as 0, so the first increment stores 1.
     */
    private static void incrementCounter(HashMap<UUID, Integer> counter, UUID playerId) {
        counter.put(playerId, counter.getOrDefault(playerId, 0) + 1);
    }

    public static long getCumulativePoints(ServerPlayer player) {
        return player == null ? 0L : Math.max(0L, playerCumulativePoints.getOrDefault(player.getUUID(), 0L));
    }

    public static long getCumulativePoints(UUID playerId) {
        return playerId == null ? 0L : Math.max(0L, playerCumulativePoints.getOrDefault(playerId, 0L));
    }

    public static int getKills(ServerPlayer player) {
        return player == null ? 0 : playerKills.getOrDefault(player.getUUID(), 0);
    }

    public static int getDowns(ServerPlayer player) {
        return player == null ? 0 : playerDowns.getOrDefault(player.getUUID(), 0);
    }

    public static int getRevives(ServerPlayer player) {
        return player == null ? 0 : playerRevives.getOrDefault(player.getUUID(), 0);
    }

    public static int getHeadshots(ServerPlayer player) {
        return player == null ? 0 : playerHeadshots.getOrDefault(player.getUUID(), 0);
    }

    public static int getKills(UUID playerId) {
        return playerId == null ? 0 : playerKills.getOrDefault(playerId, 0);
    }

    public static int getDowns(UUID playerId) {
        return playerId == null ? 0 : playerDowns.getOrDefault(playerId, 0);
    }

    public static int getRevives(UUID playerId) {
        return playerId == null ? 0 : playerRevives.getOrDefault(playerId, 0);
    }

    public static int getHeadshots(UUID playerId) {
        return playerId == null ? 0 : playerHeadshots.getOrDefault(playerId, 0);
    }

    /**
     * Clears the same maps as beginMatchScoreboard; balances, scrap and kit counts survive.
     */
    public static void endMatchScoreboard() {
        playerKills.clear();
        playerDowns.clear();
        playerRevives.clear();
        playerHeadshots.clear();
        playerCumulativePoints.clear();
        matchPlayerNames.clear();
    }

    /**
     * Starting economy: 500 points, no scrap, no kits crafted; match counters and totals are
     * untouched.
     */
    public static void resetPoints(ServerPlayer player) {
        playerPoints.put(player.getUUID(), 500);
        playerScrap.put(player.getUUID(), 0);
        selfReviveKitsCrafted.put(player.getUUID(), 0);
        syncHudImmediately(player);
    }

    public static int getSelfReviveKitsCrafted(ServerPlayer player) {
        if (player == null) {
            return 0;
        }
        return selfReviveKitsCrafted.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Config base plus augment allowance, floored at 0; a base of 1 with an allowance of 2 gives
     * 3.
     */
    public static int getSelfReviveKitCraftLimit(ServerPlayer player) {
        int base = ZombiesConfig.INSTANCE.selfReviveKitCraftLimit.get();
        return Math.max(0, base + ZombieAugmentManager.getExtraSelfReviveCraftAllowance(player));
    }

    /**
     * Negative amounts count as 0; with 2 crafted and a limit of 3, an amount of 1 passes and 2
     * fails.
     */
    public static boolean canCraftSelfReviveKits(ServerPlayer player, int amount) {
        if (player == null) {
            return false;
        }
        int limit = getSelfReviveKitCraftLimit(player);
        return getSelfReviveKitsCrafted(player) + Math.max(0, amount) <= limit;
    }

    public static void recordSelfReviveKitsCrafted(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        selfReviveKitsCrafted.put(player.getUUID(), getSelfReviveKitsCrafted(player) + amount);
    }
    
    /**
     * Stores the value clamped at 0 and leaves the match total unchanged.
     */
    public static void setPoints(ServerPlayer player, int amount) {
        if (player == null) {
            return;
        }
        playerPoints.put(player.getUUID(), Math.max(0, amount));
        syncHudImmediately(player);
    }

    public static void setScrap(ServerPlayer player, int amount) {
        if (player == null) {
            return;
        }
        playerScrap.put(player.getUUID(), Math.max(0, amount));
        syncHudImmediately(player);
    }

    /**
     * Does nothing outside a game or when the player is not in a server level; otherwise resyncs
     * the HUD for that whole level.
     */
    private static void syncHudImmediately(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level) || !ZombieLobbyManager.isGameInProgress()) {
            return;
        }
        ZombieRoundManager.syncHud(level);
    }
}
