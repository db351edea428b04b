// Stand-in for NeoForge 21.1: registers payload types with their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The optional flag and the handler thread are carried into each copy but never reach the
 * registration, so neither has any effect here. In NeoForge, optional() lets a connection go ahead
 * when the other side lacks the payload, and executesOn(HandlerThread.NETWORK) runs the handler on
 * the network thread.
 */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, false, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, boolean optional, HandlerThread thread) {
        this.version = version;
        this.optional = optional;
        this.thread = thread;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(true, new NetworkRegistry.Registration<>(type, reader, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        NetworkRegistry.register(false, new NetworkRegistry.Registration<>(type, reader, handler, version));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        playToClient(type, reader, handler);
        return playToServer(type, reader, handler);
    }

    public PayloadRegistrar versioned(String version) {
        return new PayloadRegistrar(version, optional, thread);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, thread);
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, optional, thread);
    }
}
