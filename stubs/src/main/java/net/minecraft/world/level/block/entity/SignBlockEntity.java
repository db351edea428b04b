// Stand-in for Minecraft 1.21.1: a sign's two texts (lines saved as plain strings).
package net.minecraft.world.level.block.entity;

import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.SIGN, pos, state);
    }

    public SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public SignText getFrontText() { return frontText; }

    public SignText getBackText() { return backText; }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    /**
     * Always returns true and only calls setChanged; the game returns false when given the text it
     * already holds and also sends a block update to clients.
     */
    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        setChanged();
        return true;
    }

    public boolean updateText(UnaryOperator<SignText> updater, boolean front) {
        return setText(updater.apply(getText(front)), front);
    }

    public boolean isWaxed() { return isWaxed; }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("front_text", writeText(frontText));
        tag.put("back_text", writeText(backText));
        tag.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("front_text")) frontText = readText(tag.getCompound("front_text"));
        if (tag.contains("back_text")) backText = readText(tag.getCompound("back_text"));
        isWaxed = tag.getBoolean("is_waxed");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveCustomOnly(registries); }

    private static CompoundTag writeText(SignText text) {
        CompoundTag tag = new CompoundTag();
        ListTag lines = new ListTag();
        // Only each unfiltered line's plain string is saved, losing styling, colour and filtered
        // lines, which the game saves.
        for (Component c : text.getMessages(false)) lines.add(StringTag.valueOf(c.getString()));
        tag.put("messages", lines);
        tag.putBoolean("has_glowing_text", text.hasGlowingText());
        return tag;
    }

    private static SignText readText(CompoundTag tag) {
        SignText text = new SignText().setHasGlowingText(tag.getBoolean("has_glowing_text"));
        ListTag lines = tag.getList("messages", Tag.TAG_STRING);
        for (int i = 0; i < Math.min(4, lines.size()); i++) text = text.setMessage(i, Component.literal(lines.getString(i)));
        return text;
    }
}
