/*
 * Network payload carrying a list of wall-buy summaries: frame UUID, weapon cost and item name, an
 * ammo flag, and ammo cost and item name. Each entry's six fields are written in a fixed order and
 * read back in that same order into WallBuyInfo records.
 */
package com.pelvarix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ZombieWallBuyPayload(List<ZombieWallBuyPayload.WallBuyInfo> wallBuys) implements CustomPacketPayload {
    /**
     * The identifier under which both sides register and route this payload.
     */
    public static final CustomPacketPayload.Type<ZombieWallBuyPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pelvarix", "wallbuy_sync"));

    /**
     * writeCollection prefixes the list with its size; on reading, limitValue rejects any size
     * above 200, so larger lists fail to decode.
     */
    public static final StreamCodec<FriendlyByteBuf, ZombieWallBuyPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> {
                        // This field order must match the reader's constructor order exactly;
                        // reordering either side would shift every field read after the change.
                        buf.writeCollection(value.wallBuys(), (b, w) -> {
                            b.writeUtf(w.frameUUID());
                            b.writeInt(w.weaponCost());
                            b.writeUtf(w.weaponItemName());
                            b.writeBoolean(w.hasAmmo());
                            b.writeInt(w.ammoCost());
                            b.writeUtf(w.ammoItemName());
                        });
                    },
                    buf -> new ZombieWallBuyPayload(
                            buf.readCollection(FriendlyByteBuf.limitValue(ArrayList::new, 200),
                                    b -> new WallBuyInfo(
                                            b.readUtf(),
                                            b.readInt(),
                                            b.readUtf(),
                                            b.readBoolean(),
                                            b.readInt(),
                                            b.readUtf()
                                    ))
                    )
            );

    /**
     * Returns the shared TYPE so the network layer can pair this payload with its codec.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The strings are written with writeUtf and read with the default readUtf length limit.
     */
    public record WallBuyInfo(String frameUUID, int weaponCost, String weaponItemName, boolean hasAmmo, int ammoCost, String ammoItemName) {
    }
}
