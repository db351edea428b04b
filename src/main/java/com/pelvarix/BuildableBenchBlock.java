/*
 * Implements a two-wide bench block, with a backboard block above each half, where players in a
 * running zombies game turn complete part sets into a zombie shield or a trample steam item. Every
 * interaction is routed to the left half. That half's state holds the selection and the built
 * flag, and both are copied onto the right half. Once a bench is built, an item display entity is
 * spawned on the table, and later uses hand out the item. Per-player progress, hold timers, shield
 * locks and built benches live in static maps keyed by player UUID or bench position, so they are
 * shared by all benches and levels and kept only in memory. serverTick must run each tick per
 * level to finish released taps, keep worn shields in the chest slot and reset everything when no
 * game is in progress.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class BuildableBenchBlock extends Block {
    /**
     * The two things a bench can build; the serialized name is the value stored in the BUILDABLE
     * block state property, and displayName is text for players.
     */
    public enum BuildableSelection implements StringRepresentable {
        ZOMBIE_SHIELD("zombie_shield", "Zombie Shield"),
        TRAMPLE_STEAM("trample_steam", "Trample Steam");

        private final String serializedName;
        private final String displayName;

        BuildableSelection(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        @Override
        public String getSerializedName() {
            return serializedName;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Toggles between the two values, so repeated holds on a bench alternate shield, steam,
         * shield.
         */
        public BuildableSelection next() {
            return this == ZOMBIE_SHIELD ? TRAMPLE_STEAM : ZOMBIE_SHIELD;
        }
    }

    /**
     * Each collectible part belongs to exactly one buildable; requiredParts and itemForPart below
     * are the switches that tie parts to sets and to inventory items.
     */
    public enum BuildablePart {
        SHIELD_CELL_BARS(BuildableSelection.ZOMBIE_SHIELD, "Shield Cell Bars"),
        SHIELD_TROLLEY(BuildableSelection.ZOMBIE_SHIELD, "Shield Trolley"),
        SHIELD_CLAMP(BuildableSelection.ZOMBIE_SHIELD, "Shield Clamp"),
        TRAMPLE_FLOOR(BuildableSelection.TRAMPLE_STEAM, "Trample Steam Floor"),
        TRAMPLE_ENGINE(BuildableSelection.TRAMPLE_STEAM, "Trample Steam Engine"),
        TRAMPLE_LAUNCHER(BuildableSelection.TRAMPLE_STEAM, "Trample Steam Launcher");

        private final BuildableSelection buildable;
        private final String displayName;

        BuildablePart(BuildableSelection buildable, String displayName) {
            this.buildable = buildable;
            this.displayName = displayName;
        }

        public BuildableSelection buildable() {
            return buildable;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * Result of getAvailability: each flag is true only when the player has all three parts of
     * that set and that buildable has not been built yet this game, so a finished buildable never
     * counts as craftable again.
     */
    public record BenchAvailability(boolean zombieShieldComplete, boolean trampleSteamComplete) {
        public boolean hasAnyCompleteSet() {
            return zombieShieldComplete || trampleSteamComplete;
        }

        public boolean hasBothCompleteSets() {
            return zombieShieldComplete && trampleSteamComplete;
        }
    }

    /**
     * FACING is horizontal only, SIDE marks the left (owner) or right half, BUILDABLE is the
     * current selection and BUILT tells whether the bench already holds a finished item; BUILDABLE
     * and BUILT are written to both halves together.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    public static final EnumProperty<MysteryBoxHalf> SIDE = EnumProperty.create("side", MysteryBoxHalf.class);
    public static final EnumProperty<BuildableSelection> BUILDABLE = EnumProperty.create("buildable", BuildableSelection.class);
    public static final BooleanProperty BUILT = BooleanProperty.create("built");
    /**
     * Hold timing in game ticks: a use held for 12 ticks cycles the selection, and a gap of more
     * than 5 ticks between use events ends the hold. Example: first use at tick 100 and repeats at
     * 104, 108 and 112; at 112 the hold reaches 12 and cycles.
     */
    private static final int BUILDABLE_HOLD_TICKS = 12;
    private static final int BUILDABLE_RELEASE_GRACE_TICKS = 5;
    /**
     * Squared distance of 6 blocks, measured from the owner half's center, within which a released
     * tap still crafts.
     */
    private static final double MAXIMUM_BENCH_USE_DISTANCE_SQUARED = 36.0d;
    /**
     * In-flight hold gestures, one per player; an entry is replaced when the player starts on a
     * different bench or lets the grace window lapse.
     */
    private static final Map<UUID, PendingBenchUse> PENDING_BENCH_USES = new HashMap<>();
    private static final int ZOMBIE_SHIELD_REPLACEMENT_COST = 1000;
    /**
     * Shield state per player: locked players are kept with a shield in the chest slot, broken
     * players may buy a replacement, and the damage map remembers wear so a re-created shield
     * keeps it.
     */
    private static final Set<UUID> LOCKED_ZOMBIE_SHIELD_PLAYERS = new HashSet<>();
    private static final Set<UUID> BROKEN_ZOMBIE_SHIELD_PLAYERS = new HashSet<>();
    private static final Map<UUID, Integer> LOCKED_ZOMBIE_SHIELD_DAMAGE = new HashMap<>();
    /**
     * Players who already received a trample steam this game; each active player may take one.
     */
    private static final Set<UUID> TAKEN_TRAMPLE_STEAM_PLAYERS = new HashSet<>();
    /**
     * Buildables built this game and the benches holding them; each buildable can be built once
     * per game, and resetAllBuiltBenches uses BUILT_BENCHES to find the blocks to restore.
     */
    private static final EnumSet<BuildableSelection> BUILT_BUILDABLES = EnumSet.noneOf(BuildableSelection.class);
    private static final Map<BuiltBenchKey, BuildableSelection> BUILT_BENCHES = new HashMap<>();
    /**
     * Tags on spawned item displays: the first marks every bench display, the second plus
     * ownerPos.asLong() ties a display to one bench, which is how displays are found again without
     * storing entity references.
     */
    private static final String BENCH_DISPLAY_TAG = "zombies_buildable_bench_display";
    private static final String BENCH_DISPLAY_OWNER_PREFIX = "zombies_buildable_bench_owner_";
    /**
     * Display placement in block units: the table top sits 17/16 above the owner position, with a
     * 1/64 gap above it; scales and offsets differ per buildable.
     */
    private static final double BENCH_TABLE_SURFACE_HEIGHT = 17.0D / 16.0D;
    private static final double BENCH_DISPLAY_SURFACE_GAP = 1.0D / 64.0D;
    private static final float ZOMBIE_SHIELD_BENCH_DISPLAY_SCALE = 0.81F;
    private static final float TRAMPLE_STEAM_BENCH_DISPLAY_SCALE = 2.35F;
    private static final double BENCH_DISPLAY_RIGHT_OFFSET = 0.25D;
    private static final double ZOMBIE_SHIELD_BENCH_FORWARD_OFFSET = 0.22D;
    private static final double TRAMPLE_STEAM_BENCH_FORWARD_OFFSET = 0.36D;
    /**
     * Parts picked up by each player that are not held as items; an entry is deleted once its set
     * becomes empty.
     */
    private static final Map<UUID, EnumSet<BuildablePart>> COLLECTED_PARTS = new HashMap<>();
    /**
     * Outline for a north-facing left half in pixels: legs, crossbars, a table top from 15 to 17
     * and a backboard panel from 17 up to 32 that reaches into the block above. The right half is
     * the same shape mirrored along X.
     */
    private static final VoxelShape LEFT_NORTH = Shapes.or(
            Block.box(2, 0, 1, 4, 15, 3),
            Block.box(2, 0, 13, 4, 15, 15),
            Block.box(1, 3, 1, 2, 5, 15),
            Block.box(1, 3, 0, 16, 5, 1),
            Block.box(1, 3, 15, 16, 5, 16),
            Block.box(2, 15, 1, 16, 17, 15),
            Block.box(2, 17, 1, 16, 32, 2)
    );
    private static final VoxelShape RIGHT_NORTH = Shapes.or(
            Block.box(12, 0, 1, 14, 15, 3),
            Block.box(12, 0, 13, 14, 15, 15),
            Block.box(14, 3, 1, 15, 5, 15),
            Block.box(0, 3, 0, 15, 5, 1),
            Block.box(0, 3, 15, 15, 5, 16),
            Block.box(0, 15, 1, 14, 17, 15),
            Block.box(0, 17, 1, 14, 32, 2)
    );
    /**
     * Four rotations of each outline, indexed NORTH, EAST, SOUTH, WEST as getBenchShape expects.
     */
    private static final VoxelShape[] LEFT_SHAPES = createRotatedShapes(LEFT_NORTH);
    private static final VoxelShape[] RIGHT_SHAPES = createRotatedShapes(RIGHT_NORTH);

    /**
     * Defaults describe an unbuilt left half facing north with the shield selected; placement
     * overrides facing and side.
     */
    public BuildableBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE, MysteryBoxHalf.LEFT)
                .setValue(BUILDABLE, BuildableSelection.ZOMBIE_SHIELD)
                .setValue(BUILT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE, BUILDABLE, BUILT);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked position becomes the left half, and the right half sits one step in
        // getRightDirection of the player's facing. Returning null cancels placement when the
        // right spot or either spot above is not replaceable, so setPlacedBy can fill all four
        // without overwriting blocks.
        Direction playerFacing = context.getHorizontalDirection();
        BlockPos leftPos = context.getClickedPos();
        BlockPos rightPos = leftPos.relative(MysteryBoxBlock.getRightDirection(playerFacing));
        BlockPos leftBackboardPos = leftPos.above();
        BlockPos rightBackboardPos = rightPos.above();

        if (!context.getLevel().getBlockState(rightPos).canBeReplaced(context)
                || !context.getLevel().getBlockState(leftBackboardPos).canBeReplaced()
                || !context.getLevel().getBlockState(rightBackboardPos).canBeReplaced()) {
            return null;
        }

        return this.defaultBlockState()
                .setValue(FACING, playerFacing)
                .setValue(SIDE, MysteryBoxHalf.LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        if (level.isClientSide) {
            return;
        }

        // Server only: writes the right half from the placed state with SIDE set to RIGHT, then a
        // backboard block above each half, with flag 3 so neighbours update and clients are told.
        BlockPos rightPos = pos.relative(MysteryBoxBlock.getRightDirection(state.getValue(FACING)));
        level.setBlock(rightPos, state.setValue(SIDE, MysteryBoxHalf.RIGHT), 3);
        level.setBlock(pos.above(), ModRegistries.BUILDABLEBENCH_BACKBOARD.get().defaultBlockState(), 3);
        level.setBlock(rightPos.above(), ModRegistries.BUILDABLEBENCH_BACKBOARD.get().defaultBlockState(), 3);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, reusing
        // rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getBenchShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getBenchShape(state);
    }

    /**
     * An empty visual shape and zero light blocking make the bench render and light as if
     * transparent, while getShape still gives a solid outline and collision.
     */
    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    private static VoxelShape getBenchShape(BlockState state) {
        // Maps facing to the index used by createRotatedShapes; the default arm returns the north
        // shape.
        int rotationIndex = switch (state.getValue(FACING)) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        return state.getValue(SIDE) == MysteryBoxHalf.RIGHT
                ? RIGHT_SHAPES[rotationIndex]
                : LEFT_SHAPES[rotationIndex];
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return handleBenchInteraction(state, level, pos, player, hitResult);
    }

    /**
     * Entry used by the backboard block, which passes the bench position; if that block is no
     * longer a bench, the use passes on.
     */
    InteractionResult interactFromBackboard(Level level, BlockPos benchPos, Player player, BlockHitResult hitResult) {
        BlockState benchState = level.getBlockState(benchPos);
        if (!benchState.is(ModRegistries.BUILDABLEBENCH.get())) {
            return InteractionResult.PASS;
        }

        return handleBenchInteraction(benchState, level, benchPos, player, hitResult);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        // The shared handler returns an InteractionResult while item use needs an
        // ItemInteractionResult; each outcome maps one to one, and PASS becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION so the game goes on to useWithoutItem.
        InteractionResult result = handleBenchInteraction(state, level, pos, player, hitResult);
        if (result == InteractionResult.SUCCESS) {
            return ItemInteractionResult.SUCCESS;
        }
        if (result == InteractionResult.CONSUME) {
            return ItemInteractionResult.CONSUME;
        }
        if (result == InteractionResult.CONSUME_PARTIAL) {
            return ItemInteractionResult.CONSUME_PARTIAL;
        }
        if (result == InteractionResult.FAIL) {
            return ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private InteractionResult handleBenchInteraction(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client reports success and all logic runs on the server. Players when no game is
        // running, or who are not in it, get CONSUME, so the click is swallowed and nothing else
        // happens.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            return InteractionResult.CONSUME;
        }

        // Every later step acts on the left half. Example: if the right half lies one block east
        // of the left, a click on the right half at x = 11 resolves to x = 10.
        BlockPos ownerPos = resolveOwnerPos(pos, state);
        BlockState ownerState = serverLevel.getBlockState(ownerPos);
        if (!ownerState.is(ModRegistries.BUILDABLEBENCH.get())) {
            return InteractionResult.CONSUME;
        }

        // A built bench re-registers itself and re-creates or repairs its display before handing
        // out the item, so a bench that lost its tracking entry or display entity is restored on
        // the next use.
        if (isBuilt(ownerState)) {
            BuildableSelection builtSelection = ownerState.getValue(BUILDABLE);
            trackBuiltBench(serverLevel, ownerPos, builtSelection);
            ensureBuiltBuildableDisplay(serverLevel, ownerPos, ownerState, builtSelection);
            takeBuiltBuildable(serverPlayer, builtSelection);
            return InteractionResult.CONSUME;
        }

        // Decision order: with no complete set nothing happens, with both sets the hold gesture
        // chooses, and with exactly one set that one is crafted at once.
        BenchAvailability availability = getAvailability(serverPlayer);
        if (!availability.hasAnyCompleteSet()) {
            return InteractionResult.CONSUME;
        }

        if (availability.hasBothCompleteSets()) {
            continueDualBuildableInteraction(serverLevel, serverPlayer, ownerPos, ownerState);
            return InteractionResult.CONSUME;
        }

        craftAvailableBuildable(serverLevel, serverPlayer, ownerPos, ownerState, availability);
        return InteractionResult.CONSUME;
    }

    public static void serverTick(ServerLevel level) {
        // When no game is in progress, built benches are reset; the check only passes while
        // something is still tracked, and resetAllBuiltBenches empties both collections, so the
        // reset runs once.
        if (!ZombieLobbyManager.isGameInProgress() && (!BUILT_BENCHES.isEmpty() || !BUILT_BUILDABLES.isEmpty())) {
            resetAllBuiltBenches(level.getServer());
        }
        // Shield upkeep runs every tick, even with no pending uses.
        maintainLockedZombieShields(level);

        if (PENDING_BENCH_USES.isEmpty()) {
            return;
        }

        long gameTime = level.getGameTime();
        Iterator<Map.Entry<UUID, PendingBenchUse>> iterator = PENDING_BENCH_USES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingBenchUse> entry = iterator.next();
            PendingBenchUse pending = entry.getValue();
            // Entries from another dimension are left for that level's tick, and entries still
            // inside the grace window may get another use event. Example: a last use at tick 112
            // is kept at 117 and handled at 118.
            if (!pending.dimension.equals(level.dimension()) || gameTime - pending.lastInteractionTick <= BUILDABLE_RELEASE_GRACE_TICKS) {
                continue;
            }

            // A finished gesture is removed before anything else, so each entry produces at most
            // one craft; a gesture that already cycled the selection ends without crafting.
            iterator.remove();
            if (pending.cycled) {
                continue;
            }

            // The tap crafts only if the player is still online, in the game, within 6 blocks of
            // the owner half's center, and the bench still stands; availability is read fresh
            // because parts may have changed during the hold.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player == null || !ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
                continue;
            }
            if (player.distanceToSqr(pending.ownerPos.getX() + 0.5D, pending.ownerPos.getY() + 0.5D, pending.ownerPos.getZ() + 0.5D) > MAXIMUM_BENCH_USE_DISTANCE_SQUARED) {
                continue;
            }

            BlockState state = level.getBlockState(pending.ownerPos);
            if (!state.is(ModRegistries.BUILDABLEBENCH.get())) {
                continue;
            }

            craftSelectedBuildable(level, player, pending.ownerPos, state, getAvailability(player));
        }
    }

    public static boolean collectPart(ServerPlayer player, BuildablePart part) {
        // Returns true only the first time a part is added for this player, and only then pushes a
        // HUD sync; a duplicate pickup leaves the set unchanged.
        EnumSet<BuildablePart> parts = COLLECTED_PARTS.computeIfAbsent(player.getUUID(), ignored -> EnumSet.noneOf(BuildablePart.class));
        boolean added = parts.add(part);
        if (added) {
            ZombieRoundManager.syncHud(player.serverLevel());
        }
        return added;
    }

    public static boolean hasPart(Player player, BuildablePart part) {
        EnumSet<BuildablePart> parts = COLLECTED_PARTS.get(player.getUUID());
        return parts != null && parts.contains(part);
    }

    /**
     * Returns an immutable copy, or an empty set when the player has none, so callers cannot
     * change the stored EnumSet.
     */
    public static Set<BuildablePart> getCollectedParts(Player player) {
        EnumSet<BuildablePart> parts = COLLECTED_PARTS.get(player.getUUID());
        return parts == null || parts.isEmpty() ? Set.of() : Set.copyOf(parts);
    }

    /**
     * Drops every per-player entry for this UUID, including hold gestures, shield locks and the
     * trample claim, but not the game-wide built state.
     */
    public static void clearCollectedParts(UUID playerId) {
        COLLECTED_PARTS.remove(playerId);
        PENDING_BENCH_USES.remove(playerId);
        LOCKED_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
        BROKEN_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
        LOCKED_ZOMBIE_SHIELD_DAMAGE.remove(playerId);
        TAKEN_TRAMPLE_STEAM_PLAYERS.remove(playerId);
    }

    public static void clearTrampleSteamClaim(UUID playerId) {
        TAKEN_TRAMPLE_STEAM_PLAYERS.remove(playerId);
    }

    public static void clearAllCollectedParts() {
        COLLECTED_PARTS.clear();
        PENDING_BENCH_USES.clear();
        LOCKED_ZOMBIE_SHIELD_PLAYERS.clear();
        BROKEN_ZOMBIE_SHIELD_PLAYERS.clear();
        LOCKED_ZOMBIE_SHIELD_DAMAGE.clear();
        TAKEN_TRAMPLE_STEAM_PLAYERS.clear();
    }

    public static BenchAvailability getAvailability(Player player) {
        // The client reads the built flags and parts from ClientZombiesData, the server from the
        // static collections, so one check serves both sides. Example: a player with all three
        // shield parts gets zombieShieldComplete false once the shield has been built.
        boolean shieldBuilt = player.level().isClientSide()
                ? ClientZombiesData.isZombieShieldBuilt()
                : BUILT_BUILDABLES.contains(BuildableSelection.ZOMBIE_SHIELD);
        boolean trampleBuilt = player.level().isClientSide()
                ? ClientZombiesData.isTrampleSteamBuilt()
                : BUILT_BUILDABLES.contains(BuildableSelection.TRAMPLE_STEAM);
        return new BenchAvailability(!shieldBuilt && hasCompleteSet(player, BuildableSelection.ZOMBIE_SHIELD),
                !trampleBuilt && hasCompleteSet(player, BuildableSelection.TRAMPLE_STEAM));
    }

    private static boolean hasCompleteSet(Player player, BuildableSelection buildable) {
        for (BuildablePart part : requiredParts(buildable)) {
            if (!hasPartAvailable(player, part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A part counts if it was tracked as collected or if any inventory slot holds its item; either
     * source alone is enough for that part.
     */
    private static boolean hasPartAvailable(Player player, BuildablePart part) {
        boolean tracked = player.level().isClientSide()
                ? ClientZombiesData.hasBuildablePart(part.name())
                : hasPart(player, part);
        return tracked || hasInventoryPart(player, part);
    }

    private static boolean hasInventoryPart(Player player, BuildablePart part) {
        Item requiredItem = itemForPart(part);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(requiredItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole set is checked first so no part is consumed when one is missing; then one of each
     * part is removed, the HUD is synced and success is reported.
     */
    private static boolean consumePartSet(ServerPlayer player, BuildableSelection buildable) {
        if (!hasCompleteSet(player, buildable)) {
            return false;
        }

        for (BuildablePart part : requiredParts(buildable)) {
            consumeTrackedOrInventoryPart(player, part);
        }

        player.getInventory().setChanged();
        ZombieRoundManager.syncHud(player.serverLevel());
        return true;
    }

    private static void consumeTrackedOrInventoryPart(ServerPlayer player, BuildablePart part) {
        // Tracked parts are spent before inventory items, and an emptied tracked set removes the
        // map entry. Otherwise one item is taken from the first matching slot, and an emptied
        // stack is replaced with EMPTY.
        EnumSet<BuildablePart> trackedParts = COLLECTED_PARTS.get(player.getUUID());
        if (trackedParts != null && trackedParts.remove(part)) {
            if (trackedParts.isEmpty()) {
                COLLECTED_PARTS.remove(player.getUUID());
            }
            return;
        }

        Item requiredItem = itemForPart(part);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(requiredItem)) {
                continue;
            }
            stack.shrink(1);
            if (stack.isEmpty()) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
            return;
        }
    }

    /**
     * Each set holds exactly three parts. Because these switch expressions over enums have no
     * default, a new enum constant will not compile until it gets a case here and in itemForPart.
     */
    private static EnumSet<BuildablePart> requiredParts(BuildableSelection buildable) {
        return switch (buildable) {
            case ZOMBIE_SHIELD -> EnumSet.of(BuildablePart.SHIELD_CELL_BARS, BuildablePart.SHIELD_TROLLEY, BuildablePart.SHIELD_CLAMP);
            case TRAMPLE_STEAM -> EnumSet.of(BuildablePart.TRAMPLE_FLOOR, BuildablePart.TRAMPLE_ENGINE, BuildablePart.TRAMPLE_LAUNCHER);
        };
    }

    private static Item itemForPart(BuildablePart part) {
        return switch (part) {
            case SHIELD_CELL_BARS -> ZombieModelRegistries.SHIELD_PART_1_CELL_BARS_ITEM.get();
            case SHIELD_TROLLEY -> ZombieModelRegistries.SHIELD_PART_2_TROLLEY_ITEM.get();
            case SHIELD_CLAMP -> ZombieModelRegistries.SHIELD_PART_3_CLAMP_ITEM.get();
            case TRAMPLE_FLOOR -> ZombieModelRegistries.TRAMPLE_PART_1_FLOOR_ITEM.get();
            case TRAMPLE_ENGINE -> ZombieModelRegistries.TRAMPLE_PART_2_ENGINE_ITEM.get();
            case TRAMPLE_LAUNCHER -> ZombieModelRegistries.TRAMPLE_PART_3_LAUNCHER_ITEM.get();
        };
    }

    /**
     * Picks what a released tap crafts: a built bench keeps its buildable, and otherwise a single
     * complete set wins. With both or neither set complete, the bench's current selection is used,
     * or the shield when the state lacks the property.
     */
    public static BuildableSelection resolveCraftSelection(BlockState state, BenchAvailability availability) {
        if (isBuilt(state) && state.hasProperty(BUILDABLE)) {
            return state.getValue(BUILDABLE);
        }
        if (availability.zombieShieldComplete() && !availability.trampleSteamComplete()) {
            return BuildableSelection.ZOMBIE_SHIELD;
        }
        if (availability.trampleSteamComplete() && !availability.zombieShieldComplete()) {
            return BuildableSelection.TRAMPLE_STEAM;
        }
        return state.hasProperty(BUILDABLE) ? state.getValue(BUILDABLE) : BuildableSelection.ZOMBIE_SHIELD;
    }

    /**
     * Right halves resolve to the left half beside them; left halves and states of other blocks
     * return the position unchanged.
     */
    public static BlockPos resolveOwnerPos(BlockPos pos, BlockState state) {
        return state.is(ModRegistries.BUILDABLEBENCH.get())
                && state.hasProperty(SIDE)
                && state.getValue(SIDE) != MysteryBoxHalf.LEFT
                ? getOtherHalfPos(pos, state)
                : pos;
    }

    // Holding use on the bench cycles the selection; a short tap crafts once the hold is released.
    private static void continueDualBuildableInteraction(ServerLevel level, ServerPlayer player, BlockPos ownerPos, BlockState ownerState) {
        // A use continues the hold only on the same bench, in the same dimension and within 5
        // ticks of the last use; anything else starts a new entry whose start and last tick are
        // both now. The selection cycles at most once per hold, once 12 ticks have passed since
        // the start.
        long gameTime = level.getGameTime();
        PendingBenchUse pending = PENDING_BENCH_USES.get(player.getUUID());
        if (pending != null
                && pending.dimension.equals(level.dimension())
                && pending.ownerPos.equals(ownerPos)
                && gameTime - pending.lastInteractionTick <= BUILDABLE_RELEASE_GRACE_TICKS) {
            pending.lastInteractionTick = gameTime;

            if (!pending.cycled && gameTime - pending.startedAtTick >= BUILDABLE_HOLD_TICKS) {
                BuildableSelection current = ownerState.hasProperty(BUILDABLE)
                        ? ownerState.getValue(BUILDABLE)
                        : BuildableSelection.ZOMBIE_SHIELD;
                BuildableSelection next = current.next();
                setBenchSelection(level, ownerPos, ownerState, next);
                pending.cycled = true;
            }
            return;
        }

        PENDING_BENCH_USES.put(player.getUUID(), new PendingBenchUse(level.dimension(), ownerPos.immutable(), gameTime, gameTime));
    }

    /**
     * Built benches keep their selection. Otherwise the owner is written first and the other half
     * copied only when it is the matching partner; the new owner state is returned so callers go
     * on from what was written.
     */
    private static BlockState setBenchSelection(ServerLevel level, BlockPos ownerPos, BlockState ownerState, BuildableSelection selection) {
        if (isBuilt(ownerState)) {
            return ownerState;
        }
        BlockState updatedOwner = ownerState.setValue(BUILDABLE, selection);
        level.setBlock(ownerPos, updatedOwner, 3);
        BlockPos otherPos = getOtherHalfPos(ownerPos, updatedOwner);
        BlockState otherState = level.getBlockState(otherPos);
        if (isMatchingOtherHalf(updatedOwner, otherState)) {
            level.setBlock(otherPos, otherState.setValue(BUILDABLE, selection), 3);
        }
        return updatedOwner;
    }

    private static boolean craftAvailableBuildable(ServerLevel level, ServerPlayer player, BlockPos ownerPos, BlockState ownerState,
                                                   BenchAvailability availability) {
        // Only reached with exactly one complete set, so a false shield flag means the trample set
        // is the complete one.
        BuildableSelection selection = availability.zombieShieldComplete()
                ? BuildableSelection.ZOMBIE_SHIELD
                : BuildableSelection.TRAMPLE_STEAM;
        return craftBuildable(level, player, ownerPos, ownerState, selection);
    }

    private static boolean craftSelectedBuildable(ServerLevel level, ServerPlayer player, BlockPos ownerPos, BlockState state,
                                                  BenchAvailability availability) {
        // Used by serverTick for released taps; a built bench or no complete set makes it a no-op.
        if (!availability.hasAnyCompleteSet() || isBuilt(state)) {
            return false;
        }
        return craftBuildable(level, player, ownerPos, state, resolveCraftSelection(state, availability));
    }

    private static boolean craftBuildable(ServerLevel level, ServerPlayer player, BlockPos ownerPos, BlockState ownerState,
                                          BuildableSelection selection) {
        // Checks run again at craft time because the buildable may have been built at another
        // bench, or parts spent, since the caller looked. Creative players (instabuild) skip
        // consuming parts.
        if (isBuilt(ownerState) || BUILT_BUILDABLES.contains(selection)) {
            return false;
        }

        BenchAvailability availability = getAvailability(player);
        boolean available = selection == BuildableSelection.ZOMBIE_SHIELD
                ? availability.zombieShieldComplete()
                : availability.trampleSteamComplete();
        if (!available || (!player.getAbilities().instabuild && !consumePartSet(player, selection))) {
            return false;
        }

        // The selection is written before BUILT so that setBenchBuilt copies the right BUILDABLE
        // onto the other half. Then the bench is tracked, its display spawned, all pending taps on
        // this bench dropped and the HUD synced.
        BlockState selectedState = setBenchSelection(level, ownerPos, ownerState, selection);
        BlockState builtState = setBenchBuilt(level, ownerPos, selectedState);
        trackBuiltBench(level, ownerPos, selection);
        spawnBuiltBuildableDisplay(level, ownerPos, builtState, selection);
        clearPendingUsesForBench(level.dimension(), ownerPos);
        ZombieRoundManager.syncHud(level);
        return true;
    }

    private static boolean takeBuiltBuildable(ServerPlayer player, BuildableSelection selection) {
        // A shield is given only to a player who holds none and is not locked. A player whose
        // shield broke must pay for the replacement; anyone else gets a fresh shield equipped for
        // free.
        if (selection == BuildableSelection.ZOMBIE_SHIELD) {
            if (hasZombieShieldAnywhere(player) || hasLockedZombieShield(player)) {
                return false;
            }
            if (isZombieShieldReplacementAvailable(player)) {
                return tryPurchaseZombieShieldReplacement(player);
            }
            equipFreshZombieShield(player);
            return true;
        }

        UUID playerId = player.getUUID();
        // Trample steam is limited to one per active game player, and others may take it
        // repeatedly. When the inventory is full nothing is given and the claim is not recorded.
        boolean enforceSingleTrampleSteam = isActiveZombiesPlayer(player);
        if (enforceSingleTrampleSteam && TAKEN_TRAMPLE_STEAM_PLAYERS.contains(playerId)) {
            return false;
        }

        ItemStack result = new ItemStack(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
        if (!player.getInventory().add(result)) {
            return false;
        }
        if (enforceSingleTrampleSteam) {
            markTrampleSteamTaken(player);
        }
        player.containerMenu.broadcastChanges();
        return true;
    }

    /**
     * Same rules as takeBuiltBuildable for either side: the client answers from ClientZombiesData
     * and its own inventory, the server from the static sets. A null player or selection returns
     * false.
     */
    public static boolean canPlayerTakeBuiltBuildable(Player player, BuildableSelection selection) {
        if (player == null || selection == null) {
            return false;
        }
        if (player.level().isClientSide()) {
            if (selection == BuildableSelection.ZOMBIE_SHIELD) {
                return ClientZombiesData.isZombieShieldReplacementAvailable() || !hasZombieShieldAnywhere(player);
            }
            return !ClientZombiesData.isGameInProgress() || !ClientZombiesData.isTrampleSteamClaimed();
        }
        if (selection == BuildableSelection.ZOMBIE_SHIELD) {
            return isZombieShieldReplacementAvailable(player)
                    || (!hasZombieShieldAnywhere(player) && !hasLockedZombieShield(player));
        }
        return !isActiveZombiesPlayer(player) || !TAKEN_TRAMPLE_STEAM_PLAYERS.contains(player.getUUID());
    }

    private static boolean isActiveZombiesPlayer(Player player) {
        if (player == null) {
            return false;
        }
        if (player.level().isClientSide()) {
            return ClientZombiesData.isGameInProgress();
        }
        return ZombieLobbyManager.isGameInProgress() && ZombieLobbyManager.isPlayerInGame(player.getUUID());
    }

    /**
     * Records that this buildable is built game-wide and where, keyed by dimension and an
     * immutable copy of the position so later changes to a mutable BlockPos cannot alter the key.
     */
    private static void trackBuiltBench(ServerLevel level, BlockPos ownerPos, BuildableSelection selection) {
        BUILT_BUILDABLES.add(selection);
        BUILT_BENCHES.put(new BuiltBenchKey(level.dimension(), ownerPos.immutable()), selection);
    }

    public static boolean isBuildableBuilt(BuildableSelection selection) {
        return selection != null && BUILT_BUILDABLES.contains(selection);
    }

    public static boolean hasTakenTrampleSteam(Player player) {
        if (player == null) {
            return false;
        }
        if (player.level().isClientSide()) {
            return ClientZombiesData.isGameInProgress() && ClientZombiesData.isTrampleSteamClaimed();
        }
        return isActiveZombiesPlayer(player) && TAKEN_TRAMPLE_STEAM_PLAYERS.contains(player.getUUID());
    }

    /**
     * Claims are recorded only for active game players, and each claim is pushed through a HUD
     * sync.
     */
    public static void markTrampleSteamTaken(ServerPlayer player) {
        if (player == null || !isActiveZombiesPlayer(player)) {
            return;
        }
        TAKEN_TRAMPLE_STEAM_PLAYERS.add(player.getUUID());
        ZombieRoundManager.syncHud(player.serverLevel());
    }

    /**
     * Restores every tracked bench in its dimension, skipping dimensions the server does not
     * return. Then every tagged bench display in all levels is discarded, including ones not tied
     * to a tracked bench, and all built and pending state is cleared. Displays are collected first
     * so no entity is discarded while the level's entity list is being iterated.
     */
    public static void resetAllBuiltBenches(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (BuiltBenchKey key : Set.copyOf(BUILT_BENCHES.keySet())) {
            ServerLevel level = server.getLevel(key.dimension());
            if (level == null) {
                continue;
            }
            resetBenchAt(level, key.ownerPos());
        }

        for (ServerLevel level : server.getAllLevels()) {
            List<Display.ItemDisplay> benchDisplays = new ArrayList<>();
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Display.ItemDisplay display && display.getTags().contains(BENCH_DISPLAY_TAG)) {
                    benchDisplays.add(display);
                }
            }
            for (Display.ItemDisplay display : benchDisplays) {
                display.discard();
            }
        }

        BUILT_BENCHES.clear();
        BUILT_BUILDABLES.clear();
        PENDING_BENCH_USES.clear();
    }

    private static void resetBenchAt(ServerLevel level, BlockPos ownerPos) {
        // If the block is no longer a bench, only its display is removed. Otherwise both halves go
        // back to unbuilt with the shield selected; the right half is changed only when it still
        // matches.
        BlockState ownerState = level.getBlockState(ownerPos);
        if (!ownerState.is(ModRegistries.BUILDABLEBENCH.get())) {
            removeBuiltBuildableDisplay(level, ownerPos);
            return;
        }

        BlockState resetOwner = ownerState
                .setValue(BUILDABLE, BuildableSelection.ZOMBIE_SHIELD)
                .setValue(BUILT, false);
        level.setBlock(ownerPos, resetOwner, 3);

        BlockPos otherPos = getOtherHalfPos(ownerPos, resetOwner);
        BlockState otherState = level.getBlockState(otherPos);
        if (isMatchingOtherHalf(resetOwner, otherState)) {
            BlockState resetOther = otherState
                    .setValue(BUILDABLE, BuildableSelection.ZOMBIE_SHIELD)
                    .setValue(BUILT, false);
            level.setBlock(otherPos, resetOther, 3);
        }

        removeBuiltBuildableDisplay(level, ownerPos);
    }

    public static boolean isBuilt(BlockState state) {
        return state.hasProperty(BUILT) && state.getValue(BUILT);
    }

    /**
     * The other half copies both BUILDABLE and BUILT from the owner, so the two halves agree after
     * crafting.
     */
    private static BlockState setBenchBuilt(ServerLevel level, BlockPos ownerPos, BlockState ownerState) {
        BlockState updatedOwner = ownerState.setValue(BUILT, true);
        level.setBlock(ownerPos, updatedOwner, 3);
        BlockPos otherPos = getOtherHalfPos(ownerPos, updatedOwner);
        BlockState otherState = level.getBlockState(otherPos);
        if (isMatchingOtherHalf(updatedOwner, otherState)) {
            BlockState updatedOther = otherState
                    .setValue(BUILDABLE, updatedOwner.getValue(BUILDABLE))
                    .setValue(BUILT, true);
            level.setBlock(otherPos, updatedOther, 3);
        }
        return updatedOwner;
    }

    private static void ensureBuiltBuildableDisplay(ServerLevel level, BlockPos ownerPos, BlockState ownerState, BuildableSelection selection) {
        // Looks for displays tagged for this bench within 4 blocks of it. If none is found, one is
        // spawned; otherwise the first is refreshed and any duplicates are discarded, leaving
        // exactly one.
        String ownerTag = BENCH_DISPLAY_OWNER_PREFIX + ownerPos.asLong();
        AABB searchArea = new AABB(ownerPos).inflate(4.0D);
        List<Display.ItemDisplay> displays = level.getEntitiesOfClass(Display.ItemDisplay.class, searchArea,
                entity -> entity.getTags().contains(BENCH_DISPLAY_TAG) && entity.getTags().contains(ownerTag));

        if (displays.isEmpty()) {
            spawnBuiltBuildableDisplay(level, ownerPos, ownerState, selection);
            return;
        }

        Display.ItemDisplay primary = displays.getFirst();
        updateBuiltBuildableDisplay(primary, ownerPos, ownerState, selection);
        for (int index = 1; index < displays.size(); index++) {
            displays.get(index).discard();
        }
    }

    private static void spawnBuiltBuildableDisplay(ServerLevel level, BlockPos ownerPos, BlockState ownerState, BuildableSelection selection) {
        // Any earlier display for this bench is removed first, so spawning twice leaves one. The
        // entity is configured fully before it is added, and it is set gravity-free, invulnerable
        // and silent.
        removeBuiltBuildableDisplay(level, ownerPos);

        Display.ItemDisplay display = EntityType.ITEM_DISPLAY.create(level);
        if (display == null) {
            return;
        }

        updateBuiltBuildableDisplay(display, ownerPos, ownerState, selection);
        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);
        display.addTag(BENCH_DISPLAY_TAG);
        display.addTag(BENCH_DISPLAY_OWNER_PREFIX + ownerPos.asLong());
        level.addFreshEntity(display);
    }

    private static void updateBuiltBuildableDisplay(Display.ItemDisplay display, BlockPos ownerPos, BlockState ownerState, BuildableSelection selection) {
        // The display sits 0.25 toward the bench's right and is pushed along the opposite of
        // FACING by 0.22 for the shield or 0.36 for the steam. Example: FACING NORTH gives a
        // forward step of +Z, so a shield display gets Z = owner Z + 0.5 + 0.22 plus any Z part of
        // the right step.
        ItemStack displayStack = selection == BuildableSelection.ZOMBIE_SHIELD
                ? new ItemStack(ModRegistries.ZOMBIE_SHIELD_ITEM.get())
                : new ItemStack(ZombieModelRegistries.COMPLETED_TRAMPLE_STEAM_ITEM.get());
        configureBenchItemDisplay(display, displayStack);
        float displayScale = selection == BuildableSelection.ZOMBIE_SHIELD
                ? ZOMBIE_SHIELD_BENCH_DISPLAY_SCALE
                : TRAMPLE_STEAM_BENCH_DISPLAY_SCALE;
        applyBenchDisplayTransformation(display, displayScale);

        Direction right = MysteryBoxBlock.getRightDirection(ownerState.getValue(FACING));
        Direction forward = ownerState.getValue(FACING).getOpposite();
        double forwardOffset = selection == BuildableSelection.ZOMBIE_SHIELD
                ? ZOMBIE_SHIELD_BENCH_FORWARD_OFFSET
                : TRAMPLE_STEAM_BENCH_FORWARD_OFFSET;
        double centerX = ownerPos.getX() + 0.5D
                + right.getStepX() * BENCH_DISPLAY_RIGHT_OFFSET
                + forward.getStepX() * forwardOffset;
        double centerZ = ownerPos.getZ() + 0.5D
                + right.getStepZ() * BENCH_DISPLAY_RIGHT_OFFSET
                + forward.getStepZ() * forwardOffset;
        display.setPos(centerX, ownerPos.getY() + getBenchDisplayHeight(selection, displayScale), centerZ);
        display.setYRot(ownerState.getValue(FACING).toYRot());
    }

    private static void removeBuiltBuildableDisplay(ServerLevel level, BlockPos ownerPos) {
        String ownerTag = BENCH_DISPLAY_OWNER_PREFIX + ownerPos.asLong();
        AABB searchArea = new AABB(ownerPos).inflate(4.0D);
        for (Display.ItemDisplay display : level.getEntitiesOfClass(Display.ItemDisplay.class, searchArea,
                entity -> entity.getTags().contains(BENCH_DISPLAY_TAG) && entity.getTags().contains(ownerTag))) {
            display.discard();
        }
    }

    private static void configureBenchItemDisplay(Display.ItemDisplay display, ItemStack stack) {
        // Round-trips the entity through NBT to set its item display context to "fixed", then sets
        // the shown item in slot 0.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        tag.putString("item_display", "fixed");
        display.load(tag);
        display.getSlot(0).set(stack);
    }

    private static double getBenchDisplayHeight(BuildableSelection selection, float displayScale) {
        // Raises the display's center by half its scaled size so the item rests on the table.
        // Example: shield 0.81 × 1.0 × 0.5 = 0.405, giving 1.0625 + 0.015625 + 0.405 = 1.483125;
        // steam 2.35 × 0.5 × 0.5 = 0.5875, giving 1.665625 above the owner position.
        double fixedContextScale = selection == BuildableSelection.ZOMBIE_SHIELD ? 1.0D : 0.5D;
        double bottomAlignment = displayScale * fixedContextScale * 0.5D;
        return BENCH_TABLE_SURFACE_HEIGHT + BENCH_DISPLAY_SURFACE_GAP + bottomAlignment;
    }

    private static void applyBenchDisplayTransformation(Display.ItemDisplay display, float scale) {
        // Writes a transformation tag with no translation, identity rotations (a new Quaternionf
        // is 0, 0, 0, 1) and the same scale on all three axes, then loads it back into the entity.
        CompoundTag tag = display.saveWithoutId(new CompoundTag());
        CompoundTag transformation = new CompoundTag();
        transformation.put("translation", floatList(0.0F, 0.0F, 0.0F));
        Quaternionf rotation = new Quaternionf();
        transformation.put("left_rotation", floatList(rotation.x(), rotation.y(), rotation.z(), rotation.w()));
        transformation.put("scale", floatList(scale, scale, scale));
        transformation.put("right_rotation", floatList(0.0F, 0.0F, 0.0F, 1.0F));
        tag.put("transformation", transformation);
        display.load(tag);
    }

    private static ListTag floatList(float first, float second, float third) {
        ListTag values = new ListTag();
        values.add(FloatTag.valueOf(first));
        values.add(FloatTag.valueOf(second));
        values.add(FloatTag.valueOf(third));
        return values;
    }

    private static ListTag floatList(float first, float second, float third, float fourth) {
        ListTag values = floatList(first, second, third);
        values.add(FloatTag.valueOf(fourth));
        return values;
    }

    /**
     * A broken shield lifts the lock, forgets the remembered wear and marks the player as eligible
     * for a paid replacement.
     */
    public static void markZombieShieldBroken(ServerPlayer player) {
        UUID playerId = player.getUUID();
        LOCKED_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
        LOCKED_ZOMBIE_SHIELD_DAMAGE.remove(playerId);
        BROKEN_ZOMBIE_SHIELD_PLAYERS.add(playerId);
        ZombieRoundManager.syncHud(player.serverLevel());
    }

    public static boolean hasLockedZombieShield(Player player) {
        return LOCKED_ZOMBIE_SHIELD_PLAYERS.contains(player.getUUID());
    }

    public static boolean isZombieShieldReplacementAvailable(Player player) {
        if (player == null) {
            return false;
        }
        if (player.level().isClientSide()) {
            return ClientZombiesData.isZombieShieldReplacementAvailable();
        }
        // A replacement requires a broken shield and no shield anywhere on the player, including
        // the chest slot, the inventory and an open menu.
        return BROKEN_ZOMBIE_SHIELD_PLAYERS.contains(player.getUUID()) && !hasZombieShieldAnywhere(player);
    }

    public static int getZombieShieldReplacementCost() {
        return ZOMBIE_SHIELD_REPLACEMENT_COST;
    }

    private static boolean tryPurchaseZombieShieldReplacement(ServerPlayer player) {
        if (!isZombieShieldReplacementAvailable(player)) {
            return false;
        }
        // Creative players get it for free; otherwise removing the 1000 points must succeed before
        // the shield is equipped.
        if (!player.getAbilities().instabuild && !ZombiePlayerStats.removePoints(player, ZOMBIE_SHIELD_REPLACEMENT_COST)) {
            return false;
        }
        equipFreshZombieShield(player);
        return true;
    }

    /**
     * Locks the player to the new shield and resets the remembered wear to 0.
     */
    private static void equipFreshZombieShield(ServerPlayer player) {
        ItemStack shield = createBoundZombieShield(player);
        equipZombieShieldStack(player, shield);
        UUID playerId = player.getUUID();
        LOCKED_ZOMBIE_SHIELD_PLAYERS.add(playerId);
        BROKEN_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
        LOCKED_ZOMBIE_SHIELD_DAMAGE.put(playerId, 0);
        ZombieRoundManager.syncHud(player.serverLevel());
    }

    private static ItemStack createBoundZombieShield(ServerPlayer player) {
        ItemStack shield = new ItemStack(ModRegistries.ZOMBIE_SHIELD_ITEM.get());
        applyHiddenBindingCurse(player, shield);
        return shield;
    }

    /**
     * Adds the vanilla curse of binding at level 1, hides the enchantment tooltip and forces the
     * glint off, so the shield stays in the chest slot without showing the enchantment. Any other
     * item is left untouched.
     */
    private static void applyHiddenBindingCurse(ServerPlayer player, ItemStack shield) {
        if (shield.isEmpty() || !shield.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
            return;
        }

        Registry<Enchantment> enchantmentRegistry = player.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> bindingCurse = enchantmentRegistry.getHolderOrThrow(Enchantments.BINDING_CURSE);
        ItemEnchantments currentEnchantments = shield.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        ItemEnchantments.Mutable mutableEnchantments = new ItemEnchantments.Mutable(currentEnchantments);
        mutableEnchantments.set(bindingCurse, 1);
        shield.set(DataComponents.ENCHANTMENTS, mutableEnchantments.toImmutable().withTooltip(false));
        shield.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
    }

    private static void equipZombieShieldStack(ServerPlayer player, ItemStack shield) {
        applyHiddenBindingCurse(player, shield);
        // A different chest item is moved to the inventory, or dropped when the inventory is full;
        // a shield already in that slot is simply replaced.
        ItemStack previousChestItem = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!previousChestItem.isEmpty() && !previousChestItem.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
            ItemStack displaced = previousChestItem.copy();
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            if (!player.getInventory().add(displaced)) {
                player.drop(displaced, false);
            }
        }

        player.setItemSlot(EquipmentSlot.CHEST, shield);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Each tick, players outside the game lose all shield state, and a worn shield refreshes the
     * lock, curse and remembered wear. A locked player whose shield is not broken and not worn
     * gets one back, taken from the cursor or an open menu slot, or re-created with remembered
     * wear capped at one below max. Example: remembered 50 with a max damage of 40 gives min(50,
     * 39) = 39.
     */
    private static void maintainLockedZombieShields(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            UUID playerId = player.getUUID();
            if (!isActiveZombiesPlayer(player)) {
                LOCKED_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
                BROKEN_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
                LOCKED_ZOMBIE_SHIELD_DAMAGE.remove(playerId);
                continue;
            }

            ItemStack equipped = player.getItemBySlot(EquipmentSlot.CHEST);
            if (equipped.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                LOCKED_ZOMBIE_SHIELD_PLAYERS.add(playerId);
                BROKEN_ZOMBIE_SHIELD_PLAYERS.remove(playerId);
                applyHiddenBindingCurse(player, equipped);
                player.containerMenu.broadcastChanges();
                LOCKED_ZOMBIE_SHIELD_DAMAGE.put(playerId, equipped.getDamageValue());
                continue;
            }

            // A shield found elsewhere on an active player who was not yet locked also locks them,
            // so the next step moves it back into the chest slot.
            if (!LOCKED_ZOMBIE_SHIELD_PLAYERS.contains(playerId) && isActiveZombiesPlayer(player) && hasZombieShieldAnywhere(player)) {
                LOCKED_ZOMBIE_SHIELD_PLAYERS.add(playerId);
            }

            if (LOCKED_ZOMBIE_SHIELD_PLAYERS.contains(playerId) && !BROKEN_ZOMBIE_SHIELD_PLAYERS.contains(playerId)) {
                ItemStack recovered = takeZombieShieldFromOpenContainer(player);
                if (recovered.isEmpty()) {
                    recovered = createBoundZombieShield(player);
                    int rememberedDamage = LOCKED_ZOMBIE_SHIELD_DAMAGE.getOrDefault(playerId, 0);
                    recovered.setDamageValue(Math.min(rememberedDamage, Math.max(0, recovered.getMaxDamage() - 1)));
                }
                equipZombieShieldStack(player, recovered);
            }
        }
    }

    private static ItemStack takeZombieShieldFromOpenContainer(ServerPlayer player) {
        // The cursor stack is checked first, then the menu slots in order; the first shield found
        // is copied out and its source emptied, and EMPTY means none was found.
        ItemStack carried = player.containerMenu.getCarried();
        if (carried.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
            ItemStack recovered = carried.copy();
            player.containerMenu.setCarried(ItemStack.EMPTY);
            return recovered;
        }

        for (Slot slot : player.containerMenu.slots) {
            ItemStack stack = slot.getItem();
            if (!stack.is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                continue;
            }

            ItemStack recovered = stack.copy();
            slot.set(ItemStack.EMPTY);
            return recovered;
        }

        return ItemStack.EMPTY;
    }

    /**
     * The chest slot and inventory are checked on either side; the cursor and open menu slots are
     * checked only for a ServerPlayer.
     */
    private static boolean hasZombieShieldAnywhere(Player player) {
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
            return true;
        }

        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            if (player.getInventory().getItem(index).is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                return true;
            }
        }

        if (player instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.containerMenu.getCarried().is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                return true;
            }

            for (Slot slot : serverPlayer.containerMenu.slots) {
                if (slot.getItem().is(ModRegistries.ZOMBIE_SHIELD_ITEM.get())) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void clearPendingUsesForBench(ResourceKey<Level> dimension, BlockPos ownerPos) {
        // Drops every player's pending tap on this bench, so no craft is attempted after the bench
        // was built or broken.
        PENDING_BENCH_USES.values().removeIf(pending -> pending.dimension.equals(dimension) && pending.ownerPos.equals(ownerPos));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server this clears pending taps and the display, then removes both backboards and
        // the partner half. Flags 1 | 2 | 32 update neighbours, notify clients and suppress drops,
        // so removing the partner half yields no drops.
        if (!level.isClientSide) {
            BlockPos ownerPos = resolveOwnerPos(pos, state);
            clearPendingUsesForBench(level.dimension(), ownerPos);
            if (level instanceof ServerLevel serverLevel) {
                removeBuiltBuildableDisplay(serverLevel, ownerPos);
            }
            BlockPos otherPos = getOtherHalfPos(pos, state);
            removeBackboardHitbox(level, pos.above());
            removeBackboardHitbox(level, otherPos.above());
            BlockState otherState = level.getBlockState(otherPos);

            if (isMatchingOtherHalf(state, otherState)) {
                level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 1 | 2 | 32);
            }
        }

        return super.playerWillDestroy(level, pos, state, player);
    }

    private static void removeBackboardHitbox(Level level, BlockPos pos) {
        if (level.getBlockState(pos).is(ModRegistries.BUILDABLEBENCH_BACKBOARD.get())) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 1 | 2 | 32);
        }
    }

    /**
     * A left half adds one step of the right direction, and a right half subtracts it.
     */
    private static BlockPos getOtherHalfPos(BlockPos pos, BlockState state) {
        Direction right = MysteryBoxBlock.getRightDirection(state.getValue(FACING));
        return state.getValue(SIDE) == MysteryBoxHalf.LEFT ? pos.relative(right) : pos.relative(right.getOpposite());
    }

    /**
     * Confirms that the neighbour is the partner: same block and facing, opposite side. Every
     * write to the other half is guarded by this, so a different block there is never overwritten.
     */
    private static boolean isMatchingOtherHalf(BlockState state, BlockState otherState) {
        return otherState.is(ModRegistries.BUILDABLEBENCH.get())
                && otherState.hasProperty(FACING)
                && otherState.hasProperty(SIDE)
                && otherState.getValue(FACING) == state.getValue(FACING)
                && otherState.getValue(SIDE) != state.getValue(SIDE);
    }

    /**
     * Each entry is the previous one turned a quarter, starting from north at index 0.
     */
    private static VoxelShape[] createRotatedShapes(VoxelShape northShape) {
        VoxelShape[] shapes = new VoxelShape[4];
        shapes[0] = northShape;
        shapes[1] = rotateShapeClockwise(shapes[0]);
        shapes[2] = rotateShapeClockwise(shapes[1]);
        shapes[3] = rotateShapeClockwise(shapes[2]);
        return shapes;
    }

    /**
     * One hold gesture: where and when it started, the tick of the last use event, and whether it
     * has already cycled the selection.
     */
    private static final class PendingBenchUse {
        private final ResourceKey<Level> dimension;
        private final BlockPos ownerPos;
        private final long startedAtTick;
        private long lastInteractionTick;
        private boolean cycled;

        private PendingBenchUse(ResourceKey<Level> dimension, BlockPos ownerPos,
                                long startedAtTick, long lastInteractionTick) {
            this.dimension = dimension;
            this.ownerPos = ownerPos;
            this.startedAtTick = startedAtTick;
            this.lastInteractionTick = lastInteractionTick;
        }
    }

    /**
     * Record equality gives one map entry per dimension and position.
     */
    private record BuiltBenchKey(ResourceKey<Level> dimension, BlockPos ownerPos) {
    }

    /**
     * Turns each box a quarter about the block's vertical center line, so x becomes 1 − z and z
     * becomes x. Example: the leg at x 2–4, z 1–3 pixels becomes x 13–15, z 2–4. The union is then
     * optimized to merge pieces.
     */
    private static VoxelShape rotateShapeClockwise(VoxelShape original) {
        VoxelShape rotated = Shapes.empty();
        for (AABB box : original.toAabbs()) {
            rotated = Shapes.or(
                    rotated,
                    Shapes.box(1.0D - box.maxZ, box.minY, box.minX, 1.0D - box.minZ, box.maxY, box.maxX)
            );
        }
        return rotated.optimize();
    }
}
