// Stand-in for TaCZ: the client asks the server to shoot, reload or strike with the held gun.
package com.tacz.guns.network;

import com.tacz.guns.api.entity.IGunOperator;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GunActionPayload(int action) implements CustomPacketPayload {
    public static final int SHOOT = 0;
    public static final int RELOAD = 1;
    public static final int MELEE = 2;
    public static final Type<GunActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "gun_action"));
    public static final StreamCodec<FriendlyByteBuf, GunActionPayload> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.<GunActionPayload>map(GunActionPayload::new, GunActionPayload::action).cast();

    @Override
    public Type<GunActionPayload> type() {
        return TYPE;
    }

    public static void handle(GunActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            IGunOperator operator = IGunOperator.fromLivingEntity(player);
            switch (payload.action()) {
                case SHOOT -> operator.shoot();
                case RELOAD -> operator.reload();
                default -> operator.melee();
            }
        }
    }
}
