// Stand-in for TaCZ: how a gun shows on the client; here its animation state machine (the reload plays the gun's reload time), one per gun id.
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.statemachine.AnimationStateMachine;
import com.tacz.guns.resource.index.CommonIndexes;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class GunDisplay {
    private static final Map<ResourceLocation, GunDisplay> DISPLAYS = new HashMap<>();
    private final AnimationStateMachine stateMachine;

    private GunDisplay(float reloadSeconds) {
        stateMachine = new AnimationStateMachine(Map.of("reload", reloadSeconds));
    }

    public static synchronized GunDisplay of(ResourceLocation gunId) {
        return DISPLAYS.computeIfAbsent(gunId, id -> new GunDisplay(CommonIndexes.GUNS.get(id).getGunData().getReloadTime() / 1000.0F));
    }

    public AnimationStateMachine getAnimationStateMachine() {
        return stateMachine;
    }
}
