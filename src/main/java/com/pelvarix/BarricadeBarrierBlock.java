/*
 * An invisible barrier that physically stops players and other entities but lets round enemies and
 * projectiles pass. It blocks no light, and pathfinding treats it as open. Only a creative player
 * with an empty main hand gets an outline for it and can break it. For everyone else its selection
 * shape is empty and its destroy progress is zero.
 */
package com.pelvarix;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BarricadeBarrierBlock extends Block {
    public BarricadeBarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Contexts with no entity get no collision at all.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            // A null entity and round enemies walk straight through, so enemies can cross the
            // barricade line that stops players.
            if (entity == null || RoundEnemySpawnManager.isAnyRoundEnemy(entity)) {
                return Shapes.empty();
            }
            // Projectiles also pass, so shots fired across the barrier still reach enemies beyond
            // it.
            if (entity instanceof Projectile) {
                return Shapes.empty();
            }
            return Shapes.block();
        }
        return Shapes.empty();
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and selection shape exist only for a creative player with an empty hand;
        // everyone else gets an empty shape and cannot target the block.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            if (entity instanceof Player player && player.isCreative() && player.getMainHandItem().isEmpty()) {
                return Shapes.block();
            }
        }
        return Shapes.empty();
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Round enemies and projectiles get an empty visual shape, matching their empty collision.
        // Every other entity gets the default shape.
        if (context instanceof EntityCollisionContext entityContext) {
            Entity entity = entityContext.getEntity();
            if (entity != null && RoundEnemySpawnManager.isAnyRoundEnemy(entity)) {
                return Shapes.empty();
            }
            if (entity instanceof Projectile) {
                return Shapes.empty();
            }
        }
        return super.getVisualShape(state, level, pos, context);
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        // These three overrides let light and skylight pass fully through, so the invisible block
        // leaves no shadow.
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
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Anyone other than a creative player with an empty hand makes zero progress, so they can
        // never break it.
        if (player.isCreative() && player.getMainHandItem().isEmpty()) {
            return super.getDestroyProgress(state, player, level, pos);
        }
        return 0.0F;
    }

    @Override
    public boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return true;
    }
}
