/*
 * Implements a two-block-wide bench that opens an 18-slot Scrap shop menu and keeps each map's
 * shop as a JSON file under the config directory. Placement makes the clicked block the LEFT half,
 * and setPlacedBy adds the RIGHT half beside it. Breaking either half also removes its partner.
 * Right-clicks go through openBench, which chooses between editor mode (no game running, operators
 * only) and buying mode (game running, player in it), loads the map's catalog with loadCatalog and
 * passes its container and costs to ScrapBenchMenu. The menu calls saveCatalog when an editor
 * closes it, so loading and saving share getCatalogFile and normalizeMapName.
 */
package com.pelvarix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvarix.config.ZombiesConfig;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

public class ScrapBenchBlock extends Block {
    /**
     * Horizontal facing shared by both halves; placement sets it opposite to the player's facing,
     * so the bench faces whoever placed it.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);
    /**
     * Tells which half a block is: the clicked position is always LEFT and the block added by
     * setPlacedBy is RIGHT. playerWillDestroy uses it to find the partner.
     */
    public static final EnumProperty<MysteryBoxHalf> SIDE = EnumProperty.create("side", MysteryBoxHalf.class);
    /**
     * Number of slots read and written per catalog; loadCatalog sizes the container to it, and
     * ScrapBenchMenu requires a container with at least its own 18 slots.
     */
    public static final int SHOP_SLOTS = 18;

