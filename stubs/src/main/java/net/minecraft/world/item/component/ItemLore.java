// Stand-in for Minecraft 1.21.1: the lore item component (extra tooltip lines).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final int MAX_LINES = 256;
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore(List<Component> lines) {
        this(List.copyOf(lines), List.copyOf(lines));
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> next = new ArrayList<>(lines);
        next.add(line);
        return new ItemLore(next);
    }

    @Override
    public boolean equals(Object o) {
        // Only plain text is compared, so lines that differ only in style count as equal, unlike
        // the game's record equality.
        if (!(o instanceof ItemLore other) || other.lines.size() != lines.size()) {
            return false;
        }
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).getString().equals(other.lines.get(i).getString())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (Component line : lines) {
            h = 31 * h + line.getString().hashCode();
        }
        return h;
    }
}
