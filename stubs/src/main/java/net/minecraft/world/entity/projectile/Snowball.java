// Stand-in for Minecraft 1.21.1: Snowball, a thrown snowball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) { super(type, level); }
    public Snowball(Level level, LivingEntity shooter) { super(EntityType.SNOWBALL, shooter, level); }
    public Snowball(Level level, double x, double y, double z) { super(EntityType.SNOWBALL, x, y, z, level); }
    @Override protected Item getDefaultItem() { return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.withDefaultNamespace("snowball")); }
    /**
     * Always deals 0 damage here; in Minecraft snowballs deal 3 to blazes.
     */
    @Override protected void onHitEntity(EntityHitResult hit) { hit.getEntity().hurt(damageSources().thrown(this, getOwner()), 0.0f); }
    @Override protected void onHit(HitResult hit) { super.onHit(hit); discard(); }
}
