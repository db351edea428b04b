/*
 * Sells a reserve-ammo refill for the held weapon, but only while a game is running. Both
 * interaction entry points go through handleUse. It checks, in order, whether a game is running,
 * which side it runs on, whether the player is in the game and whether the weapon qualifies. It
 * then takes the cost in points and refills through TaczCompatibility for guns it recognizes,
 * otherwise through ZombieWeaponAmmoManager. If the refill fails, the points are refunded.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class AmmoCrateBlock extends Block {
    public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.Plane.HORIZONTAL);

    public AmmoCrateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fixed default facing gives the state a valid value before getStateForPlacement
        // replaces it with the placer's direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The crate takes the horizontal direction the placing player faces, for example east when
        // looking east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is expressed as a rotation of the current facing, so the rotate override
        // above does the actual FACING change.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // An empty hand is passed as ItemStack.EMPTY, which handleUse rejects with CONSUME during
        // a game.
        return handleUse(level, player, ItemStack.EMPTY);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        InteractionResult result = handleUse(level, player, stack);
        // This maps the shared result one-to-one, so PASS (no game running) becomes
        // PASS_TO_DEFAULT_BLOCK_INTERACTION and the game then falls back to useWithoutItem.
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

    private static InteractionResult handleUse(Level level, Player player, ItemStack interactingStack) {
        if (!ZombieLobbyManager.isGameInProgress()) {
            // Outside a game the crate does nothing, and PASS lets other interaction handling
            // proceed.
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            // The client only reports success. Points, ammo and sound are changed below on the
            // server alone.
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !ZombieLobbyManager.isPlayerInGame(serverPlayer.getUUID())) {
            // Non-participants get CONSUME, so the click is swallowed without a purchase.
            return InteractionResult.CONSUME;
        }

        // This guards a null stack so the isEmpty check below cannot throw.
        ItemStack weapon = interactingStack == null ? ItemStack.EMPTY : interactingStack;
        if (weapon.isEmpty() || !ZombieWeaponAmmoManager.supportsWeaponReserve(weapon)) {
            return InteractionResult.CONSUME;
        }
        // Death machine weapons are excluded even when they support a reserve.
        if (ZombieWeaponAmmoManager.isDeathMachineWeapon(weapon)) {
            return InteractionResult.CONSUME;
        }

        int cost = ZombieWeaponAmmoManager.getAmmoCrateCost(serverPlayer, weapon);
        // Points are taken before the refill is attempted. A false return means no deduction
        // happened and nothing else changes.
        if (!ZombiePlayerStats.removePointsSilent(serverPlayer, cost)) {
            return InteractionResult.CONSUME;
        }

        boolean refilled = TaczCompatibility.isTaczGun(weapon)
                ? TaczCompatibility.refillMaxAmmoReserve(weapon)
                : ZombieWeaponAmmoManager.refillWeaponReserve(serverPlayer, weapon);
        // A failed refill returns exactly the cost taken above, so the player never pays for
        // nothing.
        if (!refilled) {
            ZombiePlayerStats.refundPointsSilent(serverPlayer, cost);
            return InteractionResult.CONSUME;
        }

        // The inventory is marked changed and changes are broadcast, so the client sees the
        // refilled stack.
        serverPlayer.getInventory().setChanged();
        serverPlayer.inventoryMenu.broadcastChanges();
        ZombieSoundPack.playForPlayer(serverPlayer, "boughtweapon", SoundSource.PLAYERS, 1.0F);
        // A completed purchase also returns CONSUME, the same result as the rejections above.
        return InteractionResult.CONSUME;
    }
}
