/*
 * A custom network payload carrying Trial status: the objective text, progress and target, seconds
 * left, reward tier, stage, paused ticks, four tier percentages and a station flag. STREAM_CODEC
 * writes and reads all twelve fields in one fixed order. Two shorter constructors fill the later
 * fields with defaults.
 */
package com.pelvarix;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TrialSyncPayload(String objective, int progress, int target, int secondsLeft,
                               int rewardTier, int stage, int pausedTicks,
                               int commonPercent, int rarePercent, int epicPercent,
                               int legendaryPercent, boolean stationInProgress) implements CustomPacketPayload {

   /**
    * Payload identifier pelvarix:trial_sync, which type() returns.
    */
   public static final Type<TrialSyncPayload> TYPE = new Type<>(
           ResourceLocation.fromNamespaceAndPath("pelvarix", "trial_sync"));

   public static final StreamCodec<FriendlyByteBuf, TrialSyncPayload> STREAM_CODEC = StreamCodec.of(
           (buf, p) -> {
              // The objective is capped at 120 characters on both ends, and a longer string fails
              // to encode. The reader below must read fields in exactly this order, so any field
              // added or moved needs the same change on both sides.
              buf.writeUtf(p.objective(), 120);
              // VarInts keep small non-negative numbers to one or two bytes, while a negative
              // value always takes five.
              buf.writeVarInt(p.progress());
              buf.writeVarInt(p.target());
              buf.writeVarInt(p.secondsLeft());
              buf.writeVarInt(p.rewardTier());
              buf.writeVarInt(p.stage());
              buf.writeVarInt(p.pausedTicks());
              buf.writeVarInt(p.commonPercent());
              buf.writeVarInt(p.rarePercent());
              buf.writeVarInt(p.epicPercent());
              buf.writeVarInt(p.legendaryPercent());
              buf.writeBoolean(p.stationInProgress());
           },
           buf -> new TrialSyncPayload(
                   buf.readUtf(120),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readVarInt(),
                   buf.readBoolean()
           )
   );

   public TrialSyncPayload(String objective, int progress, int target, int secondsLeft,
                           int rewardTier, int stage, int pausedTicks) {
      // Fills the percentages with 25, 50, 75 and 100 for common, rare, epic and legendary, and
      // marks no station in progress.
      this(objective, progress, target, secondsLeft, rewardTier, stage, pausedTicks, 25, 50, 75, 100, false);
   }

   public TrialSyncPayload(String objective, int progress, int target, int secondsLeft,
                           int rewardTier, int stage, int pausedTicks,
                           int commonPercent, int rarePercent, int epicPercent, int legendaryPercent) {
      // Keeps the given percentages and sets stationInProgress to false.
      this(objective, progress, target, secondsLeft, rewardTier, stage, pausedTicks,
              commonPercent, rarePercent, epicPercent, legendaryPercent, false);
   }

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }
}
