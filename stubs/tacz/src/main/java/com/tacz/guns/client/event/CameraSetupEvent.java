// Stand-in for TaCZ: the camera's kick when the local player fires (pitch up, a little yaw).
package com.tacz.guns.client.event;

import com.tacz.guns.resource.index.CommonGunIndex;
import net.minecraft.client.player.LocalPlayer;

public final class CameraSetupEvent {
    /** The last pitch kick given, in degrees. */
    public static float lastPitchRecoil;

    private CameraSetupEvent() {
    }

    public static void initialCameraRecoil(LocalPlayer player, CommonGunIndex.GunData gunData) {
        float strength = gunData.getDamage() * 0.25F;
        float yawRecoil = strength * 0.2F;
        float spread = (player.getRandom().nextFloat() - 0.5F) * 0.1F;
        float pitchRecoil = strength + spread;
        lastPitchRecoil = pitchRecoil;
        player.setXRot(player.getXRot() - pitchRecoil);
        player.setYRot(player.getYRot() + yawRecoil);
    }
}
