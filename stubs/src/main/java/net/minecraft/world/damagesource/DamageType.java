// Stand-in for Minecraft 1.21.1: DamageType, the data of a kind of damage.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
