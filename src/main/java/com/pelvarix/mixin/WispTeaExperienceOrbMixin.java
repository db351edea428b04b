/*
 * Freezes experience orbs whose custom name starts with a marker prefix, using them as fixed
 * visuals. At the head of every tick, marked orbs lose gravity and velocity; names that also end
 * in the shoulder suffix carry an owner UUID between the two and are moved beside that player each
 * tick. Cancelling the tick then skips the vanilla orb update for every marked orb, whether or not
 * the owner is found. Unnamed or unmarked orbs tick normally.
 */
package com.pelvarix.mixin;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ExperienceOrb.class)
public abstract class WispTeaExperienceOrbMixin {
    private static final String PELVARIX_WISP_PREFIX = "zombies_wisp_tea_visual:";
    private static final String PELVARIX_SHOULDER_SUFFIX = ":shoulder";

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void pelvarix$lockWispTeaOrb(CallbackInfo ci) {
        ExperienceOrb orb = (ExperienceOrb) (Object) this;
        Component customName = orb.getCustomName();
        if (customName == null) {
            return;
        }

        String marker = customName.getString();
        if (!marker.startsWith(PELVARIX_WISP_PREFIX)) {
            return;
        }

        orb.setNoGravity(true);
        orb.setDeltaMovement(Vec3.ZERO);

        if (marker.endsWith(PELVARIX_SHOULDER_SUFFIX)) {
            // The text between prefix and suffix is the owner id, e.g. prefix + a UUID +
            // ":shoulder" leaves just the UUID.
            String ownerText = marker.substring(
                    PELVARIX_WISP_PREFIX.length(),
                    marker.length() - PELVARIX_SHOULDER_SUFFIX.length());
            // A malformed id throws IllegalArgumentException, which is swallowed: the orb stays
            // put, still frozen and still skipping its tick.
            try {
                UUID ownerId = UUID.fromString(ownerText);
                Player owner = orb.level().getPlayerByUUID(ownerId);
                if (owner != null && !owner.isRemoved()) {
                    Vec3 shoulder = pelvarix$shoulderPosition(owner);
                    orb.setPos(shoulder.x, shoulder.y, shoulder.z);
                    // Copying the new position into the previous one stops client interpolation
                    // from drawing a slide between old and new spots.
                    orb.setOldPosAndRot();
                }
            } catch (IllegalArgumentException ignored) {
            }
        } else {
            orb.setOldPosAndRot();
        }

        ci.cancel();
    }

    private static Vec3 pelvarix$shoulderPosition(Player owner) {
        // Yaw is in degrees; at yaw 0, right is (1,0,0) and forward (0,0,1), so for a 1.8-tall
        // player the orb sits at offset (0.45, 1.404, 0.08).
        double yawRadians = Math.toRadians(owner.getYRot());
        Vec3 right = new Vec3(Math.cos(yawRadians), 0.0D, Math.sin(yawRadians));
        Vec3 forward = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        return owner.position()
                .add(0.0D, owner.getBbHeight() * 0.78D, 0.0D)
                .add(right.scale(0.45D))
                .add(forward.scale(0.08D));
    }
}
