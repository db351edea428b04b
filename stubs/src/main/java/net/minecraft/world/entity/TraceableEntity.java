// Stand-in for Minecraft 1.21.1: TraceableEntity, an entity that remembers who made it.
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