    /**
     * Pretty-printed Gson instance shared by saveCatalog and loadCatalog to map the ShopFile
     * layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public ScrapBenchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state used when no placement context applies: facing north, left half.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE, MysteryBoxHalf.LEFT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels placement when the block to the right of the clicked position
        // cannot be replaced, so the second half always has room.
        Direction playerFacing = context.getHorizontalDirection();
        Direction benchFacing = playerFacing.getOpposite();
        BlockPos leftPos = context.getClickedPos();
        BlockPos rightPos = leftPos.relative(MysteryBoxBlock.getRightDirection(playerFacing));
        if (!context.getLevel().getBlockState(rightPos).canBeReplaced(context)) {
            return null;
        }
        return defaultBlockState().setValue(FACING, benchFacing).setValue(SIDE, MysteryBoxHalf.LEFT);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the right half; clients get it through the block update.
        if (level.isClientSide) {
            return;
        }
        // The right half sits counter-clockwise of the bench's facing. For example, a bench facing
        // south (placed by a player looking north) gets its right half to the east.
        BlockPos rightPos = pos.relative(state.getValue(FACING).getCounterClockWise());
        // Copies the left state so the facing matches, and flips only SIDE; UPDATE_ALL notifies
        // neighbours and clients.
        level.setBlock(rightPos, state.setValue(SIDE, MysteryBoxHalf.RIGHT), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, then
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /**
     * Selection and collision use a full cube, while the empty visual shape, zero light blocking
     * and skylight pass-through keep the bench from darkening or occluding its surroundings.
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

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return openBench(level, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Converts openBench's result to the item-use result type. PASS becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION, which lets the game fall back to useWithoutItem.
        InteractionResult result = openBench(level, player);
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

    /**
     * Runs its checks in order: client short-circuit, ServerPlayer check, game membership and the
     * config switch while a game runs, operator permission in editor mode, then a non-blank map
     * name. The catalog is loaded and the menu opened only after every check passes. Each refusal
     * on the server still returns CONSUME, so the click is used up.
     */
    private static InteractionResult openBench(Level level, Player player) {
        if (level.isClientSide) {
            // On the client SUCCESS only acknowledges the click; the server decides whether
            // anything opens.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        boolean gameRunning = ZombieLobbyManager.isGameInProgress();
        // While a game runs, players outside it get nothing, not even a message.
        if (gameRunning && !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            return InteractionResult.CONSUME;
        }
        if (gameRunning && !ZombiesConfig.INSTANCE.scrapEnabled.get()) {
            serverPlayer.displayClientMessage(Component.literal("Scrap is disabled in the Zombies config."), true);
            return InteractionResult.CONSUME;
        }

        // Editor mode is exactly the case where no game is running.
        boolean editor = !gameRunning;
        // Permission level 2 is the usual operator level for commands.
        if (editor && !serverPlayer.createCommandSourceStack().hasPermission(2)) {
            serverPlayer.displayClientMessage(Component.literal("Only an operator can edit the Scrap Bench shop."), true);
            return InteractionResult.CONSUME;
        }

        // A running game uses the active map, otherwise the selected map. Both are normalised so
        // the name matches the catalog file name.
        String mapName = normalizeMapName(gameRunning ? ZombieMapManager.getActiveMap() : ZombieMapManager.getSelectedMap());
        if (mapName.isBlank()) {
            serverPlayer.displayClientMessage(Component.literal(editor
                    ? "Select a Zombies map before editing the Scrap Bench."
                    : "No active Zombies map is available."), true);
            return InteractionResult.CONSUME;
        }

        // The catalog is read from disk on every open, so each menu gets its own container. Editor
        // changes reach disk only when the menu closes and calls saveCatalog.
        Catalog catalog = loadCatalog(mapName, serverPlayer.registryAccess());
        serverPlayer.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) -> new ScrapBenchMenu(containerId,
                inventory, catalog.container(), catalog.costs(), editor, mapName),
                Component.literal(editor ? "Scrap Bench Editor - " + mapName : "Scrap Bench")));
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Tries two candidate right-hand directions in turn and clears the first neighbour that is
        // this block with the same facing and the opposite SIDE. A LEFT half looks toward the
        // candidate direction, a RIGHT half away from it. The partner is removed with drops
        // suppressed, so only the half the player broke can drop anything.
        if (!level.isClientSide && state.hasProperty(FACING) && state.hasProperty(SIDE)) {
            Direction newRight = state.getValue(FACING).getCounterClockWise();
            Direction oldRight = MysteryBoxBlock.getRightDirection(state.getValue(FACING));
            Direction[] candidates = {newRight, oldRight};
            for (Direction candidateRight : candidates) {
                BlockPos otherPos = state.getValue(SIDE) == MysteryBoxHalf.LEFT
                        ? pos.relative(candidateRight)
                        : pos.relative(candidateRight.getOpposite());
                BlockState otherState = level.getBlockState(otherPos);
                if (otherState.is(this)
                        && otherState.hasProperty(FACING)
                        && otherState.hasProperty(SIDE)
                        && otherState.getValue(FACING) == state.getValue(FACING)
                        && otherState.getValue(SIDE) != state.getValue(SIDE)) {
                    level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                    break;
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Writes one ShopEntry per non-empty slot among the first 18 (fewer if the container is
     * smaller), storing negative costs as 0. Empty slots are absent from the file. A blank
     * normalised name or any null argument returns without writing. Write errors are logged, not
     * thrown, so closing the editor does not fail on disk problems.
     */
    public static void saveCatalog(String mapName, SimpleContainer container, int[] costs, HolderLookup.Provider registries) {
        String key = normalizeMapName(mapName);
        if (key.isBlank() || container == null || costs == null || registries == null) {
            return;
        }
        ShopFile data = new ShopFile();
        for (int slot = 0; slot < Math.min(SHOP_SLOTS, container.getContainerSize()); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            data.items.add(ShopEntry.fromStack(slot, Math.max(0, costs[slot]), stack, registries));
        }

        File file = getCatalogFile(key);
        File parent = file.getParentFile();
        if (parent != null) {
            // Creates the scrap_bench directory on first save. The mkdirs result is not checked; a
            // failure surfaces as the writer's exception.
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file)) {
            GSON.toJson(data, writer);
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Could not save Scrap Bench catalog for map '{}'.", key, exception);
        }
    }

    /**
     * Always returns a full 18-slot container and cost array; a missing file or a document without
     * items gives an empty shop. Entries with a slot outside 0-17, or that decode to an empty
     * stack, are skipped. A later entry for the same slot overwrites an earlier one. If reading
     * throws midway, the slots filled before the exception are kept.
     */
    private static Catalog loadCatalog(String mapName, HolderLookup.Provider registries) {
        SimpleContainer container = new SimpleContainer(SHOP_SLOTS);
        int[] costs = new int[SHOP_SLOTS];
        File file = getCatalogFile(mapName);
        if (!file.exists()) {
            return new Catalog(container, costs);
        }
        try (FileReader reader = new FileReader(file)) {
            ShopFile data = GSON.fromJson(reader, ShopFile.class);
            if (data == null || data.items == null) {
                return new Catalog(container, costs);
            }
            for (ShopEntry entry : data.items) {
                if (entry == null || entry.slot < 0 || entry.slot >= SHOP_SLOTS) {
                    continue;
                }
                ItemStack stack = entry.toStack(registries);
                if (stack.isEmpty()) {
                    continue;
                }
                container.setItem(entry.slot, stack);
                // Negative stored costs load as 0.
                costs[entry.slot] = Math.max(0, entry.cost);
            }
        } catch (Exception exception) {
            PelvaRix.LOGGER.error("Could not load Scrap Bench catalog for map '{}'.", mapName, exception);
        }
        return new Catalog(container, costs);
    }

    private static File getCatalogFile(String mapName) {
        // Resolves to config/pelvarix/scrap_bench/<normalised name>.json under the game
        // directory.
        Path directory = FMLPaths.CONFIGDIR.get().resolve("pelvarix").resolve("scrap_bench");
        return directory.resolve(normalizeMapName(mapName) + ".json").toFile();
    }

    /**
     * Turns map names into file-safe keys. It trims, lower-cases with the root locale, and
     * replaces every character outside a-z, 0-9, dot, underscore and hyphen with an underscore;
     * for example " My Map! " becomes "my_map_". Null becomes the empty string, which callers
     * treat as no map.
     */
    private static String normalizeMapName(String mapName) {
        if (mapName == null) {
            return "";
        }
        return mapName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "_");
    }

    /**
     * Pairs the loaded container with its costs, index for index.
     */
    private record Catalog(SimpleContainer container, int[] costs) {
    }

    /**
     * Gson root object; the field name items is the JSON key.
     */
    private static final class ShopFile {
        private List<ShopEntry> items = new ArrayList<>();
    }

    /**
     * One saved slot. stackSnbt holds the whole stack with its data, and itemId and count are the
     * fallback used when the SNBT is blank or fails to decode.
     */
    private static final class ShopEntry {
        private int slot;
        private int cost;
        private String itemId = "";
        private int count = 1;
        private String stackSnbt = "";

        /**
         * Works on a copy so the container's stack is left untouched, and clamps cost to at least
         * 0 and count to at least 1. If saving the stack throws, stackSnbt stays blank and loading
         * relies on itemId and count.
         */
        private static ShopEntry fromStack(int slot, int cost, ItemStack original, HolderLookup.Provider registries) {
            ItemStack stack = original.copy();
            ShopEntry data = new ShopEntry();
            data.slot = slot;
            data.cost = Math.max(0, cost);
            data.itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            data.count = Math.max(1, stack.getCount());
            try {
                Tag saved = stack.save(registries);
                data.stackSnbt = saved.toString();
            } catch (Exception ignored) {
                data.stackSnbt = "";
            }
            return data;
        }

        /**
         * Prefers the SNBT form. A parse failure or an empty result falls through to a plain stack
         * built from itemId and count; anything else yields ItemStack.EMPTY, which loadCatalog
         * skips.
         */
        private ItemStack toStack(HolderLookup.Provider registries) {
            if (stackSnbt != null && !stackSnbt.isBlank()) {
                try {
                    CompoundTag tag = TagParser.parseTag(stackSnbt);
                    ItemStack stack = ItemStack.parseOptional(registries, tag);
                    if (!stack.isEmpty()) {
                        return stack;
                    }
                } catch (Exception ignored) {
                }
            }
            if (itemId != null && !itemId.isBlank()) {
                try {
                    ResourceLocation id = ResourceLocation.parse(itemId);
                    Item item = BuiltInRegistries.ITEM.get(id);
                    return new ItemStack(item, Math.max(1, count));
                } catch (Exception ignored) {
                }
            }
            return ItemStack.EMPTY;
        }
    }
}
