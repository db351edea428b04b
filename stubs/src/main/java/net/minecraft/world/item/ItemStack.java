// Stand-in for Minecraft 1.21.1: a stack of items with a count and data components; saves to and loads from NBT.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerDestroyItemEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;
    private Entity entityRepresentation;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new PatchedDataComponentMap(this.item == null ? DataComponentMap.EMPTY : this.item.components());
    }

    private ItemStack(Item item, int count, PatchedDataComponentMap components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        try {
            if (getItemHolder().is(tag)) {
                return true;
            }
        } catch (RuntimeException ignored) {
            // no tag data in the host: fall back to the item classes below
        }
        // Unlike Minecraft, which answers from tag data alone, this stub also counts swords, axes,
        // arrows and armour as members of a few vanilla tags by their class, even when the tag
        // lookup says no or fails; any other tag gives false.
        if (!"minecraft".equals(tag.location().getNamespace())) {
            return false;
        }
        Item it = getItem();
        return switch (tag.location().getPath()) {
            case "swords" -> it instanceof SwordItem;
            case "axes" -> it instanceof AxeItem;
            case "arrows" -> it instanceof ArrowItem;
            case "trimmable_armor", "enchantable/armor" -> it instanceof ArmorItem;
            default -> false;
        };
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player player && player.isCreative())) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** The attribute modifiers this stack gives its holder (its ATTRIBUTE_MODIFIERS component). */
    public net.minecraft.world.item.component.ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
    }

    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot, java.util.function.BiConsumer<net.minecraft.core.Holder<
            net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        // Minecraft also passes on modifiers from the stack's enchantments and falls back to the
        // item's defaults when the component is empty; this stub reads only the
        // ATTRIBUTE_MODIFIERS component.
        if (!isEmpty()) getAttributeModifiers().forEach(slot, action);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, components.copy());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack transmuteCopy(ItemLike newItem, int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack result = new ItemStack(newItem, newCount);
        result.components.restorePatch(components.patchView());
        return result;
    }

    // ---- components ----

    @Override
    public DataComponentMap getComponents() {
        return isEmpty() ? DataComponentMap.EMPTY : components;
    }

    public DataComponentMap getPrototype() {
        return isEmpty() ? DataComponentMap.EMPTY : item.components();
    }

    public boolean isComponentsPatchEmpty() {
        return components.isPatchEmpty();
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        return components.set(type, value);
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U extra, BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback), extra));
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        T value = getOrDefault(type, fallback);
        return set(type, updater.apply(value));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        return components.remove(type);
    }

    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) {
            setUnchecked(type, map.get(type));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void setUnchecked(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    // ---- size / damage ----

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isBarVisible() {
        return isDamaged();
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0) {
            return;
        }
        if (entity instanceof Player player && player.isCreative()) {
            return;
        }
        // Minecraft first lets enchantments such as Unbreaking reduce the amount and damages items
        // only on the server; this stub applies the full amount on either side.
        int next = getDamageValue() + amount;
        if (next >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
            if (entity instanceof Player player) {
                NeoForge.EVENT_BUS.post(new PlayerDestroyItemEvent(player, slot == EquipmentSlot.MAINHAND ? InteractionHand.MAIN_HAND
                        : slot == EquipmentSlot.OFFHAND ? InteractionHand.OFF_HAND : null));
            }
        } else {
            setDamageValue(next);
        }
    }

    // ---- names and enchantments ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component itemName = get(DataComponents.ITEM_NAME);
        return itemName != null ? itemName : getItem().getName(this);
    }

    public Component getDisplayName() {
        MutableComponent name = Component.empty().append(getHoverName());
        if (has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(net.minecraft.ChatFormatting.ITALIC);
        }
        // Minecraft also attaches a hover event showing the item when the stack is not empty; this
        // stub adds none.
        return Component.literal("[").append(name).append("]").withStyle(getRarity().color());
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    public Rarity getRarity() {
        // Minecraft raises an enchanted stack's rarity by one step (common and uncommon to rare,
        // rare to epic); this stub returns the component unchanged.
        return getOrDefault(DataComponents.RARITY, Rarity.COMMON);
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    public boolean isEnchantable() {
        return getItem().isEnchantable(this) && !isEnchanted();
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getEnchantments().getLevel(enchantment);
    }

    public boolean hasFoil() {
        Boolean override = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return override != null ? override : getItem().isFoil(this);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Minecraft's tooltip also lists enchantments, attribute modifiers and other component
        // lines, and NeoForge posts ItemTooltipEvent; this stub gives only the name, lore and the
        // item's own text.
        lines.add(getHoverName());
        for (Component line : getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            lines.add(line);
        }
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    // ---- use ----

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** NeoForge: on the server the blocks the item sets are captured; then EntityPlaceEvent is posted, and a cancel puts them back. */
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return getItem().useOn(context);
        int count = getCount();
        level.captureBlockSnapshots = true;
        InteractionResult result;
        try {
            result = getItem().useOn(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        List<BlockSnapshot> snapshots = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (!result.consumesAction() || snapshots.isEmpty()) return result;
        BlockState against = level.getBlockState(snapshots.get(0).getPos().relative(context.getClickedFace().getOpposite()));
        BlockEvent.EntityPlaceEvent event = snapshots.size() == 1 ? new BlockEvent.EntityPlaceEvent(snapshots.get(0), against, context.getPlayer())
                : new BlockEvent.EntityMultiPlaceEvent(snapshots, against, context.getPlayer());
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) return result;
        for (BlockSnapshot snapshot : snapshots.reversed()) snapshot.restore();
        setCount(count);
        return InteractionResult.FAIL;
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public UseAnim getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slot, selected);
        }
    }

    public boolean onDroppedByPlayer(Player player) {
        return getItem().onDroppedByPlayer(this, player);
    }

    public void setEntityRepresentation(Entity entity) {
        this.entityRepresentation = entity;
    }

    public Entity getEntityRepresentation() {
        return entityRepresentation;
    }

    public boolean isFramed() {
        return entityRepresentation instanceof net.minecraft.world.entity.decoration.ItemFrame;
    }

    // ---- comparison ----

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return Objects.equals(a.components, b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- NBT ----

    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : components.patchView().entrySet()) {
            String name = DataComponents.nameOf(e.getKey());
            if (name == null || e.getKey().nbtForm() == null) {
                continue;
            }
            if (e.getValue().isEmpty()) {
                saved.put("!" + name, new CompoundTag());
            } else {
                saved.put(name, write(e.getKey(), e.getValue().get(), registries));
            }
        }
        if (!saved.isEmpty()) {
            tag.put("components", saved);
        }
        return tag;
    }

    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag());
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag write(DataComponentType<T> type, Object value, HolderLookup.Provider registries) {
        return type.nbtForm().write((T) value, registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id")) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        // Minecraft's item codec reads only the count key, kept to 1 through 99, and leaves the
        // older Count key to data fixers; this stub also reads Count and takes any positive count.
        int count = compound.contains("count") ? compound.getInt("count") : compound.contains("Count") ? compound.getByte("Count") : 1;
        if (item == null || item == Items.AIR || count <= 0) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(item, count);
        CompoundTag saved = compound.getCompound("components");
        for (String key : saved.getAllKeys()) {
            boolean removed = key.startsWith("!");
            DataComponentType<?> type = DataComponents.byName(removed ? key.substring(1) : key);
            if (type == null || type.nbtForm() == null) {
                continue;
            }
            if (removed) {
                stack.remove(type);
            } else {
                try {
                    stack.setUnchecked(type, type.nbtForm().read(saved.get(key), registries));
                } catch (RuntimeException e) {
                    // a component that cannot be read is skipped, as the game logs and drops it
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag == null || tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
