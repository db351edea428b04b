/*
 * Network record carrying a player's whole gobblegum state from server to client. The compact
 * constructor turns null strings and lists into empty ones and clamps negative numbers, and the
 * stream codec writes and reads the fields in one fixed order.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GobblegumSyncPayload(
		String heldName,
		int activationsRemaining,
		List<TimerState> timers,
		boolean armsGraceReady,
		boolean temporalGiftPending,
		int temporalGiftActiveUntilRound,
		String obtainedName,
		String obtainedActivationText,
		String obtainedEffectText,
		int obtainedPopupTicks,
		String pendingMachineName,
		int pendingMachineTicks,
		int machineClaimsThisRound,
		int nextMachineCost
) implements CustomPacketPayload {
	/**
	 * Channel id under which both sides register this payload.
	 */
	public static final Type<GobblegumSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "gobblegum_sync"));

	public static final StreamCodec<FriendlyByteBuf, GobblegumSyncPayload> STREAM_CODEC = StreamCodec.of(GobblegumSyncPayload::encode, GobblegumSyncPayload::decode);

	/**
	 * Runs both when the server builds a payload and when decode builds one, so each receiver sees
	 * non-null strings and clamped numbers.
	 */
	public GobblegumSyncPayload {
		heldName = heldName == null ? "" : heldName;
		activationsRemaining = Math.max(0, activationsRemaining);
		// Copied, so later changes to the sender's list do not reach the payload.
		timers = timers == null ? List.of() : List.copyOf(timers);
		temporalGiftActiveUntilRound = Math.max(0, temporalGiftActiveUntilRound);
		obtainedName = obtainedName == null ? "" : obtainedName;
		obtainedActivationText = obtainedActivationText == null ? "" : obtainedActivationText;
		obtainedEffectText = obtainedEffectText == null ? "" : obtainedEffectText;
		obtainedPopupTicks = Math.max(0, obtainedPopupTicks);
		pendingMachineName = pendingMachineName == null ? "" : pendingMachineName;
		pendingMachineTicks = Math.max(0, pendingMachineTicks);
		machineClaimsThisRound = Math.max(0, machineClaimsThisRound);
		// Only nextMachineCost may be -1; lower values are raised to -1.
		nextMachineCost = Math.max(-1, nextMachineCost);
	}

	/**
	 * The write order must match decode field for field, or every later value is misread.
	 */
	private static void encode(FriendlyByteBuf buffer, GobblegumSyncPayload payload) {
		buffer.writeUtf(payload.heldName());
		buffer.writeVarInt(payload.activationsRemaining());
		// Written as a length prefix followed by ordinal and ticks pairs.
		buffer.writeCollection(payload.timers(), (timerBuffer, timer) -> {
			timerBuffer.writeVarInt(timer.typeOrdinal());
			timerBuffer.writeVarInt(timer.ticksRemaining());
		});
		buffer.writeBoolean(payload.armsGraceReady());
		buffer.writeBoolean(payload.temporalGiftPending());
		buffer.writeVarInt(payload.temporalGiftActiveUntilRound());
		buffer.writeUtf(payload.obtainedName());
		buffer.writeUtf(payload.obtainedActivationText());
		buffer.writeUtf(payload.obtainedEffectText());
		buffer.writeVarInt(payload.obtainedPopupTicks());
		buffer.writeUtf(payload.pendingMachineName());
		buffer.writeVarInt(payload.pendingMachineTicks());
		buffer.writeVarInt(payload.machineClaimsThisRound());
		// Sent as a fixed four-byte int, unlike the other counters, since this value can be -1.
		buffer.writeInt(payload.nextMachineCost());
	}

	private static GobblegumSyncPayload decode(FriendlyByteBuf buffer) {
		return new GobblegumSyncPayload(
				buffer.readUtf(),
				buffer.readVarInt(),
				buffer.readCollection(
						FriendlyByteBuf.limitValue(ArrayList::new, 64),
						timerBuffer -> new TimerState(timerBuffer.readVarInt(), timerBuffer.readVarInt())
				),
				buffer.readBoolean(),
				buffer.readBoolean(),
				buffer.readVarInt(),
				buffer.readUtf(),
				buffer.readUtf(),
				buffer.readUtf(),
				buffer.readVarInt(),
				buffer.readUtf(),
				buffer.readVarInt(),
				buffer.readVarInt(),
				buffer.readInt()
		);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The ordinal indexes GobblegumType.values(); for counter-type gums ticksRemaining holds a
	 * count rather than ticks.
	 */
	public record TimerState(int typeOrdinal, int ticksRemaining) {
	}
}
