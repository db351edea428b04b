// Stand-in for TaCZ: one attachment of the attachment index, read from data/tacz/index/attachments/<id>.json.
package com.tacz.guns.resource.index;

import com.google.gson.JsonObject;
import com.tacz.guns.api.item.attachment.AttachmentType;

public final class CommonAttachmentIndex {
    private final AttachmentType type;
    private final int extraAmmo;
    private final IndexPojo pojo;

    CommonAttachmentIndex(JsonObject json) {
        this.type = AttachmentType.valueOf(json.get("type").getAsString());
        this.extraAmmo = json.has("extra_ammo") ? json.get("extra_ammo").getAsInt() : 0;
        this.pojo = new IndexPojo(json);
    }

    public AttachmentType getType() {
        return type;
    }

    /** Rounds this attachment adds to the magazine (extended magazines). */
    public int getExtraAmmo() {
        return extraAmmo;
    }

    public IndexPojo getPojo() {
        return pojo;
    }
}
