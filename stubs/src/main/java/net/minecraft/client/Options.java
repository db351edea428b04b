// Stand-in for Minecraft 1.21.1: the client options (key bindings, volumes, GUI scale...).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Holds the client's key mappings and a few option values in memory only. There are fewer key
 * mappings than the game lists, and keyMappings also takes in those registered by mods through
 * hostAddMappings.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.KEY_W, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.KEY_A, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.KEY_S, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.KEY_D, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.KEY_SPACE, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", InputConstants.KEY_LCONTROL, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.KEY_F, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.KEY_Q, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.KEY_T, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.KEY_TAB, "key.categories.multiplayer");
    public final KeyMapping keyCommand = new KeyMapping("key.command", 47, "key.categories.multiplayer");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", InputConstants.KEY_F5, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public KeyMapping[] keyMappings;
    public boolean hideGui;
    private final Map<SoundSource, OptionInstance<Double>> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>("options.forceUnicodeFont", false);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);

    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, "key.categories.inventory");
        }
        KeyMapping[] base = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyDrop,
                keyInventory, keyChat, keyPlayerList, keyPickItem, keyCommand, keyTogglePerspective, keySwapOffhand};
        keyMappings = new KeyMapping[base.length + 9];
        System.arraycopy(base, 0, keyMappings, 0, base.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, base.length, 9);
        for (SoundSource s : SoundSource.values()) volumes.put(s, new OptionInstance<>("soundCategory." + s.getName(), 1.0));
    }

    /** Host-only: adds key mappings registered by mods (RegisterKeyMappingsEvent) that are not listed yet. */
    public void hostAddMappings(java.util.Collection<KeyMapping> added) {
        java.util.List<KeyMapping> all = new java.util.ArrayList<>(java.util.Arrays.asList(keyMappings));
        for (KeyMapping m : added) if (!all.contains(m)) all.add(m);
        keyMappings = all.toArray(new KeyMapping[0]);
    }

    /**
     * Reads options.txt in the game folder, as the game does at start; here only its key bindings (key_<name>:<key>).
     * A line naming an unknown key is skipped with a log line, as the game skips a bad option.
     */
    public void load() {
        hostAddMappings(RegisterKeyMappingsEvent.mappings());
        Path file = FMLPaths.GAMEDIR.get().resolve("options.txt");
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                for (KeyMapping m : keyMappings) {
                    if (!m.getName().equals(line.substring(4, colon))) continue;
                    try {
                        m.setKey(InputConstants.getKey(line.substring(colon + 1).trim()));
                    } catch (IllegalArgumentException e) {
                        System.err.println("Skipping bad option: " + line);
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is thrown here, whereas the game logs it and goes on with its
            // defaults.
            throw new UncheckedIOException(e);
        }
    }

    public float getSoundSourceVolume(SoundSource source) {
        return volumes.get(source).get().floatValue();
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return volumes.get(source);
    }

    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Boolean> bobView() { return bobView; }
}
