/*
 * Network payload carrying an entity id and a visibility flag, identified by the
 * "personal_drop_visibility" type. Its codec writes the id as a VarInt and then the boolean, and
 * reads them back in that same order.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PersonalDropVisibilityPayload(int entityId, boolean visible)
        implements CustomPacketPayload {
    public static final Type<PersonalDropVisibilityPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pelvarix", "personal_drop_visibility"));
    public static final StreamCodec<FriendlyByteBuf, PersonalDropVisibilityPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        buf.writeVarInt(value.entityId());
                        buf.writeBoolean(value.visible());
                    },
                    buf -> new PersonalDropVisibilityPayload(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
