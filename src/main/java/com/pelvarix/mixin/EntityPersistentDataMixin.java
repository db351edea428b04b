package com.pelvarix.mixin;

import com.pelvarix.PersistentEntityDataHolder;

import net.minecraft.class_1297;
import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityPersistentDataMixin implements PersistentEntityDataHolder {
    /**
     * Every mod value lives under this one key, nested inside the entity's own tag.
     */
    @Unique
    private static final String PELVARIX_DATA_KEY = "pelvarix:PersistentData";

    /**
     * It starts as an empty compound, so the getter never returns null.
     */
    @Unique
    private class_2487 pelvarix$persistentData = new class_2487();

    @Override
    public class_2487 pelvarix$getPersistentData() {
        return pelvarix$persistentData;
    }

    @Inject(method = "method_5651", at = @At("TAIL"))
    private void pelvarix$loadPersistentData(class_2487 tag, CallbackInfo ci) {
        // Type 10 is the NBT compound id. When the key is missing, the data is reset to empty, so
        // values left over from an earlier load into the same instance are dropped.
        if (tag.method_10573(PELVARIX_DATA_KEY, 10)) {
            pelvarix$persistentData = tag.method_10562(PELVARIX_DATA_KEY).method_10553();
        } else {
            pelvarix$persistentData = new class_2487();
        }
    }

    @Inject(method = "method_5647", at = @At("RETURN"))
    private void pelvarix$savePersistentData(class_2487 tag, CallbackInfoReturnable<class_2487> cir) {
        // The key is written only conditionally, so it may be missing on load. The loader above
        // handles that by starting empty.
        if (!pelvarix$persistentData.method_33133()) {
            tag.method_10566(PELVARIX_DATA_KEY, pelvarix$persistentData.method_10553());
        }
    }
}
