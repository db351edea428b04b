// Stand-in for Minecraft 1.21.1: plays sound instances through the sound engine.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        // The delay is ignored and the sound plays at once, while the game waits the given ticks
        // first.
        soundEngine.play(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void stop(SoundInstance sound) {
        soundEngine.stop(sound);
    }

    public void stop() {
        soundEngine.stopAll();
    }

    public void tick(boolean paused) {
        soundEngine.tick(paused);
    }

    /** Host-only: the engine behind this manager. */
    public SoundEngine engine() {
        return soundEngine;
    }
}
