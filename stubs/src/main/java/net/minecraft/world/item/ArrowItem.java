// Stand-in for Minecraft 1.21.1: an arrow (ammunition for bows and crossbows).
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
