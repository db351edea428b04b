package com.pelvarix;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Sound events for the mod, created through a deferred register on the mod bus.
 */
public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "pelvarix");

    public static final DeferredHolder<SoundEvent, SoundEvent> ROUND_START =
            registerSound("roundstart");

    public static final DeferredHolder<SoundEvent, SoundEvent> ROUND_END =
            registerSound("roundend");

    public static final DeferredHolder<SoundEvent, SoundEvent> HELLHOUND =
            registerSound("hellhound");

    public static final DeferredHolder<SoundEvent, SoundEvent> MYSTERY_BOX =
            registerSound("mysterybox");

    public static final DeferredHolder<SoundEvent, SoundEvent> TEDDY_BEAR =
            registerSound("teddybear");

    private ModSounds() {
    }

    /**
     * The event's location is pelvarix:<soundId>, the same as its registry name. It must have a
     * matching entry in the mod's sounds.json to play anything. Being variable-range, its audible
     * distance scales with the volume it is played at.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerSound(String soundId) {
        return SOUNDS.register(soundId, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("pelvarix", soundId)
        ));
    }

    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
