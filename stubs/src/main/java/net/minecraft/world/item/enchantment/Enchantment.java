// Stand-in for Minecraft 1.21.1: an enchantment (data-driven registry entry).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final boolean curse;

    public Enchantment(Component description, int maxLevel, boolean curse) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    public boolean isCurse() {
        return curse;
    }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        // No colour is set here; the game styles curse names red and others gray.
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
