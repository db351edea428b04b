// Stand-in for Minecraft 1.21.1: NeutralMob, a mob that gets angry at whoever hurts it.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    int getRemainingPersistentAngerTime();
    void setRemainingPersistentAngerTime(int ticks);
    UUID getPersistentAngerTarget();
    void setPersistentAngerTarget(UUID target);
    void startPersistentAngerTimer();
    default boolean isAngry() { return getRemainingPersistentAngerTime() > 0; }
    default void stopBeingAngry() { setRemainingPersistentAngerTime(0); setPersistentAngerTarget(null); }
}
