/*
 * Lays slide and equipment quick-use poses over PlayerModel after vanilla setupAnim, and undoes
 * them at the start of the next setupAnim call. At RETURN, the positions and rotations of twelve
 * parts are saved into pelvarix$savedSlidePose before the custom poses are written. At HEAD of the
 * next call, that snapshot is written back and the flag is cleared, so vanilla starts from its own
 * earlier result and not from the custom pose. The slide pose is applied before the equipment
 * pose, so the equipment pose wins wherever both write the same field.
 */
package com.pelvarix.mixin;

import com.pelvarix.EquipmentQuickUseClientRenderer;
import com.pelvarix.EquipmentQuickUseClientState;
import com.pelvarix.ZombieSlideClientHandler;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelSlideMixin<T extends LivingEntity> {
    /**
     * Each part stores six floats: x, y, z, xRot, yRot and zRot.
     */
    private static final int PELVARIX_VALUES_PER_PART = 6;
    /**
     * Must equal the number of parts returned by pelvarix$parts; 12 × 6 gives a 72-float array.
     */
    private static final int PELVARIX_PART_COUNT = 12;

    /**
     * There is one snapshot buffer per model instance, and it is reused on every call instead of
     * being reallocated.
     */
    @Unique
    private final float[] pelvarix$savedSlidePose =
            new float[PELVARIX_PART_COUNT * PELVARIX_VALUES_PER_PART];
    /**
     * This is true only between a capture at RETURN and the restore at the next HEAD.
     */
    @Unique
    private boolean pelvarix$hasSavedSlidePose;

    @Inject(method = "setupAnim*", at = @At("HEAD"))
    private void pelvarix$restoreBeforeVanillaAnimation(T livingEntity, float limbSwing,
                                                          float limbSwingAmount, float ageInTicks,
                                                          float headYaw, float headPitch,
                                                          CallbackInfo callbackInfo) {
        // Nothing was captured on the previous call, so the parts already hold vanilla's values.
        if (!pelvarix$hasSavedSlidePose) {
            return;
        }

        pelvarix$restoreParts((PlayerModel<?>) (Object) this);
        // Clearing the flag keeps a later call without a custom pose from restoring a stale
        // snapshot.
        pelvarix$hasSavedSlidePose = false;
    }

    @Inject(method = "setupAnim*", at = @At("RETURN"))
    private void pelvarix$applySlidePose(T livingEntity, float limbSwing, float limbSwingAmount,
                                           float ageInTicks, float headYaw, float headPitch,
                                           CallbackInfo callbackInfo) {
        if (!(livingEntity instanceof AbstractClientPlayer player)) {
            return;
        }

        // Both poses can apply in the same frame.
        boolean slidePose = ZombieSlideClientHandler.isSlideVisualPose(player);
        boolean equipmentPose = EquipmentQuickUseClientState.isActive(player.getUUID());
        if (!slidePose && !equipmentPose) {
            return;
        }

        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        // The capture runs after vanilla's setupAnim but before the custom poses, so the snapshot
        // holds vanilla's own result.
        pelvarix$captureParts(model);
        pelvarix$hasSavedSlidePose = true;
        if (slidePose) {
            ZombieSlideClientHandler.applyThirdPersonSlidePose(player, model);
        }
        if (equipmentPose) {
            EquipmentQuickUseClientRenderer.applyThirdPersonPose(player, model);
        }
    }

    /**
     * Writes each part's six values in pelvarix$parts order; restoreParts must read them back in
     * the same order.
     */
    @Unique
    private void pelvarix$captureParts(PlayerModel<?> model) {
        ModelPart[] parts = pelvarix$parts(model);
        // The offset grows by six per part; with twelve parts it ends at 72, exactly the array
        // length.
        int offset = 0;
        for (ModelPart part : parts) {
            pelvarix$savedSlidePose[offset++] = part.x;
            pelvarix$savedSlidePose[offset++] = part.y;
            pelvarix$savedSlidePose[offset++] = part.z;
            pelvarix$savedSlidePose[offset++] = part.xRot;
            pelvarix$savedSlidePose[offset++] = part.yRot;
            pelvarix$savedSlidePose[offset++] = part.zRot;
        }
    }

    @Unique
    private void pelvarix$restoreParts(PlayerModel<?> model) {
        // Parts are read in the same pelvarix$parts order as the capture, so each part gets back
        // its own values; rightArm, the fifth part, reads indices 24 to 29.
        ModelPart[] parts = pelvarix$parts(model);
        int offset = 0;
        for (ModelPart part : parts) {
            part.x = pelvarix$savedSlidePose[offset++];
            part.y = pelvarix$savedSlidePose[offset++];
            part.z = pelvarix$savedSlidePose[offset++];
            part.xRot = pelvarix$savedSlidePose[offset++];
            part.yRot = pelvarix$savedSlidePose[offset++];
            part.zRot = pelvarix$savedSlidePose[offset++];
        }
    }

    /**
     * Each call builds a new array that holds the model's same part objects. Order and length must
     * not change, because capture and restore index the snapshot by position, and adding a part
     * means raising PELVARIX_PART_COUNT.
     */
    @Unique
    private ModelPart[] pelvarix$parts(PlayerModel<?> model) {
        return new ModelPart[]{
                model.head,
                model.hat,
                model.body,
                model.jacket,
                model.rightArm,
                model.rightSleeve,
                model.leftArm,
                model.leftSleeve,
                model.rightLeg,
                model.rightPants,
                model.leftLeg,
                model.leftPants
        };
    }
}
