// Stand-in for Minecraft 1.21.1: a block-space shape, kept as a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }

    public double min(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, b.min(axis));
        return v;
    }

    public double max(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, b.max(axis));
        return v;
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0);
        for (AABB b : boxes) r = r.minmax(b);
        return r;
    }

    public VoxelShape move(double x, double y, double z) {
        if (isEmpty()) return this;
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) l.add(b.move(x, y, z));
        return new VoxelShape(l);
    }

    /** How far the box can go along the axis, at most maxDist, before it meets this shape (a box it overlaps never stops it). */
    public double collide(Direction.Axis axis, AABB box, double maxDist) {
        for (AABB b : boxes) {
            if (Math.abs(maxDist) < 1.0E-7) return 0.0;
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis) across &= b.min(other) < box.max(other) - 1.0E-7 && b.max(other) > box.min(other) + 1.0E-7;
            }
            if (!across) continue;
            if (maxDist > 0 && b.min(axis) >= box.max(axis) - 1.0E-7) maxDist = Math.min(maxDist, b.min(axis) - box.max(axis));
            else if (maxDist < 0 && b.max(axis) <= box.min(axis) + 1.0E-7) maxDist = Math.max(maxDist, b.max(axis) - box.min(axis));
        }
        return maxDist;
    }

    /**
     * Only drops duplicate and zero-size boxes; the game's optimize merges the shape into a
     * minimal set of boxes.
     */
    public VoxelShape optimize() {
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) if (!l.contains(b) && b.getXsize() > 0 && b.getYsize() > 0 && b.getZsize() > 0) l.add(b);
        return l.size() == boxes.size() ? this : new VoxelShape(l);
    }

    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    public Optional<Vec3> closestPointTo(Vec3 p) {
        Vec3 best = null;
        for (AABB b : boxes) {
            Vec3 c = new Vec3(Math.max(b.minX, Math.min(p.x, b.maxX)), Math.max(b.minY, Math.min(p.y, b.maxY)), Math.max(b.minZ, Math.min(p.z, b.maxZ)));
            if (best == null || p.distanceToSqr(c) < p.distanceToSqr(best)) best = c;
        }
        return Optional.ofNullable(best);
    }

    @Nullable
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 extended = from.add(d.scale(0.001));
        for (AABB b : boxes) {
            // Tests the start point itself and reports it as the hit; the game tests the point
            // nudged 0.001 along the ray and reports that one.
            if (b.move(pos).contains(from)) return new BlockHitResult(from, Direction.getNearest(d.x, d.y, d.z).getOpposite(), pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
