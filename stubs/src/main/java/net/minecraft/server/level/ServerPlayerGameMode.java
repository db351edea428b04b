// Stand-in for Minecraft 1.21.1: a player's game mode and hands on the server (use, break, attack, interact).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.DEFAULT_MODE;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) {
            return false;
        }
        setGameModeForPlayer(type, gameModeForPlayer);
        return true;
    }

    protected void setGameModeForPlayer(GameType type, GameType previous) {
        this.previousGameModeForPlayer = previous;
        this.gameModeForPlayer = type;
        var abilities = player.getAbilities();
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayBuild = !type.isBlockPlacingRestricted();
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
        if (type == GameType.SPECTATOR) {
            abilities.flying = true;
        }
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public GameType getPreviousGameModeForPlayer() { return previousGameModeForPlayer; }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }
    public boolean isCreative() { return gameModeForPlayer.isCreative(); }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    // ---- right click on a block

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // Spectators get PASS here; Minecraft opens the clicked block's menu for them when it has
        // one.
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean sneakSkipsBlock = player.isShiftKeyDown() && holding;
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && !sneakSkipsBlock)) {
            ItemInteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result.consumesAction()) {
                return result.result();
            }
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) {
                    return plain;
                }
            }
        }
        // The held item's cooldown is not checked here, and NeoForge's onItemUseFirst hook is not
        // called before the item is used, unlike the public classes.
        if (event.getUseItem().isTrue() || (!stack.isEmpty() && event.getUseItem().isDefault())) {
            UseOnContext context = new UseOnContext(player, hand, hit);
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            if (isCreative()) {
                stack.setCount(count);
            }
            return result;
        }
        return InteractionResult.PASS;
    }

    // ---- right click in the air

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // No cooldown check here; Minecraft returns PASS for an item still cooling down.
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> holder = stack.use(level, player, hand);
        ItemStack result = holder.getObject();
        if (result != stack) {
            player.setItemInHand(hand, result);
        }
        if (isCreative() && !result.isEmpty()) {
            result.setCount(count);
        }
        if (result.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return holder.getResult();
    }

    // ---- left click on a block / breaking it

    /** Host: a left click on a block (PlayerInteractEvent.LeftClickBlock START); false if cancelled. */
    public boolean startDestroy(BlockPos pos, Direction face) {
        PlayerInteractEvent.LeftClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(
                player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START));
        return !event.isCanceled();
    }

    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // Adventure mode can never break blocks here; Minecraft allows it when the held tool's
        // can_break component matches the block.
        if (gameModeForPlayer.isBlockPlacingRestricted()) {
            return false;
        }
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player));
        if (event.isCanceled()) {
            return false;
        }
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState willDestroy = block.playerWillDestroy(level, pos, state, player);
        if (isCreative()) {
            if (level.removeBlock(pos, false)) {
                block.destroy(level, pos, willDestroy);
            }
            return true;
        }
        // The tool takes no wear here, and playerDestroy runs whether or not the block can be
        // harvested; Minecraft calls mineBlock on the tool and runs playerDestroy only for a
        // harvestable block.
        ItemStack toolCopy = player.getMainHandItem().copy();
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            block.destroy(level, pos, willDestroy);
            block.playerDestroy(level, player, pos, willDestroy, blockEntity, toolCopy);
        }
        return true;
    }

    // ---- entities (the game does these in the connection and in Player.attack; here they are the hands)

    /** Host: a left click on an entity (ServerPlayer.attack posts AttackEntityEvent, Player.attack SweepAttackEvent). */
    public boolean attack(Entity target) {
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return false;
        }
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Host: a right click on an entity at a point: EntityInteractSpecific and interactAt, then ServerPlayer.interactOn. */
    public InteractionResult interact(Entity target, InteractionHand hand, Vec3 location) {
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        Vec3 local = location == null ? Vec3.ZERO : location.subtract(target.position());
        PlayerInteractEvent.EntityInteractSpecific specific =
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target, local));
        if (specific.isCanceled()) {
            return specific.getCancellationResult();
        }
        InteractionResult at = target.interactAt(player, local, hand);
        if (at.consumesAction()) {
            return at;
        }
        return player.interactOn(target, hand);
    }

    /** Host: Q (one item) or Ctrl+Q (the stack); ItemTossEvent is posted. */
    public boolean drop(boolean fullStack) {
        return player.drop(fullStack);
    }

    /** Host: F swaps the two hands unless LivingSwapItemsEvent.Hands is cancelled. */
    public boolean swapHands() {
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return false;
        }
        LivingSwapItemsEvent.Hands event = NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(player));
        if (event.isCanceled()) {
            return false;
        }
        ItemStack offhand = event.getItemSwappedToMainHand();
        player.setItemInHand(InteractionHand.OFF_HAND, event.getItemSwappedToOffHand());
        player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
        player.stopUsingItem();
        return true;
    }

    /**
     * Empty here; in Minecraft it advances the tick counter and the progress of blocks being
     * mined.
     */
    public void tick() {
    }
}
