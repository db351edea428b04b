// Stand-in for Minecraft 1.21.1: ExperienceOrb, a ball of experience that nearby players collect.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot((float) (random.nextDouble() * 360.0));
        this.value = value;
    }
    /**
     * Unlike the game, this always spawns a new orb for each share instead of merging it into
     * nearby orbs.
     */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int v = getExperienceValue(amount);
            amount -= v;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }
    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int s : sizes) if (amount >= s) return s;
        return 1;
    }
    public int getValue() { return value; }
    @Override public void tick() { super.tick(); }
    /** Falls, drifts towards the nearest player within 8 blocks, and is collected on touch. */
    @Override protected void entityTick() {
        Player near = level().getNearestPlayer(this, 8.0);
        if (near != null) {
            Vec3 to = new Vec3(near.getX() - getX(), near.getY() + near.getEyeHeight() / 2.0 - getY(), near.getZ() - getZ());
            double closeness = 1.0 - to.length() / 8.0;
            setDeltaMovement(getDeltaMovement().add(to.normalize().scale(closeness * closeness * 0.1)));
        }
        applyPhysics();
        if (++age >= 6000) { discard(); return; }
        for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0), pl -> !pl.isSpectator())) {
            playerTouch(p);
            if (isRemoved()) return;
        }
    }
    /**
     * Unlike the game, there is no pickup delay, no Mending repair and no orb count: one touch
     * gives the whole value and removes the orb.
     */
    public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        player.giveExperiencePoints(value);
        discard();
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Age", (short) age); tag.putShort("Value", (short) value); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { age = tag.getShort("Age"); value = tag.getShort("Value"); }
}
