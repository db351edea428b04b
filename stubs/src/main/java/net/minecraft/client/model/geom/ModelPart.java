// Stand-in for Minecraft 1.21.1: one posable part of a model (pivot, rotation, scale, children).
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Quaternionf;

public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    public boolean skipDraw;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    /** Host-only: an empty part (the stand-in builds models without baked cubes). */
    public ModelPart() {
    }

    public static ModelPart at(float x, float y, float z) {
        ModelPart part = new ModelPart();
        part.setPos(x, y, z);
        return part;
    }

    public void addChild(String name, ModelPart part) {
        children.put(name, part);
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale; yScale = other.yScale; zScale = other.zScale;
        xRot = other.xRot; yRot = other.yRot; zRot = other.zRot;
        x = other.x; y = other.y; z = other.z;
    }

    /**
     * Zeroes position, rotation and scale; Minecraft instead restores the part's initial pose, so
     * a pivot set through at() is lost here.
     */
    public void resetPose() {
        setPos(0, 0, 0);
        setRotation(0, 0, 0);
        xScale = yScale = zScale = 1;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }
}
