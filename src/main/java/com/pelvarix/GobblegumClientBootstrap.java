/*
 * Client-only entry point that connects GobblegumClientHandler's methods to the event buses when
 * the mod loads on the client. Key mapping registration goes on the mod bus, and the input, tick,
 * container screen and render handlers go on the game bus.
 */
package com.pelvarix;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "pelvarix", dist = Dist.CLIENT)
public final class GobblegumClientBootstrap {
    public GobblegumClientBootstrap(IEventBus modEventBus) {
        modEventBus.addListener(GobblegumClientHandler::registerKeyMappings);

        // The keyboard, scroll and pre-tick handlers run at HIGHEST priority, so they run before
        // listeners of lower priority; the later handlers use the default priority.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GobblegumClientHandler::onKeyboardInput);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GobblegumClientHandler::onMouseScroll);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, GobblegumClientHandler::onClientTickPre);
        NeoForge.EVENT_BUS.addListener(GobblegumClientHandler::onClientTick);
        NeoForge.EVENT_BUS.addListener(GobblegumClientHandler::onContainerMousePressed);
        NeoForge.EVENT_BUS.addListener(GobblegumClientHandler::onContainerKeyPressed);
        NeoForge.EVENT_BUS.addListener(GobblegumClientHandler::onRenderGui);
        NeoForge.EVENT_BUS.addListener(GobblegumClientHandler::onRenderLevel);
    }
}
