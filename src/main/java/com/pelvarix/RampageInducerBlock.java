/*
 * A horizontally facing block lets players who are in a running Zombies game switch a shared
 * rampage flag on and off, and passes each change to ZombieRoundManager. When the block is placed
 * or broken outside a game, it adds or removes its position in the selected map's rampageInducers
 * list through ZombieMapConfig load and save. During a game, it only responds if its position is
 * in the active map's list. The flag, the map it belongs to and the last toggle tick are static,
 * so every instance shares them. serverTick clears them when no game is running or the map
 * changes, and handleInteraction calls serverTick before each toggle.
 */
package com.pelvarix;

import com.pelvarix.config.MapData;
import com.pelvarix.config.ZombieMapConfig;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RampageInducerBlock extends Block {
    /**
     * Only the four horizontal directions are allowed, so the placement and rotation code never
     * has to handle up or down.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);

    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second.
     */
    private static final int TOGGLE_COOLDOWN_TICKS = 5 * 20;
    /**
     * In sixteenths of a block this is a 6 by 11 by 6 post, centred and standing on the floor,
     * used for both the outline and the collision shape.
     */
    private static final VoxelShape SHAPE = Block.box(5.0, 0.0, 5.0, 11.0, 11.0, 11.0);

    // Runtime state is transient (no persistence across restarts).
    private static boolean rampageActive = false;
    /**
     * This remembers whether the previous serverTick saw a running game, so the first tick of a
     * new game resets the flag and cooldown.
     */
    private static boolean previousGameInProgress = false;
    /**
     * This holds the normalized map the current flag belongs to; any mismatch with the active map
     * causes a reset.
     */
    private static String runtimeMap = "";

    /**
     * Long.MIN_VALUE means "never toggled"; handleInteraction treats it as unlimited elapsed time
     * instead of subtracting it, which would overflow.
     */
    private static long lastToggleTick = Long.MIN_VALUE;

    public RampageInducerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /**
     * serverTick is idempotent while nothing changes: it only writes state when the game stops,
     * starts or switches map, and it leaves the flag alone otherwise.
     */
    public static void serverTick(ServerLevel level) {
        if (level == null) return;

        boolean gameInProgress = ZombieLobbyManager.isGameInProgress();
        String activeMap = normalizeMapName(ZombieMapManager.getActiveMap());

        if (!gameInProgress) {
            // Only a flag that is on is reported as off, so the round manager is not sent a
            // redundant deactivation.
            if (rampageActive) {
                ZombieRoundManager.setRampageInducerActive(level, false);
            }
            rampageActive = false;
            previousGameInProgress = false;
            runtimeMap = "";
            lastToggleTick = Long.MIN_VALUE;
            return;
        }

        // For example, if a game runs on "spire" and the next one starts on "dunes", the map
        // mismatch turns the flag off and clears the cooldown.
        if (!previousGameInProgress || !activeMap.equals(runtimeMap)) {
            if (rampageActive) {
                ZombieRoundManager.setRampageInducerActive(level, false);
            }
            rampageActive = false;
            runtimeMap = activeMap;
            lastToggleTick = Long.MIN_VALUE;
        }

        previousGameInProgress = true;
    }

    public static boolean isRampageActive() {
        // The live game check makes a flag left over between a game ending and the next serverTick
        // read as false.
        return rampageActive && ZombieLobbyManager.isGameInProgress();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The checks run only on the server; returning null there cancels the placement and shows
        // the reason on the action bar.
        if (!context.getLevel().isClientSide) {
            Player player = context.getPlayer();

            if (ZombieLobbyManager.isGameActive()) {
                sendPlacementFailure(player, "Stop the current Zombies lobby/game before placing a Rampage Inducer.");
                return null;
            }

            String selectedMap = ZombieMapManager.getSelectedMap();
            if (selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap)) {
                sendPlacementFailure(player, "Select a map first with /zombies map select <mapName>.");
                return null;
            }
        }

        // The opposite of the placer's facing turns the block's front toward the player.
        Direction front = context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, front);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);

        if (level.isClientSide) return;
        // Registration is tied to the selected map, not the active one, and is skipped while a
        // lobby or game is active.
        registerConfiguredInducer(pos);
    }

    private static void sendPlacementFailure(Player player, String message) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.literal(message), true);
        }
    }

    private static void registerConfiguredInducer(BlockPos pos) {
        if (pos == null) return;
        if (ZombieLobbyManager.isGameActive()) return;

        String selectedMap = ZombieMapManager.getSelectedMap();
        if (selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap)) {
            return;
        }

        MapData data = ZombieMapConfig.loadMap(selectedMap);
        if (data.rampageInducers == null) {
            data.rampageInducers = new ArrayList<>();
        }

        // An immutable copy is stored because the given position may be a mutable instance reused
        // by the caller.
        BlockPos stored = pos.immutable();
        // The duplicate check keeps placement idempotent, so re-placing at the same spot neither
        // adds an entry nor saves the file.
        boolean exists = data.rampageInducers.stream().anyMatch(existing -> existing != null && existing.equals(stored));
        if (!exists) {
            data.rampageInducers.add(stored);
            ZombieMapConfig.saveMap(data);
        }
    }

    private static void unregisterConfiguredInducer(BlockPos pos) {
        if (pos == null) return;
        if (ZombieLobbyManager.isGameActive()) return;

        String selectedMap = ZombieMapManager.getSelectedMap();
        if (selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap)) {
            return;
        }

        MapData data = ZombieMapConfig.loadMap(selectedMap);
        if (data.rampageInducers == null) return;

        // This also drops any null entries, and the file is saved only if something was actually
        // removed.
        boolean removed = data.rampageInducers.removeIf(existing -> existing == null || existing.equals(pos));
        if (removed) {
            ZombieMapConfig.saveMap(data);
        }
    }

    private static boolean isConfiguredForActiveMap(BlockPos pos) {
        // The active map name is normalized before lookup, so the membership test reads that map's
        // saved list.
        String activeMap = normalizeMapName(ZombieMapManager.getActiveMap());
        if (activeMap.isBlank() || !ZombieMapManager.mapExists(activeMap)) {
            return false;
        }

        MapData data = ZombieMapConfig.loadMap(activeMap);
        if (data.rampageInducers == null) return false;

        return data.rampageInducers.stream().anyMatch(existing -> existing != null && existing.equals(pos));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return handleInteraction(level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // The block's result is converted to the item variant; PASS becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION so the item's normal use still runs when no game is in
        // progress.
        InteractionResult interactionResult = handleInteraction(level, pos, player);
        if (interactionResult == InteractionResult.SUCCESS) return ItemInteractionResult.SUCCESS;
        if (interactionResult == InteractionResult.CONSUME) return ItemInteractionResult.CONSUME;
        if (interactionResult == InteractionResult.FAIL) return ItemInteractionResult.FAIL;
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static InteractionResult handleInteraction(Level level, BlockPos pos, Player player) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide) {
            // The client reports success at once, and the server makes the real decision.
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.CONSUME;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        if (!ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            return InteractionResult.CONSUME;
        }

        if (!isConfiguredForActiveMap(pos)) {
            serverPlayer.displayClientMessage(Component.literal("This Rampage Inducer is not configured for the active map."), true);
            return InteractionResult.CONSUME;
        }

        // Running serverTick first ensures that a flag from a finished game or another map is
        // cleared before it is toggled.
        serverTick(serverLevel);

        long currentTick = serverLevel.getGameTime();
        // A second interaction in the same game tick is ignored silently, without a cooldown
        // message.
        if (currentTick == lastToggleTick) {
            return InteractionResult.CONSUME;
        }

        // For example, after a toggle at tick 1000, a use at tick 1030 gives elapsed 30, so 70
        // ticks remain and the message shows "3.5s".
        long elapsed = lastToggleTick == Long.MIN_VALUE ? Long.MAX_VALUE : currentTick - lastToggleTick;
        if (elapsed < TOGGLE_COOLDOWN_TICKS) {
            long remainingTicks = TOGGLE_COOLDOWN_TICKS - elapsed;
            double remainingSeconds = remainingTicks / 20.0;
            serverPlayer.displayClientMessage(Component.literal(String.format(Locale.ROOT, "Rampage Inducer cooldown: %.1fs", remainingSeconds)), true);
            return InteractionResult.CONSUME;
        }

        rampageActive = !rampageActive;
        lastToggleTick = currentTick;
        ZombieRoundManager.setRampageInducerActive(serverLevel, rampageActive);

        Component message = Component.literal(rampageActive
            ? "Rampage Inducer activated!"
            : "Rampage Inducer deactivated!");

        // The announcement goes only to players in the game, not to everyone on the server.
        for (ServerPlayer participant : serverPlayer.server.getPlayerList().getPlayers()) {
            if (ZombieLobbyManager.isPlayerInGame(participant.getUUID())) {
                participant.displayClientMessage(message, true);
            }
        }

        return InteractionResult.CONSUME;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // The entry is removed from the selected map's list before the block is destroyed;
            // this does nothing while a game is active.
            unregisterConfiguredInducer(pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Trimming and lowercasing with Locale.ROOT make " Spire " and "spire" compare equal in
     * serverTick and isConfiguredForActiveMap.
     */
    private static String normalizeMapName(String mapName) {
        if (mapName == null) return "";
        return mapName.trim().toLowerCase(Locale.ROOT);
    }
}
