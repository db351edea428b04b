// Stand-in for TaCZ: the attachment item (tacz:attachment); which attachment it is lives in the stack's data.
package com.tacz.guns.item;

import com.tacz.guns.resource.index.CommonAttachmentIndex;
import com.tacz.guns.resource.index.CommonIndexes;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class AttachmentItem extends Item {
    public AttachmentItem() {
        super(new Item.Properties().stacksTo(1));
    }

    public static ResourceLocation getAttachmentId(ItemStack stack) {
        String id = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString("AttachmentId");
        return id.isEmpty() ? null : ResourceLocation.parse(id);
    }

    public static void setAttachmentId(ItemStack stack, ResourceLocation id) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString("AttachmentId", id.toString()));
    }

    /** The attachment's index entry, or null for a stack that is no known attachment. */
    public static CommonAttachmentIndex getIndex(ItemStack stack) {
        ResourceLocation id = stack.getItem() instanceof AttachmentItem ? getAttachmentId(stack) : null;
        return id == null ? null : CommonIndexes.ATTACHMENTS.get(id);
    }

    @Override
    public Component getName(ItemStack stack) {
        CommonAttachmentIndex index = getIndex(stack);
        return index == null ? super.getName(stack) : Component.translatable(index.getPojo().getName());
    }
}
