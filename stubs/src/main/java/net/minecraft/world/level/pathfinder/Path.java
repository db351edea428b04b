// Stand-in for Minecraft 1.21.1: a list of nodes toward a target (the host's navigation searches the block grid).
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = new ArrayList<>(nodes);
        this.target = target;
        this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }

    public boolean notStarted() { return nextNodeIndex <= 0; }

    public boolean isDone() { return nextNodeIndex >= nodes.size(); }

    @Nullable
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public Node getNode(int index) { return nodes.get(index); }

    public void truncateNodes(int length) {
        while (nodes.size() > length) nodes.remove(nodes.size() - 1);
    }

    public void replaceNode(int index, Node node) { nodes.set(index, node); }

    public int getNodeCount() { return nodes.size(); }

    public int getNextNodeIndex() { return nextNodeIndex; }

    public void setNextNodeIndex(int index) { this.nextNodeIndex = index; }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node n = nodes.get(index);
        // The entity is ignored here and 0.5 is always added; Minecraft offsets x and z by
        // (int)(width + 1) * 0.5, which is 1.0 for entities at least one block wide.
        return new Vec3(n.x + 0.5, n.y, n.z + 0.5);
    }

    public BlockPos getNodePos(int index) { return nodes.get(index).asBlockPos(); }

    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }

    public BlockPos getNextNodePos() { return nodes.get(nextNodeIndex).asBlockPos(); }

    @Nullable
    public Node getNextNode() { return nextNodeIndex < nodes.size() ? nodes.get(nextNodeIndex) : null; }

    @Nullable
    public Node getPreviousNode() { return nextNodeIndex > 0 && nextNodeIndex <= nodes.size() ? nodes.get(nextNodeIndex - 1) : null; }

    public BlockPos getTarget() { return target; }

    public float getDistToTarget() { Node end = getEndNode(); return end == null ? Float.MAX_VALUE : end.distanceTo(target); }

    public boolean canReach() { return reached; }

    public boolean sameAs(@Nullable Path other) { return other != null && other.nodes.equals(nodes); }
}
