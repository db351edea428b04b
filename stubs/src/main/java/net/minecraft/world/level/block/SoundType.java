// Stand-in for Minecraft 1.21.1: the sounds a block makes (resolved by id from the sound registry).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = new SoundType(1.0F, 1.0F, "intentionally_empty");
    public static final SoundType WOOD = new SoundType(1.0F, 1.0F, "block.wood");
    public static final SoundType GRAVEL = new SoundType(1.0F, 1.0F, "block.gravel");
    public static final SoundType GRASS = new SoundType(1.0F, 1.0F, "block.grass");
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, "block.stone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "block.metal");
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, "block.glass");
    public static final SoundType WOOL = new SoundType(1.0F, 1.0F, "block.wool");
    public static final SoundType SAND = new SoundType(1.0F, 1.0F, "block.sand");
    public static final SoundType SWEET_BERRY_BUSH = new SoundType(1.0F, 1.0F, "block.sweet_berry_bush");

    public final float volume;
    public final float pitch;
    private final String prefix;

    public SoundType(float volume, float pitch, String prefix) {
        this.volume = volume;
        this.pitch = pitch;
        this.prefix = prefix;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    /**
     * The game's SoundType holds five sound events passed to its constructor; this stub builds
     * each id from prefix and suffix, making an unregistered event when the registry lacks it.
     */
    private SoundEvent event(String suffix) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(prefix + suffix);
        SoundEvent e = BuiltInRegistries.SOUND_EVENT.get(id);
        return e != null ? e : SoundEvent.createVariableRangeEvent(id);
    }

    public SoundEvent getBreakSound() { return event(".break"); }

    public SoundEvent getStepSound() { return event(".step"); }

    public SoundEvent getPlaceSound() { return event(".place"); }

    public SoundEvent getHitSound() { return event(".hit"); }

    public SoundEvent getFallSound() { return event(".fall"); }
}
