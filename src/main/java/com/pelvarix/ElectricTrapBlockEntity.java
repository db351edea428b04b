/*
 * Tracks each electric trap for ElectricTrapManager. It registers the trap's position when the
 * block entity loads in a server level and unregisters it when the block entity is removed or its
 * chunk unloads.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps ElectricTrapManager's set of loaded traps: registered when loaded into a server level,
 * unregistered when removed or unloaded.
 */
public class ElectricTrapBlockEntity extends BlockEntity {

    public ElectricTrapBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ELECTRIC_TRAP.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Client levels are skipped, so the manager only holds server positions.
        if (level instanceof ServerLevel serverLevel) {
            ElectricTrapManager.registerTrap(serverLevel, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) {
            ElectricTrapManager.unregisterTrap(serverLevel, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Unloading also unregisters, and onLoad adds the trap again when the chunk comes back.
        if (level instanceof ServerLevel serverLevel) {
            ElectricTrapManager.unregisterTrap(serverLevel, worldPosition);
        }
        super.onChunkUnloaded();
    }
}
