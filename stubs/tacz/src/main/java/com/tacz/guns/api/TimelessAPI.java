// Stand-in for TaCZ: look-ups in the gun and attachment indexes, and the client's gun display.
package com.tacz.guns.api;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.client.resource.GunDisplay;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.index.CommonIndexes;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TimelessAPI {
    private TimelessAPI() {
    }

    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.ofNullable(CommonIndexes.GUNS.get(gunId));
    }

    public static Optional<CommonAttachmentIndex> getCommonAttachmentIndex(ResourceLocation attachmentId) {
        return Optional.ofNullable(CommonIndexes.ATTACHMENTS.get(attachmentId));
    }

    public static Set<Map.Entry<ResourceLocation, CommonAttachmentIndex>> getAllCommonAttachmentIndex() {
        return CommonIndexes.ATTACHMENTS.entrySet();
    }

    /** The client's display of the gun in the stack (its animation state machine), if it is a gun of the index. */
    public static Optional<GunDisplay> getGunDisplay(ItemStack stack) {
        IGun gun = IGun.getIGunOrNull(stack);
        return gun == null || !CommonIndexes.GUNS.containsKey(gun.getGunId(stack))
                ? Optional.empty() : Optional.of(GunDisplay.of(gun.getGunId(stack)));
    }
}
