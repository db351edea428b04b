// Stand-in for FML: the container of a Java mod, owning the mod's event bus.
package net.neoforged.fml.javafmlmod;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;

public class FMLModContainer extends ModContainer {
    private final IEventBus eventBus;

    /** Host-only: creates the container and its mod bus and adds it to ModList. */
    public FMLModContainer(String modId) {
        super(modId);
        this.eventBus = BusBuilder.builder()
                .setExceptionHandler((bus, event, listeners, index, throwable) ->
                        System.err.println("[" + modId + "] exception on mod bus for " + event.getClass().getName() + ": " + throwable))
                .markerType(IModBusEvent.class)
                .allowPerPhasePost()
                .build();
        ModList.get().addMod(this);
    }

    @Override
    public IEventBus getEventBus() {
        return eventBus;
    }
}
