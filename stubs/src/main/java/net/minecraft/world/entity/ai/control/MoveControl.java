// Stand-in for Minecraft 1.21.1: MoveControl, steps a mob toward a wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ, speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) { this.mob = mob; }
    public boolean hasWanted() { return hasWanted; }
    public double getSpeedModifier() { return speedModifier; }
    public void setWantedPosition(double x, double y, double z, double speed) { wantedX = x; wantedY = y; wantedZ = z; speedModifier = speed; hasWanted = true; }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
    /**
     * Empty here, whereas the game's makes the mob strafe.
     */
    public void strafe(float forward, float right) { }
    public void tick() {
        // As the game's, once per wanted position: the mob steps toward it in this tick only.
        if (!hasWanted) return;
        hasWanted = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = Math.min(dist, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier);
        if (dist < 1.0E-3 || step <= 0) return;
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        // Moves the mob directly, whereas the game's sets its forward speed and makes it jump when
        // the wanted position is higher.
        mob.move(MoverType.SELF, new Vec3(dx / dist * step, 0, dz / dist * step));
    }
}
