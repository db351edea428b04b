// Stand-in for Minecraft 1.21.1: something that handles packets.
package net.minecraft.network;

public interface PacketListener {
}
