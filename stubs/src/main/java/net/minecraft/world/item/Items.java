// Stand-in for Minecraft 1.21.1: the vanilla items (registered into BuiltInRegistries.ITEM when this class loads).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Registers a subset of the vanilla items into the item registry as the class loads, building each
 * through register, block or armor. Durabilities and attack values match vanilla. Many items that
 * are special classes in the game are plain Item here, such as shield, potion, ender pearl,
 * snowball, egg and item frame. Food items carry no food component, and netherite gear is not fire
 * resistant.
 */
public final class Items {
    /**
     * Vanilla's air item is tied to the air block, while this one is a plain Item.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", block("stone", new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", block("grass_block", new Item.Properties()));
    public static final Item DIRT = register("dirt", block("dirt", new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", block("cobblestone", new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", block("oak_planks", new Item.Properties()));
    public static final Item BEDROCK = register("bedrock", block("bedrock", new Item.Properties()));
    public static final Item GLASS = register("glass", block("glass", new Item.Properties()));
    public static final Item CHEST = register("chest", block("chest", new Item.Properties()));
    public static final Item TNT = register("tnt", block("tnt", new Item.Properties()));
    public static final Item BARRIER = register("barrier", block("barrier", new Item.Properties()));
    public static final Item LIGHTNING_ROD = register("lightning_rod", block("lightning_rod", new Item.Properties()));
    /**
     * Vanilla skulls and heads can also be placed as wall variants, but here they are plain
     * BlockItems, or plain Items when the block is absent.
     */
    public static final Item ZOMBIE_HEAD = register("zombie_head", block("zombie_head", new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item PLAYER_HEAD = register("player_head", block("player_head", new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item SKELETON_SKULL = register("skeleton_skull", block("skeleton_skull", new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * Vanilla sweet berries place the bush, keep their own item name and can be eaten; here they
     * are at most a BlockItem with no food.
     */
    public static final Item SWEET_BERRIES = register("sweet_berries", block("sweet_berry_bush", new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ITEM_FRAME = register("item_frame", new Item(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().rarity(Rarity.EPIC).durability(250)));
    /**
     * Vanilla gives the mace and the trident attack attributes and a tool component, but here they
     * have only rarity and durability.
     */
    public static final Item MACE = register("mace", new MaceItem(new Item.Properties().rarity(Rarity.EPIC).durability(500)));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(Tiers.WOOD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.WOOD, 3, -2.4F))));
    public static final Item WOODEN_AXE = register("wooden_axe", new AxeItem(Tiers.WOOD, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.WOOD, 6.0F, -3.2F))));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.STONE, 7.0F, -3.2F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item GOLDEN_SWORD = register("golden_sword", new SwordItem(Tiers.GOLD, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final Item GOLDEN_AXE = register("golden_axe", new AxeItem(Tiers.GOLD, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.GOLD, 6.0F, -3.0F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(Tiers.DIAMOND, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.DIAMOND, 5.0F, -3.0F))));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new SwordItem(Tiers.NETHERITE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE, new Item.Properties().attributes(AxeItem.createAttributes(Tiers.NETHERITE, 5.0F, -3.0F))));
    public static final Item LEATHER_HELMET = register("leather_helmet", armor(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, 5));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", armor(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, 5));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", armor(ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS, 5));
    public static final Item LEATHER_BOOTS = register("leather_boots", armor(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, 5));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", armor(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, 15));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", armor(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, 15));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", armor(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, 15));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", armor(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, 15));
    public static final Item IRON_HELMET = register("iron_helmet", armor(ArmorMaterials.IRON, ArmorItem.Type.HELMET, 15));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", armor(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, 15));
    public static final Item IRON_LEGGINGS = register("iron_leggings", armor(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, 15));
    public static final Item IRON_BOOTS = register("iron_boots", armor(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, 15));
    public static final Item GOLDEN_HELMET = register("golden_helmet", armor(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, 7));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", armor(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, 7));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", armor(ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS, 7));
    public static final Item GOLDEN_BOOTS = register("golden_boots", armor(ArmorMaterials.GOLD, ArmorItem.Type.BOOTS, 7));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, 33));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, 33));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, 33));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", armor(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, 33));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, 37));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, 37));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, 37));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", armor(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, 37));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /** A BlockItem for the vanilla block of that name when the host has it, else a plain item. */
    private static Item block(String blockName, Item.Properties properties) {
        // Vanilla always builds block items from its own blocks, but here an absent or null block
        // gives a plain Item that cannot place anything.
        ResourceLocation id = ResourceLocation.withDefaultNamespace(blockName);
        if (BuiltInRegistries.BLOCK.containsKey(id)) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (block != null) {
                return new BlockItem(block, properties);
            }
        }
        return new Item(properties);
    }

    private static Item armor(Holder<ArmorMaterial> material, ArmorItem.Type type, int durabilityMultiplier) {
        return new ArmorItem(material, type, new Item.Properties().durability(type.getDurability(durabilityMultiplier)));
    }
}
