/*
 * A two-block-tall wall power switch for a zombies game, with power tracked per map on the server.
 * Placing it needs a selected, existing map; the upper half is added and the lower position is
 * recorded in the map config. During a game, a participant using either half on a switch
 * configured for the active map turns that map's power on once, opens power doors, tells
 * participants and syncs the HUD. Static state holds the active map, per-map power flags and the
 * last activation, reset by beginGame and endGame. Breaking a half unregisters the switch and
 * removes its partner.
 */
package com.pelvarix;

import com.pelvarix.config.ZombieMapConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class PowerSwitchOffBlock extends Block {

    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    public static final EnumProperty<DoubleBlockHalf> HALF = EnumProperty.create("half", DoubleBlockHalf.class);

    /**
     * A plate 2 pixels thick and 14 wide, full height, set against the block side behind the
     * switch; NORTH_SHAPE sits on the south edge because the switch then faces north.
     */
    private static final VoxelShape NORTH_SHAPE = Block.box(1, 0, 14, 15, 16, 16);
    private static final VoxelShape EAST_SHAPE = Block.box(0, 0, 1, 2, 16, 15);
    private static final VoxelShape SOUTH_SHAPE = Block.box(1, 0, 0, 15, 16, 2);
    private static final VoxelShape WEST_SHAPE = Block.box(14, 0, 1, 16, 16, 15);

    /**
     * Normalized name of the map whose power is being tracked; the empty string means none.
     */
    private static String activePowerMap = "";
    /**
     * Normalized map name → whether power is on. Maps that need no switch are stored as already
     * on.
     */
    private static final Map<String, Boolean> POWER_ON_BY_MAP = new HashMap<>();
    /**
     * Together with the tick below, lets a repeat interaction by the activating player in the same
     * game tick skip the "already on" message.
     */
    private static UUID lastPowerActivator;
    private static long lastPowerActivationTick = Long.MIN_VALUE;

    public PowerSwitchOffBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    public static void beginGame(String mapName) {
        activePowerMap = normalizeMapName(mapName);
        POWER_ON_BY_MAP.clear();
        if (!activePowerMap.isBlank()) {
            // Maps needing a switch start unpowered; maps without one start powered.
            POWER_ON_BY_MAP.put(activePowerMap, !isPowerRequiredForMap(activePowerMap));
        }
        lastPowerActivator = null;
        lastPowerActivationTick = Long.MIN_VALUE;
    }

    public static void endGame() {
        activePowerMap = "";
        POWER_ON_BY_MAP.clear();
        lastPowerActivator = null;
        lastPowerActivationTick = Long.MIN_VALUE;
    }

    public static boolean isPowerRequired() {
        String mapName = runtimeMapName();
        // Blank when no game is in progress, so outside a game no power is required.
        return !mapName.isBlank() && isPowerRequiredForMap(mapName);
    }

    public static boolean isPowerOn() {
        return isPowerOnForMap(runtimeMapName());
    }

    public static boolean isPowerOnForMap(String mapName) {
        String key = normalizeMapName(mapName);
        if (key.isBlank() || !isPowerRequiredForMap(key)) {
            return true;
        }
        // A map that needs power but has no entry yet is added as off, so unknown maps default to
        // unpowered.
        return POWER_ON_BY_MAP.computeIfAbsent(key, ignored -> false);
    }

    /**
     * Has side effects: when the live map differs from activePowerMap it updates it and seeds a
     * flag with putIfAbsent, so power already turned on is kept.
     */
    private static String runtimeMapName() {
        if (!ZombieLobbyManager.isGameInProgress()) {
            return "";
        }
        String mapName = normalizeMapName(ZombieMapManager.getActiveMap());
        if (mapName.isBlank()) {
            // If the map manager reports no active map, the last tracked map is reused.
            mapName = normalizeMapName(activePowerMap);
        }
        if (!mapName.equals(activePowerMap)) {
            activePowerMap = mapName;
            if (!mapName.isBlank()) {
                POWER_ON_BY_MAP.putIfAbsent(mapName, !isPowerRequiredForMap(mapName));
            }
        }
        return mapName;
    }

    public static boolean canUsePoweredSystems() {
        return isPowerOn();
    }

    public static boolean isPowerRequiredForMap(String mapName) {
        String key = normalizeMapName(mapName);
        return !key.isBlank() && ZombieMapConfig.mapHasPowerSwitch(key);
    }

    private static boolean isConfiguredSwitchForMap(String mapName, BlockPos lowerPos, String dimension) {
        String key = normalizeMapName(mapName);
        return !key.isBlank()
                && lowerPos != null
                && ZombieMapConfig.hasPowerSwitchPlacement(key, lowerPos, dimension);
    }

    private static String dimensionId(Level level) {
        return level.dimension().location().toString();
    }

    private static String normalizeMapName(String mapName) {
        if (mapName == null) {
            return "";
        }
        // Null becomes empty; otherwise trimmed and lower-cased with ROOT locale, so " Docks " and
        // "docks" share one key.
        return mapName.trim().toLowerCase(Locale.ROOT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The map check runs only on the server, which rejects the placement with a message if no
        // valid map is selected.
        if (!context.getLevel().isClientSide()) {
            String selectedMap = ZombieMapManager.getSelectedMap();
            if (selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap)) {
                Player player = context.getPlayer();
                if (player != null) {
                    player.displayClientMessage(Component.literal("§cSelect a Zombies map before placing a Power Switch."), true);
                }
                return null;
            }
        }

        BlockPos lowerPos = context.getClickedPos();
        BlockPos upperPos = lowerPos.above();
        // The block above must be replaceable, since setPlacedBy will put the upper half there.
        if (!context.getLevel().getBlockState(upperPos).canBeReplaced(context)) {
            return null;
        }

        // Opposite of the placer's look direction, so the switch faces the player.
        Direction front = context.getHorizontalDirection().getOpposite();
        return defaultBlockState()
                .setValue(FACING, front)
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) {
            return;
        }

        // The upper half copies the lower state except HALF; flag 3 notifies neighbours and
        // clients.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), 3);
        registerConfiguredSwitch(level, pos);
    }

    private static void registerConfiguredSwitch(Level level, BlockPos lowerPos) {
        String selectedMap = ZombieMapManager.getSelectedMap();
        if (selectedMap == null || selectedMap.isBlank() || !ZombieMapManager.mapExists(selectedMap)) {
            return;
        }
        // Stores the lower position, with the dimension id, under the selected map; interactions
        // on either half look up this lower position.
        ZombieMapConfig.assignPowerSwitchPlacement(selectedMap, lowerPos, dimensionId(level));
    }

    private static void unregisterConfiguredSwitch(Level level, BlockPos lowerPos) {
        ZombieMapConfig.removePowerSwitchPlacementEverywhere(lowerPos, dimensionId(level));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hitResult) {
        return handlePowerInteraction(state, level, pos, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                               BlockPos pos, Player player, InteractionHand hand,
                                               BlockHitResult hitResult) {
        // The handler's result maps to the item version; PASS and anything else fall through to
        // the default block interaction.
        InteractionResult result = handlePowerInteraction(state, level, pos, player);
        if (result == InteractionResult.SUCCESS) {
            return ItemInteractionResult.SUCCESS;
        }
        if (result == InteractionResult.CONSUME) {
            return ItemInteractionResult.CONSUME;
        }
        if (result == InteractionResult.FAIL) {
            return ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    private static InteractionResult handlePowerInteraction(BlockState state, Level level, BlockPos pos, Player player) {
        // Checked before the client-side test, so outside a game the click passes on both sides.
        if (!ZombieLobbyManager.isGameInProgress()) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            // The client reports success without changing state; the server decides.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            return InteractionResult.PASS;
        }

        String activeMap = runtimeMapName();
        if (activeMap.isBlank() || !isPowerRequiredForMap(activeMap)) {
            // Without a map needing power, the click is consumed silently.
            return InteractionResult.CONSUME;
        }

        // Config stores only the lower half, so a click on the upper half is mapped down one
        // block.
        BlockPos lowerPos = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        if (!isConfiguredSwitchForMap(activeMap, lowerPos, dimensionId(level))) {
            serverPlayer.displayClientMessage(Component.literal("This Power Switch is not configured for this map"), true);
            return InteractionResult.CONSUME;
        }
        if (isPowerOn()) {
            long gameTime = level.getGameTime();
            // The message is suppressed only for the same player in the same game tick as their
            // own activation.
            if (!serverPlayer.getUUID().equals(lastPowerActivator) || gameTime != lastPowerActivationTick) {
                serverPlayer.displayClientMessage(Component.literal("Power is already on"), true);
            }
            return InteractionResult.CONSUME;
        }

        // Power is flagged on before doors open and players are told, so isPowerOn is already true
        // for what follows.
        POWER_ON_BY_MAP.put(activeMap, true);
        lastPowerActivator = serverPlayer.getUUID();
        lastPowerActivationTick = level.getGameTime();
        if (level instanceof ServerLevel serverLevel) {
            ZombieDoorManager.openPowerDoors(serverLevel, ZombieMapManager.getActiveMap());
        }
        // Only players in the current game get the message, not everyone on the server.
        for (ServerPlayer participant : serverPlayer.server.getPlayerList().getPlayers()) {
            if (ZombieLobbyManager.isPlayerInGame(participant.getUUID())) {
                participant.displayClientMessage(Component.literal("Power is on!"), true);
            }
        }
        if (level instanceof ServerLevel serverLevel) {
            ZombieRoundManager.syncHud(serverLevel);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation of the facing, delegating to rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both halves use the same outline and collision shape, chosen by facing alone.
        return getPowerSwitchShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getPowerSwitchShape(state);
    }

    private static VoxelShape getPowerSwitchShape(BlockState state) {
        return switch (state.getValue(FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            // Both halves map to the lower position, which is removed from every map's placement
            // list for this dimension.
            BlockPos lowerPos = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos : pos.below();
            unregisterConfiguredSwitch(level, lowerPos);

            BlockPos otherPos = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            BlockState otherState = level.getBlockState(otherPos);
            // The partner is removed only if it is this block with the same facing and the other
            // half, so unrelated blocks above or below are left alone.
            if (otherState.is(this)
                    && otherState.hasProperty(FACING)
                    && otherState.hasProperty(HALF)
                    && otherState.getValue(FACING) == state.getValue(FACING)
                    && otherState.getValue(HALF) != state.getValue(HALF)) {
                // Flag 35 is update-all (3) plus 32, which keeps the removed partner from dropping
                // items.
                level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 35);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
