// Stand-in for Minecraft 1.21.1: HangingEntity, something hung on a block face (frames, paintings).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class HangingEntity extends Entity {
    protected BlockPos pos = BlockPos.ZERO;
    protected Direction direction = Direction.SOUTH;

    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level) { super(type, level); noPhysics = true; }
    protected HangingEntity(EntityType<? extends HangingEntity> type, Level level, BlockPos pos) { this(type, level); this.pos = pos; }

    public BlockPos getPos() { return pos; }
    @Override public Direction getDirection() { return direction; }
    /**
     * Accepts vertical directions, whereas the game's HangingEntity allows only horizontal ones
     * and leaves vertical ones to subclasses such as item frames.
     */
    protected void setDirection(Direction d) {
        direction = d;
        if (d.getAxis().isHorizontal()) { setXRot(0); setYRot(d.get2DDataValue() * 90); }
        else { setXRot(-90 * d.getAxisDirection().getStep()); setYRot(0); }
        recalculateBoundingBox();
    }
    protected double depth() { return 1.0 / 16.0; }
    protected double faceWidth() { return 0.75; }
    protected double faceHeight() { return 0.75; }
    protected void recalculateBoundingBox() {
        double off = 0.5 - depth() / 2.0;
        double cx = pos.getX() + 0.5 - direction.getStepX() * off;
        double cy = pos.getY() + 0.5 - direction.getStepY() * off;
        double cz = pos.getZ() + 0.5 - direction.getStepZ() * off;
        setPos(cx, cy, cz);
    }
    @Override protected AABB makeBoundingBox() {
        if (direction == null) return super.makeBoundingBox();
        double hx = (direction.getStepX() != 0 ? depth() : faceWidth()) / 2.0;
        double hy = (direction.getStepY() != 0 ? depth() : faceHeight()) / 2.0;
        double hz = (direction.getStepZ() != 0 ? depth() : faceWidth()) / 2.0;
        return new AABB(getX() - hx, getY() - hy, getZ() - hz, getX() + hx, getY() + hy, getZ() + hz);
    }
    /**
     * Empty here, whereas the game's periodically checks that the entity still has support and
     * drops it if not.
     */
    @Override protected void entityTick() { }
    @Override public boolean isPickable() { return true; }
    @Override public boolean skipAttackInteraction(Entity attacker) { return false; }
    @Override public boolean hurt(DamageSource source, float amount) {
        // Runs on the client too, whereas the game's breaks the entity and drops its item only on
        // the server.
        if (isInvulnerableTo(source) || isRemoved()) return false;
        dropItem(source.getEntity());
        kill();
        return true;
    }
    public void dropItem(Entity breaker) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("TileX", pos.getX()); tag.putInt("TileY", pos.getY()); tag.putInt("TileZ", pos.getZ());
        tag.putByte("Facing", (byte) direction.get3DDataValue());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        pos = new BlockPos(tag.getInt("TileX"), tag.getInt("TileY"), tag.getInt("TileZ"));
        if (tag.contains("Facing")) setDirection(Direction.from3DDataValue(tag.getByte("Facing")));
    }
}
