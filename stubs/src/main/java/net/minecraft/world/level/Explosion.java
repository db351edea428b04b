// Stand-in for Minecraft 1.21.1: an explosion (blocks in the sphere, entities in twice the radius; posts ExplosionEvent.Detonate).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import org.jetbrains.annotations.Nullable;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }

    public Explosion(Level level, @Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.damageSources().explosion(source, source);
        this.damageCalculator = calculator != null ? calculator : new ExplosionDamageCalculator();
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, List<BlockPos> toBlow,
                     BlockInteraction blockInteraction) {
        this(level, source, null, null, x, y, z, radius, false, blockInteraction);
        this.toBlow.addAll(toBlow);
    }

    /** Finds the blocks to break, posts ExplosionEvent.Detonate and damages the entities left in its list. */
    public void explode() {
        // Takes each non-air block whose center is within the radius and passes the resistance
        // check, with no rays, unlike Minecraft, where rays lose power through blocks and shield
        // those behind them.
        if (interactsWithBlocks()) {
            int r = Mth.ceil(radius);
            BlockPos center = BlockPos.containing(x, y, z);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        BlockPos pos = center.offset(dx, dy, dz);
                        double dist = Math.sqrt(pos.distToCenterSqr(x, y, z));
                        if (dist > radius) continue;
                        BlockState state = level.getBlockState(pos);
                        if (state.isAir()) continue;
                        float power = (float) ((radius - dist) * 1.3);
                        float resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state);
                        if ((resistance + 0.3F) * 0.3F < power && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                            toBlow.add(pos);
                        }
                    }
                }
            }
        }
        double diameter = radius * 2.0;
        AABB area = new AABB(x - diameter - 1, y - diameter - 1, z - diameter - 1, x + diameter + 1, y + diameter + 1, z + diameter + 1);
        List<Entity> entities = level.getEntities(source, area);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.isSpectator() || !damageCalculator.shouldDamageEntity(this, entity)) continue;
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0) continue;
            Vec3 dir = entity.position().subtract(center);
            double len = dir.length();
            dir = len < 1.0E-4 ? Vec3.ZERO : dir.scale(1.0 / len);
            double impact = 1.0 - distance;
            // Unlike Minecraft, impact is not scaled by how much of the entity the blast can see;
            // with radius 4, an entity 2 blocks off has distance 0.25, impact 0.75 and takes
            // 37.75.
            entity.hurt(damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0));
            double knockback = impact * damageCalculator.getKnockbackMultiplier(entity);
            Vec3 push = dir.scale(knockback);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
            if (entity instanceof Player player && !player.isSpectator()) hitPlayers.put(player, push);
        }
    }

    /** Plays the sound and breaks (and drops) the blocks in getToBlow(). */
    public void finalizeExplosion(boolean spawnParticles) {
        // Plays at pitch 1 on the server level; Minecraft plays it on the client level with a
        // random pitch.
        if (!level.isClientSide) {
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), net.minecraft.sounds.SoundSource.BLOCKS, 4.0F, 1.0F);
        }
        // Ignores spawnParticles and fire and leaves TRIGGER_BLOCK blocks untouched, where
        // Minecraft spawns particles, may light fires and triggers those blocks.
        if (!interactsWithBlocks()) return;
        for (BlockPos pos : new ArrayList<>(toBlow)) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            if (blockInteraction != BlockInteraction.TRIGGER_BLOCK) {
                if (state.getBlock().dropFromExplosion(this)) Block.dropResources(state, level, pos, level.getBlockEntity(pos), source, net.minecraft.world.item.ItemStack.EMPTY);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                state.getBlock().wasExploded(level, pos, this);
            }
        }
    }

    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public void clearToBlow() { toBlow.clear(); }

    public Map<Player, Vec3> getHitPlayers() { return hitPlayers; }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    @Nullable
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof LivingEntity living) return living;
        Entity causing = damageSource.getEntity();
        return causing instanceof LivingEntity living ? living : null;
    }

    public DamageSource getDamageSource() { return damageSource; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean isFire() { return fire; }

    public Level getLevel() { return level; }
}
