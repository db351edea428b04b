/*
 * Places a 2×2 Pack-a-Punch machine and runs the weapon purchases made at it. Placement happens in
 * two steps: the clicked block becomes the lower-left anchor, then setPlacedBy fills in the other
 * three parts. SIDE and HALF tell the four parts apart, and all of them share one FACING. Placing,
 * using and breaking the machine add or remove the anchor position in the per-map registry held by
 * ZombieMapConfig. During an active game, a right-click spends points to raise a weapon's
 * Pack-a-Punch level or to roll a random alternate ammo type. Both values are kept in the item's
 * custom-data tags and mirrored in its lore by the static helpers, and a highest-priority event
 * handler claims off-hand clicks before the block's own use path runs.
 */
package com.pelvarix;

import com.pelvarix.config.ZombieMapConfig;
import com.pelvarix.config.ZombiesConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "pelvarix")
public class TwoByTwoModelBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Tells the left column from the right one; the lower-left anchor is always LEFT and LOWER.
     */
    public static final EnumProperty<MysteryBoxHalf> SIDE = EnumProperty.create("side", MysteryBoxHalf.class);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * Every part uses a full cube, so each of the four cells blocks movement and can be targeted
     * on its own.
     */
    private static final VoxelShape FULL_PART_SHAPE = Shapes.block();
    /**
     * Keys inside the item's CUSTOM_DATA tag; the getters below read the same keys back.
     */
    private static final String PACK_A_PUNCH_LEVEL_TAG = "pelvarix_pack_a_punch_level";
    private static final String PACK_A_PUNCH_BASE_MAGAZINE_TAG = "pelvarix_pack_a_punch_base_magazine";
    private static final String ALTERNATE_AMMO_TYPE_TAG = "pelvarix_alternate_ammo_type";
    private static final String ALTERNATE_AMMO_WEAPON_ID_TAG = "pelvarix_alternate_ammo_weapon_id";
    /**
     * Used both to write the lore line and to find it again for removal, so lore lines written
     * with another prefix would not be stripped.
     */
    private static final String ALTERNATE_AMMO_LORE_PREFIX = "Alternate Ammo: ";
    /**
     * Fixed figure; the price actually charged in this class comes from getAlternateAmmoCost.
     */
    public static final int ALTERNATE_AMMO_COST = 2500;
    /**
     * Reads the configured price and floors it at 0, so a negative config value makes the purchase
     * free instead of adding points.
     */
    public static int getAlternateAmmoCost() {
        return Math.max(0, ZombiesConfig.INSTANCE.alternateAmmoPurchaseCost.get());
    }
    /**
     * Upper bound for clampLevel and normalizeMaximumLevel; it also matches the three entries of
     * PACK_A_PUNCH_COSTS.
     */
    private static final int DEFAULT_MAXIMUM_PACK_A_PUNCH_LEVEL = 3;

    /**
     * Whether an ammo type is keyed to hits or to kills; this class only stores the value per
     * type.
     */
    public enum AlternateAmmoTrigger {
        HIT,
        KILL
    }

    /**
     * commandName is what gets written to the item tag and what fromInput matches against.
     * displayName is shown in lore and chat, and color styles both.
     */
    public enum AlternateAmmoType {
        DEAD_WIRE("dead_wire", "Dead Wire", AlternateAmmoTrigger.HIT, 100, 0.20F, ChatFormatting.AQUA),
        BLAST_FURNACE("blast_furnace", "Blast Furnace", AlternateAmmoTrigger.KILL, 300, 0.15F, ChatFormatting.GOLD),
        FIREWORKS("fireworks", "Fireworks", AlternateAmmoTrigger.KILL, 400, 0.10F, ChatFormatting.LIGHT_PURPLE),
        TURNED("turned", "Turned", AlternateAmmoTrigger.HIT, 300, 0.25F, ChatFormatting.GREEN),
        CRYO_FREEZE("cryo_freeze", "Cryo Freeze", AlternateAmmoTrigger.KILL, 300, 0.15F, ChatFormatting.BLUE),
        LIGHT_MEND("light_mend", "Light Mend", AlternateAmmoTrigger.HIT, 300, 0.10F, ChatFormatting.WHITE);

        private final String commandName;
        private final String displayName;
        private final AlternateAmmoTrigger trigger;
        private final int cooldownTicks;
        private final float triggerChance;
        private final ChatFormatting color;

        AlternateAmmoType(String commandName, String displayName, AlternateAmmoTrigger trigger, int cooldownTicks, float triggerChance, ChatFormatting color) {
            this.commandName = commandName;
            this.displayName = displayName;
            this.trigger = trigger;
            this.cooldownTicks = cooldownTicks;
            this.triggerChance = triggerChance;
            this.color = color;
        }

        public String commandName() {
            return commandName;
        }

        public String displayName() {
            return displayName;
        }

        public AlternateAmmoTrigger trigger() {
            return trigger;
        }

        /**
         * Converts configured seconds to game ticks at 20 per second, rounding to the nearest
         * tick. For example, 7.5 s gives 150 ticks, and any negative setting gives 0.
         */
        public int cooldownTicks() {
            ZombiesConfig c = ZombiesConfig.INSTANCE;
            double seconds = switch (this) {
                case DEAD_WIRE      -> c.deadWireCooldownSeconds.get();
                case BLAST_FURNACE  -> c.blastFurnaceCooldownSeconds.get();
                case FIREWORKS      -> c.fireworksCooldownSeconds.get();
                case TURNED         -> c.turnedCooldownSeconds.get();
                case CRYO_FREEZE    -> c.cryoFreezeCooldownSeconds.get();
                case LIGHT_MEND     -> c.lightMendCooldownSeconds.get();
            };
            return Math.max(0, (int) Math.round(seconds * 20.0));
        }

        /**
         * Turns a configured percentage into a 0–1 probability and clamps it. For example, 25
         * gives 0.25, 150 gives 1.0 and −5 gives 0.0.
         */
        public float triggerChance() {
            ZombiesConfig c = ZombiesConfig.INSTANCE;
            double percent = switch (this) {
                case DEAD_WIRE      -> c.deadWireChancePercent.get();
                case BLAST_FURNACE  -> c.blastFurnaceChancePercent.get();
                case FIREWORKS      -> c.fireworksChancePercent.get();
                case TURNED         -> c.turnedChancePercent.get();
                case CRYO_FREEZE    -> c.cryoFreezeChancePercent.get();
                case LIGHT_MEND     -> c.lightMendChancePercent.get();
            };
            return (float) Math.max(0.0, Math.min(1.0, percent / 100.0));
        }

        public ChatFormatting color() {
            return color;
        }

        /**
         * Matches loosely by lowercasing and dropping every non-alphanumeric character, then
         * comparing with either name stripped the same way. "Dead-Wire", "dead_wire" and "DEAD
         * WIRE" all reduce to "deadwire" and return DEAD_WIRE. Null, blank or unknown input
         * returns null, which is also how a missing stored tag decodes.
         */
        public static AlternateAmmoType fromInput(String input) {
            if (input == null || input.isBlank()) {
                return null;
            }
            String normalized = input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            for (AlternateAmmoType type : values()) {
                String command = type.commandName.replace("_", "");
                String display = type.displayName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                if (normalized.equals(command) || normalized.equals(display)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Indexed by level − 1 through getCostForLevel: level 1 costs 5000, level 2 costs 15000 and
     * level 3 costs 30000.
     */
    private static final int[] PACK_A_PUNCH_COSTS = {5000, 15000, 30000};
    /**
     * Indexed directly by level 0..3, which getPackAPunchLevel guarantees through clamping. An
     * unupgraded weapon keeps ×1.0, and every upgraded level gives ×2.0.
     */
    private static final double[] PACK_A_PUNCH_MAGAZINE_MULTIPLIERS = {1.0D, 2.0D, 2.0D, 2.0D};

    /**
     * The default state describes an unrotated lower-left anchor; the real facing is set at
     * placement.
     */
    public TwoByTwoModelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE, MysteryBoxHalf.LEFT)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked cell becomes the lower-left anchor, and "right" is the clockwise turn of the
        // player's facing. For example, facing north makes right east, so the lower-right cell is
        // x + 1. All four cells must be replaceable; returning null cancels placement, so a
        // half-built machine is never left behind.
        BlockPos lowerLeft = context.getClickedPos();
        Direction facing = context.getHorizontalDirection();
        Direction right = facing.getClockWise();
        BlockPos lowerRight = lowerLeft.relative(right);
        BlockPos upperLeft = lowerLeft.above();
        BlockPos upperRight = lowerRight.above();

        if (!canReplace(context, lowerLeft)
            || !canReplace(context, lowerRight)
            || !canReplace(context, upperLeft)
            || !canReplace(context, upperRight)) {
            return null;
        }

        // Only the anchor state is returned here; the other three parts are written in
        // setPlacedBy.
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(SIDE, MysteryBoxHalf.LEFT)
                .setValue(HALF, DoubleBlockHalf.LOWER);
    }

    private static boolean canReplace(BlockPlaceContext context, BlockPos position) {
        return context.getLevel().getBlockState(position).canBeReplaced(context);
    }

    /**
     * Runs after the anchor exists and writes the other three parts with the same FACING. The
     * registry update only happens on the server. It uses the active map, falls back to the
     * selected map, and records nothing when both are blank.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);

        Direction facing = state.getValue(FACING);
        Direction right = facing.getClockWise();
        BlockPos lowerLeft = position;
        BlockPos lowerRight = lowerLeft.relative(right);

        level.setBlock(lowerRight, state.setValue(SIDE, MysteryBoxHalf.RIGHT), Block.UPDATE_ALL);
        level.setBlock(lowerLeft.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        level.setBlock(lowerRight.above(), state.setValue(SIDE, MysteryBoxHalf.RIGHT).setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);

        if (!level.isClientSide) {
            String mapName = ZombieMapManager.getActiveMap();
            if (mapName.isBlank()) mapName = ZombieMapManager.getSelectedMap();
            if (!mapName.isBlank()) {
                ZombieMapConfig.addPackAPunchPosition(mapName, lowerLeft);
            }
        }
    }

    /**
     * Only FACING turns; SIDE and HALF stay the same, so each part keeps its role after a
     * structure rotation.
     */
    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Treats a mirror as the rotation it implies for the current facing, which reuses rotate
        // and leaves SIDE and HALF as they are.
        return this.rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        if (!level.isClientSide) {
            // Remove from Pack-a-Punch positions registry so the placeholder is not
            // kept in the config file after the block is physically gone.
            BlockPos lowerLeft = getLowerLeftPosition(position, state);
            String mapName = ZombieMapManager.getActiveMap();
            if (mapName.isBlank()) mapName = ZombieMapManager.getSelectedMap();
            if (!mapName.isBlank()) {
                ZombieMapConfig.removePackAPunchPosition(mapName, lowerLeft);
            }

            Direction facing = state.getValue(FACING);
            Direction right = facing.getClockWise();
            // Removes the three sibling parts; the part being broken is skipped inside
            // removeMatchingPart and is left to the normal break through super.
            this.removeMatchingPart(level, lowerLeft, position, facing);
            this.removeMatchingPart(level, lowerLeft.relative(right), position, facing);
            this.removeMatchingPart(level, lowerLeft.above(), position, facing);
            this.removeMatchingPart(level, lowerLeft.relative(right).above(), position, facing);
        }

        return super.playerWillDestroy(level, position, state, player);
    }

    /**
     * Steps down from an upper part, then steps against the clockwise direction from a right part.
     * For example, an upper-right part at (11,65,10) facing north goes down to (11,64,10), then
     * west to (10,64,10).
     */
    private BlockPos getLowerLeftPosition(BlockPos position, BlockState state) {
        BlockPos lower = state.getValue(HALF) == DoubleBlockHalf.UPPER ? position.below() : position;
        if (state.getValue(SIDE) == MysteryBoxHalf.RIGHT) {
            Direction right = state.getValue(FACING).getClockWise();
            return lower.relative(right.getOpposite());
        }
        return lower;
    }

    /**
     * Only removes a cell that holds this block with the same FACING, so a neighbouring machine
     * facing another way is not torn down by mistake.
     */
    private void removeMatchingPart(Level level, BlockPos partPosition, BlockPos brokenPosition, Direction facing) {
        if (partPosition.equals(brokenPosition)) {
            return;
        }

        BlockState partState = level.getBlockState(partPosition);
        if (!partState.is(this) || !partState.hasProperty(FACING) || partState.getValue(FACING) != facing) {
            return;
        }
        level.removeBlock(partPosition, false);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return FULL_PART_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return FULL_PART_SHAPE;
    }

    /**
     * An empty visual shape, no light occlusion, a light level of 0 and skylight passing through
     * together mean the parts cast no shadow and darken nothing, while still colliding as full
     * cubes.
     */
    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos position) {
        return 0;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos position) {
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hitResult) {
        // Re-registers the anchor on every use, so a machine missing from the map registry is
        // added back the first time someone clicks it.
        trackPackAPunchPosition(level, position, state);
        // Sneaking passes OFF_HAND as the hand. handlePackAPunchInteraction reads that as a
        // request for alternate ammo when the main-hand item is eligible.
        return handlePackAPunchInteraction(level, player, player.getMainHandItem(), player.isShiftKeyDown() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hitResult) {
        trackPackAPunchPosition(level, position, state);
        // Maps each result to its item-interaction twin. PASS, given when no game is running for
        // this player, becomes PASS_TO_DEFAULT_BLOCK_INTERACTION so the default block interaction
        // can run.
        InteractionResult result = handlePackAPunchInteraction(level, player, stack, hand);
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

    private void trackPackAPunchPosition(Level level, BlockPos position, BlockState state) {
        // Changing the registry is server-side only; the same active-then-selected map fallback
        // used at placement applies here.
        if (level.isClientSide) return;
        String mapName = ZombieMapManager.getActiveMap();
        if (mapName.isBlank()) mapName = ZombieMapManager.getSelectedMap();
        if (!mapName.isBlank()) {
            ZombieMapConfig.addPackAPunchPosition(mapName, getLowerLeftPosition(position, state));
        }
    }

    /**
     * Handles off-hand right-clicks on the Pack-a-Punch: if the player holds an eligible
     * weapon in their main hand during an active game, a random Alternate Ammo Type is
     * bought for it and the event is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPackAPunchAlternateAmmoInteraction(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getHand() != InteractionHand.OFF_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Skip all work when outside an active zombie game.
        if (!ZombieLobbyManager.isGameInProgress()
                || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) return;
        // The event fires for every block, so anything other than the registered Pack-a-Punch
        // block is ignored here.
        if (!event.getLevel().getBlockState(event.getPos()).is(ZombieModelRegistries.PACK_A_PUNCH.get()))
            return;

        ItemStack weapon = player.getMainHandItem();
        if (!isValidAlternateAmmoWeapon(weapon)) return;

        // The purchase result is ignored: the event is cancelled whether or not points were taken.
        purchaseRandomAlternateAmmo(player, weapon);
        // Cancelling stops the normal block use for this click, so the same off-hand click does
        // not also reach useItemOn and try a second purchase.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Settles one click in a fixed order: game membership, then client side, then server player,
     * then power, then eligibility. After that it either buys alternate ammo or raises the level
     * by one. Once the player is known to be in a game, each server-side outcome returns CONSUME,
     * whether or not something was bought.
     */
    private static InteractionResult handlePackAPunchInteraction(Level level, Player player, ItemStack interactingStack, InteractionHand hand) {
        if (!ZombieLobbyManager.isGameInProgress() || !ZombieLobbyManager.isPlayerInGame(player.getUUID())) {
            return InteractionResult.PASS;
        }

        if (level.isClientSide) {
            // The client only reports success; all points and item changes are made on the server.
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.CONSUME;
        }

        if (!PowerSwitchOffBlock.canUsePoweredSystems()) {
            serverPlayer.displayClientMessage(Component.literal("You must turn on the power first"), true);
            return InteractionResult.CONSUME;
        }

        // An off-hand click with an eligible main-hand weapon always targets that main-hand
        // weapon, whatever item was in the off hand.
        boolean explicitAlternateAmmoIntent = hand == InteractionHand.OFF_HAND && isValidAlternateAmmoWeapon(player.getMainHandItem());
        ItemStack weapon = explicitAlternateAmmoIntent ? player.getMainHandItem() : interactingStack;

        if (!isValidPackAPunchWeapon(weapon) && !isValidAlternateAmmoWeapon(weapon)) {
            return InteractionResult.CONSUME;
        }

        int currentLevel = getPackAPunchLevel(weapon);
        int maximumLevel = getConfiguredMaximumLevel();
        // Alternate ammo is chosen in three cases: the off-hand route, sneaking, or a weapon
        // already at the configured maximum. For example, with a maximum of 3, clicking with a
        // level-3 sword buys alternate ammo instead of doing nothing.
        boolean wantsAlternateAmmo = isValidAlternateAmmoWeapon(weapon)
            && (explicitAlternateAmmoIntent
                || player.isShiftKeyDown()
                || currentLevel >= maximumLevel);

        if (wantsAlternateAmmo) {
            purchaseRandomAlternateAmmo(serverPlayer, weapon);
            return InteractionResult.CONSUME;
        }

        // This point is reached by items that only qualify for alternate ammo (such as axes and
        // maces) and by maxed weapons that cannot take it (such as bows); neither is charged.
        if (!isValidPackAPunchWeapon(weapon) || currentLevel >= maximumLevel) {
            return InteractionResult.CONSUME;
        }

        int nextLevel = currentLevel + 1;
        // The cost is for the level being bought. A level-1 weapon moves to level 2 for 15000
        // points.
        int price = getCostForLevel(nextLevel);
        // removePoints returning false leaves the weapon untouched, and nothing is charged.
        if (!ZombiePlayerStats.removePoints(serverPlayer, price)) {
            return InteractionResult.CONSUME;
        }

        // The new level and its lore are written first; the magazine upgrade, augment hook and
        // reserve refill then act on the already-upgraded stack.
        setPackAPunchLevel(weapon, nextLevel);
        TaczCompatibility.applyPackAPunchMagazineUpgrade(weapon);
        ZombieAugmentManager.onPackAPunchPurchased(serverPlayer, weapon, nextLevel);
        if (TaczCompatibility.isTaczGun(weapon)) {
            // Tacz guns refill their own reserve; other weapons go through the ammo manager.
            TaczCompatibility.refillMaxAmmoReserve(weapon);
        } else {
            ZombieWeaponAmmoManager.refillWeaponReserve(serverPlayer, weapon);
        }
        // Marks the inventory dirty and broadcasts the open container so the client sees the new
        // tags and lore, then refreshes every HUD in the level.
        serverPlayer.getInventory().setChanged();
        serverPlayer.containerMenu.broadcastChanges();
        ZombieRoundManager.syncHud(serverPlayer.serverLevel());
        return InteractionResult.CONSUME;
    }

    /**
     * Weapons allowed to gain Pack-a-Punch levels. The Death Machine check comes before the gun
     * check, so it is refused even when it also counts as a gun. Bows and crossbows qualify here
     * but not for alternate ammo; axes and maces are the reverse.
     */
    public static boolean isValidPackAPunchWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // The Death Machine can't be Pack-a-Punched.
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(stack)) {
            return false;
        }
        if (TaczCompatibility.isTaczGun(stack)) {
            return true;
        }
        return stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof ProjectileWeaponItem
                || stack.getItem() instanceof TridentItem;
    }

    /**
     * Alternate ammo is allowed on guns that TaczCompatibility recognises, plus the melee types
     * listed below.
     */
    public static boolean isValidAlternateAmmoWeapon(ItemStack stack) {
        return TaczCompatibility.isTaczGun(stack) || isValidAlternateAmmoMeleeWeapon(stack);
    }

    public static boolean isValidAlternateAmmoMeleeWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.getItem() instanceof SwordItem
                || stack.getItem() instanceof AxeItem
                || stack.getItem() instanceof TridentItem
                || stack.getItem() instanceof MaceItem;
    }

    /**
     * Reads from a copy of the custom data. A missing tag counts as level 0, and any stored value
     * is clamped, so a tag holding 7 reads as 3.
     */
    public static int getPackAPunchLevel(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return 0;
        }
        CompoundTag tag = customData.copyTag();
        return clampLevel(tag.getInt(PACK_A_PUNCH_LEVEL_TAG));
    }

    /**
     * A missing tag or a negative stored value reads as 0, which callers can treat as "no base
     * size recorded".
     */
    public static int getStoredBaseMagazineSize(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return 0;
        }
        return Math.max(0, customData.copyTag().getInt(PACK_A_PUNCH_BASE_MAGAZINE_TAG));
    }

    /**
     * Non-positive sizes are ignored, so 0 never gets written and keeps meaning "not stored".
     */
    public static void setStoredBaseMagazineSize(ItemStack stack, int magazineSize) {
        if (stack == null || stack.isEmpty() || magazineSize <= 0) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(PACK_A_PUNCH_BASE_MAGAZINE_TAG, magazineSize));
    }

    /**
     * Returns an unmodifiable list of the tag names in enum declaration order.
     */
    public static List<String> getAlternateAmmoCommandNames() {
        List<String> names = new ArrayList<>();
        for (AlternateAmmoType type : AlternateAmmoType.values()) {
            names.add(type.commandName());
        }
        return List.copyOf(names);
    }

    /**
     * The stored tag is decoded through fromInput. A missing tag, or a value that matches no type,
     * yields null.
     */
    public static AlternateAmmoType getAlternateAmmoType(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return null;
        }
        String stored = customData.copyTag().getString(ALTERNATE_AMMO_TYPE_TAG);
        return AlternateAmmoType.fromInput(stored);
    }

    /**
     * A blank or malformed stored value gives an empty Optional instead of throwing.
     */
    public static java.util.Optional<java.util.UUID> getAlternateAmmoWeaponId(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return java.util.Optional.empty();
        }
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return java.util.Optional.empty();
        }
        String stored = customData.copyTag().getString(ALTERNATE_AMMO_WEAPON_ID_TAG);
        if (stored.isBlank()) {
            return java.util.Optional.empty();
        }
        try {
            return java.util.Optional.of(java.util.UUID.fromString(stored));
        } catch (IllegalArgumentException ignored) {
            return java.util.Optional.empty();
        }
    }

    /**
     * Generates a random id only when none can be read, and persists it, so later calls on the
     * same stack return the same id.
     */
    public static java.util.UUID ensureAlternateAmmoWeaponId(ItemStack stack) {
        java.util.Optional<java.util.UUID> existing = getAlternateAmmoWeaponId(stack);
        if (existing.isPresent()) {
            return existing.get();
        }

        java.util.UUID generated = java.util.UUID.randomUUID();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(ALTERNATE_AMMO_WEAPON_ID_TAG, generated.toString()));
        return generated;
    }

    public static boolean setAlternateAmmoType(ItemStack stack, AlternateAmmoType type) {
        if (stack == null || stack.isEmpty() || type == null || !isValidAlternateAmmoWeapon(stack)) {
            return false;
        }

        // The weapon id is made sure to exist before the type is written, so every typed weapon
        // also carries an id. The lore is then rewritten to match.
        ensureAlternateAmmoWeaponId(stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(ALTERNATE_AMMO_TYPE_TAG, type.commandName()));
        updateAlternateAmmoLore(stack, type);
        return true;
    }

    /** Strips the alternate ammo data, cooldown and lore from the weapon. */
    public static boolean clearAlternateAmmoType(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return false;
        }

        // A weapon without a readable type returns false; its cooldown, tags and lore are left
        // unchanged.
        AlternateAmmoType current = getAlternateAmmoType(stack);
        if (current == null) {
            return false;
        }

        TaczCompatibility.resetAlternateAmmoCooldown(player, stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(ALTERNATE_AMMO_TYPE_TAG);
            tag.remove(ALTERNATE_AMMO_WEAPON_ID_TAG);
        });
        updateAlternateAmmoLore(stack, null);

        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        // The open container is only broadcast when it differs from the inventory menu, which was
        // just broadcast above.
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
        return true;
    }

    public static boolean applyAlternateAmmoType(ServerPlayer player, ItemStack stack, AlternateAmmoType type) {
        if (player == null) {
            return false;
        }

        // Wonder weapons are refused with a message before any tag is touched.
        if (MysteryBoxManager.isDefinedWonderWeapon(player, stack)) {
            player.displayClientMessage(Component.literal("You can't put Alternate Ammo Types on Wonder Weapons.").withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!setAlternateAmmoType(stack, type)) {
            return false;
        }

        // The cooldown is reset only after the type has been written, so a new type starts without
        // any cooldown left over from the old one.
        TaczCompatibility.resetAlternateAmmoCooldown(player, stack);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        return true;
    }

    /**
     * Checks eligibility and the wonder-weapon rule, then charges the points, then rolls the type.
     * Because the points are taken only after both checks pass, a refused weapon never costs
     * anything.
     */
    private static boolean purchaseRandomAlternateAmmo(ServerPlayer player, ItemStack weapon) {
        if (player == null || weapon == null || weapon.isEmpty()) {
            return false;
        }
        if (!isValidAlternateAmmoWeapon(weapon)) {
            return false;
        }
        if (MysteryBoxManager.isDefinedWonderWeapon(player, weapon)) {
            player.displayClientMessage(Component.literal("You can't put Alternate Ammo Types on Wonder Weapons.").withStyle(ChatFormatting.RED), true);
            return false;
        }

        if (!ZombiePlayerStats.removePoints(player, getAlternateAmmoCost())) {
            player.displayClientMessage(Component.literal("Not enough points for an Alternate Ammo Type.").withStyle(ChatFormatting.RED), true);
            return false;
        }

        AlternateAmmoType current = getAlternateAmmoType(weapon);
        // Leaves out the current type so a purchase always changes it. A weapon holding TURNED
        // rolls uniformly among the other five types.
        List<AlternateAmmoType> choices = new ArrayList<>(List.of(AlternateAmmoType.values()));
        if (current != null && choices.size() > 1) {
            choices.remove(current);
        }
        AlternateAmmoType selected = choices.get(player.serverLevel().random.nextInt(choices.size()));
        setAlternateAmmoType(weapon, selected);
        TaczCompatibility.resetAlternateAmmoCooldown(player, weapon);

        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        player.containerMenu.broadcastChanges();
        ZombieRoundManager.syncHud(player.serverLevel());
        player.displayClientMessage(Component.literal("Alternate Ammo: " + selected.displayName())
                .withStyle(selected.color(), ChatFormatting.BOLD), true);
        return true;
    }

    /**
     * At level 3, the next level would be 4, which getCostForLevel clamps to 3, so the reported
     * cost stays 30000.
     */
    public static int getCostForNextLevel(ItemStack stack) {
        int nextLevel = getPackAPunchLevel(stack) + 1;
        return getCostForLevel(nextLevel);
    }

    public static int getCostForLevel(int level) {
        // Clamps to 1..3 before indexing, so level 0 is priced like level 1 (5000) and any level
        // above 3 like level 3.
        int clamped = Math.max(1, Math.min(DEFAULT_MAXIMUM_PACK_A_PUNCH_LEVEL, level));
        return PACK_A_PUNCH_COSTS[clamped - 1];
    }

    public static float getDamageMultiplier(ItemStack stack) {
        return getDamageMultiplier(getPackAPunchLevel(stack));
    }

    public static float getDamageMultiplier(int level) {
        // Each upgraded level reads its own config multiplier; level 0 (and anything clamped to
        // it) deals normal ×1.0 damage.
        return switch (clampLevel(level)) {
            case 1 -> ZombiesConfig.INSTANCE.packAPunch1DamageMultiplier.get().floatValue();
            case 2 -> ZombiesConfig.INSTANCE.packAPunch2DamageMultiplier.get().floatValue();
            case 3 -> ZombiesConfig.INSTANCE.packAPunch3DamageMultiplier.get().floatValue();
            default -> 1.0F;
        };
    }

    public static double getMagazineMultiplier(ItemStack stack) {
        // Safe to index because getPackAPunchLevel always returns 0..3.
        return PACK_A_PUNCH_MAGAZINE_MULTIPLIERS[getPackAPunchLevel(stack)];
    }

    public static int getConfiguredMaximumLevel() {
        return normalizeMaximumLevel(ZombiesConfig.INSTANCE.maxPackAPunchLevel.get());
    }

    /**
     * Out-of-range settings fall back to 3 instead of being clamped: both 0 and 5 become 3, while
     * 2 stays 2.
     */
    public static int normalizeMaximumLevel(int maximumLevel) {
        return maximumLevel >= 1 && maximumLevel <= DEFAULT_MAXIMUM_PACK_A_PUNCH_LEVEL
            ? maximumLevel
            : DEFAULT_MAXIMUM_PACK_A_PUNCH_LEVEL;
    }

    public static String getRomanLevel(int level) {
        // Level 0 gives an empty string, so the lore line for that level reads "Pack-a-Punch "
        // with nothing after it.
        return switch (clampLevel(level)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> "";
        };
    }

    private static int clampLevel(int level) {
        return Math.max(0, Math.min(DEFAULT_MAXIMUM_PACK_A_PUNCH_LEVEL, level));
    }

    /**
     * The clamped value is both stored and shown in lore, so the tag and the lore line always
     * agree.
     */
    public static void setPackAPunchLevel(ItemStack stack, int level) {
        int clamped = clampLevel(level);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(PACK_A_PUNCH_LEVEL_TAG, clamped));
        updatePackAPunchLore(stack, clamped);
    }

    private static void updatePackAPunchLore(ItemStack stack, int level) {
        ItemLore existingLore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        List<Component> lines = new ArrayList<>(existingLore.lines());
        // Drops every earlier "Pack-a-Punch " line before appending the new one. This keeps
        // exactly one such line, placed last, with all other lore kept in order.
        lines.removeIf(line -> line.getString().startsWith("Pack-a-Punch "));
        lines.add(Component.literal("Pack-a-Punch " + getRomanLevel(level))
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    /**
     * A null type only strips the alternate ammo line, which is how clearAlternateAmmoType removes
     * it.
     */
    private static void updateAlternateAmmoLore(ItemStack stack, AlternateAmmoType type) {
        ItemLore existingLore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        List<Component> lines = new ArrayList<>(existingLore.lines());
        lines.removeIf(line -> line.getString().startsWith(ALTERNATE_AMMO_LORE_PREFIX));
        if (type != null) {
            lines.add(Component.literal(ALTERNATE_AMMO_LORE_PREFIX + type.displayName())
                    .withStyle(type.color(), ChatFormatting.ITALIC));
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties are registered, giving 4 facings × 2 sides × 2 halves = 16 states.
        builder.add(FACING, SIDE, HALF);
    }
}
