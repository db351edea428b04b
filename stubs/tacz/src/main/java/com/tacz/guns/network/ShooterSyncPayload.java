// Stand-in for TaCZ: the server tells a player's client its gun state (reload state and time, aiming), as TaCZ syncs entity data.
package com.tacz.guns.network;

import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.entity.shooter.ShooterOperator;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ShooterSyncPayload(int reloadState, long reloadTimestamp, boolean aiming) implements CustomPacketPayload {
    public static final Type<ShooterSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tacz", "shooter_sync"));
    public static final StreamCodec<FriendlyByteBuf, ShooterSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.reloadState()).writeLong(payload.reloadTimestamp()).writeBoolean(payload.aiming()),
            buf -> new ShooterSyncPayload(buf.readVarInt(), buf.readLong(), buf.readBoolean()));

    @Override
    public Type<ShooterSyncPayload> type() {
        return TYPE;
    }

    public static void handle(ShooterSyncPayload payload, IPayloadContext context) {
        ShooterDataHolder data = ShooterOperator.of(context.player()).getDataHolder();
        data.reloadStateType = ReloadState.StateType.values()[payload.reloadState()];
        data.reloadTimestamp = payload.reloadTimestamp();
        data.isAiming = payload.aiming();
    }
}
