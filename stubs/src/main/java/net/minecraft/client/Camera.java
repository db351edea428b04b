// Stand-in for Minecraft 1.21.1: the camera, placed at its entity's eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private boolean initialized;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        // Minecraft, when detached, pulls the camera back behind the entity and turns it round if
        // mirrored; this stub ignores both flags and always places the camera at the eyes.
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0);
    }

    protected void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
        blockPosition.set(pos.x, pos.y, pos.z);
    }

    public Vec3 getPosition() { return position; }
    public BlockPos getBlockPosition() { return blockPosition; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Entity getEntity() { return entity; }
    public boolean isInitialized() { return initialized; }
    public boolean isDetached() { return detached; }

    public Vector3f getLookVector() {
        return new Vector3f(0, 0, -1).rotate(rotation);
    }
}
