// Stand-in for FML: the list of loaded mods.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return "minecraft".equals(modId) || "neoforge".equals(modId) || mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public int size() {
        return mods.size();
    }

    public void forEachModContainer(java.util.function.BiConsumer<String, ModContainer> action) {
        mods.forEach(action);
    }

    /** Host-only: registers a loaded mod. */
    public void addMod(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Host-only: every loaded mod container, in load order. */
    public List<ModContainer> getContainers() {
        return new ArrayList<>(mods.values());
    }

    /** Host-only: forgets all mods (tests that start the host again). */
    public void clear() {
        mods.clear();
    }
}
