// Stand-in for Minecraft 1.21.1: a sound to be played by the client.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();

    boolean isLooping();

    Attenuation getAttenuation();

    enum Attenuation {
        NONE, LINEAR
    }
}
