// Stand-in for Minecraft 1.21.1: keys of the vanilla enchantments (registered into the ENCHANTMENT registry here).
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    private static final Map<ResourceKey<Enchantment>, Enchantment> VALUES = new LinkedHashMap<>();

    public static final ResourceKey<Enchantment> PROTECTION = key("protection", 4, false);
    public static final ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection", 4, false);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling", 4, false);
    public static final ResourceKey<Enchantment> BLAST_PROTECTION = key("blast_protection", 4, false);
    public static final ResourceKey<Enchantment> PROJECTILE_PROTECTION = key("projectile_protection", 4, false);
    public static final ResourceKey<Enchantment> THORNS = key("thorns", 3, false);
    public static final ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse", 1, true);
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness", 5, false);
    public static final ResourceKey<Enchantment> SMITE = key("smite", 5, false);
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback", 2, false);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect", 2, false);
    public static final ResourceKey<Enchantment> LOOTING = key("looting", 3, false);
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency", 5, false);
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking", 3, false);
    public static final ResourceKey<Enchantment> POWER = key("power", 5, false);
    public static final ResourceKey<Enchantment> PUNCH = key("punch", 2, false);
    public static final ResourceKey<Enchantment> FLAME = key("flame", 1, false);
    public static final ResourceKey<Enchantment> INFINITY = key("infinity", 1, false);
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty", 3, false);
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge", 3, false);
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot", 1, false);
    public static final ResourceKey<Enchantment> PIERCING = key("piercing", 4, false);
    public static final ResourceKey<Enchantment> MENDING = key("mending", 1, false);
    public static final ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse", 1, true);

    static {
        // Loading this class builds and registers enchantment values; the game's class holds only
        // keys and registers nothing.
        bootstrap();
    }

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name, int maxLevel, boolean curse) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        // The max level and curse flag are fixed here, while the game loads each enchantment from
        // data-pack JSON into the registry.
        VALUES.put(key, new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel, curse));
        return key;
    }

    /** Host-only: puts the vanilla enchantments into the ENCHANTMENT registry if the host has one and it lacks them. */
    public static void bootstrap() {
        try {
            Registry<Enchantment> registry = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                    .registryOrThrow(Registries.ENCHANTMENT);
            for (Map.Entry<ResourceKey<Enchantment>, Enchantment> e : VALUES.entrySet()) {
                if (!registry.containsKey(e.getKey().location())) {
                    Registry.register(registry, e.getKey().location(), e.getValue());
                }
            }
        } catch (RuntimeException ignored) {
            // the host has no enchantment registry yet
        }
    }
}
