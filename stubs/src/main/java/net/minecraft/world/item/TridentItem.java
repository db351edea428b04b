// Stand-in for Minecraft 1.21.1: a trident.
package net.minecraft.world.item;

/**
 * Has none of vanilla's use-and-throw overrides.
 */
public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }
}
