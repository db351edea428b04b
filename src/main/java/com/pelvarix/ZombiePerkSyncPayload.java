/*
 * Carries a list of perk names in one custom packet, identified by the pelvarix perk_sync type.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombiePerkSyncPayload(List<String> perkNames) implements CustomPacketPayload {
	public static final Type<ZombiePerkSyncPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("pelvarix", "perk_sync"));

	/**
	 * Written as a count followed by each name as a UTF string. Reading rejects a count above 32
	 * and collects the names into an ArrayList.
	 */
	public static final StreamCodec<FriendlyByteBuf, ZombiePerkSyncPayload> STREAM_CODEC = StreamCodec.of(
		(buffer, payload) -> buffer.writeCollection(payload.perkNames(), FriendlyByteBuf::writeUtf),
		buffer -> new ZombiePerkSyncPayload(buffer.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 32), FriendlyByteBuf::readUtf))
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
