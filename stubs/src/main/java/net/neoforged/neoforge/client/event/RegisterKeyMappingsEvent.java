// Stand-in for NeoForge 21.1: mod-bus event where mods register their key mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    /** Stand-in: the real constructor takes the game Options, which keep the list. */
    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        MAPPINGS.add(key);
    }

    /** Host-only: every key mapping mods registered. */
    public static List<KeyMapping> mappings() {
        return Collections.unmodifiableList(MAPPINGS);
    }
}
