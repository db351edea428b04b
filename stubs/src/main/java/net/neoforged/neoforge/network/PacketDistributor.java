// Stand-in for NeoForge 21.1: sends payloads; here each one is encoded with its codec, decoded and handed to the other side's handler.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(false, null, payload);
        for (CustomPacketPayload p : payloads) {
            send(false, null, p);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(true, player, payload);
        for (CustomPacketPayload p : payloads) {
            send(true, player, p);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send clientbound payloads without a running server");
        }
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /**
     * Unlike NeoForge, which writes payloads to a network connection, this stub encodes, decodes
     * and runs the receiver's handler within this call, on the calling thread.
     */
    private static void send(boolean toClient, ServerPlayer target, CustomPacketPayload payload) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.get(toClient, payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent to the " + (toClient ? "client" : "server"));
        }
        deliver(registration, toClient, target, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(NetworkRegistry.Registration<T> registration, boolean toClient, ServerPlayer target, CustomPacketPayload payload) {
        StreamCodec<? super FriendlyByteBuf, T> codec = registration.codec();
        FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(out, (T) payload);
        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.copiedBuffer(out));
        T decoded = codec.decode(in);
        if (in.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + in.readableBytes() + " unread bytes after decoding");
        }
        Player receiver = toClient ? clientPlayerFor(target) : serverPlayerForClient();
        // With no local receiver the payload is dropped silently, where NeoForge would still send
        // it over the connection.
        if (receiver == null) {
            return;
        }
        IPayloadHandler<T> handler = registration.handler();
        handler.handle(decoded, new Context(receiver, toClient));
    }

    /** The client's local player if it is the given server player's client; null if that player has no client here. */
    private static Player clientPlayerFor(ServerPlayer target) {
        Player local = Minecraft.getInstance().player;
        return local != null && target != null && local.getUUID().equals(target.getUUID()) ? local : null;
    }

    /** The server player of the local client; null if none. */
    private static Player serverPlayerForClient() {
        Player local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (local == null || server == null) {
            return null;
        }
        return server.getPlayerList().getPlayer(local.getUUID());
    }

    private record Context(Player player, boolean onClient) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (onClient) {
                sendToServer(payload);
            } else {
                sendToPlayer((ServerPlayer) player, payload);
            }
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueueWork(() -> {
                task.run();
                return null;
            });
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            // Runs the task at once and on this thread, unlike NeoForge, which queues it on the
            // receiving side's main thread.
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (RuntimeException e) {
                System.err.println("Failed to process a synchronized task of a payload: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
