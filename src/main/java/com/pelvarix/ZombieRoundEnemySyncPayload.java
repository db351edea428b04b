/*
 * Sends a list of entity UUIDs as a custom payload under "pelvarix:round_enemy_sync". The codec
 * writes a count and then each UUID. On reading, it rebuilds the list through the canonical
 * constructor, which turns it into an immutable copy.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieRoundEnemySyncPayload(List<UUID> enemyIds) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieRoundEnemySyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "round_enemy_sync"));

    /**
     * When reading, a count above 4096 is rejected before any UUID is parsed, so a bad length
     * prefix cannot force a huge allocation.
     */
    public static final StreamCodec<FriendlyByteBuf, ZombieRoundEnemySyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeCollection(payload.enemyIds(), (buf, id) -> buf.writeUUID(id)),
                    buffer -> new ZombieRoundEnemySyncPayload(buffer.readCollection(
                            FriendlyByteBuf.limitValue(ArrayList::new, 4096),
                            buf -> buf.readUUID()
                    ))
            );

    /**
     * A null list becomes empty, and any other list is copied as unmodifiable, so later edits to
     * the caller's list leave the payload unchanged.
     */
    public ZombieRoundEnemySyncPayload {
        enemyIds = enemyIds == null ? List.of() : List.copyOf(enemyIds);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
