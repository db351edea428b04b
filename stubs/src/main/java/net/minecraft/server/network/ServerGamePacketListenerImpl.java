// Stand-in for Minecraft 1.21.1: a player's connection; packets sent to the client are recorded and applied.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    /** Host: receives every packet sent to a player's client (the launcher's client may apply them). */
    public static BiConsumer<ServerPlayer, Packet<?>> clientSink = (player, packet) -> { };

    public ServerPlayer player;
    private final MinecraftServer server;
    /** Host: the packets sent on this connection, in order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (sentPackets.size() > 256) {
            sentPackets.remove(0);
        }
        // The client answers a carried-item packet by selecting that hotbar slot; the server then sees it selected.
        if (packet instanceof ClientboundSetCarriedItemPacket carried) {
            player.getInventory().selected = carried.getSlot();
        }
        clientSink.accept(player, packet);
    }

    /** Host: a teleport the client has not yet taken (the client then takes the server's position and rotation). */
    public boolean hostTeleportPending;

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        // An absolute teleport stops the player, as the client takes it.
        player.setDeltaMovement(Vec3.ZERO);
        hostTeleportPending = true;
    }

    public void disconnect(Component reason) {
        server.getPlayerList().remove(player);
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
