package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: the spawn entries an operator saved in the spawn menu for one map. Unlike the
 * open payload's Entry, an entry here has no display name. The server clamps every value.
 */
public record SpawnMenuUpdatePayload(String mapName, List<Entry> entries) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpawnMenuUpdatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "spawn_menu_update"));

    /**
     * Decoding rejects a count above 8192 before reading any entries.
     */
    public static final StreamCodec<FriendlyByteBuf, SpawnMenuUpdatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.mapName());
                        buf.writeCollection(pkt.entries(), (b, e) -> e.write(b));
                    },
                    buf -> new SpawnMenuUpdatePayload(
                            buf.readUtf(),
                            buf.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 8192), Entry::read))
            );

    /**
     * A null map name becomes empty and a null list becomes empty; any other list is copied as
     * immutable.
     */
    public SpawnMenuUpdatePayload {
        mapName = mapName == null ? "" : mapName;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public record Entry(String entityId,
                        boolean enabled,
                        double startingWeight,
                        double weightPerRound,
                        int startingRound,
                        boolean useBaseStats,
                        double startSpeed,
                        double startHealth,
                        double startDamage,
                        double maxSpeed,
                        double maxHealth,
                        double maxDamage) {

        private void write(FriendlyByteBuf buf) {
            buf.writeUtf(entityId);
            buf.writeBoolean(enabled);
            buf.writeDouble(startingWeight);
            buf.writeDouble(weightPerRound);
            buf.writeVarInt(startingRound);
            buf.writeBoolean(useBaseStats);
            buf.writeDouble(startSpeed);
            buf.writeDouble(startHealth);
            buf.writeDouble(startDamage);
            buf.writeDouble(maxSpeed);
            buf.writeDouble(maxHealth);
            buf.writeDouble(maxDamage);
        }

        private static Entry read(FriendlyByteBuf buf) {
            return new Entry(buf.readUtf(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                    buf.readVarInt(), buf.readBoolean(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
