// Stand-in for TaCZ: one gun of the gun index, read from data/tacz/index/guns/<id>.json.
package com.tacz.guns.resource.index;

import com.google.gson.JsonObject;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.api.item.gun.FireMode;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CommonGunIndex {
    private final GunData data;
    private final IndexPojo pojo;

    CommonGunIndex(JsonObject json) {
        this.pojo = new IndexPojo(json);
        this.data = new GunData(json);
    }

    public GunData getGunData() {
        return data;
    }

    public IndexPojo getPojo() {
        return pojo;
    }

    /** The numbers of a gun: magazine, fire interval (ms), damage, reload and put-away times (ms), modes, slots. */
    public static final class GunData {
        private final int ammoAmount;
        private final long shootInterval;
        private final float damage;
        private final long reloadTime;
        private final long putAwayTime;
        private final List<FireMode> fireModes = new ArrayList<>();
        private final List<AttachmentType> allowedAttachments = new ArrayList<>();

        GunData(JsonObject json) {
            ammoAmount = json.get("ammo_amount").getAsInt();
            shootInterval = json.get("shoot_interval").getAsLong();
            damage = json.get("damage").getAsFloat();
            reloadTime = json.get("reload_time").getAsLong();
            putAwayTime = json.get("put_away_time").getAsLong();
            json.getAsJsonArray("fire_modes").forEach(e -> fireModes.add(FireMode.valueOf(e.getAsString())));
            json.getAsJsonArray("allow_attachments").forEach(e -> allowedAttachments.add(AttachmentType.valueOf(e.getAsString())));
        }

        public int getAmmoAmount() {
            return ammoAmount;
        }

        /** Milliseconds between two shots; the same for every mode and shooter here. */
        public long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gun) {
            // The interval is read from the file as a fixed number of milliseconds, whereas TaCZ
            // works it out from the gun's rounds per minute.
            return shootInterval;
        }

        public float getDamage() {
            return damage;
        }

        public long getReloadTime() {
            return reloadTime;
        }

        public long getPutAwayTime() {
            return putAwayTime;
        }

        public List<FireMode> getFireModes() {
            return fireModes;
        }

        public boolean allows(AttachmentType type) {
            return allowedAttachments.contains(type);
        }
    }
}
