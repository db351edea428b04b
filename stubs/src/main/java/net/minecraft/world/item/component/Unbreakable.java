// Stand-in for Minecraft 1.21.1: the unbreakable item component.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
    public Unbreakable withTooltip(boolean show) {
        return new Unbreakable(show);
    }
}
