// Stand-in for Minecraft 1.21.1: the sound engine; records played sounds through standin.Console.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import standin.Console;

public class SoundEngine {
    private final Library library = new Library();
    private final ChannelAccess channelAccess = new ChannelAccess(library, Runnable::run);
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        Minecraft mc = Minecraft.getInstance();
        String who = mc.player != null ? mc.player.getGameProfile().getName() : "";
        Console.show(who, "sound", sound.getLocation() + " (" + sound.getSource().getName() + ", volume "
                + sound.getVolume() + ", pitch " + sound.getPitch() + ")");
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public void stopAll() {
        playing.clear();
        channelAccess.clear();
    }

    public void tick(boolean paused) {
        // Forgets every sound each tick, so isActive is false from the next tick on, unlike the
        // game, which keeps a sound active until its channel stops.
        playing.clear();
        channelAccess.scheduleTick();
    }

    public ChannelAccess channelAccess() {
        return channelAccess;
    }
}
