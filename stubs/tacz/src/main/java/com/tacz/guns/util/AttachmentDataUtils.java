// Stand-in for TaCZ: numbers of a gun as its attachments change them.
package com.tacz.guns.util;

import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.item.AttachmentItem;
import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.world.item.ItemStack;

public final class AttachmentDataUtils {
    private AttachmentDataUtils() {
    }

    /** The magazine size: the gun's, plus what an installed extended magazine adds. */
    public static int getAmmoCountWithAttachment(ItemStack gunStack, CommonGunIndex.GunData gunData) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null || gunData == null) {
            return 0;
        }
        CommonAttachmentIndex mag = AttachmentItem.getIndex(gun.getAttachment(null, gunStack, AttachmentType.EXTENDED_MAG));
        return gunData.getAmmoAmount() + (mag == null ? 0 : mag.getExtraAmmo());
    }
}
