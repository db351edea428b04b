// Stand-in for Minecraft 1.21.1: the vanilla item data component types (registered into BuiltInRegistries).
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Declares a subset of the game's item component types, each saved through an NBT writer and
 * reader rather than a codec. Readers mostly tolerate bad input: a tag of the wrong kind reads as
 * zero, false or empty, or is skipped, though an unknown rarity name throws.
 */
public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistentNbt(
            form((v, r) -> v.copyTag(), (t, r) -> CustomData.of(t instanceof CompoundTag c ? c : new CompoundTag()))));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistentNbt(INT()));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistentNbt(INT()));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistentNbt(INT()));
    /**
     * Saved as a single byte holding the tooltip flag, where the game writes a compound with an
     * optional show_in_tooltip field; a compound from the game reads back here as a hidden
     * tooltip.
     */
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable", b -> b.persistentNbt(
            form((v, r) -> bool(v.showInTooltip()), (t, r) -> new Unbreakable(readBool(t)))));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistentNbt(TEXT()));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b.persistentNbt(TEXT()));
    public static final DataComponentType<ItemLore> LORE = register("lore", b -> b.persistentNbt(form((v, r) -> {
        ListTag list = new ListTag();
        for (Component line : v.lines()) {
            list.add(writeText(line));
        }
        return list;
    }, (t, r) -> {
        List<Component> lines = new ArrayList<>();
        if (t instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                lines.add(readText(list.get(i)));
            }
        }
        return new ItemLore(lines);
    })));
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b.persistentNbt(form(
            (v, r) -> StringTag.valueOf(v.getSerializedName()),
            (t, r) -> Rarity.valueOf(t.getAsString().toUpperCase(java.util.Locale.ROOT)))));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b.persistentNbt(ENCHANTS()));
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", b -> b.persistentNbt(ENCHANTS()));
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data", b -> b.persistentNbt(form(
            (v, r) -> IntTag.valueOf(v.value()), (t, r) -> new CustomModelData(t instanceof NumericTag n ? n.getAsInt() : 0))));
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost", b -> b.persistentNbt(INT()));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", b -> b.persistentNbt(
            form((v, r) -> bool(v), (t, r) -> readBool(t))));
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", b -> b.persistentNbt(form((v, r) -> {
        ListTag list = new ListTag();
        for (ItemStack stack : v.getItems()) {
            list.add(stack.save(r));
        }
        return list;
    }, (t, r) -> {
        List<ItemStack> stacks = new ArrayList<>();
        if (t instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack.parse(r, list.get(i)).ifPresent(stacks::add);
            }
        }
        return ChargedProjectiles.of(stacks);
    })));
    /**
     * Only the bare list of entries is written and read, not the game's form with a modifiers list
     * and tooltip flag. Entries with an unknown attribute or operation are dropped, and an unknown
     * slot becomes ANY.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", b -> b.persistentNbt(form((v, r) -> {
        ListTag list = new ListTag();
        for (ItemAttributeModifiers.Entry e : v.modifiers()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("type", BuiltInRegistries.ATTRIBUTE.getKey(e.attribute().value()).toString());
            tag.putString("id", e.modifier().id().toString());
            tag.putDouble("amount", e.modifier().amount());
            tag.putString("operation", e.modifier().operation().getSerializedName());
            tag.putString("slot", e.slot().getSerializedName());
            list.add(tag);
        }
        return list;
    }, (t, r) -> {
        ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
        if (t instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (!(list.get(i) instanceof CompoundTag tag)) continue;
                var attribute = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(tag.getString("type")));
                var operation = java.util.Arrays.stream(AttributeModifier.Operation.values())
                        .filter(o -> o.getSerializedName().equals(tag.getString("operation"))).findFirst();
                var slot = java.util.Arrays.stream(EquipmentSlotGroup.values())
                        .filter(g -> g.getSerializedName().equals(tag.getString("slot"))).findFirst().orElse(EquipmentSlotGroup.ANY);
                if (attribute.isPresent() && operation.isPresent()) {
                    builder.add(attribute.get(), new AttributeModifier(ResourceLocation.parse(tag.getString("id")),
                            tag.getDouble("amount"), operation.get()), slot);
                }
            }
        }
        return builder.build();
    })));

    private DataComponents() {
    }

    public static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        DataComponentType<T> type = builder.apply(DataComponentType.builder()).build();
        BY_NAME.put("minecraft:" + name, type);
        try {
            Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
        } catch (RuntimeException ignored) {
            // the NBT names above still work without the registry
        }
        return type;
    }

    /** Host-only: the saved name of a component type ("minecraft:custom_data"), or null. */
    public static String nameOf(DataComponentType<?> type) {
        for (Map.Entry<String, DataComponentType<?>> e : BY_NAME.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        try {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            return id == null ? null : id.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Host-only: the component type saved under a name, or null. */
    public static DataComponentType<?> byName(String name) {
        String full = name.contains(":") ? name : "minecraft:" + name;
        DataComponentType<?> type = BY_NAME.get(full);
        if (type == null) {
            try {
                type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(full));
            } catch (RuntimeException ignored) {
                // unknown
            }
        }
        return type;
    }

    private interface Writer<T> {
        Tag write(T value, HolderLookup.Provider registries);
    }

    private interface Reader<T> {
        T read(Tag tag, HolderLookup.Provider registries);
    }

    private static <T> DataComponentType.NbtForm<T> form(Writer<T> writer, Reader<T> reader) {
        return new DataComponentType.NbtForm<>() {
            @Override
            public Tag write(T value, HolderLookup.Provider registries) {
                return writer.write(value, registries);
            }

            @Override
            public T read(Tag tag, HolderLookup.Provider registries) {
                return reader.read(tag, registries);
            }
        };
    }

    private static DataComponentType.NbtForm<Integer> INT() {
        return form((v, r) -> IntTag.valueOf(v), (t, r) -> t instanceof NumericTag n ? n.getAsInt() : 0);
    }

    private static DataComponentType.NbtForm<Component> TEXT() {
        return form((v, r) -> writeText(v), (t, r) -> readText(t));
    }

    private static Tag bool(boolean value) {
        return ByteTag.valueOf(value);
    }

    private static boolean readBool(Tag tag) {
        return tag instanceof NumericTag n && n.getAsByte() != 0;
    }

    /**
     * Text is saved as its flattened string and read back as a literal. Custom names, item names
     * and lore therefore lose styling and translation keys on a round trip, which the game's full
     * text component keeps.
     */
    private static Tag writeText(Component text) {
        return StringTag.valueOf(text.getString());
    }

    private static Component readText(Tag tag) {
        return Component.literal(tag.getAsString());
    }

    private static DataComponentType.NbtForm<ItemEnchantments> ENCHANTS() {
        return form((v, r) -> {
            CompoundTag levels = new CompoundTag();
            for (Map.Entry<Holder<Enchantment>, Integer> e : v.entrySet()) {
                e.getKey().unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), e.getValue()));
            }
            CompoundTag out = new CompoundTag();
            out.put("levels", levels);
            if (!v.showInTooltip()) {
                out.putBoolean("show_in_tooltip", false);
            }
            return out;
        }, (t, r) -> {
            ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            if (t instanceof CompoundTag c) {
                // Only a compound with a levels entry is read, not the game's bare id-to-level
                // map; ids that resolve to no enchantment are skipped.
                CompoundTag levels = c.getCompound("levels");
                for (String id : levels.getAllKeys()) {
                    Holder<Enchantment> holder = enchantment(r, id);
                    if (holder != null) {
                        mutable.set(holder, levels.getInt(id));
                    }
                }
                ItemEnchantments result = mutable.toImmutable();
                return c.contains("show_in_tooltip") && !c.getBoolean("show_in_tooltip") ? result.withTooltip(false) : result;
            }
            return mutable.toImmutable();
        });
    }

    /**
     * Tries the given provider first, then the enchantment registry inside the built-in root
     * registry; returns null when both fail, so the reader skips that id.
     */
    private static Holder<Enchantment> enchantment(HolderLookup.Provider registries, String id) {
        net.minecraft.world.item.enchantment.Enchantments.bootstrap();
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(id));
        if (registries != null) {
            try {
                var found = registries.lookupOrThrow(Registries.ENCHANTMENT).get(key);
                if (found.isPresent()) {
                    return found.get();
                }
            } catch (RuntimeException ignored) {
                // fall back to the built-in registry below
            }
        }
        try {
            Registry<Enchantment> registry = net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                    .registryOrThrow(Registries.ENCHANTMENT);
            return registry.getHolderOrThrow(key);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
