// Stand-in for Minecraft 1.21.1: the enchantments item component (enchantment holder -> level).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), true);
    private final Map<Holder<Enchantment>, Integer> enchantments;
    private final boolean showInTooltip;

    /**
     * Levels are not range-checked here, unlike the game, whose constructor rejects any level
     * outside 0 to 255.
     */
    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments, boolean showInTooltip) {
        this.enchantments = enchantments;
        this.showInTooltip = showInTooltip;
    }

    public ItemEnchantments withTooltip(boolean show) {
        return new ItemEnchantments(enchantments, show);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        Integer level = enchantments.get(enchantment);
        // Without an exact holder match, an entry with an equal registry key still counts here;
        // the game looks up only the holder itself.
        if (level == null) {
            for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
                if (sameKey(e.getKey(), enchantment)) {
                    return e.getValue();
                }
            }
            return 0;
        }
        return level;
    }

    private static boolean sameKey(Holder<Enchantment> a, Holder<Enchantment> b) {
        return a.unwrapKey().isPresent() && a.unwrapKey().equals(b.unwrapKey());
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        return Collections.unmodifiableMap(enchantments).entrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    public boolean showInTooltip() {
        return showInTooltip;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ItemEnchantments other) || other.showInTooltip != showInTooltip || other.size() != size()) {
            return false;
        }
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
            if (other.getLevel(e.getKey()) != e.getValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = showInTooltip ? 1 : 0;
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) {
            h += e.getKey().unwrapKey().map(Object::hashCode).orElse(0) ^ e.getValue();
        }
        return h;
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + enchantments + ", showInTooltip=" + showInTooltip + "}";
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        private boolean showInTooltip;

        public Mutable(ItemEnchantments from) {
            enchantments.putAll(from.enchantments);
            showInTooltip = from.showInTooltip;
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            enchantments.keySet().removeIf(h -> sameKey(h, enchantment));
            if (level > 0) {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) {
                set(enchantment, Math.max(getLevel(enchantment), level));
            }
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return toImmutable().getLevel(enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public void removeIf(java.util.function.Predicate<Holder<Enchantment>> predicate) {
            enchantments.keySet().removeIf(predicate);
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(Collections.unmodifiableMap(new LinkedHashMap<>(enchantments)), showInTooltip);
        }
    }
}
