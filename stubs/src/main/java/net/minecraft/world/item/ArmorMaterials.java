// Stand-in for Minecraft 1.21.1: the vanilla armour materials.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.Holder;

public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = of(1, 2, 3, 1, 15, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> CHAIN = of(1, 4, 5, 2, 12, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> IRON = of(2, 5, 6, 2, 9, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> GOLD = of(1, 3, 5, 2, 25, 0.0F, 0.0F);
    public static final Holder<ArmorMaterial> DIAMOND = of(3, 6, 8, 3, 10, 2.0F, 0.0F);
    public static final Holder<ArmorMaterial> NETHERITE = of(3, 6, 8, 3, 15, 3.0F, 0.1F);

    private ArmorMaterials() {
    }

    private static Holder<ArmorMaterial> of(int boots, int legs, int chest, int helmet, int enchant, float tough, float kb) {
        // BODY takes the chestplate value here, while Minecraft gives body armour figures of its
        // own.
        return Holder.direct(new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chest),
                enchant, tough, kb));
    }
}
