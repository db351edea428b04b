// Stand-in for TaCZ: how a gun shows on the client; here its animation state machine, one per gun id.
package com.tacz.guns.client.resource;

import com.tacz.guns.api.client.animation.statemachine.AnimationStateMachine;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class GunDisplay {
    private static final Map<ResourceLocation, GunDisplay> DISPLAYS = new HashMap<>();
    private final AnimationStateMachine stateMachine = new AnimationStateMachine();

    public static synchronized GunDisplay of(ResourceLocation gunId) {
        return DISPLAYS.computeIfAbsent(gunId, id -> new GunDisplay());
    }

    public AnimationStateMachine getAnimationStateMachine() {
        return stateMachine;
    }
}
