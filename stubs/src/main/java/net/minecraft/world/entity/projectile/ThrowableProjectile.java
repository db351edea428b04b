// Stand-in for Minecraft 1.21.1: ThrowableProjectile, a thrown projectile with gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ(), level);
        setOwner(shooter);
    }
    @Override protected double getDefaultGravity() { return 0.03; }
    /**
     * In Minecraft throwables use 0.8 drag in water; here moveAndHit always uses 0.99.
     */
    @Override protected void entityTick() { moveAndHit(isNoGravity() ? 0.0 : getDefaultGravity()); }
}
