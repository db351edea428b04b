// Stand-in for Minecraft 1.21.1: Display, the item/block/text display entities (settings kept in NBT form).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    private static final String[] COMMON_KEYS = {"transformation", "billboard", "brightness", "view_range", "shadow_radius",
            "shadow_strength", "width", "height", "glow_color_override", "interpolation_duration", "start_interpolation", "teleport_duration"};
    private final CompoundTag settings = new CompoundTag();

    protected Display(EntityType<?> type, Level level) { super(type, level); noPhysics = true; }

    @Override protected void entityTick() { }
    /** The display's rendering settings as last loaded (transformation, billboard, glow_color_override...). */
    public CompoundTag getDisplaySettings() { return settings; }
    public int getTeleportDuration() { return settings.getInt("teleport_duration"); }
    public int getGlowColorOverride() { return settings.contains("glow_color_override", Tag.TAG_ANY_NUMERIC) ? settings.getInt("glow_color_override") : -1; }
    public void setGlowColorOverride(int c) { settings.putInt("glow_color_override", c); }
    public void setBillboardConstraints(BillboardConstraints b) { settings.putString("billboard", b.getSerializedName()); }
    public BillboardConstraints getBillboardConstraints() { return BillboardConstraints.byName(settings.getString("billboard")); }
    public void setViewRange(float v) { settings.putFloat("view_range", v); }
    public void setWidth(float v) { settings.putFloat("width", v); }
    public void setHeight(float v) { settings.putFloat("height", v); }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        for (String k : settings.getAllKeys()) tag.put(k, settings.get(k).copy());
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        for (String k : COMMON_KEYS) if (tag.contains(k)) settings.put(k, tag.get(k).copy());
    }

    public enum BillboardConstraints {
        FIXED("fixed"), VERTICAL("vertical"), HORIZONTAL("horizontal"), CENTER("center");
        private final String name;
        BillboardConstraints(String name) { this.name = name; }
        public String getSerializedName() { return name; }
        static BillboardConstraints byName(String n) { for (BillboardConstraints b : values()) if (b.name.equals(n)) return b; return FIXED; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;
        private final SlotAccess slot = SlotAccess.of(this::getItemStack, this::setItemStack);

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
        public ItemStack getItemStack() { return itemStack; }
        public void setItemStack(ItemStack s) { itemStack = s == null ? ItemStack.EMPTY : s; }
        public ItemDisplayContext getItemTransform() { return itemTransform; }
        public void setItemTransform(ItemDisplayContext c) { itemTransform = c; }
        public SlotAccess getSlot(int index) { return index == 0 ? slot : SlotAccess.NULL; }
        public ItemRenderState itemRenderState() { return new ItemRenderState(itemStack, itemTransform); }

        @Override protected void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            // The game writes each context's serialized name under item_display and also saves the
            // item stack under item; this stub writes the lower-cased enum constant name and no
            // item.
            tag.putString("item_display", itemTransform.name().toLowerCase(java.util.Locale.ROOT));
        }
        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("item_display", Tag.TAG_STRING)) {
                String name = tag.getString("item_display");
                for (ItemDisplayContext c : ItemDisplayContext.values()) if (c.name().equalsIgnoreCase(name)) itemTransform = c;
            }
        }

        public record ItemRenderState(ItemStack itemStack, ItemDisplayContext itemTransform) { }
    }

    /**
     * The game saves and loads the block state under block_state; this stub keeps it in memory
     * only.
     */
    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();
        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
        public BlockState getBlockState() { return blockState; }
        public void setBlockState(BlockState s) { blockState = s; }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
        public Component getText() { return text; }
        public void setText(Component t) { text = t; }
        /**
         * The game stores the text as a JSON component; this stub stores its plain string and
         * reads it back as a literal, so styling is lost.
         */
        @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putString("text", text.getString()); }
        @Override protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("text", Tag.TAG_STRING)) text = Component.literal(tag.getString("text"));
        }
    }
}
