// Stand-in for Minecraft 1.21.1: OwnableEntity, an entity with an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
    Entity getOwner();
}
