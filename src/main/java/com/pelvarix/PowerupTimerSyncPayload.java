/*
 * Carries the five timed-powerup durations as tick counts under the pelvarix:powerup_timer_sync
 * payload type, each encoded as a VarInt.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client snapshot of powerup timers, in ticks. */
public record PowerupTimerSyncPayload(int instaKillTicks, int doublePointsTicks, int fireSaleTicks,
    int deathMachineTicks, int infiniteAmmoTicks) implements CustomPacketPayload
{
  public static final Type<PowerupTimerSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "powerup_timer_sync"));
  /**
   * The write order must match the constructor argument order the reader uses: insta-kill, double
   * points, fire sale, death machine, infinite ammo.
   */
  public static final StreamCodec<FriendlyByteBuf, PowerupTimerSyncPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) ->
  {
    // Negative counts are sent as 0; the reader accepts whatever arrives without clamping again.
    buffer.writeVarInt(Math.max(0, payload.instaKillTicks()));
    buffer.writeVarInt(Math.max(0, payload.doublePointsTicks()));
    buffer.writeVarInt(Math.max(0, payload.fireSaleTicks()));
    buffer.writeVarInt(Math.max(0, payload.deathMachineTicks()));
    buffer.writeVarInt(Math.max(0, payload.infiniteAmmoTicks()));
  }, buffer -> new PowerupTimerSyncPayload(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

  @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
