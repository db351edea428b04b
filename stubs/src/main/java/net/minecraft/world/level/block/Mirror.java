// Stand-in for Minecraft 1.21.1: a horizontal mirroring.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    NONE("none"), LEFT_RIGHT("left_right"), FRONT_BACK("front_back");

    private final String id;

    Mirror(String id) { this.id = id; }

    public int mirror(int rotation, int positionCount) {
        int half = positionCount / 2;
        int r = rotation > half ? rotation - positionCount : rotation;
        return switch (this) {
            case LEFT_RIGHT -> (half - r + positionCount) % positionCount;
            case FRONT_BACK -> (positionCount - r) % positionCount;
            default -> rotation;
        };
    }

    public Rotation getRotation(Direction direction) {
        Direction.Axis axis = direction.getAxis();
        return (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X)
                ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    public Direction mirror(Direction direction) {
        if (this == FRONT_BACK && direction.getAxis() == Direction.Axis.X) return direction.getOpposite();
        if (this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z) return direction.getOpposite();
        return direction;
    }

    @Override
    public String getSerializedName() { return id; }
}
