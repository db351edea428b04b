// Stand-in for Minecraft 1.21.1: a weapon that shoots ammunition (bow, crossbow).
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> ARROW_ONLY = stack -> stack.getItem() instanceof ArrowItem;
    public static final Predicate<ItemStack> ARROW_OR_FIREWORK = ARROW_ONLY;

    public ProjectileWeaponItem(Properties properties) {
        super(properties);
    }

    public Predicate<ItemStack> getSupportedHeldProjectiles() {
        return getAllSupportedProjectiles();
    }

    public abstract Predicate<ItemStack> getAllSupportedProjectiles();

    public abstract int getDefaultProjectileRange();

    /** NeoForge: the ammunition used when a creative player has none. */
    public ItemStack getDefaultCreativeAmmo(Player player, ItemStack projectileWeaponItem) {
        return Items.ARROW.getDefaultInstance();
    }

    @Override
    public int getEnchantmentValue() {
        return 1;
    }
}
