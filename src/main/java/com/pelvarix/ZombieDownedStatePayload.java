/*
 * Tells a client whether its player is downed and whether its actions are blocked, as two
 * booleans. The one-argument constructor ties both flags to the downed state.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Payload sent to client when a player's downed state changes.
 */
public record ZombieDownedStatePayload(boolean downed, boolean actionBlocked) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ZombieDownedStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "downed_state"));

    /**
     * Writes downed then actionBlocked; the reader reads them in the same order, so the
     * constructor arguments line up.
     */
    public static final StreamCodec<FriendlyByteBuf, ZombieDownedStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeBoolean(value.downed);
                buffer.writeBoolean(value.actionBlocked);
            },
            buffer -> new ZombieDownedStatePayload(buffer.readBoolean(), buffer.readBoolean())
    );

    /**
     * Constructor with default actionBlocked = downed.
     *
     * @param downed true if player is downed
     */
    public ZombieDownedStatePayload(boolean downed) {
        // Being downed blocks actions, and getting back up unblocks them.
        this(downed, downed);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
