// Stand-in for NeoForge 21.1: a block position's state (and block entity data) captured before a change, which it can put back.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;
    private final CompoundTag blockEntityTag;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        this.blockEntityTag = blockEntity == null ? null : blockEntity.saveWithFullMetadata(level.registryAccess());
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), flag);
    }

    /** The state captured when the snapshot was taken (the replaced block). */
    public BlockState getState() {
        return state;
    }

    /** The state in the level now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public int getFlags() {
        return flags;
    }

    /** Puts the captured state (and block entity data) back. */
    public boolean restore() {
        if (!level.setBlock(pos, state, flags | Block.UPDATE_CLIENTS)) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null && blockEntityTag != null) blockEntity.loadWithComponents(blockEntityTag, level.registryAccess());
        return true;
    }
}
