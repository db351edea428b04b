// Stand-in for Minecraft 1.21.1: PathNavigation, a mob's walk toward a target (straight line here, no pathfinding).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private Entity targetEntity;
    private Vec3 targetPos;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    /**
     * The straight line from the mob to the block's middle: it reaches the block when nothing on it stops the mob's box
     * but what the mob steps or jumps onto (one block) and it ends within a block of the block's height; otherwise it
     * is a partial path that ends where the box is stopped.
     */
    public Path createPath(BlockPos pos, int accuracy) {
        AABB box = mob.getBoundingBox();
        double dx = pos.getX() + 0.5 - mob.getX(), dz = pos.getZ() + 0.5 - mob.getZ();
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.25);
        boolean stopped = false;
        for (int i = 0; i < steps && !stopped; i++) {
            AABB next = box.move(dx / steps, 0, dz / steps);
            stopped = true;
            for (double up = 0; up <= 1.0 && stopped; up += 0.5) {
                if (level.noCollision(mob, next.move(0, up, 0))) { box = next.move(0, up, 0); stopped = false; }
            }
            // Then down onto what is below (at most 3 blocks a step; a deeper fall goes on at the next step).
            box = box.move(0, Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(mob, box.expandTowards(0, -3, 0)), -3), 0);
        }
        Node start = new Node(mob.blockPosition().getX(), mob.blockPosition().getY(), mob.blockPosition().getZ());
        BlockPos end = stopped ? BlockPos.containing(box.getCenter().x, box.minY, box.getCenter().z) : pos;
        return new Path(List.of(start, new Node(end.getX(), end.getY(), end.getZ())), pos, !stopped && Math.abs(box.minY - pos.getY()) <= 1.0);
    }
    public Path createPath(Entity e, int accuracy) { return createPath(e.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetPos = new Vec3(x, y, z);
        path = createPath(x, y, z, 0);
        speedModifier = speed;
        return true;
    }
    public boolean moveTo(Entity e, double speed) {
        if (e == null) return false;
        targetEntity = e;
        targetPos = e.position();
        path = createPath(e, 0);
        speedModifier = speed;
        return true;
    }
    public boolean moveTo(Path p, double speed) {
        if (p == null) { stop(); return false; }
        targetEntity = null;
        BlockPos t = p.getTarget();
        targetPos = new Vec3(t.getX() + 0.5, t.getY(), t.getZ() + 0.5);
        path = p;
        speedModifier = speed;
        return true;
    }
    public Path getPath() { return path; }
    public BlockPos getTargetPos() { return targetPos == null ? null : BlockPos.containing(targetPos); }
    public Vec3 getTargetVec() { return targetPos; }
    public boolean isDone() { return targetPos == null; }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; targetPos = null; targetEntity = null; }
    public void setSpeedModifier(double s) { speedModifier = s; }
    public boolean isStableDestination(BlockPos pos) { return true; }
    public void recomputePath() { }
    public void setCanFloat(boolean v) { }

    /** Walks straight toward the target at the mob's movement speed. */
    public void tick() {
        if (targetPos == null) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) { stop(); return; }
            targetPos = targetEntity.position();
        }
        double dx = targetPos.x - mob.getX(), dz = targetPos.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double stopAt = targetEntity != null ? Math.max(0.5, (mob.getBbWidth() + targetEntity.getBbWidth()) * 0.5) : 0.3;
        if (dist <= stopAt) {
            if (targetEntity == null) stop();
            return;
        }
        double step = Math.min(dist - stopAt * 0.5, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        if (step <= 0) return;
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setYHeadRot(mob.getYRot());
        mob.move(MoverType.SELF, new Vec3(dx / dist * step, 0, dz / dist * step));
    }
}
