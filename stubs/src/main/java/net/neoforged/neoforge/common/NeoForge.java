// Stand-in for NeoForge 21.1: holder of the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public class NeoForge {
    /**
     * Posting works at once, unlike NeoForge, whose bus starts shut down.
     */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .setExceptionHandler((bus, event, listeners, index, throwable) ->
                    System.err.println("Exception on the game bus for " + event.getClass().getName() + ": " + throwable))
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType + " is a mod-bus event and cannot be used on the game bus");
                }
            })
            .build();
}
