/*
 * Gives every Entity an extra CompoundTag that survives save and load. The tag is kept in a
 * mixed-in field and exposed through PersistentEntityDataHolder. It is read back at the end of
 * load and written at the end of saveWithoutId, both under one namespaced key.
 */
package com.pelvarix.mixin;

import com.pelvarix.PersistentEntityDataHolder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityPersistentDataMixin implements PersistentEntityDataHolder {
    @Unique
    private static final String PELVARIX_DATA_KEY = "pelvarix:PersistentData";

    @Unique
    private CompoundTag pelvarix$persistentData = new CompoundTag();

    @Override
    public CompoundTag pelvarix$getPersistentData() {
        // Returns the live tag, not a copy, so callers edit it in place and the next save picks up
        // their changes.
        return pelvarix$persistentData;
    }

    @Inject(method = "load", at = @At("TAIL"))
    private void pelvarix$loadPersistentData(CompoundTag tag, CallbackInfo ci) {
        // Type id 10 is the NBT compound type, so a key holding any other tag type counts as
        // missing. Copying keeps the field from sharing the loaded tag, and the else branch clears
        // data left over from before this load.
        if (tag.contains(PELVARIX_DATA_KEY, 10)) {
            pelvarix$persistentData = tag.getCompound(PELVARIX_DATA_KEY).copy();
        } else {
            pelvarix$persistentData = new CompoundTag();
        }
    }

    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void pelvarix$savePersistentData(CompoundTag tag, CallbackInfoReturnable<CompoundTag> cir) {
        // Empty data writes no key, and load reads a missing key back as a fresh empty tag, so the
        // round trip matches. The copy keeps later edits to the live tag out of the saved one.
        if (!pelvarix$persistentData.isEmpty()) {
            tag.put(PELVARIX_DATA_KEY, pelvarix$persistentData.copy());
        }
    }
}
