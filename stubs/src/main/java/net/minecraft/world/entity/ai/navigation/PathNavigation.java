// Stand-in for Minecraft 1.21.1: PathNavigation, a mob's path over the block grid and its walk along it.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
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
    private int ticksSincePath;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    /**
     * A search of the block grid from the mob's block to the block (A*, the four neighbours and a flat diagonal whose
     * two sides are open): a block is walkable when the mob's box, standing at its middle on what is below, collides
     * with nothing (asked with the mob's context); a neighbour may be up to one block higher or three lower. No node
     * lies further from the mob than its follow range, and at most 16 nodes a block of it are visited. The path
     * reaches the block when its last node is within the accuracy of it; otherwise it is a partial path that ends at
     * the visited node nearest the block.
     */
    public Path createPath(BlockPos pos, int accuracy) {
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        AABB box = mob.getBoundingBox();
        double feet = box.minY + Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(mob, box.expandTowards(0, -3, 0)), -3);
        Step first = new Step(node(mob.blockPosition().getX(), feet, mob.blockPosition().getZ()), feet, 0, null);
        PriorityQueue<Step> open = new PriorityQueue<>(Comparator.comparingDouble(s -> s.cost + s.node.distanceTo(pos)));
        Set<Node> closed = new HashSet<>();
        Map<Column, Double> walkable = new HashMap<>();
        Step nearest = first;
        open.add(first);
        while (!open.isEmpty() && closed.size() < range * 16 && nearest.node.distanceTo(pos) > accuracy) {
            Step at = open.poll();
            if (!closed.add(at.node)) continue;
            if (at.node.distanceTo(pos) < nearest.node.distanceTo(pos)) nearest = at;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    Double to = walkable.computeIfAbsent(new Column(at.node.x + dx, at.feet, at.node.z + dz), this::standAt);
                    if (to == null || dx != 0 && dz != 0 && (to != at.feet
                            || !to.equals(walkable.computeIfAbsent(new Column(at.node.x + dx, at.feet, at.node.z), this::standAt))
                            || !to.equals(walkable.computeIfAbsent(new Column(at.node.x, at.feet, at.node.z + dz), this::standAt)))) continue;
                    Node next = node(at.node.x + dx, to, at.node.z + dz);
                    if (closed.contains(next) || next.distanceTo(first.node) > range) continue;
                    open.add(new Step(next, to, at.cost + at.node.distanceTo(next), at));
                }
            }
        }
        List<Node> nodes = new ArrayList<>();
        for (Step s = nearest; s != null; s = s.from) nodes.add(0, s.node);
        return new Path(nodes, pos, nearest.node.distanceTo(pos) <= accuracy);
    }

    private static Node node(int x, double feet, int z) { return new Node(x, Mth.floor(feet + 1.0E-4), z); }

    /** Where the mob's feet rest when it stands at the middle of the column, come from feet height c.from (or null). */
    private Double standAt(Column c) {
        double half = mob.getBbWidth() / 2.0;
        for (double lift = 0; lift <= 1.0; lift += 0.5) {
            AABB box = new AABB(c.x + 0.5 - half, c.from + lift, c.z + 0.5 - half, c.x + 0.5 + half, c.from + lift + mob.getBbHeight(), c.z + 0.5 + half);
            if (!level.noCollision(mob, box)) continue;
            double fall = Shapes.collide(Direction.Axis.Y, box, level.getBlockCollisions(mob, box.expandTowards(0, -lift - 4, 0)), -lift - 4);
            return fall >= -lift - 3 - 1.0E-7 ? c.from + lift + fall : null;
        }
        return null;
    }

    private record Column(int x, double from, int z) { }

    private record Step(Node node, double feet, double cost, Step from) { }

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
        ticksSincePath = 0;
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

    /**
     * Walks the path, up to the target: toward the middle of its next node, on to the following one within 0.4 block
     * of it; after the last node of a path that reaches, on toward the target. A followed entity that moved to another
     * block gets a new path, at most every 4 ticks.
     */
    public void tick() {
        if (targetPos == null) return;
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) { stop(); return; }
            targetPos = targetEntity.position();
            if (++ticksSincePath >= 4 && (path == null || !targetEntity.blockPosition().equals(path.getTarget()))) {
                path = createPath(targetEntity, 0);
                ticksSincePath = 0;
            }
        }
        double stopAt = targetEntity != null ? Math.max(0.5, (mob.getBbWidth() + targetEntity.getBbWidth()) * 0.5) : 0.3;
        if (Math.sqrt(targetPos.subtract(mob.position()).horizontalDistanceSqr()) <= stopAt) {
            if (targetEntity == null) stop();
            return;
        }
        if (path != null) {
            // The first node is the block the mob stands in.
            if (path.notStarted() && path.getNodeCount() > 1) path.advance();
            while (!path.isDone() && path.getNextEntityPos(mob).subtract(mob.position()).horizontalDistanceSqr() < 0.16) path.advance();
            if (!path.isDone()) {
                Vec3 next = path.getNextEntityPos(mob);
                if (next.y > mob.getY() + mob.maxUpStep() && mob.horizontalCollision) mob.getJumpControl().jump();
                walk(next.x - mob.getX(), next.z - mob.getZ(), 0);
                return;
            }
            if (!path.canReach()) {
                if (targetEntity == null) stop();
                return;
            }
        }
        walk(targetPos.x - mob.getX(), targetPos.z - mob.getZ(), stopAt * 0.5);
    }

    /** One step of the mob's movement speed along dx, dz, ending short of its end by keep. */
    private void walk(double dx, double dz, double keep) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(dist - keep, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        if (step <= 0) return;
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setYHeadRot(mob.getYRot());
        mob.move(MoverType.SELF, new Vec3(dx / dist * step, 0, dz / dist * step));
    }
}
