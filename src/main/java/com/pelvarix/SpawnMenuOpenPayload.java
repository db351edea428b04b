package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: opens the spawn composition menu for one map. Carries every selectable enemy
 * (the two mod enemies, then the registry's non-MISC entity types) plus the round settings the
 * menu previews. The entry list covers the whole entity registry, so it is written with a count.
 */
public record SpawnMenuOpenPayload(String mapName,
                                   List<Entry> entries,
                                   int previewRound,
                                   boolean hellhoundRoundsEnabled,
                                   int hellhoundFirstRound,
                                   int hellhoundRoundInterval,
                                   double hellhoundSpeed,
                                   double hellhoundRoundPopulationMultiplier,
                                   double zombieSpawnAmountMultiplier,
                                   double zombieSpawnRateMultiplier,
                                   double zombieSpeedMultiplier) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpawnMenuOpenPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "spawn_menu_open"));

    public static final StreamCodec<FriendlyByteBuf, SpawnMenuOpenPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> {
                        buf.writeUtf(pkt.mapName());
                        buf.writeCollection(pkt.entries(), (b, e) -> e.write(b));
                        buf.writeVarInt(pkt.previewRound());
                        buf.writeBoolean(pkt.hellhoundRoundsEnabled());
                        buf.writeVarInt(pkt.hellhoundFirstRound());
                        buf.writeVarInt(pkt.hellhoundRoundInterval());
                        buf.writeDouble(pkt.hellhoundSpeed());
                        buf.writeDouble(pkt.hellhoundRoundPopulationMultiplier());
                        buf.writeDouble(pkt.zombieSpawnAmountMultiplier());
                        buf.writeDouble(pkt.zombieSpawnRateMultiplier());
                        buf.writeDouble(pkt.zombieSpeedMultiplier());
                    },
                    buf -> new SpawnMenuOpenPayload(
                            buf.readUtf(),
                            buf.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 8192), Entry::read),
                            buf.readVarInt(),
                            buf.readBoolean(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble())
            );

    /**
     * A null map name becomes empty and a null list becomes empty; any other list is copied as
     * immutable.
     */
    public SpawnMenuOpenPayload {
        mapName = mapName == null ? "" : mapName;
        entries = entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * One menu row: the enemy id, its shown name, and the spawn weight and stat settings stored for
     * it on the map (or the defaults when the map has none).
     */
    public record Entry(String entityId,
                        String displayName,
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
            buf.writeUtf(displayName == null ? entityId : displayName);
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
            return new Entry(buf.readUtf(), buf.readUtf(), buf.readBoolean(), buf.readDouble(),
                    buf.readDouble(), buf.readVarInt(), buf.readBoolean(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble());
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
