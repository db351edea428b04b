// Stand-in for NeoForge 21.1: the table of registered payload types, codecs and handlers per direction.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    /** One registered payload: its codec and its handler on the receiving side. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toClient, Registration<T> registration) {
        Map<ResourceLocation, Registration<?>> map = toClient ? TO_CLIENT : TO_SERVER;
        ResourceLocation id = registration.type().id();
        if (map.containsKey(id)) {
            throw new IllegalArgumentException("Payload " + id + " is already registered for " + (toClient ? "clientbound" : "serverbound"));
        }
        map.put(id, registration);
    }

    /** Host-only: the registration for a payload id going to the client (toClient) or the server; null if none. */
    public static Registration<?> get(boolean toClient, ResourceLocation id) {
        return (toClient ? TO_CLIENT : TO_SERVER).get(id);
    }

    /** Host-only: forgets all registrations (a fresh start in tests). */
    public static void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }
}
